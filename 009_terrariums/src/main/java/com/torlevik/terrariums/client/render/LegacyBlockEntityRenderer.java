package com.torlevik.terrariums.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A block entity renderer in the immediate style: subclasses draw the block entity straight into
 * a {@link MultiBufferSource} from {@link #render}. The render state carries the block entity and
 * the partial tick from extraction to submission, where the drawing is recorded and handed to the
 * collector as custom geometry.
 */
public abstract class LegacyBlockEntityRenderer<T extends BlockEntity>
        implements BlockEntityRenderer<T, LegacyBlockEntityRenderer.State> {

    /** The render state: the vanilla fields plus the block entity and the partial tick. */
    public static class State extends BlockEntityRenderState {
        /**
         * Null until extractRenderState runs; submit draws nothing while it is null.
         */
        @Nullable
        public BlockEntity blockEntity;
        public float partialTick;
    }

    /** Draws the block entity; {@code pose} stands at the block's corner. */
    public abstract void render(T be, float partialTick, PoseStack pose, MultiBufferSource buffers,
                                int light, int overlay);

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(T be, State state, float partialTick, Vec3 cameraPos,
                                   @Nullable ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        // The super call fills the vanilla fields, lightCoords among them, which submit passes on
        // as the light.
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, breakProgress);
        state.blockEntity = be;
        state.partialTick = partialTick;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.blockEntity == null) return;
        // render writes into these buffers. Nothing reaches the collector until buffers.submit, so
        // that call must follow render.
        FrameBuffers buffers = new FrameBuffers(collector, camera);
        // The cast holds because only extractRenderState sets blockEntity, and it sets it from a
        // T.
        render((T) state.blockEntity, state.partialTick, pose, buffers, state.lightCoords, OverlayTexture.NO_OVERLAY);
        buffers.submit(collector);
    }
}
