// Stand-in for Minecraft's RenderSetup (not served here): what a custom render type is built from (pipeline, texture, translucency).
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

/**
 * Holds what a render type is built from; this builder keeps only pipeline, texture and sort flag,
 * ignoring lightmap, overlay, outline, layering, target and buffer size.
 */
public record RenderSetup(RenderPipeline pipeline, Identifier texture, boolean translucent) {
    public static Builder builder(RenderPipeline pipeline) { return new Builder(pipeline); }

    public static final class Builder {
        private final RenderPipeline pipeline;
        private Identifier texture;
        private boolean translucent;

        Builder(RenderPipeline pipeline) { this.pipeline = pipeline; }

        public Builder withTexture(String sampler, Identifier texture) { this.texture = texture; return this; }
        public Builder sortOnUpload() { this.translucent = true; return this; }
        public Builder useLightmap() { return this; }
        public Builder useOverlay() { return this; }
        public Builder affectsCrumbling() { return this; }
        public Builder setOutline(Object outline) { return this; }
        public Builder setLayeringTransform(Object transform) { return this; }
        public Builder setOutputTarget(Object target) { return this; }
        public Builder bufferSize(int size) { return this; }

        public RenderSetup createRenderSetup() { return new RenderSetup(pipeline, texture, translucent); }
    }
}
