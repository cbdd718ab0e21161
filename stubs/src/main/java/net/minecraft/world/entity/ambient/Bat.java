// Stand-in for Minecraft's Bat (not served here): a flying bat that can hang resting.
package net.minecraft.world.entity.ambient;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Bat extends Mob {
    private static final net.minecraft.network.syncher.EntityDataAccessor<Byte> DATA_ID_FLAGS =
            net.minecraft.network.syncher.SynchedEntityData.defineId(Bat.class, net.minecraft.network.syncher.EntityDataSerializers.BYTE);

    public Bat(EntityType<? extends Bat> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ID_FLAGS, (byte) 0);
    }

    /** Where a flying bat heads (its AI or others steer it by setting this). */
    @org.jetbrains.annotations.Nullable private net.minecraft.core.BlockPos targetPosition;

    // A flying bat wanders: it picks a new target near itself now and then or once within two blocks of
    // the old one, eases its velocity toward the middle of the target block, moves by it and is slowed by the air.
    @Override
    protected void customServerAiStep(net.minecraft.server.level.ServerLevel level) {
        // A resting bat stays put here until something clears the flag; Minecraft's wakes when its
        // perch goes or a player comes near.
        if (isResting()) return;
        if (targetPosition == null || getRandom().nextInt(30) == 0
                || net.minecraft.world.phys.Vec3.atCenterOf(targetPosition).distanceToSqr(position()) < 4.0)
            targetPosition = net.minecraft.core.BlockPos.containing(getX() + getRandom().nextInt(7) - getRandom().nextInt(7),
                    getY() + getRandom().nextInt(6) - 2.0, getZ() + getRandom().nextInt(7) - getRandom().nextInt(7));
        net.minecraft.world.phys.Vec3 v = getDeltaMovement();
        double dx = targetPosition.getX() + 0.5 - getX(), dy = targetPosition.getY() + 0.1 - getY(), dz = targetPosition.getZ() + 0.5 - getZ();
        v = v.add((Math.signum(dx) * 0.5 - v.x) * 0.1, (Math.signum(dy) * 0.7 - v.y) * 0.1, (Math.signum(dz) * 0.5 - v.z) * 0.1);
        move(net.minecraft.world.entity.MoverType.SELF, v);
        setDeltaMovement(v.x * 0.91, v.y * 0.6, v.z * 0.91); // air drag; a bat's climb and dive die away fast
    }

    public boolean isResting() { return (entityData.get(DATA_ID_FLAGS) & 1) != 0; }
    public void setResting(boolean resting) { entityData.set(DATA_ID_FLAGS, (byte) (resting ? 1 : 0)); }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        tag.putByte("BatFlags", entityData.get(DATA_ID_FLAGS));
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(DATA_ID_FLAGS, tag.getByteOr("BatFlags", (byte) 0));
    }
}
