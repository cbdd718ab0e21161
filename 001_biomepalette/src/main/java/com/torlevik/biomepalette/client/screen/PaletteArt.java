package com.torlevik.biomepalette.client.screen;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import com.mojang.blaze3d.platform.NativeImage;
import com.torlevik.biomepalette.BiomePalette;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

/**
 * The art behind the paint screen, generated as dynamic textures.
 *
 * <ul>
 *   <li><b>The board</b> is one generated sheet: a slightly wobbly rounded
 *       silhouette with wood grain, darker ring lines, a dark rim with a light
 *       and a shaded lip, and a drop shadow. The hole and the notch are
 *       transparent.</li>
 *   <li><b>Each square of paint</b> is a dab in its own grass colour, with a
 *       patch of foliage colour, a water puddle, edge shading, a glint and a
 *       one-pixel shadow.</li>
 * </ul>
 */
final class PaletteArt {

    /** One square of paint: the colours the dab is made of. */
    record Paint(int grass, int foliage, int water) {}

    /** Size of one dab sprite, in pixels. */
    static final int DAB = 24;
    /** Dabs per sheet strip. */
    static final int PER_ROW = 16;
    /** The thumb hole and the notch, in board-image pixels. */
    static final int HOLE_X = 44, HOLE_Y = 207, HOLE_R = 11;
    static final int NOTCH_X = 9, NOTCH_Y = 242, NOTCH_R = 26;

    final Identifier board;
    final Identifier dabs;
    final int dabsW, dabsH;

    PaletteArt(int w, int h, List<Paint> paints) {
        // Both ids come from one counter value: board takes it and increments, and dabs reads made
        // - 1 right after. Keep these two lines together and in this order, or the pair gets
        // different numbers.
        this.board = BiomePalette.id("paint_screen/board_" + made++);
        this.dabs = BiomePalette.id("paint_screen/dabs_" + (made - 1));
        Minecraft mc = Minecraft.getInstance();
        mc.getTextureManager().register(board, new DynamicTexture(() -> "biomepalette:art", board(w, h)));

        dabsW = PER_ROW * DAB;
        // Ceiling division with at least one row, so an empty list still gives a 384×24 sheet. For
        // example, 17 paints give 2 rows, a 384×48 sheet.
        dabsH = Math.max(1, (paints.size() + PER_ROW - 1) / PER_ROW) * DAB;
        NativeImage sheet = new NativeImage(dabsW, dabsH, true);
        for (int i = 0; i < paints.size(); i++) {
            // The seed depends only on the index, so a given slot always draws the same dab shape.
            dab(sheet, i % PER_ROW * DAB, i / PER_ROW * DAB, paints.get(i), 7919L * (i + 3));
        }
        mc.getTextureManager().register(dabs, new DynamicTexture(() -> "biomepalette:art", sheet));
    }

    private static int made;

    void close() {
        Minecraft mc = Minecraft.getInstance();
        mc.getTextureManager().release(board);
        mc.getTextureManager().release(dabs);
    }

    /**
     * Whether a board-image pixel belongs to the board: inside the wobbly
     * superellipse and outside both the hole and the notch.
     */
    static boolean onBoard(double x, double y, int w, int h) {
        double cx = w / 2.0, cy = h / 2.0;
        double a = w / 2.0 - 4, b = h / 2.0 - 6;
        double ang = atan2(y - cy, x - cx);
        double wob = 1.0 + 0.012 * sin(ang * 3 + 0.7) + 0.007 * sin(ang * 7 + 2.1);
        double nx = (x - cx) / (a * wob), ny = (y - cy) / (b * wob);
        // A superellipse of power 6. The wobble changes the radii by at most ±1.9%.
        if (pow(abs(nx), 6) + pow(abs(ny), 6) > 1) return false;
        if (sq(x - HOLE_X) + sq(y - HOLE_Y) < sq(HOLE_R)) return false;
        return sq(x - NOTCH_X) + sq(y - NOTCH_Y) >= sq(NOTCH_R);
    }

