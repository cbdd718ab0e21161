// Stand-in for Minecraft's HolderLookup (not served here): lists a registry's entries and tags; Provider gives lookups per registry.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface HolderLookup<T> extends HolderGetter<T> {
    Stream<Holder.Reference<T>> listElements();

    Stream<HolderSet.Named<T>> listTags();

    default Stream<ResourceKey<T>> listElementIds() { return listElements().map(Holder.Reference::key); }

    default Stream<TagKey<T>> listTagIds() { return listTags().map(HolderSet.Named::key); }

    interface RegistryLookup<T> extends HolderLookup<T> {
        ResourceKey<? extends Registry<? extends T>> key();

        default RegistryLookup<T> filterElements(Predicate<T> filter) {
            RegistryLookup<T> self = this;
            return new RegistryLookup<>() {
                @Override public ResourceKey<? extends Registry<? extends T>> key() { return self.key(); }
                @Override public Stream<Holder.Reference<T>> listElements() { return self.listElements().filter(h -> filter.test(h.value())); }
                @Override public Stream<HolderSet.Named<T>> listTags() { return self.listTags(); }
                @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> key) { return self.get(key).filter(h -> filter.test(h.value())); }
                @Override public Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return self.get(tag); }
            };
        }
    }

    interface Provider extends HolderGetter.Provider {
        Stream<ResourceKey<? extends Registry<?>>> listRegistryKeys();

        @Override
        <T> Optional<? extends RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);

        @Override
        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
            return lookup(key).orElseThrow(() -> new IllegalStateException("Registry " + key.identifier() + " not found"));
        }

        default Stream<RegistryLookup<?>> listRegistries() {
            return listRegistryKeys().map(k -> (RegistryLookup<?>) lookupOrThrow((ResourceKey) k));
        }

        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
            return RegistryOps.create(ops, this);
        }

        static Provider create(Stream<RegistryLookup<?>> lookups) {
            // A duplicate registry key keeps the first lookup, and keys stay in stream order.
            // Minecraft collects into an unmodifiable map, which throws IllegalStateException on a
            // duplicate key.
            Map<ResourceKey<?>, RegistryLookup<?>> map = lookups.collect(Collectors.toMap(RegistryLookup::key, l -> l, (a, b) -> a, java.util.LinkedHashMap::new));
            return new Provider() {
                @Override
                public Stream<ResourceKey<? extends Registry<?>>> listRegistryKeys() {
                    return map.keySet().stream().map(k -> (ResourceKey<? extends Registry<?>>) (ResourceKey) k);
                }

                @Override
                @SuppressWarnings("unchecked")
                public <T> Optional<RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                    return Optional.ofNullable((RegistryLookup<T>) map.get(key));
                }
            };
        }
    }
}
