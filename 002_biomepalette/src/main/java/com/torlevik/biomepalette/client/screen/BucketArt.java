/*
 * Draws the bucket screen's spattered background and registers it as a client texture. The
 * constructor renders up to 16 colours from a fixed-seed random into an ARGB array at half
 * resolution, converts it to an image and registers it under a fresh id; close() unregisters that
 * id. A static counter gives every instance its own id, so a new background never replaces one
 * still registered.
 */
package com.torlevik.biomepalette.client.screen;

import com.torlevik.biomepalette.BiomePalette;

import java.util.List;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5819;

/**
 * Spattered background texture for the bucket screen, registered for the screen's lifetime.
 * Each paint becomes a wobbly splat with a darker rim and a few loose drops, drawn at half
 * resolution and doubled.
 */
final class BucketArt {
    /**
     * Incremented once per instance to build unique texture ids.
     */
    private static int made;

    final class_2960 id = BiomePalette.id("bucket_screen/art_" + made++);

    BucketArt(int w, int h, List<Integer> spatters) {
        class_310.method_1551().method_1531().method_4616(id, new class_1043(paint(w, h, spatters)));
    }

    void close() { class_310.method_1551().method_1531().method_4615(id); }

    private static class_1011 paint(int w, int h, List<Integer> spatters) {
        int[] argb = new int[w * h];
        // The fixed seed puts spatters in the same places for the same size and colour list.
        class_5819 r = class_5819.method_43049(4417L);
        for (int i = 0; i < Math.min(16, spatters.size()); i++) {
            // Centres fall 12 pixels or more inside each edge.
            int cx = 12 + r.method_43048(w - 24);
            int cy = 12 + r.method_43048(h - 24);
            // Push spatters out of the top-left corner.
            if (cx < 150 && cy < 32) cy += 32;
            // Centres are halved because splat works on the half-resolution grid; size runs from
            // 1.5 to 4 half-pixels.
            splat(argb, w, h, cx / 2, cy / 2, 1.5 + r.method_43058() * 2.5, spatters.get(i), r);
        }

        class_1011 img = new class_1011(w, h, true);
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            // Swaps the red and blue bytes for the image's channel order, so 0xFF112233 becomes
            // 0xFF332211.
            img.method_4305(i % w, i / w, c & 0xFF00FF00 | (c & 0xFF) << 16 | ((c >> 16) & 0xFF));
        }
        return img;
    }

    private static void splat(int[] argb, int w, int h, int cx, int cy, double size, int colour, class_5819 r) {
        // Five to nine loose drops sit 1.4 to 2.7 sizes from the centre, with radii of 0.5 to 1.1.
        double[][] drops = new double[5 + r.method_43048(5)][];
        double phase = r.method_43058() * 6.0;
        for (int i = 0; i < drops.length; i++) {
            double a = r.method_43058() * Math.PI * 2;
            double d = size * (1.4 + r.method_43058() * 1.3);
            drops[i] = new double[]{cx + Math.cos(a) * d, cy + Math.sin(a) * d, 0.5 + r.method_43058() * 0.6};
        }

        // Scans a box three sizes around the centre in half-pixels, skipping cells within the
        // margin near the image edges.
        for (int y = (int) (cy - size * 3); y <= cy + size * 3; y++)
        for (int x = (int) (cx - size * 3); x <= cx + size * 3; x++) {
            if (x < 4 || y < 4 || x * 2 >= w - 10 || y * 2 >= h - 10) continue;
            double dx = x + 0.5 - cx;
            double dy = y + 0.5 - cy;
            // The edge swells and shrinks by 30% in five lobes, rotated by phase.
            double reach = size * (1.0 + 0.3 * Math.sin(Math.atan2(dy, dx) * 5 + phase));
            double d = Math.sqrt(dx * dx + dy * dy);
            boolean hit = d <= reach;
            // Only the outer one-half-pixel ring of the main body is rim. Drops are drawn in the
            // full colour, and rim cells are darkened to 0.8.
            boolean rim = hit && d > reach - 1.0;

            for (double[] drop : drops) {
                double ex = x + 0.5 - drop[0];
                double ey = y + 0.5 - drop[1];
                if (ex * ex + ey * ey <= drop[2] * drop[2]) hit = true;
            }
            if (!hit) continue;

            int c = 0xFF000000 | (rim ? PaletteArt.scale(colour, 0.8) : colour);
            // Each half-resolution cell fills a two by two block of real pixels.
            for (int k = 0; k < 4; k++) argb[(y * 2 + k / 2) * w + x * 2 + k % 2] = c;
        }
    }
}
