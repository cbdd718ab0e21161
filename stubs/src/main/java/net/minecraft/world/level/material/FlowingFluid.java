// Stand-in for Minecraft's FlowingFluid (not served here): a fluid with a source and a flowing form (spreading: down first, else sideways one amount weaker, as the ticks come).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public abstract class FlowingFluid extends Fluid {
    public static final BooleanProperty FALLING = BooleanProperty.create("falling");
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 1, 8);

    protected FlowingFluid() {
        super();
        registerDefaultState(defaultFluidState().setValue(FALLING, false));
    }

    @Override
    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
        builder.add(FALLING);
    }

    public abstract Fluid getFlowing();

    public abstract Fluid getSource();

    public FluidState getFlowing(int amount, boolean falling) {
        return getFlowing().defaultFluidState().setValue(LEVEL, amount).setValue(FALLING, falling);
    }

    public FluidState getSource(boolean falling) {
        return getSource().defaultFluidState().setValue(FALLING, falling);
    }

    /** Falls into an open block below; otherwise, with amount left, flows into the open blocks beside it, one weaker. */
    @Override
    protected void tick(net.minecraft.server.level.ServerLevel level, BlockPos pos, BlockState blockState, FluidState fluidState) {
        // Unlike Minecraft, spreading here never drains, never forms new sources and never seeks
        // the nearest drop; every open side gets fluid.
        BlockPos below = pos.below();
        if (open(level, below)) {
            spreadTo(level, below, level.getBlockState(below), Direction.DOWN, getFlowing(8, true));
            return;
        }
        int amount = fluidState.getAmount() - 1;
        if (amount < 1) return;
        for (Direction d : new Direction[]{Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
            BlockPos side = pos.relative(d);
            if (open(level, side)) spreadTo(level, side, level.getBlockState(side), d, getFlowing(amount, false));
        }
    }

    /** Empty of fluid and free to take it (air or a replaceable block), inside the build height. */
    private static boolean open(LevelAccessor level, BlockPos pos) {
        if (level.isOutsideBuildHeight(pos)) return false;
        BlockState state = level.getBlockState(pos);
        return state.getFluidState().isEmpty() && (state.isAir() || state.canBeReplaced());
    }

    /** Puts the fluid into the block beside (or below) the one it flows from. */
    protected void spreadTo(LevelAccessor level, BlockPos pos, BlockState blockState, Direction direction, FluidState fluidState) {
        level.setBlock(pos, fluidState.createLegacyBlock(), 3);
    }
}
