// Stand-in for Minecraft's MobBucketItem (not served here): a bucket holding a water mob, released when emptied.
package net.minecraft.world.item;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;

public class MobBucketItem extends BucketItem {
    private final EntityType<? extends Mob> type;

    /**
     * The emptySound argument is dropped in this stub; Minecraft's MobBucketItem keeps it and
     * plays it when the bucket is emptied.
     */
    public MobBucketItem(EntityType<? extends Mob> type, Fluid content, @Nullable SoundEvent emptySound, Properties properties) {
        super(content, properties);
        this.type = type;
    }

    @Override
    public void checkExtraContent(@Nullable LivingEntity user, Level level, ItemStack container, BlockPos pos) {
        if (!(level instanceof ServerLevel sl)) return;
        Mob mob = type.spawn(sl, pos, EntitySpawnReason.BUCKET);
        if (mob == null) return;
        CustomData data = container.getOrDefault(DataComponents.BUCKET_ENTITY_DATA, CustomData.EMPTY);
        if (!data.isEmpty()) {
            net.minecraft.nbt.CompoundTag merged = mob.saveWithoutId(new net.minecraft.nbt.CompoundTag());
            merged.merge(data.copyTag());
            java.util.UUID keep = mob.getUUID();
            mob.load(merged);
            mob.setUUID(keep);
            mob.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        }
        mob.setPersistenceRequired();
    }
}
