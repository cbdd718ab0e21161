// Stand-in for Minecraft's HitResult (not served here): where a ray hit something.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public double distanceTo(net.minecraft.world.entity.Entity entity) {
        return entity.position().distanceToSqr(location);
    }

    public abstract Type getType();

    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }
}
