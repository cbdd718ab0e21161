// Stand-in for Minecraft's ItemFrame (not served here): a frame on a block face holding one item.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int rotation;
    private Direction direction = Direction.SOUTH;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { this.item = stack.copy(); }
    public int getRotation() { return rotation; }
    public void setRotation(int rotation) { this.rotation = rotation % 8; }
    @Override public Direction getDirection() { return direction; }
    public void setDirection(Direction direction) { this.direction = direction; }
}
