package com.torlevik.biomepalette.client.screen;

import com.torlevik.biomepalette.BiomePalette;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * The "sampler bench": procedurally painted art for the paint menu, one 212×222 texture
 * holding the panel frame, the slot wells, the brace between the input wells, the
 * player-inventory rows and the hotbar drawer.
 */
final class BenchArt {
    private BenchArt() { }

    static final int W = 212;
    static final int H = 222;

    /** First row of the hotbar drawer. */
    static final int DRAWER_Y = 128;

    /** Top edge of the material slot row. */
    static final int MATERIAL_Y = 104;

    static final int BRASS = 0xC9A04A;
    static final int BRASS_LIGHT = 0xF0D27A;
    static final int BRASS_DARK = 0x7A5A22;

    private static class_2960 made;

    /**
     * Paints and registers the texture on the first call only; every later call returns the same
     * id without repainting.
     */
    static class_2960 texture() {
        if (made == null) {
            made = BiomePalette.id("tinting_table/bench");
            class_310.method_1551().method_1531().method_4616(made, new class_1043(paint()));
        }
        return made;
    }

    /**
     * Layers go back to front, each overwriting the last: grain, seam, drawer rules, plate,
     * border, wells, brace, slot rows, brackets, pull. Moving a step earlier lets later ones cover
     * it.
     */
    private static class_1011 paint() {
        int[] px = new int[W * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // The drawer gets its own base colour and wave phase, so its grain breaks at
                // DRAWER_Y instead of continuing the panel's.
                boolean drawer = y >= DRAWER_Y;
                // Wood grain: wavy rings, with value noise bending them so the grain reads
                // organic, not contoured.
                double t = y + 1.6 * Math.sin(x * 0.011 + (drawer ? 2.0 : 0.4))
                        + 3.4 * noise(x * 0.025, y * 0.09);
                double ring = frac(t * 0.19 + 0.5 * noise(x * 0.013, y * 0.06));
                double k = 0.97 + 0.03 * Math.sin(t * 0.5);
                // k drops by 0.12 at ring 0, fading linearly to nothing at ring 0.12.
                if (ring < 0.12) {
                    k -= 0.12 * (1.0 - ring / 0.12); // the dark ring
                }
                // fibre speckle plus dither
                k += (noise(x * 0.14, y * 1.2) - 0.5) * 0.08 + ((hash(x, y) & 7) - 3.5) * 0.005;
                int base = drawer ? 0x7A5634 : 0x6B4A2E;
                px[y * W + x] = PaletteArt.scale(base, k);
            }
        }

        // --- a dark seam across the panel ---
        for (int x = 0; x < W; x++) {
            px[62 * W + x] = 0x3A2616;
        }

        // --- dark rules along the drawer edge ---
        for (int x = 0; x < W; x++) {
            px[(DRAWER_Y - 1) * W + x] = 0x24160C;
            px[DRAWER_Y * W + x] = 0x24160C;
        }

        // --- the drawer plate: recessed, lit from the bottom right ---
        bevel(px, 8, DRAWER_Y + 2, W - 8, H - 7, 0x4A3020, 0x9A7550);

        // --- panel border: five pixels, lit on top and left ---
        for (int i = 0; i < 5; i++) {
            // Ring 0 is the outer dark line, ring 1 a light top/left against a dark bottom/right,
            // rings 2 to 4 one mid tone.
            int c = i == 0 ? 0x1E120A : i == 1 ? 0x6A4428 : 0x4A2E1A;
            int shade = i == 0 ? 0x1E120A : i == 1 ? 0x2E1C10 : 0x4A2E1A;
            for (int x = i; x < W - i; x++) {
                px[i * W + x] = PaletteArt.scale(c, 0.96 + 0.08 * noise(x * 0.2, i));
                px[(H - 1 - i) * W + x] = shade;
            }
            // Sides are written after top and bottom, so at each ring's corners the side colours
            // win.
            for (int y = i; y < H - i; y++) {
                px[y * W + i] = c;
                px[y * W + W - 1 - i] = shade;
            }
        }

        // --- the two brass slot wells and the larger recessed areas ---
        well(px, 11, 29, 18, 18, true);
        well(px, 11, 75, 18, 18, true);
        well(px, 36, 32, 148, 58, false);
        well(px, 186, 34, 12, 54, false);

        // --- recessed strips above and below the main area ---
        well(px, 36, 16, 162, 15, false);
        well(px, 23, 102, 166, 22, false);

        // --- the material row: nine slot wells ---
        for (int i = 0; i < 9; i++) {
            // At an 18-pixel pitch each well's dark left edge touches the previous well's light
            // right edge.
            well(px, 25 + i * 18, 104, 18, 18, false);
        }

        // --- a brace linking the two brass slot wells ---
        for (int y = 47; y < 75; y++) {
            int x = 19;
            px[y * W + x - 1] = 0x1E120A;
            px[y * W + x] = 0x2E1C10;
            px[y * W + x + 1] = 0x2E1C10;
            px[y * W + x + 2] = 0x9A7550;
        }

