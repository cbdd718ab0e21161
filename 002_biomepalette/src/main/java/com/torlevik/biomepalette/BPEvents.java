/*
 * Wires the server-side hooks. BiomePalette.server is set when the server starts and cleared when
 * it stops, and a player's reported tintable set is dropped on disconnect. Stored tints are pruned
 * as each chunk loads, and changed chunks are pushed to clients at the end of every world tick.
 */
package com.torlevik.biomepalette;

import com.torlevik.biomepalette.net.BPNetwork;
import com.torlevik.biomepalette.net.ChunkTintPacket;
import com.torlevik.biomepalette.tint.ServerTintStore;
import com.torlevik.biomepalette.tint.TintPlacements;
import com.torlevik.biomepalette.tint.TintableBlocks;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1923;

public final class BPEvents {

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTING.register(s -> BiomePalette.server = s);
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> BiomePalette.server = null);

        // Forget what a player reported when they disconnect.
        ServerPlayConnectionEvents.DISCONNECT.register(
                (h, s) -> TintableBlocks.clearReported(h.field_14140.method_5667()));

        ServerChunkEvents.CHUNK_LOAD.register((level, chunk) ->
                ServerTintStore.get(level).prune(chunk));

        ServerTickEvents.END_WORLD_TICK.register(level -> {
            TintPlacements.endTick();
            var store = ServerTintStore.get(level);
            // This is the only place dirty chunk keys are read. Each key becomes one
            // ChunkTintPacket carrying that chunk's entries and blends.
            LongSet dirty = store.takeDirtyChunks();
            for (long packed : dirty) {
                class_1923 pos = new class_1923(packed);
                // The packed key is unpacked through class_1923 to get the two coordinates this
                // check takes. Chunks that fail the check get no packet in this tick.
                if (!level.method_8393(pos.field_9181, pos.field_9180)) continue;
                BPNetwork.sendToChunk(level, pos, new ChunkTintPacket(
                        packed, store.entriesIn(packed), store.blendsIn(packed)));
            }
        });
    }
}
