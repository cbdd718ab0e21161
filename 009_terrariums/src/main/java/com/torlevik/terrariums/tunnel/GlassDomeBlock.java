/*
 * Models a glass dome block whose state records its place in a rectangle of at most four by four
 * same-half dome blocks on one layer: X and Z offsets from the rectangle's low corner, plus its
 * WIDTH and DEPTH. tile() flood-fills the connected same-half blocks and cuts them greedily into
 * rectangles. Placement uses tile() to pick the new block's values, onPlace rewrites the whole
 * group once the block is in the world, and removal rewrites the groups of the horizontal
 * neighbours left behind. rotate and mirror remap the offsets so a turned or flipped tile stays
 * consistent.
 */
package com.torlevik.terrariums.tunnel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A glass dome block that stores its place within a rectangular tile of
 * connected dome blocks of the same half as block state. The tiling is
 * recomputed whenever a dome block is placed or removed.
 */
public class GlassDomeBlock extends Block {
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;
    /** The largest tile extent on either axis. */
    public static final int MOST = 4;
    /**
     * X and Z are 0-based offsets, so they stop at MOST - 1, while WIDTH and DEPTH count blocks
     * from 1 to MOST.
     */
    public static final IntegerProperty X = IntegerProperty.create("x", 0, MOST - 1);
    public static final IntegerProperty Z = IntegerProperty.create("z", 0, MOST - 1);
    public static final IntegerProperty WIDTH = IntegerProperty.create("width", 1, MOST);
    public static final IntegerProperty DEPTH = IntegerProperty.create("depth", 1, MOST);

    /** Caps how many blocks one flood fill gathers. */
    private static final int GROUP_MOST = 256;

    public final String glass;

    public GlassDomeBlock(BlockBehaviour.Properties properties, String glass) {
        super(properties);
        this.glass = glass;
        // The default describes a lone bottom-half block at offset 0,0 in a 1 by 1 tile.
        registerDefaultState(stateDefinition.any()
                .setValue(HALF, Half.BOTTOM)
                .setValue(X, 0)
                .setValue(Z, 0)
                .setValue(WIDTH, 1)
                .setValue(DEPTH, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HALF, X, Z, WIDTH, DEPTH);
    }

    /** Up for a bottom-half dome block, down for a top-half one. */
    public static Direction rises(BlockState state) {
        return state.getValue(HALF) == Half.BOTTOM ? Direction.UP : Direction.DOWN;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        BlockPos pos = ctx.getClickedPos();
        Direction face = ctx.getClickedFace();
        // A top face, or a side face clicked below its middle, gives a bottom half, and an
        // underside gives a top half; sneaking then inverts the choice.
        boolean bottom = face == Direction.UP
                || face != Direction.DOWN && ctx.getClickLocation().y - pos.getY() < 0.5;
        if (ctx.isSecondaryUseActive()) bottom = !bottom;

        BlockState state = defaultBlockState().setValue(HALF, bottom ? Half.BOTTOM : Half.TOP);
        Half half = state.getValue(HALF);
        // The new block is not in the world yet, so the member test accepts its own position
        // explicitly alongside the existing same-half domes.
        Map<BlockPos, int[]> tiles = tile(ctx.getLevel(), pos,
                at -> at.equals(pos) || same(ctx.getLevel(), at, half));
        int[] t = tiles.get(pos);
        return t == null ? state : with(state, t);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        super.onPlace(state, level, pos, old, moved);
        // Client copies skip the rebuild. refresh writes dome over dome with setBlock, so
        // old.is(this) stops those writes from starting another refresh.
        if (!level.isClientSide() && !old.is(this)) {
            refresh(level, pos, state.getValue(HALF));
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        super.affectNeighborsAfterRemoval(state, level, pos, moved);
        // The removed block may have joined neighbours that are now apart, so each same-half
        // horizontal neighbour rebuilds its own group; neighbours that are still connected rebuild
        // the same group more than once.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (same(level, pos.relative(d), state.getValue(HALF))) {
                refresh(level, pos.relative(d), state.getValue(HALF));
            }
        }
    }

    /** Rebuilds the tiling of every dome block of the same half connected to the given one. */
    private static void refresh(Level level, BlockPos from, Half half) {
        // Blocks beyond the flood-fill cap get no entry and keep their old values.
        Map<BlockPos, int[]> tiles = tile(level, from, at -> same(level, at, half));
        for (Map.Entry<BlockPos, int[]> e : tiles.entrySet()) {
            BlockState there = level.getBlockState(e.getKey());
            BlockState now = with(there, e.getValue());
            // Block states are shared instances, so the identity test skips unchanged blocks;
            // UPDATE_CLIENTS sends the change to clients without UPDATE_NEIGHBORS.
            if (now != there) level.setBlock(e.getKey(), now, Block.UPDATE_CLIENTS);
        }
    }

