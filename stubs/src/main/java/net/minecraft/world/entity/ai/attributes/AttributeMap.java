// Stand-in for Minecraft's AttributeMap (not served here): the attribute instances one living entity has.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();

    public AttributeMap(AttributeSupplier supplier) {
        for (Map.Entry<Holder<Attribute>, Double> e : supplier.values().entrySet())
            instances.put(e.getKey(), new AttributeInstance(e.getKey(), e.getValue()));
    }

    @Nullable public AttributeInstance getInstance(Holder<Attribute> attribute) { return instances.get(attribute); }
    public boolean hasAttribute(Holder<Attribute> attribute) { return instances.containsKey(attribute); }
    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance i = instances.get(attribute);
        // An attribute the entity lacks falls back to its default here, while Minecraft asks the
        // type's supplier, which throws.
        return i == null ? attribute.value().getDefaultValue() : i.getValue();
    }
    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance i = instances.get(attribute);
        return i == null ? attribute.value().getDefaultValue() : i.getBaseValue();
    }
    public Collection<AttributeInstance> getAttributes() { return instances.values(); }
    public void assignAllValues(AttributeMap other) {
        for (AttributeInstance i : other.instances.values()) {
            AttributeInstance mine = instances.get(i.getAttribute());
            if (mine != null) mine.replaceFrom(i);
        }
    }
}
