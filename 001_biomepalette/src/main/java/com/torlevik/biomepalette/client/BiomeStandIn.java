package com.torlevik.biomepalette.client;

import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;

import org.jetbrains.annotations.Nullable;

/**
 * Redirects biome lookups used for colouring: either to a biome forced for a piece of work,
 * or to the stored tint at the position whose colours are currently being computed.
 */
public final class BiomeStandIn {
    private BiomeStandIn() {
    }

    /** Biome forced on this thread while {@link #with} runs. */
    private static final ThreadLocal<Holder<Biome>> FORCED = new ThreadLocal<>();

    /**
     * Packed position whose colours are currently being computed on this thread, or
     * {@link Long#MIN_VALUE} when nothing is being coloured.
     */
    private static final ThreadLocal<long[]> COLOURING = ThreadLocal.withInitial(() -> new long[]{Long.MIN_VALUE});

    /** Run {@code work} with {@code biome} standing in wherever biome is a colour input. */
    public static int with(Holder<Biome> biome, IntSupplier work) {
        // The previous value is restored afterwards, so a nested with() puts back the outer biome
        // when it returns.
        var was = FORCED.get();
        FORCED.set(biome);
        try {
            return work.getAsInt();
        } finally {
            // Removed rather than set to null when nothing was forced before, so no entry lingers
            // on reused threads.
            if (was == null) FORCED.remove();
            else FORCED.set(was);
        }
    }

    /** The biome forced on this thread, or null for no redirection. */
    @Nullable
    public static Holder<Biome> forced() {
        return FORCED.get();
    }

    /** Note that colours are now being computed for {@code pos}, until {@link #doneColouring()}. */
    public static void colouring(BlockPos pos) {
        // Calls don't nest: a second call overwrites the position, and doneColouring() always
        // resets to none.
        COLOURING.get()[0] = pos.asLong();
    }

    /** Note that colours are no longer being computed for any position. */
    public static void doneColouring() {
        COLOURING.get()[0] = Long.MIN_VALUE;
    }

    /**
     * The biome to use in place of the real one at {@code pos}, or null when nothing should
     * be redirected.
     */
    @Nullable
    public static Holder<Biome> biomeFor(BiomeManager manager, BlockPos pos) {
        var forced = FORCED.get();
        // Only a lookup at exactly the position being coloured counts; neighbouring lookups, such
        // as those for blending, are not redirected.
        boolean colouring = COLOURING.get()[0] == pos.asLong();
        if (forced == null && !colouring) {
            return null;
        }
        var level = Minecraft.getInstance().level;
        // Only lookups against the client level's own biome manager are redirected.
        if (level == null || level.getBiomeManager() != manager) {
            return null;
        }
        // A forced biome takes precedence over any stored tint.
        if (forced != null) {
            return forced;
        }
        // Otherwise use the stored tint at the position being coloured, if any.
        return ClientTintStore.hasAny() ? ClientTintStore.biomeAt(pos) : null;
    }
}
