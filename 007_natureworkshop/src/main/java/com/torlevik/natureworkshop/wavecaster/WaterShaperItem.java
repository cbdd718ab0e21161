package com.torlevik.natureworkshop.wavecaster;

import com.torlevik.natureworkshop.trowel.LoweredBlock;
import com.torlevik.terrariums.Notices;
import com.torlevik.terrariums.block.GlassPanelBlock;
import com.torlevik.terrariums.world.ShapedWater;
import com.torlevik.terrariums.world.ShapedWaterNews;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * The Water Shaper: sets the depth, flow look and flow speed of water, puddles
 * and waterlogged glass panels. Shift+use opens the settings screen; plain use
 * shapes the water you are looking at with the stored settings.
 */
public class WaterShaperItem extends Item {

	/** Flood-fill cap for the whole-pool brush. */
	public static final int POOL = 256;

	/**
	 * A shaper setting: {@code depth} in pixels (0 = leave the depth alone,
	 * 1-16 = set it, 16 = a full block of water); {@code look} a flow look
	 * index (0-8) or -1 to keep the existing look; {@code brush} the reach
	 * (0 = the block you hit, 1 = a 3x3 stamp, 2 = a 5x5, 3 = the connected
	 * pool); {@code reset} resets the brushed cells to natural water;
	 * {@code speed} a flow speed index or -1 to keep the existing speed.
	 */
	public record Settings(int depth, int look, int brush, boolean reset, int speed) {

		/**
		 * Keep the depth, look and speed, use the 3x3 stamp, and do not reset.
		 */
		public static final Settings DEFAULT = new Settings(0, -1, 1, false, -1);

		/**
		 * Clamps every field, so values from a stack or the screen stay in range. For example,
		 * depth 20 becomes 16, look -5 becomes -1 and brush 7 becomes 3.
		 */
		public Settings {
			depth = Math.max(0, Math.min(16, depth));
			look = Math.max(-1, Math.min(8, look));
			speed = Math.max(-1, Math.min(ShapedWater.SPEEDS.length - 1, speed));
			brush = Math.max(0, Math.min(3, brush));
		}
	}

	public WaterShaperItem(Properties properties) {
		super(properties);
	}

	// ---- settings on the item (per stack) ----

	public static Settings read(ItemStack stack) {
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		// A stack that was never written gets DEFAULT (3x3 brush, keep everything), not the zeros
		// of an empty compound.
		if (!tag.contains("Shaper")) return Settings.DEFAULT;
		CompoundTag s = tag.getCompoundOrEmpty("Shaper");
		// Depth is stored in pixels (0-16); older stacks stored it under
		// "Depth" in ninths, scale those up.
		int depth = s.contains("DepthPx")
				? s.getIntOr("DepthPx", 0)
				: Math.round(s.getIntOr("Depth", 0) * 16 / 9.0f);
		// For example, a stored Depth of 4 becomes round(4 * 16 / 9) = 7 px. A missing Speed key
		// reads as -1, which keeps the speed.
		return new Settings(depth, s.getIntOr("Look", 0), s.getIntOr("Brush", 0),
				s.getBooleanOr("Reset", false), s.contains("Speed") ? s.getIntOr("Speed", 0) : -1);
	}

