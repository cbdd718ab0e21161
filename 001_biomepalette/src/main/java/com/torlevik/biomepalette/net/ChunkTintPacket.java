/*
 * Carries one chunk's tint snapshot from server to client: a packed chunk key, a long-keyed map of
 * biome ids, and a map of blend bytes. Serialization is handed entirely to TintSnapshotCodec in
 * both directions. On arrival, the handler stores the two maps in ClientTintStore under the chunk
 * key. The two-argument constructor serves senders that have no blends.
 */
package com.torlevik.biomepalette.net;

import com.torlevik.biomepalette.BPDebug;
import com.torlevik.biomepalette.BiomePalette;
import com.torlevik.biomepalette.client.ClientTintStore;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * chunkKey is the packed long that ChunkPos.unpack decodes in handle.
 */
public record ChunkTintPacket(long chunkKey, Long2ObjectMap<Identifier> entries, Long2ByteMap blends) implements CustomPacketPayload {
    /** Convenience constructor without sub-block blends. */
    public ChunkTintPacket(long chunkKey, Long2ObjectMap<Identifier> entries) {
        // Long2ByteMaps.EMPTY_MAP is fastutil's shared immutable empty map, so the constructor
        // allocates nothing for blends.
        this(chunkKey, entries, Long2ByteMaps.EMPTY_MAP);
    }

    /**
     * Channel id built by BiomePalette.id from "chunk_tint"; BPNetwork registers it as
     * play-to-client.
     */
    public static final Type<ChunkTintPacket> TYPE = new Type<>(BiomePalette.id("chunk_tint"));

    /**
     * Both directions go through TintSnapshotCodec, so the field order only has to agree inside
     * that one class.
     */
    public static final StreamCodec<FriendlyByteBuf, ChunkTintPacket> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> encode(buf, msg),
            ChunkTintPacket::decode
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(FriendlyByteBuf buf, ChunkTintPacket msg) {
        // Writes the key, entries and blends in that order.
        TintSnapshotCodec.write(buf, msg.chunkKey, msg.entries, msg.blends);
    }

    private static ChunkTintPacket decode(FriendlyByteBuf buf) {
        // Reads chunkKey + entries + blends in lockstep with encode().
        return TintSnapshotCodec.read(buf);
    }

    public static void handle(ChunkTintPacket msg, IPayloadContext context) {
        // The store update runs only on a physical client distribution.
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            // Decoded only for the debug trace.
            ChunkPos pos = ChunkPos.unpack(msg.chunkKey);
            BPDebug.trace("recv", "chunk %d,%d <- %d entries", pos.x(), pos.z(), msg.entries.size());
            // Stores both maps under the chunk key; the render-side mixins read tint state from
            // ClientTintStore.
            ClientTintStore.putChunk(msg.chunkKey, msg.entries, msg.blends);
        }
    }
}
