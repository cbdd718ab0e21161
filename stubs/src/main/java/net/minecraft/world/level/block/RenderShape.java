// Stand-in for Minecraft's RenderShape (not served here): whether a block state is drawn from its model.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    MODEL
}
