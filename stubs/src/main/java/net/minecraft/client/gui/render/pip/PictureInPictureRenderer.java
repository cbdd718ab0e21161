// Stand-in for Minecraft's PictureInPictureRenderer (not served here): draws a picture-in-picture state into its texture; prepare runs the subclass's drawing against a throwaway pose and storage.
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/**
 * In this stub prepare only calls renderToTexture with a fresh pose stack and node storage and
 * draws into no texture, unlike Minecraft, which renders into a GPU texture.
 */
public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> implements AutoCloseable {
    protected final MultiBufferSource.BufferSource bufferSource;

    protected PictureInPictureRenderer() { this(new MultiBufferSource.BufferSource()); }

    protected PictureInPictureRenderer(MultiBufferSource.BufferSource bufferSource) { this.bufferSource = bufferSource; }

    public abstract Class<T> getRenderStateClass();

    protected void renderToTexture(T state, PoseStack pose) {}

    protected void renderToTexture(T state, PoseStack pose, SubmitNodeCollector collector) {
        renderToTexture(state, pose);
    }

    protected float getTranslateY(int height, int guiScale) { return height; }

    protected String getTextureLabel() { return "pip"; }

    public void prepare(T state) {
        renderToTexture(state, new PoseStack(), new SubmitNodeStorage());
    }

    @Override
    public void close() {}
}
