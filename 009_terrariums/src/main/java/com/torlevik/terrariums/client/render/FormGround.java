package com.torlevik.terrariums.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.torlevik.terrariums.habitat.ShapeClip;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.joml.Matrix4f;

/** Builds the ground a fill cuts from a shape: Sutherland-Hodgman clips the block's footprint
 *  by each convex part's wall planes to get horizontal cross-sections, and stacking those
 *  bottom-up yields side walls that follow the shape. */
public final class FormGround {

    /** Horizontal slices per block of fill height. */
    private static final int SLICES_PER_CELL = 2;

    private FormGround() {}

    /** The xz cross-section of one convex part at a given height: the block's footprint
     *  clipped by each wall plane. Empty means the part misses the footprint there. */
    public static List<float[]> section(ShapeClip.Convex part, float y, float extent) {
        // Starts from the full square footprint, ±extent on x and z. Its winding is what makes the
        // edge normals in draw point outward.
        List<float[]> poly = new ArrayList<>(List.of(
                new float[]{-extent, -extent}, new float[]{extent, -extent},
                new float[]{extent, extent}, new float[]{-extent, extent}));
        for (ShapeClip.Plane p : part.planes()) {
            // Once nothing is left, later planes cannot bring area back.
            if (poly.isEmpty()) return poly;
            float nx = p.nx(), nz = p.nz();
            // A plane keeps points with nx*x + ny*y + nz*z <= d. At a fixed y this becomes a line
            // in xz with this limit.
            float limit = p.d() - p.ny() * y;
            if (nx == 0f && nz == 0f) {
                if (p.ny() * y > p.d()) return new ArrayList<>(); // wall has no footprint normal: keep or drop whole
                continue;
            }
            List<float[]> out = new ArrayList<>(poly.size() + 2);
            for (int i = 0; i < poly.size(); i++) {
                float[] a = poly.get(i), b = poly.get((i + 1) % poly.size());
                float da = nx * a[0] + nz * a[1] - limit;
                float db = nx * b[0] + nz * b[1] - limit;
                // Points on the plane count as inside. An edge that crosses the plane adds the
                // crossing point. Since da and db lie on opposite sides, da - db is never 0 and t
                // falls in [0, 1]. Example: da = -1 and db = 3 give t = 0.25.
                if (da <= 0f) out.add(a);
                if ((da <= 0f) != (db <= 0f)) {
                    float t = da / (da - db);
                    out.add(new float[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t});
                }
            }
            poly = out;
        }
        return poly;
    }

    /** Draws the side walls of a solid's ground between {@code floorY} and {@code fillY}, in
     *  horizontal slices that follow the shape, textured with {@code side}: u runs with the
     *  distance around the section, v from the ceiling down to the floor. Returns the quads
     *  emitted. */
    public static int draw(VertexConsumer buf, Matrix4f mat, PoseStack.Pose normal,
                           ShapeClip.Solid solid, float floorY, float fillY, float extent,
                           TextureAtlasSprite top, TextureAtlasSprite side, int light,
                           float r, float g, float bl) {
        int quads = 0;
        for (ShapeClip.Convex part : solid.parts()) {
            // Example: a fill 1.5 blocks tall gets 3 slices of 0.5. One 0.2 tall rounds to 0 and
            // still gets 1 slice.
            int steps = Math.max(1, Math.round((fillY - floorY) * SLICES_PER_CELL));
            float step = (fillY - floorY) / steps;
            for (int i = 0; i < steps; i++) {
                float y0 = floorY + i * step;
                float y1 = y0 + step;
                List<float[]> lower = section(part, y0, extent);
                List<float[]> upper = section(part, y1, extent);
                // Only slices whose two sections pair up edge for edge get walls.
                if (lower.size() < 3 || lower.size() != upper.size()) continue;
                // Side wall as one quad per section edge.
                float perimeter = 0f;
                for (int k = 0; k < lower.size(); k++) {
                    float[] p0 = lower.get(k), p1 = lower.get((k + 1) % lower.size());
                    perimeter += Math.hypot(p1[0] - p0[0], p1[1] - p0[1]);
                }
                if (perimeter <= 0f) continue;
                // Guards the v division when the fill has no height.
                float depth = Math.max(0.0001f, fillY - floorY);
                float u = 0f;
                // v runs from 0 at fillY to 1 at floorY. Example: with floor 0 and fill 2, the
                // slice 0.5..1 gives v0 at 0.5 and v1 at 0.75.
                float v0 = side.getV(1f - (y1 - floorY) / depth);
                float v1 = side.getV(1f - (y0 - floorY) / depth);
                for (int k = 0; k < lower.size(); k++) {
                    float[] a0 = lower.get(k), a1 = lower.get((k + 1) % lower.size());
                    float[] b0 = upper.get(k), b1 = upper.get((k + 1) % upper.size()); // same edge, one slice up
                    float len = (float) Math.hypot(a1[0] - a0[0], a1[1] - a0[1]);
                    if (len <= 0f) continue;
                    // Edge-local u: the texture tiles once per block around the section
                    // instead of stretching one image over the whole perimeter.
                    float uA = side.getU(u - (float) Math.floor(u));
                    // u keeps counting across edges, in blocks. Example: for edges 0.75 then 0.5
                    // long, the second starts at 0.75 and would end at 0.25, so it runs to the
                    // tile's end instead.
                    u += len;
                    float uB = side.getU(u - (float) Math.floor(u));
                    if (uB < uA) uB = side.getU(1f); // wrapped past the tile edge: run to its end
                    // Turning the edge direction (dx, dz) into (dz, -dx) points outward for the
                    // square's winding, which clipping keeps. len > 0 keeps nl nonzero.
                    float nx = a1[1] - a0[1], nz = -(a1[0] - a0[0]);
                    float nl = (float) Math.hypot(nx, nz);
                    // Flat shading: one outward normal for the whole edge.
                    nx /= nl; nz /= nl;
                    // Vertex order: lower start, upper start, upper end, lower end.
                    buf.addVertex(mat, a0[0], y0, a0[1]).setColor(1f, 1f, 1f, 1f)
                            .setUv(uA, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                            .setNormal(normal, nx, 0f, nz);
                    buf.addVertex(mat, b0[0], y1, b0[1]).setColor(1f, 1f, 1f, 1f)
                            .setUv(uA, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                            .setNormal(normal, nx, 0f, nz);
                    buf.addVertex(mat, b1[0], y1, b1[1]).setColor(1f, 1f, 1f, 1f)
                            .setUv(uB, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                            .setNormal(normal, nx, 0f, nz);
                    buf.addVertex(mat, a1[0], y0, a1[1]).setColor(1f, 1f, 1f, 1f)
                            .setUv(uB, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                            .setNormal(normal, nx, 0f, nz);
                    quads++;
                }
            }
        }
        return quads;
    }
}
