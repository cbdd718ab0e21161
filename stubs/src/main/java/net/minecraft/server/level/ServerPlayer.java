// Stand-in for Minecraft's ServerPlayer (not served here): the server's player, with its connection, server and permissions.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    /**
     * Every player starts at operator level 4 here; Minecraft takes a player's level from the
     * server's operator list.
     */
    private PermissionSet permissions = PermissionSet.ofLevel(4);

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
        this.gameMode = new ServerPlayerGameMode(this);
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public ServerLevel serverLevel() {
        return level();
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public void setPermissions(PermissionSet permissions) {
        this.permissions = permissions;
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        displayClientMessage(message, overlay);
    }

    /**
     * Does nothing here; in Minecraft it clears the cached health, food and experience so they are
     * sent to the client again.
     */
    public void resetSentInfo() {
    }

    /** Where the player respawns, set by /spawnpoint; null: the world spawn (the overworld's). */
    private net.minecraft.world.level.storage.LevelData.RespawnData respawnPoint;

    public void setRespawnPosition(net.minecraft.world.level.storage.LevelData.RespawnData at) {
        respawnPoint = at;
    }

    /** A dead player stays in its level (the client's death screen) until it respawns. */
    @Override
    public void die(net.minecraft.world.damagesource.DamageSource source) {
    }

    @Override
    public void kill(ServerLevel level) {
        setHealth(0.0F);
        die(level.damageSources().genericKill());
    }

    /**
     * The death screen's Respawn, on the server: full health at the respawn point, in its level (the world spawn when none
     * is set or its level is gone), then PlayerRespawnEvent. Minecraft makes a new player copying the kept data; this one
     * stays, with its inventory and persistent data.
     */
    public void respawn() {
        var at = respawnPoint != null && server.getLevel(respawnPoint.dimension()) != null ? respawnPoint : server.overworld().getRespawnData();
        setHealth(getMaxHealth());
        // Entity's move, not this class's: a respawn posts no PlayerChangedDimensionEvent
        super.teleportTo(server.getLevel(at.dimension()), at.pos().getX() + 0.5, at.pos().getY(), at.pos().getZ() + 0.5,
                java.util.Set.of(), at.yaw(), at.pitch(), true);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(this));
    }

    /** As NeoForge patches it: moving into another level posts PlayerChangedDimensionEvent. */
    @Override
    public boolean teleportTo(ServerLevel to, double x, double y, double z, java.util.Set<net.minecraft.world.entity.Relative> relative,
                              float yRot, float xRot, boolean resetCamera) {
        ServerLevel from = level();
        boolean moved = super.teleportTo(to, x, y, z, relative, yRot, xRot, resetCamera);
        if (from != to) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this));
        return moved;
    }
}
