// Stand-in for Minecraft's ClientboundSetExperiencePacket (not served here): the player's experience for the client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetExperiencePacket(float experienceProgress, int totalExperience, int experienceLevel) implements Packet<ClientGamePacketListener> {
}
