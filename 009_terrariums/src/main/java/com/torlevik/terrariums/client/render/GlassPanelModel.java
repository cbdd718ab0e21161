package com.torlevik.terrariums.client.render;

import com.torlevik.terrariums.block.GlassPanelBlock;
import com.torlevik.terrariums.tunnel.GlassArchBlock;
import com.torlevik.terrariums.tunnel.Tunnels;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.neoforged.neoforge.client.model.DelegateBlockStateModel;

/**
 * Runtime geometry for glass panels: joins neighbouring panels and arches of
 * the same type, and draws edges and rims only where a panel is left open.
 */
public final class GlassPanelModel extends DelegateBlockStateModel {
    private static final float RIM_OFF = 8F / 100F;

    /// Draws the box's face toward `d` from both sides, so the edge shows
    /// from outside and from inside.
    private static void edge(PixelBaker.Quads out, float x0, float y0, float z0,
            float x1, float y1, float z1, Direction d, PixelBaker.Sprites tex) {
        PixelBaker.face(out, x0, y0, z0, x1, y1, z1, d, tex, -1);
        // Collapse the box onto the plane of the face just drawn, so the opposite-facing quad lies
        // on that same plane and the edge is seen from both sides.
        switch (d) { case UP -> y0 = y1; case DOWN -> y1 = y0; case NORTH -> z1 = z0;
            case SOUTH -> z0 = z1; case WEST -> x1 = x0; case EAST -> x0 = x1; default -> {} }
        PixelBaker.face(out, x0, y0, z0, x1, y1, z1, d.getOpposite(), tex, -1);
    }

    private static final Direction[] SIDES =
            { Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST };
    private static final Direction[] FLAT = { Direction.UP, Direction.DOWN };
    /// Neighbour order for the flat panels' join bits.
    private static final Direction[] AROUND =
            { Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST };

    /**
     * A panel facing along Z runs along X, so its ends face west and east. Otherwise they face
     * north and south.
     */
    private static Direction[] along(Direction facing) {
        return facing.getAxis() == Direction.Axis.Z
                ? new Direction[] { Direction.WEST, Direction.EAST }
                : new Direction[] { Direction.NORTH, Direction.SOUTH };
    }

    /// Rim texture, or null for plain glass panels whose edges use the glass
    /// itself.
    private final @Nullable Identifier border;
    /// Whether plain glass faces go in the translucent layer.
    private final boolean translucent;

    private record Built(PixelBaker.Quads solid, PixelBaker.Quads clear, PixelBaker.Quads water) {}

    /**
     * Cache key holding everything the geometry depends on. sides: bits 0-3 follow SIDES, bit 4 is
     * the top panel, bit 5 the bottom. joins and curves: bit i*4+j for side i with j in the order
     * of ways (two ends, then up, down), and bit 16+i*4+j for flat panel i with j in AROUND order.
     * cuts: eight bits per side.
     */
    private record Key(int sides, int joins, int curves, int cuts, boolean wet) {}

    /**
     * Concurrent map, so simultaneous calls can build and share parts without external locking.
     */
    private final Map<Key, BlockStateModelPart> cache = new ConcurrentHashMap<>();
    private static final float WATER_OFF = 16F / 100F;

    public GlassPanelModel(BlockStateModel original, boolean translucent, @Nullable Identifier border) {
        super(original);
        this.border = border;
        this.translucent = translucent;
    }

