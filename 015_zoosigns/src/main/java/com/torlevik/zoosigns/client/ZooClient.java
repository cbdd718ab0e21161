package com.torlevik.zoosigns.client;

import com.torlevik.zoosigns.ExhibitSignBlockEntity;
import com.torlevik.zoosigns.Zoo;
import com.torlevik.zoosigns.ZooPackets;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_310;
import net.minecraft.class_5616;

/**
 * Client entry: registers the packet receivers for sampling results and photo data, the sign
 * renderer, and the HUD and tick hooks.
 */
public final class ZooClient implements ClientModInitializer {

    /** Routes a sample to the open mob picker, if any. */
    public static void sampled(String type, class_2487 look) {
        // A sample that arrives after the picker has closed is dropped.
        if (class_310.method_1551().field_1755 instanceof MobPickerScreen picker) {
            picker.sampled(type, look);
        }
    }

    /** Opens the editor for the exhibit sign at {@code pos}, if one is there. */
    public static void openSignEditor(class_2338 pos) {
        class_310 mc = class_310.method_1551();
        // This does nothing when no world is loaded or the block entity there is of another type.
        if (mc.field_1687 != null && mc.field_1687.method_8321(pos) instanceof ExhibitSignBlockEntity be) {
            mc.method_1507(new ExhibitSignScreen(pos, be));
        }
    }

    /** Sends a typed message to the server. */
    public static void send(ZooPackets.Msg msg) {
        ClientPlayNetworking.send(msg.channel(), msg.buf());
    }

    @Override
    public void onInitializeClient() {
        TraitPicker.set(TraitEditorClient::pick);

        // Live-mob sampling results land on the client thread for the open picker.
        ClientPlayNetworking.registerGlobalReceiver(ZooPackets.SAMPLE, (client, handler, buf, responseSender) -> {
            // The message is decoded inside the receiver call. Only the decoded values are carried
            // into the deferred task.
            var msg = ZooPackets.Sample.decode(buf);
            // Screens are touched only on the client thread.
            client.execute(() -> sampled(msg.kind(), msg.look()));
        });

        // Photo data is decoded on the network thread and handed to the cache on the client thread.
        ClientPlayNetworking.registerGlobalReceiver(ZooPackets.PHOTO_DATA, (client, handler, buf, responseSender) -> {
            var msg = ZooPackets.PhotoData.decode(buf);
            client.execute(() -> PhotoCache.arrived(msg.id(), msg.data()));
        });

        // Signs of this block entity type render with ExhibitSignRenderer.
        class_5616.method_32144(Zoo.EXHIBIT_SIGN_ENTITY.get(), ExhibitSignRenderer::new);

        HudRenderCallback.EVENT.register((gfx, delta) -> CameraClient.onGui(gfx));
        ClientTickEvents.END_CLIENT_TICK
                .register(client -> { SignPictures.tick(); TraitEditorClient.tick(); CameraClient.onTick(); });
        // Dev autopilot, enabled by a system property.
        if (System.getProperty("zoosigns.autopilot") != null) {
            ClientTickEvents.END_CLIENT_TICK
                    .register(client -> DevAutopilot.onClientTick());
        }
    }
}
