package com.torlevik.terrariums.world;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

/** Per-level codes for water blocks that are drawn their own way, kept by chunk.
 *
 * <p>A code packs a look (0 for calm, 1-8 for a flow direction), a pixel count (0-16) and a speed
 * index into {@link #SPEEDS}. The server keeps them as saved data; the client keeps the ones it
 * has received in {@link #VIEW}.
 */
public class ShapedWater extends SavedData {
    /** Standing water. */
    public static final byte CALM = 0;

    /** Speed multipliers, chosen by a code's speed index. */
    public static final float[] SPEEDS = {1f, 0.5f, 0.25f, 2f};

    /** Packs look, pixels and speed into one code, each clamped to its range. */
    public static int code(int look, int pixels, int speed) {
        // Fields are base 9 and 17: code = look + 9 * pixels + 153 * speed, with 153 = 9 * 17.
        // Look 3, 10 pixels and speed 2 give 3 + 90 + 306 = 399; the largest code is 611.
        return Math.max(0, Math.min(8, look))
                + 9 * Math.max(0, Math.min(16, pixels))
                + 153 * Math.max(0, Math.min(SPEEDS.length - 1, speed));
    }

    public static int code(int look, int pixels) {
        return code(look, pixels, 0);
    }

    /** 0-8: the look in a code, 0 for a negative code. */
    public static int lookOf(int code) {
        return code < 0 ? 0 : code % 9;
    }

    /** 0-16: the pixel count in a code, 0 for a negative code. */
    public static int pixelsOf(int code) {
        // Example: 399 % 153 = 93, and 93 / 9 = 10 pixels.
        return code < 0 ? 0 : (code % (9 * 17)) / 9;
    }

    public static int speedOf(int code) {
        return code < 0 ? 0 : Math.min(SPEEDS.length - 1, code / (9 * 17));
    }

    /** The pixel count of what {@link #VIEW} knows of a position, 0 where it knows nothing. */
    public static int pixelsAt(long pos) {
        Integer code = VIEW.get(pos);
        return code == null ? 0 : pixelsOf(code);
    }

    public static int speedAt(long pos) {
        Integer code = VIEW.get(pos);
        return code == null ? 0 : speedOf(code);
    }

    /** Whether the code {@link #VIEW} has for a position sets pixels or a non-default speed. */
    public static boolean drawnOwnWay(long pos) {
        Integer code = VIEW.get(pos);
        // A look alone doesn't count: a direction with 0 pixels and speed 0 is drawn the usual
        // way.
        return code != null && (pixelsOf(code) > 0 || speedOf(code) > 0);
    }

    /** The horizontal unit direction of a code's look, {@code ZERO} for standing water. */
    public static Vec3 flow(int code) {
        int look = lookOf(code);
        if (look < 1 || look > WAYS.length) {
            return Vec3.ZERO;
        }
        double[] way = WAYS[look - 1];
        // Diagonals are stored as (±1, ±1); normalizing makes them about 0.707 per axis, so every
        // look has length 1.
        return new Vec3(way[0], 0, way[1]).normalize();
    }

    /** The look (1-8) for the signs of {@code dx} and {@code dz}, or {@link #CALM} when both are 0. */
    public static byte lookFor(int dx, int dz) {
        for (int i = 0; i < WAYS.length; i++) {
            if (WAYS[i][0] == Integer.signum(dx) && WAYS[i][1] == Integer.signum(dz)) {
                return (byte) (i + 1);
            }
        }
        return CALM;
    }

    /** The eight directions as (x, z), clockwise starting at -z. */
    private static final double[][] WAYS = {
        {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}
    };

    private static final SavedDataType<ShapedWater> TYPE =
            LegacySavedData.type("shaped_water", ShapedWater::new, ShapedWater::load, (data, registries) -> data.save(
                    new CompoundTag(), registries));
    /**
     * Weak keys: a level no longer referenced elsewhere is not kept in memory by this map.
     */
    private static final Map<ServerLevel, ShapedWater> CACHE =
            new WeakHashMap<>();

    /** The client's copy of the codes it has received, by block position. */
    public static final Map<Long, Integer> VIEW =
            new ConcurrentHashMap<>();

    /**
     * Chunk key, then block position, then code. Set never leaves an empty inner map, and remove
     * deletes one when it empties.
     */
    private final Map<Long, Map<Long, Integer>> chunks = new HashMap<>();

