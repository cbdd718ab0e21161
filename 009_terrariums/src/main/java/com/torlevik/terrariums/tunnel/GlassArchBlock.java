/*
 * Models a glass arch block whose state holds a half, a horizontal facing and a stair-style corner
 * shape. Placement picks the half from a glass panel directly below or above, or else from the
 * click, and turns the facing toward a side the supporting panel has. corner() then sets the shape
 * from the neighbouring arches of the same half, and updateShape reruns it whenever a horizontal
 * neighbour changes. The static queries meets, endsAt and flatTo read a placed arch's state, and
 * meets and endsAt also look for water beside it. The outline is delegated to Shell.shape.
 */
package com.torlevik.terrariums.tunnel;

import com.torlevik.terrariums.block.GlassPanelBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A glass arch piece with a half, a horizontal facing and a stair-style corner
 * shape, sitting on or hanging from glass panels.
 */
public class GlassArchBlock extends Block {
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<StairsShape> SHAPE = BlockStateProperties.STAIRS_SHAPE;

    public final String glass;

    public GlassArchBlock(BlockBehaviour.Properties properties, String glass) {
        super(properties);
        this.glass = glass;
        // The default is a top-half, north-facing straight arch; placement overrides all three
        // values.
        registerDefaultState(stateDefinition.any()
                .setValue(HALF, Half.TOP)
                .setValue(FACING, Direction.NORTH)
                .setValue(SHAPE, StairsShape.STRAIGHT));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HALF, FACING, SHAPE);
    }

    /** Up for a top-half arch, down for a bottom-half one. */
    public static Direction vertical(BlockState state) {
        return state.getValue(HALF) == Half.TOP ? Direction.UP : Direction.DOWN;
    }

    /**
     * Whether an arch of the half matching {@code way} meets the given side: its
     * facing side unless it is an outer corner, the extra side of an inner
     * corner, or any side but the back where water lies next to it.
     */
    public static boolean meets(BlockGetter level, BlockPos archPos, BlockState arch, Direction side, Direction way) {
        // Any other block meets nothing, which also keeps the property reads below from failing on
        // a state that lacks these properties.
        if (!(arch.getBlock() instanceof GlassArchBlock)) return false;
        // way selects the half: UP asks about top-half arches, and any other direction asks about
        // bottom-half ones.
        if ((way == Direction.UP) != (arch.getValue(HALF) == Half.TOP)) return false;

        Direction facing = arch.getValue(FACING);
        StairsShape shape = arch.getValue(SHAPE);
        // Returns here in every case, so an outer corner never meets on its facing side, not even
        // beside water.
        if (side == facing) {
            return shape == StairsShape.STRAIGHT
                    || shape == StairsShape.INNER_LEFT
                    || shape == StairsShape.INNER_RIGHT;
        }
        // An inner corner also opens on one side next to its facing: INNER_LEFT on the
        // counter-clockwise side, INNER_RIGHT on the clockwise one, which for a north-facing arch
        // are west and east.
        if (shape == StairsShape.INNER_LEFT && side == facing.getCounterClockWise()) return true;
        if (shape == StairsShape.INNER_RIGHT && side == facing.getClockWise()) return true;

        // Any remaining side except the back meets only where the neighbouring block's fluid is in
        // the water tag; this includes UP and DOWN, so the blocks above and below are checked too.
        return side != facing.getOpposite()
                && level.getFluidState(archPos.relative(side)).is(FluidTags.WATER);
    }

    /** Whether a horizontal side across the arch's facing axis borders water. */
    public static boolean endsAt(BlockGetter level, BlockPos archPos, BlockState arch, Direction side) {
        // Vertical sides and non-arch blocks never end an arch.
        if (!(arch.getBlock() instanceof GlassArchBlock) || side.getAxis().isVertical()) return false;
        Direction facing = arch.getValue(FACING);
        // Only the two sides across the facing axis qualify, east and west for a north-facing
        // arch, and only with water there.
        return side != facing && side != facing.getOpposite()
                && level.getFluidState(archPos.relative(side)).is(FluidTags.WATER);
    }

    /** Whether the arch is flat toward a side: always for outer corners, otherwise not on its facing sides. */
    public static boolean flatTo(BlockState arch, Direction side) {
        if (!(arch.getBlock() instanceof GlassArchBlock)) return false;
        Direction facing = arch.getValue(FACING);
        StairsShape shape = arch.getValue(SHAPE);
        // flatTo is the inverse of meets without its water test: outer corners meet on no side by
        // that rule, so they are flat everywhere.
        if (shape == StairsShape.OUTER_LEFT || shape == StairsShape.OUTER_RIGHT) return true;
        if (side == facing) return false;
        // An inner corner is not flat on its extra open side; every other side, UP and DOWN
        // included, is flat.
        return (shape != StairsShape.INNER_LEFT || side != facing.getCounterClockWise())
                && (shape != StairsShape.INNER_RIGHT || side != facing.getClockWise());
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        BlockPos pos = ctx.getClickedPos();
        Direction face = ctx.getClickedFace();
        BlockState below = ctx.getLevel().getBlockState(pos.below());
        BlockState above = ctx.getLevel().getBlockState(pos.above());

        boolean top;
        // The below check runs first, so panels both below and above give a top half. Without
        // panels, clicking an underside or a side face above its middle gives a top half, and
        // clicking a top face gives a bottom half.
        if (below.getBlock() instanceof GlassPanelBlock) top = true;
        else if (above.getBlock() instanceof GlassPanelBlock) top = false;
        else top = face == Direction.DOWN
                || face != Direction.UP && ctx.getClickLocation().y - pos.getY() > 0.5;
        // Sneaking inverts whichever half was chosen, including one chosen from a panel.
        if (ctx.isSecondaryUseActive()) top = !top;

        /*
         * If the panel the arch rests on has no side toward the player's look,
         * face one of the sides the panel does have.
         */
        Direction look = ctx.getHorizontalDirection();
        // The block the arch is placed against: below for a top half, above for a bottom half.
        BlockState wall = top ? below : above;
        Direction facing = look;
        if (wall.getBlock() instanceof GlassPanelBlock && !GlassPanelBlock.has(wall, look)) {
            // The loop does not stop at a match, so the last side the panel has, in the horizontal
            // plane's iteration order, becomes the facing; a panel with no sides leaves the look
            // direction.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                if (GlassPanelBlock.has(wall, d)) {
                    facing = d;
                }
            }
        }
        // HALF and FACING must be set before corner() runs, because it reads both from the state
        // it is given.
        BlockState state = defaultBlockState()
                .setValue(HALF, top ? Half.TOP : Half.BOTTOM)
                .setValue(FACING, facing);
        return state.setValue(SHAPE, corner(state, ctx.getLevel(), pos));
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighborPos, BlockState neighbor,
                                     RandomSource random) {
        // corner() reads only horizontal neighbours, so only a horizontal change can alter the
        // shape; half and facing stay as placed.
        if (direction.getAxis().isHorizontal()) {
            return state.setValue(SHAPE, corner(state, level, pos));
        }
        return super.updateShape(state, level, ticks, pos, direction, neighborPos, neighbor, random);
    }

    /** Stair-style corner detection against neighbouring arches of the same half. */
    private static StairsShape corner(BlockState state, BlockGetter level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        BlockState behind = level.getBlockState(pos.relative(facing));
        // Example: a north-facing arch with a same-half arch to its north facing west gets
        // OUTER_LEFT, since west is north turned counter-clockwise, unless the block to the east
        // is a same-half arch also facing north.
        if (same(behind, state)) {
            Direction other = behind.getValue(FACING);
            if (other.getAxis() != facing.getAxis() && free(state, level, pos, other.getOpposite())) {
                return other == facing.getCounterClockWise() ? StairsShape.OUTER_LEFT : StairsShape.OUTER_RIGHT;
            }
        }
        // Outer corners win; only then can a crossing arch at the back make an inner corner. A
        // north-facing arch with a same-half arch to its south facing east gets INNER_RIGHT unless
        // the east neighbour is a same-half arch facing north.
        BlockState before = level.getBlockState(pos.relative(facing.getOpposite()));
        if (same(before, state)) {
            Direction other = before.getValue(FACING);
            if (other.getAxis() != facing.getAxis() && free(state, level, pos, other)) {
                return other == facing.getCounterClockWise() ? StairsShape.INNER_LEFT : StairsShape.INNER_RIGHT;
            }
        }
        return StairsShape.STRAIGHT;
    }

    private static boolean same(BlockState other, BlockState state) {
        return other.getBlock() instanceof GlassArchBlock
                && other.getValue(HALF) == state.getValue(HALF);
    }

    private static boolean free(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        BlockState there = level.getBlockState(pos.relative(side));
        // The || short-circuits, so FACING is read only from a state that same() has shown to be
        // an arch; a side is free unless it holds a same-half arch facing the same way as this
        // one.
        return !same(there, state) || there.getValue(FACING) != state.getValue(FACING);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Only the facing turns; the corner shape keeps its left or right sense because a rotation
        // does not change handedness.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        Direction facing = state.getValue(FACING);
        StairsShape shape = state.getValue(SHAPE);
        // Only a mirror that reverses the facing is handled: LEFT_RIGHT for north or south
        // facings, FRONT_BACK for east or west; any other pairing returns the state unchanged.
        if (mirror == Mirror.LEFT_RIGHT && facing.getAxis() == Direction.Axis.Z
                || mirror == Mirror.FRONT_BACK && facing.getAxis() == Direction.Axis.X) {
            StairsShape turned = switch (shape) {
                case INNER_LEFT -> StairsShape.INNER_RIGHT;
                case INNER_RIGHT -> StairsShape.INNER_LEFT;
                case OUTER_LEFT -> StairsShape.OUTER_RIGHT;
                case OUTER_RIGHT -> StairsShape.OUTER_LEFT;
                default -> shape;
            };
            // The half-turn reverses the facing through this block's rotate, and left and right
            // corners swap because a mirror flips handedness. For example, a north-facing
            // INNER_LEFT under LEFT_RIGHT becomes a south-facing INNER_RIGHT.
            return state.rotate(Rotation.CLOCKWISE_180).setValue(SHAPE, turned);
        }
        return state;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shell.shape(level, pos, state);
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        return true;
    }

    /**
     * Full shade brightness keeps ambient occlusion from darkening faces beside the glass.
     */
    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }
}
