// Stand-in for Minecraft's AtlasManager (not served here): the texture atlases by id (blocks, items, ...), made on first ask.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new HashMap<>();

    /**
     * An unknown id makes a new atlas in this stub; Minecraft's throws.
     */
    public TextureAtlas getAtlasOrThrow(Identifier id) {
        return atlases.computeIfAbsent(id, TextureAtlas::new);
    }
}
