// Stand-in for Minecraft's BlockModelRotation (not served here): a model rotation by quarter turns about X and Y.
package net.minecraft.client.renderer.block.dispatch;

import org.joml.Matrix4f;

public enum BlockModelRotation {
    IDENTITY(0, 0), X0_Y90(0, 90), X0_Y180(0, 180), X0_Y270(0, 270),
    X90_Y0(90, 0), X180_Y0(180, 0), X270_Y0(270, 0);

    private final int x;
    private final int y;

    BlockModelRotation(int x, int y) { this.x = x; this.y = y; }

    public Matrix4f transformation() {
        return new Matrix4f().translate(0.5F, 0.5F, 0.5F)
                .rotateY((float) Math.toRadians(-y)).rotateX((float) Math.toRadians(-x))
                .translate(-0.5F, -0.5F, -0.5F);
    }
}
