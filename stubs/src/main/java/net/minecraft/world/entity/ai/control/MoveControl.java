// Stand-in for Minecraft's MoveControl (not served here): the position a mob wants to move to and at what speed.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ;
    protected double speedModifier;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public boolean hasWanted() { return operation == Operation.MOVE_TO; }
    public double getSpeedModifier() { return speedModifier; }
    public double getWantedX() { return wantedX; }
    public double getWantedY() { return wantedY; }
    public double getWantedZ() { return wantedZ; }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        if (operation != Operation.JUMPING) operation = Operation.MOVE_TO;
    }

    /**
     * Drops both arguments, and no tick here acts on STRAFE, while Minecraft stores them for its
     * tick.
     */
    public void strafe(double forward, double right) { operation = Operation.STRAFE; }

    /** Steps the mob straight towards the wanted position at its movement speed, by its own move. */
    public void tick() {
        if (operation != Operation.MOVE_TO) return;
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double step = speedModifier * mob.getSpeed();
        if (dist < 1.0E-3 || dist <= step) {
            mob.move(MoverType.SELF, new Vec3(dx, dy, dz));
            operation = Operation.WAIT;
            return;
        }
        // Moves the mob directly, while Minecraft's tick only turns it and sets its speed, leaving
        // the movement to travel.
        mob.move(MoverType.SELF, new Vec3(dx / dist * step, dy / dist * step, dz / dist * step));
        mob.setYRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
    }

    public enum Operation {
        WAIT, MOVE_TO, STRAFE, JUMPING
    }
}
