// Stand-in for Minecraft's StateHolder (not served here): one combination of property values of an owner (block/fluid); switching a value returns the canonical sibling state.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    // all sibling states of the same owner, keyed by their value maps (set by StateDefinition)
    Map<Map<Property<?>, Comparable<?>>, S> siblings;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + owner);
        return property.getValueClass().cast(v);
    }

    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        return v == null ? Optional.empty() : Optional.of(property.getValueClass().cast(v));
    }

    public <T extends Comparable<T>> T getValueOrElse(Property<T> property, T fallback) {
        return getOptionalValue(property).orElse(fallback);
    }

    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property.getName() + " as it does not exist in " + owner);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property.getName() + " to " + value + " on " + owner);
        return with(property, value);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>, V extends T> S trySetValue(Property<T> property, V value) {
        // A present property given a value outside its list returns this state unchanged here;
        // Minecraft's trySetValue skips only absent properties and throws for a value the property
        // does not allow.
        return values.containsKey(property) && property.getPossibleValues().contains(value) ? with(property, value) : (S) this;
    }

    public <T extends Comparable<T>> S cycle(Property<T> property) {
        List<T> possible = property.getPossibleValues();
        int i = possible.indexOf(getValue(property));
        return with(property, possible.get((i + 1) % possible.size()));
    }

    @SuppressWarnings("unchecked")
    private S with(Property<?> property, Comparable<?> value) {
        if (values.get(property).equals(value)) return (S) this;
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values);
        m.put(property, value);
        S s = siblings == null ? null : siblings.get(m);
        // This stub throws IllegalStateException when no state matches, where Minecraft throws
        // IllegalArgumentException.
        if (s == null) throw new IllegalStateException("No state for " + m + " in " + owner);
        return s;
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(String.valueOf(owner));
        if (!values.isEmpty()) {
            b.append('[');
            b.append(values.entrySet().stream()
                    .map(e -> e.getKey().getName() + "=" + e.getKey().getNameUnchecked(e.getValue()))
                    .collect(Collectors.joining(",")));
            b.append(']');
        }
        return b.toString();
    }
}
