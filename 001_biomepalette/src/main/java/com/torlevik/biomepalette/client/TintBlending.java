package com.torlevik.biomepalette.client;

import com.torlevik.biomepalette.tint.TintBlendMath;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.biome.Biome;

import org.jetbrains.annotations.Nullable;

/**
 * Smooths the biome colour of tinted blocks around painted areas, using the vanilla 'Biome Blend Radius'
 * setting (biomeBlendRadius, clamped to 0-7, 0 = off). Blended values are cached per thread and dropped
 * whenever the revision, the radius or the level changes.
 */
public final class TintBlending {

    /**
     * Bumped by invalidate(); every thread compares its cache against this on its next read, so
     * one increment clears the caches of all threads.
     */
    private static final AtomicLong REVISION = new AtomicLong();

    private record Key(long pos, ColorResolver resolver) {
    }

    /** The per-thread blend cache, valid only for the revision, radius and level it was filled under. */
    private static final class Cache {
        /**
         * The -1 values never match a live revision (it starts at 0 and only grows) or a clamped
         * radius (0-7), so the first call on a thread always resets.
         */
        long revision = -1;
        int radius = -1;
        /**
         * Compared by identity: any new ClientLevel instance drops the cache.
         */
        Object level;
        final HashMap<Key, Integer> colors = new HashMap<>();
    }

    private static final ThreadLocal<Cache> CACHE = ThreadLocal.withInitial(Cache::new);

    private TintBlending() {
    }

    /** Drops every cached blend; the next biome colour recomputes. */
    public static void invalidate() {
        REVISION.incrementAndGet();
    }

    /** The active blend radius - the vanilla 'Biome Blend Radius' setting (biomeBlendRadius), 0 = off. */
    public static int radius() {
        // A stored setting of 9 reads as 7, and -3 reads as 0.
        return Math.max(0, Math.min(7, Minecraft.getInstance().options.biomeBlendRadius().get()));
    }

    /**
     * The blended biome colour for a block position, or null when a plain (unblended) read is needed.
     * The colour is opaque (high byte 0xFF).
     */
    public static @Nullable Integer color(BlockPos pos, ColorResolver resolver) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || !ClientTintStore.hasAny()) {
            return null;
        }
        Holder<Biome> center = ClientTintStore.biomeAt(pos);
        int mode = ClientTintStore.blendAt(pos);
        int radius = radius();
        // no blending for a painted block with blending off (mode 0), or when the blend radius is 0:
        // a painted block shows its own biome colour, an unpainted one gets a plain read
        if ((center != null && mode == 0) || radius == 0) {
            return center == null ? null : opaque(resolver.getColor(center.value(), pos.getX(), pos.getZ()));
        }
        // blending only matters with painted chunks nearby
        if (!ClientTintStore.hasNearbyChunk(pos, radius)) {
            return null;
        }

        Cache cache = CACHE.get();
        long revision = REVISION.get();
        // A change to any of the three makes every stored blend stale, so the whole map is cleared
        // rather than checked entry by entry.
        if (cache.revision != revision || cache.radius != radius || cache.level != level) {
            cache.colors.clear();
            cache.revision = revision;
            cache.radius = radius;
            cache.level = level;
        }

        Key key = new Key(pos.asLong(), resolver);
        Integer cached = cache.colors.get(key);
        if (cached != null) {
            // A stored -1 means a plain read; it is cached too, so that square is not sampled
            // again.
            return cached == -1 ? null : opaque(cached);
        }

        // one mutable position is reused for every sample in the square
        BlockPos.MutableBlockPos sample = new BlockPos.MutableBlockPos();
        int result = TintBlendMath.average(radius, mode == 1, (ox, oz) -> {
            sample.set(pos.getX() + ox, pos.getY(), pos.getZ() + oz);
            // a sample counts as painted when it has a painted biome and either the centre is painted or the
            // sample itself blends with its surroundings (mode 2)
            Holder<Biome> biome = ClientTintStore.biomeAt(sample);
            boolean painted = biome != null && (center != null || ClientTintStore.blendAt(sample) == 2);
            if (!painted) {
                biome = null;
            }
            // an unpainted sample uses the level's own biome, unless only painted samples blend (mode 1)
            // or its chunk isn't loaded; -1 leaves it out
            if (!painted) {
                if (mode == 1 || !level.hasChunkAt(sample)) {
                    return -1;
                }
                biome = level.getBiome(sample);
            }
            // bit 24 flags a painted sample
            return (resolver.getColor(biome.value(), sample.getX(), sample.getZ()) & 0xFFFFFF) | (painted ? 0x1000000 : 0);
        });
        // Caps the map at 8192 entries by clearing it outright; the entry below is stored after
        // the clear.
        if (cache.colors.size() >= 8192) {
            cache.colors.clear();
        }
        cache.colors.put(key, result);
        return result == -1 ? null : opaque(result);
    }

    /** The colour with its high byte set to 0xFF. */
    private static int opaque(int rgb) {
        return 0xFF000000 | rgb;
    }

    /** A short label for a blend mode. */
    public static Component label(int mode) {
        String key = switch (mode) {
            case 1 -> "painted";
            case 2 -> "surroundings";
            default -> "off";
        };
        return Component.translatable("screen.biomepalette.blend." + key);
    }
}
