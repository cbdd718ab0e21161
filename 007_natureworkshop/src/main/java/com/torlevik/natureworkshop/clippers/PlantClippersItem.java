/*
 * Item whose use on a randomly ticking block toggles a clip for the unbroken vertical run of that
 * block, recording it in the level's ClippedPlants. It then plays a sound, shows particles and
 * tells the player which way the toggle went. Data changes happen only on the server, and any
 * other block only gets a notice.
 */
package com.torlevik.natureworkshop.clippers;

import com.torlevik.terrariums.Notices;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Clippers that stop a randomly ticking plant from growing, or let it grow
 * again. One click toggles the whole column of the same block.
 *
 * @see ClippedPlants
 */
public class PlantClippersItem extends Item {

	/** Most blocks one click will take, to keep the scan cheap. */
	private static final int REACH = 96;

	public PlantClippersItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult useOn(UseOnContext ctx) {
		BlockPos pos = ctx.getClickedPos();
		BlockState state = ctx.getLevel().getBlockState(pos);
		// A block that doesn't tick randomly leaves the data untouched, and the notice is sent
		// only from the server side and only when a player exists.
		if (!state.isRandomlyTicking()) {
			// Not a growing plant: tell the player nothing happened.
			if (!ctx.getLevel().isClientSide() && ctx.getPlayer() != null) {
				Notices.tell(ctx.getPlayer(), Component.translatable("message.natureworkshop.clippers_nothing"), true);
			}
			return InteractionResult.SUCCESS;
		}
		if (!(ctx.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;

		ClippedPlants clipped = ClippedPlants.of(level);
		// The clicked block alone sets the direction: if it is clipped the whole run is unclipped,
		// otherwise the whole run is clipped, so a partly clipped run ends up uniform.
		boolean stop = !clipped.has(pos);
		java.util.List<BlockPos> plant = plant(level, pos, state.getBlock());
		for (BlockPos p : plant) {
			// The block stored here is what ClippedPlants.stops later compares against.
			if (stop) clipped.clip(p, state.getBlock());
			else clipped.unclip(p);
		}

		level.playSound(null, pos, stop ? SoundEvents.SHEEP_SHEAR : SoundEvents.CROP_PLANTED, SoundSource.PLAYERS,
				0.8f, stop ? 1.3f : 1.0f);
		// Particles go to at most the first 24 positions, which are the clicked block, then those
		// above, then those below.
		for (int i = 0; i < plant.size() && i < 24; i++) {
			BlockPos p = plant.get(i);
			level.sendParticles(stop ? ParticleTypes.CRIT : ParticleTypes.HAPPY_VILLAGER, p.getX() + 0.5,
					p.getY() + 0.5, p.getZ() + 0.5, 3, 0.25, 0.25, 0.25, 0.0);
		}
		if (ctx.getPlayer() != null) {
			Notices.tell(ctx.getPlayer(), Component.translatable(
					stop ? "message.natureworkshop.clippers_stopped" : "message.natureworkshop.clippers_growing",
					state.getBlock().getName()), true);
		}
		return InteractionResult.CONSUME;
	}

	/** The column of the same block above and below the clicked one. */
	private static java.util.List<BlockPos> plant(ServerLevel level, BlockPos start, Block block) {
		java.util.List<BlockPos> out = new java.util.ArrayList<>();
		out.add(start);
		for (Direction d : new Direction[] { Direction.UP, Direction.DOWN }) {
			// The REACH cap is shared by both directions and checked before each block read.
			// Clicking the bottom of a 100-tall column takes the start plus 95 blocks above and
			// none below, while clicking y=2 in a run from y=0 to y=4 gives 2, 3, 4, 1, 0.
			for (BlockPos p = start.relative(d); out.size() < REACH && level.getBlockState(p).is(block); p = p.relative(d)) {
				out.add(p);
			}
		}
		return out;
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> lines, TooltipFlag flag) {
		super.appendHoverText(stack, context, display, lines, flag);
		lines.accept(Component.translatable("item.natureworkshop.plant_clippers.hint").withStyle(ChatFormatting.GRAY));
	}
}
