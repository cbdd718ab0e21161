package com.torlevik.natureworkshop.perch;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.phys.Vec3;

/**
 * Fly to a claimed perch, sit on it for a while, then fly off and rest before perching again.
 */
public class PerchGoal extends Goal {

    private final PathfinderMob mob;
    private BlockPos perch;
    private int travelled;
    private int sitLeft;
    private int stuck;
    private int restUntil;
    /**
     * Rest time in seconds used until a spot is read on sitting down; stop() turns it into the
     * next restUntil.
     */
    private int rest = 30;
    private boolean sitting;
    /** Reached the entry point; now heading down onto the seat. */
    private boolean over;
    /** Clear approach point above or beside the seat. */
    private Vec3 entry;
    /** Closest distance yet to the current target; no progress against it counts as being stuck. */
    private double best;
    /**
     * Caches the setFlying lookup per mob class. ConcurrentHashMap cannot store null, so classes
     * without the method map to NONE instead of being looked up again on every call.
     */
    private static final Map<Class<?>, Method> FLYING = new ConcurrentHashMap<>();
    /** Marker for classes that have no setFlying method. */
    private static final Method NONE;

    static {
        try {
            // Object.hashCode always exists, so this cannot fail. The Method is only compared by
            // identity and never invoked.
            NONE = Object.class.getMethod("hashCode");
        } catch (NoSuchMethodException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public PerchGoal(PathfinderMob mob) {
        this.mob = mob;
        // MOVE and JUMP stop other goals that use these flags from steering the mob while perching
        // runs.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        if (mob.isPassenger() || mob.isVehicle() || mob.isLeashed() || mob.hurtTime > 0) {
            return false;
        }
        // Tamed or sitting pets don't go perching.
        if (mob instanceof TamableAnimal tame && (tame.isOrderedToSit() || tame.isTame())) {
            return false;
        }

        // After the rest period, a random roll per check keeps perching occasional rather than
        // immediate.
        if (mob.tickCount < restUntil || mob.getRandom().nextInt(reducedTickDelay(160)) != 0) {
            return false;
        }
        // A cheap check over every spot's type list before claimNear, which sorts candidates,
        // queries entities and records a claim.
        if (!PerchSpots.anyFor(mob.level(), mob, false)) {
            return false;
        }
        perch = PerchSpots.claimNear(mob.level(), mob, false);
        return perch != null;
    }

    @Override
    public boolean canContinueToUse() {
        PerchSpots.Spot spot = perch == null ? null : PerchSpots.spot(mob.level(), perch);
        // Gives up if the spot was removed or this creature's type was taken off its list.
        if (spot == null || !spot.who().contains(BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()))) {
            return false;
        }
        if (mob.hurtTime > 0 || mob.isLeashed() || mob.isPassenger()) {
            return false;
        }
        // A shooed perch is abandoned right away.
        if (PerchSpots.shooed(mob.level(), perch)) {
            return false;
        }
        // While sitting, only the timer or the checks above end the goal. While travelling, it
        // gives up after 500 ticks or after 140 ticks in a row without progress.
        return sitting ? sitLeft > 0 : travelled < 500 && stuck < 140;
    }

