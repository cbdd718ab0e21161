package com.torlevik.natureworkshop.traiteditor;

import com.torlevik.terrariums.Notices;
import com.torlevik.terrariums.block.entity.LegacyTags;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Trait Editor. Using it on a living thing freezes it and opens the editor with its saved
 * data. Players are left alone, and a player who is not allowed to edit only gets a notice.
 */
public class TraitEditorItem extends Item {

    public TraitEditorItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target,
                                                  InteractionHand hand) {
        // Players are never edited, even when this method is reached directly.
        if (target instanceof Player) return InteractionResult.PASS;
        // On the client nothing happens beyond returning SUCCESS; freezing and opening are done on
        // the server.
        if (player instanceof ServerPlayer sp) {
            // Shared by both activation paths (the item use and the interact event): without
            // permission, nothing is frozen and no editor opens.
            if (!TraitEditorServer.allowed(sp)) {
                Notices.tell(sp, Component.translatable("message.natureworkshop.trait_editor.creative_only"), true);
                return InteractionResult.FAIL;
            }
            // The target is frozen before its data is saved and sent. It stays frozen until a
            // Close packet or its next world join.
            TraitEditorServer.freeze(sp, target);
            CompoundTag saved = LegacyTags.saveEntity(target);
            PacketDistributor.sendToPlayer(sp,
                    new TraitEditorPackets.Open(target.getId(), saved));
        }
        // SUCCESS on both sides once permitted, so the click counts as handled.
        return InteractionResult.SUCCESS;
    }
}
