/*
 * Polled each client tick, this sends the configured interior distance to the server whenever the
 * connection or the value differs from the last one sent. The two static fields remember that last
 * send.
 */
package com.torlevik.terrariums.client;

import com.torlevik.terrariums.TerrariumsClientConfig;
import com.torlevik.terrariums.net.TerrariumsNetwork;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class InteriorDistanceSync {

    private static Object toldConnection;
    private static int told = -1;

    private InteriorDistanceSync() {
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        Object connection = mc.getConnection();
        // Forgetting the connection here means any later connection, even the same object
        // returning, triggers a fresh send.
        if (connection == null || mc.player == null) {
            toldConnection = null;
            return;
        }
        int blocks = TerrariumsClientConfig.interiorDistance();
        if (connection != toldConnection || blocks != told) {
            toldConnection = connection;
            told = blocks;
            try {
                ClientPacketDistributor.sendToServer(new TerrariumsNetwork.InteriorDistance(blocks));
            } catch (RuntimeException ignored) {
                // A failed send is dropped; it is sent again only on a new connection or setting.
            }
        }
    }
}
