// Stand-in for Minecraft's Vec3i (not served here): an integer 3D vector with the arithmetic the mods call.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.List;

public class Vec3i implements Comparable<Vec3i> {
    /**
     * Encodes as a list of ints, whereas vanilla's codec goes through an int stream and so writes
     * an int array in NBT instead of a list.
     */
    public static final Codec<Vec3i> CODEC = Codec.INT.listOf().comapFlatMap(
            l -> l.size() == 3 ? com.mojang.serialization.DataResult.success(new Vec3i(l.get(0), l.get(1), l.get(2)))
                    : com.mojang.serialization.DataResult.error(() -> "Expected 3 ints, got " + l),
            v -> List.of(v.getX(), v.getY(), v.getZ()));
    public static final Vec3i ZERO = new Vec3i(0, 0, 0);

    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    protected Vec3i setX(int x) { this.x = x; return this; }
    protected Vec3i setY(int y) { this.y = y; return this; }
    protected Vec3i setZ(int z) { this.z = z; return this; }

    public Vec3i offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(x + dx, y + dy, z + dz);
    }

    public Vec3i offset(Vec3i v) { return offset(v.getX(), v.getY(), v.getZ()); }
    public Vec3i subtract(Vec3i v) { return offset(-v.getX(), -v.getY(), -v.getZ()); }
    public Vec3i multiply(int s) { return new Vec3i(x * s, y * s, z * s); }
    public Vec3i above() { return above(1); }
    public Vec3i above(int n) { return relative(Direction.UP, n); }
    public Vec3i below() { return below(1); }
    public Vec3i below(int n) { return relative(Direction.DOWN, n); }
    public Vec3i north() { return relative(Direction.NORTH, 1); }
    public Vec3i south() { return relative(Direction.SOUTH, 1); }
    public Vec3i west() { return relative(Direction.WEST, 1); }
    public Vec3i east() { return relative(Direction.EAST, 1); }
    public Vec3i relative(Direction d) { return relative(d, 1); }

    public Vec3i relative(Direction d, int n) {
        return n == 0 ? this : new Vec3i(x + d.getStepX() * n, y + d.getStepY() * n, z + d.getStepZ() * n);
    }

    public Vec3i relative(Direction.Axis axis, int n) {
        return n == 0 ? this : new Vec3i(x + (axis == Direction.Axis.X ? n : 0), y + (axis == Direction.Axis.Y ? n : 0), z + (axis == Direction.Axis.Z ? n : 0));
    }

    public Vec3i cross(Vec3i v) {
        return new Vec3i(y * v.getZ() - z * v.getY(), z * v.getX() - x * v.getZ(), x * v.getY() - y * v.getX());
    }

    public int get(Direction.Axis axis) { return axis.choose(x, y, z); }

    public double distSqr(Vec3i v) {
        double dx = x - v.getX(), dy = y - v.getY(), dz = z - v.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    public double distToCenterSqr(double px, double py, double pz) {
        double dx = x + 0.5 - px, dy = y + 0.5 - py, dz = z + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distToCenterSqr(Position p) { return distToCenterSqr(p.x(), p.y(), p.z()); }

    public double distToLowCornerSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean closerThan(Vec3i v, double d) { return distSqr(v) < d * d; }
    public boolean closerToCenterThan(Position p, double d) { return distToCenterSqr(p) < d * d; }

    public int distManhattan(Vec3i v) {
        return Math.abs(v.getX() - x) + Math.abs(v.getY() - y) + Math.abs(v.getZ() - z);
    }

    public int distChessboard(Vec3i v) {
        return Math.max(Math.max(Math.abs(x - v.getX()), Math.abs(y - v.getY())), Math.abs(z - v.getZ()));
    }

    public String toShortString() { return x + ", " + y + ", " + z; }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Vec3i v && x == v.getX() && y == v.getY() && z == v.getZ());
    }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override
    public int compareTo(Vec3i o) {
        if (y != o.getY()) return Integer.compare(y, o.getY());
        if (z != o.getZ()) return Integer.compare(z, o.getZ());
        return Integer.compare(x, o.getX());
    }

    /**
     * The class name is fixed, so subclasses print as Vec3i{...} unless they override this,
     * whereas vanilla builds the name from the runtime class.
     */
    @Override
    public String toString() { return "Vec3i{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
