// Stand-in for Minecraft's RegistryAccess (not served here): the registries a level/server sees; its own (data-driven) ones first, then the built-in ones.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    /**
     * Unlike vanilla, where an empty access holds no registries, EMPTY here still finds every
     * built-in registry through the BuiltInRegistries fallback.
     */
    RegistryAccess.Frozen EMPTY = new ImmutableRegistryAccess(List.of());

    @Override
    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

    @Override
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    Stream<Registry<?>> registries();

    @Override
    default Stream<ResourceKey<? extends Registry<?>>> listRegistryKeys() {
        return registries().map(Registry::key);
    }

    /**
     * Unlike vanilla's freeze(), this does not freeze the registries themselves, so they stay open
     * to registration.
     */
    default RegistryAccess.Frozen freeze() { return new ImmutableRegistryAccess(registries().toList()); }

    interface Frozen extends RegistryAccess {
    }

    /** Holds the given registries; any other key is looked up in BuiltInRegistries. */
    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(List<? extends Registry<?>> list) {
            for (Registry<?> r : list) registries.put(r.key(), r);
        }

        public ImmutableRegistryAccess(Map<? extends ResourceKey<?>, ? extends Registry<?>> map) {
            registries.putAll(map);
        }

        public ImmutableRegistryAccess(Stream<? extends Registry<?>> stream) {
            this(stream.toList());
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> r = registries.get(key);
            if (r == null) r = BuiltInRegistries.REGISTRY.getValue(key.identifier());
            return Optional.ofNullable((Registry<E>) r);
        }

        @Override
        public Stream<Registry<?>> registries() {
            return Stream.concat(registries.values().stream(),
                    BuiltInRegistries.REGISTRY.stream().filter(r -> !registries.containsKey(r.key())));
        }
    }
}
