// Stand-in for Minecraft's PathNavigation (not served here): no real pathfinding; a move order goes straight to the mob's MoveControl.
package net.minecraft.world.entity.ai.navigation;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable protected BlockPos targetPos;
    protected double speedModifier;
    private boolean moving;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        targetPos = BlockPos.containing(x, y, z);
        speedModifier = speed;
        moving = true;
        mob.getMoveControl().setWantedPosition(x, y, z, speed);
        // Always true here, while Minecraft returns false when it finds no path to the point.
        return true;
    }

    public boolean moveTo(double x, double y, double z, int accuracy, double speed) { return moveTo(x, y, z, speed); }
    public boolean moveTo(Entity target, double speed) { return moveTo(target.getX(), target.getY(), target.getZ(), speed); }

    /** The navigation is done once the move control has arrived (or it was stopped). */
    public boolean isDone() {
        if (moving && !mob.getMoveControl().hasWanted()) moving = false;
        return !moving;
    }

    public boolean isInProgress() { return !isDone(); }

    public void stop() {
        moving = false;
        targetPos = null;
    }

    @Nullable public BlockPos getTargetPos() { return targetPos; }
    public void setSpeedModifier(double speed) { speedModifier = speed; }
    public boolean isStableDestination(BlockPos pos) { return true; }
    /**
     * The flag is dropped, so canFloat gives false whatever was set, while Minecraft reports the
     * value set.
     */
    public void setCanFloat(boolean canFloat) { }
    public boolean canFloat() { return false; }
    public void recomputePath() { }
    public void tick() { isDone(); }
}
