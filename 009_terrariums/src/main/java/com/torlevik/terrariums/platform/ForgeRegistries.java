/*
 * Exposes four fixed registries as Entries wrappers, each pairing a registry key with its
 * class_2378 instance and forwarding lookups, iteration and holder resolution to that instance.
 * The constants are built once at class load. Nothing here registers anything; every method reads
 * what the registry already holds.
 */
package com.torlevik.terrariums.platform;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

/**
 * Forge-style access to the built-in registries, under Forge's registry names.
 */
public final class ForgeRegistries {
    /**
     * Each constant pairs a class_7924 key with a class_7923 registry; the methods below work only
     * through the registry, and the key is just carried along in the record.
     */
    public static final Entries<class_2248> BLOCKS = new Entries<>(class_7924.field_41254, class_7923.field_41175);
    public static final Entries<class_1792> ITEMS = new Entries<>(class_7924.field_41197, class_7923.field_41178);
    public static final Entries<class_2591<?>> BLOCK_ENTITY_TYPES =
        new Entries<>(class_7924.field_41255, class_7923.field_41181);
    public static final Entries<class_1299<?>> ENTITY_TYPES =
        new Entries<>(class_7924.field_41266, class_7923.field_41177);

    private ForgeRegistries() {
    }

    /**
     * Forge's registry API, trimmed down to what Terrariums uses.
     */
    @SuppressWarnings("unchecked")
    public record Entries<T>(class_5321<? extends class_2378<T>> key, class_2378<T> registry)
        implements Iterable<T> {

        @Override
        public Iterator<T> iterator() {
            return registry.iterator();
        }

        @Nullable
        public class_2960 getKey(T value) {
            return registry.method_10221(value);
        }

        @Nullable
        public T getValue(class_2960 id) {
            return registry.method_10223(id);
        }

        public boolean containsKey(class_2960 id) {
            return registry.method_10250(id);
        }

        public boolean containsValue(T value) {
            // Membership is decided by whether method_10221 yields a non-null key for the value,
            // so it agrees with getKey.
            return registry.method_10221(value) != null;
        }

        public Collection<T> getValues() {
            // Collects the result of method_10220 into a new list, so later registry changes do
            // not show up in it.
            return registry.method_10220().toList();
        }

        public Set<class_2960> getKeys() {
            // Hands back the set from method_10235 as it is, without copying or wrapping it.
            return registry.method_10235();
        }

        /**
         * Resolves in two steps: method_29113 maps the value to an optional key, then method_40264
         * turns that key into an optional holder. An empty result at either step throws
         * IllegalStateException naming the value.
         */
        public class_6880.class_6883<T> getDelegateOrThrow(T value) {
            return registry.method_29113(value)
                .flatMap(registry::method_40264)
                .orElseThrow(() -> new IllegalStateException("Not registered: " + value));
        }
    }
}
