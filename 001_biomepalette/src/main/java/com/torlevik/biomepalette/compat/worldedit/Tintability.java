package com.torlevik.biomepalette.compat.worldedit;

import com.torlevik.biomepalette.tint.TintableBlocks;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.extension.platform.Actor;
import com.sk89q.worldedit.neoforge.NeoForgeAdapter;
import com.sk89q.worldedit.world.block.BlockStateHolder;

import java.util.UUID;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Whether a block answers a biome: the tintable set, or any block holding water. Shared by the
 * `#tint` pattern and the `<block>@<biome>` pattern.
 */
final class Tintability {
	private Tintability() {
	}

	static boolean canTint(BlockStateHolder<?> block, @Nullable UUID actor) {
		BlockState state = NeoForgeAdapter.get().toNativeBlockState(block.toImmutableState());
		// Water is checked first, so water and any block holding water count whatever the tintable
		// set and the actor say.
		return state.getFluidState().is(FluidTags.WATER) || TintableBlocks.canTint(state, actor);
	}

	/** The command source's unique id, or null when there is no actor. */
	static @Nullable UUID actorOf(ParserContext context) {
		Actor actor = context.getActor();
		// A missing actor becomes null, which is passed on as is to TintableBlocks.canTint.
		return actor == null ? null : actor.getUniqueId();
	}
}
