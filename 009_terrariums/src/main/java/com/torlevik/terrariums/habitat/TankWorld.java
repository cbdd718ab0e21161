package com.torlevik.terrariums.habitat;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * A generation view of the habitat level that only writes inside one box, so features placed for
 * a tank cannot spill into the neighbouring habitats. Reads go to the level unchanged; block
 * writes outside the box are refused.
 */
public final class TankWorld {

    private TankWorld() {}

    /** The habitat as a {@link WorldGenLevel} whose writes stay in {@code box}. */
    public static WorldGenLevel around(ServerLevel habitat, BoundingBox box) {
        InvocationHandler handler = (proxy, method, args) -> {
            String name = method.getName();
            // Only calls whose first argument is a BlockPos outside the box are intercepted;
            // everything else, reads included, goes straight to the level.
            if (args != null && args.length > 0 && args[0] instanceof BlockPos pos && !box.isInside(pos)) {
                switch (name) {
                    case "setBlock", "removeBlock", "destroyBlock", "ensureCanWrite" -> {
                        // A refused write reports false when the method returns boolean, and null
                        // otherwise.
                        return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                    default -> { }
                }
            }
            // toString is answered here so the view shows its box.
            if (name.equals("toString") && (args == null || args.length == 0)) return "TankWorld" + box;
            try {
                return method.invoke(habitat, args);
            } catch (InvocationTargetException e) {
                // The reflection wrapper is unwrapped, so callers see the level's own exception.
                throw e.getCause();
            }
        };
        return (WorldGenLevel) Proxy.newProxyInstance(WorldGenLevel.class.getClassLoader(),
                new Class<?>[] {WorldGenLevel.class}, handler);
    }
}
