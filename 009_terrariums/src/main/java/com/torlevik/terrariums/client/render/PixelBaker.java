package com.torlevik.terrariums.client.render;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

/**
 * Bakes block-model quads from pixel geometry: single faces, boxes, greedy-merged flat masks and
 * their walls, and water volumes. Coordinates are block pixels (0..16); a face lying on the
 * block's boundary is culled on that side, everything else is unculled.
 */
public final class PixelBaker {
    /**
     * Every water face uses this one still-water sprite.
     */
    private static final Identifier WATER = Identifier.withDefaultNamespace("block/water_still");

    private PixelBaker() {}

    /** Baked quads, kept per cull side ({@code null} for unculled). */
    public static final class Quads {
        private final List<BakedQuad> unculled = new ArrayList<>();
        private final Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);

        public void add(@Nullable Direction side, BakedQuad quad) {
            if (side == null) unculled.add(quad);
            else culled.computeIfAbsent(side, d -> new ArrayList<>()).add(quad);
        }

        /** The quads culled on {@code side}, or the unculled ones for null. */
        public List<BakedQuad> forSide(@Nullable Direction side) {
            if (side == null) return unculled;
            // A side with no quads gives an immutable empty list, so callers must not add to what
            // forSide returns.
            return culled.getOrDefault(side, List.of());
        }

        /** The same quads, none of them culled: every side is drawn whatever stands beside the block. */
        public Quads sidesAlwaysDrawn() {
            Quads out = new Quads();
            // With every quad moved to the unculled list, no face is skipped because of a
            // neighbouring block.
            for (BakedQuad q : all()) out.add(null, q);
            return out;
        }

