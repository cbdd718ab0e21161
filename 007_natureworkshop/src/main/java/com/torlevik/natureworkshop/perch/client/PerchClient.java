package com.torlevik.natureworkshop.perch.client;

import com.torlevik.natureworkshop.perch.PerchBlockEntity;
import com.torlevik.natureworkshop.perch.Perches;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

/**
 * Client setup for perches: model wrappers and block tints.
 */
@EventBusSubscriber(modid = "natureworkshop", value = Dist.CLIENT)
public final class PerchClient {

	private PerchClient() { }

	@SubscribeEvent
	public static void models(ModelEvent.ModifyBakingResult event) {
		// Drop models cached from an earlier bake.
		BranchModel.forget();
		CreviceModel.forget();
		// Keyed by identity, so states that share one baked model also share one wrapper.
		Map<BlockStateModel, BlockStateModel> wrapped = new IdentityHashMap<>();
		for (Map.Entry<BlockState, BlockStateModel> e : event.getBakingResult().blockStateModels().entrySet()) {
			BlockState state = e.getKey();
			// Only perch and crevice states are replaced; every other model stays as baked.
			if (state.is(Perches.BIRD_PERCH.get())) {
				e.setValue(wrapped.computeIfAbsent(e.getValue(), BranchModel::new));
			} else if (state.is(Perches.BAT_CREVICE.get())) {
				e.setValue(wrapped.computeIfAbsent(e.getValue(), CreviceModel::new));
			}
		}
	}

	/** A tint computed from the world at a position. */
	@FunctionalInterface
	private interface InWorld {
		int at(BlockAndTintGetter level, BlockPos pos, BlockState state);
	}

	/**
	 * Registers the tint layers: the perch takes its leaves' and bark's colours, the crevice
	 * the colour of the block above it.
	 */
	@SubscribeEvent
	public static void colours(RegisterColorHandlersEvent.BlockTintSources event) {
		BlockTintSource canopy = new Tint((level, pos, state) -> {
			BlockState leaves = BranchModel.look(level, pos, state)[1];
			// The leaves always use their own source 0, whatever their quad says. A leafless perch
			// gets -1.
			return leaves == null ? -1 : colour(leaves, level, pos, 0);
		});
		BlockTintSource hollow = new Tint((level, pos, state) -> {
			BlockState trunk = BranchModel.look(level, pos, state)[0];
			// The tint index of the bark's north quad picks which of the bark's sources colours
			// the side.
			return colour(trunk, level, pos, BranchModel.tint(trunk, Direction.NORTH));
		});
		BlockTintSource moss = new Tint((level, pos, state) -> {
			BlockState trunk = BranchModel.look(level, pos, state)[0];
			return colour(trunk, level, pos, BranchModel.tint(trunk, Direction.UP));
		});
		// This order sets the tint indices, canopy 0, hollow 1 and moss 2, and BranchModel's
		// LEAF_TINT, BARK_SIDE_TINT and BARK_END_TINT must match it.
		event.register(List.of(canopy, hollow, moss), Perches.BIRD_PERCH.get());

		// The crevice takes the tint of the block above it.
		BlockTintSource wall = new Tint((level, pos, state) -> {
			BlockPos host = pos.above();
			BlockState block = level.getBlockState(host);
			return colour(block, level, host, BranchModel.tint(block, Direction.DOWN));
		});
		event.register(List.of(wall), Perches.BAT_CREVICE.get());
	}

	/** The colour of a state's {@code index}th tint source at a position, or -1 if there is none. */
	private static int colour(BlockState state, BlockAndTintGetter level, BlockPos pos, int index) {
		// -1, opaque white as a colour, leaves the texture as it is.
		if (index < 0) {
			return -1;
		}
		List<BlockTintSource> sources = Minecraft.getInstance().getBlockColors().getTintSources(state);
		// An index past the end of the state's sources also yields -1.
		BlockTintSource source = index < sources.size() ? sources.get(index) : null;
		return source == null ? -1 : source.colorInWorld(state, level, pos);
	}

	private record Tint(InWorld how) implements BlockTintSource {
		public int color(BlockState state) {
			// Without a world the perch has nothing to copy, so it has no tint.
			return -1;
		}

		@Override
		public int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
			return how.at(level, pos, state);
		}
	}

	/** Opens the perch screen for the block entity at {@code pos}, if there is one. */
	public static void open(BlockPos pos) {
		Minecraft mc = Minecraft.getInstance();
		// There is no level outside a world, and no screen opens unless the block is a perch.
		if (mc.level == null || !(mc.level.getBlockEntity(pos) instanceof PerchBlockEntity perch)) {
			return;
		}
		mc.gui.setScreen(new PerchScreen(pos, perch));
	}
}
