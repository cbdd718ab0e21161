/*
 * Stands in for the game's submit collector so that a renderer's output is drawn immediately
 * instead of queued. Each submission asks route for a vertex consumer for its render type. If one
 * comes back, the geometry is written into it right away, using the pose as it is at the call.
 */
package com.torlevik.natureworkshop.keeper.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.jetbrains.annotations.Nullable;

/**
 * A collector that draws what a renderer submits straight away (custom geometry, models and
 * model parts), each render type into the consumer {@code route} picks for it; a type it
 * answers null for is dropped.
 */
public final class CaptureCollector implements SubmitNodeCollector {

    /**
     * Decides, per render type, where vertices go. Returning null is how a caller filters out the
     * types it does not want.
     */
    private final Function<RenderType, VertexConsumer> route;

    public CaptureCollector(Function<RenderType, VertexConsumer> route) {
        this.route = route;
    }

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType type, SubmitNodeCollector.CustomGeometryRenderer renderer) {
        VertexConsumer out = route.apply(type);
        if (out != null) {
            // Only the top entry of the pose stack at the moment of submission is used.
            renderer.render(pose.last(), out);
        }
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int light, int overlay,
            int tint, @Nullable TextureAtlasSprite sprite, int outline, @Nullable ModelFeatureRenderer.CrumblingOverlay crumbling) {
        VertexConsumer out = route.apply(type);
        if (out != null) {
            // The model is posed from the render state first, so the buffer gets the animated
            // shape rather than whatever pose the model last held.
            model.setupAnim(state);
            model.renderToBuffer(pose, out, light, overlay, tint);
        }
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack pose, RenderType type, int light, int overlay,
            @Nullable TextureAtlasSprite sprite, boolean sheeted, boolean foil, int tint,
            @Nullable ModelFeatureRenderer.CrumblingOverlay crumbling, int outline) {
        VertexConsumer out = route.apply(type);
        if (out != null) {
            part.render(pose, out, light, overlay, tint);
        }
    }
}
