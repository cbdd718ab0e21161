/*
 * Replaces vanilla's water drawing for cells touched by glass panels, tunnel arches or shaped
 * water. The block path goes through renderInstead into BlockDraw. The CustomFluidRenderer path
 * goes through tesselate: it works out per-side insets, runs vanilla's FluidRenderer against a
 * View where chosen neighbours read as glass or water, and catches the output in an Inset that
 * reshapes each quad before passing it on. A thread-local BUSY flag stops re-entry while vanilla
 * runs. The shared failed flag turns the feature off on every thread after the first runtime
 * exception.
 */
package com.torlevik.terrariums.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.torlevik.terrariums.block.GlassPanelBlock;
import com.torlevik.terrariums.tunnel.TunnelWater;
import com.torlevik.terrariums.world.ShapedWater;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.client.fluid.CustomFluidRenderer;

import org.slf4j.Logger;

/**
 * Draws water next to glass panels. Vanilla is asked to draw the water against a view of the world
 * in which the panels are full glass blocks, and the resulting quads are then moved in behind the
 * panels so that the water meets them instead of the block boundary.
 */
public final class PanelWater {
    private PanelWater() {}

    /**
     * The order matters: indices 0 to 3 (north, south, west, east) index the stop, from, to, floor
     * and ceiling arrays, and move() relies on 2 and 3 being the near and far x faces and 0 and 1
     * the near and far z faces.
     */
    private static final Direction[] SIDES = { Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST };

    /**
     * Returned by View for every position in its glass set, so vanilla culls water faces against
     * it as it would against a glass block.
     */
    private static final BlockState GLASS = Blocks.GLASS.defaultBlockState();

    /** Gap kept between water and a panel face so the two planes do not flicker. */
    static final float GAP = 0.01F;

    /** Thickness of a panel. */
    private static final float THICK = 1F / 16;

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Set by the first substituted draw so the info line is logged once rather than per block.
     */
    private static volatile boolean announced;
    /**
     * Set after the first RuntimeException out of vanilla tesselation and never cleared here; from
     * then on involves and tesselate answer false, so water draws plain.
     */
    private static volatile boolean failed;

    /**
     * Set while vanilla tesselates the water for the substituted view, so that a nested call from
     * the same thread is drawn plain.
     */
    private static final ThreadLocal<Boolean> BUSY = ThreadLocal.withInitial(() -> false);

    /** Whether the water at this position is affected by panels, arches or shaped water. */
    public static boolean involves(BlockAndTintGetter level, BlockPos pos, BlockState state) {
        // Shaped water is checked before failed, so such positions still count as involved after a
        // failure.
        if (ShapedWater.drawnOwnWay(pos.asLong())) {
            return true;
        }
        if (failed) {
            return false;
        }
        if (!archesAround(level, pos).isEmpty()) {
            return true;
        }
        // A panel cell counts only when waterlogged; a dry panel answers false without looking at
        // its neighbours.
        if (state.getBlock() instanceof GlassPanelBlock) {
            return state.getValue(GlassPanelBlock.WATERLOGGED);
        }
        // Every later test reads only the eight horizontal neighbours, so with no panel among them
        // nothing below can be true.
        if (!beside(level, pos)) {
            return false;
        }
        for (Direction d : SIDES) {
            if (facing(level, pos, d)) {
                return true;
            }
        }
        return !glassAround(level, pos, state).isEmpty();
    }

    /** Draws the water through {@link BlockDraw} when panels are involved; returns whether it did. */
    public static boolean renderInstead(BlockAndTintGetter level, BlockPos pos, VertexConsumer out,
            BlockState state, FluidState fluid) {
        // The BUSY check makes a nested call made while vanilla tesselates the substituted view
        // fall through to plain drawing.
        if (!BUSY.get() && fluid.is(FluidTags.WATER) && involves(level, pos, state)) {
            BlockDraw.renderFluid(level, pos, out, state, fluid);
            return true;
        }
        return false;
    }

    /**
     * Only reorders the hook's arguments into tesselate's order.
     */
    private static final CustomFluidRenderer FOR_SODIUM = (renderer, fluid, level, pos, out, state) ->
            tesselate(renderer, level, pos, out, state, fluid);

