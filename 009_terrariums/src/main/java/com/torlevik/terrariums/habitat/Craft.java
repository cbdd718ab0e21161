package com.torlevik.terrariums.habitat;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

/**
 * A Craft is a shape: which points lie inside it, and how the cells around
 * that space are dressed with frame, accents and glass.
 */
public abstract class Craft {

  /* Cell classes. */
  public static final byte AIR = 0;
  public static final byte FRAME = 1;
  public static final byte ACCENT = 2;
  public static final byte LAMP = 3;
  public static final byte DARK = 4;
  /**
   * A new glass kind must also be added to seeThrough(), or it will not count as glass.
   */
  public static final byte GLASS = 5;
  public static final byte TRIM = 6;
  public static final byte FROST = 7;
  public static final byte TINT = 8;
  public static final byte SHINE = 9;

  /** Whether a cell class is one of the glass kinds. */
  public static boolean seeThrough(byte cls) {
    return cls == GLASS || cls == FROST || cls == TINT || cls == SHINE;
  }

  /**
   * Where a block sits within a run of blocks: its offset along a run of the
   * given length, its level among stacked levels, and its depth and offset back.
   */
  public record Run(int length, int offset, int level, int levels, boolean hanging,
                    int depth, int back) {
    /**
     * The short form fixes depth at 16, one whole block, and the offset back at 0.
     */
    public Run(int length, int offset, int level, int levels, boolean hanging) {
      this(length, offset, level, levels, hanging, 16, 0);
    }

    /** The same run at another level. */
    public Run atLevel(int level) { return new Run(length, offset, level, levels, hanging, depth, back); }

    /** A local depth shifted by this block's offset back. */
    public float z(float local) { return back + local; }

    /** Whether there is a level below this one. */
    public boolean below() { return level > 0; }
    /** Whether there is a level above this one. */
    public boolean above() { return level < levels - 1; }

    /** A single block on its own. */
    public static final Run ONE = new Run(16, 0, 0, 1, false);

    /** A local x shifted by this block's offset along the run. */
    public float x(float local) { return offset + local; }

    /** Whether this block starts the run. */
    public boolean first() { return offset == 0; }

    /** Whether this block ends the run. */
    public boolean last() { return offset + 16 >= length; }
  }

  /** A square view at a position, with its edge length and orientation. */
  public record View(float x, float y, float z, float edge, boolean upsideDown) {
    /** One whole block, upright. */
    public static final View BLOCK = new View(0, 0, 0, 16, false);
  }

  /**
   * By default there is a single upright view covering the whole block.
   */
  public List<View> views(Run run) { return List.of(View.BLOCK); }

  public int shows(Run run) { return 0; }

  /**
   * These defaults describe a plain single block that joins neighbours on neither axis and neither
   * stacks nor hangs.
   */
  public boolean joinsX() { return false; }
  public boolean joinsZ() { return false; }
  public boolean stacks() { return false; }
  public int freeboard(int size) { return 0; }
  public boolean hangs() { return false; }
  public int minSize() { return 0; }
  public int fixedSize() { return 0; }
  public int dark() { return 7; }
  public int trim() { return 2; }
  public boolean ownGlass() { return false; }
  /** Negative when there is no such threshold. */
  public float shakesAbove() { return -1f; }
  public String paneGlass() { return null; }
  public BlockState bed(boolean aquarium) { return null; }

  /** A textured box, from one corner to the other, with its sprite. */
  public record Piece(float x0, float y0, float z0, float x1, float y1,
                      float z1, String sprite) {}

  /** A test of whether a point belongs to some region. */
  public interface Test {
    boolean at(float x, float y, float z);
  }

  /**
   * Callbacks through which dress() places cells. Each call takes one of the byte cell classes
   * above.
   */
  public interface Dress {
    boolean keep(int x, int y, int z);
    int top();
    int bottom();
    float cellPixels();
    Run run();
    void box(float x0, float y0, float z0, float x1, float y1, float z1, byte cls);
    void ring(int x, float z0, float z1, byte cls);
    void plate(int x, float z0, float z1, byte cls);
    void ringZ(int z, float x0, float x1, byte cls);
    void flush(int x, float z0, float z1, byte cls);
    void band(int y0, int y1, byte cls);
    void openFrom(int z);
    void ringX(int x, float z0, float z1, byte cls);
    void part(float x0, float y0, float z0, float x1, float y1, float z1,
              byte cls);
    /**
     * The region is any point test, such as a lambda built on ellipse(), circle() or sphere().
     */
    void fill(Test test, byte cls);
    void cabinet(float x0, float y0, float z0, float x1, float y1, float z1,
                 byte cls, boolean kitchen);
  }

  /** The boxes that make up this craft's item model; none by default. */
  public List<Piece> itemScene() { return List.of(); }

  public int accent() { return 12; }

  /** Whether a point lies inside this craft when it stands as a single block. */
  public boolean insideAlone(float x, float y, float z) {
    // Run.ONE has length 16 and offset 0, so first() and last() both hold. With one level, neither
    // below() nor above() holds.
    return inside(x, y, z, Run.ONE);
  }

  /** Whether a point lies inside the shape, for the given run. */
  protected abstract boolean inside(float x, float y, float z, Run run);

  /** Lays out the shape's cells through the given dresser. */
  protected abstract void dress(Dress dress);

  /* Shape tests shared by subclasses. */
  protected static boolean ellipse(float x, float z, float rx, float rz) {
    // This guard also keeps the divisions below from dividing by zero. A zero or negative radius
    // contains no point.
    if (rx <= 0 || rz <= 0) return false;
    // With rx 4 and rz 2, the point (2, 1) gives 0.25 + 0.25 = 0.5, so it is inside. Points on the
    // edge count because the test is <= 1.
    float nx = x / rx, nz = z / rz;
    return nx * nx + nz * nz <= 1f;
  }

  protected static boolean circle(float x, float z, float r) {
    // The r > 0 test keeps the centre out when r is 0, which 0 <= 0 alone would let in.
    return r > 0 && x * x + z * z <= r * r;
  }

  protected static boolean sphere(float x, float y, float z, float r) {
    // As in circle(), a zero radius contains no point, not even the centre.
    return r > 0 && x * x + y * y + z * z <= r * r;
  }
}