    private static boolean same(BlockGetter level, BlockPos at, Half half) {
        BlockState there = level.getBlockState(at);
        // Any dome block counts, whatever its glass, as long as the half matches.
        return there.getBlock() instanceof GlassDomeBlock && there.getValue(HALF) == half;
    }

    private static BlockState with(BlockState state, int[] t) {
        // t holds the x offset, z offset, width and depth in that order; tile() keeps each within
        // its property range, so setValue accepts them.
        return state.setValue(X, t[0]).setValue(Z, t[1]).setValue(WIDTH, t[2]).setValue(DEPTH, t[3]);
    }

    /** Stretches each unclaimed block along +X then +Z, at most MOST blocks on either axis. */
    static Map<BlockPos, int[]> tile(BlockGetter level, BlockPos from, Predicate<BlockPos> member) {
        Set<BlockPos> group = new HashSet<>();
        ArrayDeque<BlockPos> todo = new ArrayDeque<>();
        // The start is admitted without testing member, and the fill spreads only horizontally, so
        // the group lies on one layer.
        todo.add(from.immutable());
        group.add(from.immutable());
        // The cap is checked only before each poll, and one poll can add four neighbours, so the
        // group can end up to three blocks past GROUP_MOST.
        while (!todo.isEmpty() && group.size() < GROUP_MOST) {
            BlockPos p = todo.poll();
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = p.relative(d);
                if (!group.contains(n) && member.test(n)) {
                    group.add(n);
                    todo.add(n);
                }
            }
        }
        // Sorted by z, then x, so tiles start from the lowest corner.
        List<BlockPos> order = new ArrayList<>(group);
        order.sort((a, b) -> a.getZ() != b.getZ()
                ? Integer.compare(a.getZ(), b.getZ())
                : Integer.compare(a.getX(), b.getX()));

        Map<BlockPos, int[]> out = new HashMap<>();
        // Starts come in z-then-x order, so every group block at a lower z, or at the same z with
        // a lower x, is already claimed; each new start is therefore its rectangle's low corner.
        for (BlockPos start : order) {
            if (out.containsKey(start)) continue;
            int w = 1;
            while (w < MOST && free(group, out, start.offset(w, 0, 0))) w++;
            int d = 1;
            // A further row along +Z is added only if all w of its blocks are free; the labelled
            // break ends growth at the first gap.
            grow:
            while (d < MOST) {
                for (int i = 0; i < w; i++) {
                    if (!free(group, out, start.offset(i, 0, d))) break grow;
                }
                d++;
            }
            // Example: a straight run of six blocks along X gives a 4 by 1 tile with offsets 0 to
            // 3, then a 2 by 1 tile for the last two.
            for (int k = 0; k < d; k++) {
                for (int i = 0; i < w; i++) {
                    out.put(start.offset(i, 0, k), new int[]{i, k, w, d});
                }
            }
        }
        return out;
    }

    private static boolean free(Set<BlockPos> group, Map<BlockPos, int[]> taken, BlockPos at) {
        return group.contains(at) && !taken.containsKey(at);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shell.shape(level, pos, state);
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        return true;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }

    /** A quarter turn swaps the tile's width and depth. */
    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        int x = state.getValue(X);
        int z = state.getValue(Z);
        int w = state.getValue(WIDTH);
        int d = state.getValue(DEPTH);
        return switch (rotation) {
            // A quarter turn clockwise sends offset (x, z) to (d - 1 - z, x) in a d by w tile: a
            // block at (2, 0) in a 3 by 2 tile lands at (1, 2) in a 2 by 3 tile.
            case CLOCKWISE_90 -> with(state, new int[]{d - 1 - z, x, d, w});
            // The counter-clockwise mapping is the inverse of the clockwise one; a half turn
            // reverses both offsets and keeps the size.
            case COUNTERCLOCKWISE_90 -> with(state, new int[]{z, w - 1 - x, d, w});
            case CLOCKWISE_180 -> with(state, new int[]{w - 1 - x, d - 1 - z, w, d});
            default -> state;
        };
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        int x = state.getValue(X);
        int z = state.getValue(Z);
        int w = state.getValue(WIDTH);
        int d = state.getValue(DEPTH);
        return switch (mirror) {
            // LEFT_RIGHT reverses the z offset and FRONT_BACK reverses the x offset, so z = 0 in a
            // depth-3 tile becomes z = 2; the size is unchanged.
            case LEFT_RIGHT -> with(state, new int[]{x, d - 1 - z, w, d});
            case FRONT_BACK -> with(state, new int[]{w - 1 - x, z, w, d});
            default -> state;
        };
    }
}