	/**
	 * Replaces the whole "Shaper" compound. DepthPx is always written, so stacks written here
	 * never take the ninths path in read.
	 */
	public static void write(ItemStack stack, Settings settings) {
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
			CompoundTag s = new CompoundTag();
			s.putInt("DepthPx", settings.depth());
			s.putInt("Look", settings.look());
			s.putInt("Brush", settings.brush());
			s.putBoolean("Reset", settings.reset());
			s.putInt("Speed", settings.speed());
			tag.put("Shaper", s);
		});
	}

	// ---- use ----

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);

		// SHIFT + use opens the settings screen.
		if (player.isShiftKeyDown()) {
			// Only the client opens the screen. Both sides return SUCCESS.
			if (level.isClientSide()) ShaperEditing.open(hand);
			return InteractionResult.SUCCESS;
		}

		// Fluid.ANY stops the ray at the water surface, flowing water included, instead of at the
		// floor below it.
		BlockHitResult hit = getPlayerPOVHitResult(level, player, ClipContext.Fluid.ANY);
		if (hit.getType() != HitResult.Type.BLOCK || !shapeable(level, hit.getBlockPos())) {
			if (!level.isClientSide()) {
				Notices.tell(player, Component.translatable("message.natureworkshop.shaper_aim"), true);
			}
			return InteractionResult.PASS;
		}
		// Cells are changed only on the server. The client falls through to SUCCESS without
		// changing anything.
		if (level instanceof ServerLevel server) {
			int done = shape(server, hit.getBlockPos(), read(stack));
			Notices.tell(player, Component.translatable(
					done > 0 ? "message.natureworkshop.shaper_done"
							: "message.natureworkshop.shaper_none", done), true);
			if (done > 0) {
				server.playSound(null, hit.getBlockPos(), SoundEvents.BUCKET_EMPTY,
						SoundSource.PLAYERS, 0.5f, 1.4f);
			}
		}
		return InteractionResult.SUCCESS;
	}

	/**
	 * Water fluid in any form (source, flowing or waterlogged) or a puddle block.
	 */
	private static boolean shapeable(Level level, BlockPos pos) {
		return level.getFluidState(pos).is(FluidTags.WATER)
				|| LoweredBlock.isPuddle(level.getBlockState(pos));
	}

	/**
	 * Apply the settings over the brush reach from the clicked cell. Existing
	 * water only. Reset restores the natural water block and forgets the
	 * authored look. Returns the number of cells changed.
	 */
	public static int shape(ServerLevel level, BlockPos at, Settings settings) {
		ShapedWater shaped = ShapedWater.of(level);
		// Keeps brush order for the news packet. A value of -1 marks a reset cell; anything else
		// is the packed look code.
		Map<BlockPos, Integer> changed = new LinkedHashMap<>();
		for (BlockPos p : reach(level, at, settings.brush())) {
			BlockState state = level.getBlockState(p);
			if (LoweredBlock.isPuddle(state)) {
				if (settings.reset()) {
					shaped.remove(p);
					// A reset puddle goes back to depth 1.
					level.setBlock(p, state.setValue(LoweredBlock.DEPTH, 1), Block.UPDATE_ALL);
					changed.put(p, -1);
				} else {
					// The depth slot of a puddle's code is always 0, because its depth lives in
					// the block's DEPTH property.
					int was = shaped.has(p) ? shaped.look(p) : 0;
					int look = ShapedWater.code(
							settings.look() >= 0 ? settings.look() : ShapedWater.lookOf(was), 0,
							settings.speed() >= 0 ? settings.speed() : ShapedWater.speedOf(was));
					shaped.set(p, look);
					if (settings.depth() > 0) {
						// A puddle clamps to its tile height.
						int px = Math.max(1, Math.min(15, settings.depth()));
						level.setBlock(p, state.setValue(LoweredBlock.DEPTH, px), Block.UPDATE_ALL);
					}
					changed.put(p, look);
				}
				continue;
			}
			// Only a panel that is currently waterlogged counts. Dry panels and other non-water
			// blocks are skipped.
			boolean panel = state.hasProperty(GlassPanelBlock.WATER_DEPTH)
					&& state.getValue(GlassPanelBlock.WATERLOGGED);
			if (!state.is(Blocks.WATER) && !panel) continue;

			if (settings.reset()) {
				shaped.remove(p);
				// A reset panel gets water depth 8, and other water becomes a source block.
				if (panel) level.setBlock(p, state.setValue(GlassPanelBlock.WATER_DEPTH, 8), Block.UPDATE_ALL);
				else level.setBlock(p, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
				changed.put(p, -1);
				continue;
			}

			int was = shaped.has(p) ? shaped.look(p) : 0;
			// A "keep" setting falls back to the stored code, or to 0 when the cell has none.
			int lookNow = settings.look() >= 0 ? settings.look()
					: (shaped.has(p) ? ShapedWater.lookOf(shaped.look(p)) : 0);
			int pixels = settings.depth() > 0 ? settings.depth()
					: (shaped.has(p) ? ShapedWater.pixelsOf(shaped.look(p)) : 0);
			int look = ShapedWater.code(lookNow, pixels,
					settings.speed() >= 0 ? settings.speed() : ShapedWater.speedOf(was));
			shaped.set(p, look);
			// A pixel depth maps onto the fluid amount (1-8); without one the
			// current amount is kept.
			int depth = pixels > 0
					? Math.max(1, Math.min(8, Math.round(pixels * 9 / 16.0f)))
					: level.getFluidState(p).getAmount();
			// For example, 16 px gives round(9) = 8 after clamping, 4 px gives round(2.25) = 2,
			// and 1 px gives 1. Amount 8 becomes LEVEL 0 (a source) and amount 3 becomes LEVEL 5.
			if (panel) level.setBlock(p, state.setValue(GlassPanelBlock.WATER_DEPTH, depth), Block.UPDATE_ALL);
			else level.setBlock(p, Blocks.WATER.defaultBlockState()
					.setValue(LiquidBlock.LEVEL, depth >= 8 ? 0 : 8 - depth),
					3);
			changed.put(p, look);
		}
		// Nothing is sent when no cell changed.
		if (!changed.isEmpty()) {
			ShapedWaterNews.send(level, changed);
		}
		return changed.size();
	}

	/**
	 * The cells a brush reaches: a square of radius {@code brush} for brushes
	 * 0-2, otherwise a horizontal flood-fill of the connected shapeable water
	 * from the clicked cell, capped at {@link #POOL}.
	 */
	private static List<BlockPos> reach(ServerLevel level, BlockPos at, int brush) {
		List<BlockPos> out = new ArrayList<>();
		// Brushes 0-2 check a (2r+1)x(2r+1) square on the clicked layer only, so brush 2 checks 25
		// cells.
		if (brush < 3) {
			int r = brush;
			for (int dz = -r; dz <= r; dz++) {
				for (int dx = -r; dx <= r; dx++) {
					BlockPos p = at.offset(dx, 0, dz);
					if (shapeable(level, p)) out.add(p);
				}
			}
			return out;
		}
		Set<BlockPos> seen = new HashSet<>();
		ArrayDeque<BlockPos> queue = new ArrayDeque<>();
		queue.add(at);
		seen.add(at);
		// Breadth-first, so the cells nearest the click are taken before the 256 cap. The start
		// cell is not checked here. Marking a neighbour as seen first means each neighbour is
		// tested only once.
		while (!queue.isEmpty() && out.size() < POOL) {
			BlockPos p = queue.poll();
			out.add(p);
			for (Direction d : Direction.Plane.HORIZONTAL) {
				BlockPos n = p.relative(d);
				if (seen.add(n) && shapeable(level, n)) queue.add(n);
			}
		}
		return out;
	}

	// ---- tooltip ----

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
			Consumer<Component> lines, TooltipFlag flag) {
		super.appendHoverText(stack, context, display, lines, flag);
		Settings s = read(stack);
		// The brush and look indices become part of translation keys, so a look of -1 asks for the
		// key ending "_-1".
		Component brush = Component.translatable("screen.natureworkshop.shaper_brush_" + s.brush());
		if (s.reset()) {
			lines.accept(Component.translatable("item.natureworkshop.wavecaster.reset", brush)
					.withStyle(ChatFormatting.AQUA));
		} else {
			Component depth = s.depth() == 0
					? Component.translatable("screen.natureworkshop.shaper_keep")
					: Component.translatable("screen.natureworkshop.shaper_pixels", s.depth());
			lines.accept(Component.translatable("item.natureworkshop.wavecaster.summary",
							depth,
							Component.translatable("screen.natureworkshop.shaper_look_" + s.look()), brush)
					.withStyle(ChatFormatting.AQUA));
		}
		lines.accept(Component.translatable("item.natureworkshop.wavecaster.hint")
				.withStyle(ChatFormatting.GRAY));
	}
}
