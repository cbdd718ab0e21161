/*
 * Wakes sleeping instances of a reflectively loaded Prehistoric class whose aiActivityType is
 * DIURNAL or NO_SLEEP, unless their sleep system's sleepForced flag is set. The static block
 * resolves the class, fields, data accessor and methods once. reconcile then uses them on each
 * call and leaves the entity untouched when the class is absent or any reflective step throws.
 */
package com.torlevik.terrariums.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Entity;

/**
 * Soft bridge for Fossil's SleepSystem. A sleeping Prehistoric whose AI activity type is
 * DIURNAL or NO_SLEEP is woken, unless its sleep was forced. Reflection keeps the mod
 * optional.
 */
public final class FossilSleepCompat {

    /**
     * A failed lookup nulls all of these together, so PREHISTORIC being null is the single
     * availability check; SLEEP_FORCED alone may be null while the rest resolved.
     */
    private static final Class<?> PREHISTORIC;
    private static final Field SLEEP_SYSTEM, SLEEP_FORCED;
    private static final EntityDataAccessor<Boolean> SLEEPING;
    private static final Method AI_ACTIVITY_TYPE, SET_SLEEPING;

    static {
        Class<?> prehistoric = null;
        Field sleepSystem = null, sleepForced = null;
        EntityDataAccessor<Boolean> sleeping = null;
        Method activity = null, setSleeping = null;
        try {
            prehistoric = Class.forName("com.github.teamfossilsarcheology.fossil.entity.prehistoric.base.Prehistoric");
            Class<?> sleepClass = Class.forName("com.github.teamfossilsarcheology.fossil.entity.prehistoric.system.SleepSystem");
            sleepSystem = prehistoric.getField("sleepSystem");
            Field sleepingField = prehistoric.getField("SLEEPING");
            // SLEEPING is a static field, so it is read with a null receiver; the cast to a
            // Boolean accessor is unchecked.
            sleeping = (EntityDataAccessor<Boolean>) sleepingField.get(null);
            activity = prehistoric.getMethod("aiActivityType");
            setSleeping = sleepClass.getMethod("setSleeping", boolean.class);
            // sleepForced gets its own try so a missing field does not disable the whole bridge;
            // setAccessible is needed because getDeclaredField can return a non-public field.
            try {
                sleepForced = sleepClass.getDeclaredField("sleepForced");
                sleepForced.setAccessible(true);
            } catch (Throwable ignored) {
                // Without the field, sleep is treated as not forced.
                sleepForced = null;
            }
        } catch (Throwable ignored) {
            // Everything is reset so a lookup that failed partway leaves no half-resolved handles.
            prehistoric = null;
            sleepSystem = null;
            sleepForced = null;
            sleeping = null;
            activity = null;
            setSleeping = null;
        }
        PREHISTORIC = prehistoric;
        SLEEP_SYSTEM = sleepSystem;
        SLEEP_FORCED = sleepForced;
        SLEEPING = sleeping;
        AI_ACTIVITY_TYPE = activity;
        SET_SLEEPING = setSleeping;
    }

    private FossilSleepCompat() {}

    /** Wakes a sleeping Prehistoric whose activity type is awake, unless its sleep was forced. */
    public static void reconcile(Entity entity) {
        if (PREHISTORIC == null || !PREHISTORIC.isInstance(entity)) return;
        // Reads the synced sleeping flag first, so awake entities return before any reflective
        // call.
        if (!entity.getEntityData().get(SLEEPING)) return;
        try {
            Object sleepSystem = SLEEP_SYSTEM.get(entity);
            // With the field unresolved this is false, so sleep counts as not forced.
            boolean forcedIndoor = SLEEP_FORCED != null && SLEEP_FORCED.getBoolean(sleepSystem);
            Object activity = AI_ACTIVITY_TYPE.invoke(entity);
            // A non-enum or null activity gives an empty name, which matches neither value, so the
            // entity stays asleep.
            String name = activity instanceof Enum<?> e ? e.name() : "";
            boolean sourceIsAwakeAtSnapshotTime = name.equals("DIURNAL") || name.equals("NO_SLEEP");

            // Only ever wakes the entity; nothing here puts one to sleep.
            if (!forcedIndoor && sourceIsAwakeAtSnapshotTime) {
                SET_SLEEPING.invoke(sleepSystem, false);
            }
        } catch (Throwable ignored) {
            // Reflection failures are ignored.
        }
    }

}