    @Override
    public void start() {
        travelled = 0;
        stuck = 0;
        sitting = false;
        over = false;
        best = Double.MAX_VALUE;
        // Flying is switched on before the first path, so the path is made for a flier.
        flying(mob, true);
        // The entry point is picked once per approach and not recomputed if blocks change later.
        entry = entry();
        mob.getNavigation().moveTo(entry.x, entry.y, entry.z, 1.0);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        Vec3 seat = seat();
        if (sitting) {
            sitLeft--;
            PerchSpots.Spot now = PerchSpots.spot(mob.level(), perch);
            // 99999 or more means no limit. A lowered limit trims time already granted, e.g.
            // stayMax 10 caps sitLeft at 200 ticks.
            if (now != null && now.stayMax() < 99999) {
                sitLeft = Math.min(sitLeft, now.stayMax() * SharedConstants.TICKS_PER_SECOND);
            }
            // With an unlimited minimum, sitLeft never runs out, so only being disturbed ends the
            // stay.
            if (now != null && now.stayMin() >= 99999) {
                sitLeft = Math.max(sitLeft, 20);
            }
            // Reapplied every tick so the move control does not start steering the seated mob
            // again.
            hold(mob);
            // Keep the body pinned to the seat.
            if (mob.position().distanceToSqr(seat) > 0.02) {
                mob.setPos(seat);
            }
            // Upward motion is cleared; downward motion is left as it is.
            mob.setDeltaMovement(0.0, Math.min(0.0, mob.getDeltaMovement().y), 0.0);
            if (mob.getRandom().nextInt(50) == 0) { // now and then glance around
                mob.getLookControl().setLookAt(
                        seat.x + mob.getRandom().nextGaussian() * 4,
                        seat.y + mob.getRandom().nextGaussian(),
                        seat.z + mob.getRandom().nextGaussian() * 4);
            }
            return;
        }

        travelled++;
        double far = mob.position().distanceToSqr(seat);
        // Close to the seat after coming in over it: sit down.
        if (far < 0.7 * 0.7 && over) {
            sitting = true;
            PerchSpots.Spot spot = PerchSpots.spot(mob.level(), perch);
            int min = spot == null ? 60 : spot.stayMin();
            int max = spot == null ? 180 : spot.stayMax();
            // Example: min 60 and max 180 give 20 × (60 + 0..120), so 1200 to 3600 ticks.
            // Math.max(1, …) keeps the bound positive when min is above the upper limit, which
            // then yields exactly min.
            sitLeft = max >= 99999 && min >= 99999
                    ? Integer.MAX_VALUE                                // no limits: stay until disturbed
                    : max >= 99999
                    ? SharedConstants.TICKS_PER_SECOND * (min + mob.getRandom().nextInt(Math.max(1, 1200 - min + 1))) // no upper limit: stayMin up to 1200 seconds
                    : SharedConstants.TICKS_PER_SECOND * (min + mob.getRandom().nextInt(Math.max(1, max - min + 1))); // stayMin to stayMax seconds
            rest = spot == null ? 30 : spot.rest();
            mob.getNavigation().stop();
            flying(mob, false); // stop flying so it stands on the perch
            hold(mob);
            mob.setPos(seat);
            mob.setDeltaMovement(Vec3.ZERO);
            return;
        }

        boolean was = over;
        // 0.36 is 0.6 blocks squared, and 6.25 is 2.5 blocks squared. Drifting away from the seat
        // sends the mob back to the entry point.
        if (!over && mob.position().distanceToSqr(entry) < 0.36) {
            over = true;
        } else if (over && far > 6.25) {
            over = false;
        }
        // best belongs to the old target, so it is reset when the target switches.
        if (was != over) {
            best = Double.MAX_VALUE;
        }

        Vec3 aim = over ? seat : entry;

        // Below the seat and right beside it: move out sideways and up before approaching again.
        double dx = mob.getX() - seat.x, dz = mob.getZ() - seat.z;
        double side = Math.sqrt(dx * dx + dz * dz);
        // Side is at least 0.01 so the division below cannot be by zero when the random direction
        // comes out near zero.
        if (!over && mob.getY() < seat.y - 0.1 && side < 1.1) {
            if (side < 0.05) {
                dx = mob.getRandom().nextGaussian();
                dz = mob.getRandom().nextGaussian();
                side = Math.max(0.01, Math.sqrt(dx * dx + dz * dz));
            }
            aim = new Vec3(seat.x + dx / side * 1.6, mob.getY() + 0.3, seat.z + dz / side * 1.6);
        }

        // Progress is measured against the current target, entry or seat.
        double left = mob.position().distanceToSqr(over ? seat : entry);
        // The 0.05 margin keeps small jitter from counting as progress.
        if (left < best - 0.05) {
            best = left;
            stuck = 0;
        } else {
            stuck++;
        }
        // A running flying path is only followed while far from the entry point; otherwise steer directly.
        boolean pathed = mob.getNavigation() instanceof FlyingPathNavigation && !mob.getNavigation().isDone();
        double near = mob.position().distanceToSqr(aim);
        // Identity comparison: true when aiming at the seat or the sidestep point. Within 3 blocks
        // (9.0 squared) the mob is steered directly.
        if (near < 9.0 || !pathed || aim != entry) {
            // The small lift near the seat makes the mob settle onto it from above.
            mob.getMoveControl().setWantedPosition(aim.x, aim.y + (over && far < 2.0 ? 0.05 : 0.0), aim.z, 1.0);
            if (!pathed && near >= 9.0 && travelled % 20 == 0) {
                // Retry a path now and then while none is running.
                mob.getNavigation().moveTo(aim.x, aim.y, aim.z, 1.0);
            }
        } else if (travelled % 40 == 0) {
            mob.getNavigation().moveTo(entry.x, entry.y, entry.z, 1.0);
        }
    }

