package com.torlevik.biomepalette.net;

import com.torlevik.biomepalette.BPConfig;
import com.torlevik.biomepalette.item.BiomePaintItem;
import com.torlevik.biomepalette.item.PaintToolData;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * Validates and applies settings written from the paint palette. Server-side
 * only: the selected stack is re-resolved from the player's own inventory so a
 * spoofed packet can only retarget a tool the player actually holds, and the
 * requested biome must exist in the live registry.
 */
public final class PaintToolSettings {
    private PaintToolSettings() {
    }

    public static void apply(ServerPlayer player, boolean offhand, int slot, Identifier biome, int radius, int target) {
        // The older six-argument form stores blend 0.
        apply(player, offhand, slot, biome, radius, target, 0);
    }

    public static void apply(ServerPlayer player, boolean offhand, int slot, Identifier biome, int radius, int target, int blend) {
        // The slot must equal the currently selected hotbar slot, even for the offhand; anything
        // else drops the request.
        if (player.isSpectator() || slot != player.getInventory().getSelectedSlot()) {
            return;
        }
        ItemStack stack = player.getItemInHand(offhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        if (!(stack.getItem() instanceof BiomePaintItem tool)) {
            return;
        }
        // A null biome skips the registry check and is stored as is.
        if (biome != null && !player.level().registryAccess().lookupOrThrow(Registries.BIOME).containsKey(biome)) {
            return;
        }
        // Out-of-range values reject the whole request instead of being clamped: blend and target
        // 0..2, radius 0..8.
        if (blend < 0 || blend > 2 || radius < 0 || radius > 8 || target < 0 || target > 2) {
            return;
        }
        // Clamp explicit radius overrides to the server config so a modified
        // client can't bypass the configured cap via the tool panel.
        int safeRadius = tool.isArea()
                ? Math.max(2, Math.min(radius, BPConfig.CONFIG.maxPaintRadius.get()))
                : 0;
        // Non-area tools always store radius 0 and target 0. Area tools store at least 2: with a
        // cap of 5, request 8 stores 5 and request 0 stores 2.
        PaintToolData data = new PaintToolData(biome, safeRadius, tool.isArea() ? target : 0, blend);
        data.save(stack);
        // Syncs the rewritten stack back to the client.
        player.inventoryMenu.broadcastChanges();
    }
}