    /**
     * The renderer to install; an already installed one is kept and asked whenever this one does not
     * draw the water.
     */
    public static CustomFluidRenderer sodiumRenderer(@Nullable CustomFluidRenderer before) {
        if (before == null) {
            return FOR_SODIUM;
        }
        // The previous renderer is asked only when tesselate declines, so it never sees water this
        // class has already drawn.
        return (renderer, fluid, level, pos, out, state) ->
                tesselate(renderer, level, pos, out, state, fluid)
                        || before.renderFluid(renderer, fluid, level, pos, out, state);
    }

    /**
     * Returns true when it took over the water at pos, including the case where vanilla asked for
     * no buffer; false leaves the caller to draw it plain.
     */
    public static boolean tesselate(FluidRenderer renderer, BlockAndTintGetter level, BlockPos pos,
            FluidRenderer.Output out, BlockState state, FluidState fluid) {
        if (BUSY.get() || failed) {
            return false;
        }
        boolean own = state.getBlock() instanceof GlassPanelBlock;
        Set<BlockPos> arches = archesAround(level, pos);
        // Cheap exit for water with no panel in its own cell or horizontal neighbourhood and no
        // arch nearby.
        if (!own && arches.isEmpty() && !beside(level, pos)) {
            return false;
        }
        // Per side: how far in the water stops (negative: untouched), and the clamps along that side.
        float[] stop = new float[4];
        // from and to clamp the coordinate running along the side, and floor and ceiling clamp y,
        // for quads moved onto that side.
        float[] from = new float[4];
        float[] to = new float[4];
        float[] floor = { 0.0F, 0.0F, 0.0F, 0.0F };
        float[] ceiling = { 1.0F, 1.0F, 1.0F, 1.0F };
        boolean any = false;
        for (int i = 0; i < 4; i++) {
            Direction d = SIDES[i];
            if (own && GlassPanelBlock.has(state, d)) {
                // 0.0725 is the panel thickness 0.0625 plus a 0.01 gap, so water in a waterlogged
                // panel stops just inside its own pane.
                stop[i] = 0.0725F;
                BlockState holder = state;
                any = true;
                boolean ns = d.getAxis() == Direction.Axis.Z;
                // For a north pane (z axis) with a west pane too, from is 0.0625, so the face
                // starts past the west pane's thickness; without it the face starts at 0.
                from[i] = GlassPanelBlock.has(holder, ns ? Direction.WEST : Direction.NORTH) ? 0.0625F : 0.0F;
                to[i] = GlassPanelBlock.has(holder, ns ? Direction.EAST : Direction.SOUTH) ? 0.9375F : 1.0F;
            } else if (facing(level, pos, d)) {
                // A neighbour's pane lies against this block, so the face is pulled in by 0.01
                // only, and from and to of -0.01 and 1.01 leave it unclamped along the side.
                stop[i] = 0.01F;
                from[i] = -0.01F;
                to[i] = 1.01F;
                any = true;
            } else if (edgeOn(level, pos, d)) {
                BlockState next = level.getBlockState(pos.relative(d));
                stop[i] = 0.0F;
                boolean ns = d.getAxis() == Direction.Axis.Z;
                from[i] = GlassPanelBlock.has(next, ns ? Direction.WEST : Direction.NORTH) ? 0.0625F : 0.0F;
                to[i] = GlassPanelBlock.has(next, ns ? Direction.EAST : Direction.SOUTH) ? 0.9375F : 1.0F;
                if (GlassPanelBlock.has(next, Direction.UP)) {
                    ceiling[i] = 0.9375F;
                }
                if (GlassPanelBlock.has(next, Direction.DOWN)) {
                    floor[i] = 0.0625F;
                }
                any = true;
            } else {
                // Negative marks the side untouched: move() leaves quads on it alone and does not
                // clamp against it.
                stop[i] = -1.0F;
            }
        }
        Set<BlockPos> glass = glassAround(level, pos, state);
        // Reached, for example, when panels sit only diagonally and close no corner.
        if (!any && glass.isEmpty() && arches.isEmpty()) {
            return false;
        }
        if (!announced) {
            announced = true;
            LOGGER.info("Glass panels: drawing water beside panels as beside glass (first at {})", pos);
        }
        // In its own cell, vanilla is shown a plain water block rather than the panel state.
        BlockState drawn = own ? Blocks.WATER.defaultBlockState() : state;
        // A one-element array lets the lambda build the Inset lazily; every later layer request
        // gets the Inset built on the builder of the first layer asked for.
        Inset[] into = new Inset[1];
        // Set just before vanilla runs and cleared in finally, so an exception cannot leave this
        // thread stuck drawing plain.
        BUSY.set(true);
        try {
            renderer.tesselate(new View(level, pos, drawn, fluid, glass, arches), pos, layer -> {
                if (into[0] == null) {
                    into[0] = new Inset(out.getBuilder(layer), pos, stop, from, to, floor, ceiling);
                }
                return into[0];
            }, drawn, fluid);
        } catch (RuntimeException e) {
            // Only the first failure logs the stack trace; returning false lets this water be
            // drawn plain at once.
            if (!failed) {
                failed = true;
                LOGGER.error("Glass panels: water beside panels could not be drawn; drawing it plain from now on",
                        e);
            }
            return false;
        } finally {
            BUSY.set(false);
        }
        if (into[0] != null) {
            // Inset holds back the last quad until another vertex arrives, so without this flush
            // the final quad would never reach the buffer.
            into[0].flush();
        }
        return true;
    }

