// Stand-in for Minecraft's PacketListener (not served here): the side that handles packets.
package net.minecraft.network;

/**
 * Empty here, though Minecraft's interface declares listener methods.
 */
public interface PacketListener {
}
