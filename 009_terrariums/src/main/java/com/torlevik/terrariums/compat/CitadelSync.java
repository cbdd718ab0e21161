package com.torlevik.terrariums.compat;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/**
 * Soft bridge for Citadel's {@code IAnimatedEntity}. The current animation is addressed
 * by its index in the entity's {@code getAnimations()} array; the dummy switches
 * animation only when the shipped one differs and otherwise only corrects tick drift.
 */
public final class CitadelSync {

    /**
     * True only when every member resolved. When false, some handles may still be set, so every
     * entry point checks AVAILABLE first.
     */
    private static final boolean AVAILABLE;
    private static Class<?> animatedIface;
    private static Method getAnimation, setAnimation, getAnimations;
    private static Method getAnimationTick, setAnimationTick;
    private static Object noAnimation;
    /**
     * The two tolerances differ: a tick lagging by more than DRIFT_SLACK is pulled forward, but
     * one running ahead is tolerated up to RESTART_GAP.
     */
    private static final int RESTART_GAP = 10;
    private static final int DRIFT_SLACK = 3;

    static {
        boolean ok = false;
        try {
            animatedIface = Class.forName("com.github.alexthe666.citadel.animation.IAnimatedEntity");
            Class<?> animation = Class.forName("com.github.alexthe666.citadel.animation.Animation");
            getAnimation = animatedIface.getMethod("getAnimation");
            setAnimation = animatedIface.getMethod("setAnimation", animation);
            getAnimations = animatedIface.getMethod("getAnimations");
            getAnimationTick = animatedIface.getMethod("getAnimationTick");
            setAnimationTick = animatedIface.getMethod("setAnimationTick", int.class);
            Field noAnim = animatedIface.getField("NO_ANIMATION");
            noAnimation = noAnim.get(null);
            ok = true;
        } catch (Throwable ignored) {}
        AVAILABLE = ok;
        LogUtils.getLogger().info("Terrariums: Citadel animation bridge {}", ok ? "active" : "not present");
    }

    private CitadelSync() {}

    /** Host side, once per snapshot: the current animation's index + tick. */
    public static void write(Entity entity, CompoundTag tag) {
        if (!AVAILABLE || !animatedIface.isInstance(entity)) return;
        try {
            Object current = getAnimation.invoke(entity);
            Object[] all = (Object[]) getAnimations.invoke(entity);
            // Stays -1 when there is no animation or it is not in the array. The reader maps -1 to
            // NO_ANIMATION.
            int index = -1;
            if (current != null && all != null) {
                for (int i = 0; i < all.length; i++) {
                    // Matches by identity, not equals.
                    if (all[i] == current) {
                        index = i;
                        break;
                    }
                }
            }
            // CitAnim is written before CitTick. If reading the tick throws, only CitAnim is
            // shipped, and the reader falls back to tick 0.
            tag.putInt("CitAnim", index);
            tag.putInt("CitTick", (Integer) getAnimationTick.invoke(entity));
        } catch (Throwable ignored) {}
    }

    /** The dummy's current animation tick, or {@link Integer#MIN_VALUE} if it has none. */
    public static int animationTick(Entity dummy) {
        if (!AVAILABLE || !animatedIface.isInstance(dummy)) return Integer.MIN_VALUE;
        try {
            return (Integer) getAnimationTick.invoke(dummy);
        } catch (Throwable ignored) {
            return Integer.MIN_VALUE;
        }
    }

    /** Dummy side: adopt animation switches, reconcile tick drift. */
    public static void read(Entity dummy, CompoundTag tag, boolean freshSnapshot, int snapshotAge) {
        if (!AVAILABLE || !tag.contains("CitAnim") || !animatedIface.isInstance(dummy)) return;
        try {
            int index = tag.getIntOr("CitAnim", 0);
            Object[] all = (Object[]) getAnimations.invoke(dummy);
            // A negative or out-of-range index, for example from a dummy with fewer animations,
            // falls back to NO_ANIMATION.
            Object target = (index >= 0 && all != null && index < all.length) ? all[index] : noAnimation;
            if (getAnimation.invoke(dummy) != target) {
                // On a switch, start the new animation at the shipped tick.
                setAnimation.invoke(dummy, target);
                // The switch uses the shipped tick as is, without adding snapshotAge.
                setAnimationTick.invoke(dummy, tag.getIntOr("CitTick", 0));
                return;
            }
            int local = (Integer) getAnimationTick.invoke(dummy);
            // Shipped 20 with age 5 expects 25. A local tick of 21 (4 behind) is reset to 25, 35
            // (10 ahead) is kept, and 36 is reset.
            int expected = tag.getIntOr("CitTick", 0) + snapshotAge;
            // Resync when more than DRIFT_SLACK ticks behind or more than RESTART_GAP ahead.
            if (expected - local > DRIFT_SLACK || local - expected > RESTART_GAP) {
                setAnimationTick.invoke(dummy, expected);
            }
        } catch (Throwable ignored) {}
    }
}
