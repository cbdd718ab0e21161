// Stand-in for Minecraft's BlockGetter (not served here): read access to block states, fluids and block entities, plus ray clipping.
package net.minecraft.world.level;

import java.util.Optional;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    @SuppressWarnings("unchecked")
    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity be = getBlockEntity(pos);
        return be != null && be.getType() == type ? Optional.of((T) be) : Optional.empty();
    }

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    default int getLightEmission(BlockPos pos) {
        return getBlockState(pos).getLightEmission();
    }

    default int getMaxLightLevel() {
        return 15;
    }

    // walks the blocks along the ray and returns the first shape it hits
    default BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        Vec3 d = to.subtract(from);
        if (from.equals(to)) return BlockHitResult.miss(to, Direction.getApproximateNearest(d.x, d.y, d.z).getOpposite(), BlockPos.containing(to));
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / d.x, tdy = sy == 0 ? Double.MAX_VALUE : sy / d.y, tdz = sz == 0 ? Double.MAX_VALUE : sz / d.z;
        double tx = tdx * (sx > 0 ? 1.0 - Mth.frac(from.x) : Mth.frac(from.x));
        double ty = tdy * (sy > 0 ? 1.0 - Mth.frac(from.y) : Mth.frac(from.y));
        double tz = tdz * (sz > 0 ? 1.0 - Mth.frac(from.z) : Mth.frac(from.z));
        // The walk gives up after 4096 cells and returns a miss, a limit Minecraft's block
        // traversal does not have, so very long rays can end early here.
        for (int guard = 0; guard < 4096; guard++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipBlock(ctx, pos);
            if (hit != null) return hit;
            if (tx > 1.0 && ty > 1.0 && tz > 1.0) break;
            if (tx < ty) {
                if (tx < tz) { x += sx; tx += tdx; } else { z += sz; tz += tdz; }
            } else if (ty < tz) {
                y += sy; ty += tdy;
            } else {
                z += sz; tz += tdz;
            }
        }
        return BlockHitResult.miss(to, Direction.getApproximateNearest(d.x, d.y, d.z).getOpposite(), BlockPos.containing(to));
    }

    @Nullable
    private BlockHitResult clipBlock(ClipContext ctx, BlockPos pos) {
        BlockState state = getBlockState(pos);
        FluidState fluid = getFluidState(pos);
        VoxelShape shape = ctx.getBlockShape(state, this, pos);
        BlockHitResult blockHit = shape.clip(ctx.getFrom(), ctx.getTo(), pos);
        VoxelShape fluidShape = ctx.getFluidShape(fluid, this, pos);
        BlockHitResult fluidHit = fluidShape.clip(ctx.getFrom(), ctx.getTo(), pos);
        if (blockHit == null) return fluidHit;
        if (fluidHit == null) return blockHit;
        return ctx.getFrom().distanceToSqr(blockHit.getLocation()) <= ctx.getFrom().distanceToSqr(fluidHit.getLocation()) ? blockHit : fluidHit;
    }
}
