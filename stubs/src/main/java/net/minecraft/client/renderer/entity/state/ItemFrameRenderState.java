// Stand-in for Minecraft's ItemFrameRenderState (not served here): an item frame's facing, rotation and item for drawing.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

public class ItemFrameRenderState extends EntityRenderState {
    public Direction direction = Direction.NORTH;
    public int rotation;
    public boolean isGlowFrame;
    public ItemStack item = ItemStack.EMPTY;
}
