/*
 * Reports the blocks this client detects as tintable, once per connection. Joining sets a pending
 * flag. The first client tick after that in which both the level and the player exist clears the
 * flag, runs TintDetection, stores the result locally under the player's method_5667, and sends it
 * to the server. Disconnecting cancels any pending report and empties ClientTintStore.
 */
package com.torlevik.biomepalette.client;

import com.torlevik.biomepalette.net.BPNetwork;
import com.torlevik.biomepalette.net.ReportTintablePacket;
import com.torlevik.biomepalette.tint.TintableBlocks;

import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2960;

public final class BPClientEvents {

    /**
     * Set on join and cleared on disconnect or when the report is made; only the tick handler acts
     * on it.
     */
    private static boolean reportPending;

    public static void register() {
        ClientPlayConnectionEvents.JOIN.register((h, s, mc) -> reportPending = true);

        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> {
            reportPending = false;
            ClientTintStore.clear();
        });

        ClientChunkEvents.CHUNK_UNLOAD.register(
                (level, chunk) -> ClientTintStore.forgetChunk(chunk.method_12004().method_8324()));

        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            if (!reportPending || mc.field_1687 == null || mc.field_1724 == null) return;
            // The flag is cleared before detection runs, so at most one report is attempted per
            // join even if detection or sending throws.
            reportPending = false;

            Set<class_2960> tintable = TintDetection.detect(mc.field_1687);
            TintableBlocks.setReported(mc.field_1724.method_5667(), tintable);
            BPNetwork.sendToServer(new ReportTintablePacket(tintable));
        });
    }
}
