/*
 * Sets up the client side once at startup: network receivers, the client config, a HUD overlay,
 * the editing-screen openers, shader pipeline groupings, item model and sprite codecs, block
 * entity renderers, and per-tick and per-frame hooks. A model-loading hook sends each baked block
 * model through wrap. For blocks in the terrariums namespace, wrap picks a wrapper type from the
 * block's registry path. It memoizes each wrapper per model instance in one identity map, which
 * that plugin registration shares. Block entity model refreshes are routed to the level extractor,
 * which marks just that block dirty.
 */
package com.torlevik.terrariums.client;

import com.torlevik.terrariums.GlobeEditing;
import com.torlevik.terrariums.PlateEditing;
import com.torlevik.terrariums.TerrariumsClientConfig;
import com.torlevik.terrariums.client.render.BeamMaterialModel;
import com.torlevik.terrariums.client.render.CylinderModel;
import com.torlevik.terrariums.client.render.FormModel;
import com.torlevik.terrariums.client.render.GlassPanelModel;
import com.torlevik.terrariums.client.render.HabitatRenderTypes;
import com.torlevik.terrariums.client.render.LampModel;
import com.torlevik.terrariums.client.render.NanoBlockModel;
import com.torlevik.terrariums.client.render.NanoTankRenderer;
import com.torlevik.terrariums.client.render.NetFull;
import com.torlevik.terrariums.client.render.OpaqueSprite;
import com.torlevik.terrariums.client.render.TankDrawQueue;
import com.torlevik.terrariums.client.render.TankItemModel;
import com.torlevik.terrariums.client.render.TankLightRenderer;
import com.torlevik.terrariums.client.render.TankPlacePreview;
import com.torlevik.terrariums.client.render.TankPreview;
import com.torlevik.terrariums.client.render.TerrariumRenderer;
import com.torlevik.terrariums.client.render.WaterSpeeds;
import com.torlevik.terrariums.client.render.WeatherSprites;
import com.torlevik.terrariums.client.screen.Gfx;
import com.torlevik.terrariums.client.screen.PlateScreen;
import com.torlevik.terrariums.client.screen.SnowGlobeScreen;
import com.torlevik.terrariums.compat.IrisPipelines;
import com.torlevik.terrariums.event.ShapedWaterEvents;
import com.torlevik.terrariums.habitat.TankForm;
import com.torlevik.terrariums.mixin.ConditionalItemPropertiesAccessor;
import com.torlevik.terrariums.mixin.ItemModelTypesAccessor;
import com.torlevik.terrariums.platform.ModelDataBlockEntity;
import com.torlevik.terrariums.platform.PayloadRegistrar;
import com.torlevik.terrariums.platform.SubmitCustomGeometryEvent;
import com.torlevik.terrariums.registry.ModBlockEntities;
import com.torlevik.terrariums.registry.ModBlocks;
import com.torlevik.terrariums.tunnel.client.TunnelClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelModifier;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.PictureInPictureRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.SpriteSourceRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.block.state.BlockState;

