// Stand-in for Minecraft's VoxelShape (not served here): a shape kept as a union of boxes (block-local coordinates).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes));
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB o : boxes) b = b.minmax(o);
        return b;
    }

    public double min(Direction.Axis axis) {
        return isEmpty() ? Double.POSITIVE_INFINITY : bounds().min(axis);
    }

    public double max(Direction.Axis axis) {
        return isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(axis);
    }

    public VoxelShape move(double dx, double dy, double dz) {
        List<AABB> l = new ArrayList<>();
        for (AABB b : boxes) l.add(b.move(dx, dy, dz));
        return new VoxelShape(l);
    }

    public VoxelShape move(Vec3 v) {
        return move(v.x, v.y, v.z);
    }

    public VoxelShape move(net.minecraft.core.Vec3i v) {
        return move(v.getX(), v.getY(), v.getZ());
    }

    /**
     * Returns this shape untouched; Minecraft's optimize rebuilds it with its boxes merged.
     */
    public VoxelShape optimize() {
        return this;
    }

    public VoxelShape singleEncompassing() {
        return isEmpty() ? Shapes.empty() : Shapes.create(bounds());
    }

    public void forAllBoxes(Shapes.DoubleLineConsumer consumer) {
        for (AABB b : boxes) consumer.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }

    /**
     * Emits 12 edges per box, so an edge shared by two boxes comes twice; Minecraft visits each
     * edge of the whole shape once.
     */
    public void forAllEdges(Shapes.DoubleLineConsumer consumer) {
        for (AABB b : boxes) {
            double[][] c = {{b.minX, b.minY, b.minZ}, {b.maxX, b.maxY, b.maxZ}};
            for (int i = 0; i < 2; i++) for (int j = 0; j < 2; j++) {
                consumer.consume(b.minX, c[i][1], c[j][2], b.maxX, c[i][1], c[j][2]);
                consumer.consume(c[i][0], b.minY, c[j][2], c[i][0], b.maxY, c[j][2]);
                consumer.consume(c[i][0], c[j][1], b.minZ, c[i][0], c[j][1], b.maxZ);
            }
        }
    }

    public VoxelShape getFaceShape(Direction dir) {
        List<AABB> l = new ArrayList<>();
        for (AABB b : boxes) {
            double edge = dir.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1.0 : 0.0;
            double v = dir.getAxisDirection() == Direction.AxisDirection.POSITIVE ? b.max(dir.getAxis()) : b.min(dir.getAxis());
            if (Math.abs(v - edge) < 1.0E-7) l.add(b);
        }
        return new VoxelShape(l);
    }

    @Nullable
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (isEmpty()) return null;
        Vec3 d = to.subtract(from);
        if (d.lengthSqr() < 1.0E-7) return null;
        Vec3 past = from.add(d.scale(0.001));
        for (AABB b : boxes) {
            if (b.move(pos).contains(past)) {
                return new BlockHitResult(past, Direction.getApproximateNearest(d.x, d.y, d.z).getOpposite(), pos, true);
            }
        }
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB b : boxes) {
            AABB m = b.move(pos);
            Optional<Vec3> hit = m.clip(from, to);
            if (hit.isPresent()) {
                double dist = hit.get().distanceToSqr(from);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = new BlockHitResult(hit.get(), faceOf(m, hit.get()), pos, false);
                }
            }
        }
        return best;
    }

    /**
     * Picks the face from where the point lies, checking west, east, down, up, north, else south;
     * Minecraft uses the side the ray crosses, which can differ at edges and corners.
     */
    private static Direction faceOf(AABB b, Vec3 p) {
        double e = 1.0E-7;
        if (Math.abs(p.x - b.minX) < e) return Direction.WEST;
        if (Math.abs(p.x - b.maxX) < e) return Direction.EAST;
        if (Math.abs(p.y - b.minY) < e) return Direction.DOWN;
        if (Math.abs(p.y - b.maxY) < e) return Direction.UP;
        if (Math.abs(p.z - b.minZ) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }

    @Override
    public String toString() {
        return isEmpty() ? "EMPTY" : "VoxelShape" + boxes;
    }
}
