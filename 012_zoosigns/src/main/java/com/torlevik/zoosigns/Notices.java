package com.torlevik.zoosigns;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/** Sends messages to players, unless the config turns messages off. */
public final class Notices {
    private Notices() {
    }

    /** Shows a message on the action bar or in chat, when messages are enabled. */
    public static void tell(@Nullable Player player, Component message, boolean actionBar) {
        // A null player or disabled messages drops the message silently.
        if (player == null || ZooSignsConfig.messagesDisabled()) return;
        if (actionBar) player.sendOverlayMessage(message);
        else player.sendSystemMessage(message);
    }
}
