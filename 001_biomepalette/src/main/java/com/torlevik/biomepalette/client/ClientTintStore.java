/*
 * Keeps the client's copy of the tints the server sends, per chunk: CHUNKS maps a packed chunk key
 * to a map from packed block positions to entries holding a biome id and a blend value. Updates
 * never edit a chunk map in place; they build a new map and swap it into the concurrent map. Every
 * change invalidates TintBlending and marks the affected area dirty, widened by the blend radius
 * plus one. Biome ids are resolved to holders lazily, on first lookup against the client level's
 * registries.
 */
package com.torlevik.biomepalette.client;

import com.torlevik.biomepalette.BiomePalette;
import com.torlevik.biomepalette.tint.BiomeLookup;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;

import org.jetbrains.annotations.Nullable;

public final class ClientTintStore {
    private ClientTintStore() {
    }

    /**
     * One stored tint. After the first attempt made while a level exists, the result is cached
     * even when it failed, so an unknown id keeps returning null without resolving again.
     */
    private static final class Entry {
        private final Identifier id;
        private final int blend;
        @Nullable private volatile Holder<Biome> resolved;
        private volatile boolean resolvedOnce;

        private Entry(Identifier id) {
            this(id, 0);
        }

        private Entry(Identifier id, int blend) {
            this.blend = blend;
            this.id = id;
        }

        @Nullable
        Holder<Biome> biome() {
            if (resolvedOnce) {
                return resolved;
            }
            var level = Minecraft.getInstance().level;
            if (level == null) {
                return null; // no world to resolve against yet; retry on the next call
            }
            var holder = BiomeLookup.resolve(level.registryAccess(), id);
            // resolved is written before resolvedOnce, and both are volatile, so a thread that
            // sees resolvedOnce true also sees the holder.
            resolved = holder;
            resolvedOnce = true;
            // WARNED.add returns false for an id already seen, and clear() never empties WARNED,
            // so each unknown id is logged once per run.
            if (holder == null && WARNED.add(id)) {
                BiomePalette.LOGGER.warn("Biome Palette: unknown biome {} in tint data", id);
            }
            return holder;
        }
    }

    // Biome ids already warned about, so each unknown id is logged only once.
    private static final Set<Identifier> WARNED = ConcurrentHashMap.newKeySet();
    /**
     * A chunk whose entries all go is removed rather than kept empty, so containsKey means the
     * chunk has at least one tint.
     */
    private static final Map<Long, Long2ObjectMap<Entry>> CHUNKS = new ConcurrentHashMap<>();

    @Nullable
    public static Holder<Biome> biomeAt(BlockPos pos) {
        // Early out when nothing is tinted at all.
        if (CHUNKS.isEmpty()) {
            return null;
        }
        var chunk = CHUNKS.get(ChunkPos.pack(pos));
        if (chunk == null) {
            return null;
        }
        var entry = chunk.get(pos.asLong());
        return entry == null ? null : entry.biome();
    }

    /**
     * Returns 0 when there is no chunk or no entry, which is also the blend of entries created
     * without one.
     */
    public static int blendAt(BlockPos pos) {
        var chunk = CHUNKS.get(ChunkPos.pack(pos));
        var entry = chunk == null ? null : chunk.get(pos.asLong());
        return entry == null ? 0 : entry.blend;
    }

    /**
     * True if any tinted chunk lies within {@code radius} blocks of {@code pos} on the X and Z axes.
     */
    public static boolean hasNearbyChunk(BlockPos pos, int radius) {
        // Arithmetic shifts floor toward negative values, so pos x=20 with radius 5 scans chunk
        // columns 0 to 1, and x=-3 with radius 5 scans -1 to 0.
        for (int cx = (pos.getX() - radius) >> 4; cx <= (pos.getX() + radius) >> 4; cx++) {
            for (int cz = (pos.getZ() - radius) >> 4; cz <= (pos.getZ() + radius) >> 4; cz++) {
                if (CHUNKS.containsKey(ChunkPos.pack(cx, cz))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasAny() {
        return !CHUNKS.isEmpty();
    }

    public static void putChunk(long chunkKey, Long2ObjectMap<Identifier> entries) {
        putChunk(chunkKey, entries, Long2ByteMaps.EMPTY_MAP);
    }

    public static void putChunk(long chunkKey, Long2ObjectMap<Identifier> entries, Long2ByteMap blends) {
        TintBlending.invalidate();
        if (entries.isEmpty()) {
            // An empty update removes the chunk, and a redraw happens only if there was a chunk to
            // remove.
            if (CHUNKS.remove(chunkKey) != null) redrawChunk(chunkKey);
        } else {
            var resolved = new Long2ObjectOpenHashMap<Entry>(entries.size());
            for (var entry : entries.long2ObjectEntrySet()) {
                // Positions with no blend get the blend map's default return value, which is 0 for
                // the empty map used by the two-argument overload.
                resolved.put(entry.getLongKey(), new Entry(entry.getValue(), blends.get(entry.getLongKey())));
            }
            CHUNKS.put(chunkKey, resolved);
            redrawChunk(chunkKey);
        }
    }

    public static void forgetChunk(long chunkKey) {
        CHUNKS.remove(chunkKey);
        TintBlending.invalidate();
        redrawChunk(chunkKey);
    }

    public static void put(BlockPos pos, @Nullable Identifier biomeId) {
        put(pos, biomeId, 0);
    }

    public static void put(BlockPos pos, @Nullable Identifier biomeId, int blend) {
        TintBlending.invalidate();
        long chunkKey = ChunkPos.pack(pos);
        var chunk = CHUNKS.get(chunkKey);
        // Copies the current chunk map instead of editing it, and the copy is then swapped in; a
        // new chunk starts with capacity 4 because a single put adds one block.
        var updated = chunk == null ? new Long2ObjectOpenHashMap<Entry>(4) : new Long2ObjectOpenHashMap<>(chunk);
        if (biomeId == null) {
            updated.remove(pos.asLong());
        } else {
            updated.put(pos.asLong(), new Entry(biomeId, blend));
        }
        if (updated.isEmpty()) {
            CHUNKS.remove(chunkKey);
        } else {
            CHUNKS.put(chunkKey, updated);
        }
        redrawBlock(pos);
    }

    public static void clear() {
        TintBlending.invalidate();
        CHUNKS.clear();
        TintBlending.invalidate();
    }

    private static void redrawBlock(BlockPos pos) {
        TintBlending.invalidate();
        var mc = Minecraft.getInstance();
        if (mc.level != null) {
            // Dirty the blend radius around the block so neighbouring blends pick up the change.
            int r = TintBlending.radius() + 1;
            // With a blend radius of 2, r is 3, and a block at (10,64,10) dirties x and z from 7
            // to 13 and y from 63 to 65.
            mc.levelExtractor.setBlocksDirty(
                    pos.getX() - r, pos.getY() - 1, pos.getZ() - r,
                    pos.getX() + r, pos.getY() + 1, pos.getZ() + r);
        }
    }

    private static void redrawChunk(long chunkKey) {
        TintBlending.invalidate();
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        ChunkPos cp = ChunkPos.unpack(chunkKey);
        int r = TintBlending.radius() + 1;
        // Covers the full height of the level and widens the chunk's horizontal bounds by r on
        // each side so blends in neighbouring chunks are redrawn.
        mc.levelExtractor.setBlocksDirty(
                cp.getMinBlockX() - r, mc.level.getMinY(), cp.getMinBlockZ() - r,
                cp.getMaxBlockX() + r, mc.level.getMaxY(), cp.getMaxBlockZ() + r);
    }
}
