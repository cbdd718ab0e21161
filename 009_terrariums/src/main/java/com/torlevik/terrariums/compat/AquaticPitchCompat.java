package com.torlevik.terrariums.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;

/**
 * Soft bridge for the Alex's Mobs giant squid, whose pitch uses the reversed sign of
 * vanilla's pitch. {@link #apply} sets both the current and the previous squid pitch to
 * the negated vanilla pitch, so interpolation sees no extra step, and returns the pair
 * needed to undo it with {@link #restore}. A no-op without the mod.
 */
public final class AquaticPitchCompat {

    /**
     * Either all four resolve or all stay null. A missing class or member leaves the bridge fully
     * off, never half set up.
     */
    private static final Class<?> ALEX_GIANT_SQUID;
    private static final Method GET_SQUID_PITCH;
    private static final Method SET_SQUID_PITCH;
    private static final Field PREVIOUS_SQUID_PITCH;

    static {
        Class<?> squid = null;
        Method getPitch = null, setPitch = null;
        Field previousPitch = null;
        try {
            squid = Class.forName("com.github.alexthe666.alexsmobs.entity.EntityGiantSquid");
            getPitch = squid.getMethod("getSquidPitch");
            setPitch = squid.getMethod("setSquidPitch", float.class);
            previousPitch = squid.getField("prevSquidPitch");
        } catch (Throwable ignored) {
            squid = null;
            getPitch = null; setPitch = null;
            previousPitch = null;
        }
        ALEX_GIANT_SQUID = squid;
        GET_SQUID_PITCH = getPitch;
        SET_SQUID_PITCH = setPitch;
        PREVIOUS_SQUID_PITCH = previousPitch;
    }

    private AquaticPitchCompat() {}

    public static final class State {
        private final float current;
        private final float previous;

        private State(float current, float previous) {
            this.current = current;
            this.previous = previous;
        }
    }

    /** Applies the reversed convention and returns the exact pair needed to unwind it. */
    public static State apply(Entity entity, float minecraftPitch) {
        // Returns null for non-squids, without the mod, or on any reflection failure; restore
        // treats null as nothing to undo.
        if (ALEX_GIANT_SQUID != null && ALEX_GIANT_SQUID.isInstance(entity)) {
            try {
                // Both old values are read before either write, so State holds the pre-apply pair.
                float current = ((Number) GET_SQUID_PITCH.invoke(entity)).floatValue();
                float previous = PREVIOUS_SQUID_PITCH.getFloat(entity);
                float squidPitch = -minecraftPitch;
                SET_SQUID_PITCH.invoke(entity, squidPitch);
                // Previous is set to the same value so interpolation between previous and current
                // adds no step.
                PREVIOUS_SQUID_PITCH.setFloat(entity, squidPitch);
                return new State(current, previous);
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Expects the State that apply returned for this same entity. A non-null State only exists
     * when reflection resolved, so the handles are set.
     */
    public static void restore(Entity entity, State state) {
        if (state == null) return;
        try {
            SET_SQUID_PITCH.invoke(entity, state.current);
            PREVIOUS_SQUID_PITCH.setFloat(entity, state.previous);
        } catch (Throwable ignored) {}
    }
}
