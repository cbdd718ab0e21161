// Stand-in for Minecraft's ItemEntity (not served here): an item stack lying in the world.
package net.minecraft.world.entity.item;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    @Nullable private UUID target;
    @Nullable private UUID thrower;
    private int age;
    private boolean unlimitedLifetime, invulnerable;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Leaves the item at rest, unlike Minecraft, which gives it a small random push.
     */
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        this.item = stack;
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(level, x, y, z, stack);
        setDeltaMovement(dx, dy, dz);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { this.item = stack; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setTarget(@Nullable UUID target) { this.target = target; }
    /** Who threw the item (null for items that just appeared). */
    @Nullable public Entity getOwner() { return thrower == null ? null : level().getEntity(thrower); }
    public void setThrower(@Nullable Entity thrower) { this.thrower = thrower == null ? null : thrower.getUUID(); }
    public void setUnlimitedLifetime() { unlimitedLifetime = true; }
    public void setPermanentlyInvulnerable(boolean on) { invulnerable = on; }
    @Override public boolean isInvulnerable() { return invulnerable; }
    public int getAge() { return age; }

    /** Counts down the pickup delay and despawns after five minutes unless its lifetime is unlimited. */
    @Override
    public void tick() {
        super.tick();
        // Counts down any delay, unlike Minecraft, where a delay of 32767 never runs out.
        if (pickupDelay > 0) pickupDelay--;
        if (!unlimitedLifetime && ++age >= 6000 && !level().isClientSide()) discard();
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput tag) {
        if (!item.isEmpty()) tag.store("Item", ItemStack.CODEC, item);
        tag.putShort("PickupDelay", (short) pickupDelay);
        tag.putShort("Age", (short) (unlimitedLifetime ? -32768 : age));
        if (thrower != null) tag.putString("Thrower", thrower.toString());
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput tag) {
        item = tag.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        pickupDelay = tag.getShortOr("PickupDelay", (short) 0);
        age = tag.getShortOr("Age", (short) 0);
        unlimitedLifetime = age == -32768;
        thrower = tag.getString("Thrower").map(UUID::fromString).orElse(null);
    }
}
