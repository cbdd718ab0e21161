// Stand-in for NeoForge's ClientPlayerNetworkEvent (not served here): the local player joining (LoggingIn) or leaving (LoggingOut) a world.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    private final LocalPlayer player;

    /**
     * Carries only the player; NeoForge's event also holds the game mode controller and the
     * network connection.
     */
    protected ClientPlayerNetworkEvent(LocalPlayer player) { this.player = player; }

    public LocalPlayer getPlayer() { return player; }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(LocalPlayer player) { super(player); }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(LocalPlayer player) { super(player); }
    }

    public static class Clone extends ClientPlayerNetworkEvent {
        private final LocalPlayer oldPlayer;

        public Clone(LocalPlayer oldPlayer, LocalPlayer newPlayer) {
            super(newPlayer);
            this.oldPlayer = oldPlayer;
        }

        public LocalPlayer getOldPlayer() { return oldPlayer; }
        public LocalPlayer getNewPlayer() { return getPlayer(); }
    }

    /** The level the player is in (or leaves). */
    public ClientLevel getLevel() { return player == null ? null : (ClientLevel) player.level(); }
}
