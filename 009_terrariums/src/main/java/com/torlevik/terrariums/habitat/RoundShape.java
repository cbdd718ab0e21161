package com.torlevik.terrariums.habitat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Vec3i;
import net.neoforged.neoforge.model.data.ModelProperty;

/**
 * The round outline of a terrarium group as seen from one member: a grid of 16×16 pixels plus a
 * one-pixel halo, each marked outside, ring or inside.
 *
 * <p>
 * The outline is computed in group-local pixels, so neighbouring members agree on the shape, and
 * then quantised to the member's interior cell size.
 */
public final class RoundShape {
  /** Pixel classes of the packed outline. */
  public static final byte OUTSIDE = 0, RING = 1, INSIDE = 2;
  /** Outline width: 16 pixels plus a one-pixel halo on each side. */
  public static final int W = 18;

  /** Immutable outline grid, usable as model data. */
  public static final class Key {
    private final byte[] grid;
    private final int hash;

    /**
     * The array is kept as given and the hash is taken once, so changing the array afterwards
     * breaks equals and hashCode.
     */
    public Key(byte[] grid) {
      this.grid = grid;
      this.hash = java.util.Arrays.hashCode(grid);
    }

    /** Outline value at pixel (x, z), for x and z from -1 to 16. */
    public byte at(int x, int z) {
      // x and z must be in -1..16: (-1, -1) is index 0 and (16, 16) is index 323, the last of W*W.
      return grid[(x + 1) + (z + 1) * W];
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Key k && k.hash == hash && java.util.Arrays.equals(k.grid, grid);
    }

    @Override
    public int hashCode() {
      return hash;
    }
  }

  public static final ModelProperty<Key> MODEL_KEY = new ModelProperty<>();

  /** Frame and glass appearance carried as model data. */
  public record Skin(String frameBlock, int glassStyle, String glassBlock,
                     int frameMaterial) {
    public static final Skin NONE = new Skin("", 0, "", 0);
  }

  public static final net.neoforged.neoforge.model.data.ModelProperty<Skin> MODEL_SKIN =
          new net.neoforged.neoforge.model.data.ModelProperty<>();
  public static final ModelProperty<Integer> MODEL_BASE = new ModelProperty<>();

  /** Floor thickness in model pixels for an interior size, at least 2. */
  public static int floorPixels(int size) {
    if (size <= 0) {
      return 2;
    }
    // Divides before multiplying: size 4 gives 4, size 16 gives 2, and size 32 gives 0, which is
    // raised to the minimum of 2.
    return Math.max(2, 16 / size * Math.max(1, size / 8));
  }

  /** Outline of a single member on its own. */
  public static final Key LONE;

  static {
    // At size 16 each cell is exactly one outline pixel.
    LONE = new Key(grid(java.util.Set.of(Vec3i.ZERO), Vec3i.ZERO, 16));
  }

  private RoundShape() {
  }

  /** Packs two ints into one map key. */
  private static long col(int x, int z) {
    // z is masked so its sign bits cannot overwrite x in the high half. This keeps (1, -1) and (0,
    // -1) distinct.
    return ((long) x << 32) ^ (z & 0xffffffffL);
  }

  /** @return the packed {@code W*W} bytes, index {@code (x+1) + (z+1)*W}, with a 1-pixel halo. */
  public static byte[] grid(java.util.Set<Vec3i> members, Vec3i self, int size) {
    Outline o = new Outline(members, self);
    int ox = (self.getX() - o.minX) * 16; // this member's pixel offset within the group
    int oz = (self.getZ() - o.minZ) * 16;

    // Memoise per cell: neighbouring pixels often fall into the same cell.
    Map<Long, Boolean> cells = new HashMap<>();
    // The grid is one pixel wider than the output on each side (-2..17), so every output pixel,
    // halo included, has four neighbours for the ring test.
    boolean[] kept = new boolean[20 * 20];
    for (int lz = -2; lz <= W - 1; lz++) {
      for (int lx = -2; lx <= W - 1; lx++) {
        int gx = ox + lx, gz = oz + lz;
        // Converts a pixel midpoint to a group-wide cell: at size 8, pixels 16 and 17 both fall in
        // cell 8.
        int cx = (int) Math.floor((gx + 0.5) * size / 16.0);
        int cz = (int) Math.floor((gz + 0.5) * size / 16.0);
        boolean k = cells.computeIfAbsent(col(cx, cz), c -> cellKept(o, cx, cz, size));
        kept[(lx + 2) + (lz + 2) * 20] = k;
      }
    }

    // Kept pixels are inside, pixels next to a kept one are ring, the rest outside.
    byte[] out = new byte[W * W];
    for (int lz = -1; lz <= W - 2; lz++) {
      for (int lx = -1; lx <= W - 2; lx++) {
        int i = (lx + 2) + (lz + 2) * 20;
        byte c;
        if (kept[i]) {
          c = INSIDE;
        } else if (kept[i - 1] || kept[i + 1] || kept[i - 20] || kept[i + 20]) {
          c = RING;
        } else {
          c = OUTSIDE;
        }
        out[(lx + 1) + (lz + 1) * W] = c;
      }
    }
    return out;
  }

