/*
 * Stands in for a world-generation level through a dynamic proxy, so generation code can run
 * without touching the real world. Block reads are answered from a synthetic flat ground plus the
 * blocks placed so far, and block writes go into the placed map instead. Heightmap queries report
 * the column just above the ground, and every other call is forwarded to the real server level.
 * Build one with at(), then pass the proxy from level() to the code being run, and read placed
 * afterwards.
 */
package com.torlevik.natureworkshop.tree;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3610;
import net.minecraft.class_5281;

final class CaptureWorld implements InvocationHandler {

    private final class_3218 real;
    private final int groundY;
    private final class_2680 surface, below;
    /**
     * Insertion-ordered, so iteration follows write order; writing the same position again
     * replaces its state but keeps its first slot.
     */
    final Map<class_2338, class_2680> placed = new LinkedHashMap<>();

    private CaptureWorld(class_3218 real, int groundY, class_2680 surface) {
        this.real = real;
        this.groundY = groundY;
        this.surface = surface;
        // Three surface blocks get one substitute state underneath, two others get a second one,
        // and any other surface simply repeats downward.
        this.below = surface.method_27852(class_2246.field_10219) || surface.method_27852(class_2246.field_10402)
                || surface.method_27852(class_2246.field_10520) ? class_2246.field_10566.method_9564()
                : surface.method_27852(class_2246.field_22120) || surface.method_27852(class_2246.field_22113)
                ? class_2246.field_10515.method_9564() : surface;
    }

    /** A capture whose ground surface lies just below {@code baseY}. */
    static CaptureWorld at(class_3218 real, int baseY, class_2680 surface) {
        // For example, baseY 64 puts the surface row at 63, so heightmap queries answer 64.
        return new CaptureWorld(real, baseY - 1, surface);
    }

    class_5281 level() {
        return (class_5281) Proxy.newProxyInstance(
                class_5281.class.getClassLoader(), new Class<?>[] { class_5281.class }, this);
    }

    class_2680 stateAt(class_2338 pos) {
        class_2680 chosen = placed.get(pos);
        // Placed states win. Otherwise, positions above the ground give field_10124's default
        // state, the ground row gives surface, and anything lower gives below.
        if (chosen != null) return chosen;
        if (pos.method_10264() > groundY) return class_2246.field_10124.method_9564();
        return pos.method_10264() == groundY ? surface : below;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Class<?>[] p = method.getParameterTypes();
        Class<?> r = method.getReturnType();
        // Object methods are answered on the proxy itself, so equality and hashing are by identity
        // and never reach the real level.
        if (method.getDeclaringClass() == Object.class) {
            return switch (method.getName()) {
                case "equals" -> proxy == args[0];
                case "hashCode" -> System.identityHashCode(proxy);
                default -> "CaptureWorld[" + real + "]";
            };
        }
        // Block reads and writes are answered from the captured blocks; anything else
        // goes to the real level.
        if (p.length >= 1 && p[0] == class_2338.class) {
            class_2338 pos = ((class_2338) args[0]).method_10062();
            if (p.length == 1 && r == class_2680.class) return stateAt(pos);
            if (p.length == 1 && r == class_3610.class) return stateAt(pos).method_26227();
            // No block entities exist in the capture.
            if (p.length == 1 && r == class_2586.class) return null;
            if (p.length == 2 && p[1] == Predicate.class && r == boolean.class) {
                // The predicate may test a block state or a fluid state; try the block
                // state first and fall back to its fluid state.
                java.util.function.Predicate<Object> test =
                        (java.util.function.Predicate<Object>) args[1];
                class_2680 state = stateAt(pos);
                // A predicate written for fluid states fails its cast on a block state, which is
                // why the fluid state is tried second.
                try { return test.test(state); }
                catch (ClassCastException stale) { return test.test(state.method_26227()); }
            }
            // A boolean method whose second parameter is a state is treated as a block set: it is
            // recorded and always reported as succeeding.
            if (r == boolean.class && p.length >= 2 && p[1] == class_2680.class) {
                placed.put(pos, (class_2680) args[1]);
                return true;
            }
            // A boolean second parameter marks a removal, which is recorded as field_10124's
            // default state.
            if (r == boolean.class && p.length >= 2 && p[1] == boolean.class) {
                placed.put(pos, class_2246.field_10124.method_9564());
                return true;
            }
            // Any other void call keyed by a position is dropped, so it has no effect on the real
            // level.
            if (r == void.class) return null;
        }
        // Heightmap queries report the first column above the ground.
        if (p.length == 3 && p[0] == class_2902.class_2903.class && r == int.class) {
            return groundY + 1;
        }
        if (p.length == 2 && p[0] == class_2902.class_2903.class && p[1] == class_2338.class
                && r == class_2338.class) {
            class_2338 at = (class_2338) args[1];
            return new class_2338(at.method_10263(), groundY + 1, at.method_10260());
        }
        // Default interface methods run against the proxy, so their inner block calls come back
        // through this handler.
        if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
        try {
            return method.invoke(real, args);
        } catch (InvocationTargetException ex) {
            // The target's own exception is rethrown, so callers never see the reflection wrapper.
            throw ex.getCause();
        }
    }
}
