// Stand-in for Minecraft's WalkAnimationState (not served here): the limb-swing speed and position of a walking entity.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;
    private float positionScale = 1.0F;

    public void setSpeed(float speed) { this.speed = speed; }

    /** Eases the speed towards {@code target} and advances the position by it. */
    public void update(float target, float factor, float positionScale) {
        speedOld = speed;
        speed += (target - speed) * factor;
        position += speed;
        this.positionScale = positionScale;
    }

    public void stop() {
        speedOld = 0;
        speed = 0;
        position = 0;
    }

    public float speed() { return speed; }
    public float speed(float partialTick) { return speedOld + (speed - speedOld) * partialTick; }
    public float position() { return position * positionScale; }
    public float position(float partialTick) { return (position - speed * (1.0F - partialTick)) * positionScale; }
    public boolean isMoving() { return speed > 1.0E-5F; }
}
