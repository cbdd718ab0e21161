// Stand-in for Minecraft's TamableAnimal (not served here): an animal with an owner and a sitting order.
package net.minecraft.world.entity;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends net.minecraft.world.entity.animal.Animal {
    @Nullable private UUID owner;
    private boolean orderedToSit;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /**
     * Tame exactly when an owner is set, unlike Minecraft's separate tame flag.
     */
    public boolean isTame() { return owner != null; }
    @Nullable public UUID getOwnerUUID() { return owner; }
    public void setOwnerUUID(@Nullable UUID owner) { this.owner = owner; }
    public boolean isOrderedToSit() { return orderedToSit; }
    public void setOrderedToSit(boolean sit) { this.orderedToSit = sit; }
    /**
     * Reads the sit order here, whereas Minecraft tracks the pose separately.
     */
    public boolean isInSittingPose() { return orderedToSit; }
    public void setInSittingPose(boolean sit) { this.orderedToSit = sit; }
    public boolean isOwnedBy(LivingEntity e) { return owner != null && owner.equals(e.getUUID()); }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        if (owner != null) tag.putString("Owner", owner.toString());
        tag.putBoolean("Sitting", orderedToSit);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput tag) {
        super.readAdditionalSaveData(tag);
        owner = tag.getString("Owner").map(UUID::fromString).orElse(null);
        orderedToSit = tag.getBooleanOr("Sitting", false);
    }
}
