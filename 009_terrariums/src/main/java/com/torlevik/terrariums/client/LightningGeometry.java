/*
 * Builds a lightning bolt as a list of line segments: a main channel from the top centre down to
 * the bottom centre, then side branches that fall and wander off points on it. All randomness
 * comes from hashing the habitat id, cycle and loop indices, so equal inputs give an identical
 * bolt, and every x and z is clamped to the given bounds.
 */
package com.torlevik.terrariums.client;

import java.util.ArrayList;
import java.util.List;

/** Pure geometry for a lightning bolt and its branches, deterministic per habitat and cycle. */
public final class LightningGeometry {
    private LightningGeometry() {}

    public record Segment(
            double x0, double y0, double z0,
            double x1, double y1, double z1,
            float width) {}

    public static List<Segment> build(
            long habitatId, long cycle, int size,
            double centreX, double centreZ,
            double bottom, double top,
            double minX, double maxX, double minZ, double maxZ
    ) {
        double height = top - bottom;
        // A bolt 0.05 or less tall yields no segments.
        if (height <= 0.05) return List.of();

        long seed = habitatId ^ (cycle * 0x632be59bd9b4e019L);
        // floorMod keeps the style in 0 to 4 even when the mixed seed is negative; higher styles
        // wander further, draw wider and branch more.
        int style = (int) Math.floorMod(mix(seed), 5L);
        // For example, height 10 and size 16 give a step of 1.36, and ceil(7.35) = 8 is raised to
        // the floor of 9 segments; small sizes use the 0.9 minimum step.
        int count = Math.max(9, (int) Math.ceil(height / Math.max(0.9, size * 0.085)));
        double[] xs = new double[count + 1], ys = new double[count + 1], zs = new double[count + 1];
        xs[0] = centreX; ys[0] = top; zs[0] = centreZ;
        double wander = size * (0.075 + style * 0.025);
        double ax = 0, az = 0;
        for (int i = 1; i < count; i++) {
            // The sine envelope is zero at both ends and largest mid-bolt, and each offset keeps
            // 0.58 of the previous one, so the channel drifts smoothly and returns to the centre
            // at top and bottom.
            double k = (double) i / count, envelope = Math.sin(k * Math.PI);
            ax = ax * 0.58 + (hash(habitatId ^ cycle * 37L ^ i * 2654435769L) - 0.5) * 2 * wander;
            az = az * 0.58 + (hash(habitatId ^ cycle * 53L ^ i * 1663821227L) - 0.5) * 2 * wander;
            xs[i] = clamp(centreX + ax * envelope, minX, maxX);
            ys[i] = top - height * k;
            zs[i] = clamp(centreZ + az * envelope, minZ, maxZ);
        }
        xs[count] = centreX; ys[count] = bottom; zs[count] = centreZ;

        var out = new ArrayList<Segment>();
        float mainWidth = (float) Math.max(0.28, size * (0.018 + style * 0.0025));
        for (int i = 0; i < count; i++) {
            float taper = 0.82f + 0.28f * (float) Math.sin((double) i / count * Math.PI);
            out.add(new Segment(xs[i], ys[i], zs[i], xs[i + 1], ys[i + 1], zs[i + 1], mainWidth * taper));
        }
        int branches = new int[] {0, 1, 3, 5, 7}[style];
        for (int b = 0; b < branches; b++) {
            long bs = habitatId ^ cycle * -7723592293110705685L ^ b * -4658895280553007687L;
            // hash is in [0, 1), so start lands on a main-channel point from 1 to count - 3.
            int start = 1 + (int) Math.floor(hash(bs) * Math.max(1, count - 3));
            int steps = 2 + style + (int) Math.floor(hash(bs ^ 0x632be59bd9b4e019L) * 3);
            if (style == 4 && b == branches - 1) {
                // The last branch of the heaviest style starts in the upper quarter and
                // runs for at least half the bolt's length.
                start = Math.max(1, count / 4);
                steps = Math.max(steps, count / 2);
            }
            double x0 = xs[start], y0 = ys[start], z0 = zs[start];
            double direction = hash(bs ^ 0x9e3779b97f4a7c15L) * Math.PI * 2;
            double fall = height / count * (0.9 + hash(bs ^ 0xd1b54a32d192ed03L) * 0.7);
            // A branch stops once it is within 0.05 of the bottom; each step turns by up to about
            // 0.58 radians either way and drops by fall, never below bottom.
            for (int s = 0; s < steps && y0 > bottom + 0.05; s++) {
                direction += (hash(bs ^ s * 2496678331L) - 0.5) * 1.15;
                double length = size * (0.045 + style * 0.012) * (0.75 + hash(bs ^ s * 1663821227L) * 0.65);
                double x1 = clamp(x0 + Math.cos(direction) * length, minX, maxX);
                double y1 = Math.max(bottom, y0 - fall);
                double z1 = clamp(z0 + Math.sin(direction) * length, minZ, maxZ);
                out.add(new Segment(x0, y0, z0, x1, y1, z1, mainWidth * 0.52f * (1 - (float) s / (steps + 1))));
                x0 = x1; y0 = y1; z0 = z1;
            }
        }
        return out;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Keeps the top 53 bits of the mixed value and scales them into [0, 1).
     */
    private static double hash(long value) {
        return (mix(value) >>> 11) * 0x1.0p-53d;
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }
}
