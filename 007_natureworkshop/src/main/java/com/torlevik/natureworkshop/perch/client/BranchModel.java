package com.torlevik.natureworkshop.perch.client;

import com.torlevik.natureworkshop.perch.BranchBlock;
import com.torlevik.natureworkshop.perch.PerchBlockEntity;
import com.torlevik.natureworkshop.perch.Perches;
import com.torlevik.terrariums.client.render.BlockDraw;
import com.torlevik.terrariums.client.render.ModelParts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.DelegateBlockStateModel;

import org.jetbrains.annotations.Nullable;

/**
 * The bird perch's model: a branch built from quads, textured and tinted like the bark and the
 * leaves the perch copies.
 *
 * <p>The quads are built once for each state, bark and leaves, and kept.
 */
public final class BranchModel extends DelegateBlockStateModel {

    /** The tint indices the quads carry: leaves, the bark's side, and its ends. */
    public static final int LEAF_TINT = 0;
    /**
     * Each index is the place PerchClient gives its tint source in the bird perch's list: canopy
     * at 0, bark side at 1, bark end at 2. Reordering either side gives quads the wrong colour.
     */
    public static final int BARK_SIDE_TINT = 1;
    public static final int BARK_END_TINT = 2;

    /**
     * One built part for each perch state and bark-and-leaves pair. Leaves are null for a leafless
     * branch, and the record's equality treats null like any other value, so leafless looks share
     * an entry.
     */
    private record Key(BlockState state, BlockState bark, @Nullable BlockState leaves) {}

    /**
     * Filled on demand and emptied only by forget(), so it holds every combination seen since the
     * last bake. computeIfAbsent builds each key at most once, even when asked from several
     * threads at once.
     */
    private static final Map<Key, BlockStateModelPart> MADE = new ConcurrentHashMap<>();

    public BranchModel(BlockStateModel placeholder) {
        super(placeholder);
    }

    /** Empty the cache, before new art is read. */
    static void forget() {
        MADE.clear();
    }

    /** The bark and leaves a perch shows: those it was told, or else a guess. */
    static BlockState[] look(BlockAndTintGetter level, BlockPos pos, BlockState state) {
        // Index 0 is the bark; index 1 is the leaves or null.
        if (level.getBlockEntity(pos) instanceof PerchBlockEntity be) {
            return be.told() ? new BlockState[] {be.bark(), be.leaves()} : guess(level, pos, state);
        }
        // With no perch block entity here, show a plain oak branch without leaves.
        return new BlockState[] {Blocks.OAK_LOG.defaultBlockState(), null};
    }

    /**
     * The bark and leaves of a perch that has not been told them: those of the told perch it
     * grows from; then those of any told neighbouring perch; then the block it grows from, if
     * that is good bark; and oak log without leaves otherwise. Bat perches are never copied.
     */
    static BlockState[] guess(BlockAndTintGetter level, BlockPos pos, BlockState state) {
        // FACING points at the block the branch grows from.
        BlockPos from = pos.relative(state.getValue(BranchBlock.FACING));
        if (level.getBlockEntity(from) instanceof PerchBlockEntity parent
                && parent.told()
                && !parent.forBats()) return new BlockState[] {parent.bark(), parent.leaves()};
        // The order of Direction.values(), DOWN and UP before the horizontals, decides which of
        // several told neighbours wins. The parent comes up again here but fails the same tests as
        // above.
        for (Direction d : Direction.values()) {
            if (level.getBlockEntity(pos.relative(d)) instanceof PerchBlockEntity near
                    && near.told()
                    && !near.forBats()) return new BlockState[] {near.bark(), near.leaves()};
        }
        BlockState trunk = level.getBlockState(from);
        if (Perches.goodBark(trunk))
            return new BlockState[] {trunk.getBlock().defaultBlockState(), Perches.leavesFor(trunk)};
        return new BlockState[] {Blocks.OAK_LOG.defaultBlockState(), null};
    }

