// Stand-in for NeoForge's BakedNormals (not served here): the four corner normals of a quad, each packed as three signed bytes.
package net.neoforged.neoforge.client.model.quad;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public record BakedNormals(int n0, int n1, int n2, int n3) {
    public static final BakedNormals UNSPECIFIED = new BakedNormals(0, 0, 0, 0);

    public static BakedNormals of(int n0, int n1, int n2, int n3) { return new BakedNormals(n0, n1, n2, n3); }

    public static BakedNormals of(int n) { return new BakedNormals(n, n, n, n); }

    public int normal(int corner) {
        return switch (corner) { case 0 -> n0; case 1 -> n1; case 2 -> n2; default -> n3; };
    }

    public static int pack(float x, float y, float z) {
        return ((int) (x * 127.0F) & 0xFF) | ((int) (y * 127.0F) & 0xFF) << 8 | ((int) (z * 127.0F) & 0xFF) << 16;
    }

    public static int pack(Vector3fc n) { return pack(n.x(), n.y(), n.z()); }

    public static float unpackX(int packed) { return (byte) packed / 127.0F; }
    public static float unpackY(int packed) { return (byte) (packed >> 8) / 127.0F; }
    public static float unpackZ(int packed) { return (byte) (packed >> 16) / 127.0F; }

    /** The packed unit normal of the quad's plane (from its two diagonals). */
    public static int computeQuadNormal(Vector3fc p0, Vector3fc p1, Vector3fc p2, Vector3fc p3) {
        Vector3f a = new Vector3f(p2).sub(p0);
        Vector3f b = new Vector3f(p3).sub(p1);
        Vector3f n = a.cross(b);
        if (n.lengthSquared() > 0) n.normalize();
        return pack(n);
    }
}
