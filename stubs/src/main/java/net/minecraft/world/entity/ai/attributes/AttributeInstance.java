// Stand-in for Minecraft's AttributeInstance (not served here): one entity's base value and modifiers for an attribute.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private double baseValue;
    private final Map<Identifier, AttributeModifier> modifiers = new LinkedHashMap<>();
    private java.util.function.Consumer<AttributeInstance> onChange = i -> { };

    public AttributeInstance(Holder<Attribute> attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public Holder<Attribute> getAttribute() { return attribute; }
    public double getBaseValue() { return baseValue; }
    /**
     * Notifies the listener even when the value is unchanged, while Minecraft marks the instance
     * dirty only on a real change.
     */
    public void setBaseValue(double value) { this.baseValue = value; changed(); }
    /** Told after every change (the owning entity resizes on a scale change). */
    public void onChange(java.util.function.Consumer<AttributeInstance> listener) { this.onChange = listener; }
    private void changed() { onChange.accept(this); }

    public double getValue() {
        double v = baseValue;
        for (AttributeModifier m : modifiers.values())
            if (m.operation() == AttributeModifier.Operation.ADD_VALUE) v += m.amount();
        double r = v;
        for (AttributeModifier m : modifiers.values())
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) r += v * m.amount();
        for (AttributeModifier m : modifiers.values())
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) r *= 1.0 + m.amount();
        return attribute.value().sanitizeValue(r);
    }

    public Collection<AttributeModifier> getModifiers() { return modifiers.values(); }
    @Nullable public AttributeModifier getModifier(Identifier id) { return modifiers.get(id); }
    public boolean hasModifier(Identifier id) { return modifiers.containsKey(id); }
    /**
     * This stub overwrites a modifier whose id is already present, where Minecraft throws
     * IllegalArgumentException, and it keeps transient and permanent modifiers alike.
     */
    public void addTransientModifier(AttributeModifier m) { modifiers.put(m.id(), m); changed(); }
    public void addPermanentModifier(AttributeModifier m) { modifiers.put(m.id(), m); changed(); }
    public void addOrUpdateTransientModifier(AttributeModifier m) { modifiers.put(m.id(), m); changed(); }
    public void addOrReplacePermanentModifier(AttributeModifier m) { modifiers.put(m.id(), m); changed(); }
    public boolean removeModifier(Identifier id) { boolean had = modifiers.remove(id) != null; changed(); return had; }
    public void removeModifiers() { modifiers.clear(); changed(); }
    public void replaceFrom(AttributeInstance other) {
        baseValue = other.baseValue;
        modifiers.clear();
        modifiers.putAll(other.modifiers);
        changed();
    }
}
