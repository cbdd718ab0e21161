/*
 * Keeps the client's copy of painted tints, mapping chunk key to a map of packed block positions
 * and their entries. Each entry holds a biome id and a blend value. putChunk replaces a whole
 * chunk and put changes one block. Each change builds a fresh per-chunk map, swaps it in,
 * invalidates TintBlending, and asks the renderer to redraw the affected area widened by the blend
 * radius plus one. An entry turns its id into a biome holder the first time it is read while a
 * client level exists.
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

import net.minecraft.class_1923;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_6880;

import org.jetbrains.annotations.Nullable;

/** Client-side copy of the painted tints, as sent by the server. */
public final class ClientTintStore {

    /** The biome is resolved lazily and cached. */
    private static final class Entry {
        private final class_2960 id;
        private final int blend;
        private volatile @Nullable class_6880<class_1959> resolved;
        /**
         * The lookup counts as done once resolvedOnce is set, not once resolved is non-null. This
         * means an id that resolved to null is not looked up again.
         */
        private volatile boolean resolvedOnce;

        private Entry(class_2960 id) { this(id, 0); }

        private Entry(class_2960 id, int blend) {
            this.blend = blend;
            this.id = id;
        }

        @Nullable class_6880<class_1959> biome() {
            if (resolvedOnce) return resolved;
            class_638 level = class_310.method_1551().field_1687;
            if (level == null) return null; // not online; retry next time
            class_6880<class_1959> holder = BiomeLookup.resolve(level.method_30349(), id);
            resolved = holder;
            // The flag is written after resolved. Because both fields are volatile, a reader that
            // sees the flag also sees the holder.
            resolvedOnce = true;
            if (holder == null && WARNED.add(id))
                BiomePalette.LOGGER.warn("Biome Palette: unknown biome {} in tint data", id);
            return holder;
        }
    }

    /**
     * WARNED is shared by every entry and clear leaves it alone, so each unknown id is logged once
     * per session, however many blocks use it.
     */
    private static final Set<class_2960> WARNED = ConcurrentHashMap.newKeySet();

    /**
     * chunk key, then block key. A chunk's map is replaced rather than changed in place, so
     * readers on other threads always see a whole map.
     */
    private static final Map<Long, Long2ObjectMap<Entry>> CHUNKS = new ConcurrentHashMap<>();

    private ClientTintStore() {}

    /** Cheap emptiness check first. */
    public static @Nullable class_6880<class_1959> biomeAt(class_2338 pos) {
        if (CHUNKS.isEmpty()) return null;
        Long2ObjectMap<Entry> chunk = CHUNKS.get(class_1923.method_37232(pos));
        if (chunk == null) return null;
        Entry entry = chunk.get(pos.method_10063());
        return entry == null ? null : entry.biome();
    }

    /** The block's blend value, or 0 when it has none. */
    public static int blendAt(class_2338 pos) {
        Long2ObjectMap<Entry> chunk = CHUNKS.get(class_1923.method_37232(pos));
        Entry entry = chunk == null ? null : chunk.get(pos.method_10063());
        // Unlike biomeAt, this never resolves the biome, so it answers even when no client level
        // exists.
        return entry == null ? 0 : entry.blend;
    }

    /** Does any stored chunk within {@code radius} blocks hold a tint? */
    public static boolean hasNearbyChunk(class_2338 pos, int radius) {
        // Block bounds are shifted right by four to get chunk coordinates, which rounds down for
        // negative values too. For example, x = 5 with radius 8 spans blocks -3..13, which covers
        // chunks -1..0.
        for (int cx = (pos.method_10263() - radius) >> 4; cx <= (pos.method_10263() + radius) >> 4; cx++)
            for (int cz = (pos.method_10260() - radius) >> 4; cz <= (pos.method_10260() + radius) >> 4; cz++)
                if (CHUNKS.containsKey(class_1923.method_8331(cx, cz))) return true;
        return false;
    }

    public static boolean hasAny() {
        return !CHUNKS.isEmpty();
    }

    public static void putChunk(long chunk, Long2ObjectMap<class_2960> entries) {
        putChunk(chunk, entries, Long2ByteMaps.EMPTY_MAP);
    }

    /**
     * The chunk is replaced wholesale, so blocks missing from entries lose their tint.
     */
    public static void putChunk(long chunk, Long2ObjectMap<class_2960> entries, Long2ByteMap blends) {
        TintBlending.invalidate();
        // An empty update removes the chunk, and a redraw is requested only if a map was actually
        // stored before.
        if (entries.isEmpty()) {
            if (CHUNKS.remove(chunk) != null) {
                redrawChunk(chunk);
            }
            return;
        }
        Long2ObjectMap<Entry> resolved = new Long2ObjectOpenHashMap<>(entries.size());
        for (var e : entries.long2ObjectEntrySet())
            resolved.put(e.getLongKey(), new Entry(e.getValue(), blends.get(e.getLongKey())));
        CHUNKS.put(chunk, resolved);
        redrawChunk(chunk);
    }

    public static void forgetChunk(long chunk) {
        // Unlike the empty case of putChunk, this redraws even when nothing was stored for the
        // chunk.
        CHUNKS.remove(chunk);
        TintBlending.invalidate();
        redrawChunk(chunk);
    }

    public static void put(class_2338 pos, @Nullable class_2960 biome) {
        put(pos, biome, 0);
    }

    public static void put(class_2338 pos, @Nullable class_2960 biome, int blend) {
        TintBlending.invalidate();
        long chunkKey = class_1923.method_37232(pos);
        Long2ObjectMap<Entry> current = CHUNKS.get(chunkKey);
        Long2ObjectMap<Entry> next = current == null
                ? new Long2ObjectOpenHashMap<>(4)
                : new Long2ObjectOpenHashMap<>(current);
        // A null biome erases the block. The copy made above is changed, and the current map is
        // never changed in place.
        if (biome == null) next.remove(pos.method_10063());
        else next.put(pos.method_10063(), new Entry(biome, blend));

        // The key is dropped once its last block is erased, so hasAny and the emptiness check in
        // biomeAt return to false when nothing is painted.
        if (next.isEmpty()) CHUNKS.remove(chunkKey);
        else CHUNKS.put(chunkKey, next);
        redrawBlock(pos);
    }

    public static void clear() {
        TintBlending.invalidate();
        CHUNKS.clear();
        TintBlending.invalidate();
    }

    private static void redrawBlock(class_2338 pos) {
        TintBlending.invalidate();
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 != null) {
            // The area is widened by the border on x and z and by one block up and down. For
            // example, radius 2 around x = 10 redraws x 7..13.
            int border = TintBlending.radius() + 1;
            mc.field_1769.method_18146(pos.method_10263() - border, pos.method_10264() - 1, pos.method_10260() - border,
                    pos.method_10263() + border, pos.method_10264() + 1, pos.method_10260() + border);
        }
    }
    private static void redrawChunk(long chunkKey) {
        TintBlending.invalidate();
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        class_1923 pos = new class_1923(chunkKey);
        int border = TintBlending.radius() + 1;
        // This covers the chunk's full x and z span widened by the same border, and the height
        // from method_31607 to method_31600.
        mc.field_1769.method_18146(
                pos.method_8326() - border, mc.field_1687.method_31607(), pos.method_8328() - border,
                pos.method_8327() + border, mc.field_1687.method_31600(), pos.method_8329() + border);
    }
}
