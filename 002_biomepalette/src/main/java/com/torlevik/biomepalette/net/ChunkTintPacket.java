package com.torlevik.biomepalette.net;

import com.torlevik.biomepalette.BPDebug;
import com.torlevik.biomepalette.client.ClientTintStore;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import net.minecraft.class_1923;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

/**
 * Snapshot of the painted blocks in one chunk, keyed by packed block position, together with
 * the blend mode of every block that has one. The client hands it to its tint store for that chunk.
 */
public record ChunkTintPacket(long chunkKey, Long2ObjectMap<class_2960> entries, Long2ByteMap blends) {

    /**
     * Absent blend entries read back as 0, so this form sends every block with blend mode 0.
     */
    public ChunkTintPacket(long chunkKey, Long2ObjectMap<class_2960> entries) {
        this(chunkKey, entries, Long2ByteMaps.EMPTY_MAP);
    }

    public static void encode(ChunkTintPacket msg, class_2540 buf) {
        TintSnapshotCodec.write(buf, msg.chunkKey, msg.entries, msg.blends);
    }

    public static ChunkTintPacket decode(class_2540 buf) {
        return TintSnapshotCodec.read(buf);
    }

    /** Runs on the client thread. */
    public static void handle(ChunkTintPacket msg) {
        // Both coordinates are taken from the same chunk key the store is updated for.
        BPDebug.trace("recv", "chunk %d,%d <- %d entries", new class_1923(msg.chunkKey()).field_9181, new class_1923(msg.chunkKey()).field_9180, msg.entries().size());
        ClientTintStore.putChunk(msg.chunkKey(), msg.entries(), msg.blends());
    }
}
