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
