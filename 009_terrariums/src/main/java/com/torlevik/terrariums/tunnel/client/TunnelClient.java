/*
 * Client-only handlers that swap the baked models of arch and dome blocks and register a water
 * tint for them. models walks every baked block-state model and keeps only blocks in the
 * "terrariums" namespace that are arches or domes. It replaces each kept model with a ShellModel
 * built from the original model and the block's glass name. colours registers the water tint for
 * every arch, every dome and every glass pane.
 */
package com.torlevik.terrariums.tunnel.client;

import com.torlevik.terrariums.registry.ModBlocks;
import com.torlevik.terrariums.tunnel.GlassArchBlock;
import com.torlevik.terrariums.tunnel.GlassDomeBlock;
import com.torlevik.terrariums.tunnel.Tunnels;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.color.block.BlockTintSources;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

@EventBusSubscriber(modid = "terrariums", value = Dist.CLIENT)
public final class TunnelClient {

	private TunnelClient() {}

	@SubscribeEvent
	public static void models(ModelEvent.ModifyBakingResult event) {
		// Keyed by identity, so a model object shared by several states is wrapped once and each
		// of those states gets the same wrapper.
		Map<BlockStateModel, BlockStateModel> wrapped = new IdentityHashMap<>();
		for (Map.Entry<BlockState, BlockStateModel> e : event.getBakingResult().blockStateModels().entrySet()) {
			Block block = e.getKey().getBlock();
			Identifier id = BuiltInRegistries.BLOCK.getKey(block);
			// Filters out every other namespace before the instanceof tests.
			if (!id.getNamespace().equals("terrariums")) continue;
			String glass = block instanceof GlassArchBlock arch ? arch.glass
					: block instanceof GlassDomeBlock dome ? dome.glass : null;
			if (glass != null)
				e.setValue(wrapped.computeIfAbsent(e.getValue(), m -> new ShellModel(m, glass)));
		}
	}

	@SubscribeEvent
	public static void colours(RegisterColorHandlersEvent.BlockTintSources event) {
		// The three streams are joined into one array for a single registration; the dome stream
		// is empty while domes are off.
		event.register(List.of(BlockTintSources.water()),
				Stream.of(
						Tunnels.ARCHES.values().stream().map(h -> (Block) h.get()),
						Tunnels.DOMES.values().stream().map(h -> (Block) h.get()),
						ModBlocks.GLASS_PANELS.values().stream().map(h -> (Block) h.get()))
						.flatMap(s -> s).toArray(Block[]::new));
	}
}
