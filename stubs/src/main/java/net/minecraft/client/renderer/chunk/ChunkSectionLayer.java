// Stand-in for Minecraft's ChunkSectionLayer (not served here): the terrain layers a quad is meshed into.
package net.minecraft.client.renderer.chunk;

import net.minecraft.client.renderer.texture.Transparency;

public enum ChunkSectionLayer {
    SOLID(false), CUTOUT(false), TRANSLUCENT(true);

    private final boolean translucent;

    ChunkSectionLayer(boolean translucent) { this.translucent = translucent; }

    public boolean translucent() { return translucent; }

    public static ChunkSectionLayer byTransparency(Transparency t) {
        return t.hasTranslucent() ? TRANSLUCENT : t.hasTransparent() ? CUTOUT : SOLID;
    }
}
