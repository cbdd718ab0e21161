// Stand-in for Minecraft's Connection (not served here): a network connection; the one-process host has no real one.
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;

public class Connection {
    /**
     * Drops packets, unlike Minecraft.
     */
    public void send(Packet<?> packet) {
    }

    public boolean isConnected() { return true; }

    public boolean isMemoryConnection() { return true; }
}
