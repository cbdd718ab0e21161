/*
 * Resolves GeckoLib's animatable, cache, manager and controller methods once in the static
 * initializer and keeps them in static fields, then serves two reads from them. Each public read
 * first goes through handles, then managerFor walks from the entity to its instance cache and to
 * the manager for the entity's numeric id, and the read continues into that manager's controller
 * map. Every reflective failure becomes NaN or null instead of an exception, so callers must check
 * for those values.
 */
package com.torlevik.terrariums.compat;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.world.entity.Entity;

/** Reflective, soft GeckoLib bridge that reads an animatable entity's
 *  animation clock and controller state.
 *  Covers GeckoLib 4 (software.bernie.geckolib.core packages) and 5
 *  (com.geckolib packages); collapses to no-ops when GeckoLib is absent. */
public final class GeckoLibSync {
    /**
     * True only when every lookup for one package root succeeded. The other static fields may
     * still hold values from a root that failed partway, so every read is gated on this flag.
     */
    private static final boolean AVAILABLE;
    private static Class<?> animatableIface;
    private static Method getCache;
    private static Method getManagerForId;
    private static Method getControllers;
    /**
     * animationClock tests this field first, so a non-null value selects the single per-manager
     * clock over the per-controller time.
     */
    private static Method getLastUpdateTime;    // GL4: double
    private static Method getControllerTime;    // GL5: double (per controller)
    private static Method getCurrentAnimation;
    private static Method getControllerName;
    private static Method getAnimationState;

    private GeckoLibSync() {}

    static {
        boolean ok = false;
        // The com.geckolib root is tried first. The first root whose lookups all succeed wins.
        String[] roots = {"com.geckolib.", "software.bernie.geckolib.core."};
        for (String root : roots) {
            // The root is chosen by prefix: "com.geckolib." starts with "com.", and the
            // software.bernie root does not.
            boolean gl5 = root.startsWith("com.");
            try {
                animatableIface = Class.forName(root + "animatable.GeoAnimatable");
                getCache = animatableIface.getMethod("getAnimatableInstanceCache");
                Class<?> cache = Class.forName(root + "animatable.instance.AnimatableInstanceCache");
                getManagerForId = cache.getMethod("getManagerForId", long.class);
                // The manager class sits in a different subpackage under each root.
                Class<?> mgr = Class.forName(root + (gl5
                        ? "animatable.manager.AnimatableManager"
                        : "animation.AnimatableManager"));
                getControllers = mgr.getMethod("getAnimationControllers");
                Class<?> ctrl = Class.forName(root + "animation.AnimationController");
                if (gl5) {
                    getControllerTime = ctrl.getMethod("getCurrentAnimationTime");
                    getCurrentAnimation = ctrl.getMethod("getCurrentRawAnimation");
                    getAnimationState = ctrl.getMethod("getPlayState");
                } else {
                    getLastUpdateTime = mgr.getMethod("getLastUpdateTime");
                    getCurrentAnimation = ctrl.getMethod("getCurrentAnimation");
                    getAnimationState = ctrl.getMethod("getAnimationState");
                }
                getControllerName = ctrl.getMethod("getName");
                ok = true;
                LogUtils.getLogger().info(
                        "Terrariums: GeckoLib {} animation bridge active", gl5 ? "5" : "4");
                // Any throw before this point skips ok = true and falls through to the next root.
                break;
            } catch (Throwable ignored) {
            }
        }
        // The final flag can only be assigned once, so it is set after the loop.
        AVAILABLE = ok;
    }

    /**
     * AVAILABLE is checked first so that isInstance is reached only after a root fully resolved.
     */
    public static boolean handles(Entity entity) {
        return AVAILABLE && animatableIface.isInstance(entity);
    }

    /** GeckoLib's current animation timeline position, or NaN. */
    public static double animationClock(Entity entity) {
        Object manager = managerFor(entity);
        if (manager == null) {
            return Double.NaN;
        }
        try {
            // Without a manager-wide clock, the time comes from whichever controller the map
            // yields first, so the result follows the map's iteration order.
            if (getLastUpdateTime != null) {
                // The cast unboxes a Double. Any other return type throws ClassCastException,
                // which the catch below turns into NaN.
                return (double) getLastUpdateTime.invoke(manager);
            }
            Map controllers = (Map) getControllers.invoke(manager);
            if (controllers == null || controllers.isEmpty()) {
                return Double.NaN;
            }
            return (double) getControllerTime.invoke(controllers.values().iterator().next());
        } catch (Throwable ignored) {
            return Double.NaN;
        }
    }

    /** Short snapshot of the controllers' play state ("name:anim/S" per
     *  controller). Null when unavailable. */
    public static String currentAnimation(Entity entity) {
        Object manager = managerFor(entity);
        if (manager == null) {
            return null;
        }
        try {
            Map controllers = (Map) getControllers.invoke(manager);
            if (controllers == null || controllers.isEmpty()) {
                // "none" separates an animatable that has no controllers from null, which means
                // there is no manager or a call failed.
                return "none";
            }
            // Each controller adds "name:anim", then "/S" when it has a state, joined by '+'. For
            // example, a controller main whose animation text contains name=walk and whose state
            // prints as Stopped, followed by head with no animation and a null state, gives
            // "main:walk/S+head:-".
            StringBuilder out = new StringBuilder();
            for (Object controller : controllers.values()) {
                Object anim = getCurrentAnimation.invoke(controller);
                if (out.length() > 0) {
                    out.append('+');
                }
                out.append(getControllerName.invoke(controller)).append(':');
                out.append(anim == null ? "-" : shortName(anim.toString()));
                Object state = getAnimationState.invoke(controller);
                if (state != null) {
                    out.append('/').append(shortState(state.toString()));
                }
                // The check runs after a whole entry is appended, so the text can pass 60
                // characters by one controller's entry before the loop stops.
                if (out.length() > 60) {
                    break;
                }
            }
            return out.toString();
        } catch (Throwable ignored) {
            // A failure partway through the loop discards the partial text.
            return null;
        }
    }

    /**
     * The entity id is widened to long to match getManagerForId(long).
     */
    private static Object managerFor(Entity entity) {
        if (!handles(entity)) {
            return null;
        }
        try {
            Object cache = getCache.invoke(entity);
            if (cache == null) {
                return null;
            }
            return getManagerForId.invoke(cache, (long) entity.getId());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The state's text is cut to its first character, and an empty string gives "?".
     */
    private static String shortState(String raw) {
        // "ContinueTransition" -> "C", "Stopped" -> "S"
        return raw.isEmpty() ? "?" : raw.substring(0, 1);
    }

    /** Extract the readable animation name after "name=" in an animation's
     *  toString, capped at 24 characters. */
    private static String shortName(String raw) {
        // For the text "Anim[name=walk_cycle, loop=true]", the comma after "name=" ends the name,
        // giving "walk_cycle". Names are cut at 24 characters, because nameAt + 29 is 5 characters
        // for "name=" plus 24.
        int nameAt = raw.indexOf("name=");
        if (nameAt < 0) {
            return raw.length() > 24 ? raw.substring(0, 24) : raw;
        }
        int nameEnd = raw.indexOf(',', nameAt);
        if (nameEnd < 0) {
            nameEnd = raw.length();
        }
        return raw.substring(nameAt + 5, Math.min(nameEnd, nameAt + 29));
    }
}
