package com.torlevik.natureworkshop.perch.client;

import java.util.List;

import net.minecraft.class_1058;
import net.minecraft.class_2350;
import net.minecraft.class_777;

import org.jetbrains.annotations.Nullable;

/**
 * Baked quads built by hand, in pixel coordinates of a block.
 *
 * <p>Each vertex is eight words: position, colour, UV, light and packed normal.
 */
final class QuadKit {

    private QuadKit() {}

    /** Six faces of a box, skipping any in {@code skip}. */
    static void box(
            List<class_777> out,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            class_1058 sprite,
            int tint,
            int colour,
            @Nullable class_2350.class_2351 grain,
            class_2350... skip) {
        for (class_2350 d : class_2350.values()) {
            boolean missed = false;
            for (class_2350 s : skip) if (s == d) missed = true;
            if (!missed) out.add(face(d, x0, y0, z0, x1, y1, z1, sprite, tint, colour, grain));
        }
    }

    /**
     * One face of a box, its four corners in the order the face's direction needs. With a
     * {@code grain} axis other than the face's own, the texture is turned to run along it.
     */
    static class_777 face(
            class_2350 face,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            class_1058 sprite,
            int tint,
            int colour,
            @Nullable class_2350.class_2351 grain) {
        float[][] pts =
                switch (face) {
                    case field_11043 -> new float[][] {{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
                    case field_11035 -> new float[][] {{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
                    case field_11039 -> new float[][] {{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
                    case field_11034 -> new float[][] {{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
                    case field_11036 -> new float[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
                    default -> new float[][] {{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
                };
        // 32 ints: four corners of eight words each.
        int[] verts = new int[32];
        // Each of the face's three components is multiplied by 127 and kept as a byte, so −1
        // becomes 0x81 and 1 becomes 0x7F. A north face packs to 0x810000.
        int normal =
                ((face.method_10148() * 127) & 0xFF)
                        | (((face.method_10164() * 127) & 0xFF) << 8)
                        | (((face.method_10165() * 127) & 0xFF) << 16);
        for (int i = 0; i < 4; i++) {
            float[] uv = uv(face, pts[i], grain);
            // Pixels are divided by 16, so 16 becomes 1.0, one block.
            verts[i * 8] = Float.floatToRawIntBits(pts[i][0] / 16F);
            verts[i * 8 + 1] = Float.floatToRawIntBits(pts[i][1] / 16F);
            verts[i * 8 + 2] = Float.floatToRawIntBits(pts[i][2] / 16F);
            verts[i * 8 + 3] = colour;
            // u is mapped from 0–16 pixels onto the sprite's own u range, so 8 lands at its
            // middle.
            verts[i * 8 + 4] =
                    Float.floatToRawIntBits(
                            sprite.method_4594() + (sprite.method_4577() - sprite.method_4594()) * wrap(uv[0]) / 16f);
            verts[i * 8 + 5] =
                    Float.floatToRawIntBits(
                            sprite.method_4593() + (sprite.method_4575() - sprite.method_4593()) * wrap(uv[1]) / 16f);
            // The light word is 0.
            verts[i * 8 + 6] = 0;
            verts[i * 8 + 7] = normal;
        }
        return new class_777(verts, tint, face, sprite, true);
    }

    /** Clamps a texture coordinate, in pixels, to the sprite's 0 to 16. */
    private static float wrap(float px) {
        // A corner outside 0 to 16 takes the edge value, so that part of the face stretches the
        // edge instead of repeating the texture.
        return Math.max(0, Math.min(16, px));
    }

    /** The texture coordinates of a corner, in pixels. */
    private static float[] uv(class_2350 face, float[] p, @Nullable class_2350.class_2351 grain) {
        float x = p[0], y = p[1], z = p[2];
        // When the grain lies on the face's own axis, as on end caps, the plain mapping below is
        // used.
        if (grain != null && grain != face.method_10166()) {
            // The texture's v runs along the grain; u runs across it on the face.
            float v =
                    switch (grain) {
                        case field_11048 -> x;
                        // 16 − y makes v grow downward, matching the plain mapping.
                        case field_11052 -> 16 - y;
                        default -> z;
                    };
            float u =
                    switch (face.method_10166()) {
                        case field_11048 -> grain == class_2350.class_2351.field_11052 ? z : 16 - y;
                        case field_11052 -> grain == class_2350.class_2351.field_11048 ? z : x;
                        default -> grain == class_2350.class_2351.field_11052 ? x : 16 - y;
                    };
            return new float[] {u, v};
        }
        return switch (face) {
            case field_11043 -> new float[] {16 - x, 16 - y};
            case field_11035 -> new float[] {x, 16 - y};
            case field_11039 -> new float[] {z, 16 - y};
            case field_11034 -> new float[] {16 - z, 16 - y};
            case field_11036 -> new float[] {x, z};
            default -> new float[] {x, 16 - z};
        };
    }
}
