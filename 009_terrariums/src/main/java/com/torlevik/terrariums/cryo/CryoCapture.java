package com.torlevik.terrariums.cryo;

import com.torlevik.terrariums.compat.StoredMob;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Catches right-clicks on entities while an empty cryo cell is held, so the cell captures the mob
 * instead of the entity's own interaction running. The clicked entity is resolved to its root
 * ({@link StoredMob#owner}). Highest priority so nothing upstream eats the click first. Players are
 * left alone.
 */
@EventBusSubscriber(modid = "terrariums")
public final class CryoCapture {
    private CryoCapture() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        ItemStack held = event.getItemStack();
        // Only an empty cell captures. A filled cell or any other item leaves the click to its
        // normal handling.
        if (!(held.getItem() instanceof CryoCellItem) || StoredMob.has(held)) {
            return;
        }
        // The player check uses the resolved root, so clicking any entity whose root is a player
        // is also left alone.
        Entity target = StoredMob.owner(event.getTarget());
        if (target instanceof Player) {
            return;
        }
        // always cancel, on both sides, so the entity's own interaction never runs; only the
        // server performs the capture (or refuses it)
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getEntity() instanceof ServerPlayer player) {
            // The raw clicked entity is passed on, and capture resolves the root again itself.
            CryoCellItem.capture(player, event.getHand(), held, event.getTarget());
        }
    }

    /** A dropped, filled cell never despawns and cannot be destroyed. */
    @SubscribeEvent
    public static void onDropped(EntityJoinLevelEvent event) {
        // Only server-side item entities are changed. Client copies are skipped.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof ItemEntity item)) {
            return;
        }
        ItemStack stack = item.getItem();
        if (stack.getItem() instanceof CryoCellItem && StoredMob.has(stack)) {
            item.setUnlimitedLifetime();
            item.setPermanentlyInvulnerable(true);
        }
    }
}
