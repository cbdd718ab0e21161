package com.torlevik.biomepalette.client;

import net.minecraft.core.BlockPos;

/**
 * Holds, per thread, the block position for which a Sodium flat colour blend is running.
 */
public final class SodiumFlatTint {
    private SodiumFlatTint() {
    }

    /** Null when no blend is in progress. */
    private static final ThreadLocal<BlockPos> POSITION = new ThreadLocal<>();

    public static void enterBlend(BlockPos pos) {
        // An immutable copy, because callers may pass a mutable position that is reused for other
        // blocks.
        POSITION.set(pos.immutable());
    }

    public static void exitBlend() {
        // Removed rather than set to null so the thread's entry doesn't linger.
        POSITION.remove();
    }

    /**
     * Null when no blend is running on this thread.
     */
    public static BlockPos position() {
        return POSITION.get();
    }
}
