package com.torlevik.terrariums.habitat;

import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerResync {
    private PlayerResync() {}

    /** Resends the experience bar and resets the player's sent info after a teleport. */
    public static void afterTeleport(ServerPlayer player) {
        player.connection.send(new ClientboundSetExperiencePacket(player.experienceProgress, player.totalExperience, player.experienceLevel));
        player.getFoodData().setSaturation(player.getFoodData().getSaturationLevel());
        // This clears the last-sent values, so health, food and experience are sent again rather
        // than skipped as unchanged.
        player.resetSentInfo();
    }
}
