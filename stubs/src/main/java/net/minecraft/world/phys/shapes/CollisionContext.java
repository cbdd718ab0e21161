// Stand-in for Minecraft's CollisionContext (not served here): who is asking for a shape (an entity or nobody).
package net.minecraft.world.phys.shapes;

import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.material.FluidState;

public interface CollisionContext {
    static CollisionContext empty() {
        return EntityCollisionContext.EMPTY;
    }

    static CollisionContext of(Entity entity) {
        return new EntityCollisionContext(entity);
    }

    static CollisionContext placementContext(Entity entity) {
        return new EntityCollisionContext(entity);
    }

    boolean isDescending();

    boolean isAbove(VoxelShape shape, BlockPos pos, boolean defaultValue);

    boolean isHoldingItem(Item item);

    boolean canStandOnFluid(FluidState above, FluidState fluid);

    @Nullable
    default Entity getEntity() {
        return null;
    }
}
