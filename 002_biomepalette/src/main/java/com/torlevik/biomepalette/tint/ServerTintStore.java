package com.torlevik.biomepalette.tint;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_18;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2791;
import net.minecraft.class_2960;
import net.minecraft.class_3218;

import org.jetbrains.annotations.Nullable;

/**
 * Server-authoritative registry of per-block biome overrides, persisted per-world as saved data.
 *
 * Chunk-indexed so a per-chunk sync can pick out just the overrides inside each chunk.
 *
 * Orphan pruning: overrides whose position becomes air (replaced block, explosion, etc.) are
 * cleaned up by {@link #prune}.
 */
public class ServerTintStore extends class_18 {

    /**
     * Saved-data name and NBT keys. Renaming any of them stops tints saved under the old names
     * from loading.
     */
    private static final String DATA_NAME = "biomepalette_tints";
    private static final String TAG_CHUNKS = "Chunks";
    private static final String TAG_CHUNK_KEY = "Key";
    private static final String TAG_ENTRIES = "Entries";
    private static final String TAG_POS = "Pos";
    private static final String TAG_BIOME = "Biome";

    /** Chunk key → map of (encoded block position → biome id). */
    private final Map<Long, Long2ObjectMap<class_2960>> chunks = new HashMap<>();

    /** Blend strength per painted block — absent means 0 (the plain hard edge). Encoded block
     *  position keys like {@link #chunks}. */
    private final Long2ByteMap blends = new Long2ByteOpenHashMap();

    /** The painted block's blend strength. */
    public int blendAt(class_2338 pos) {
        // An absent key reads as 0 from this map, meaning a hard edge for unblended or unpainted
        // blocks.
        return this.blends.get(pos.method_10063());
    }

    /** A chunk's blends, keyed by {@link #entriesIn}'s positions — zero entries are left out. */
    public Long2ByteMap blendsIn(long chunkKey) {
        // A fresh map, so callers may change it without touching the store.
        Long2ByteMap copy = new Long2ByteOpenHashMap();
        // Only positions painted in this chunk are visited, so stray blend keys never reach a
        // chunk's sync.
        for (long pos : this.entriesIn(chunkKey).keySet()) {
            byte blend = this.blends.get(pos);
            if (blend != 0) {
                copy.put(pos, blend);
            }
        }
        return copy;
    }

    /** Chunk keys mutated since the last {@link #takeDirtyChunks}. */
    private final LongSet dirty = new LongOpenHashSet();

    /**
     * One store per level, saved under DATA_NAME. An existing save goes through load; otherwise
     * the store starts empty.
     */
    public static ServerTintStore get(class_3218 level) {
        return level.method_17983().method_17924(
            ServerTintStore::load, ServerTintStore::new, DATA_NAME);
    }

    @Nullable
    public class_2960 get(class_2338 pos) {
        Long2ObjectMap<class_2960> chunk = this.chunks.get(class_1923.method_37232(pos));
        return chunk == null ? null : chunk.get(pos.method_10063());
    }

    public boolean has(class_2338 pos) {
        return get(pos) != null;
    }

    /** Sets (or clears, with a null biome) an override and marks its chunk dirty. */
    public void set(class_2338 pos, @Nullable class_2960 biome) {
        set(pos, biome, 0);
    }

    /** Sets (or clears) the override together with its blend strength. */
    public void set(class_2338 pos, @Nullable class_2960 biome, int blend) {
        // Only 0, 1 and 2 are accepted. Anything else throws before any state changes.
        if (blend < 0 || blend > 2) {
            throw new IllegalArgumentException("Invalid blend mode");
        }
        long chunkKey = class_1923.method_37232(pos);
        // Read before the update below, so the no-change check can compare old and new blend.
        int oldBlend = this.blends.get(pos.method_10063());
        if (biome == null || blend == 0) {
            this.blends.remove(pos.method_10063()); // Blend is only ever meaningful while painted.
        } else {
            this.blends.put(pos.method_10063(), (byte) blend);
        }
        Long2ObjectMap<class_2960> chunk = this.chunks.get(chunkKey);
        if (biome == null) {
            // Clearing a position that was never set returns without marking anything dirty.
            if (chunk == null) {
                return;
            }
            if (chunk.remove(pos.method_10063()) == null) {
                return; // Nothing was set here.
            }
            // Empty chunk maps are never kept, so hasChunk and isEmpty reflect real overrides.
            if (chunk.isEmpty()) {
                this.chunks.remove(chunkKey);
            }
        } else {
            if (chunk == null) {
                chunk = new Long2ObjectOpenHashMap<>(4);
                this.chunks.put(chunkKey, chunk);
            }
            // put returns the previous biome. Repainting with the same biome and blend 1 twice
            // returns here. Changing the blend to 2 falls through and queues a resync.
            if (biome.equals(chunk.put(pos.method_10063(), biome)) && oldBlend == blend) {
                return; // Same override and blend — no need to resync.
            }
        }
        // Every real change ends here, queuing the chunk for the next takeDirtyChunks.
        this.dirty.add(chunkKey);
        this.method_80();
    }

