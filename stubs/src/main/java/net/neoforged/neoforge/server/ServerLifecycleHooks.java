// Stand-in for NeoForge's ServerLifecycleHooks, written for this build: knows the running (integrated) server, which the host sets.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Host side: the server that has started (null once stopped). */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
