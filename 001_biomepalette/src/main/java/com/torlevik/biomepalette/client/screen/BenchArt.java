package com.torlevik.biomepalette.client.screen;

import com.mojang.blaze3d.platform.NativeImage;
import com.torlevik.biomepalette.BiomePalette;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * The tinting table's background, painted in code into a single dynamic texture:
 * a wood-grain top and drawer, bevelled frame, slot wells and brass corner brackets.
 */
final class BenchArt {
    static final int W = 212;
    static final int H = 222;

    // Row where the drawer section begins, and row of the material slot strip.
    static final int DRAWER_Y = 128;
    static final int MATERIAL_Y = 104;
    static final int BRASS = 0xC9A04A;
    static final int BRASS_LIGHT = 0xF0D27A;
    static final int BRASS_DARK = 0x7A5A22;

    private static Identifier made;

    private BenchArt() {
    }

    /** The texture id, first call allocates and uploads the bitmap. */
    static Identifier texture() {
        // Built once and cached. The bitmap is painted only on the first call, and later calls
        // return the same id without repainting.
        if (made == null) {
            made = BiomePalette.id("tinting_table/bench");
            Minecraft.getInstance().getTextureManager().register(made, new DynamicTexture(() -> "biomepalette:art", paint()));
        }
        return made;
    }

    private static NativeImage paint() {
        int[] px = new int[W * H];

        // Wood grain on the top: warped rings darkened near each ring edge.
        for (int y = 0; y < DRAWER_Y; y++) {
            for (int x = 0; x < W; x++) {
                double t = y + 1.6 * Math.sin(x * 0.011 + 0.4) + 3.4 * noise(x * 0.025, y * 0.09);
                double ring = frac(t * 0.19 + 0.5 * noise(x * 0.013, y * 0.06));
                double k = 0.97 + 0.03 * Math.sin(t * 0.5);
                if (ring < 0.12) {
                    k -= 0.12 * (1 - ring / 0.12);
                }
                // The hash term adds per-pixel speckle: (0..7 − 3.5) × 0.005 gives at most
                // ±0.0175.
                k += (noise(x * 0.14, y * 1.2) - 0.5) * 0.08 + ((hash(x, y) & 7) - 3.5) * 0.005;
                px[y * W + x] = PaletteArt.scale(0x6B4A2E, k);
            }
        }
        // The drawer below uses a different phase and base colour.
        for (int y = DRAWER_Y; y < H; y++) {
            for (int x = 0; x < W; x++) {
                double t = y + 1.6 * Math.sin(x * 0.011 + 2.0) + 3.4 * noise(x * 0.025, y * 0.09);
                double ring = frac(t * 0.19 + 0.5 * noise(x * 0.013, y * 0.06));
                double k = 0.97 + 0.03 * Math.sin(t * 0.5);
                if (ring < 0.12) {
                    k -= 0.12 * (1 - ring / 0.12);
                }
                k += (noise(x * 0.14, y * 1.2) - 0.5) * 0.08 + ((hash(x, y) & 7) - 3.5) * 0.005;
                px[y * W + x] = PaletteArt.scale(0x7A5634, k);
            }
        }
        // a dark rule across the top section
        for (int x = 0; x < W; x++) {
            px[62 * W + x] = 0x3A2616;
        }
        // a double dark line where the drawer starts
        for (int x = 0; x < W; x++) {
            // These are rows 127 and 128, so the pair straddles the last top row and the first
            // drawer row (DRAWER_Y).
            px[(MATERIAL_Y + 23) * W + x] = 0x24160C;
            px[(MATERIAL_Y + 24) * W + x] = 0x24160C;
        }
        // Spans x 8 to 203 and rows 130 to 214. It stops just above the brass strip on rows 216
        // and 217.
        bevel(px, 8, MATERIAL_Y + 26, 204, DRAWER_Y + 87, 0x4A3020, 0x9A7550);
        // Outer frame, five pixels deep, lit on the top and left.
        for (int i = 0; i < 5; i++) {
            int c = i == 0 ? 0x1E120A : i == 1 ? 0x6A4428 : 0x4A2E1A;
            int edge = i == 0 ? 0x1E120A : i == 1 ? 0x2E1C10 : 0x4A2E1A;
            for (int x = i; x < W - i; x++) {
                px[i * W + x] = PaletteArt.scale(c, 0.96 + 0.08 * noise(x * 0.2, i));
                px[(H - 1 - i) * W + x] = edge;
            }
            for (int y = i; y < H - i; y++) {
                px[y * W + i] = c;
                px[y * W + W - 1 - i] = edge;
            }
        }
        // Slot wells and recessed panels: two brass-rimmed wells on the left,
        // the panels of the top section and the material slot row.
        well(px, 11, 29, 18, 18, true);
        well(px, 11, MATERIAL_Y - 29, 18, 18, true);
        well(px, 36, 32, 148, 58, false);
        well(px, 186, 34, 12, 54, false);
        well(px, 36, 16, 162, 15, false);
        well(px, 23, MATERIAL_Y - 2, 166, 22, false);
        for (int i = 0; i < 9; i++) {
            well(px, 25 + i * 18, MATERIAL_Y, 18, 18, false);
        }
        // a vertical channel joining the two brass-rimmed wells
        for (int y = MATERIAL_Y - 57; y < MATERIAL_Y - 29; y++) {
            int x = 19;
            px[y * W + x - 1] = 0x1E120A;
            px[y * W + x] = 0x2E1C10;
            px[y * W + x + 1] = 0x2E1C10;
            px[y * W + x + 2] = 0x9A7550;
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                well(px, 24 + col * 18, DRAWER_Y + 11 + row * 18, 18, 18, false);
            }
        }
        for (int col = 0; col < 9; col++) {
            well(px, 24 + col * 18, DRAWER_Y + 69, 18, 18, false);
        }