        /** Every quad, unculled first. */
        public List<BakedQuad> all() {
            List<BakedQuad> out = new ArrayList<>(unculled);
            // Culled quads follow in Direction order: down, up, north, south, west, east.
            for (Direction d : Direction.values()) out.addAll(forSide(d));
            return out;
        }
    }

    /** The sprite for each face direction. */
    @FunctionalInterface
    public interface Sprites {
        TextureAtlasSprite get(Direction face);
    }

    /** A flat pixel mask over x and z. */
    @FunctionalInterface
    public interface Mask {
        boolean at(int x, int z);
    }

    /** A pixel volume. */
    @FunctionalInterface
    public interface Voxels {
        boolean at(int x, int y, int z);
    }

    // ---- faces ----

    public static void face(Quads out, float x0, float y0, float z0, float x1, float y1, float z1,
                            Direction d, Sprites tex, int tint) {
        face(out, x0, y0, z0, x1, y1, z1, d, tex, tint, false);
    }

    /** One face of the box, textured by its own position; {@code lit} faces glow at full light. */
    public static void face(Quads out, float x0, float y0, float z0, float x1, float y1, float z1,
                            Direction d, Sprites tex, int tint, boolean lit) {
        // The same box is used for position and texture, so a face spanning x 4..8 shows texture
        // columns 4..8. corners() reads only this face's side of the box, so a thick box needs no
        // flattening.
        emit(out, box(x0, y0, z0, x1, y1, z1), box(x0, y0, z0, x1, y1, z1), d, d, tex.get(d), tint, lit, null);
    }

    /** The face turned toward {@code d} but textured as the opposite side sees it, like the back of a pane. */
    public static void mirrored(Quads out, float x0, float y0, float z0, float x1, float y1, float z1,
                                Direction d, Sprites tex, int tint) {
        float[] b = box(x0, y0, z0, x1, y1, z1);
        // The UVs come from the opposite face's mapping, which mirrors the image sideways. North
        // maps u = 16 - x, while south maps u = x.
        emit(out, b, b, d, d.getOpposite(), tex.get(d), tint, false, null);
    }

    /** A face whose texture is read as if it stood at the texture box instead. */
    public static void faceMapped(Quads out, float x0, float y0, float z0, float x1, float y1, float z1,
                                  Direction d, TextureAtlasSprite sprite, int tint,
                                  float tx0, float ty0, float tz0, float tx1, float ty1, float tz1) {
        // Position and texture box are separate here: the face may sit anywhere while showing the
        // sprite region the texture box would cover.
        emit(out, box(x0, y0, z0, x1, y1, z1), box(tx0, ty0, tz0, tx1, ty1, tz1), d, d, sprite, tint, false, null);
    }

    /** All six faces of a box, except the side {@code open} when given. */
    public static void box(Quads out, float x0, float y0, float z0, float x1, float y1, float z1,
                           Sprites tex, int tint, @Nullable Direction open) {
        for (Direction d : Direction.values()) {
            // A null open equals no direction, so all six faces are drawn.
            if (d == open) continue;
            float[] b = box(x0, y0, z0, x1, y1, z1);
            flatten(b, d);
            emit(out, b, b, d, d, tex.get(d), tint, false, null);
        }
    }

    // ---- masks ----

    public static void horizontal(Quads out, Mask mask, float y, Direction d, Sprites tex, int tint) {
        horizontal(out, mask, y, d, tex, tint, false);
    }

    /** The mask's pixels as a flat surface at height y facing up or down, merged into rectangles. */
    public static void horizontal(Quads out, Mask mask, float y, Direction d, Sprites tex, int tint, boolean lit) {
        // Working copy of the mask, cleared as rectangles are emitted so every pixel is covered
        // exactly once.
        boolean[] on = new boolean[256];
        for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) on[x + z * 16] = mask.at(x, z);
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; ) {
                if (!on[x + z * 16]) { x++; continue; }
                // Greedy merge: widen along x, then add rows along z while the whole width stays
                // set. For example, pixels x 4..6 over z 0..1 become one face from (4, 0) to (7,
                // 2).
                int w = 1;
                while (x + w < 16 && on[x + w + z * 16]) w++;
                int h = 1;
                grow:
                while (z + h < 16) {
                    for (int k = 0; k < w; k++) if (!on[x + k + (z + h) * 16]) break grow;
                    h++;
                }
                // Clear the covered pixels so later rows skip them.
                for (int r = 0; r < h; r++) for (int k = 0; k < w; k++) on[x + k + (z + r) * 16] = false;
                face(out, x, y, z, x + w, y, z + h, d, tex, tint, lit);
                x += w;
            }
        }
    }

    /** Upright walls between y0 and y1 around the mask's outline, merged along each edge. */
    public static void walls(Quads out, Mask mask, float y0, float y1, Sprites tex, int tint) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            boolean alongX = d.getAxis() == Direction.Axis.Z; // north/south walls run along x
            for (int line = 0; line < 16; line++) {
                for (int i = 0; i < 16; ) {
                    // An edge pixel is set in the mask while its neighbour toward d is unset or
                    // off the grid. The grid border therefore always gets a wall.
                    if (!edge(mask, d, alongX, line, i)) { i++; continue; }
                    int n = 1;
                    while (i + n < 16 && edge(mask, d, alongX, line, i + n)) n++;
                    if (alongX) {
                        // A north wall lies on the pixel row's low z edge and a south wall on its
                        // high edge. Row z = 3 gives walls at z = 3 and z = 4.
                        float z = d == Direction.NORTH ? line : line + 1;
                        face(out, i, y0, z, i + n, y1, z, d, tex, tint);
                    } else {
                        float x = d == Direction.WEST ? line : line + 1;
                        face(out, x, y0, i, x, y1, i + n, d, tex, tint);
                    }
                    i += n;
                }
            }
        }
    }

    private static boolean edge(Mask mask, Direction d, boolean alongX, int line, int i) {
        int x = alongX ? i : line, z = alongX ? line : i;
        // Pixels outside 0..15 count as empty.
        if (!in(mask, x, z)) return false;
        return !in(mask, x + d.getStepX(), z + d.getStepZ());
    }

    private static boolean in(Mask mask, int x, int z) {
        return x >= 0 && z >= 0 && x < 16 && z < 16 && mask.at(x, z);
    }

    // ---- water ----

    /**
     * Water filling the pixels of {@code volume} from {@code fromY} up to the surface at {@code top}:
     * every face toward a pixel without water, the top face at the surface height.
     */
    public static Quads water(Voxels volume, int fromY, float top) {
        Quads out = new Quads();
        TextureAtlasSprite still = com.torlevik.terrariums.client.render.Sprites.block(WATER);
        Sprites tex = d -> still;
        // For a surface at 12.5, ceil is 13. Layers 0..12 are filled, and layer 12 runs from 12 to
        // 12.5.
        int ceil = (int) Math.ceil(top);
        for (int y = Math.max(0, fromY); y < Math.min(16, ceil); y++) {
            float y1 = Math.min(y + 1f, top);
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    if (!volume.at(x, y, z)) continue;
                    for (Direction d : Direction.values()) {
                        int nx = x + d.getStepX(), ny = y + d.getStepY(), nz = z + d.getStepZ();
                        // Neighbours below fromY or at ceil and above count as dry, so the bottom
                        // and top of the filled range get faces. volume.at is asked for x and z of
                        // -1 and 16, and for y 16 when top passes 16.
                        boolean wet = ny >= fromY && ny < ceil && volume.at(nx, ny, nz);
                        // A partial top layer always shows its upper face, even with water marked
                        // above it.
                        if (d == Direction.UP) wet &= y1 >= y + 1f;
                        if (wet) continue;
                        float[] b = box(x, y, z, x + 1, y1, z + 1);
                        flatten(b, d);
                        // Water carries tint 0 and goes to the translucent layer.
                        emit(out, b, b, d, d, still, 0, false, ChunkSectionLayer.TRANSLUCENT);
                    }
                }
            }
        }
        return out;
    }

    // ---- reshaping ----

    /** A copy of the quads squeezed toward the block's vertical centre line and moved dy pixels up. */
    public static Quads shrunk(Quads quads, float sx, float sz, float dy) {
        Quads out = new Quads();
        for (BakedQuad q : quads.all()) {
            int[] v = QuadKit.vertices(q);
            for (int i = 0; i < 4; i++) {
                int b = i * QuadKit.STRIDE;
                float x = Float.intBitsToFloat(v[b]), y = Float.intBitsToFloat(v[b + 1]), z = Float.intBitsToFloat(v[b + 2]);
                // The quad is scaled about the block centre: sx = 0.5 maps x 0..1 to 0.25..0.75.
                // dy is in pixels, so dy = 2 raises the quad by 0.125.
                v[b] = Float.floatToRawIntBits(0.5f + (x - 0.5f) * sx);
                v[b + 1] = Float.floatToRawIntBits(y + dy / 16f);
                v[b + 2] = Float.floatToRawIntBits(0.5f + (z - 0.5f) * sz);
            }
            // Every output quad is unculled, whatever side it was culled on before.
            out.add(null, QuadKit.make(v, q.direction(), q.materialInfo()));
        }
        return out;
    }

    // ---- baking ----

    private static float[] box(float x0, float y0, float z0, float x1, float y1, float z1) {
        // Min and max let the two corners be given in either order.
        return new float[] {Math.min(x0, x1), Math.min(y0, y1), Math.min(z0, z1),
                Math.max(x0, x1), Math.max(y0, y1), Math.max(z0, z1)};
    }

    /** Collapses a box onto its face toward d. */
    private static void flatten(float[] b, Direction d) {
        switch (d) {
            case DOWN -> b[4] = b[1];
            case UP -> b[1] = b[4];
            case NORTH -> b[5] = b[2];
            case SOUTH -> b[2] = b[5];
            case WEST -> b[3] = b[0];
            case EAST -> b[0] = b[3];
        }
    }

    /** Corner order per face, as indices into {x0,y0,z0,x1,y1,z1}: x, y, z of each corner. */
    private static int[][] corners(Direction d) {
        return switch (d) {
            // Four corners per face, as indices into the box array. Changing the order changes the
            // winding and the UV layout.
            case DOWN -> new int[][] {{0, 1, 5}, {0, 1, 2}, {3, 1, 2}, {3, 1, 5}};
            case UP -> new int[][] {{0, 4, 2}, {0, 4, 5}, {3, 4, 5}, {3, 4, 2}};
            case NORTH -> new int[][] {{3, 4, 2}, {3, 1, 2}, {0, 1, 2}, {0, 4, 2}};
            case SOUTH -> new int[][] {{0, 4, 5}, {0, 1, 5}, {3, 1, 5}, {3, 4, 5}};
            case WEST -> new int[][] {{0, 4, 2}, {0, 1, 2}, {0, 1, 5}, {0, 4, 5}};
            case EAST -> new int[][] {{3, 4, 5}, {3, 1, 5}, {3, 1, 2}, {3, 4, 2}};
        };
    }

    /** Texture u, v in pixels of a point as the face toward {@code d} shows it. */
    private static float[] uv(Direction d, float x, float y, float z) {
        return switch (d) {
            // v runs from 16 - y or 16 - z so textures stand upright as seen from outside the
            // face.
            case DOWN -> new float[] {x, 16f - z};
            case UP -> new float[] {x, z};
            case NORTH -> new float[] {16f - x, 16f - y};
            case SOUTH -> new float[] {x, 16f - y};
            case WEST -> new float[] {z, 16f - y};
            case EAST -> new float[] {16f - z, 16f - y};
        };
    }

    private static void emit(Quads out, float[] pos, float[] tex, Direction d, Direction texFace,
                             TextureAtlasSprite sprite, int tint, boolean lit, @Nullable ChunkSectionLayer layer) {
        int[][] c = corners(d);
        int[] data = new int[4 * QuadKit.STRIDE];
        for (int i = 0; i < 4; i++) {
            int o = i * QuadKit.STRIDE;
            float x = pos[c[i][0]], y = pos[c[i][1]], z = pos[c[i][2]];
            float[] t = uv(texFace, tex[c[i][0]], tex[c[i][1]], tex[c[i][2]]);
            // Positions are stored in block units, so 16 pixels become 1.0.
            data[o] = Float.floatToRawIntBits(x / 16f);
            data[o + 1] = Float.floatToRawIntBits(y / 16f);
            data[o + 2] = Float.floatToRawIntBits(z / 16f);
            // The vertex colour is opaque white.
            data[o + 3] = 0xFFFFFFFF;
            // Clamping keeps UVs inside the sprite when the texture box reaches past 0..16.
            data[o + 4] = Float.floatToRawIntBits(sprite.getU(clamp(t[0]) / 16f));
            data[o + 5] = Float.floatToRawIntBits(sprite.getV(clamp(t[1]) / 16f));
            // 0x00F000F0 packs block and sky light 15 (15 × 16 = 240 each), so lit faces ignore
            // the world light.
            data[o + 6] = lit ? 0x00F000F0 : 0;
            data[o + 7] = 0;
        }
        BakedQuad quad = QuadKit.make(data, d, QuadKit.material(sprite, tint, !lit, lit ? 15 : 0, layer));
        // Only a face on the block boundary gets a cull side. An up face at y = 16 is culled
        // upward, while one at y = 15 is always drawn.
        out.add(onBoundary(pos, d) ? d : null, quad);
    }

    private static float clamp(float t) {
        return Math.max(0f, Math.min(16f, t));
    }

    private static boolean onBoundary(float[] b, Direction d) {
        return switch (d) {
            case DOWN -> b[1] <= 0f;
            case UP -> b[4] >= 16f;
            case NORTH -> b[2] <= 0f;
            case SOUTH -> b[5] >= 16f;
            case WEST -> b[0] <= 0f;
            case EAST -> b[3] >= 16f;
        };
    }
}