public class TerrariumsClient implements ClientModInitializer {
	/**
	 * Every id this class builds lives in the "terrariums" namespace.
	 */
	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("terrariums", path);
	}

	@Override
	public void onInitializeClient() {
		// The hook runs only when the system property is set, with any value. A missing class or
		// method, or a failing invoke, is caught as a ReflectiveOperationException and ignored.
		if (System.getProperty("terrariums.autopilot") != null) {
			try {
				Class.forName("com.torlevik.terrariums.client.DevAutopilot")
					.getMethod("register").invoke(null);
			} catch (ReflectiveOperationException ignored) {
				// optional hook; silently skipped when the class is absent
			}
		}
		PayloadRegistrar.registerClientReceivers();
		TerrariumsClientConfig.SPEC.register("terrariums-client.toml");
		// The min and max corners are the same position, so only that one block is marked for
		// rebuild. Nothing happens while there is no level extractor.
		ModelDataBlockEntity.Refresh.onClient = be -> {
			Minecraft mc = Minecraft.getInstance();
			BlockPos p = be.getBlockPos();
			if (mc.levelExtractor != null) {
				mc.levelExtractor.setBlocksDirty(
					p.getX(), p.getY(), p.getZ(), p.getX(), p.getY(), p.getZ()
				);
			}
		};

		// The overlay is drawn after vanilla's misc overlays, so it sits above them. It gets the
		// partial tick from the frame's delta tracker.
		HudElementRegistry.attachElementAfter(
			VanillaHudElements.MISC_OVERLAYS,
			id("magnifying_glass"),
			(graphics, delta) -> LoupeHud.render(
				new Gfx(graphics), delta.getGameTimeDeltaPartialTick(true)
			)
		);
		//Let common code open the client editing screens.
		PlateEditing.setOpener(PlateScreen::open);
		GlobeEditing.setOpener(SnowGlobeScreen::open);
		// The water and precipitation pipelines are grouped under the translucent entity and
		// shadow names; the cutout pipeline goes under the opaque ones.
		IrisPipelines.assign(
			"ENTITIES_TRANSLUCENT",
			"SHADOW_TRANSLUCENT",
			HabitatRenderTypes.WATER_PIPELINE,
			HabitatRenderTypes.PRECIPITATION_PIPELINE
		);
		IrisPipelines.assign(
			"ENTITIES",
			"SHADOW_ENTITIES",
			HabitatRenderTypes.CUTOUT_CULL_PIPELINE
		);
		// Both codecs go straight into vanilla's lookup maps under terrariums:full and
		// terrariums:tank, so item model JSON can name these types.
		ConditionalItemPropertiesAccessor.terrariums$properties().put(
			id("full"), NetFull.MAP_CODEC
		);
		ItemModelTypesAccessor.terrariums$types().put(
			id("tank"), TankItemModel.Unbaked.MAP_CODEC
		);
		SpriteSourceRegistry.register(OpaqueSprite.ID, OpaqueSprite.CODEC);
		SpriteSourceRegistry.register(WaterSpeeds.ID, WaterSpeeds.CODEC);
		PictureInPictureRendererRegistry.register(
			context -> new TankPreview.Renderer()
		);
		// WeatherSprites is emptied on every client resource reload, so no sprite from the
		// previous resources is reused.
		ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(
			id("weather_sprites"),
			(ResourceManagerReloadListener) manager -> WeatherSprites.clear()
		);
		BlockEntityRendererRegistry.register(
			ModBlockEntities.TERRARIUM.get(), TerrariumRenderer::new
		);
		BlockEntityRendererRegistry.register(
			ModBlockEntities.NANO_TANK.get(), NanoTankRenderer::new
		);
		BlockEntityRendererRegistry.register(
			ModBlockEntities.TANK_LIGHT.get(), TankLightRenderer::new
		);
		// Lookups go through a synchronized map, and wrap also locks it, so concurrent bake calls
		// never create two wrappers for one model.
		ModelLoadingPlugin.register(plugin -> {
			// keyed by identity, not equals, so each baked model instance
			// gets its own wrapper
			Map<BlockStateModel, BlockStateModel> wrapped =
				Collections.synchronizedMap(new IdentityHashMap<>());
			plugin.modifyBlockModelAfterBake().register(
				(ModelModifier.AfterBakeBlock) (model, context) ->
					wrap(context.state(), model, wrapped)
			);
		});
		// step the habitat weather and the interior distance sync every client tick
		ClientTickEvents.END_CLIENT_TICK.register(mc -> {
			ClientHabitatWeather.tick();
			InteriorDistanceSync.tick();
		});
		//Submit the queued tank geometry and the habitat weather along with
		//the level's other geometry
		LevelRenderEvents.COLLECT_SUBMITS.register(context -> {
			// One event wraps the frame's collect context; the queued tank geometry is flushed
			// into it before the habitat weather is added.
			SubmitCustomGeometryEvent event = new SubmitCustomGeometryEvent(context);
			TankDrawQueue.flush(event);
			ClientHabitatWeather.submit(event);
		});
		GlassOutline.register();
		LampColour.register();
		TerrariumsDebugCommand.register();
		TankPlacePreview.register();
		TunnelClient.register();
		ShapedWaterEvents.registerClient();
	}

	// block path -> TankForm, built from ModBlocks.formName for every form
	private static final Map<String, TankForm> FORM_MODELS = new HashMap<>();
	static {
		// Each form is keyed by ModBlocks.formName. If two forms gave the same name, the later one
		// in values() order would replace the earlier.
		for (TankForm f : TankForm.values()) FORM_MODELS.put(ModBlocks.formName(f), f);
	}

	/**
	 * Returns the input model unchanged for blocks outside the terrariums namespace and for paths
	 * no case matches. The cases are tried in order, so a form name wins over any later match.
	 */
	private static BlockStateModel wrap(
		BlockState state, BlockStateModel model, Map<BlockStateModel, BlockStateModel> wrapped
	) {
		Identifier id =
			BuiltInRegistries.BLOCK.getKey(state.getBlock());
		if (!id.getNamespace().equals("terrariums")) return model;
		String path = id.getPath();
		TankForm form = FORM_MODELS.get(path);
		// Holds the map's own lock across the whole chain of checks and inserts.
		synchronized (wrapped) {
			if (form != null) {
				// The cache key is the model instance alone. If one baked model served two blocks,
				// the wrapper built for the first call would be returned for both.
				return wrapped.computeIfAbsent(model, m -> new FormModel(m, form));
			}
			// Both cylinder paths share CylinderModel; the flag is true only for
			// "aquarium_cylinder".
			if (path.equals("terrarium_cylinder") || path.equals("aquarium_cylinder")) {
				return wrapped.computeIfAbsent(
					model,
					m -> new CylinderModel(m, path.equals("aquarium_cylinder"))
				);
			}
			if (path.equals("terrarium_beam") || path.equals("aquarium_beam")) {
				return wrapped.computeIfAbsent(model, BeamMaterialModel::new);
			}
			// A path counts as a glass panel if it is a key of ModBlocks.GLASS_PANELS. The
			// see-through flag and border both come from that path.
			if (ModBlocks.GLASS_PANELS.containsKey(path)) {
				return wrapped.computeIfAbsent(
					model,
					m -> new GlassPanelModel(
						m,
						ModBlocks.panelSeeThrough(path),
						GlassPanelModel.borderFor(path)
					)
				);
			}
			// Any remaining path starting with "nano_" gets NanoBlockModel.
			if (path.startsWith("nano_")) return wrapped.computeIfAbsent(model, NanoBlockModel::new);
			if (path.equals("tank_light")) {
				return wrapped.computeIfAbsent(model, LampModel::new);
			}
			return model;
		}
	}
}
