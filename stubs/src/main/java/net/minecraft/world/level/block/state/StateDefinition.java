// Stand-in for Minecraft's StateDefinition (not served here): builds every combination of an owner's property values once, so states compare by identity.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    private final O owner;
    private final Map<String, Property<?>> propertiesByName;
    private final List<S> states;

    private StateDefinition(O owner, Factory<O, S> factory, Map<String, Property<?>> properties) {
        this.owner = owner;
        // Properties stay in insertion order here; Minecraft sorts them by name, so getProperties
        // and toString may list them in a different order.
        this.propertiesByName = properties;
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combos) {
                for (Comparable<?> v : p.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, v);
                    next.add(m);
                }
            }
            combos = next;
        }
        Map<Map<Property<?>, Comparable<?>>, S> table = new HashMap<>();
        List<S> list = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> c : combos) {
            S s = factory.create(owner, c);
            s.siblings = table;
            table.put(c, s);
            list.add(s);
        }
        this.states = List.copyOf(list);
    }

    public List<S> getPossibleStates() {
        return states;
    }

    public S any() {
        return states.get(0);
    }

    public O getOwner() {
        return owner;
    }

    public java.util.Collection<Property<?>> getProperties() {
        return propertiesByName.values();
    }

    public Property<?> getProperty(String name) {
        return propertiesByName.get(name);
    }

    @Override
    public String toString() {
        return "StateDefinition{" + owner + ", " + propertiesByName.keySet() + "}";
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                // Only duplicate names are checked here; Minecraft's builder also rejects names
                // outside its lowercase name pattern and properties with fewer than two values.
                if (properties.containsKey(p.getName())) throw new IllegalArgumentException(owner + " has duplicate property " + p.getName());
                properties.put(p.getName(), p);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, factory, properties);
        }
    }
}