    /** Returns the entries for a chunk (empty map if none). */
    public Long2ObjectMap<class_2960> entriesIn(long chunkKey) {
        // Returns the store's own map, not a copy, so editing it bypasses dirty tracking. With no
        // entries, a shared empty map is returned.
        Long2ObjectMap<class_2960> chunk = this.chunks.get(chunkKey);
        return chunk == null ? Long2ObjectMaps.emptyMap() : chunk;
    }

    /** True if the chunk has any active overrides. */
    public boolean hasChunk(long chunkKey) {
        return this.chunks.containsKey(chunkKey);
    }

    /** True if any overrides exist at all. */
    public boolean isEmpty() {
        return this.chunks.isEmpty();
    }

    /**
     * Removes overrides in a chunk whose blocks have become air, and marks the chunk dirty if any
     * were dropped.
     */
    public void prune(class_2791 chunk) {
        long chunkKey = chunk.method_12004().method_8324();
        Long2ObjectMap<class_2960> entries = this.chunks.get(chunkKey);
        if (entries == null) {
            return;
        }
        // Stale keys are collected first, because removing from entries while iterating its key
        // set would break the loop.
        LongList stale = new LongArrayList();
        for (long posKey : entries.keySet()) {
            class_2338 pos = class_2338.method_10092(posKey);
            // Only air counts as orphaned. A block replaced by another non-air block keeps its
            // override.
            if (chunk.method_8320(pos).method_26215()) {
                stale.add(posKey);
            }
        }
        if (stale.isEmpty()) {
            return;
        }
        for (long posKey : stale) {
            entries.remove(posKey);
            // The blend is removed with its override, so no blend outlives the paint.
            this.blends.remove(posKey);
        }
        if (entries.isEmpty()) {
            this.chunks.remove(chunkKey);
        }
        this.dirty.add(chunkKey);
        this.method_80();
    }

    /** Returns and clears the set of chunk keys that need resync to clients. */
    public LongSet takeDirtyChunks() {
        // Returns a shared empty set when nothing changed, so callers must not add to the result.
        if (this.dirty.isEmpty()) {
            return LongSet.of();
        }
        // Copied before clearing, so the set the caller holds is unaffected by later marks.
        LongSet copy = new LongOpenHashSet(this.dirty);
        this.dirty.clear();
        return copy;
    }

    public static ServerTintStore load(class_2487 tag) {
        ServerTintStore store = new ServerTintStore();
        class_2499 chunkList = tag.method_10554(TAG_CHUNKS, 10);
        for (int i = 0; i < chunkList.size(); i++) {
            class_2487 chunkTag = chunkList.method_10602(i);
            long chunkKey = chunkTag.method_10537(TAG_CHUNK_KEY);
            class_2499 entriesTag = chunkTag.method_10554(TAG_ENTRIES, 10);
            Long2ObjectMap<class_2960> entries = new Long2ObjectOpenHashMap<>(entriesTag.size());
            for (int j = 0; j < entriesTag.size(); j++) {
                class_2487 entryTag = entriesTag.method_10602(j);
                // Entries whose biome id fails to parse are dropped along with their blend.
                class_2960 biome = class_2960.method_12829(entryTag.method_10558(TAG_BIOME));
                if (biome != null) {
                    entries.put(entryTag.method_10537(TAG_POS), biome);
                    // This "Blend" key has no constant and must match the key written in
                    // method_75.
                    int blend = entryTag.method_10571("Blend");
                    if (blend > 0 && blend <= 2) { // Unknown modes load as hard edges.
                        store.blends.put(entryTag.method_10537(TAG_POS), (byte) blend);
                    }
                }
            }
            // Chunks left empty after bad entries are dropped are not stored, keeping the
            // no-empty-map rule.
            if (!entries.isEmpty()) {
                store.chunks.put(chunkKey, entries);
            }
        }
        return store;
    }

    @Override
    public class_2487 method_75(class_2487 tag) {
        class_2499 chunkList = new class_2499();
        for (Map.Entry<Long, Long2ObjectMap<class_2960>> chunkEntry : this.chunks.entrySet()) {
            class_2487 chunkTag = new class_2487();
            // Chunk and position keys are written as the same longs held in memory, and load reads
            // them back unchanged.
            chunkTag.method_10544(TAG_CHUNK_KEY, chunkEntry.getKey());
            class_2499 entries = new class_2499();
            for (Long2ObjectMap.Entry<class_2960> e : chunkEntry.getValue().long2ObjectEntrySet()) {
                class_2487 entryTag = new class_2487();
                entryTag.method_10544(TAG_POS, e.getLongKey());
                entryTag.method_10582(TAG_BIOME, e.getValue().toString());
                byte blend = this.blends.get(e.getLongKey());
                // Zero blends are not written. On load an absent key leaves no blend entry, which
                // is the same hard edge.
                if (blend != 0) {
                    entryTag.method_10567("Blend", blend);
                }
                entries.add(entryTag);
            }
            chunkTag.method_10566(TAG_ENTRIES, entries);
            chunkList.add(chunkTag);
        }
        tag.method_10566(TAG_CHUNKS, chunkList);
        return tag;
    }
}
