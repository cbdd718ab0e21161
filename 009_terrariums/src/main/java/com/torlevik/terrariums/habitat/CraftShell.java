package com.torlevik.terrariums.habitat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;

/**
 * A crafted form's shell in one block, decoded from its {@link Craft}: a grid of half-pixel
 * voxels holding cell classes (frame, accent, glass, ...), the habitat's pixels, and the loose
 * parts the craft lays as boxes. The craft dresses the shell in its design frame; the result is
 * turned to the block's facing.
 */
public final class CraftShell {
    /** Half-pixel voxels per block edge. */
    private static final int N = 32;
    /**
     * Entries are never removed, and the map tolerates of() being called from more than one
     * thread.
     */
    private static final Map<String, CraftShell> CACHE = new ConcurrentHashMap<>();

    /**
     * The index is x + z * N + y * N * N, with y changing slowest, so 32 cubed is 32768 bytes.
     */
    private final byte[] vox = new byte[N * N * N];
    private final boolean[] keep = new boolean[16 * 16 * 16];
    private final List<float[]> parts = new ArrayList<>();
    private int top = -1;
    private int openFrom = Integer.MAX_VALUE;

    private CraftShell() {}

    /** The shell of a form for one block of its group, cached per form, facing, span and size. */
    public static CraftShell of(TankForm form, Direction facing, FormShape.Span span, int size) {
        // Spans that print the same share one cached shell.
        String key = form.name() + "/" + facing + "/" + span + "/" + size;
        // build runs once per key, and every caller gets the same shell. The list from parts() is
        // that shell's own list and must not be changed.
        return CACHE.computeIfAbsent(key, k -> build(form, facing, span, size));
    }

    /** The class of the half-pixel voxel (x, y, z); 0 for air and anywhere outside the block. */
    public byte vox(int x, int y, int z) {
        // Outside the block reads as air, so neighbour tests at the edges need no bounds checks.
        if (x < 0 || y < 0 || z < 0 || x >= N || y >= N || z >= N) return 0;
        return vox[x + z * N + y * N * N];
    }

