/*
 * Lets client colour lookups read a substitute biome instead of the real one. with forces a biome
 * on the current thread for one computation and then restores the previous value, so calls can
 * nest. colouring and doneColouring mark one block position per thread. biomeFor returns the
 * forced biome, or else, for the marked position only, the painted biome from ClientTintStore, and
 * only when the manager belongs to the current client level.
 */
package com.torlevik.biomepalette.client;

import java.util.function.IntSupplier;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_4543;
import net.minecraft.class_638;
import net.minecraft.class_6880;

import org.jetbrains.annotations.Nullable;

public final class BiomeStandIn {

    private BiomeStandIn() {}

    /**
     * Null means no biome is forced on this thread.
     */
    private static final ThreadLocal<class_6880<class_1959>> FORCED = new ThreadLocal<>();

    /** Packed position of the block being coloured on this thread, or {@code Long.MIN_VALUE} for none. */
    private static final ThreadLocal<long[]> COLOURING =
            ThreadLocal.withInitial(() -> new long[] {Long.MIN_VALUE});

    public static int with(class_6880<class_1959> biome, IntSupplier work) {
        class_6880<class_1959> was = FORCED.get();
        FORCED.set(biome);
        try {
            return work.getAsInt();
        } finally {
            // The value is removed rather than set to null, so the thread-local is empty outside
            // any with call, while a nested call restores the outer biome.
            if (was == null) FORCED.remove();
            else FORCED.set(was);
        }
    }

    public static @Nullable class_6880<class_1959> forced() {
        return FORCED.get();
    }

    public static void colouring(class_2338 corner) {
        COLOURING.get()[0] = corner.method_10063();
    }

    public static void doneColouring() {
        COLOURING.get()[0] = Long.MIN_VALUE;
    }

    /** The stand-in a sample at {@code pos} within {@code manager} should read, or null for the real biome. */
    public static @Nullable class_6880<class_1959> biomeFor(class_4543 manager, class_2338 pos) {
        class_6880<class_1959> forced = FORCED.get();
        // Positions are compared as packed longs, so only the exact block passed to colouring
        // matches.
        boolean colouring = COLOURING.get()[0] == pos.method_10063();
        if (forced == null && !colouring) return null;

        class_638 level = class_310.method_1551().field_1687;
        // Samples from any other manager, such as one belonging to a different level, read the
        // real biome.
        if (level == null || level.method_22385() != manager) return null;
        if (forced != null) return forced;
        // hasAny skips the chunk lookup when nothing is painted at all.
        return ClientTintStore.hasAny() ? ClientTintStore.biomeAt(pos) : null;
    }
}
