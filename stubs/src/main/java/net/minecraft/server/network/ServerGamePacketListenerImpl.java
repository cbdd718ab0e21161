// Stand-in for Minecraft's ServerGamePacketListenerImpl (not served here): a player's connection; sent packets go to a sink the host sets (none: dropped).
package net.minecraft.server.network;

import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private Consumer<Packet<?>> sink = p -> { };

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void setSink(Consumer<Packet<?>> sink) {
        this.sink = sink;
    }

    public void send(Packet<?> packet) {
        sink.accept(packet);
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /**
     * Moves only; Minecraft also sends a teleport packet.
     */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.teleportTo(x, y, z);
        player.setYRot(yRot);
        player.setXRot(xRot);
    }
}
