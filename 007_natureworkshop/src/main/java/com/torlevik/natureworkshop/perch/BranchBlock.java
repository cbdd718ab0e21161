package com.torlevik.natureworkshop.perch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A Wooden Branch: a thin post that faces into the block it was placed against and grows an arm
 * toward every neighbouring branch. It carries a {@link PerchBlockEntity}.
 * <p>
 * The shape is one central core plus an arm toward the facing side and toward each side whose
 * arm property is set.
 */
public class BranchBlock extends Block implements EntityBlock {

    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final BooleanProperty DOWN = BlockStateProperties.DOWN;

    /**
     * Indexed by get3DDataValue, 0 to 5. arm() relies on all six slots being filled below.
     */
    private static final BooleanProperty[] ARMS = new BooleanProperty[6];

    static {
        ARMS[Direction.NORTH.get3DDataValue()] = NORTH;
        ARMS[Direction.EAST.get3DDataValue()] = EAST;
        ARMS[Direction.SOUTH.get3DDataValue()] = SOUTH;
        ARMS[Direction.WEST.get3DDataValue()] = WEST;
        ARMS[Direction.UP.get3DDataValue()] = UP;
        ARMS[Direction.DOWN.get3DDataValue()] = DOWN;
    }

    public static final double SEAT = 10.0 / 16.0;
    public static final double KNOT = 2.0;
    public static final double ARM = 2.0;

    /**
     * Entries are never removed. The map holds at most one shape per block state: 6 facings × 2^6
     * arm flags = 384.
     */
    private static final Map<BlockState, VoxelShape> SHAPES = new ConcurrentHashMap<>();

    public BranchBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default is facing down with no arms.
        BlockState state = stateDefinition.any().setValue(FACING, Direction.DOWN);
        for (BooleanProperty p : ARMS) {
            state = state.setValue(p, false);
        }
        registerDefaultState(state);
    }

    /** The arm property for one side. */
    public static BooleanProperty arm(Direction d) {
        return ARMS[d.get3DDataValue()];
    }

    /** Whether the block reaches out to this side — the facing side or a side with an arm. */
    public static boolean reaches(BlockState state, Direction d) {
        // The facing side counts even though its arm flag stays false.
        return state.getValue(FACING) == d || state.getValue(arm(d));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, NORTH, EAST, SOUTH, WEST, UP, DOWN);
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The branch faces into the block whose face was clicked.
        BlockState state = defaultBlockState().setValue(FACING, context.getClickedFace().getOpposite());
        return joined(state, context.getLevel(), context.getClickedPos());
    }

    /** Set an arm toward every neighbouring branch, except on the facing side. */
    private static BlockState joined(BlockState state, BlockGetter level, BlockPos pos) {
        // The facing side's arm is forced false. reaches() already covers that side through
        // FACING.
        for (Direction d : Direction.values()) {
            state = state.setValue(arm(d), d != state.getValue(FACING)
                    && level.getBlockState(pos.relative(d)).getBlock() instanceof BranchBlock);
        }
        return state;
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // The block it faces into must not be air.
        return !level.getBlockState(pos.relative(state.getValue(FACING))).isAir();
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction from, BlockPos neighbourPos,
                                     BlockState neighbour, RandomSource random) {
        // Only a change on the facing side can make the branch unsupported. Returning air removes
        // it.
        if (from == state.getValue(FACING) && !state.canSurvive(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        // The facing side keeps its state. Every other side's arm follows whether that neighbour
        // is a branch.
        return from == state.getValue(FACING)
                ? state
                : state.setValue(arm(from), neighbour.getBlock() instanceof BranchBlock);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Settings are only copied on the server, and only when the block entity already exists.
        if (level.isClientSide() || !(level.getBlockEntity(pos) instanceof PerchBlockEntity mine)) {
            return;
        }
        // Copy settings from the branch it faces into, else from any neighbouring branch,
        // else take bark and leaves from the block behind it.
        BlockPos from = pos.relative(state.getValue(FACING));
        BlockState trunk = level.getBlockState(from);
        // The block must also be a BranchBlock, so a perch entity on some other block is not
        // copied from.
        if (level.getBlockEntity(from) instanceof PerchBlockEntity parent
                && trunk.getBlock() instanceof BranchBlock) {
            mine.copyFrom(parent);
            return;
        }
        // The first branch in Direction.values() order wins: down, up, north, south, west, east.
        for (Direction d : Direction.values()) {
            if (level.getBlockEntity(pos.relative(d)) instanceof PerchBlockEntity near
                    && level.getBlockState(pos.relative(d)).getBlock() instanceof BranchBlock) {
                mine.copyFrom(near);
                return;
            }
        }
        // If the trunk is not good bark, the entity keeps its oak log and no leaves.
        if (Perches.goodBark(trunk)) {
            // Takes the default state, so properties of the trunk such as its axis are dropped.
            mine.setBark(trunk.getBlock().defaultBlockState());
            mine.setLeaves(Perches.leavesFor(trunk));
        }
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A pure function of the state, and queried constantly, so it is built once and kept.
        return SHAPES.computeIfAbsent(state, BranchBlock::shapeOf);
    }

    private static VoxelShape shapeOf(BlockState state) {
        // The core is a 4-pixel cube at the centre, spanning 6 to 10 on every axis.
        double lo = 6.0;
        double hi = 10.0;
        VoxelShape out = Block.box(lo, lo, lo, hi, hi, hi);
        for (Direction d : Direction.values()) {
            if (reaches(state, d)) {
                // A trim of 0 lets arms reach the cell edge and meet a neighbour's arm.
                out = Shapes.or(out, armBox(d, 6.0, 10.0, 0.0));
            }
        }
        return out;
    }

    /**
     * The box reaching from the core to the edge of the cell along one side, in pixel units.
     * {@code trim} shortens it from the cell side.
     */
    static VoxelShape armBox(Direction d, double lo, double hi, double trim) {
        // The core faces at 6 and 10 are fixed here whatever lo and hi are. For example, SOUTH
        // with trim 2 spans z 10 to 14.
        double o = 6.0, out = 16.0 - trim, in = trim;
        return switch (d) {
            case NORTH -> Block.box(lo, lo, in, hi, hi, o);
            case SOUTH -> Block.box(lo, lo, 10.0, hi, hi, out);
            case WEST -> Block.box(in, lo, lo, o, hi, hi);
            case EAST -> Block.box(10.0, lo, lo, out, hi, hi);
            case DOWN -> Block.box(lo, in, lo, hi, o, hi);
            // This branch handles UP.
            default -> Block.box(lo, 10.0, lo, hi, out, hi);
        };
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PerchBlockEntity(pos, state);
    }
}
