// Stand-in for Minecraft's Shapes (not served here): makes and combines VoxelShapes (unions kept as box lists; other ops cut on a 1/16 grid).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    @FunctionalInterface
    public interface DoubleLineConsumer {
        void consume(double x1, double y1, double z1, double x2, double y2, double z2);
    }

    private Shapes() {}

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 > x2 || y1 > y2 || z1 > z2) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        return create(x1, y1, z1, x2, y2, z2);
    }

    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x2 - x1 < 1.0E-7 || y2 - y1 < 1.0E-7 || z2 - z1 < 1.0E-7) return EMPTY;
        if (x1 == 0 && y1 == 0 && z1 == 0 && x2 == 1 && y2 == 1 && z2 == 1) return BLOCK;
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    public static VoxelShape create(AABB b) {
        return create(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }

    /**
     * Only concatenates the box lists, so overlapping or repeated boxes stay as they are;
     * Minecraft's union merges them into one optimized shape.
     */
    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> l = new ArrayList<>(first.toAabbs());
        for (VoxelShape s : others) l.addAll(s.toAabbs());
        return l.isEmpty() ? EMPTY : new VoxelShape(l);
    }

    public static VoxelShape or(VoxelShape a, VoxelShape b) {
        return or(a, new VoxelShape[] {b});
    }

    /**
     * The result is made of unmerged grid cells; Minecraft's join optimizes its result, and only
     * joinUnoptimized skips that.
     */
    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op == BooleanOp.OR) return or(a, b);
        // general case: sample cells of the grid made by all box edges
        List<Double> xs = edges(a, b, 0), ys = edges(a, b, 1), zs = edges(a, b, 2);
        List<AABB> out = new ArrayList<>();
        for (int i = 0; i + 1 < xs.size(); i++)
            for (int j = 0; j + 1 < ys.size(); j++)
                for (int k = 0; k + 1 < zs.size(); k++) {
                    double cx = (xs.get(i) + xs.get(i + 1)) / 2, cy = (ys.get(j) + ys.get(j + 1)) / 2, cz = (zs.get(k) + zs.get(k + 1)) / 2;
                    if (op.apply(inside(a, cx, cy, cz), inside(b, cx, cy, cz))) {
                        out.add(new AABB(xs.get(i), ys.get(j), zs.get(k), xs.get(i + 1), ys.get(j + 1), zs.get(k + 1)));
                    }
                }
        return out.isEmpty() ? EMPTY : new VoxelShape(out);
    }

    public static VoxelShape joinUnoptimized(VoxelShape a, VoxelShape b, BooleanOp op) {
        return join(a, b, op);
    }

    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        return !join(a, b, op).isEmpty();
    }

    public static boolean isFullBlock(VoxelShape shape) {
        return !joinIsNotEmpty(BLOCK, shape, BooleanOp.NOT_SAME);
    }

    private static boolean inside(VoxelShape s, double x, double y, double z) {
        for (AABB b : s.toAabbs()) if (b.contains(x, y, z)) return true;
        return false;
    }

    private static List<Double> edges(VoxelShape a, VoxelShape b, int axis) {
        java.util.TreeSet<Double> set = new java.util.TreeSet<>();
        for (VoxelShape s : new VoxelShape[] {a, b}) {
            for (AABB box : s.toAabbs()) {
                set.add(axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ);
                set.add(axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ);
            }
        }
        return new ArrayList<>(set);
    }
}
