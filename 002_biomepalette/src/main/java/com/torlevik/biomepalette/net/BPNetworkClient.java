/*
 * Receives chunk tint snapshots, decoding them in the receiver callback and applying them on the
 * client thread. Sends server-bound packets through BPNetwork's channel lookup and encoder.
 */
package com.torlevik.biomepalette.net;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Client-side packet wiring. {@link BPNetwork#register()} only registers it in a client
 * environment.
 */
final class BPNetworkClient {

    private BPNetworkClient() {
    }

    static void register() {
        ClientPlayNetworking.registerGlobalReceiver(BPNetwork.CHUNK_TINT, (client, listener, buf, sender) -> {
            ChunkTintPacket msg = ChunkTintPacket.decode(buf);
            client.execute(() -> ChunkTintPacket.handle(msg));
        });
    }

    static void send(Object packet) {
        // BPNetwork.channel throws for anything but the three server-bound records.
        ClientPlayNetworking.send(BPNetwork.channel(packet), BPNetwork.write(packet));
    }
}