    // --- the board -------------------------------------------------------------------------

    private static NativeImage board(int w, int h) {
        NativeImage img = new NativeImage(w, h, true);
        // Pixel coverage is padded by 4 on every side so the rim, lip and shadow lookups never go
        // out of bounds. Index [x + 4][y + 4] is board pixel (x, y).
        boolean[][] in = new boolean[w + 8][h + 8];
        for (int x = -4; x < w + 4; x++) for (int y = -4; y < h + 4; y++) {
            in[x + 4][y + 4] = onBoard(x + .5, y + .5, w, h);
        }
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) {
            if (!in[x + 4][y + 4]) {
                // the drop shadow: the board's shape, offset down and to the right.
                boolean shadow = x - 2 >= -4 && y - 3 >= -4 && in[x + 2][y + 1];
                img.setPixelABGR(x, y, shadow ? abgr(0x55000000) : 0);
                continue;
            }
            // wood grain: wavy fibres with noise and a slight pixel mottle.
            double grain = y + 2.0 * sin(x * 0.009 + 1.3) + 4.2 * noise(x * .02, y * .08);
            double rings = frac(grain * .16 + 0.6 * noise(x * .01, y * .05));
            double lump = .97 + .03 * sin(grain * .4);
            // Darkening is strongest (0.08) where rings is 0 and fades linearly to nothing at 0.1.
            if (rings < .1) lump -= .08 * (1 - rings / .1);              // darker ring line
            // The per-pixel mottle is ((0..7) - 3.5) * 0.004, at most ±0.014.
            lump += (noise(x * .12, y * 1.3) - .5) * .06 + ((hash(x, y) & 7) - 3.5) * .004;
            double tone = 0.35 + 0.3 * noise(x * .004, y * .02);
            int c = scale(mix(0xD9B27E, 0xE6C696, tone), lump);
            // relief: a dark rim, a pale lip at the top-left, a shaded lip at the bottom-right.
            boolean rim = !in[x + 3][y + 4] || !in[x + 5][y + 4] || !in[x + 4][y + 3] || !in[x + 4][y + 5];
            if (rim) c = 0x6B4A2A;
            else if (!in[x + 2][y + 2]) c = scale(c, 1.12);
            else if (!in[x + 6][y + 6] || !in[x + 5][y + 6]) c = scale(c, 0.8);
            img.setPixelABGR(x, y, abgr(0xFF000000 | c));
        }
        return img;
    }

    /**
     * A paint dab: a cluster of blobs in grass colour, a ragged patch of
     * foliage colour on one side, a little water on the other, with edge
     * shading, a glint and a one-pixel shadow.
     */
    private static void dab(NativeImage img, int ox, int oy, Paint p, long seed) {
        RandomSource r = RandomSource.create(seed);
        int k = 4 + r.nextInt(3);
        double[][] blobs = new double[k + 1][];
        blobs[0] = new double[] { 12, 12, 7.2 };
        for (int i = 0; i < k; i++) {
            double a = 2 * Math.PI * i / k + r.nextDouble() * .8, d = 4.5 + r.nextDouble() * 2.5;
            blobs[i + 1] = new double[] { 12 + cos(a) * d, 12 + sin(a) * d, 2.6 + r.nextDouble() * 1.8 };
        }
        double fa = r.nextDouble() * PI * 2;
        double fcx = 12 + cos(fa) * 3.2, fcy = 12 + sin(fa) * 3.2;
        // The water sits roughly opposite the foliage, with up to ±0.5 rad of jitter.
        double wa = fa + PI + (r.nextDouble() - .5);
        double wcx = 12 + cos(wa) * 4.4, wcy = 12 + sin(wa) * 4.4;

        // dab area, padded one pixel all round for the shadow
        boolean[][] in = new boolean[16 + 10][16 + 10];
        for (int x = -1; x <= 24; x++) for (int y = -1; y <= 24; y++) {
            double ex = x + .5, ey = y + .5;
            boolean b = false;
            for (double[] bl : blobs) b |= sq(ex - bl[0]) + sq(ey - bl[1]) < bl[2] * bl[2];
            // Clipped to cell pixels 1..21, so the shadow (one pixel down-right) stays inside the
            // 24-px cell and cannot bleed into a neighbour.
            in[x + 1][y + 1] = b && x >= 1 && y >= 1 && x < 22 && y < 22;
        }

        for (int x = 0; x < 24; x++) for (int y = 0; y < 24; y++) {
            if (!in[x + 1][y + 1]) {
                // in[x][y] is cell pixel (x - 1, y - 1).
                boolean shadow = x >= 1 && y >= 1 && in[x][y]; // one pixel down-right of the dab
                img.setPixelABGR(ox + x, oy + y, shadow ? abgr(0x48000000) : 0);
                continue;
            }
            double ex = x + .5, ey = y + .5;
            int c = p.grass();
            // the foliage patch, ragged at the edge
            double side = sqrt(sq(ex - fcx) + sq(ey - fcy)) + sin(atan2(ey - fcy, ex - fcx) * 2 + fa) * .9;
            if (side < 3.6) c = p.foliage();
            else if (side < 4.4) c = mix(p.grass(), p.foliage(), .5);
            // and a pool of water
            if (sq(ex - wcx) + sq(ey - wcy) < 2.4 * 2.4) c = p.water();
            // relief: pale up-left edges, dark down-right edges
            if (in[x][y + 1] && in[x + 1][y]) {
                if (!in[x + 2][y + 1] || !in[x + 1][y + 2]) c = scale(c, .72);
            } else c = scale(c, 1.18);
            // one crisp glint, off-centre
            double gl = sq(ex - 9) + sq(ey - 8.5);
            if (gl < 1.6) c = mix(c, 0xFFFFFF, .75);
            else if (gl < 4.0) c = mix(c, 0xFFFFFF, .25);
            img.setPixelABGR(ox + x, oy + y, abgr(0xFF000000 | c));
        }
    }

    // --- color & noise ---------------------------------------------------------------------

    static int mix(int a, int b, double t) {
        // Per-channel linear blend: t = 0 gives a and t = 1 gives b. Alpha bits are dropped. For
        // example, red 0xD9 to 0xE6 at 0.5 gives 223.5, which rounds to 0xE0.
        int r = (int) Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = (int) Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return r << 16 | g << 8 | bl;
    }

    static int scale(int c, double by) {
        // Only the top is clamped, to 255. The result is RGB only, so callers OR the alpha back
        // in.
        int r = (int) Math.min(255, Math.round(((c >> 16) & 0xFF) * by));
        int g = (int) Math.min(255, Math.round(((c >> 8) & 0xFF) * by));
        int b = (int) Math.min(255, Math.round((c & 0xFF) * by));
        return r << 16 | g << 8 | b;
    }

    private static int abgr(int argb) {
        // Swaps the red and blue bytes, which setPixelABGR expects. For example, 0xFF6B4A2A
        // becomes 0xFF2A4A6B.
        return (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >> 16) & 0xFF);
    }

    private static int hash(int x, int y) {
        int h = x * 374761393 + y * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return h ^ (h >>> 16);
    }

    private static double noise(double x, double y) {
        // Value noise: four lattice values in [0, 1] blended with a smoothstep fade, so the result
        // stays in [0, 1].
        int xi = (int) Math.floor(x), yi = (int) Math.floor(y);
        double fx = x - xi, fy = y - yi;
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        double a = (hash(xi, yi) & 1023) / 1023.0, b = (hash(xi + 1, yi) & 1023) / 1023.0;
        double c = (hash(xi, yi + 1) & 1023) / 1023.0, d = (hash(xi + 1, yi + 1) & 1023) / 1023.0;
        return (a * (1 - fx) + b * fx) * (1 - fy) + (c * (1 - fx) + d * fx) * fy;
    }

    /**
     * The result is in [0, 1), including for negative v.
     */
    private static double frac(double v) { return v - Math.floor(v); }
    private static double sq(double v) { return v * v; }
}