    /** Whether pixel (x, y, z) belongs to the habitat. */
    public boolean keeps(int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= 16 || y >= 16 || z >= 16) return false;
        return keep[x + z * 16 + y * 256];
    }

    /** Loose boxes {x0, y0, z0, x1, y1, z1, class} in block pixels. */
    public List<float[]> parts() {
        return parts;
    }

    /** The habitat's highest pixel row, or -1 when it has none in this block. */
    public int top() {
        return top;
    }

    /** The pixel row from which the habitat's top stays open (no pane); past the block when closed. */
    public int openFrom() {
        return openFrom;
    }

    private static CraftShell build(TankForm form, Direction facing, FormShape.Span span, int size) {
        Craft.Run run = span.run(facing);
        // The Design constructor computes the habitat pixels first, because dress asks keep, top
        // and bottom while it lays the frame.
        Design d = new Design(form, span, facing, run, size);
        form.craft().dress(d);
        CraftShell shell = new CraftShell();
        // Turn the design to the facing.
        for (int y = 0; y < N; y++)
            for (int z = 0; z < N; z++)
                for (int x = 0; x < N; x++) {
                    byte c = d.vox[x + z * N + y * N * N];
                    if (c == 0) continue;
                    // Turning only moves x and z; y stays put, so top equals the design's own top.
                    int[] w = turn(facing, x, z, N);
                    shell.vox[w[0] + w[1] * N + y * N * N] = c;
                }
        for (int y = 0; y < 16; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++) {
                    if (!d.keep[x + z * 16 + y * 256]) continue;
                    int[] w = turn(facing, x, z, 16);
                    shell.keep[w[0] + w[1] * 16 + y * 256] = true;
                    shell.top = Math.max(shell.top, y);
                }
        for (float[] p : d.parts) {
            // Parts are turned corner by corner and reordered, since turning can swap the low and
            // high corner. SOUTH turns x 2 to 5 into 14 to 11, which is stored as 11 to 14.
            float[] a = turnPoint(facing, p[0], p[2]), b = turnPoint(facing, p[3], p[5]);
            shell.parts.add(new float[] {Math.min(a[0], b[0]), p[1], Math.min(a[1], b[1]),
                    Math.max(a[0], b[0]), p[4], Math.max(a[1], b[1]), p[6]});
        }
        shell.openFrom = d.openFrom;
        return shell;
    }

    /** A design cell (x, z) of a grid n wide, in the world frame of a block facing {@code facing}. */
    private static int[] turn(Direction facing, int x, int z, int n) {
        return switch (facing) {
            // Cells map index to index: on a grid of 16, SOUTH sends (0, 3) to (15, 12). WEST and
            // EAST are the two quarter turns.
            case SOUTH -> new int[] {n - 1 - x, n - 1 - z};
            case WEST -> new int[] {z, n - 1 - x};
            case EAST -> new int[] {n - 1 - z, x};
            default -> new int[] {x, z};
        };
    }

    private static float[] turnPoint(Direction facing, float x, float z) {
        return switch (facing) {
            // Points are edges, not cells, so they mirror about 16 rather than 15: edge 0 becomes
            // 16, where cell 0 became cell 15.
            case SOUTH -> new float[] {16f - x, 16f - z};
            case WEST -> new float[] {z, 16f - x};
            case EAST -> new float[] {16f - z, x};
            default -> new float[] {x, z};
        };
    }

    /** The craft's dresser, working in the design frame. */
    private static final class Design implements Craft.Dress {
        final byte[] vox = new byte[N * N * N];
        final boolean[] keep = new boolean[16 * 16 * 16];
        final List<float[]> parts = new ArrayList<>();
        final Craft.Run run;
        final float cell;
        int top = -1, bottom = -1;
        int openFrom = Integer.MAX_VALUE;

        Design(TankForm form, FormShape.Span span, Direction facing, Craft.Run run, int size) {
            this.run = run;
            List<Craft.View> views = form.craft().views(run);
            // A form without views falls back to the whole block.
            Craft.View v = views.isEmpty() ? Craft.View.BLOCK : views.get(0);
            // Pixels per habitat cell. A view edge of 16 with size 8 gives 2.
            this.cell = v.edge() / size;
            // A pixel is habitat when it lies in the first view, in a cell the form keeps.
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        float px = x + 0.5f, py = y + 0.5f, pz = z + 0.5f;
                        if (px < v.x() || px >= v.x() + v.edge() || py < v.y() || py >= v.y() + v.edge()
                                || pz < v.z() || pz >= v.z() + v.edge()) continue;
                        int cx = (int) ((px - v.x()) / cell), cy = (int) ((py - v.y()) / cell);
                        int cz = (int) ((pz - v.z()) / cell);
                        // Turned over reverses across and up but not depth, the same as
                        // FormMask.inside.
                        if (v.upsideDown()) { cx = size - 1 - cx; cy = size - 1 - cy; }
                        // Design-frame cell centre, as FormMask sees it through the same view.
                        float qx = v.x() + (v.upsideDown() ? v.edge() - (cx + 0.5f) * cell : (cx + 0.5f) * cell);
                        float qy = v.y() + (v.upsideDown() ? v.edge() - (cy + 0.5f) * cell : (cy + 0.5f) * cell);
                        float qz = v.z() + (cz + 0.5f) * cell;
                        if (!form.craft().inside(qx, qy, qz, run)) continue;
                        keep[x + z * 16 + y * 256] = true;
                        top = Math.max(top, y);
                        if (bottom < 0 || y < bottom) bottom = y;
                    }
        }

        private boolean kept(int x, int y, int z) {
            return x >= 0 && y >= 0 && z >= 0 && x < 16 && y < 16 && z < 16 && keep[x + z * 16 + y * 256];
        }

        /** Sets a voxel unless it is habitat (or {@code over} allows that). */
        private void set(int x, int y, int z, byte cls, boolean over) {
            if (x < 0 || y < 0 || z < 0 || x >= N || y >= N || z >= N) return;
            // Two voxels make one pixel, so a shift by one finds the pixel a voxel lies in.
            if (!over && kept(x >> 1, y >> 1, z >> 1)) return;
            vox[x + z * N + y * N * N] = cls;
        }

        /** Voxel index range whose centres fall in [a, b) pixels. */
        private static int lo(float a) { return Math.max(0, (int) Math.ceil(a * 2f - 0.5f)); }
        private static int hi(float b) { return Math.min(N, (int) Math.ceil(b * 2f - 0.5f)); }

        private void fillBox(float x0, float y0, float z0, float x1, float y1, float z1, byte cls, boolean over) {
            // Min and max let a box be given with its corners in either order.
            for (int y = lo(Math.min(y0, y1)); y < hi(Math.max(y0, y1)); y++)
                for (int z = lo(Math.min(z0, z1)); z < hi(Math.max(z0, z1)); z++)
                    for (int x = lo(Math.min(x0, x1)); x < hi(Math.max(x0, x1)); x++) set(x, y, z, cls, over);
        }

        /** Whether column (x, z) of row y is outside the habitat but touches it (8-neighbourhood). */
        private boolean ringAt(int x, int y, int z) {
            // Pixels outside 0 to 15 read as not habitat, so a ring never grows from past the
            // block.
            if (kept(x, y, z)) return false;
            for (int dz = -1; dz <= 1; dz++)
                for (int dx = -1; dx <= 1; dx++) if (kept(x + dx, y, z + dz)) return true;
            return false;
        }

        @Override public boolean keep(int x, int y, int z) { return kept(x, y, z); }
        @Override public int top() { return top; }
        @Override public int bottom() { return bottom; }
        @Override public float cellPixels() { return cell; }
        @Override public Craft.Run run() { return run; }

        @Override
        public void box(float x0, float y0, float z0, float x1, float y1, float z1, byte cls) {
            fillBox(x0, y0, z0, x1, y1, z1, cls, false);
        }

        @Override
        public void ring(int row, float y0, float y1, byte cls) {
            // Columns -1 and 16 are tested too, but fillBox clips them to nothing inside this
            // block.
            for (int z = -1; z <= 16; z++)
                for (int x = -1; x <= 16; x++)
                    if (ringAt(x, row, z)) fillBox(x, y0, z, x + 1, y1, z + 1, cls, false);
        }

        @Override
        public void plate(int row, float y0, float y1, byte cls) {
            for (int z = -1; z <= 16; z++)
                for (int x = -1; x <= 16; x++)
                    if (kept(x, row, z) || ringAt(x, row, z)) fillBox(x, y0, z, x + 1, y1, z + 1, cls, false);
        }

        @Override
        public void flush(int row, float y0, float y1, byte cls) {
            // A cap over the habitat's own cross-section, laid over the habitat pixels.
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++)
                    if (kept(x, row, z)) fillBox(x, y0, z, x + 1, y1, z + 1, cls, true);
        }

        @Override
        public void ringZ(int z, float x0, float x1, byte cls) {
            // Around the habitat's section in the plane at depth z, drawn from depth x0 to x1.
            for (int y = -1; y <= 16; y++)
                for (int x = -1; x <= 16; x++)
                    if (sectionRing(x, y, z, true)) fillBox(x, y, x0, x + 1, y + 1, x1, cls, false);
        }

        @Override
        public void ringX(int x, float z0, float z1, byte cls) {
            // Around the habitat's section in the plane at column x, drawn from z0 to z1 along x.
            for (int y = -1; y <= 16; y++)
                for (int z = -1; z <= 16; z++)
                    if (sectionRing(z, y, x, false)) fillBox(z0, y, z, z1, y + 1, z + 1, cls, false);
        }

        /** Ring test in a vertical section: (a, y) across the plane at {@code at} along z or x. */
        private boolean sectionRing(int a, int y, int at, boolean alongZ) {
            if (alongZ ? kept(a, y, at) : kept(at, y, a)) return false;
            for (int dy = -1; dy <= 1; dy++)
                for (int da = -1; da <= 1; da++)
                    if (alongZ ? kept(a + da, y + dy, at) : kept(at, y + dy, a + da)) return true;
            return false;
        }

        @Override
        public void band(int y0, int y1, byte cls) {
            // One ring a pixel high per row, from y0 through y1 inclusive.
            for (int y = y0; y <= y1; y++) ring(y, y, y + 1, cls);
        }

        @Override
        public void openFrom(int z) {
            // Repeated calls keep the lowest row asked for.
            openFrom = Math.min(openFrom, z);
        }

        @Override
        public void part(float x0, float y0, float z0, float x1, float y1, float z1, byte cls) {
            parts.add(new float[] {x0, y0, z0, x1, y1, z1, cls});
        }

        @Override
        public void fill(Craft.Test test, byte cls) {
            for (int y = 0; y < N; y++)
                for (int z = 0; z < N; z++)
                    for (int x = 0; x < N; x++)
                        if (test.at((x + 0.5f) / 2f, (y + 0.5f) / 2f, (z + 0.5f) / 2f)) set(x, y, z, cls, false);
        }

        @Override
        public void cabinet(float x0, float y0, float z0, float x1, float y1, float z1, byte cls, boolean kitchen) {
            // A hollow case: its walls, plus the floor when it is a kitchen cabinet.
            fillBox(x0, y0, z0, x1, y1, z0 + 1, cls, false);
            fillBox(x0, y0, z1 - 1, x1, y1, z1, cls, false);
            fillBox(x0, y0, z0, x0 + 1, y1, z1, cls, false);
            fillBox(x1 - 1, y0, z0, x1, y1, z1, cls, false);
            // The top is always laid; only the floor depends on kitchen.
            fillBox(x0, y1 - 1, z0, x1, y1, z1, cls, false);
            if (kitchen) fillBox(x0, y0, z0, x1, y0 + 1, z1, cls, false);
        }
    }
}
