package com.torlevik.terrariums.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * The weather layers ({@code textures/environment/*}) hold several separately painted streaks or
 * flakes. Sampling a plane over the whole texture blends them all together, so each piece is
 * found by flood-filling the texture.
 */
public final class WeatherSprites {

    public static final Identifier SNOW = Identifier.fromNamespaceAndPath("minecraft", "textures/environment/snow.png");
    public static final Identifier RAIN = Identifier.fromNamespaceAndPath("minecraft", "textures/environment/rain.png");

    /** A texture rectangle holding a single flake or streak, in UV space, with its pixel size. */
    public record Piece(float u0, float v0, float u1, float v1, int width, int height) {
    }

    /**
     * Lazily filled caches; null means not read yet, and clear() sets both back to null so the
     * next call re-reads the texture.
     */
    private static List<Piece> snow;
    private static List<Piece> rain;

    private WeatherSprites() {
    }

    public static List<Piece> snow() {
        if (snow == null) {
            snow = find(SNOW, false);
        }
        return snow;
    }

    public static List<Piece> rain() {
        if (rain == null) {
            rain = find(RAIN, true);
        }
        return rain;
    }

    /** Drop the cache so the textures are re-read. */
    public static void clear() {
        snow = null;
        rain = null;
    }

    /**
     * Never returns an empty list. It prefers pieces that pass the size filter, falls back to
     * every piece found, and otherwise returns one fixed rectangle.
     */
    private static List<Piece> find(final Identifier texture, final boolean drops) {
        final List<Piece> all = new ArrayList<>();
        final List<Piece> kept = new ArrayList<>();
        try (final InputStream in = Minecraft.getInstance().getResourceManager().open(texture);
                final NativeImage image = NativeImage.read(in)) {
            final int w = image.getWidth();
            final int h = image.getHeight();
            // Both arrays are sized to one slot per pixel. A pixel is marked seen before it is
            // pushed, so it is pushed at most once and the stack cannot overflow.
            final boolean[] seen = new boolean[w * h];
            final int[] stack = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Transparent pixels and pixels already claimed by an earlier piece are
                    // skipped, so each visible pixel belongs to exactly one piece.
                    if (seen[x + y * w] || alpha(image, x, y) == 0) {
                        continue;
                    }
                    // Flood-fill one connected run of visible pixels.
                    int top = 0;
                    int x0 = x;
                    int y0 = y;
                    int x1 = x;
                    int y1 = y;
                    stack[top++] = x + y * w;
                    seen[x + y * w] = true;
                    while (top > 0) {
                        final int at = stack[--top];
                        final int ax = at % w;
                        final int ay = at / w;
                        x0 = Math.min(x0, ax);
                        x1 = Math.max(x1, ax);
                        y0 = Math.min(y0, ay);
                        y1 = Math.max(y1, ay);
                        // Checks all eight neighbours, so pixels touching only at a corner still
                        // join the same piece.
                        for (int dy = -1; dy <= 1; dy++) {
                            for (int dx = -1; dx <= 1; dx++) {
                                final int nx = ax + dx;
                                final int ny = ay + dy;
                                if (nx < 0 || ny < 0 || nx >= w || ny >= h || seen[nx + ny * w]
                                        || alpha(image, nx, ny) == 0) {
                                    continue;
                                }
                                seen[nx + ny * w] = true;
                                stack[top++] = nx + ny * w;
                            }
                        }
                    }
                    final int pw = x1 - x0 + 1;
                    final int ph = y1 - y0 + 1;
                    // The right and bottom edges use x1 + 1 and y1 + 1 so the rectangle covers the
                    // last pixel. For example, on a 64-wide texture a single column at x = 4 spans
                    // u 4/64 to 5/64 with width 1.
                    final Piece p = new Piece((float) x0 / w, (float) y0 / h, (float) (x1 + 1) / w,
                            (float) (y1 + 1) / h, pw, ph);
                    all.add(p);
                    // Keep only pieces big enough: rain streaks at least 6 pixels tall, flakes at least 3x3.
                    if (drops ? ph >= 6 : pw >= 3 && ph >= 3) {
                        kept.add(p);
                    }
                }
            }
        } catch (final Exception ignored) {
            // Fall through to a solid fallback so rendering never throws.
        }
        if (!kept.isEmpty()) {
            return kept;
        }
        if (!all.isEmpty()) {
            return all;
        }
        // Reached only when no visible pixel was found or the texture could not be read.
        return List.of(new Piece(0, 0, drops ? 4f / 64f : 4f / 64f, drops ? 4f / 64f : 1f / 64f, drops ? 1 : 4,
                drops ? 16 : 4));
    }

    private static int alpha(final NativeImage image, final int x, final int y) {
        // The alpha is the top byte of the packed pixel. The unsigned shift keeps it in the range
        // 0..255.
        return image.getPixel(x, y) >>> 24;
    }
}
