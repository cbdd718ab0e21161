package com.torlevik.biomepalette.net;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteMaps;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;

/**
 * Chunk-sized tint snapshots: consecutive same-biome columns collapse into
 * vertical runs (start position, length, biome, blend mode). Encoded straight
 * into the payload buffer; decoded into fastutil maps.
 */
public final class TintSnapshotCodec {
    /** Max runs and max total positions in one packet; readers reject beyond this. */
    private static final int MAX_POSITIONS = 1048576;

    private TintSnapshotCodec() {}

    public static void write(FriendlyByteBuf buf, long chunk,
            Long2ObjectMap<Identifier> entries) {
        write(buf, chunk, entries, Long2ByteMaps.EMPTY_MAP);
    }

    public static void write(FriendlyByteBuf buf, long chunk,
            Long2ObjectMap<Identifier> entries, Long2ByteMap blends) {
        // Sorting the packed longs keeps each x/z column together in ascending packed order, so
        // one forward scan finds every run.
        long[] positions = entries.keySet().toLongArray();
        Arrays.sort(positions);

        int i = 0;
        // One vertical run: the first packed position, how many positions it spans upward, and the
        // biome and blend mode they share.
        record Run(long start, int length, Identifier biome, int blend) {}
        var runs = new ArrayList<Run>();
        while (i < positions.length) {
            long packed = positions[i++];
            BlockPos start = BlockPos.of(packed);
            Identifier biome = entries.get(packed);
            // An absent blend reads as the map's default of 0, so the one-argument overload
            // encodes every run with blend 0.
            int blend = blends.get(packed);
            int length = 1;
            while (i < positions.length) {
                BlockPos next = BlockPos.of(positions[i]);
                // Contiguous column continuation: same x/z, consecutive y, and
                // the same biome and blend mode (a change starts a new run).
                if (next.getX() != start.getX() || next.getZ() != start.getZ()
                        || next.getY() != start.getY() + length
                        || !biome.equals(entries.get(positions[i]))
                        || blend != blends.get(positions[i])) {
                    break;
                }
                length++;
                i++;
            }
            runs.add(new Run(packed, length, biome, blend));
        }

        // Field order here must match read(): chunk, run count, then start, length, biome and
        // blend byte for each run.
        buf.writeLong(chunk);
        buf.writeVarInt(runs.size());
        for (Run run : runs) {
            buf.writeLong(run.start());
            buf.writeVarInt(run.length());
            buf.writeIdentifier(run.biome());
            buf.writeByte(run.blend());
        }
    }

    /**
     * Rebuilds the per-position maps from runs; a run starting at y=10 with length 3 fills y=10,
     * 11 and 12. Any out-of-range field throws.
     */
    public static ChunkTintPacket read(FriendlyByteBuf buf) {
        long chunk = buf.readLong();
        int runCount = buf.readVarInt();
        if (runCount < 0 || runCount > MAX_POSITIONS) {
            throw new IllegalArgumentException("Invalid tint run count");
        }
        var entries = new Long2ObjectOpenHashMap<Identifier>();
        var blends = new Long2ByteOpenHashMap();
        int totalPositions = 0;
        for (int r = 0; r < runCount; r++) {
            BlockPos start = BlockPos.of(buf.readLong());
            int length = buf.readVarInt();
            // Runs expand into per-column entries; checking every bound here
            // keeps the expansion below bounded, so a crafted packet cannot
            // force an unbounded decode.
            if (length < 1 || length > 4096
                    || start.getY() + length - 1 > 2047
                    || ChunkPos.pack(start) != chunk
                    || (totalPositions += length) > MAX_POSITIONS) {
                throw new IllegalArgumentException("Invalid tint column");
            }
            Identifier biome = buf.readIdentifier();
            // The unsigned read gives 0 to 255, so only the upper bound needs checking.
            int blend = buf.readUnsignedByte();
            if (blend > 2) {
                throw new IllegalArgumentException("Invalid blend mode");
            }
            // Blend mode 0 is the default and is not stored.
            for (int y = 0; y < length; y++) {
                long pos = start.above(y).asLong();
                entries.put(pos, biome);
                if (blend != 0) {
                    blends.put(pos, (byte) blend);
                }
            }
        }
        return new ChunkTintPacket(chunk, entries, blends);
    }
}
