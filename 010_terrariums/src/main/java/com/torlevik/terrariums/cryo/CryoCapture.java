package com.torlevik.terrariums.cryo;

import com.torlevik.terrariums.compat.StoredMob;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Hooks for the {@link CryoCellItem}: a right-click on an entity with an empty cell captures it,
 * and a dropped filled cell is kept from despawning or being destroyed.
 */
public final class CryoCapture {
    private CryoCapture() {
    }

    /** Registers the capture and dropped-cell handlers. */
    public static void register() {
        // Fires for both hands, on client and server alike; the hand passed in picks the stack, so
        // an off-hand cell can capture as well.
        UseEntityCallback.EVENT.register((player, level, hand, target, hitResult) -> onInteract(player, hand, target));
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> onDropped(entity));
    }

    private static InteractionResult onInteract(Player player, InteractionHand hand, Entity target) {
        var mainHand = player.getItemInHand(hand);
        // Only an empty cell captures. A filled cell passes, so its release goes through useOn or
        // use instead.
        if (!(mainHand.getItem() instanceof CryoCellItem) || StoredMob.has(mainHand)) {
            return InteractionResult.PASS;
        }
        // The capture acts on the entity StoredMob resolves as the owner of the clicked one.
        var captured = StoredMob.owner(target);
        if (captured instanceof Player) {
            return InteractionResult.PASS; // players never fit; fall through to normal interaction
        }
        if (player instanceof ServerPlayer serverPlayer) {
            CryoCellItem.capture(serverPlayer, hand, mainHand, target);
        }
        // SUCCESS on both sides, even when the capture is refused by a notice, so the click never
        // falls through to normal interaction.
        return InteractionResult.SUCCESS;
    }

    /** A dropped cell holding a mob never despawns and cannot be destroyed. */
    private static void onDropped(Entity entity) {
        if (!(entity instanceof ItemEntity item)) {
            return;
        }
        var stack = item.getItem();
        if (!(stack.getItem() instanceof CryoCellItem) || !StoredMob.has(stack)) {
            return;
        }
        // ENTITY_LOAD runs for items newly dropped and for items reloaded with a chunk, so a
        // filled cell keeps these flags across restarts.
        item.setUnlimitedLifetime();
        item.setPermanentlyInvulnerable(true);
    }
}
