package com.torlevik.natureworkshop.perch.client;

import com.torlevik.natureworkshop.perch.PerchBlockEntity;
import com.torlevik.natureworkshop.perch.Perches;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelModifier;
import net.fabricmc.fabric.api.client.rendering.v1.BlockColorRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Client setup for perches: model wrappers and block tints.
 */
public final class PerchClient {

	private PerchClient() { }

	public static void register() {
		// This runs on every model load, so caches from an earlier bake are cleared first.
		ModelLoadingPlugin.register(ctx -> {
			// Drop models cached from an earlier bake.
			BranchModel.forget();
			CreviceModel.forget();
			// Synchronized as well as keyed by identity: baking can run on several threads.
			Map<BlockStateModel, BlockStateModel> wrapped =
					Collections.synchronizedMap(new IdentityHashMap<>());

			ModelModifier.AfterBakeBlock refit = (model, bctx) -> {
				BlockState state = bctx.state();
				// Both checks and the insert run under one lock, so one model can never get two
				// wrappers.
				synchronized (wrapped) {
					if (state.is(Perches.BIRD_PERCH.get())) {
						return wrapped.computeIfAbsent(model, BranchModel::new);
					}
					if (state.is(Perches.BAT_CREVICE.get())) {
						return wrapped.computeIfAbsent(model, CreviceModel::new);
					}
					// Models of every other block pass through unchanged.
					return model;
				}
			};
			ctx.modifyBlockModelAfterBake().register(refit);
		});
		colours();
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
	private static void colours() {
		BlockTintSource canopy = new Tint((level, pos, state) -> {
			// look gives the trunk state at [0] and the leaves at [1]; leaves may be null.
			BlockState leaves = BranchModel.look(level, pos, state)[1];
			return leaves == null ? -1 : colour(leaves, level, pos, 0);
		});
		BlockTintSource hollow = new Tint((level, pos, state) -> {
			BlockState trunk = BranchModel.look(level, pos, state)[0];
			// A negative index from tint means the trunk has no tint on that face, and colour then
			// returns -1.
			return colour(trunk, level, pos, BranchModel.tint(trunk, Direction.NORTH));
		});
		BlockTintSource moss = new Tint((level, pos, state) -> {
			BlockState trunk = BranchModel.look(level, pos, state)[0];
			return colour(trunk, level, pos, BranchModel.tint(trunk, Direction.UP));
		});
		// List order sets the tint indices: canopy is 0, hollow 1 and moss 2.
		BlockColorRegistry.register(List.of(canopy, hollow, moss), Perches.BIRD_PERCH.get());

		// The crevice takes the tint of the block above it.
		BlockTintSource wall = new Tint((level, pos, state) -> {
			// The colour is sampled at the host position, so position-based tints match the block
			// above.
			BlockPos host = pos.above();
			BlockState block = level.getBlockState(host);
			return colour(block, level, host, BranchModel.tint(block, Direction.DOWN));
		});
		BlockColorRegistry.register(List.of(wall), Perches.BAT_CREVICE.get());
	}

	/** The colour of a state's {@code index}th tint source at a position, or -1 if there is none. */
	private static int colour(BlockState state, BlockAndTintGetter level, BlockPos pos, int index) {
		// -1 means no tint.
		if (index < 0) {
			return -1;
		}
		List<BlockTintSource> sources = Minecraft.getInstance().getBlockColors().getTintSources(state);
		// An index past the state's tint sources also yields -1 instead of failing.
		BlockTintSource source = index < sources.size() ? sources.get(index) : null;
		return source == null ? -1 : source.colorInWorld(state, level, pos);
	}

	/**
	 * These tints exist only in the world; without a level, color returns -1 and leaves the model
	 * untinted.
	 */
	private record Tint(InWorld how) implements BlockTintSource {
		public int color(BlockState state) {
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
		// Nothing opens without a loaded level or when the block entity there is not a perch.
		if (mc.level == null || !(mc.level.getBlockEntity(pos) instanceof PerchBlockEntity perch)) {
			return;
		}
		mc.gui.setScreen(new PerchScreen(pos, perch));
	}
}
