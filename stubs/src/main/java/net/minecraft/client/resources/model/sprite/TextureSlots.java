// Stand-in for Minecraft's TextureSlots (not served here): a model's texture variables by name.
package net.minecraft.client.resources.model.sprite;

import java.util.Map;

public record TextureSlots(Map<String, Material> values) {
    public static final TextureSlots EMPTY = new TextureSlots(Map.of());

    public Material getMaterial(String name) { return values.get(name); }
}