    /** A collision-free point to approach from: above the seat if clear, otherwise to one side. */
    private Vec3 entry() {
        Vec3 seat = seat();
        Vec3[] tries = {
                seat.add(0, 1.1, 0), seat.add(1.2, 0.5, 0), seat.add(-1.2, 0.5, 0),
                seat.add(0, 0.5, 1.2), seat.add(0, 0.5, -1.2)
        };
        for (Vec3 at : tries) {
            // The mob's current bounding box is placed at the candidate point and tested against
            // blocks and entities.
            if (mob.level().noCollision(mob, mob.getDimensions(mob.getPose()).makeBoundingBox(at))) {
                return at;
            }
        }
        return tries[0]; // nothing clear: fall back to the point above the seat
    }

    @Override
    public void stop() {
        if (perch != null) {
            // Release frees the claim only if this mob still holds it.
            PerchSpots.release(mob.level(), perch, mob.getUUID());
        }
        mob.getNavigation().stop();
        if (sitting) {
            flying(mob, true);
            // Example: rest 30 gives 600 ticks plus 0..140 (20 × 30/4, rounded down to 7).
            // Math.max keeps the random bound positive for rest below 4.
            restUntil = mob.tickCount + SharedConstants.TICKS_PER_SECOND * rest + mob.getRandom().nextInt(SharedConstants.TICKS_PER_SECOND * Math.max(1, rest / 4) + 1);
            // Must run before perch is cleared, because flyOff does nothing without a perch.
            flyOff();
        } else {
            restUntil = mob.tickCount + 100; // a failed approach is not retried for five seconds
        }
        perch = null;
        sitting = false;
    }

    /** Take off in a random direction, up and away from the perch. */
    private void flyOff() {
        if (perch == null) {
            return;
        }
        double a = mob.getRandom().nextDouble() * Math.PI * 2;
        double d = 6.0 + mob.getRandom().nextDouble() * 4;
        Vec3 seat = seat();
        Vec3 to = new Vec3(seat.x + Math.cos(a) * d, seat.y + 1.5 + mob.getRandom().nextDouble() * 2, seat.z + Math.sin(a) * d);
        mob.setDeltaMovement(mob.getDeltaMovement().add(0, 0.25, 0));
        if (!mob.getNavigation().moveTo(to.x, to.y, to.z, 1.0)) {
            mob.getMoveControl().setWantedPosition(to.x, to.y, to.z, 1.0);
        }
    }

    private Vec3 seat() {
        // The 0.625 height must match the occupancy box in PerchSpots.claimNear.
        return new Vec3(perch.getX() + 0.5, perch.getY() + 0.625, perch.getZ() + 0.5);
    }

    /** MoveControl's operation field, found reflectively and cached. */
    private static Field operation;

    private static void hold(PathfinderMob mob) {
        // Reset the move control's operation to its first enum value so it stops steering.
        try {
            if (operation == null) {
                for (Field f : MoveControl.class.getDeclaredFields()) {
                    // With no break in the loop, the last matching field is kept. Any reflection
                    // failure is swallowed, and gravity and ground state are still set.
                    if (f.getType().isEnum() && f.getType().getDeclaringClass() == MoveControl.class) {
                        f.setAccessible(true);
                        operation = f;
                    }
                }
            }
            if (operation != null) {
                operation.set(mob.getMoveControl(), operation.getType().getEnumConstants()[0]);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        // With gravity on and onGround set, the mob stands on the seat rather than hovering.
        mob.setNoGravity(false);
        mob.setOnGround(true);
    }

    static void flying(PathfinderMob mob, boolean flying) {
        // Calls setFlying on mobs that have it; the lookup is cached per class.
        Method set = FLYING.computeIfAbsent(mob.getClass(), c -> {
            try {
                return c.getMethod("setFlying", boolean.class);
            } catch (NoSuchMethodException none) {
                return NONE;
            }
        });
        if (set == NONE) {
            return;
        }
        try {
            set.invoke(mob, flying);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Shares the cache with flying(), so both agree on which classes count as fliers.
     */
    static boolean saysFlying(PathfinderMob mob) {
        return FLYING.computeIfAbsent(mob.getClass(), c -> {
            try {
                return c.getMethod("setFlying", boolean.class);
            } catch (NoSuchMethodException none) {
                return NONE;
            }
        }) != NONE;
    }
}
