package com.torlevik.natureworkshop.perch.client;

import java.util.List;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.client.model.quad.BakedColors;
import net.neoforged.neoforge.client.model.quad.BakedNormals;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Baked quads built by hand, in pixel coordinates of a block.
 *
 * <p>Each vertex carries position, colour, UV and packed normal.
 */
final class QuadKit {

    private QuadKit() {}

    /** Six faces of a box, skipping any in {@code skip}. */
    static void box(
            List<BakedQuad> out,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            TextureAtlasSprite sprite,
            int tint,
            int colour,
            @Nullable Direction.Axis grain,
            Direction... skip) {
        for (Direction d : Direction.values()) {
            boolean missed = false;
            // A face listed more than once in skip is still skipped just once.
            for (Direction s : skip) if (s == d) missed = true;
            if (!missed) out.add(face(d, x0, y0, z0, x1, y1, z1, sprite, tint, colour, grain));
        }
    }

    /**
     * One face of a box, its four corners in the order the face's direction needs. With a
     * {@code grain} axis other than the face's own, the texture is turned to run along it.
     */
    static BakedQuad face(
            Direction face,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            TextureAtlasSprite sprite,
            int tint,
            int colour,
            @Nullable Direction.Axis grain) {
        // Corners start top-left and run counter-clockwise as seen from outside. NORTH, seen from
        // the north, starts at x1, y1.
        float[][] pts =
                switch (face) {
                    case NORTH -> new float[][] {{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
                    case SOUTH -> new float[][] {{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
                    case WEST -> new float[][] {{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
                    case EAST -> new float[][] {{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
                    case UP -> new float[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
                    default -> new float[][] {{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
                };
        Vector3f[] pos = new Vector3f[4];
        long[] tex = new long[4];
        // The face's unit normal, for example (0, 0, -1) for NORTH.
        int normal = BakedNormals.pack(face.getStepX(), face.getStepY(), face.getStepZ());
        for (int i = 0; i < 4; i++) {
            float[] uv = uv(face, pts[i], grain);
            // Pixels to block units: 16 becomes 1.
            pos[i] = new Vector3f(pts[i][0] / 16F, pts[i][1] / 16F, pts[i][2] / 16F);
            // Pixel 8 lands halfway between the sprite's U0 and U1.
            tex[i] = UVPair.pack(
                    sprite.getU0() + (sprite.getU1() - sprite.getU0()) * wrap(uv[0]) / 16f,
                    sprite.getV0() + (sprite.getV1() - sprite.getV0()) * wrap(uv[1]) / 16f);
        }
        return new BakedQuad(pos[0], pos[1], pos[2], pos[3], tex[0], tex[1], tex[2], tex[3], face,
                com.torlevik.terrariums.client.render.QuadKit.material(sprite, tint, true, 0, null),
                BakedNormals.of(normal, normal, normal, normal),
                BakedColors.of(colour, colour, colour, colour));
    }

    /** Clamps a texture coordinate, in pixels, to the sprite's 0 to 16. */
    private static float wrap(float px) {
        // A box past the block's edge repeats the edge pixel. For example, y 16.5 on a side gives
        // v -0.5, which is read as 0.
        return Math.max(0, Math.min(16, px));
    }

    /** The texture coordinates of a corner, in pixels. */
    private static float[] uv(Direction face, float[] p, @Nullable Direction.Axis grain) {
        float x = p[0], y = p[1], z = p[2];
        // A face lying across the grain, such as an arm's end, keeps the plain mapping.
        if (grain != null && grain != face.getAxis()) {
            // The texture's v runs along the grain; u runs across it on the face.
            float v =
                    switch (grain) {
                        // For example, an arm along Z seen on an EAST face gets v = z and u = 16 -
                        // y, so the texture's length runs along the arm.
                        case X -> x;
                        case Y -> 16 - y;
                        default -> z;
                    };
            float u =
                    switch (face.getAxis()) {
                        case X -> grain == Direction.Axis.Y ? z : 16 - y;
                        case Y -> grain == Direction.Axis.X ? z : x;
                        default -> grain == Direction.Axis.Y ? x : 16 - y;
                    };
            return new float[] {u, v};
        }
        return switch (face) {
            // Seen from the north, x falls toward the right, so u = 16 - x keeps the texture from
            // mirroring.
            case NORTH -> new float[] {16 - x, 16 - y};
            case SOUTH -> new float[] {x, 16 - y};
            case WEST -> new float[] {z, 16 - y};
            case EAST -> new float[] {16 - z, 16 - y};
            case UP -> new float[] {x, z};
            default -> new float[] {x, 16 - z};
        };
    }
}
