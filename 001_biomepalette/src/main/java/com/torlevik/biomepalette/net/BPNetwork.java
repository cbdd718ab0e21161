/*
 * Registers the mod's custom payloads with NeoForge's versioned registrar and wraps the
 * distributors used to send them. Three payloads travel from client to server: paint tool
 * settings, biome selection and the tintable block report. ChunkTintPacket travels from server to
 * client. Each handler lambda delegates to the packet's static handle method. The send helpers
 * choose the route: to the server, to one player, or to every player tracking a chunk.
 */
package com.torlevik.biomepalette.net;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Annotation-based subscription lets NeoForge find register and call it when
 * RegisterPayloadHandlersEvent fires, with no manual bus registration.
 */
@EventBusSubscriber(modid = "biomepalette")
public final class BPNetwork {
    /**
     * Both sides negotiate these payloads under this version string, so any change to a payload's
     * wire layout calls for a new value.
     */
    private static final String VERSION = "4";

    /**
     * Static helpers only; never instantiated.
     */
    private BPNetwork() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // All four payloads share this one registrar and its version.
        PayloadRegistrar registrar = event.registrar(VERSION);
        registrar.playToServer(PaintToolPacket.TYPE, PaintToolPacket.STREAM_CODEC,
                (payload, context) -> PaintToolPacket.handle((PaintToolPacket) payload, context));
        registrar.playToServer(SelectBiomePacket.TYPE, SelectBiomePacket.STREAM_CODEC,
                (payload, context) -> SelectBiomePacket.handle((SelectBiomePacket) payload, context));
        registrar.playToServer(ReportTintablePacket.TYPE, ReportTintablePacket.STREAM_CODEC,
                (payload, context) -> ReportTintablePacket.handle((ReportTintablePacket) payload, context));
        // The only client-bound payload; its handler writes into ClientTintStore.
        registrar.playToClient(ChunkTintPacket.TYPE, ChunkTintPacket.STREAM_CODEC,
                (payload, context) -> ChunkTintPacket.handle((ChunkTintPacket) payload, context));
    }

    public static void sendToServer(CustomPacketPayload payload) {
        // Client-side send; ClientPacketDistributor is part of NeoForge's client network API.
        ClientPacketDistributor.sendToServer(payload);
    }

    public static void sendTo(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    public static void sendToChunk(ServerLevel level, ChunkPos chunkPos, CustomPacketPayload payload) {
        // Reaches every player currently tracking chunkPos in level, not the whole server.
        PacketDistributor.sendToPlayersTrackingChunk(level, chunkPos, payload);
    }
}
