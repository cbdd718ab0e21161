package com.torlevik.zoosigns.client;

import com.torlevik.terrariums.client.render.FrameBuffers;
import com.torlevik.terrariums.client.screen.Gfx;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import com.torlevik.terrariums.client.render.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/** Draws a small model scene into its own framebuffer and hands the result back to the
 *  GUI as a texture. */
public final class ScenePreview {
    private ScenePreview() {}

    /** The frame in GUI pixels, the scale it was drawn at, the clip and bounds — and the
     *  draw, which lays the scene into the pose stack and buffers it is handed. */
    public record State(int x0, int y0, int x1, int y1, float scale, @Nullable ScreenRectangle scissorArea,
                        @Nullable ScreenRectangle bounds, BiConsumer<PoseStack, MultiBufferSource> draw)
            implements PictureInPictureRenderState {}

    public static final class Renderer extends PictureInPictureRenderer<State> {
        public Renderer(net.minecraft.client.renderer.MultiBufferSource.BufferSource bufferSource) {
            super(bufferSource);
        }

        @Override
        public Class<State> getRenderStateClass() {
            return State.class;
        }

        @Override
        protected void renderToTexture(State state, PoseStack pose) {
            Minecraft mc = Minecraft.getInstance();
            // Flat item lighting keeps the scene evenly lit regardless of world lighting.
            mc.gameRenderer.getLighting().setupFor(Lighting.Entry.ITEMS_FLAT);
            // Flip the Z axis
            pose.scale(1.0f, 1.0f, -1.0f);
            // Collect the scene's submits into the feature dispatcher's storage, then
            // render all features into this pass's texture
            FeatureRenderDispatcher features = mc.gameRenderer.getFeatureRenderDispatcher();
            SubmitNodeCollector collector = features.getSubmitNodeStorage();
            FrameBuffers buffers = new FrameBuffers(collector, new CameraRenderState());
            // Order matters: the draw fills the buffers, they are handed to the collector, and
            // only then are all features rendered into this texture.
            state.draw().accept(pose, buffers);
            buffers.submit(collector);
            features.renderAllFeatures();
        }

        /**
         * The return value is the vertical offset from the frame's top to the scene origin.
         */
        @Override
        protected float getTranslateY(int height, int guiScale) {
            // The scene's origin sits at the vertical centre of the frame
            return height / 2.0f;
        }

        @Override
        protected String getTextureLabel() {
            // Label for the texture this renderer draws into.
            return "zoosigns_scene_preview";
        }
    }

    /** Queues a scene to be rendered into the given rectangle, transformed by the current
     *  GUI pose and clipped by the current scissor. */
    public static void submit(Gfx gfx, float x0, float y0, float x1, float y1,
                              BiConsumer<PoseStack, MultiBufferSource> draw) {
        var graphics = gfx.raw();
        Matrix3x2fStack pose = graphics.pose();
        // The rectangle's corners in screen space, and the scale of the pose
        Vector2f topLeft = pose.transformPosition(new Vector2f(x0, y0));
        Vector2f bottomRight = pose.transformPosition(new Vector2f(x1, y1));
        // The pose's scale is the length of its first column, so rotation does not change it. A
        // pose scaled by 2 gives m00 = 2, m01 = 0, scale 2.
        float scale = (float) Math.sqrt(pose.m00() * pose.m00() + pose.m01() * pose.m01());
        // Min and max keep the rectangle ordered under a flipping transform. Floor and ceil make
        // it cover every touched pixel, e.g. 10.4..20.6 becomes 10..21.
        int ax = (int) Math.floor(Math.min(topLeft.x, bottomRight.x));
        int ay = (int) Math.floor(Math.min(topLeft.y, bottomRight.y));
        int bx = (int) Math.ceil(Math.max(topLeft.x, bottomRight.x));
        int by = (int) Math.ceil(Math.max(topLeft.y, bottomRight.y));
        // The scissor may be null when no clip is active.
        ScreenRectangle scissor = graphics.peekScissorStack();
        graphics.submitPictureInPictureRenderState(new State(ax, ay, bx, by, scale, scissor,
                PictureInPictureRenderState.getBounds(ax, ay, bx, by, scissor), draw));
    }
}
