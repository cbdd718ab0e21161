package com.torlevik.natureworkshop.rock.client;

import com.torlevik.natureworkshop.rock.Rocks;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;

/**
 * Client side of the rockwork: opens the tray screen and wraps the
 * rock block's models.
 */
@EventBusSubscriber(modid = "natureworkshop", value = Dist.CLIENT)
public final class RockClient {

	private RockClient() {}

	public static void openTray(boolean main) {
		Minecraft.getInstance().setScreen(new RockCaseScreen(main));
	}

	/** Wrap the rock blocks' models in ours, one wrapper per distinct model. */
	@SubscribeEvent
	public static void models(ModelEvent.ModifyBakingResult event) {
		// Keyed by identity, so states sharing one model share one wrapper.
		Map<BlockStateModel, BlockStateModel> wrapped = new IdentityHashMap<>();
		for (Map.Entry<BlockState, BlockStateModel> e : event.getBakingResult().blockStateModels().entrySet())
			if (e.getKey().is(Rocks.ROCK.get()))
				e.setValue(wrapped.computeIfAbsent(e.getValue(), RockModel::new));
	}
}
