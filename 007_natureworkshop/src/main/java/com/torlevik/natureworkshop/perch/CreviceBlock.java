/*
 * Places a passable two-pixel ledge against the underside of a block and ties it to that block.
 * Placement needs a sturdy bottom face above, the ledge turns to air when that support is lost,
 * and each ledge carries a perch block entity.
 */
package com.torlevik.natureworkshop.perch;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A thin ledge hanging under the sturdy underside of a block, where bats roost. It can only be
 * placed against the bottom face of a block and breaks when that block no longer holds it.
 */
public class CreviceBlock extends Block implements EntityBlock {

    public static final int ROOM = 4;

    /**
     * The top two pixels of the block space, so the ledge hugs the ceiling it hangs from.
     */
    private static final VoxelShape LAYER = Block.box(0, 14, 0, 16, 16, 16);

    public CreviceBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Only a click on a block's bottom face counts, which puts the new ledge directly beneath
        // the clicked block. A null result refuses the placement.
        if (ctx.getClickedFace() != Direction.DOWN) return null;
        BlockState state = this.defaultBlockState();
        return state.canSurvive(ctx.getLevel(), ctx.getClickedPos()) ? state : null;
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos above = pos.above();
        // Support comes only from the block above, whose downward face must be sturdy.
        return level.getBlockState(above).isFaceSturdy(level, above, Direction.DOWN);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction dir, BlockPos neighborPos,
                                     BlockState neighbor, RandomSource random) {
        // Only a change from above can remove support, so updates from other neighbours go
        // straight to the default handling. Losing support replaces the ledge with air.
        return dir == Direction.UP && !state.canSurvive(level, pos)
            ? Blocks.AIR.defaultBlockState()
            : super.updateShape(state, level, ticks, pos, dir, neighborPos, neighbor, random);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // This shape still serves outlines and hit testing, even though the collision shape below
        // is empty.
        return LAYER;
    }

    // Passable: it's a roost point, not a stand point.
    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.empty();
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each ledge gets its own perch block entity at its position.
        return new PerchBlockEntity(pos, state);
    }
}