    /** Neighbouring tunnel blocks that let water through towards this position. */
    private static Set<BlockPos> archesAround(BlockAndTintGetter level, BlockPos pos) {
        // Allocated only on the first match, so the common no-arch case returns the shared empty
        // Set.of().
        Set<BlockPos> out = null;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx != 0 || dy != 0 || dz != 0) {
                        BlockPos at = pos.offset(dx, dy, dz);
                        // TunnelWater.wetFrom is passed the offset pointing from the neighbour
                        // back to pos.
                        if (TunnelWater.wetFrom(level.getBlockState(at), -dx, -dy, -dz)) {
                            if (out == null) {
                                out = new HashSet<>();
                            }
                            out.add(at);
                        }
                    }
                }
            }
        }
        return out == null ? Set.of() : out;
    }

    /** Whether any horizontal neighbour, diagonals included, is a panel. */
    private static boolean beside(BlockAndTintGetter level, BlockPos pos) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Only the same y level is searched; panels above or below do not count.
                if ((dx != 0 || dz != 0)
                        && level.getBlockState(pos.offset(dx, 0, dz)).getBlock() instanceof GlassPanelBlock) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the dry panel on side {@code d} has a pane whose edge touches this block. */
    private static boolean edgeOn(BlockAndTintGetter level, BlockPos pos, Direction d) {
        BlockState next = level.getBlockState(pos.relative(d));
        // Waterlogged panels are excluded. Only panes on UP, DOWN or the two sides across d count;
        // a pane facing this block is handled by facing() instead.
        if (next.getBlock() instanceof GlassPanelBlock && !next.getValue(GlassPanelBlock.WATERLOGGED)) {
            return GlassPanelBlock.has(next, Direction.UP) || GlassPanelBlock.has(next, Direction.DOWN)
                    || GlassPanelBlock.has(next, d.getClockWise()) || GlassPanelBlock.has(next, d.getCounterClockWise());
        }
        return false;
    }

    /** Whether the panel on side {@code d} has a pane facing this block. */
    private static boolean facing(BlockAndTintGetter level, BlockPos pos, Direction d) {
        BlockState next = level.getBlockState(pos.relative(d));
        return next.getBlock() instanceof GlassPanelBlock && GlassPanelBlock.has(next, d.getOpposite());
    }

    /**
     * True when a pane separates pos from its d neighbour, either on pos's own side d or on the
     * neighbour's side facing back.
     */
    private static boolean between(BlockAndTintGetter level, BlockPos pos, BlockState state, Direction d) {
        if (state.getBlock() instanceof GlassPanelBlock && GlassPanelBlock.has(state, d)) {
            return true;
        }
        return facing(level, pos, d);
    }

    /** Positions to present as glass: sides with a pane in between, and the corners closed by them. */
    private static Set<BlockPos> glassAround(BlockAndTintGetter level, BlockPos pos, BlockState state) {
        Set<BlockPos> glass = new HashSet<>();
        boolean[] side = new boolean[4];
        for (int i = 0; i < 4; i++) {
            side[i] = between(level, pos, state, SIDES[i]);
            if (side[i]) {
                glass.add(pos.relative(SIDES[i]));
            }
        }
        // a runs over north and south and b over west and east, giving the four diagonal corners.
        // A corner is glazed only when both routes to it are closed. For north-west, viaA holds if
        // this cell is closed to the north or the north neighbour is closed to the west, and viaB
        // is the mirror via the west neighbour.
        for (int a = 0; a < 2; a++) {
            for (int b = 2; b < 4; b++) {
                Direction da = SIDES[a];
                Direction db = SIDES[b];
                BlockPos pa = pos.relative(da);
                BlockPos pb = pos.relative(db);
                boolean viaA = side[a] || between(level, pa, level.getBlockState(pa), db);
                boolean viaB = side[b] || between(level, pb, level.getBlockState(pb), da);
                if (viaA && viaB) {
                    glass.add(pa.relative(db));
                }
            }
        }
        return glass;
    }

    /** The level as vanilla is shown it: panels as glass, arches as water. */
    private record View(BlockAndTintGetter level, BlockPos self, BlockState selfState, FluidState selfFluid,
            Set<BlockPos> glass, Set<BlockPos> water) implements BlockAndTintGetter {
        /**
         * Checked in order self, glass, water, so a position in both sets reads as glass and pos
         * itself is never overridden.
         */
        @Override
        public BlockState getBlockState(BlockPos pos) {
            if (pos.equals(self)) {
                return selfState;
            }
            if (glass.contains(pos)) {
                return GLASS;
            }
            if (water.contains(pos)) {
                return Blocks.WATER.defaultBlockState();
            }
            return level.getBlockState(pos);
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            if (pos.equals(self)) {
                return selfFluid;
            }
            if (glass.contains(pos)) {
                // Glass positions report no fluid, so a waterlogged panel's water is not seen
                // through the substituted glass.
                return Fluids.EMPTY.defaultFluidState();
            }
            if (water.contains(pos)) {
                // Arch positions read as a still water source, so vanilla joins this water to them
                // as if they were water.
                return Fluids.WATER.getSource(false);
            }
            return level.getFluidState(pos);
        }

        /**
         * Everything else passes straight to the real level, so light, tint and height limits are
         * unchanged.
         */
        @Override public @Nullable BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }
        @Override public CardinalLighting cardinalLighting() { return level.cardinalLighting(); }
        @Override public LevelLightEngine getLightEngine() { return level.getLightEngine(); }
        @Override public int getBrightness(LightLayer layer, BlockPos pos) { return level.getBrightness(layer, pos); }
        @Override public int getRawBrightness(BlockPos pos, int decrease) { return level.getRawBrightness(pos, decrease); }
        @Override public boolean canSeeSky(BlockPos pos) { return level.canSeeSky(pos); }
        @Override public int getBlockTint(BlockPos pos, ColorResolver colorResolver) { return level.getBlockTint(pos, colorResolver); }
        @Override public int getHeight() { return level.getHeight(); }
        @Override public int getMinY() { return level.getMinY(); }
    }

    /**
     * Collects vanilla's vertices a quad at a time, moves each quad in behind the panels and passes it
     * on.
     */
    private static final class Inset implements VertexConsumer {
        private final VertexConsumer out;
        private final float ox;
        private final float oy;
        private final float oz;
        private final float[] stop;
        private final float[] from;
        private final float[] to;
        private final float[] floor;
        private final float[] ceiling;
        /**
         * pending holds the up to four vertices of the quad being built; cur is the one whose
         * attributes the setters fill.
         */
        private final List<float[]> pending = new ArrayList<>();
        private float[] cur;

        Inset(VertexConsumer out, BlockPos pos, float[] stop, float[] from, float[] to, float[] floor, float[] ceiling) {
            this.from = from;
            this.to = to;
            this.floor = floor;
            this.ceiling = ceiling;
            this.out = out;
            // Masking to the low four bits gives the block's position within its 16-block section,
            // the origin that vertex coordinates are measured from in move().
            ox = pos.getX() & 0xf;
            oy = pos.getY() & 0xf;
            oz = pos.getZ() & 0xf;
            this.stop = stop;
        }

        // Vertex layout: x, y, z, r, g, b, a, u, v, u2, v2, nx, ny, nz.
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // A fifth vertex marks a new quad, so the previous four are moved and sent out first.
            if (pending.size() == 4) {
                flush();
            }
            // Defaults of opaque white, zero UVs and an upward normal stand for any attribute
            // vanilla does not set.
            cur = new float[] { x, y, z, 255.0F, 255.0F, 255.0F, 255.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F };
            pending.add(cur);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            cur[3] = r;
            cur[4] = g;
            cur[5] = b;
            cur[6] = a;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            cur[7] = u;
            cur[8] = v;
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            // Unpacks ARGB, e.g. 0x80FF0000 gives r 255, g 0, b 0, a 128; the unsigned shift keeps
            // alpha non-negative.
            return setColor(argb >> 16 & 0xff, argb >> 8 & 0xff, argb & 0xff, argb >>> 24);
        }

        /**
         * Dropped: setUv1 values are neither stored nor passed on, and setUv3 and setLineWidth
         * below do nothing either.
         */
        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        public VertexConsumer setUv3(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            cur[9] = u;
            cur[10] = v;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            cur[11] = x;
            cur[12] = y;
            cur[13] = z;
            return this;
        }

        void flush() {
            // Only a complete quad is reshaped; fewer than four vertices pass through as they
            // came.
            if (pending.size() == 4) {
                move();
            }
            for (float[] v : pending) {
                // Replays the stored attributes in a fixed order; setUv1 is not replayed.
                out.addVertex(v[0], v[1], v[2]).setColor((int) v[3], (int) v[4], (int) v[5], (int) v[6])
                        .setUv(v[7], v[8]).setUv2((int) v[9], (int) v[10]).setNormal(v[11], v[12], v[13]);
            }
            pending.clear();
        }

        /**
         * A quad lying on one side of the block is moved onto that side's stop and clamped along it;
         * any other quad is clamped inside the stops of all sides.
         */
        private void move() {
            // A quad counts as lying on a face when every vertex is within 0.01 of it.
            float lo = 0.01F;
            int side = -1;
            // x faces are tested before z faces: near x is west (2), far x east (3), near z north
            // (0), far z south (1). Top and bottom quads match none and fall to the general clamp.
            if (all(0, ox, true, lo)) {
                side = 2;
            } else if (all(0, ox, false, lo)) {
                side = 3;
            } else if (all(2, oz, true, lo)) {
                side = 0;
            } else if (all(2, oz, false, lo)) {
                side = 1;
            }
            if (side >= 0) {
                float s = stop[side];
                if (s < 0.0F) {
                    return;
                }
                int axis = side >= 2 ? 0 : 2;
                float origin = axis == 0 ? ox : oz;
                boolean far = side == 1 || side == 3;
                int along = axis == 0 ? 2 : 0;
                float alongOrigin = along == 0 ? ox : oz;
                for (float[] v : pending) {
                    // For a far side the stop is measured from 1, e.g. south with stop 0.0725 puts
                    // z at oz + 0.9275.
                    v[axis] = origin + (far ? 1.0F - s : s);
                    float a = v[along] - alongOrigin;
                    // Clamps the along-side coordinate into [from, to]; e.g. with from 0.0625 a
                    // vertex at 0 moves to 0.0625.
                    v[along] = alongOrigin + Math.max(from[side], Math.min(to[side], a));
                    v[1] = oy + Math.max(floor[side], Math.min(ceiling[side], v[1] - oy));
                }
                return;
            }
            // Untouched sides give bounds of -1 or 2, which never bind a vertex inside the block.
            // For example, a west stop of 0.0725 with east untouched clamps x into [0.0725, 2].
            float x0 = stop[2] >= 0.0F ? stop[2] : -1.0F;
            float x1 = stop[3] >= 0.0F ? 1.0F - stop[3] : 2.0F;
            float z0 = stop[0] >= 0.0F ? stop[0] : -1.0F;
            float z1 = stop[1] >= 0.0F ? 1.0F - stop[1] : 2.0F;
            for (float[] v : pending) {
                v[0] = ox + Math.max(x0, Math.min(x1, v[0] - ox));
                v[2] = oz + Math.max(z0, Math.min(z1, v[2] - oz));
            }
        }

        /** Whether every pending vertex lies within {@code tolerance} of the near or far face on {@code axis}. */
        private boolean all(int axis, float origin, boolean near, float tolerance) {
            for (float[] v : pending) {
                float local = v[axis] - origin;
                // Near means local is at most tolerance; far means local is at least 1 -
                // tolerance. One vertex off the face rejects the whole quad.
                if (near ? local > tolerance : local < 1.0F - tolerance) {
                    return false;
                }
            }
            return true;
        }
    }

}