    @Override
    public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random,
                             List<BlockStateModelPart> out) {
        if (state == null || !(state.getBlock() instanceof BranchBlock)) {
            // Anything else: let the plain model answer.
            super.collectParts(level, pos, state, random, out);
            return;
        }
        // Looked up on every call, so a perch told new bark or leaves, or one guessing from a
        // changed neighbour, picks up a different cached part.
        BlockState[] look = look(level, pos, state);
        Key key =
                new Key(
                        state,
                        look[0] == null ? Blocks.OAK_LOG.defaultBlockState() : look[0],
                        look[1]);
        // make must not modify MADE, which ConcurrentHashMap forbids inside the mapping function.
        out.add(MADE.computeIfAbsent(key, BranchModel::make));
    }

    // ---- texture, from the vanilla model -----------------------------------

    /** The sprite of the first quad a state's model has on a face, or its particle sprite. */
    static TextureAtlasSprite sprite(BlockState state, Direction face) {
        BlockStateModel model = BlockDraw.model(state);
        // A fixed seed, so a model with random variants always gives the same first quad, and
        // sprite and tint agree with each other and from call to call.
        List<BakedQuad> quads = BlockDraw.quads(model, face, RandomSource.create(42L));
        return quads.isEmpty() ? model.particleMaterial().sprite() : quads.get(0).materialInfo().sprite();
    }

    /**
     * The tint index of the first quad a state's model has on a face, or -1 where it is untinted;
     * so that ours can carry the one colour to the same quad of the same state.
     */
    static int tint(BlockState state, Direction face) {
        BlockStateModel model = BlockDraw.model(state);
        List<BakedQuad> quads = BlockDraw.quads(model, face, RandomSource.create(42L));
        // make uses only whether the quad is tinted. PerchClient passes the real index on to pick
        // the colour source.
        return !quads.isEmpty() && quads.get(0).materialInfo().tintIndex() >= 0
                ? quads.get(0).materialInfo().tintIndex() : -1;
    }

    // ---- the quads ----------------------------------------------------------

    private static BlockStateModelPart make(Key key) {
        List<BakedQuad> out = new ArrayList<>();
        BlockState state = key.state();
        TextureAtlasSprite bark = sprite(key.bark(), Direction.NORTH);
        TextureAtlasSprite end = sprite(key.bark(), Direction.UP);
        // The bark's own tint index is swapped for ours. PerchClient maps ours back to the bark's
        // source by calling tint() again.
        int side = tint(key.bark(), Direction.NORTH) >= 0 ? BARK_SIDE_TINT : -1;
        int top = tint(key.bark(), Direction.UP) >= 0 ? BARK_END_TINT : -1;
        Direction grows = state.getValue(BranchBlock.FACING);
        // The centre cube spans 6 to 10 pixels on every axis, so every arm is 4 pixels thick.
        float a = 6, b = 10;
        int reach = 0;
        List<Direction> covered = new ArrayList<>();
        for (Direction d : Direction.values()) {
            // Only reached sides go into covered, so the centre cube leaves a face open only where
            // an arm joins it.
            if (BranchBlock.reaches(state, d)) {
                reach++;
                covered.add(d);
                // Each arm is open at both ends; the one it grows toward gets an end cap unless
                // the state's arm property for that side is set.
                float[] f = arm(d, a, b, 0);
                QuadKit.box(
                        out,
                        f[0],
                        f[1],
                        f[2],
                        f[3],
                        f[4],
                        f[5],
                        bark,
                        side,
                        -1,
                        d.getAxis(),
                        d,
                        d.getOpposite());
                if (d == grows && !state.getValue(BranchBlock.arm(d)))
                    out.add(QuadKit.face(d, f[0], f[1], f[2], f[3], f[4], f[5], end, top, -1, null));
            }
        }
        // A branch reaching at most one side gets a short, thinner stub on the side opposite
        // the one it grows toward, capped with the end texture.
        Direction tip = null;
        // lo 6.5 and hi 9.5 make the stub 3 pixels thick. With front 2.5, a stub toward east runs
        // from x 10 to 13.5.
        if (reach <= 1) {
            tip = grows.getOpposite();
            float lo = a + 0.5F, hi = b - 0.5F, front = 2.5F;
            float[] f = arm(tip, lo, hi, front);
            QuadKit.box(
                    out,
                    f[0],
                    f[1],
                    f[2],
                    f[3],
                    f[4],
                    f[5],
                    bark,
                    side,
                    -1,
                    tip.getAxis(),
                    tip,
                    tip.getOpposite());
            out.add(QuadKit.face(tip, f[0], f[1], f[2], f[3], f[4], f[5], end, top, -1, null));
        }
        Direction[] skip = covered.toArray(new Direction[0]);
        // The centre cube takes the growth axis's grain. The stub's side is not in covered, so
        // that face is still drawn under the stub.
        QuadKit.box(out, a, a, a, b, b, b, bark, side, -1, grows.getAxis(), skip);
        if (key.leaves() != null) leaves(out, key.leaves(), state, tip, grows);
        // A copy, so the cached part never shares the list being built.
        return ModelParts.of(List.copyOf(out), true, new Material.Baked(bark, false));
    }

    /**
     * The box of an arm running from the centre cube toward {@code d}: {@code a} to {@code b}
     * across it, and from the centre's face to {@code front} short of the block's edge.
     */
    private static float[] arm(Direction d, float a, float b, float front) {
        // trunk and overlap are the centre cube's far and near faces, 10 and 6. For example, EAST
        // with front 0 gives x 10 to 16, and WEST with front 2.5 gives x 2.5 to 6.
        float trunk = 10, far = 16 - front, overlap = 6, back = front;
        return switch (d) {
            case NORTH -> new float[] {a, a, back, b, b, overlap};
            case SOUTH -> new float[] {a, a, trunk, b, b, far};
            case WEST -> new float[] {back, a, a, overlap, b, b};
            case EAST -> new float[] {trunk, a, a, far, b, b};
            case DOWN -> new float[] {a, back, a, b, overlap, b};
            default -> new float[] {a, trunk, a, b, far, b};
        };
    }

    /**
     * Leaves: a larger box at the stub, if there is one, and a small box on the first
     * horizontal side that the branch neither reaches nor has its stub on.
     */
    private static void leaves(
            List<BakedQuad> out,
            BlockState leaves,
            BlockState state,
            @Nullable Direction tip,
            Direction grows) {
        TextureAtlasSprite sprite = sprite(leaves, Direction.NORTH);
        int tint = tint(leaves, Direction.NORTH) >= 0 ? LEAF_TINT : -1;
        // The leaf cell sits 5 pixels from the centre along the stub's axis. For an eastern stub
        // the box is x 10 to 16, y 5.5 to 11.5, z 5 to 11.
        if (tip != null) {
            float[] cell = {8, 8, 8};
            cell[tip.getAxis().ordinal()] =
                    tip.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 13 : 3;
            QuadKit.box(
                    out,
                    cell[0] - 3,
                    cell[1] - 2.5F,
                    cell[2] - 3,
                    cell[0] + 3,
                    cell[1] + 3.5F,
                    cell[2] + 3,
                    sprite,
                    tint,
                    -1,
                    null);
        }
        // Only the first free side in this order gets the small box; the break stops after it.
        // Toward east the box is x 10 to 14, y 6.5 to 10.5, z 6 to 10.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (BranchBlock.reaches(state, d) || d == tip) continue;
            float[] cell = {8, 8.5F, 8};
            cell[d.getAxis().ordinal()] =
                    d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 12 : 4;
            QuadKit.box(
                    out,
                    cell[0] - 2,
                    cell[1] - 2,
                    cell[2] - 2,
                    cell[0] + 2,
                    cell[1] + 2,
                    cell[2] + 2,
                    sprite,
                    tint,
                    -1,
                    null);
            break;
        }
    }
}