    @Override
    public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state,
            RandomSource random, List<BlockStateModelPart> parts) {
        // Any other block falls back to the wrapped model unchanged.
        if (!(state.getBlock() instanceof GlassPanelBlock)) {
            super.collectParts(level, pos, state, random, parts);
            return;
        }
        int joins = 0;
        int curves = 0;
        for (int i = 0; i < 4; i++) {
            Direction side = SIDES[i];
            if (!GlassPanelBlock.has(state, side)) continue;
            Direction[] along = along(side);
            Direction[] ways = { along[0], along[1], Direction.UP, Direction.DOWN };
            for (int j = 0; j < 4; j++) {
                // A flat panel in the same block covers the top or bottom edge.
                if (j >= 2 && GlassPanelBlock.has(state, ways[j])) { joins |= 1 << i * 4 + j; continue; }
                BlockState next = level.getBlockState(pos.relative(ways[j]));
                if (next.is(state.getBlock()) && GlassPanelBlock.has(next, side)) {
                    joins |= 1 << i * 4 + j;
                } else if (j < 2 && GlassArchBlock.endsAt(level, pos.relative(ways[j]), next, side)
                        && Tunnels.panelOf(next.getBlock()) == state.getBlock()) {
                    // An arch of the same panel type ending here curves the rim.
                    joins |= 1 << i * 4 + j;
                    curves |= 1 << i * 4 + j;
                } else if (j >= 2 && GlassArchBlock.meets(
                        level, pos.relative(ways[j]), next, side, ways[j])
                        && Tunnels.panelOf(next.getBlock()) == state.getBlock()) {
                    // An arch of the same panel type meeting above or below.
                    joins |= 1 << i * 4 + j;
                    curves |= 1 << i * 4 + j;
                }
            }
        }
        // Flat panels join flat neighbours and arches of the same type whose
        // half matches the panel's side.
        for (int i = 0; i < 2; i++) {
            Direction side = FLAT[i];
            if (!GlassPanelBlock.has(state, side)) continue;
            for (int j = 0; j < 4; j++) {
                BlockState next = level.getBlockState(pos.relative(AROUND[j]));
                if (next.is(state.getBlock()) && GlassPanelBlock.has(next, side)) {
                    // Flat panel bits start at 16. With two panels of four neighbours each, they
                    // stay within bits 16-23.
                    joins |= 1 << 16 + i * 4 + j;
                } else if (GlassArchBlock.flatTo(next, AROUND[j].getOpposite())
                        && (next.getValue(GlassArchBlock.HALF) == Half.TOP)
                                == (side == Direction.UP)
                        && Tunnels.panelOf(next.getBlock()) == state.getBlock()) {
                    joins |= (1 << (16 + i * 4 + j)) | (1 << (16 + i * 4 + j));
                    curves |= 1 << (16 + i * 4 + j);
                }
            }
        }
        // Water standing on a dry top panel is drawn as an overlay seen
        // through the glass from below.
        boolean wetOver = GlassPanelBlock.has(state, Direction.UP)
                && !state.getValue(GlassPanelBlock.WATERLOGGED)
                && level.getFluidState(pos.above()).is(FluidTags.WATER);
        int cuts = 0;
        for (int i = 0; i < 4; i++) {
            Direction side = SIDES[i];
            if (!GlassPanelBlock.has(state, side)) continue;
            // Water levels that split this side's faces: the panel's own in
            // the low four bits, the water outside in the high four.
            if (state.getValue(GlassPanelBlock.WATERLOGGED))
                cuts |= ninths(level, pos) << i * 8;
            BlockPos far = pos.relative(side);
            BlockState there = level.getBlockState(far);
            // Water beyond a facing panel does not cut this side.
            if (there.getBlock() instanceof GlassPanelBlock && GlassPanelBlock.has(there, side.getOpposite()))
                continue; // a panel on the far side faces this one
            if (level.getFluidState(far).is(FluidTags.WATER)) cuts |= ninths(level, far) << i * 8 + 4;
        }
        int sides = 0;
        for (int i = 0; i < 4; i++) if (GlassPanelBlock.has(state, SIDES[i])) sides |= 1 << i;
        for (int i = 0; i < 2; i++) if (GlassPanelBlock.has(state, FLAT[i])) sides |= 1 << 4 + i;
        // One part per distinct key, built once and then shared by every panel with the same
        // shape.
        parts.add(cache.computeIfAbsent(new Key(sides, joins, curves, cuts, wetOver),
                k -> {
                    Built b = build(k.sides(), k.joins(), k.curves(), k.cuts(), k.wet());
                    // The solid quads form one layer. Glass faces and the water overlay go
                    // together in the other.
                    return ModelParts.layered(b.solid(), both(b.clear(), b.water()), false, delegate.particleMaterial());
                }));
    }

    /// Merges two quad sets into one.
    private static PixelBaker.Quads both(PixelBaker.Quads a, PixelBaker.Quads b) {
        PixelBaker.Quads out = new PixelBaker.Quads();
        for (PixelBaker.Quads from : new PixelBaker.Quads[] { a, b }) {
            // Unculled quads are stored under the null side, and are copied before the per-side
            // ones.
            for (BakedQuad q : from.forSide(null)) out.add(null, q);
            for (Direction d : Direction.values())
                for (BakedQuad q : from.forSide(d)) out.add(d, q);
        }
        return out;
    }

    /// A cell's water level in ninths, 1..9; 9 when water stands above the
    /// cell.
    private static int ninths(BlockAndTintGetter level, BlockPos pos) {
        if (level.getFluidState(pos.above()).is(FluidTags.WATER)) return 9;
        // Clamped to 1..9 so a cell holding water always reports a level and never reads as empty.
        // Example: own height 0.5 gives round(4.5) = 5.
        return Math.max(1, Math.min(9, Math.round(
                level.getFluidState(pos).getOwnHeight() * 9F)));
    }

    /// Sorted heights in pixels where the two water levels of side `i` cut
    /// its faces; empty and full levels make no cut.
    private static float[] cutsFor(int cuts, int i) {
        // Shifts bind tighter than &, so this is (cuts >>> i*8) & 0xF. The unsigned shift matters
        // because side 3's high nibble can set the sign bit.
        int a = cuts >>> i * 8 & 0xF, b = cuts >>> i * 8 + 4 & 0xF;
        TreeSet<Float> at = new TreeSet<>();
        for (int k : new int[] { a, b })
            if (k > 0 && k < 9) at.add(k * 16F / 9F);
        float[] out = new float[at.size()];
        int n = 0;
        for (float f : at) out[n++] = f;
        return out;
    }

    /// Draws a face in horizontal bands split at `cuts`, each band mapped to
    /// its share of the texture rows ty0..ty1.
    private static void cutFace(PixelBaker.Quads out, float[] cuts,
            float x0, float z0, float x1, float z1, Direction face,
            net.minecraft.client.renderer.texture.TextureAtlasSprite sprite,
            float tx0, float ty0, float tz0, float tx1, float ty1, float tz1) {
        float prev = 0;
        // The loop runs once more than there are cuts, to draw the last band up to 16. It relies
        // on cuts being ascending. The next > prev test skips empty bands, such as a cut at 0.
        for (int c = 0; c <= cuts.length; c++) {
            float next = c < cuts.length ? cuts[c] : 16;
            if (next > prev) {
                // Texture rows scale with height. Example: rows 1..15 and a band 0..8 map to rows
                // 1..8.
                float a = ty0 + (ty1 - ty0) * (prev / 16F);
                float b = ty0 + (ty1 - ty0) * (next / 16F);
                PixelBaker.faceMapped(out, x0, prev, z0, x1, next, z1, face, sprite, -1,
                        tx0, a, tz0, tx1, b, tz1);
            }
            prev = next;
        }
    }

    /// How far the top band overhangs a side panel that has a flat panel on
    /// top.
    private static final float CORNER_LIP = 26F / 100F;

    /// A side panel with a rim texture: the glass body on both faces, and
    /// rim strips just outside it along every edge not joined to a neighbour.
    private void seamless(PixelBaker.Quads clear, PixelBaker.Quads solid,
            net.minecraft.client.renderer.texture.TextureAtlasSprite body,
            net.minecraft.client.renderer.texture.TextureAtlasSprite rim,
            float[] cuts, Direction side, boolean acrossX,
            float x0, float x1, float z0, float z1,
            boolean low, boolean high, boolean up, boolean down) {
        // Span along the panel; top and bottom strips stop short of the end
        // posts on unjoined ends.
        float a0 = acrossX ? x0 : z0, a1 = acrossX ? x1 : z1;
        // Top and bottom strips are shortened by a pixel on unjoined ends, where the end posts
        // already cover that corner.
        float b0 = low ? a0 : a0 + 1, b1 = high ? a1 : a1 - 1;
        for (Direction face : new Direction[] { side, side.getOpposite() }) {
            // Glass body, split by water.
            cutFace(clear, cuts, x0, z0, x1, z1, face, body,
                    x0, 0, z0, x1, 16, z1);
            // Rim strips sit RIM_OFF outside the face's plane on its own side rather than on the
            // glass itself. Along the panel they keep the full span.
            float dx = face.getStepX() * RIM_OFF, dz = face.getStepZ() * RIM_OFF;
            float fx0 = face.getAxis() == Direction.Axis.X ? (face.getStepX() > 0 ? x1 : x0) + dx : x0;
            float fx1 = face.getAxis() == Direction.Axis.X ? fx0 : x1;
            float fz0 = face.getAxis() == Direction.Axis.Z ? (face.getStepZ() > 0 ? z1 : z0) + dz : z0;
            float fz1 = face.getAxis() == Direction.Axis.Z ? fz0 : z1;
            // End posts.
            if (!low)  strip(solid, rim, face, acrossX, fx0, fx1, fz0, fz1, a0, a0 + 1, 0, 16);
            if (!high) strip(solid, rim, face, acrossX, fx0, fx1, fz0, fz1, a1 - 1, a1, 0, 16);
            // Bottom strip.
            if (!down)
                strip(solid, rim, face, acrossX, fx0, fx1, fz0, fz1,
                        b0, b1, 0, 1);
            // Top strip.
            if (!up)
                strip(solid, rim, face, acrossX, fx0, fx1, fz0, fz1,
                        b0, b1, 15, 16);
        }
    }

    /// A rim strip over span [s0,s1] along the panel and height [y0,y1]; the
    /// strip's one-pixel dimension maps to the first texel row or column.
    private void strip(PixelBaker.Quads out,
            net.minecraft.client.renderer.texture.TextureAtlasSprite sprite,
            Direction face, boolean acrossX,
            float x0, float x1, float z0, float z1,
            float s0, float s1, float y0, float y1) {
        float gx0 = acrossX ? s0 : x0, gx1 = acrossX ? s1 : x1;
        float gz0 = acrossX ? z0 : s0, gz1 = acrossX ? z1 : s1;
        float tx0 = gx0, tx1 = gx1, tz0 = gz0, tz1 = gz1;
        float ty0 = y0, ty1 = y1;
        // Narrow, tall strips (end posts) take texel column 0..1. All other strips, including 1x1
        // ones, take row 0..1.
        if (s1 - s0 <= 1 && y1 - y0 > 1) {
            if (acrossX) { tx0 = 0; tx1 = 1; } else { tz0 = 0; tz1 = 1; }
        } else { ty0 = 0; ty1 = 1; }
        PixelBaker.faceMapped(out, gx0, y0, gz0, gx1, y1, gz1, face,
                sprite, -1, tx0, ty0, tz0, tx1, ty1, tz1);
    }

    /// The border texture for a panel block id, or null for the plain and
    /// tinted glass panels.
    public static @Nullable Identifier borderFor(String id) {
        // Strips "_glass_panel" by length without checking it, so "x_glass_panel" gives "x". An id
        // shorter than twelve characters throws StringIndexOutOfBoundsException.
        if (id.equals("glass_panel") || id.equals("tinted_glass_panel")) return null;
        String metal = id.substring(0, id.length() - "_glass_panel".length());
        return Identifier.fromNamespaceAndPath("terrariums", "block/glass_panel/" + metal + "_border");
    }

    private Built build(int sides, int joins, int curves, int cutBits, boolean wetOver) {
        var glass = delegate.particleMaterial().sprite();
        TextureAtlasSprite rim = border == null ? null : Sprites.block(border);
        // Edges use the rim texture for every direction when there is one, otherwise the glass.
        PixelBaker.Sprites tex = rim == null ? (d -> glass) : (d -> rim);
        var solid = new PixelBaker.Quads();
        var clear = new PixelBaker.Quads();
        // Layers: plain opaque glass puts faces and edges in solid, and plain translucent glass
        // puts both in clear. With a rim, the glass faces go to clear and the rim and edges to
        // solid.
        var faces = rim == null && !translucent ? solid : clear;
        var edges = rim == null && translucent ? clear : solid;
        // Panel thickness in pixels.
        float t = 1;
        boolean north = (sides & 1) != 0, south = (sides & 2) != 0;
        for (int i = 0; i < 4; i++) {
            if ((sides & 1 << i) == 0) continue;
            Direction side = SIDES[i];
            boolean low = (joins & 1 << i * 4) != 0;
            boolean high = (joins & 1 << i * 4 + 1) != 0;
            boolean up = (joins & 1 << i * 4 + 2) != 0;
            boolean down = (joins & 1 << i * 4 + 3) != 0;
            boolean acrossX = side.getAxis() == Direction.Axis.Z;
            float x0, x1, z0, z1;
            if (acrossX) {
                x0 = 0; x1 = 16;
                z0 = side == Direction.NORTH ? 0 : 16 - t;
                z1 = z0 + t;
            } else {
                x0 = side == Direction.WEST ? 0 : 16 - t;
                x1 = x0 + t;
                // West and east panels stop short of any north or south panel, so the corners
                // don't overlap.
                z0 = north ? t : 0;
                z1 = south ? 16 - t : 16;
            }
            // Water cuts only faces in the clear layer.
            float[] cuts = faces == clear ? cutsFor(cutBits, i) : new float[0];
            if (rim != null) {
                seamless(clear, solid, glass, rim, cuts, side, acrossX,
                        x0, x1, z0, z1, low, high, up, down);
            } else {
                // Joined ends and the top and bottom skip the outermost texel. Example: both ends
                // joined gives lo 1, hi 15, k 0.875, so x 0..16 maps to u 1..15.
                float lo = low ? 1 : 0, hi = high ? 15 : 16;
                float ty0 = down ? 1 : 0, ty1 = up ? 15 : 16;
                float k = (hi - lo) / 16;
                float tx0 = x0, tx1 = x1, tz0 = z0, tz1 = z1;
                if (acrossX) { tx0 = lo + x0 * k; tx1 = lo + x1 * k; }
                else { tz0 = lo + z0 * k; tz1 = lo + z1 * k; }
                for (Direction face : new Direction[] { side, side.getOpposite() })
                    cutFace(faces, cuts, x0, z0, x1, z1, face, glass,
                            tx0, ty0, tz0, tx1, ty1, tz1);
            }

            if ((sides & 1 << 4) != 0) {
                // With a flat panel on top, the top of the side becomes a band
                // overhanging by the corner lip, with a lip on the outer face.
                var frame = rim != null ? solid : edges;
                TextureAtlasSprite band = rim != null ? rim : glass;
                float bx0 = x0, bx1 = x1, bz0 = z0, bz1 = z1;
                switch (side) {
                    case NORTH -> bz0 -= CORNER_LIP;
                    case SOUTH -> bz1 += CORNER_LIP;
                    case WEST -> bx0 -= CORNER_LIP;
                    default -> bx1 += CORNER_LIP;
                }
                // 16 - 1 - 0.08 = 14.92, just below the flat top panel's underside at 15.
                float under = 16 - t - RIM_OFF;
                PixelBaker.faceMapped(frame, bx0, 16, bz0, bx1, 16, bz1,
                        Direction.UP, band, -1,
                        acrossX ? bx0 : 0, 16, acrossX ? 0 : bz0,
                        acrossX ? bx1 : 1, 16, acrossX ? 1 : bz1);
                PixelBaker.faceMapped(frame, bx0, under, bz0, bx1, under, bz1,
                        Direction.DOWN, band, -1,
                        acrossX ? bx0 : 0, under, acrossX ? 0 : bz0,
                        acrossX ? bx1 : 1, under, acrossX ? 1 : bz1);
                if (acrossX) {
                    float fz = side == Direction.NORTH ? z0 - RIM_OFF : z1 + RIM_OFF;
                    PixelBaker.faceMapped(frame, x0, under, fz, x1, 16, fz, side,
                            band, -1, x0, 15, fz, x1, 16, fz);
                } else {
                    float fx = side == Direction.WEST ? x0 - RIM_OFF : x1 + RIM_OFF;
                    PixelBaker.faceMapped(frame, fx, under, z0, fx, 16, z1, side, band, -1,
                            fx, 15, z0, fx, 16, z1);
                }
            } else {
                if (!up) edge(edges, x0, 0, z0, x1, 16, z1, Direction.UP, tex);
            }
            if ((sides & 1 << 5) != 0) {
                // Maps 0..16 to texels 1..15 in both x and z, for example x 16 maps to 1 + 16*7/8
                // = 15.
                PixelBaker.faceMapped(faces, x0, 0, z0, x1, 16, z1, Direction.DOWN, glass, -1, 1 + x0 * 7 / 8, 0, 1 + z0 * 7 / 8, 1 + x1 * 7 / 8, 16, 1 + z1 * 7 / 8);
            } else {
                if (!down) edge(edges, x0, 0, z0, x1, 16, z1, Direction.DOWN, tex);
            }
            Direction[] ends = along(side);
            // West and east panels end against north and south panels, which
            // cover those ends.
            boolean lowCovered = !acrossX && north;
            boolean highCovered = !acrossX && south;
            if (!low && !lowCovered) edge(edges, x0, 0, z0, x1, 16, z1, ends[0], tex);
            if (!high && !highCovered) edge(edges, x0, 0, z0, x1, 16, z1, ends[1], tex);
        }

        // Flat top and bottom panels, inset where side panels stand.
        var water = new PixelBaker.Quads();
        for (int i = 0; i < 2; i++) {
            if ((sides & 1 << 4 + i) == 0) continue;
            Direction side = FLAT[i];
            int bits = joins >>> 16 + i * 4;
            boolean jn = (bits & 1) != 0, js = (bits & 2) != 0,
                    jw = (bits & 4) != 0, je = (bits & 8) != 0;
            boolean wn = (sides & 1) != 0, ws = (sides & 2) != 0,
                    ww = (sides & 4) != 0, we = (sides & 8) != 0;
            // A flat panel is inset by t on each side where a side panel stands.
            float x0 = ww ? t : 0, x1 = we ? 16 - t : 16;
            float z0 = wn ? t : 0, z1 = ws ? 16 - t : 16;
            float y0 = side == Direction.UP ? 16 - t : 0, y1 = y0 + t;
            // Glass body, with rim strips on both faces along open edges.
            if (rim != null) {
                for (Direction face : FLAT) {
                    PixelBaker.faceMapped(clear, x0, y0, z0, x1, y1, z1, face, glass, -1, x0, y0, z0, x1, y1, z1);
                    float fy = face == Direction.UP ? y1 + RIM_OFF : y0 - RIM_OFF;
                    // Rim strips go only on edges neither joined nor walled by a side panel.
                    if (!jn && !wn) PixelBaker.faceMapped(solid, x0, fy, z0, x1, fy, z0 + 1, face, rim, -1, x0, fy, 0, x1, fy, 1);
                    if (!js && !ws) PixelBaker.faceMapped(solid, x0, fy, z1 - 1, x1, fy, z1, face, rim, -1, x0, fy, 0, x1, fy, 1);
                    if (!jw && !ww) PixelBaker.faceMapped(solid, x0, fy, z0, x0 + 1, fy, z1, face, rim, -1, 0, fy, z0, 1, fy, z1);
                    if (!je && !we) PixelBaker.faceMapped(solid, x1 - 1, fy, z0, x1, fy, z1, face, rim, -1, 0, fy, z0, 1, fy, z1);
                }
            } else {
                // Glass texture inset by a pixel on joined or walled edges.
                float lx = !jw && !ww ? 0 : 1, hx = !je && !we ? 16 : 15;
                float lz = !jn && !wn ? 0 : 1, hz = !js && !ws ? 16 : 15;
                float kx = (hx - lx) / 16, kz = (hz - lz) / 16;
                for (Direction face : FLAT)
                    PixelBaker.faceMapped(faces, x0, y0, z0, x1, y1, z1, face, glass, -1,
                            lx + x0 * kx, y0, lz + z0 * kz, lx + x1 * kx, y1, lz + z1 * kz);
            }
            // Close the open edges.
            if (!jn && !wn) edge(edges, x0, y0, z0, x1, y1, z1, Direction.NORTH, tex);
            if (!js && !ws) edge(edges, x0, y0, z0, x1, y1, z1, Direction.SOUTH, tex);
            if (!jw && !ww) edge(edges, x0, y0, z0, x1, y1, z1, Direction.WEST, tex);
            if (!je && !we) edge(edges, x0, y0, z0, x1, y1, z1, Direction.EAST, tex);
            if (side == Direction.UP && wetOver) {
                var overlay = Sprites.block(WATER_OVERLAY);
                // Just above the panel's top, facing down.
                float wy = 16 + WATER_OFF;
                PixelBaker.faceMapped(water, 0, wy, 0, 16, wy, 16, Direction.DOWN,
                        overlay, 0, 0, wy, 0, 16, wy, 16);
            }
        }
        return new Built(solid, clear, water);
    }

    private static final Identifier WATER_OVERLAY = Identifier.withDefaultNamespace("block/water_overlay");
}
