// Stand-in for Minecraft's EntityCollisionContext (not served here): a CollisionContext for one entity (or none).
package net.minecraft.world.phys.shapes;

import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.material.FluidState;

public class EntityCollisionContext implements CollisionContext {
    static final CollisionContext EMPTY = new EntityCollisionContext(null);
    @Nullable
    private final Entity entity;

    public EntityCollisionContext(@Nullable Entity entity) {
        this.entity = entity;
    }

    @Override
    public boolean isDescending() {
        return entity != null && entity.isShiftKeyDown();
    }

    @Override
    public boolean isAbove(VoxelShape shape, BlockPos pos, boolean defaultValue) {
        return entity == null ? defaultValue : entity.getY() > pos.getY() + shape.max(net.minecraft.core.Direction.Axis.Y) - 1.0E-5;
    }

    @Override
    public boolean isHoldingItem(Item item) {
        return entity instanceof LivingEntity le && le.getMainHandItem().is(item);
    }

    @Override
    public boolean canStandOnFluid(FluidState above, FluidState fluid) {
        // Always false in this stub, unlike Minecraft, which asks a living entity whether it can
        // stand on the fluid.
        return false;
    }

    @Override
    @Nullable
    public Entity getEntity() {
        return entity;
    }
}
