// Stand-in for Minecraft's ProjectileUtil (not served here): finds the nearest entity a ray passes through.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** The entity in {@code area} (other than the shooter) whose box the segment from..to crosses nearest to {@code from}. */
    @Nullable
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter,
                                                     double maxDistSqr) {
        double best = maxDistSqr;
        Entity hit = null;
        Vec3 at = null;
        for (Entity e : shooter.level().getEntities(shooter, area, filter)) {
            AABB box = e.getBoundingBox().inflate(e.getPickRadius());
            Optional<Vec3> clip = box.clip(from, to);
            if (box.contains(from)) {
                if (best >= 0) { hit = e; at = clip.orElse(from); best = 0; }
            } else if (clip.isPresent()) {
                double d = from.distanceToSqr(clip.get());
                // No special case for entities sharing the shooter's root vehicle, unlike
                // Minecraft.
                if (d < best || best == 0 && hit == null) { hit = e; at = clip.get(); best = d; }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, at);
    }
}
