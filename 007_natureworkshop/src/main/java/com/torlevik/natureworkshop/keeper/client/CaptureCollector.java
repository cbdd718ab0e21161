package com.torlevik.natureworkshop.keeper.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * A collector that draws what a renderer submits straight away, each render type into the
 * consumer {@code route} picks for it; a type it answers null for is dropped.
 */
public final class CaptureCollector implements SubmitNodeCollector {

    private final Function<RenderType, VertexConsumer> route;

    public CaptureCollector(Function<RenderType, VertexConsumer> route) {
        this.route = route;
    }

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType type, SubmitNodeCollector.CustomGeometryRenderer renderer) {
        VertexConsumer out = route.apply(type);
        if (out != null) {
            renderer.render(pose.last(), out);
        }
    }
}
