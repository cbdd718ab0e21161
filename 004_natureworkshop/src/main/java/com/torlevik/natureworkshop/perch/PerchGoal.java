package com.torlevik.natureworkshop.perch;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1314;
import net.minecraft.class_1321;
import net.minecraft.class_1335;
import net.minecraft.class_1352;
import net.minecraft.class_1407;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_7923;

/**
 * Flies a mob to a perch spot that accepts its kind, lets it sit there for the spot's stay time,
 * and sends it off again afterwards.
 */
public class PerchGoal extends class_1352 {
    private final class_1314 mob;
    private class_2338 perch;
    private int travelled;
    private int sitLeft;
    private int stuck;
    private int restUntil;
    private int rest = 30;
    private boolean sitting;
    private boolean over;
    private class_243 entry;
    private double best;

    /**
     * Both flag sets go in together, so any other goal using either set conflicts with this one.
     */
    public PerchGoal(class_1314 mob) {
        this.mob = mob;
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18407));
    }

    @Override
    public boolean method_6264() {
        // These checks repeat in method_6266, so a mob that cannot start here also lets go while
        // perched.
        if (mob.method_5765() || mob.method_5782() || mob.method_5934() || mob.field_6235 > 0) {
            return false;
        }
        if (mob instanceof class_1321 t && (t.method_24345() || t.method_6181())) {
            return false;
        }
        // Two gates: a rest time set by method_6270, then a random roll that passes only when the
        // pick is 0.
        if (mob.field_6012 < restUntil || mob.method_6051().method_43048(method_38848(160)) != 0) {
            return false;
        }
        if (!PerchSpots.anyFor(mob.method_37908(), mob, false)) {
            return false;
        }
        // Claiming happens only after anyFor passes, so a level with no matching spot never
        // creates a claim map.
        perch = PerchSpots.claimNear(mob.method_37908(), mob, false);
        return perch != null;
    }

    @Override
    public boolean method_6266() {
        PerchSpots.Spot spot = perch == null ? null : PerchSpots.spot(mob.method_37908(), perch);
        // Let go once the spot is gone or no longer accepts this kind of mob.
        if (spot == null || !spot.who()
                .contains(class_7923.field_41177.method_10221(mob.method_5864()))) {
            return false;
        }
        if (mob.field_6235 > 0 || mob.method_5934() || mob.method_5765()) {
            return false;
        }
        // A shooed spot is off-limits for now.
        if (PerchSpots.shooed(mob.method_37908(), perch)) {
            return false;
        }
        // Sitting lasts while sitLeft is positive. Flying there gives up after 500 ticks in total
        // or 140 ticks without progress.
        return sitting ? sitLeft > 0 : travelled < 500 && stuck < 140;
    }

    @Override
    public void method_6269() {
        travelled = 0;
        stuck = 0;
        sitting = false;
        over = false;
        // Starting at MAX_VALUE makes the first distance reading count as progress.
        best = Double.MAX_VALUE;
        flying(mob, true);
        entry = entry();
        mob.method_5942().method_6337(entry.field_1352, entry.field_1351, entry.field_1350, 1.0);
    }

    @Override
    public boolean method_38846() {
        return true;
    }

    @Override
    public void method_6268() {
        class_243 seat = seat();
        if (sitting) {
            sitLeft--;
            PerchSpots.Spot now = PerchSpots.spot(mob.method_37908(), perch);
            // A finite maximum on the spot can cut the remaining sit short.
            if (now != null && now.stayMax() < 99999) {
                // A stayMax of 10 caps sitLeft at 200 ticks even if the roll gave more.
                sitLeft = Math.min(sitLeft, now.stayMax() * 20);
            }
            // An unlimited minimum keeps the mob seated.
            if (now != null && now.stayMin() >= 99999) {
                sitLeft = Math.max(sitLeft, 20);
            }
            hold(mob);
            // Put the mob back on the seat if it drifted off.
            if (mob.method_19538().method_1025(seat) > 0.02) {
                mob.method_33574(seat);
            }
            // Horizontal speed is zeroed and only a downward vertical speed is kept, so the mob
            // cannot rise off the seat.
            mob.method_18800(0, Math.min(0, mob.method_18798().field_1351), 0);
            if (mob.method_6051().method_43048(50) == 0) {
                mob.method_5988().method_20248(seat.field_1352 + mob.method_6051().method_43059() * 4.0,
                        seat.field_1351 + mob.method_6051().method_43059(),
                        seat.field_1350 + mob.method_6051().method_43059() * 4.0);
            }
            return;
        }
        travelled++;
        double far = mob.method_19538().method_1025(seat);
        // Read as squared distances, 0.49, 0.36, 6.25 and 9.0 mean 0.7, 0.6, 2.5 and 3 blocks.
        if (far < 0.48999999999999994 && over) {
            // Arrived at the seat from above: sit down.
            sitting = true;
            PerchSpots.Spot spot = PerchSpots.spot(mob.method_37908(), perch);
            int min = spot == null ? 60 : spot.stayMin();
            int max = spot == null ? 180 : spot.stayMax();
            // 99999 means unlimited; an unlimited maximum with a finite minimum rolls up to 1200 seconds.
            if (max >= 99999 && min >= 99999) {
                // sitLeft is never reset in method_6269; it is always set here before sitting
                // becomes true.
                sitLeft = Integer.MAX_VALUE;
            } else if (max >= 99999) {
                sitLeft = 20 * (min + mob
                        .method_6051().method_43048(Math.max(1, 1200 - min + 1)));
            } else {
                // With min 10 and max 30 this gives 20 * (10 + 0..20) = 200..600 ticks. A min
                // above 1200 with an unlimited max sits exactly min seconds.
                sitLeft = 20 * (min + mob.method_6051().method_43048(Math.max(1, max - min + 1)));
            }
            rest = spot == null ? 30 : spot.rest();
            mob.method_5942().method_6340();
            flying(mob, false);
            hold(mob);
            mob.method_33574(seat);
            mob.method_18799(class_243.field_1353);
            return;
        }
        boolean was = over;
        if (!over && mob.method_19538().method_1025(entry) < 0.36) {
            over = true;
        }
        if (over && far > 6.25) {
            over = false;
        }
        // The target switches between entry and seat, so progress toward the old one would be
        // misleading.
        if (was != over) {
            best = Double.MAX_VALUE; // a new leg: restart progress tracking
        }
        class_243 aim = over ? seat : entry;
        // Just below and beside the perch: aim outward first instead of flying up into it from underneath.
        double dx = mob.method_23317() - seat.field_1352;
        double dz = mob.method_23321() - seat.field_1350;
        double side = Math.sqrt(dx * dx + dz * dz);
        if (!over && mob.method_23318() < seat.field_1351 - 0.1 && side < 1.1) {
            if (side < 0.05) { // right under the seat: pick a random direction
                dx = mob.method_6051().method_43059();
                dz = mob.method_6051().method_43059();
                // The floor of 0.01 keeps the division below finite if both picks are 0.
                side = Math.max(0.01, Math.sqrt(dx * dx + dz * dz));
            }
            aim = new class_243(seat.field_1352 + dx / side * 1.6, mob.method_23318() + 0.3,
                    seat.field_1350 + dz / side * 1.6);
        }
        // Count ticks without progress toward the current target.
        double left = mob.method_19538().method_1025(over ? seat : entry);
        if (left < best - 0.05) {
            best = left;
            stuck = 0;
        } else {
            stuck++;
        }
        boolean pathed = mob.method_5942() instanceof class_1407
                && !mob.method_5942().method_6357();
        double near = mob.method_19538().method_1025(aim);
        // Far from the entry with a running path: let the navigation carry the mob; otherwise steer directly.
        if (near >= 9.0 && pathed && aim == entry) {
            if (travelled % 40 == 0) {
                mob.method_5942().method_6337(entry.field_1352, entry.field_1351, entry.field_1350, 1.0);
            }
        } else {
            mob.method_5962().method_6239(aim.field_1352,
                    aim.field_1351 + (over && far < 2.0 ? 0.05 : 0.0), aim.field_1350, 1.0);
            if (!pathed && near >= 9.0 && travelled % 20 == 0) {
                mob.method_5942().method_6337(aim.field_1352, aim.field_1351, aim.field_1350, 1.0);
            }
        }
    }

    private class_243 entry() {
        class_243 seat = seat();
        // Approach points above and beside the seat; the first one the mob fits at wins.
        class_243[] tries = {seat.method_1031(0, 1.1, 0), seat.method_1031(1.2, 0.5, 0),
                seat.method_1031(-1.2, 0.5, 0), seat.method_1031(0, 0.5, 1.2), seat.method_1031(0, 0.5, -1.2)};
        for (class_243 at : tries) {
            if (mob.method_37908().method_8587(mob, mob.method_18377(mob.method_18376()).method_30757(at))) {
                return at;
            }
        }
        // If the mob fits at none of them, the point above the seat is used anyway.
        return tries[0];
    }

    @Override
    public void method_6270() {
        if (perch != null) {
            // release frees the spot only if this mob still holds the claim.
            PerchSpots.release(mob.method_37908(), perch, mob.method_5667());
        }
        mob.method_5942().method_6340();
        if (sitting) {
            flying(mob, true);
            // Rest for about the spot's rest time before perching again.
            restUntil = mob.field_6012 + 20 * rest
                    + mob.method_6051().method_43048(20 * Math.max(1, rest / 4) + 1);
            // Must run before perch is cleared: flyOff returns at once when perch is null.
            flyOff();
        } else {
            // A failed or cancelled approach waits a fixed 100 ticks before trying again.
            restUntil = mob.field_6012 + 100;
        }
        perch = null;
        sitting = false;
    }

    private void flyOff() {
        if (perch == null) {
            return;
        }
        double a = mob.method_6051().method_43058() * Math.PI * 2.0;
        // Flies to a random point 6 to 10 blocks out and 1.5 to 3.5 blocks above the seat; steers
        // directly if no path is made.
        double d = 6.0 + mob.method_6051().method_43058() * 4.0;
        class_243 seat = seat();
        class_243 to =
                new class_243(seat.field_1352 + Math.cos(a) * d,
                        seat.field_1351 + 1.5 + mob.method_6051().method_43058() * 2,
                        seat.field_1350 + Math.sin(a) * d);
        mob.method_18799(mob.method_18798().method_1031(0, 0.25, 0));
        if (!mob.method_5942().method_6337(to.field_1352, to.field_1351, to.field_1350, 1.0)) {
            mob.method_5962().method_6239(to.field_1352, to.field_1351, to.field_1350, 1.0);
        }
    }

    private class_243 seat() {
        // Seat height 0.625 must match the occupancy box in PerchSpots.claimNear.
        return new class_243(perch.method_10263() + 0.5, perch.method_10264() + 0.625, perch.method_10260() + 0.5);
    }

    // The move control's enum state field, found by reflection.
    private static Field operation;

    /** Puts the move control into its first (idle) state and keeps the mob still on the seat. */
    private static void hold(class_1314 mob) {
        try {
            if (operation == null) {
                for (Field f : class_1335.class.getDeclaredFields()) {
                    // The loop keeps the last matching field. If none is found, the search repeats
                    // on every call.
                    if (f.getType().isEnum() && f.getType().getDeclaringClass() == class_1335.class) {
                        f.setAccessible(true);
                        operation = f;
                    }
                }
            }
            if (operation != null) {
                // The first constant of that enum is assumed to be the idle state.
                operation.set(mob.method_5962(), operation.getType().getEnumConstants()[0]);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Leave the move control as it is.
        }
        mob.method_5875(false);
        mob.method_24830(true);
    }

    // setFlying lookups cached per mob class; NONE marks classes without one.
    private static final Map<Class<?>, Method> FLYING = new ConcurrentHashMap<>();
    private static final Method NONE;

    static {
        try {
            // A sentinel is needed because ConcurrentHashMap cannot hold null values; a null
            // result would not be cached and the lookup would run again each time.
            NONE = Object.class.getMethod("hashCode");
        } catch (NoSuchMethodException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
    
    /** Set the flight flag if the mob has one; no-op otherwise. */
    static void flying(class_1314 mob, boolean value) {
        Method set = FLYING.computeIfAbsent(mob.getClass(), c -> {
            try {
                // getMethod finds only public methods, inherited ones included.
                return c.getMethod("setFlying", boolean.class);
            } catch (NoSuchMethodException none) {
                return NONE;
            }
        });
        if (set == NONE) {
            return;
        }
        try {
            set.invoke(mob, value);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // The mob keeps its current flight state.
        }
    }

    /** Whether the mob's class has a setFlying(boolean) method. */
    static boolean saysFlying(class_1314 mob) {
        return FLYING.computeIfAbsent(mob.getClass(), c -> {
            try {
                return c.getMethod("setFlying", boolean.class);
            } catch (NoSuchMethodException none) {
                return NONE;
            }
        }) != NONE;
    }
}
