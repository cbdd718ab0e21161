// Stand-in for Minecraft's Holder (not served here): a reference to a registry entry (key + value + tags) or a direct value.
package net.minecraft.core;

import com.mojang.datafixers.util.Either;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    default boolean isBound() { return true; }

    default Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }

    default Stream<TagKey<T>> tags() { return Stream.empty(); }

    default boolean is(Identifier id) { return unwrapKey().map(k -> k.identifier().equals(id)).orElse(false); }

    default boolean is(ResourceKey<T> key) { return unwrapKey().map(k -> k == key).orElse(false); }

    default boolean is(Predicate<ResourceKey<T>> test) { return unwrapKey().map(test::test).orElse(false); }

    default boolean is(TagKey<T> tag) { return tags().anyMatch(tag::equals); }

    default boolean is(Holder<T> other) {
        Optional<ResourceKey<T>> k = unwrapKey();
        return k.isPresent() ? k.equals(other.unwrapKey()) : value() == other.value();
    }

    default Either<ResourceKey<T>, T> unwrap() {
        Optional<ResourceKey<T>> k = unwrapKey();
        return k.isPresent() ? Either.left(k.get()) : Either.right(value());
    }

    default Kind kind() { return unwrapKey().isPresent() ? Kind.REFERENCE : Kind.DIRECT; }

    default String getRegisteredName() { return unwrapKey().map(k -> k.identifier().toString()).orElse("[unregistered]"); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    enum Kind { REFERENCE, DIRECT }

    record Direct<T>(T value) implements Holder<T> {
    }

    /** A registered entry: its key, its value once bound, and the tags it belongs to. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        /**
         * The tag set starts empty, so tags() and is(TagKey) give nothing or false before
         * bindTags. isBound checks only the value. Minecraft's Reference throws
         * IllegalStateException on tag access until tags are bound, and counts unbound tags as not
         * bound.
         */
        private final Set<TagKey<T>> tags = new LinkedHashSet<>();
        private T value;

        protected Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public static <T> Reference<T> createStandAlone(ResourceKey<T> key, T value) {
            return new Reference<>(key, value);
        }

        public ResourceKey<T> key() { return key; }

        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "'");
            return value;
        }

        @Override
        public boolean isBound() { return value != null; }

        public void bindValue(T value) { this.value = value; }

        public void bindTags(java.util.Collection<TagKey<T>> newTags) {
            tags.clear();
            tags.addAll(newTags);
        }

        void addTag(TagKey<T> tag) { tags.add(tag); }

        void removeTag(TagKey<T> tag) { tags.remove(tag); }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }

        @Override
        public Stream<TagKey<T>> tags() { return tags.stream(); }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
