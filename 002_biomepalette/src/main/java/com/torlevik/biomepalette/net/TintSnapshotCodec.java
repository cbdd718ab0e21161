/*
 * write sorts the packed positions, groups them into vertical runs and emits the chunk key, the
 * run count, then each run. read reverses this into a ChunkTintPacket, expanding every run back
 * into one entry per block. Blend 0 is never stored in the decoded blends map, which matches a
 * missing key reading as 0 on the write side.
 */
package com.torlevik.biomepalette.net;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteMaps;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

/**
 * Run-length codec for chunk tint snapshots.
 *
 * <p>Vertically adjacent blocks with the same biome and blend mode are written as one
 * {@code (start, run length, biome, blend)} record. The decoder is strict: it rejects runs outside
 * the chunk, empty or overlong runs, runs reaching above y 2047, too many positions in total, and
 * unknown blend modes.
 */
public final class TintSnapshotCodec {

    /**
     * Caps both the declared run count and the summed run lengths, which bounds the decoded maps
     * to about a million entries.
     */
    private static final int MAX_POSITIONS = 1_048_576;

    private record Run(long start, int length, class_2960 biome, int blend) {
    }

    private TintSnapshotCodec() {
    }

    public static void write(class_2540 buf, long chunk, Long2ObjectMap<class_2960> entries) {
        write(buf, chunk, entries, Long2ByteMaps.EMPTY_MAP);
    }

    public static void write(class_2540 buf, long chunk, Long2ObjectMap<class_2960> entries, Long2ByteMap blends) {
        long[] positions = entries.keySet().toLongArray();
        Arrays.sort(positions);

        ArrayList<Run> runs = new ArrayList<>();
        int i = 0;
        // A run only grows when the next sorted position is exactly one higher in y in the same
        // column. If sorting separates a column's blocks, they become extra runs, never wrong
        // ones.
        while (i < positions.length) {
            long first = positions[i++];
            class_2338 start = class_2338.method_10092(first);
            class_2960 biome = entries.get(first);
            int blend = blends.get(first);
            int length = 1;
            while (i < positions.length) {
                class_2338 next = class_2338.method_10092(positions[i]);
                // Example: sorted positions at y 64, 65 and 66 in one column, all with the same
                // biome and blend, give one run (start 64, length 3). A different biome at 66
                // splits this into runs of length 2 and 1.
                if (next.method_10263() != start.method_10263() || next.method_10260() != start.method_10260()
                        || next.method_10264() != start.method_10264() + length
                        || !biome.equals(entries.get(positions[i]))
                        || blend != blends.get(positions[i])) {
                    break;
                }
                length++;
                i++;
            }
            runs.add(new Run(first, length, biome, blend));
        }

        buf.writeLong(chunk);
        buf.method_10804(runs.size());
        for (Run run : runs) {
            buf.writeLong(run.start());
            buf.method_10804(run.length());
            buf.method_10812(run.biome());
            buf.writeByte(run.blend());
        }
    }

    public static ChunkTintPacket read(class_2540 buf) {
        long chunk = buf.readLong();
        int runCount = buf.method_10816();
        // Checked before anything is allocated, so a forged count fails at once.
        if (runCount < 0 || runCount > MAX_POSITIONS) {
            throw new IllegalArgumentException("Invalid tint run count");
        }

        Long2ObjectOpenHashMap<class_2960> entries = new Long2ObjectOpenHashMap<>();
        Long2ByteOpenHashMap blends = new Long2ByteOpenHashMap();
        int total = 0;
        for (int i = 0; i < runCount; i++) {
            class_2338 start = class_2338.method_10092(buf.readLong());
            int length = buf.method_10816();
            // Each run must hold 1 to 4096 blocks, end at y 2047 or lower, start in the declared
            // chunk and keep the total within MAX_POSITIONS. The total is updated inside the
            // condition, so it only advances once the earlier checks have passed.
            if (length < 1 || length > 4096 || start.method_10264() + length - 1 > 2047
                    || class_1923.method_37232(start) != chunk
                    || (total += length) > MAX_POSITIONS) {
                throw new IllegalArgumentException("Invalid tint column");
            }
            class_2960 biome = buf.method_10810();
            int blend = buf.readUnsignedByte();
            // readUnsignedByte yields 0 to 255, so only values above 2 need rejecting.
            if (blend > 2) {
                throw new IllegalArgumentException("Invalid blend mode");
            }
            for (int y = 0; y < length; y++) {
                long position = start.method_10086(y).method_10063();
                entries.put(position, biome);
                // Blend 0 is left out so the map holds only non-default modes.
                if (blend != 0) {
                    blends.put(position, (byte) blend);
                }
            }
        }
        return new ChunkTintPacket(chunk, entries, blends);
    }
}
