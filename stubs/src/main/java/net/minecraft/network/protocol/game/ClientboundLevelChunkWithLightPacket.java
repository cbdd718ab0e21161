// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket (not served here): "resend this chunk"; client and server share one level here, so it only names the chunk.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final LevelChunk chunk;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged) {
        // This ignores the light arguments, which Minecraft packs and sends.
        this.chunk = chunk;
    }

    public LevelChunk getChunk() { return chunk; }
}
