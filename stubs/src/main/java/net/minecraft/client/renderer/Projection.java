// Stand-in for Minecraft's Projection (not served here): an orthographic or perspective projection's settings and matrix.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;

public class Projection {
    private final Matrix4f matrix = new Matrix4f();

    public void setupOrtho(float near, float far, int width, int height, boolean invertY) {
        matrix.setOrtho(0, width, invertY ? height : 0, invertY ? 0 : height, near, far);
    }

    public void setupPerspective(float near, float far, float fov, float width, float height) {
        matrix.setPerspective((float) Math.toRadians(fov), width / height, near, far);
    }

    public Matrix4f getMatrix(Matrix4f out) { return out.set(matrix); }
}
