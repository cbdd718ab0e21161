package com.torlevik.biomepalette.registry;

import com.torlevik.biomepalette.BiomePalette;

import java.util.function.Supplier;

import net.minecraft.class_2378;
import net.minecraft.class_5321;
import net.minecraft.class_7923;

/**
 * Small registration helper: each entry is registered as soon as it is declared, and a
 * {@link Supplier} of the registered value is handed back.
 */
public final class BPRegistry<T> {

    private final class_2378<T> registry;

    private BPRegistry(class_2378<T> registry) {
        this.registry = registry;
    }

    @SuppressWarnings("unchecked")
    public static <T> BPRegistry<T> create(class_5321<? extends class_2378<T>> key, String modId) {
        // Looks the target registry up by id in the root registry; entry ids come from BiomePalette.id.
        return new BPRegistry<>((class_2378<T>) class_7923.field_41167.method_10223(key.method_29177()));
    }

    /**
     * Calls the factory immediately and registers the result under BiomePalette.id(name). The
     * returned Supplier always hands back that same instance, so static field order decides
     * registration order.
     */
    public <U extends T> Supplier<U> register(String name, Supplier<U> factory) {
        U value = class_2378.method_10230(this.registry, BiomePalette.id(name), factory.get());
        return () -> value;
    }

    public void register() {
        // No-op: objects are registered eagerly in register(String, Supplier).
    }
}
