// Stand-in for Minecraft's DefaultedMappedRegistry (not served here): MappedRegistry whose lookups fall back to the default entry once it is registered.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Unknown values get id -1 here; Minecraft returns the default entry's id.
 */
public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final Identifier defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = Identifier.parse(defaultKey);
    }

    @Override
    public Identifier getDefaultKey() { return defaultKey; }

    private T defaultValue() { return super.getValue(defaultKey); }

    @Override
    public T getValue(Identifier id) {
        T v = super.getValue(id);
        return v != null ? v : defaultValue();
    }

    /** Only a registered entry: no fallback to the default here. */
    @Override
    public java.util.Optional<T> getOptional(Identifier id) { return java.util.Optional.ofNullable(super.getValue(id)); }

    @Override
    public Identifier getKey(T value) {
        Identifier id = super.getKey(value);
        return id != null ? id : defaultKey;
    }

    @Override
    public T byId(int id) {
        T v = super.byId(id);
        return v != null ? v : defaultValue();
    }
}