    public static ShapedWater of(ServerLevel level) {
        ShapedWater water = CACHE.get(level);
        if (water == null) {
            water =
                    LegacySavedData.get(level, TYPE, "terrariums_shaped_water", ShapedWater::load);
            CACHE.put(level, water);
        }
        return water;
    }

    public boolean has(BlockPos pos) {
        if (chunks.isEmpty()) {
            return false;
        }
        Map<Long, Integer> in = chunks.get(ChunkPos.pack(pos));
        return in != null && in.containsKey(pos.asLong());
    }

    /** The code at {@code pos}, or {@link #CALM} where there is none. */
    public int look(BlockPos pos) {
        Map<Long, Integer> in = chunks.get(ChunkPos.pack(pos));
        Integer look = in == null ? null : in.get(pos.asLong());
        return look == null ? CALM : look;
    }

    /** {@link #code}: how much is shown AND which way, one number. */
    public void set(BlockPos pos, int look) {
        // Any int is stored as given; the decoders clamp it when it is read.
        chunks.computeIfAbsent(ChunkPos.pack(pos), k -> new HashMap<>())
                .put(pos.asLong(), look);
        setDirty();
    }

    /** Forgets {@code pos}; true if it had a code. */
    public boolean remove(BlockPos pos) {
        long chunk = ChunkPos.pack(pos);
        Map<Long, Integer> in = chunks.get(chunk);
        if (in == null || in.remove(pos.asLong()) == null) {
            return false;
        }
        if (in.isEmpty()) {
            chunks.remove(chunk);
        }
        setDirty();
        return true;
    }

    /** A copy of the codes in one chunk, by block position. */
    public Map<Long, Integer> inChunk(ChunkPos pos) {
        Map<Long, Integer> in = chunks.get(pos.pack());
        // A copy, so a packet built from it doesn't change when this chunk is edited later.
        return in == null ? Map.of() : new HashMap<>(in);
    }

    /** Applies a packet to {@link #VIEW}: a whole chunk replaces what was known of it, and a code of
     * -1 removes its position. */
    public static void receive(long chunk, boolean whole, long[] positions, int[] looks) {
        if (whole) {
            clearChunk(chunk);
        }
        for (int i = 0; i < positions.length; i++) {
            // Only -1 removes; other negative codes are stored and decode to look 0, 0 pixels and
            // speed 0.
            if (looks[i] == -1) {
                VIEW.remove(positions[i]);
            } else {
                VIEW.put(positions[i], looks[i]);
            }
        }
    }

    public static void clearChunk(long chunk) {
        int cx = ChunkPos.getX(chunk);
        int cz = ChunkPos.getZ(chunk);
        // An arithmetic shift by 4 gives the chunk coordinate, also for negatives: x = -1 lies in
        // chunk -1. This scans every entry in VIEW.
        VIEW.keySet().removeIf(p -> BlockPos.getX(p) >> 4 == cx && BlockPos.getZ(p) >> 4 == cz);
    }

    private static ShapedWater load(CompoundTag tag, HolderLookup.Provider registries) {
        ShapedWater water = new ShapedWater();
        long[] pos = tag.getLongArray("Pos").orElse(new long[0]);
        // The int "Code" array is preferred; without it the older "Look" bytes are read. Save
        // always writes "Code", so the next save replaces the byte format.
        int[] looks = tag.contains("Code")
                ? tag.getIntArray("Code").orElse(new int[0])
                : unsigned(tag.getByteArray("Look").orElse(new byte[0]));
        // Pairs stop at the shorter array, so extra positions or codes are dropped.
        for (int i = 0; i < pos.length && i < looks.length; i++) {
            water.chunks
                    .computeIfAbsent(ChunkPos.pack(BlockPos.of(pos[i])), k -> new HashMap<>())
                    .put(pos[i], looks[i]);
        }
        return water;
    }

    /** Reads the older byte looks as 0-255. */
    private static int[] unsigned(byte[] bytes) {
        int[] out = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Masking keeps a byte such as -1 from becoming a negative code; it reads as 255.
            out[i] = bytes[i] & 0xFF;
        }
        return out;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        int n = 0;
        for (Map<Long, Integer> in : chunks.values()) {
            n += in.size();
        }
        long[] pos = new long[n];
        int[] looks = new int[n];
        int i = 0;
        for (Map<Long, Integer> in : chunks.values()) {
            for (Map.Entry<Long, Integer> e : in.entrySet()) {
                pos[i] = e.getKey();
                looks[i++] = e.getValue();
            }
        }
        tag.putLongArray("Pos", pos);
        tag.putIntArray("Code", looks);
        return tag;
    }
}
