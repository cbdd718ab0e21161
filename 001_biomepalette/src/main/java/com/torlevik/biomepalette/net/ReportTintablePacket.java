/*
 * Sends the client's set of tintable block ids to the server, which stores it against the sender's
 * UUID through TintableBlocks.setReported. Encoding writes a VarInt count followed by each id.
 * Decoding caps the count before it allocates and reads.
 */
package com.torlevik.biomepalette.net;

import com.torlevik.biomepalette.BiomePalette;
import com.torlevik.biomepalette.tint.TintableBlocks;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: the set of tintable block ids the client knows about. The
 * server records it per player; decoding reads at most {@code MAX_ENTRIES} ids.
 */
public record ReportTintablePacket(Set<Identifier> ids) implements CustomPacketPayload {
    /**
     * Registered in BPNetwork as play-to-server.
     */
    public static final Type<ReportTintablePacket> TYPE = new Type<>(BiomePalette.id("report_tintable"));
    public static final StreamCodec<FriendlyByteBuf, ReportTintablePacket> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> encode(buf, msg), ReportTintablePacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Upper bound on the number of ids read from one packet.
     */
    private static final int MAX_ENTRIES = 8192;

    private static void encode(FriendlyByteBuf buf, ReportTintablePacket msg) {
        // The written count is the full set size; the cap applies only on the reading side.
        buf.writeVarInt(msg.ids.size());
        for (Identifier id : msg.ids) buf.writeIdentifier(id);
    }

    private static ReportTintablePacket decode(FriendlyByteBuf buf) {
        // A claimed count of 100000 reads 8192 ids, and a negative count skips the loop and yields
        // an empty set.
        int count = Math.min(buf.readVarInt(), MAX_ENTRIES);
        // The capacity is at least 16 and bounded by the capped count, so a large claimed size
        // cannot force a large allocation.
        Set<Identifier> ids = new HashSet<>(Math.max(16, count));
        // Duplicate ids collapse in the set, so the result may hold fewer entries than count.
        for (int i = 0; i < count; i++) ids.add(buf.readIdentifier());
        return new ReportTintablePacket(ids);
    }

    public static void handle(ReportTintablePacket msg, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer sender) {
            // The decoded set is passed on as is, keyed by the sender's UUID.
            TintableBlocks.setReported(sender.getUUID(), msg.ids());
        }
    }
}