        // Brass flourishes in the corners: an L of rod.
        bracket(px, 1, 1, 1, 1);
        bracket(px, W - 2, 1, -1, 1);
        bracket(px, 1, H - 2, 1, -1);
        bracket(px, W - 2, H - 2, -1, -1);

        // A small brass strip at the bottom centre.
        for (int x = 96; x < 116; x++) {
            px[216 * W + x] = BRASS_DARK;
            px[217 * W + x] = BRASS;
        }

        NativeImage img = new NativeImage(W, H, true);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Colours are kept as 0xRRGGBB until here. BRASS 0xC9A04A, for example, becomes
                // 0xFF4AA0C9.
                int c = px[y * W + x];
                // RGB to the opaque ABGR order setPixelABGR expects.
                img.setPixelABGR(x, y, 0xFF000000 | ((c & 0xFF) << 16) | (c & 0xFF00) | ((c >> 16) & 0xFF));
            }
        }
        return img;
    }

    /** A recessed slot: dark top-left edge, light bottom-right edge, and an optional brass rim. */
    private static void well(int[] px, int x0, int y0, int w, int h, boolean brass) {
        // Indices are not checked. A brass rim writes one pixel outside the box, so x0 and y0 must
        // be at least 1. An x past either side wraps into the neighbouring row instead of failing.
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                // Top wins over bottom, so the top-right and bottom-left corner pixels come out
                // dark.
                boolean top = y == y0 || x == x0;
                boolean bottom = y == y0 + h - 1 || x == x0 + w - 1;
                int c = top ? 0x1E120A : bottom ? 0x9A7550 : PaletteArt.scale(0x3A2616, 0.95 + 0.1 * noise(x * 0.3, y * 0.3));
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

    /** An L of brass rod starting at a corner, oriented by {@code dx,dy}. */
    private static void bracket(int[] px, int cx, int cy, int dx, int dy) {
        int arm = 13;
        int thick = 4;
        for (int i = 0; i < arm; i++) {
            for (int j = 0; j < thick; j++) {
                int edge = j == 0 ? BRASS_LIGHT : j == thick - 1 ? BRASS_DARK : BRASS;
                // Each pass paints one pixel of both arms. The last pixel of each arm (i = 12) is
                // dark as an end cap. Negative dx or dy mirrors the L for the other corners.
                px[(cy + j * dy) * W + cx + i * dx] = i == arm - 1 ? BRASS_DARK : edge;
                px[(cy + i * dy) * W + cx + j * dx] = i == arm - 1 ? BRASS_DARK : edge;
            }
        }
        // a rivet on each arm
        for (int[] r : new int[][] {{arm - 4, 1}, {1, arm - 4}}) {
            px[(cy + r[1] * dy) * W + cx + r[0] * dx] = BRASS_DARK;
            px[(cy + (r[1] + 1) * dy) * W + cx + r[0] * dx] = BRASS_LIGHT;
        }
    }

    // Smoothed value noise on an integer hash lattice, in [0, 1].
    private static double noise(double x, double y) {
        // Smoothstep weights mix the four corners' 10-bit values scaled to [0, 1]. The mix is
        // convex, so the result also stays in [0, 1].
        int xi = (int) Math.floor(x);
        int yi = (int) Math.floor(y);
        double fx = x - xi;
        double fy = y - yi;
        double sx = fx * fx * (3 - 2 * fx);
        double sy = fy * fy * (3 - 2 * fy);
        double a = (hash(xi, yi) & 0x3FF) / 1023.0;
        double b = (hash(xi + 1, yi) & 0x3FF) / 1023.0;
        double c = (hash(xi, yi + 1) & 0x3FF) / 1023.0;
        double d = (hash(xi + 1, yi + 1) & 0x3FF) / 1023.0;
        return (a * (1 - sx) + b * sx) * (1 - sy) + (c * (1 - sx) + d * sx) * sy;
    }

    private static int hash(int x, int y) {
        // Int overflow wraps on purpose. The output is fixed for each input, so the art is
        // identical every time it is painted.
        int h = x * 374761393 + y * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return h ^ (h >>> 16);
    }

    private static double frac(double v) {
        // Uses floor rather than a cast, so negative inputs also land in [0, 1).
        return v - Math.floor(v);
    }
}
