// Stand-in for Minecraft's AtlasIds (not served here): the ids of the texture atlases.
package net.minecraft.data;

import net.minecraft.resources.Identifier;

public final class AtlasIds {
    /**
     * Only four of Minecraft's atlas ids exist here.
     */
    public static final Identifier BLOCKS = Identifier.withDefaultNamespace("blocks");
    public static final Identifier ITEMS = Identifier.withDefaultNamespace("items");
    public static final Identifier PARTICLES = Identifier.withDefaultNamespace("particles");
    public static final Identifier GUI = Identifier.withDefaultNamespace("gui");

    private AtlasIds() {}
}
