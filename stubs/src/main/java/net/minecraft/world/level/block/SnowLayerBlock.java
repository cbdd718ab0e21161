// Stand-in for Minecraft's SnowLayerBlock (not served here): snow layers that need a sturdy top face below.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SnowLayerBlock extends Block {
    public static final IntegerProperty LAYERS = IntegerProperty.create("layers", 1, 8);

    public SnowLayerBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(LAYERS, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LAYERS);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return box(0, 0, 0, 16, 2 * state.getValue(LAYERS), 16);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockState below = level.getBlockState(pos.below());
        // Only the barrier is excluded by name here; Minecraft uses block tags that also reject
        // ice and packed ice, and accept blocks such as soul sand.
        if (below.is(Blocks.BARRIER) || below.isAir() || !below.getFluidState().isEmpty()) return false;
        return below.getBlock() instanceof LeavesBlock || below.isFaceSturdy(level, pos.below(), Direction.UP)
                || (below.is(this) && below.getValue(LAYERS) == 8);
    }
}
