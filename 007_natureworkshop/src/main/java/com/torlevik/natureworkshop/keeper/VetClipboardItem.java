/*
 * Makes the clipboard an item used on entities. On an animal, the server holds the target and
 * opens its breeding chart for the player.
 */
package com.torlevik.natureworkshop.keeper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The vet's clipboard. Right-click an animal to hold it and open its breeding chart.
 */
public class VetClipboardItem extends Item {
    public VetClipboardItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target,
                                  InteractionHand hand) {
        // Anything Keepers.animal rejects gets PASS, so the click falls through to other handling.
        if (!Keepers.animal(target)) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp) {
            Holding.hold(sp, target);
            Breeding.openChart(sp, target);
        }
        // Both sides report success for an animal, but only the server side holds it and opens the
        // chart.
        return InteractionResult.SUCCESS;
    }
}
