package com.torlevik.terrariums.world;

import com.torlevik.terrariums.net.TerrariumsNetwork;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

/** Sends what {@link ShapedWater} knows to clients: changes go to the players tracking the changed
 * chunks, and a chunk's whole set of codes goes to a player when the chunk is sent to them. */
public final class ShapedWaterNews {
    private ShapedWaterNews() {
    }

    public static void send(ServerLevel level, Map<BlockPos, Integer> delta) {
        // Grouped by chunk because each packet covers one chunk; LinkedHashMap keeps the delta's
        // order within a chunk.
        Map<Long, Map<Long, Integer>> byChunk = new HashMap<>();
        for (Map.Entry<BlockPos, Integer> e : delta.entrySet()) {
            byChunk.computeIfAbsent(ChunkPos.pack(e.getKey()), k -> new LinkedHashMap<>())
                    .put(e.getKey().asLong(), e.getValue());
        }
        for (Map.Entry<Long, Map<Long, Integer>> c : byChunk.entrySet()) {
            // Each chunk's changes go to that chunk's own trackers.
            PacketDistributor.sendToPlayersTrackingChunk(level, ChunkPos.unpack(c.getKey()),
                    packet(c.getKey(), false, c.getValue()));
        }
    }

    /** A whole-chunk packet replaces whatever the player held of that chunk before. */
    public static void chunkSent(ServerPlayer player, ServerLevel level, ChunkPos chunk) {
        Map<Long, Integer> in = ShapedWater.of(level).inChunk(chunk);
        if (in.isEmpty()) {
            return;
        }
        // Only this player gets it, marked whole, so their client clears its copy of the chunk
        // first.
        PacketDistributor.sendToPlayer(player, packet(chunk.pack(), true, in));
    }

    /** Removes {@code pos} and, if it had a code, tells the chunk's trackers to drop it. */
    public static void forget(ServerLevel level, BlockPos pos) {
        if (ShapedWater.of(level).remove(pos)) {
            Map<BlockPos, Integer> gone = new HashMap<>();
            // immutable() because the position becomes a map key, and a mutable one could be
            // changed by the caller afterwards.
            gone.put(pos.immutable(), -1); // -1 tells clients to drop the position
            send(level, gone);
        }
    }

    private static TerrariumsNetwork.ShapedWaterData packet(long chunk, boolean whole, Map<Long, Integer> entries) {
        // Positions and codes are filled in one pass, so index i pairs them the way receive reads
        // them.
        long[] pos = new long[entries.size()];
        int[] looks = new int[entries.size()];
        int i = 0;
        for (Map.Entry<Long, Integer> e : entries.entrySet()) {
            pos[i] = e.getKey();
            looks[i++] = e.getValue();
        }
        return new TerrariumsNetwork.ShapedWaterData(chunk, whole, pos, looks);
    }
}
