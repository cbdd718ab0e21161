package com.torlevik.terrariums.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/**
 * A minimal buffer source: hands out a {@link VertexConsumer} per {@link RenderType}. Implementations may
 * also expose the submit collector and camera they were created for; by default both are {@code null}.
 */
@FunctionalInterface
public interface MultiBufferSource {
    /**
     * The only abstract method, so a lambda can serve as a buffer source.
     */
    VertexConsumer getBuffer(RenderType type);

    /**
     * Callers must handle null here when the source was not built with a collector or camera.
     */
    default @Nullable SubmitNodeCollector collector() {
        return null;
    }

    default @Nullable CameraRenderState camera() {
        return null;
    }
}
