// Stand-in for Minecraft's Camera (not served here): the view position and orientation (joml), set by the host from the player's eyes.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0, 0, -1);
    private final Vector3f up = new Vector3f(0, 1, 0);
    private final Vector3f left = new Vector3f(-1, 0, 0);

    /** Places the camera at a position looking along yaw/pitch in degrees (Minecraft's conventions). */
    public void setPosition(Vec3 position, float yRot, float xRot) {
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - yRot * (float) (Math.PI / 180.0), -xRot * (float) (Math.PI / 180.0), 0);
        forwards.set(0, 0, -1).rotate(rotation);
        up.set(0, 1, 0).rotate(rotation);
        left.set(-1, 0, 0).rotate(rotation);
    }

    public Vec3 position() { return position; }
    public Vec3 getPosition() { return position; }
    public float xRot() { return xRot; }
    public float yRot() { return yRot; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public Quaternionf rotation() { return rotation; }
    public Vector3f forwardVector() { return forwards; }
    public Vector3f upVector() { return up; }
    public Vector3f leftVector() { return left; }
    /**
     * Always true here; Minecraft's camera reports true only once it has been set up.
     */
    public boolean isInitialized() { return true; }
}
