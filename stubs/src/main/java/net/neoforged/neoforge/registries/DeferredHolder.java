// Stand-in for NeoForge's DeferredHolder, written for this build: a named registry entry that is bound when its DeferredRegister handles RegisterEvent.
package net.neoforged.neoforge.registries;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private T value;
    private Holder<R> delegate;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = Objects.requireNonNull(key);
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, Identifier id) {
        return create(ResourceKey.create(registryKey, id));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    @Override
    public T get() {
        // Only DeferredRegister's bind sets the value, so a holder from create() for an entry
        // registered some other way stays unbound here and throws, unlike NeoForge's, which looks
        // its key up in the registry when asked.
        if (value == null) throw new NullPointerException("Registry entry not present: " + key.identifier());
        return value;
    }

    @Override
    public T value() {
        return get();
    }

    @Override
    public boolean isBound() {
        return value != null;
    }

    /** Set by DeferredRegister when the entry has been put in its registry. */
    @SuppressWarnings("unchecked")
    void bind(Holder<R> registered) {
        this.delegate = registered;
        this.value = (T) registered.value();
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public Stream<TagKey<R>> tags() {
        return delegate == null ? Stream.empty() : delegate.tags();
    }

    public Identifier getId() {
        return key.identifier();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeferredHolder<?, ?> h && h.key == key;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
