package com.torlevik.terrariums.habitat;

import java.util.ArrayList;
import java.util.List;

/**
 * Convex clipping for shaped tanks: a solid is a union of convex parts, each the intersection
 * of half-spaces {@code n . p <= d}. Polygons are cut against a part with Sutherland-Hodgman.
 */
public final class ShapeClip {

    private ShapeClip() {}

    /** A half-space: points with {@code nx*x + ny*y + nz*z <= d} are inside. */
    public record Plane(float nx, float ny, float nz, float d) {
        public float distance(float x, float y, float z) {
            return nx * x + ny * y + nz * z - d;
        }
    }

    /** The intersection of its planes. */
    public record Convex(Plane[] planes) {
        public boolean contains(float x, float y, float z) {
            // Points within 1e-5 outside a plane still count as inside, so points on a face are
            // contained.
            for (Plane p : planes) if (p.distance(x, y, z) > 1.0e-5f) return false;
            return true;
        }
    }

    /** The union of its convex parts; no parts means nothing is clipped. */
    public record Solid(Convex[] parts) {
        public static final Solid EMPTY = new Solid(new Convex[0]);

        public boolean isEmpty() {
            return parts.length == 0;
        }

        public boolean contains(float x, float y, float z) {
            for (Convex c : parts) if (c.contains(x, y, z)) return true;
            return false;
        }
    }

    /** An axis-aligned box as a convex part. */
    public static Convex box(float x0, float y0, float z0, float x1, float y1, float z1) {
        // Each minimum is stored negated: -x <= -x0 means x >= x0.
        return new Convex(new Plane[] {
                new Plane(-1, 0, 0, -x0), new Plane(1, 0, 0, x1),
                new Plane(0, -1, 0, -y0), new Plane(0, 1, 0, y1),
                new Plane(0, 0, -1, -z0), new Plane(0, 0, 1, z1)});
    }

    /**
     * Cuts a convex polygon (points as {x, y, z}) to the part. The result may be empty; new
     * points are interpolated where an edge crosses a plane.
     */
    public static List<float[]> clip(List<float[]> poly, Convex part) {
        List<float[]> cur = poly;
        for (Plane p : part.planes()) {
            // Once every point is cut away, later planes are skipped.
            if (cur.isEmpty()) return cur;
            List<float[]> out = new ArrayList<>(cur.size() + 2);
            for (int i = 0; i < cur.size(); i++) {
                float[] a = cur.get(i), b = cur.get((i + 1) % cur.size());
                float da = p.distance(a[0], a[1], a[2]);
                float db = p.distance(b[0], b[1], b[2]);
                // Points on the plane count as inside and are kept.
                if (da <= 0f) out.add(a);
                if ((da <= 0f) != (db <= 0f)) {
                    // The fraction along a to b where the distance reaches zero: da -1, db 3 gives
                    // t 0.25.
                    float t = da / (da - db);
                    float[] c = new float[a.length];
                    // Every component is interpolated, so values stored after x, y and z are
                    // carried along too.
                    for (int k = 0; k < a.length; k++) c[k] = a[k] + (b[k] - a[k]) * t;
                    out.add(c);
                }
            }
            cur = out;
        }
        return cur;
    }

    /**
     * Carries a solid given in block units into a slice's cell space, where cell coordinate
     * {@code c} sits at {@code e + c * s} in the block (e the inset, s the cell size per axis).
     */
    public static Solid cells(Solid solid, float eSide, float eTray, float eSideZ,
                              float sx, float sy, float sz) {
        Convex[] parts = new Convex[solid.parts().length];
        for (int i = 0; i < parts.length; i++) {
            Plane[] in = solid.parts()[i].planes();
            Plane[] out = new Plane[in.length];
            for (int k = 0; k < in.length; k++) {
                Plane p = in[k];
                // Putting p = e + s*c into n . p <= d gives (n*s) . c <= d - n . e; with nx 1, d
                // 1, eSide 0.25 and sx 0.5 this is 0.5x <= 0.75.
                out[k] = new Plane(p.nx() * sx, p.ny() * sy, p.nz() * sz,
                        p.d() - (p.nx() * eSide + p.ny() * eTray + p.nz() * eSideZ));
            }
            parts[i] = new Convex(out);
        }
        return new Solid(parts);
    }
}
