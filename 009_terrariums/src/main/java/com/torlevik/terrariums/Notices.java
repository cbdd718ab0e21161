package com.torlevik.terrariums;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** The one place the mod talks to a player.
 *
 *  tell() honours the config switch that silences the mod's messages;
 *  show() always sends.
 */
public final class Notices {

    private Notices() {}

    /** Sends the message unless the player is null or messages are disabled. */
    public static void tell(@Nullable net.minecraft.world.entity.player.Player player,
                            Component message, boolean actionBar) {
        // The player check comes first, so a null player never reaches the config read.
        if (player == null) return;
        // Before the config loads this reads false, so messages still go out.
        if (TerrariumsConfig.messagesDisabled()) return;
        // True sends to the action bar line, false to chat.
        if (actionBar) player.sendOverlayMessage(message);
        else player.sendSystemMessage(message);
    }

    /** Sends the message whatever the config says, unless the player is null. */
    public static void show(@Nullable Player player, Component message, boolean actionBar) {
        if (player == null) return;
        if (actionBar) player.sendOverlayMessage(message);
        else player.sendSystemMessage(message);
    }
}
