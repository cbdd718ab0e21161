// Stand-in for Minecraft's ItemFrame (not served here): a frame on a block face holding one item.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends Entity {
    /**
     * Plain fields, unlike Minecraft, which keeps the item and rotation in synced entity data.
     */
    private ItemStack item = ItemStack.EMPTY;
    private int rotation;
    private Direction direction = Direction.SOUTH;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    public ItemStack getItem() { return item; }
    /**
     * Keeps the whole stack, unlike Minecraft, which stores a copy of one item.
     */
    public void setItem(ItemStack stack) { this.item = stack.copy(); }
    public int getRotation() { return rotation; }
    public void setRotation(int rotation) { this.rotation = rotation % 8; }
    @Override public Direction getDirection() { return direction; }
    public void setDirection(Direction direction) { this.direction = direction; }

    /** An empty frame takes one of the held item (kept in creative); a full one turns its item. */
    @Override
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (item.isEmpty()) {
            if (held.isEmpty()) return net.minecraft.world.InteractionResult.PASS;
            if (!level().isClientSide()) {
                setItem(held.copyWithCount(1));
                if (!player.getAbilities().instabuild) held.shrink(1);
            }
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        if (!level().isClientSide()) setRotation(rotation + 1);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput out) {
        super.addAdditionalSaveData(out);
        if (!item.isEmpty()) out.store("Item", ItemStack.CODEC, item);
        out.putByte("ItemRotation", (byte) rotation);
        out.putByte("Facing", (byte) direction.get3DDataValue());
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput in) {
        super.readAdditionalSaveData(in);
        item = in.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        rotation = in.getByteOr("ItemRotation", (byte) 0);
        direction = Direction.from3DDataValue(in.getByteOr("Facing", (byte) 3));
    }
}
