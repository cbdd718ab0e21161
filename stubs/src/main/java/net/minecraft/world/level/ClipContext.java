// Stand-in for Minecraft's ClipContext (not served here): a ray (from, to) and which block/fluid shapes it stops at.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this(from, to, block, fluid, entity == null ? CollisionContext.empty() : CollisionContext.of(entity));
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext context) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = context;
    }

    public Vec3 getTo() {
        return to;
    }

    public Vec3 getFrom() {
        return from;
    }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        return switch (block) {
            case COLLIDER -> state.getCollisionShape(level, pos, collisionContext);
            case OUTLINE -> state.getShape(level, pos, collisionContext);
            case VISUAL -> state.getVisualShape(level, pos, collisionContext);
            // This stub uses the collision shape for this mode; in Minecraft it gives a full block
            // only for blocks tagged as resetting fall damage, and an empty shape otherwise.
            case FALLDAMAGE_RESETTING -> state.getCollisionShape(level, pos, collisionContext);
        };
    }

    public VoxelShape getFluidShape(FluidState state, BlockGetter level, BlockPos pos) {
        if (state.isEmpty()) return Shapes.empty();
        boolean hit = switch (fluid) {
            case NONE -> false;
            case SOURCE_ONLY -> state.isSource();
            case ANY -> true;
            case WATER -> state.is(net.minecraft.world.level.material.Fluids.WATER) || state.is(net.minecraft.world.level.material.Fluids.FLOWING_WATER);
        };
        return hit ? Shapes.box(0, 0, 0, 1, state.getHeight(level, pos), 1) : Shapes.empty();
    }

    public enum Block {
        COLLIDER,
        OUTLINE,
        VISUAL,
        FALLDAMAGE_RESETTING
    }

    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY,
        WATER
    }
}
