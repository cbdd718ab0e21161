package com.torlevik.zoosigns;

import com.torlevik.zoosigns.client.CameraClient;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;

/**
 * The camera. Hold right-click to bring it to your eye; releasing it takes the photo. Sneak to
 * switch between a photograph and a portrait.
 */
public class CameraItem extends Item {

    /** How long, in ticks, the camera can be held up. */
    public static final int HOLD = 72000;

    public CameraItem(Properties properties) {
        super(properties);
    }

    /** Whether the camera is set to take portraits. */
    public static boolean portrait(ItemStack stack) {
        return Zoo.data(stack).getBooleanOr("Portrait", false);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // Sneaking flips between photographs and portraits.
        if (player.isSecondaryUseActive()) {
            // Only the server flips the stored flag and sends the notice. The client returns the
            // same result without touching the stack.
            if (!level.isClientSide()) {
                CompoundTag tag = Zoo.data(held);
                // A stack with no Portrait key counts as set to photographs, so the first
                // sneak-use switches it to portraits.
                boolean portrait = !tag.getBooleanOr("Portrait", false);
                tag.putBoolean("Portrait", portrait);
                Zoo.setData(held, tag);
                Notices.tell(player, Component.translatable(portrait
                        ? "message.zoosigns.camera.portraits" : "message.zoosigns.camera.photos"), true);
            }
            return InteractionResult.SUCCESS;
        }
        // Raise the camera; the shot is taken when it is released.
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.SPYGLASS;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        // 72000 ticks is an hour at 20 ticks per second, so the camera stays raised until it is
        // released.
        return HOLD;
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int ticksLeft) {
        // Only snap once the camera has been held up for a few ticks.
        if (level.isClientSide() && HOLD - ticksLeft >= 4) {
            // ticksLeft counts down from HOLD, so HOLD minus ticksLeft is the time held. Released
            // with 71996 left means 4 ticks and a shot; 71997 left means 3 ticks and nothing. The
            // shot is taken on the client only.
            CameraClient.snap(user, portrait(stack));
        }
        return true;
    }
}
