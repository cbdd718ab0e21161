/*
 * Holds the mod's four channels. The three server-bound channels are registered here with a
 * decoder and a handler, and BPNetworkClient wires the client-bound chunk tint channel only in a
 * client environment. Packets are plain records: write picks the encoder by record type, and
 * channel maps the server-bound types to their ids. sendTo and sendToChunk only ever send
 * ChunkTintPacket, and they silently drop any other packet.
 */
package com.torlevik.biomepalette.net;

import com.torlevik.biomepalette.BiomePalette;

import io.netty.buffer.Unpooled;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1923;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class BPNetwork {

    /**
     * Each server-bound id must match its mapping in channel. CHUNK_TINT is the only id the server
     * sends on.
     */
    public static final class_2960 PAINT_TOOL = BiomePalette.id("paint_tool");
    public static final class_2960 SELECT_BIOME = BiomePalette.id("select_biome");
    public static final class_2960 REPORT_TINTABLE = BiomePalette.id("report_tintable");
    public static final class_2960 CHUNK_TINT = BiomePalette.id("chunk_tint");

    private BPNetwork() {
    }

    public static void register() {
        serverbound(PAINT_TOOL, PaintToolPacket::decode, PaintToolPacket::handle);
        serverbound(SELECT_BIOME, SelectBiomePacket::decode, SelectBiomePacket::handle);
        serverbound(REPORT_TINTABLE, ReportTintablePacket::decode, ReportTintablePacket::handle);

        if (FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT) {
            BPNetworkClient.register();
        }
    }

    private static <T> void serverbound(class_2960 channel, Function<class_2540, T> decode,
                                        BiConsumer<T, class_3222> handle) {
        // Decoding happens inside the receiver callback, before the hop to the server thread, so
        // the task passed to execute captures only the decoded message and never the buffer.
        ServerPlayNetworking.registerGlobalReceiver(channel, (server, player, listener, buf, sender) -> {
            T msg = decode.apply(buf);
            server.execute(() -> handle.accept(msg, player));
        });
    }

    public static void sendToServer(Object packet) {
        BPNetworkClient.send(packet);
    }

    public static void sendTo(class_3222 player, Object packet) {
        // Any packet other than ChunkTintPacket is ignored rather than rejected.
        if (packet instanceof ChunkTintPacket p) {
            ServerPlayNetworking.send(player, CHUNK_TINT, write(p));
        }
    }

    public static void sendToChunk(class_3218 level, class_1923 chunkPos, Object packet) {
        if (packet instanceof ChunkTintPacket p) {
            // Sends to each player that PlayerLookup.tracking returns for the chunk, encoding a
            // fresh buffer for every player.
            for (class_3222 player : PlayerLookup.tracking(level, chunkPos)) {
                ServerPlayNetworking.send(player, CHUNK_TINT, write(p));
            }
        }
    }

    /**
     * Throws IllegalArgumentException for any object that is not one of the four packet records.
     */
    static class_2540 write(Object packet) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        if (packet instanceof ChunkTintPacket p) {
            ChunkTintPacket.encode(p, buf);
        } else if (packet instanceof PaintToolPacket p) {
            PaintToolPacket.encode(p, buf);
        } else if (packet instanceof SelectBiomePacket p) {
            SelectBiomePacket.encode(p, buf);
        } else if (packet instanceof ReportTintablePacket p) {
            ReportTintablePacket.encode(p, buf);
        } else {
            throw new IllegalArgumentException("Not a Biome Palette packet: " + packet);
        }
        return buf;
    }

    /**
     * ChunkTintPacket has no mapping here, so passing it throws.
     */
    static class_2960 channel(Object packet) {
        if (packet instanceof PaintToolPacket) return PAINT_TOOL;
        if (packet instanceof SelectBiomePacket) return SELECT_BIOME;
        if (packet instanceof ReportTintablePacket) return REPORT_TINTABLE;
        throw new IllegalArgumentException("Not a server-bound Biome Palette packet: " + packet);
    }
}
