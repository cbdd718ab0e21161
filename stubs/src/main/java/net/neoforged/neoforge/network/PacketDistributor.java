// Stand-in for NeoForge's PacketDistributor, written for this build: server-to-client sends; each payload goes through its StreamCodec to the client handler (standin.Payloads).
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import standin.Payloads;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Payloads.toClient(player, payload);
        // Each extra payload is handed over on its own, unlike NeoForge, which wraps several
        // payloads into one bundle packet.
        for (CustomPacketPayload p : payloads) Payloads.toClient(player, p);
    }

    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunkPos, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : Payloads.playersTracking(level, chunkPos)) sendToPlayer(player, payload, payloads);
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : Payloads.playersTracking(entity)) {
            if (player != entity) sendToPlayer(player, payload, payloads);
        }
    }
}
