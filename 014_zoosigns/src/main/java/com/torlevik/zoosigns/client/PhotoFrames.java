/*
 * Draws a photo item held in an item frame as a white card with the photo fitted in it, in place
 * of the item model. Two client event handlers work together. The render-state modifier copies the
 * photo's data onto each item frame's render state when the frame holds a PhotoItem with a valid
 * Photo id. onFrame reads that data back, cancels the default item draw, and submits the card, an
 * optional portrait backdrop and the picture as stacked quads.
 */
package com.torlevik.zoosigns.client;

import com.torlevik.terrariums.client.render.FrameBuffers;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.torlevik.zoosigns.PhotoItem;
import com.torlevik.zoosigns.Photos;
import com.torlevik.zoosigns.Zoo;
import com.torlevik.zoosigns.ZooSigns;

import java.util.function.BiConsumer;

import net.minecraft.client.renderer.entity.ItemFrameRenderer;
import net.minecraft.client.renderer.entity.state.ItemFrameRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderItemInFrameEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

/**
 * A photo in an item frame: drawn as the picture on a small white card instead
 * of the item itself.
 */
@EventBusSubscriber(modid = "zoosigns", value = Dist.CLIENT)
public final class PhotoFrames {
    /**
     * Opaque ARGB tints for the card and the portrait backdrop, applied to the atlas's white
     * sprite.
     */
    private static final int CARD = 0xFFF6F4EE;
    private static final int PORTRAIT_GROUND = 0xFFC9D0D6;

    private PhotoFrames() {}

    /** The framed photo's data — stashed per render state by the modifier below. */
    private static final ContextKey<CompoundTag> PHOTO = new ContextKey<>(ZooSigns.id("photo"));

    /**
     * Registers the modifier that links extraction and rendering through the PHOTO key.
     */
    @SubscribeEvent
    public static void modifiers(RegisterRenderStateModifiersEvent event) {
        // Note the photo's data on the render state when the frame holds a valid photo.
        BiConsumer<ItemFrame, ItemFrameRenderState> note = (frame, state) -> {
            // Non-photo items get null data.
            CompoundTag data = frame.getItem().getItem() instanceof PhotoItem ? Zoo.data(frame.getItem()) : null;
            // A missing or invalid Photo id stores null, so onFrame lets the frame draw its item
            // normally.
            state.setRenderData(PHOTO, data != null && Photos.validId(data.getStringOr("Photo", "")) ? data : null);
        };
        event.registerEntityModifier(ItemFrameRenderer.class, note);
    }

    @SubscribeEvent
    public static void onFrame(RenderItemInFrameEvent event) {
        ItemFrameRenderState frame = event.getItemFrameRenderState();
        CompoundTag data = frame.getRenderData(PHOTO);
        if (data == null) return;
        // Cancelled only for photos; every other framed item renders as usual.
        event.setCanceled(true);

        PoseStack pose = event.getPoseStack();
        int light = frame.lightCoords;
        // Geometry gathers here and is handed to the submit collector at the end of onFrame.
        var buffers = new FrameBuffers(event.getSubmitNodeCollector(), new CameraRenderState());
        // Kind 1 marks a portrait; a missing Kind reads as 0.
        boolean portrait = data.getIntOr("Kind", 0) == 1;

        pose.pushPose();
        // Rotation steps of 45°: rotation 1 gives −45 + 90 = 45°, 2 gives 90°, 4 gives −180°, 5
        // gives −135°.
        pose.mulPose(Axis.ZP.rotationDegrees(-frame.rotation * 45f + (frame.rotation % 4) * 90f));
        pose.mulPose(Axis.ZP.rotationDegrees(180f));

        // Solid-colour quads reuse the white sprite's UVs from the block atlas, which the card's
        // render type binds.
        TextureAtlasSprite white = SignBoard.sprite(ExhibitSignRenderer.WHITE);
        VertexConsumer card = buffers.getBuffer(RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS));
        // Half-width of the card, so the card is 0.875 units square.
        float edge = 0.4375f;
        // z −0.005, −0.01 and −0.015 layer the card, backdrop and picture so they do not z-fight.
        quad(card, pose, -edge, -edge, edge, edge, -0.005f, white.getU0(), white.getV0(), white.getU1(), white.getV1(), CARD, light);

        // A 0.04 margin on three sides and 0.13 along the y1 edge, leaving a 0.795 × 0.705 window.
        float x0 = -edge + 0.04f, x1 = edge - 0.04f, y0 = -edge + 0.04f, y1 = edge - 0.13f;
        // A null result means the picture is not ready; only the card (and backdrop) is drawn.
        PhotoCache.Shown shown = PhotoCache.get(data.getStringOr("Photo", ""), 0);
        if (portrait) {
            // a plain backdrop behind a portrait
            quad(card, pose, x0, y0, x1, y1, -0.01f, white.getU0(), white.getV0(), white.getU1(), white.getV1(), PORTRAIT_GROUND, light);
        }
        if (shown != null) {
            float rw = x1 - x0, rh = y1 - y0;
            float aspect = (float) shown.width() / shown.height();
            // Fit inside the window. With a 2:1 photo the window ratio 1.128 is below 2, so width
            // 0.795 and height 0.3975; with a square photo it is above 1, so both are 0.705.
            float pw = rw / rh > aspect ? rh * aspect : rw;
            float ph = rw / rh > aspect ? rh : rw / aspect;
            float cx = (x0 + x1) / 2f, cy = (y0 + y1) / 2f;
            // the picture, fitted and centred in the card's window
            VertexConsumer picture = buffers.getBuffer(RenderTypes.entityCutout(shown.texture()));
            // The whole texture (UV 0–1) is drawn with a white, unaltered tint.
            quad(picture, pose, cx - pw / 2f, cy - ph / 2f, cx + pw / 2f, cy + ph / 2f, -0.015f, 0f, 0f, 1f, 1f, 0xFFFFFFFF, light);
        }
        pose.popPose();
        buffers.submit(event.getSubmitNodeCollector());
    }

    /**
     * Emits one quad with normal (0, 0, −1), visiting corners x0y1, x1y1, x1y0, x0y0 with matching
     * UVs.
     */
    private static void quad(VertexConsumer buf, PoseStack pose, float x0, float y0, float x1, float y1, float z,
                             float u0, float v0, float u1, float v1, int colour, int light) {
        var p = pose.last();
        ExhibitSignRenderer.vertex(buf, p, x0, y1, z, u0, v1, colour, light, 0, 0, -1);
        ExhibitSignRenderer.vertex(buf, p, x1, y1, z, u1, v1, colour, light, 0, 0, -1);
        ExhibitSignRenderer.vertex(buf, p, x1, y0, z, u1, v0, colour, light, 0, 0, -1);
        ExhibitSignRenderer.vertex(buf, p, x0, y0, z, u0, v0, colour, light, 0, 0, -1);
    }
}
