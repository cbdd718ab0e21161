package com.torlevik.zoosigns.client;

import com.torlevik.zoosigns.ExhibitSignBlockEntity;
import com.torlevik.zoosigns.Zoo;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;

/** Client-side hooks: the sign editor and mob picker callbacks, the per-tick workers, and
 *  the client registrations. */
@EventBusSubscriber(modid = "zoosigns", value = Dist.CLIENT)
public final class ZooClient {
    private ZooClient() {}

    /** Hands a sampled mob look to the open mob picker, if any. */
    public static void sampled(String entityId, CompoundTag traits) {
        // Dropped if the picker was closed before the sample arrived.
        if (Minecraft.getInstance().screen instanceof MobPickerScreen picker) {
            picker.sampled(entityId, traits);
        }
    }

    /** Opens the editor for the sign at {@code pos}. */
    public static void openSignEditor(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        // Does nothing without a level or if the block at pos is no longer an exhibit sign.
        if (mc.level != null && mc.level.getBlockEntity(pos) instanceof ExhibitSignBlockEntity sign) {
            mc.setScreen(new ExhibitSignScreen(pos, sign));
        }
    }

    /** Ticks the sign picture renderer and the trait editor's view guard. */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        // Runs every client tick, including with no level loaded, so SignPictures can drop its
        // textures.
        SignPictures.tick();
        TraitEditorClient.tick();
    }

    /** Client registrations. */
    @EventBusSubscriber(modid = "zoosigns", value = Dist.CLIENT)
    public static final class ModEvents {
        private ModEvents() {}

        /** Routes trait picks to the trait editor. */
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // The pick route is set once, at client setup.
            TraitPicker.set(TraitEditorClient::pick);
        }

        /** Registers the scene preview renderer. */
        @SubscribeEvent
        public static void pictureInPicture(RegisterPictureInPictureRenderersEvent event) {
            // Without this registration, scene preview states submitted by the GUI would not be
            // drawn.
            event.register(ScenePreview.State.class, ScenePreview.Renderer::new);
        }

        /** Registers the exhibit sign's block entity renderer. */
        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerBlockEntityRenderer(Zoo.EXHIBIT_SIGN_ENTITY.get(),
                    ExhibitSignRenderer::new);
        }
    }
}
