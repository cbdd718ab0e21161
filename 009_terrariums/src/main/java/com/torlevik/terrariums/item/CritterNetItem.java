/*
 * Lets a net item carry one mob: using it on a living entity stores that mob in a net stack
 * through StoredMob, using a filled net on a block releases the mob there, and the tooltip shows
 * what the net holds. Capture and release change state only on the server; the client returns
 * early with SUCCESS. A net holds at most one mob, so a capture from a larger stack splits off a
 * single marked net.
 */
package com.torlevik.terrariums.item;

import com.torlevik.terrariums.Notices;
import com.torlevik.terrariums.compat.StoredMob;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** The critter net: scoop up one mob, carry it, set it free anywhere. */
public class CritterNetItem extends Item {

    public CritterNetItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target,
            InteractionHand hand) {
        Level level = player.level();
        // Client side reports success without any checks; the capture, messages and sound run only
        // on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        // A filled net refuses a second catch; CONSUME ends the interaction with nothing captured.
        if (StoredMob.has(stack)) {
            Notices.tell(player, Component.translatable("item.terrariums.critter_net.full"), true);
            return InteractionResult.CONSUME;
        }
        if (!StoredMob.canCapture(target)) {
            Notices.tell(player, Component.translatable("item.terrariums.critter_net.refused"), true);
            return InteractionResult.CONSUME;
        }

        Component name = target.getDisplayName();
        // Mark the single net, however it sits in the hand or stack.
        if (player.getAbilities().instabuild) {
            ItemStack caught = stack.copyWithCount(1);
            // A failed capture returns CONSUME with no sound or message.
            if (!StoredMob.capture(caught, target)) return InteractionResult.CONSUME;
            if (!player.getInventory().add(caught)) {
                player.drop(caught, false, Prediction.SERVER_ONLY);
            }
        } else if (stack.getCount() == 1) {
            if (!StoredMob.capture(stack, target)) return InteractionResult.CONSUME;
        } else {
            ItemStack caught = stack.copyWithCount(1);
            if (!StoredMob.capture(caught, target)) return InteractionResult.CONSUME;
            stack.shrink(1);
            if (!player.getInventory().add(caught)) {
                player.drop(caught, false, Prediction.SERVER_ONLY);
            }
        }

        level.playSound(null, player.blockPosition(), SoundEvents.WOOL_PLACE, SoundSource.PLAYERS, 0.8f, 1.4f);
        Notices.tell(player, Component.translatable("item.terrariums.critter_net.caught", name), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        Level level = context.getLevel();
        // An empty net passes, on either side, so ordinary block use goes on.
        if (!StoredMob.has(stack)) return InteractionResult.PASS;
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        // Releases into the block beside the clicked face, centred horizontally: clicking the top
        // of (3,64,7) releases at (3.5, 65, 7.5).
        BlockPos at = context.getClickedPos().relative(context.getClickedFace());
        Entity mob = StoredMob.release(stack, level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        if (mob != null) {
            level.playSound(null, at, SoundEvents.WOOL_HIT, SoundSource.PLAYERS, 0.8f, 1.0f);
            return InteractionResult.CONSUME;
        }
        // Reached when release returns null, meaning no mob came out.
        return InteractionResult.FAIL;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        // A null stored name marks an empty net, which gets the grey usage tip instead.
        Component name = StoredMob.storedName(stack, context.registries());
        if (name != null) {
            tooltip.accept(Component.translatable("item.terrariums.critter_net.holding", name)
                    .withStyle(ChatFormatting.AQUA));
        } else {
            tooltip.accept(Component.translatable("item.terrariums.critter_net.tip")
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
