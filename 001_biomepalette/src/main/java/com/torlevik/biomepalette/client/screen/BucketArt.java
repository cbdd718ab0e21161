package com.torlevik.biomepalette.client.screen;

import com.mojang.blaze3d.platform.NativeImage;
import com.torlevik.biomepalette.BiomePalette;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

/// The bucket screen's painted canvas: registers its texture in its
/// constructor. Close it when the screen closes.
///
/// The picture is deterministic — the random source has a fixed seed, so the
/// splashes land in the same places on every open.
final class BucketArt {

  private static int made;
  /**
   * The counter gives every instance its own texture id.
   */
  final Identifier id = BiomePalette.id("bucket_screen/art_" + made++);

  BucketArt(int w, int h, List<Integer> spatters) {
    Minecraft.getInstance().getTextureManager().register(id,
        new DynamicTexture(() -> "biomepalette:art", paint(w, h, spatters)));
  }

  void close() { Minecraft.getInstance().getTextureManager().release(id); }

  /// Paints up to 16 splashes, one per given colour, on a transparent canvas.
  /// They are drawn on a half-resolution grid and each cell fills a 2x2 block
  /// of pixels.
  private static NativeImage paint(int w, int h, List<Integer> spatters) {
    int[] argb = new int[w * h];
    // A fixed seed gives the same layout on every open.
    RandomSource random = RandomSource.create(4417L);
    for (int i = 0; i < Math.min(16, spatters.size()); i++) {
      // Centres stay 12 px inside each edge. w and h must exceed 24, or nextInt gets a
      // non-positive bound.
      int cx = 12 + random.nextInt(w - 24), cy = 12 + random.nextInt(h - 24);
      // Keep runaways clear of the title tile (fixed top-left spot).
      if (cx < 150 && cy < 32) cy += 32;
      // Coordinates are halved onto the cell grid. The blob radius is 1.5 to 4 cells.
      splat(argb, w, h, cx / 2, cy / 2, 1.5 + random.nextDouble() * 2.5, spatters.get(i), random);
    }
    NativeImage img = new NativeImage(w, h, true);
    for (int i = 0; i < argb.length; i++) {
      int c = argb[i];
      // ARGB to ABGR: swap the red and blue channels.
      img.setPixelABGR(i % w, i / w, (c & 0xff00ff00) | (c & 0xff) << 16 | (c >> 16 & 0xff));
    }
    return img;
  }

  /// One splash: an irregular blob (radius warped around a circle) with a
  /// darker rim, and a few satellite drops flung around it.
  private static void splat(int[] argb, int w, int h, int cx, int cy, double size, int colour, RandomSource random) {
    // Five to nine satellite drops.
    double[][] drops = new double[5 + random.nextInt(5)][];
    double phase = random.nextDouble() * 6;
    for (int i = 0; i < drops.length; i++) { // out near the blob so the bounds cover them
      double a = random.nextDouble() * Math.PI * 2, d = size * (1.4 + random.nextDouble() * 1.3);
      drops[i] = new double[] {cx + Math.cos(a) * d, cy + Math.sin(a) * d, .5 + random.nextDouble() * .6};
    }
    for (int y = (int) (cy - size * 3); y <= cy + size * 3; y++)
      for (int x = (int) (cx - size * 3); x <= cx + size * 3; x++) {
        // Skips cells within 8 px of the top or left edge and near the bottom or right edge. This
        // also keeps the 2x2 writes inside the array.
        if (x < 4 || y < 4 || x * 2 >= w - 10 || y * 2 >= h - 10) continue;
        // Distance from the blob's centre, measured at the cell's centre.
        double dx = x + .5 - cx, dy = y + .5 - cy;
        // The radius swings ±30% around the circle in five lobes.
        double reach = size * (1 + .3 * Math.sin(Math.atan2(dy, dx) * 5 + phase));
        double d = Math.sqrt(dx * dx + dy * dy);
        // The rim is the outermost cell-wide band of the blob. Drops have no rim.
        boolean hit = d <= reach, rim = hit && d > reach - 1;
        for (double[] drop : drops) {
          double ex = x + .5 - drop[0], ey = y + .5 - drop[1];
          if (ex * ex + ey * ey <= drop[2] * drop[2]) hit = true;
        }
        if (!hit) continue;
        int c = 0xff000000 | (rim ? PaletteArt.scale(colour, .8) : colour);
        // Each half-resolution cell covers a 2x2 block of pixels.
        for (int k = 0; k < 4; k++) argb[(y * 2 + k / 2) * w + x * 2 + k % 2] = c;
      }
  }
}