  /**
   * A cell is kept only if every outline pixel it covers, and each of their four neighbours, is
   * inside the outline.
   */
  private static boolean cellKept(Outline o, int cx, int cz, int size) {
    // Pixel range a cell covers, with the end rounded up. At size 8, cell 1 covers pixels 2..3; at
    // size 32, cell 1 covers only pixel 0, so small cells share a pixel.
    int x0 = Math.floorDiv(cx * 16, size), x1 = Math.floorDiv((cx + 1) * 16 + size - 1, size) - 1;
    int z0 = Math.floorDiv(cz * 16, size), z1 = Math.floorDiv((cz + 1) * 16 + size - 1, size) - 1;
    for (int z = z0; z <= z1; z++) {
      for (int x = x0; x <= x1; x++) {
        // The four-neighbour check shrinks the kept area by one pixel, so cells touching the
        // outline edge are dropped.
        if (!o.in(x, z) || !o.in(x + 1, z) || !o.in(x - 1, z)
            || !o.in(x, z + 1) || !o.in(x, z - 1)) {
          return false;
        }
      }
    }
    return true;
  }

  /** The group's footprint on this member's level, 16 outline pixels per member. */
  private static final class Outline {
    final Set<Long> cols = new HashSet<>();
    int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
    int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
    final boolean rect;
    final int pw, ph;

    Outline(java.util.Set<Vec3i> members, Vec3i self) {
      for (Vec3i m : members) {
        if (m.getY() != self.getY()) {
          continue;
        }
        add(m.getX(), m.getZ()); // only members on this level
      }
      // If no member shares self's level, the outline falls back to self alone.
      if (cols.isEmpty()) {
        add(self.getX(), self.getZ());
      }
      int w = maxX - minX + 1;
      int h = maxZ - minZ + 1;
      // A fully filled bounding box is rounded as one ellipse.
      rect = cols.size() == w * h;
      pw = w * 16;
      ph = h * 16;
    }

    private void add(int x, int z) {
      cols.add(col(x, z));
      minX = Math.min(minX, x);
      maxX = Math.max(maxX, x);
      minZ = Math.min(minZ, z);
      maxZ = Math.max(maxZ, z);
    }

    private boolean has(int bx, int bz) {
      return cols.contains(col(bx + minX, bz + minZ));
    }

    /** Inside the outline at pixel (gx,gz). A filled rectangle is its inscribed ellipse;
     * otherwise a member's quarter is rounded where neither side neighbour is present. */
    boolean in(int gx, int gz) {
      if (rect) {
        if (gx < 0 || gz < 0 || gx >= pw || gz >= ph) {
          return false;
        }
        double dx = (gx + 0.5 - pw / 2.0) / (pw / 2.0);
        double dz = (gz + 0.5 - ph / 2.0) / (ph / 2.0);
        return dx * dx + dz * dz <= 1.0; // ellipse inscribed in the bounding box
      }
      // bx and bz are relative to minX and minZ, matching has().
      int bx = Math.floorDiv(gx, 16), bz = Math.floorDiv(gz, 16);
      if (!has(bx, bz)) {
        return false;
      }
      int lx = Math.floorMod(gx, 16), lz = Math.floorMod(gz, 16);
      // Picks the quarter of the member the pixel lies in. A neighbour beside that quarter keeps
      // it square; otherwise it is cut by a circle of radius 8 around the member centre.
      int qx = lx < 8 ? -1 : 1, qz = lz < 8 ? -1 : 1;
      if (has(bx + qx, bz) || has(bx, bz + qz)) {
        return true; // under a straight side
      }
      double dx = (lx + 0.5 - 8.0) / 8.0, dz = (lz + 0.5 - 8.0) / 8.0;
      return dx * dx + dz * dz <= 1.0;
    }
  }
}
