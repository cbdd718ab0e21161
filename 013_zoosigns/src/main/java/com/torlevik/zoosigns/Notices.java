package com.torlevik.zoosigns;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

// Sends a message to a player, unless messages are turned off in the config.
public final class Notices {
    private Notices() {}

    public static void tell(@Nullable Player player, Component message, boolean actionBar) {
        // A null player is skipped, so callers can pass an optional one without checking it first.
        if (player == null || ZooSignsConfig.messagesDisabled()) return;
        if (actionBar) player.sendOverlayMessage(message);
        else player.sendSystemMessage(message);
    }
}
