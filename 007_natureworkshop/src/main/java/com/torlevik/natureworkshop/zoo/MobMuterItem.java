/*
 * Toggles the silent flag of a clicked mob on the server, or with shift held, of every living
 * entity of the same type near it. The new state is the inverse of the clicked target's own flag,
 * so every affected mob ends up matching it even if they differed before. Unmuted mobs get a note
 * particle, one sound plays at the target, and a notice reports the name or count.
 */
package com.torlevik.natureworkshop.zoo;

import com.torlevik.terrariums.Notices;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * The Mob Muter: use it on a mob to toggle its silent flag. Shift-use toggles
 * every mob of the same type within {@link #RANGE} blocks too. Players and
 * armor stands are left alone.
 */
public class MobMuterItem extends Item {

	/** Reach of the shift-use, in blocks around the target. */
	public static final double RANGE = 16.0;

	public MobMuterItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult interactLivingEntity(ItemStack stack, Player player,
			LivingEntity target, InteractionHand hand) {
		if (target instanceof Player
				|| target instanceof ArmorStand) {
			return InteractionResult.PASS;
		}
		// The client returns SUCCESS without acting; only the server changes flags, shows
		// particles and sends the notice.
		if (!(player.level() instanceof ServerLevel level)) return InteractionResult.SUCCESS;

		boolean mute = !target.isSilent();
		// The shift reach is the target's box grown by RANGE on each side, so corners reach past
		// 16 blocks; the target lies inside it and is counted.
		List<LivingEntity> targets = player.isShiftKeyDown()
				? level.getEntitiesOfClass(LivingEntity.class, target.getBoundingBox().inflate(RANGE),
						e -> e.getType() == target.getType())
				: List.of(target);
		for (LivingEntity e : targets) {
			e.setSilent(mute);
			// A note over each mob that gets its voice back.
			double y = e.getY() + e.getBbHeight() + 0.4;
			if (!mute) {
				// A count of one with zero spread and speed puts a single note directly above the
				// head.
				level.sendParticles(ParticleTypes.NOTE, e.getX(), y, e.getZ(), 1, 0, 0, 0, 0);
			}
		}
		level.playSound(null, target.getX(), target.getY(), target.getZ(),
				mute ? SoundEvents.WOOL_PLACE : (SoundEvent) SoundEvents.NOTE_BLOCK_BELL.value(),
				SoundSource.PLAYERS, 0.6f, mute ? 0.8f : 1.6f);
		String key = "message.natureworkshop.mob_muter." + (mute ? "muted" : "unmuted");
		if (player.isShiftKeyDown()) {
			// The "_many" key takes the affected count, target included, and the type's name.
			Notices.tell(player, Component.translatable(key + "_many", targets.size(),
					target.getType().getDescription()), true);
		} else {
			Notices.tell(player, Component.translatable(key, target.getName()), true);
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
			Consumer<Component> lines, TooltipFlag flag) {
		super.appendHoverText(stack, context, display, lines, flag);
		lines.accept(Component.translatable("item.natureworkshop.mob_muter.hint")
				.withStyle(ChatFormatting.GRAY));
	}
}
