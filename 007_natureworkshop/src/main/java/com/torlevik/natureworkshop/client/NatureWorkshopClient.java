/*
 * Client-only event subscriber: at client setup it gives ShaperEditing the WaterShaperScreen
 * opener, and it registers the picture-in-picture renderer for LookProbe's mob picture state.
 * config, which the mod constructor calls only on clients, adds a toggle rule to the Terrariums
 * config screen and registers that screen for this mod.
 */
package com.torlevik.natureworkshop.client;

import com.torlevik.natureworkshop.NatureWorkshop;
import com.torlevik.natureworkshop.NatureWorkshopConfig;
import com.torlevik.natureworkshop.traiteditor.client.LookProbe;
import com.torlevik.natureworkshop.wavecaster.ShaperEditing;
import com.torlevik.natureworkshop.wavecaster.client.WaterShaperScreen;
import com.torlevik.terrariums.client.screen.TerrariumsConfigScreen;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;

@EventBusSubscriber(modid = NatureWorkshop.MODID, value = Dist.CLIENT)
public final class NatureWorkshopClient {

	private NatureWorkshopClient() {
	}

	@SubscribeEvent
	public static void clientSetup(FMLClientSetupEvent event) {
		ShaperEditing.setOpener(WaterShaperScreen::open);
	}

	@SubscribeEvent
	public static void pictureInPicture(RegisterPictureInPictureRenderersEvent event) {
		event.register(LookProbe.MobPicture.State.class, LookProbe.MobPicture.Renderer::new);
	}

	/**
	 * Adds Nature Workshop's option to Terrariums' config screen and registers
	 * that screen for this mod.
	 */
	public static void config(ModContainer container) {
		// The rule reads through traitEditorCreativeOnly, so it shows false before the config
		// loads, writes through set and persists the change with SPEC.save.
		TerrariumsConfigScreen.addRule(new TerrariumsConfigScreen.Rule(
				"screen.natureworkshop.config.trait_editor_everyone",
				NatureWorkshopConfig::traitEditorCreativeOnly,
				NatureWorkshopConfig.TRAIT_EDITOR_CREATIVE_ONLY::set,
				NatureWorkshopConfig.SPEC::save));
		TerrariumsConfigScreen.register(container);
	}
}
