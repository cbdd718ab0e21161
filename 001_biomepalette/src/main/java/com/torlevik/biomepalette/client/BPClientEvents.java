/*
 * Reports the client's detected tintable blocks to the server once per login, and clears the
 * client tint store on logout or when a client level unloads. Login only raises a flag. The next
 * client tick that finds both a level and a player runs TintDetection, records the result locally
 * under the player's UUID and sends it to the server.
 */
package com.torlevik.biomepalette.client;

import com.torlevik.biomepalette.BiomePalette;
import com.torlevik.biomepalette.net.BPNetwork;
import com.torlevik.biomepalette.net.ReportTintablePacket;
import com.torlevik.biomepalette.tint.TintableBlocks;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = BiomePalette.MOD_ID, value = Dist.CLIENT)
public final class BPClientEvents {
    /** Set on login; the actual report waits until a level exists to run detection against. */
    private static boolean reportPending;

    private BPClientEvents() {
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        reportPending = true;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Dropped on logout so no report is sent after leaving the server.
        reportPending = false;
        ClientTintStore.clear();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Only client levels clear the store, since this event also fires for server levels when
        // the server runs in the same process.
        if (event.getLevel().isClientSide()) {
            ClientTintStore.clear();
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!reportPending) return;
        var mc = Minecraft.getInstance();
        if (mc.level != null && mc.player != null) {
            // Cleared before detection runs, so a failing detection is logged once and not retried
            // every tick.
            reportPending = false;
            try {
                Set<Identifier> detected = TintDetection.detect(mc.level);
                // Stored locally under the player's UUID as well as sent in the packet.
                TintableBlocks.setReported(mc.player.getUUID(), detected);
                BPNetwork.sendToServer(new ReportTintablePacket(detected));
            } catch (Throwable t) {
                BiomePalette.LOGGER.warn("Biome Palette: could not determine tintable blocks", t);
            }
        }
    }
}
