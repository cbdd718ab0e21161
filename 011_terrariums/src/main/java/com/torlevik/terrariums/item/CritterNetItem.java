package com.torlevik.terrariums.item;

import com.torlevik.terrariums.Notices;
import com.torlevik.terrariums.compat.StoredMob;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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

/**
 * The critter net. Use it on a mob to store the creature in the net
 * (via {@link StoredMob}); use it on a block face to release it there.
 * A net holds one mob at a time, and its tooltip names what it holds.
 */
public class CritterNetItem extends Item {

    public CritterNetItem(Properties properties) {
        super(properties);
    }

    /**
     * Runs on both sides, but only the server changes anything. Every server path returns CONSUME,
     * so a full net, a refused mob or a failed capture still counts as handled.
     */
    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player,
            LivingEntity target, InteractionHand hand) {
        Level level = player.level();
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS; // animate client-side; the server does the work
        }

        // Already holding one; a net carries one mob.
        if (StoredMob.has(stack)) {
            Notices.tell(player, Component.translatable("item.terrariums.critter_net.full"), true);
            return InteractionResult.CONSUME;
        }

        // Refuse mobs that can't be captured.
        if (!StoredMob.canCapture(target)) {
            Notices.tell(player, Component.translatable("item.terrariums.critter_net.refused"), true);
            return InteractionResult.CONSUME;
        }

        // Read before the capture is attempted, while the target is still unchanged.
        Component speciesName = target.getDisplayName();

        // Bind the capture into the stack. Creative keeps the net (fill a
        // fresh copy); for a survival stack of many, fill a single split-off
        // copy and leave the rest in hand.
        if (player.getAbilities().instabuild) {
            // Creative fills a one-count copy, so the net in hand stays empty and can be reused.
            ItemStack filled = stack.copyWithCount(1);
            if (!StoredMob.capture(filled, target)) return InteractionResult.CONSUME;
            // A full inventory drops the filled net at the player's feet.
            if (!player.getInventory().add(filled)) player.drop(filled, false);
        } else if (stack.getCount() == 1) {
            // A single net is filled in place; no copy or shrink is needed.
            if (!StoredMob.capture(stack, target)) return InteractionResult.CONSUME;
        } else {
            // The net is captured into first and shrunk only after success, so a failed capture
            // leaves the count unchanged. From a stack of 5: 4 empty nets in hand and 1 filled net
            // in the inventory.
            ItemStack filled = stack.copyWithCount(1);
            if (!StoredMob.capture(filled, target)) return InteractionResult.CONSUME;
            stack.shrink(1);
            if (!player.getInventory().add(filled)) player.drop(filled, false);
        }

        level.playSound(null, player.blockPosition(), SoundEvents.WOOL_PLACE, SoundSource.PLAYERS, 0.8F, 1.4F);
        Notices.tell(player, Component.translatable("item.terrariums.critter_net.caught", speciesName), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        Level level = context.getLevel();
        // Checked before the side test, so an empty net passes on both client and server.
        if (!StoredMob.has(stack)) {
            return InteractionResult.PASS; // an empty net has nothing to release
        }
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        // Release the caged critter into the space the clicked face points into.
        BlockPos at = context.getClickedPos().relative(context.getClickedFace());
        // This is centred on the block in x and z, and y is its floor. For example, (10, 65, -3)
        // becomes (10.5, 65.0, -2.5).
        Entity spawned = StoredMob.release(stack, level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        if (spawned == null) {
            return InteractionResult.FAIL; // nothing was released
        }
        level.playSound(null, at, SoundEvents.WOOL_HIT, SoundSource.PLAYERS, 0.8F, 1.0F);
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        // A null name means the net is empty, and the usage tip is shown instead.
        Component mob = StoredMob.storedName(stack, context.registries());
        if (mob != null) {
            tooltip.accept(Component.translatable("item.terrariums.critter_net.holding", mob)
                    .withStyle(ChatFormatting.AQUA));
        } else {
            tooltip.accept(Component.translatable("item.terrariums.critter_net.tip").withStyle(ChatFormatting.GRAY));
        }
    }
}
