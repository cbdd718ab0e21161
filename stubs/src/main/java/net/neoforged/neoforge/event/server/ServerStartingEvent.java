// Stand-in for NeoForge's ServerStartingEvent, written for this build: posted by the host while its integrated server starts.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
