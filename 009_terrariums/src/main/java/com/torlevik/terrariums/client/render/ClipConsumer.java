package com.torlevik.terrariums.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.torlevik.terrariums.habitat.ShapeClip;

import net.minecraft.client.renderer.texture.OverlayTexture;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertex consumer that gathers quads and passes on only their parts inside a solid: each quad is
 * cut against every convex part of the solid and the pieces are written on as quads (a piece with
 * more corners is fanned into triangles, each a quad with its last corner repeated).
 */
public final class ClipConsumer implements VertexConsumer {
    // x y z r g b a u v nx ny nz, then overlay and light
    private static final int X = 0, R = 3, U = 7, N = 9, OVERLAY = 12, LIGHT = 13, SIZE = 14;

    private final VertexConsumer inner;
    private final ShapeClip.Solid solid;
    /**
     * Holds up to four vertices, each a SIZE-long array laid out by the indices above.
     */
    private final float[][] quad = new float[4][];
    private int count;

    public ClipConsumer(VertexConsumer inner, ShapeClip.Solid solid) {
        this.inner = inner;
        this.solid = solid;
    }

    private float[] last() {
        return quad[count - 1];
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // A fifth vertex writes out the complete quad first; the last quad stays held until flush.
        if (count == 4) emit();
        float[] v = new float[SIZE];
        v[X] = x; v[X + 1] = y; v[X + 2] = z;
        // Defaults for vertices the caller leaves unset: opaque white, normal pointing up, no
        // overlay and full light.
        v[R] = v[R + 1] = v[R + 2] = v[R + 3] = 1f;
        v[N + 1] = 1f;
        // Packed ints are kept as float bits so each vertex fits in one array, and they are read
        // back raw in emit.
        v[OVERLAY] = Float.intBitsToFloat(OverlayTexture.NO_OVERLAY);
        v[LIGHT] = Float.intBitsToFloat(0x00F000F0);
        quad[count++] = v;
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        float[] v = last();
        v[R] = r / 255f; v[R + 1] = g / 255f; v[R + 2] = b / 255f; v[R + 3] = a / 255f;
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        // An unsigned shift keeps the alpha positive: 0x80FF0000 gives an alpha of 128.
        return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        float[] d = last();
        d[U] = u; d[U + 1] = v;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        // u goes in the low 16 bits and v in the high 16 bits, as put unpacks them.
        last()[OVERLAY] = Float.intBitsToFloat(u & 0xFFFF | (v & 0xFFFF) << 16);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        last()[LIGHT] = Float.intBitsToFloat(u & 0xFFFF | (v & 0xFFFF) << 16);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        float[] d = last();
        d[N] = x; d[N + 1] = y; d[N + 2] = z;
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        // Line width has no meaning for clipped quads and is ignored.
        return this;
    }

    /** Writes out the quad gathered last; a partial quad is dropped. */
    public void flush() {
        if (count == 4) emit();
        count = 0;
    }

    private void emit() {
        // Reset first so the next vertex starts a new quad.
        count = 0;
        // Overlay and light are packed; cut corners take the quad's first instead of a blend.
        int overlay = Float.floatToRawIntBits(quad[0][OVERLAY]), light = Float.floatToRawIntBits(quad[0][LIGHT]);
        List<float[]> poly = new ArrayList<>(4);
        for (float[] v : quad) poly.add(v);
        for (ShapeClip.Convex part : solid.parts()) {
            List<float[]> cut = ShapeClip.clip(poly, part);
            // Fewer than three corners means nothing of the quad lies inside this part.
            if (cut.size() < 3) continue;
            if (cut.size() == 4) {
                for (float[] v : cut) put(v, overlay, light);
                continue;
            }
            // A fan from corner 0: a five-corner piece gives (0,1,2,2), (0,2,3,3) and (0,3,4,4),
            // and a triangle gives one quad, (0,1,2,2).
            for (int i = 1; i + 1 < cut.size(); i++) {
                put(cut.get(0), overlay, light);
                put(cut.get(i), overlay, light);
                put(cut.get(i + 1), overlay, light);
                put(cut.get(i + 1), overlay, light);
            }
        }
    }

    private void put(float[] v, int overlay, int light) {
        inner.addVertex(v[X], v[X + 1], v[X + 2])
                .setColor(clamp(v[R]), clamp(v[R + 1]), clamp(v[R + 2]), clamp(v[R + 3]))
                .setUv(v[U], v[U + 1])
                .setUv1(overlay & 0xFFFF, overlay >>> 16)
                .setUv2(light & 0xFFFF, light >>> 16)
                .setNormal(v[N], v[N + 1], v[N + 2]);
    }

    private static int clamp(float c) {
        // Rounded and clamped to 0..255 whatever the stored float, e.g. 1.01 becomes 255.
        return Math.max(0, Math.min(255, Math.round(c * 255f)));
    }
}
