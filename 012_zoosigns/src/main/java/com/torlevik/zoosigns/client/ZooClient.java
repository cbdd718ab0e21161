package com.torlevik.zoosigns.client;

import com.torlevik.zoosigns.ExhibitSignBlockEntity;
import com.torlevik.zoosigns.Zoo;
import com.torlevik.zoosigns.ZooPackets;
import com.torlevik.zoosigns.ZooSigns;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.PictureInPictureRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.event.client.player.ClientHotbarScrollEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class ZooClient implements ClientModInitializer {

	/** A sample came back from the server; it goes to the mob picker if that screen is open. */
	public static void sampled(String type, CompoundTag look) {
		// The sample is dropped when the picker is not the open screen.
		if (Minecraft.getInstance().gui.screen() instanceof MobPickerScreen picker) {
			picker.sampled(type, look);
		}
	}

	/** Open the sign editor for the exhibit sign at the given position, if there is one. */
	public static void openSignEditor(BlockPos pos) {
		Minecraft mc = Minecraft.getInstance();
		// No level before joining a world. If the block entity at pos is not an exhibit sign,
		// nothing opens.
		if (mc.level != null && mc.level.getBlockEntity(pos) instanceof ExhibitSignBlockEntity sign) {
			mc.gui.setScreen(new ExhibitSignScreen(pos, sign));
		}
	}

	@Override
	public void onInitializeClient() {
		// Connects the trait editor's pick action before any screen can ask for it.
		TraitPicker.set(TraitEditorClient::pick);
		ClientPlayNetworking.registerGlobalReceiver(ZooPackets.Sample.TYPE, (payload, ctx) -> ZooPackets.Sample.handle(payload));
		ClientPlayNetworking.registerGlobalReceiver(ZooPackets.PhotoData.TYPE, (payload, ctx) -> ZooPackets.PhotoData.handle(payload));
		BlockEntityRendererRegistry.register(Zoo.EXHIBIT_SIGN_ENTITY.get(), ExhibitSignRenderer::new);
		PictureInPictureRendererRegistry.register(context -> new ScenePreview.Renderer());
		// Added last, so the viewfinder draws over the other HUD elements.
		HudElementRegistry.addLast(ZooSigns.id("viewfinder"), (gfx, tick) -> CameraClient.onGui(new Gfx(gfx)));

		// When the camera takes the scroll wheel, the hotbar does not scroll.
		ClientHotbarScrollEvents.ALLOW.register((inventory, from, to, scrollX, scrollY) -> !CameraClient.onScroll(scrollY));

		// Per-tick updates for sign pictures, the trait editor and the camera.
		ClientTickEvents.END_CLIENT_TICK.register((mc) -> {
			SignPictures.tick();
			TraitEditorClient.tick();
			CameraClient.onTick();
		});
		// The development autopilot runs only when the zoosigns.autopilot system property is set.
		if (System.getProperty("zoosigns.autopilot") != null) {
			ClientTickEvents.END_CLIENT_TICK.register((mc) -> DevAutopilot.onClientTick());
		}
	}
}
