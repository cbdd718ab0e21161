package com.torlevik.terrariums.cryo;

import com.torlevik.terrariums.Notices;
import com.torlevik.terrariums.compat.StoredMob;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * The Cryocell. An empty cell captures a mob when used on it (see {@link CryoCapture}); a filled
 * cell shows the stored mob in its name and tooltip, and releases it onto a clicked block face or
 * into water.
 */
public class CryoCellItem extends Item {
    public CryoCellItem(Properties properties) {
        super(properties);
    }

    @Override
    public Component getName(ItemStack stack) {
        // If no stored name comes back, the plain item name is shown.
        Component mob = StoredMob.has(stack) ? StoredMob.storedName(stack) : null;
        return mob == null ? super.getName(stack)
                : Component.translatable("item.terrariums.cryo_cell.holding", mob);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        if (!StoredMob.has(stack)) {
            return;
        }
        // custom name first, if any, then the mob type
        Component custom = StoredMob.customName(stack);
        if (custom != null) {
            lines.accept(Component.translatable("item.terrariums.cryo_cell.tooltip_name", custom)
                    .withStyle(ChatFormatting.AQUA));
        }
        lines.accept(Component.translatable("item.terrariums.cryo_cell.tooltip_mob", StoredMob.typeId(stack))
                .withStyle(ChatFormatting.AQUA));
    }

    /** Server side: take the animal into the cell, or say why not. */
    static void capture(ServerPlayer player, InteractionHand hand, ItemStack held, Entity clicked) {
        Entity owner = StoredMob.owner(clicked);
        // Non-living roots and mobs that canCapture rejects get the same refusal notice.
        if (!(owner instanceof LivingEntity living) || !StoredMob.canCapture(living)) {
            Notices.tell(player, Component.translatable("item.terrariums.cryo_cell.refused"), true);
            return;
        }
        ServerLevel level = player.level();
        // where the mob was standing, for the effects
        double fx = living.getX();
        double fy = living.getY(0.5);
        double fz = living.getZ();
        // Half extents serve as the particle spread. For example, a width of 0.9 gives a spread of
        // 0.45 on each side.
        float fw = living.getBbWidth() * 0.5f;
        float fh = living.getBbHeight() * 0.5f;

        // in creative or from a stack, fill a single copied cell and leave the held stack as it is
        boolean unstack = player.getAbilities().instabuild || held.getCount() > 1;
        ItemStack cell = unstack ? held.copyWithCount(1) : held;
        // A failed capture returns before anything is shrunk or handed out, so the held stack is
        // unchanged.
        if (!StoredMob.capture(cell, living)) {
            Notices.tell(player, Component.translatable("item.terrariums.cryo_cell.refused"), true);
            return;
        }
        if (unstack) {
            if (!player.getAbilities().instabuild) {
                // The held stack shrinks only after a successful capture.
                held.shrink(1);
            }
            // into the inventory, or at the player's feet if it is full
            if (!player.getInventory().add(cell)) {
                player.drop(cell, false, Prediction.SERVER_ONLY);
            }
        }
        level.sendParticles(ParticleTypes.SNOWFLAKE, fx, fy, fz, 24, fw, fh, fw, 0.02);
        // A null player sends the sound to everyone nearby, including the capturer.
        level.playSound(null, fx, fy, fz, SoundEvents.POWDER_SNOW_PLACE, SoundSource.PLAYERS, 1f, 1.3f);
        level.playSound(null, fx, fy, fz, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8f, 1.6f);
    }

    /** A filled cell on a block face releases the mob there; an empty cell does nothing. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        if (!StoredMob.has(stack)) {
            return InteractionResult.PASS;
        }
        Level level = context.getLevel();
        // The client reports success without releasing anything. Only the server releases the mob.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        BlockPos clicked = context.getClickedPos();
        // A replaceable block, such as grass, takes the mob in its own position. Otherwise the mob
        // goes into the neighbour on the clicked face.
        BlockPos at = level.getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(context.getClickedFace());
        // Adding 180 degrees makes the mob face the player. Without a player, the facing is 0.
        float facing = context.getPlayer() == null ? 0f : context.getPlayer().getYRot() + 180f;
        return letOut(stack, level, at, facing, context.getPlayer()) ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    /** Right click water with a filled cell to release the mob there. */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!StoredMob.has(stack)) {
            return InteractionResult.PASS;
        }
        // SOURCE_ONLY stops the ray at water source blocks and lets it pass through flowing water.
        BlockHitResult hit = getPlayerPOVHitResult(level, player, ClipContext.Fluid.SOURCE_ONLY);
        if (hit.getType() != HitResult.Type.BLOCK || !level.getFluidState(hit.getBlockPos()).is(FluidTags.WATER)) {
            // Anything but water returns PASS, so normal use continues.
            return InteractionResult.PASS; // water only
        }
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        return letOut(stack, level, hit.getBlockPos(), player.getYRot() + 180f, player)
                ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    /** Release the stored mob at {@code at}, with effects, or tell the player why it could not be. */
    private static boolean letOut(ItemStack stack, Level level, BlockPos at, float facing, @Nullable Player player) {
        // This is read before releaseAt and only chooses which failure notice to show.
        boolean swims = StoredMob.swimmer(stack, level);
        Entity out = StoredMob.releaseAt(stack, level, at, facing);
        if (out == null) {
            // a swimmer needs water, anything else needs room
            Notices.tell(player, Component.translatable(swims ? "item.terrariums.cryo_cell.no_water"
                    : "item.terrariums.cryo_cell.no_room"), true);
            return false;
        }
        // The cast holds because both callers return on the client before reaching letOut.
        ServerLevel sl = (ServerLevel) level;
        sl.sendParticles(ParticleTypes.SNOWFLAKE, out.getX(), out.getY(0.5), out.getZ(), 30,
                out.getBbWidth() * 0.5, out.getBbHeight() * 0.5, out.getBbWidth() * 0.5, 0.03);
        sl.sendParticles(ParticleTypes.CLOUD, out.getX(), out.getY(0.2), out.getZ(), 8, 0.3, 0.1, 0.3, 0.01);
        level.playSound(null, out.getX(), out.getY(), out.getZ(), SoundEvents.POWDER_SNOW_BREAK, SoundSource.PLAYERS, 1f, 1.1f);
        if (out instanceof Mob mob) {
            mob.playAmbientSound();
        }
        return true;
    }
}
