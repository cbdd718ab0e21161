// Stand-in for Minecraft's LocalPlayer (not served here): the client's own player (a Player in the client level), with the client-only bits the mods read.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    public ClientLevel clientLevel() { return (ClientLevel) level(); }
}