        // --- the player inventory rows ---
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                well(px, 24 + col * 18, 139 + row * 18, 18, 18, false);
            }
        }

        // --- the hotbar row ---
        for (int col = 0; col < 9; col++) {
            well(px, 24 + col * 18, 197, 18, 18, false);
        }
        // brass corner brackets
        bracket(px, 1, 1, 1, 1);
        bracket(px, W - 2, 1, -1, 1);
        bracket(px, 1, H - 2, 1, -1);
        bracket(px, W - 2, H - 2, -1, -1);

        // --- the drawer pull: a brass bar below the hotbar ---
        for (int x = 96; x < 116; x++) {
            px[(H - 6) * W + x] = BRASS_DARK;
            px[(H - 5) * W + x] = BRASS;
        }

        class_1011 img = new class_1011(W, H, true);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // E.g. BRASS 0xC9A04A is written as 0xFF4AA0C9: red and blue swap, alpha forced
                // opaque.
                int c = px[y * W + x];
                // RGB to the image's ABGR layout
                img.method_4305(x, y, 0xFF000000 | (c & 0xFF) << 16 | (c & 0xFF00) | (c >> 16 & 0xFF));
            }
        }
        return img;
    }

    /** A recessed slot well: dark top-left edge, light bottom-right edge, noisy cloth fill.
     * Brass wells also get a one-pixel brass frame around them. */
    private static void well(int[] px, int x0, int y0, int w, int h, boolean brass) {
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                // Top is tested first, so the top-right and bottom-left corners take the dark
                // edge.
                boolean top = y == y0 || x == x0;
                boolean bottom = y == y0 + h - 1 || x == x0 + w - 1;
                int c = top ? 0x1E120A
                        : bottom ? 0x9A7550
                        : PaletteArt.scale(0x3A2616, 0.95 + 0.1 * noise(x * 0.3, y * 0.3));
                px[y * W + x] = c;
            }
        }
        if (brass) {
            for (int x = x0 - 1; x <= x0 + w; x++) {
                px[(y0 - 1) * W + x] = BRASS_LIGHT;
                px[(y0 + h) * W + x] = BRASS_DARK;
            }
            for (int y = y0 - 1; y <= y0 + h; y++) {
                px[y * W + x0 - 1] = BRASS;
                px[y * W + x0 + w] = BRASS_DARK;
            }
        }
    }

    /**
     * x1 and y1 are exclusive; dark goes top and left, light bottom and right.
     */
    private static void bevel(int[] px, int x0, int y0, int x1, int y1, int dark, int light) {
        for (int x = x0; x < x1; x++) {
            px[y0 * W + x] = dark;
            px[(y1 - 1) * W + x] = light;
        }
        for (int y = y0; y < y1; y++) {
            px[y * W + x0] = dark;
            px[y * W + x1 - 1] = light;
        }
    }

    /** A brass corner bracket: two arms running from the corner in the given directions. */
    private static void bracket(int[] px, int cx, int cy, int dx, int dy) {
        int arm = 13;
        int thick = 4;
        for (int i = 0; i < arm; i++) {
            for (int j = 0; j < thick; j++) {
                int edge = j == 0 ? BRASS_LIGHT : j == thick - 1 ? BRASS_DARK : BRASS;
                // The two writes swap i and j, drawing both arms from one shared corner square;
                // each arm's last pixel is forced dark as an end cap.
                px[(cy + j * dy) * W + cx + i * dx] = i == arm - 1 ? BRASS_DARK : edge;
                px[(cy + i * dy) * W + cx + j * dx] = i == arm - 1 ? BRASS_DARK : edge;
            }
        }
        // a small rivet on each arm
        for (int[] r : new int[][] { { arm - 4, 1 }, { 1, arm - 4 } }) {
            px[(cy + r[1] * dy) * W + cx + r[0] * dx] = BRASS_DARK;
            px[(cy + (r[1] + 1) * dy) * W + cx + r[0] * dx] = BRASS_LIGHT;
        }
    }

    /**
     * Value noise in 0..1: four hashed lattice corners, each scaled to 0..1 by their low 10 bits,
     * blended with a smoothstep of the fraction. Deterministic, so the texture is identical every
     * run.
     */
    private static double noise(double x, double y) {
        int xi = (int) Math.floor(x);
        int yi = (int) Math.floor(y);
        double fx = x - xi;
        double fy = y - yi;
        double sx = fx * fx * (3 - 2 * fx);
        double sy = fy * fy * (3 - 2 * fy);
        double a = (hash(xi, yi) & 1023) / 1023.0;
        double b = (hash(xi + 1, yi) & 1023) / 1023.0;
        double c = (hash(xi, yi + 1) & 1023) / 1023.0;
        double d = (hash(xi + 1, yi + 1) & 1023) / 1023.0;
        return (a * (1 - sx) + b * sx) * (1 - sy) + (c * (1 - sx) + d * sx) * sy;
    }

    /**
     * Relies on 32-bit wraparound in the multiplications.
     */
    private static int hash(int x, int y) {
        int h = x * 0x165667B1 + y * 0x27D4EB2F;
        h = (h ^ (h >>> 13)) * 0x4BF19F61;
        return h ^ (h >>> 16);
    }

    /**
     * Always in [0, 1), also for negatives: frac(-0.25) is 0.75.
     */
    private static double frac(double v) {
        return v - Math.floor(v);
    }
}
