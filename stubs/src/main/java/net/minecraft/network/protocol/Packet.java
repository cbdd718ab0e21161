// Stand-in for Minecraft's Packet (not served here): a message for one side; here packets are handed over in process, not sent.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    /**
     * This does nothing by default; Minecraft packets must implement it.
     */
    default void handle(T listener) {
    }
}
