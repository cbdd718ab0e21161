package com.torlevik.natureworkshop.tree;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/**
 * Runs a tree feature against a recording proxy instead of a real level.
 *
 * <p>Block reads by position are answered from a fixed ground column (plus
 * whatever has been placed so far), heightmap queries return the top of that
 * column, and writes are recorded rather than applied. Anything else is
 * forwarded to the real level.
 */
final class CaptureWorld implements InvocationHandler {

    private final ServerLevel real;
    private final int groundY;
    private final BlockState surface;
    private final BlockState below;

    /** Every block the tree put down, in the order it did so. */
    final Map<BlockPos, BlockState> placed = new LinkedHashMap<>();

    private CaptureWorld(ServerLevel real, int groundY, BlockState surface) {
        this.real = real;
        this.groundY = groundY;
        this.surface = surface;
        this.below = surface.is(Blocks.GRASS_BLOCK) || surface.is(Blocks.MYCELIUM) || surface.is(Blocks.PODZOL)
            ? Blocks.DIRT.defaultBlockState()
            : (surface.is(Blocks.CRIMSON_NYLIUM) || surface.is(Blocks.WARPED_NYLIUM)
                ? Blocks.NETHERRACK.defaultBlockState() : surface);
    }

    /** A capture world whose ground column tops out just below {@code baseY}. */
    static CaptureWorld at(ServerLevel real, int baseY, BlockState surface) {
        // groundY sits one below baseY, so baseY itself reads as air until something is placed
        // there. For example, baseY 64 gives a surface block at 63 and a heightmap top of 64.
        return new CaptureWorld(real, baseY - 1, surface);
    }

    WorldGenLevel level() {
        // The proxy implements only WorldGenLevel, and every call on it comes back through invoke
        // below.
        return (WorldGenLevel) Proxy.newProxyInstance(
            WorldGenLevel.class.getClassLoader(),
            new Class<?>[] { WorldGenLevel.class }, this);
    }

    /**
     * A deterministic ground column: the surface block at {@code groundY}, its
     * soil (dirt, netherrack or the surface itself) below it, air above.
     * Recorded placements take precedence.
     */
    BlockState stateAt(BlockPos pos) {
        BlockState recorded = placed.get(pos);
        if (recorded != null) return recorded;
        if (pos.getY() > groundY) return Blocks.AIR.defaultBlockState();
        return pos.getY() == groundY ? surface : below;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Class<?>[] p = method.getParameterTypes();
        Class<?> r = method.getReturnType();

        // Object methods are answered here with identity semantics, so hashing or comparing the
        // proxy never reaches the real level.
        if (method.getDeclaringClass() == Object.class) {
            return switch (method.getName()) {
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                default -> "CaptureWorld[" + real + "]";
            };
        }

        // Reads by position: the recorded state or the capture column's ground.
        if (p.length >= 1 && p[0] == BlockPos.class) {
            // Taking an immutable copy stops a mutable position that the caller keeps moving from
            // changing a key already stored in placed.
            BlockPos pos = ((BlockPos) args[0]).immutable();
            if (p.length == 1 && r == BlockState.class) return stateAt(pos);
            if (p.length == 1 && r == FluidState.class) return stateAt(pos).getFluidState();
            // The capture column holds no block entities.
            if (p.length == 1 && r == BlockEntity.class) return null;
            if (p.length == 2 && p[1] == Predicate.class && r == boolean.class) {
                @SuppressWarnings("unchecked")
                Predicate<Object> test = (Predicate<Object>) args[1];
                BlockState state = stateAt(pos);
                // The predicate may test block states or fluid states, and erasure hides which. A
                // fluid predicate handed a BlockState fails its cast inside test, so it is retried
                // with the fluid state. Any ClassCastException thrown by a block predicate takes
                // the same retry.
                try {
                    return test.test(state);       // block state predicate
                } catch (ClassCastException isFluid) {
                    return test.test(state.getFluidState()); // fluid state predicate
                }
            }

            // Writes: record, apply nothing.
            if (r == boolean.class && p.length >= 2 && p[1] == BlockState.class) {
                placed.put(pos, (BlockState) args[1]);
                return true;
            }
            // (pos, boolean, ...) methods returning boolean cover block removal and destruction.
            if (r == boolean.class && p.length >= 2 && p[1] == boolean.class) {
                // Removing or destroying a block: record air.
                placed.put(pos, Blocks.AIR.defaultBlockState());
                return true;
            }
            // Any other BlockPos-first method that returns a value falls through and is forwarded
            // to the real level.
            if (r == void.class) return null;       // update notifications and kin
        }

        // Heightmap queries: the top of the capture column.
        if (p.length == 3 && p[0] == Heightmap.Types.class && r == int.class) {
            // (Types, x, z) heightmap queries ignore x and z and return the row above the surface.
            return groundY + 1;
        }
        if (p.length == 2 && p[0] == Heightmap.Types.class && p[1] == BlockPos.class
            && r == BlockPos.class) {
            BlockPos at = (BlockPos) args[1];
            return new BlockPos(at.getX(), groundY + 1, at.getZ());
        }

        // Everything else is about the real level: forward it.
        if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
        try {
            // The reflective wrapper is unwrapped so callers get the real level's own exception.
            return method.invoke(real, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
