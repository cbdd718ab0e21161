/*
 * Wires the mod into the client at startup and on every frame. Startup handlers register the loupe
 * GUI layer, custom render pipelines, item model and sprite source codecs, a picture-in-picture
 * renderer, block entity renderers and a reload listener, and they wrap the mod's baked block
 * models in custom models. clientSetup also connects the editing screens and maps the pipelines
 * for Iris. The nested ForgeEvents class runs the per-tick weather and distance sync and, on each
 * custom geometry submission, flushes queued tank drawing and adds weather and placement previews.
 */
package com.torlevik.terrariums.client;

import com.torlevik.terrariums.GlobeEditing;
import com.torlevik.terrariums.PlateEditing;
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
import com.torlevik.terrariums.habitat.TankForm;
import com.torlevik.terrariums.registry.ModBlockEntities;
import com.torlevik.terrariums.registry.ModBlocks;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterConditionalItemModelPropertyEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterItemModelsEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RegisterSpriteSourcesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

@EventBusSubscriber(modid = "terrariums", value = Dist.CLIENT)
public class TerrariumsClient {

    /**
     * The lambda wraps each frame's graphics in a fresh Gfx and passes on the game-time partial
     * tick.
     */
    @SubscribeEvent
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // The magnifying glass lens and read-out, drawn above the camera overlays.
        event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS,
                Identifier.fromNamespaceAndPath("terrariums", "magnifying_glass"),
                (graphics, delta) -> LoupeHud.render(
                        new Gfx(graphics), delta.getGameTimeDeltaPartialTick(true)));
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // The editing classes receive the client screens' open methods here as their openers.
        PlateEditing.setOpener(PlateScreen::open);
        GlobeEditing.setOpener(SnowGlobeScreen::open);
        // With Iris, water and precipitation render as translucent entities.
        IrisPipelines.assign("ENTITIES_TRANSLUCENT", "SHADOW_TRANSLUCENT",
                HabitatRenderTypes.WATER_PIPELINE,
                HabitatRenderTypes.PRECIPITATION_PIPELINE);
        // The culled cutout pipeline renders as solid entities.
        IrisPipelines.assign("ENTITIES", "SHADOW_ENTITIES",
                HabitatRenderTypes.CUTOUT_CULL_PIPELINE);
    }

    @SubscribeEvent
    public static void itemProperties(RegisterConditionalItemModelPropertyEvent event) {
        // Registers the NetFull condition under the id terrariums:full for item model definitions
        // to use.
        event.register(Identifier.fromNamespaceAndPath("terrariums", "full"),
                NetFull.MAP_CODEC);
    }

    @SubscribeEvent
    public static void itemModels(RegisterItemModelsEvent event) {
        // Registers TankItemModel's unbaked codec as the terrariums:tank item model type.
        event.register(Identifier.fromNamespaceAndPath("terrariums", "tank"),
                TankItemModel.Unbaked.MAP_CODEC);
    }

    @SubscribeEvent
    public static void spriteSources(RegisterSpriteSourcesEvent event) {
        // Makes both custom sprite sources available to atlas definitions under their ids.
        event.register(OpaqueSprite.ID, OpaqueSprite.CODEC);
        event.register(WaterSpeeds.ID, WaterSpeeds.CODEC);
    }

    @SubscribeEvent
    public static void pictureInPicture(RegisterPictureInPictureRenderersEvent event) {
        // The preview renderer is chosen by the class of its state, TankPreview.State.
        event.register(TankPreview.State.class, TankPreview.Renderer::new);
    }

    @SubscribeEvent
    public static void pipelines(RegisterRenderPipelinesEvent event) {
        // These three pipelines are the ones clientSetup assigns to Iris shader programs.
        event.registerPipeline(HabitatRenderTypes.WATER_PIPELINE);
        event.registerPipeline(HabitatRenderTypes.PRECIPITATION_PIPELINE);
        event.registerPipeline(HabitatRenderTypes.CUTOUT_CULL_PIPELINE);
    }

    /** Forget every cached weather sprite whenever resources reload. */
    @SubscribeEvent
    public static void reloadListeners(AddClientReloadListenersEvent event) {
        // The cast makes the lambda a ResourceManagerReloadListener, so the sprite cache is
        // cleared on each resource reload.
        event.addListener(Identifier.fromNamespaceAndPath("terrariums", "weather_sprites"),
                (ResourceManagerReloadListener) manager -> WeatherSprites.clear());
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.TERRARIUM.get(), TerrariumRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.NANO_TANK.get(), NanoTankRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.TANK_LIGHT.get(), TankLightRenderer::new);
    }

    /** Block path of each form's block → form. */
    private static final Map<String, TankForm> FORM_MODELS =
            new HashMap<>();
    static {
        // Filled once at class load from every TankForm; if two forms shared a block name, the
        // later one would replace the earlier.
        for (var form : TankForm.values()) {
            FORM_MODELS.put(ModBlocks.formName(form), form);
        }
    }

    /**
     * Wraps the baked models of this mod's form, cylinder, beam, glass panel, nano and lamp
     * blocks. Each distinct baked model is wrapped only once.
     */
    @SubscribeEvent
    public static void wrapModels(ModelEvent.ModifyBakingResult event) {
        // Keyed by object identity rather than equals, so only the very same baked instance reuses
        // a wrapper.
        var wrapped = new IdentityHashMap<BlockStateModel, BlockStateModel>();
        for (var entry : event.getBakingResult().blockStateModels().entrySet()) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(entry.getKey().getBlock());
            // Blocks from other namespaces keep their models untouched.
            if (!id.getNamespace().equals("terrariums")) continue;
            String name = id.getPath();
            // Form blocks are matched first, so the name checks below never see a form block.
            var form = FORM_MODELS.get(name);
            if (form != null) {
                entry.setValue(wrapped.computeIfAbsent(entry.getValue(),
                        inner -> new FormModel(inner, form)));
                continue;
            }
            if (name.equals("terrarium_cylinder") || name.equals("aquarium_cylinder")) {
                entry.setValue(wrapped.computeIfAbsent(entry.getValue(),
                        inner -> new CylinderModel(inner, name.equals("aquarium_cylinder"))));
            } else if (name.equals("terrarium_beam") || name.equals("aquarium_beam")) {
                entry.setValue(wrapped.computeIfAbsent(entry.getValue(), BeamMaterialModel::new));
            } else if (ModBlocks.GLASS_PANELS.containsKey(name)) {
                // These values are computed for each entry before the lambda runs; when that baked
                // model is already wrapped, the existing wrapper is reused with the values it was
                // built with.
                var seeThrough = ModBlocks.panelSeeThrough(name);
                var border = GlassPanelModel.borderFor(name);
                entry.setValue(wrapped.computeIfAbsent(entry.getValue(),
                        inner -> new GlassPanelModel(inner, seeThrough, border)));
            } else if (name.startsWith("nano_")) {
                entry.setValue(wrapped.computeIfAbsent(entry.getValue(), NanoBlockModel::new));
            } else if (name.equals("tank_light")) {
                entry.setValue(wrapped.computeIfAbsent(entry.getValue(), LampModel::new));
            }
        }
    }

    /**
     * Handlers here run on every client tick and on every custom geometry submission.
     */
    @EventBusSubscriber(modid = "terrariums", value = Dist.CLIENT)
    public static class ForgeEvents {

        /** Advances client-side habitat weather and keeps the server told of the interior distance. */
        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            // Within each tick, weather advances before the distance check.
            ClientHabitatWeather.tick();
            InteriorDistanceSync.tick();
        }

        @SubscribeEvent
        public static void onSubmitGeometry(SubmitCustomGeometryEvent event) {
            // Queued tank draws are flushed first, then habitat weather and the placement preview
            // add their geometry within the same submission.
            TankDrawQueue.flush(event);
            ClientHabitatWeather.submit(event);
            TankPlacePreview.onSubmitGeometry(event);
        }
    }
}
