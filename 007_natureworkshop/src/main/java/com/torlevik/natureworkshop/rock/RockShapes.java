package com.torlevik.natureworkshop.rock;

import java.util.ArrayList;
import java.util.List;

/**
 * The rock shapes and the boxes a rock is built from. Everything is measured in sixteenths of a
 * block relative to the rock's cell; a rock stands on its {@code y} and turns about its own centre.
 */
public final class RockShapes {
    private RockShapes() {
    }

    /** One rock in a cell: where it stands, how big it is, which way it faces, its shape and stone. */
    public record Rock(float x, float y, float z, int size, float yaw, int shape, String stone) {
    }

    /** Shape names, as used in the item's name and the tray's buttons. */
    public static final String[] NAMES = {"boulder", "slab", "pillar", "heap", "ledge", "cobble"};

    /** The tray's size steps, pebble to big boulder. */
    public static final int[] SIZES = {3, 5, 8, 12, 16};

    // Each shape as boxes of {centre x, centre z, width, depth, bottom, height}, in fractions of the size.
    private static final float[][][] PARTS = {
            {{0, 0, 1f, 0.85f, 0, 0.55f}, {0.05f, -0.05f, 0.7f, 0.6f, 0.55f, 0.25f}},
            {{0, 0, 1f, 0.75f, 0, 0.3f}},
            {{0, 0, 0.7f, 0.6f, 0, 0.25f}, {0, 0, 0.45f, 0.45f, 0.25f, 0.95f}},
            {{-0.2f, -0.15f, 0.5f, 0.5f, 0, 0.4f}, {0.25f, -0.1f, 0.4f, 0.45f, 0, 0.3f},
                    {0, 0.25f, 0.45f, 0.4f, 0, 0.35f}},
            {{0, 0, 1f, 0.8f, 0, 0.3f}, {-0.15f, 0, 0.6f, 0.7f, 0.3f, 0.3f}, {-0.3f, 0, 0.3f, 0.55f, 0.6f, 0.25f}},
            {{0, 0, 0.8f, 0.8f, 0, 0.7f}}
    };

    /**
     * The boxes of a rock, each as its eight corners (corner index bits: x = 1, y = 2, z = 4),
     * turned by the rock's yaw.
     */
    public static List<float[][]> boxes(Rock rock) {
        // For example, a size-8 boulder's base is 8 by 6.8 and 4.4 high, and its top part starts
        // at 4.4.
        float s = rock.size();
        double rad = Math.toRadians(rock.yaw());
        float c = (float) Math.cos(rad), sn = (float) Math.sin(rad);
        List<float[][]> out = new ArrayList<>();
        // floorMod lets any shape number pick a shape; -1 gives the last one, cobble.
        for (float[] p : PARTS[Math.floorMod(rock.shape(), PARTS.length)]) {
            float hw = p[2] * s / 2f, hd = p[3] * s / 2f;
            // Every part is at least half a pixel high, even at size 1.
            float y0 = rock.y() + p[4] * s, y1 = y0 + Math.max(0.5f, p[5] * s);
            float[][] box = new float[8][];
            for (int i = 0; i < 8; i++) {
                float lx = p[0] * s + ((i & 1) == 0 ? -hw : hw);
                float lz = p[1] * s + ((i & 4) == 0 ? -hd : hd);
                // Turned about the rock's own point. At yaw 90, c is about 0 and sn is 1, so a
                // corner offset of (4, 3.4) lands at (x - 3.4, z + 4).
                box[i] = new float[]{
                        rock.x() + lx * c - lz * sn,
                        (i & 2) == 0 ? y0 : y1,
                        rock.z() + lx * sn + lz * c};
            }
            out.add(box);
        }
        return out;
    }

    /** The rock's extent as {minX, minZ, maxX, maxZ, minY, maxY}. */
    public static float[] bounds(Rock rock) {
        // Starts inverted so the first corner sets every field. Every shape has parts, so no field
        // stays at MAX_VALUE. The result is the axis-aligned extent of the turned corners.
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE,
                Float.MAX_VALUE, -Float.MAX_VALUE};
        for (float[][] box : boxes(rock)) {
            for (float[] p : box) {
                b[0] = Math.min(b[0], p[0]);
                b[1] = Math.min(b[1], p[2]);
                b[2] = Math.max(b[2], p[0]);
                b[3] = Math.max(b[3], p[2]);
                b[4] = Math.min(b[4], p[1]);
                b[5] = Math.max(b[5], p[1]);
            }
        }
        return b;
    }
}
