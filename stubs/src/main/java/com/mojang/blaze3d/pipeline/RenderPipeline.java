// Stand-in for Mojang's RenderPipeline (not served here): a named render pipeline description; nothing is compiled.
package com.mojang.blaze3d.pipeline;

import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final Identifier location;

    public RenderPipeline(Identifier location) { this.location = location; }

    public Identifier getLocation() { return location; }

    /**
     * The snippets are ignored here, whereas Minecraft's builder starts from their settings, so a
     * location set only by a snippet ends up null in this stub.
     */
    public static Builder builder(Object... snippets) { return new Builder(); }

    @Override
    public String toString() { return "RenderPipeline[" + location + "]"; }

    /** Collects nothing but the location; every other setting is accepted and dropped. */
    public static class Builder {
        private Identifier location;

        public Builder withLocation(Identifier location) { this.location = location; return this; }
        public Builder withLocation(String location) { this.location = Identifier.parse(location); return this; }
        /**
         * This method and every setter below it return the builder without storing anything.
         */
        public Builder withVertexShader(Object shader) { return this; }
        public Builder withFragmentShader(Object shader) { return this; }
        public Builder withSampler(String sampler) { return this; }
        public Builder withUniform(String name, Object type) { return this; }
        public Builder withBlend(Object blend) { return this; }
        public Builder withoutBlend() { return this; }
        public Builder withCull(boolean cull) { return this; }
        public Builder withDepthWrite(boolean write) { return this; }
        public Builder withDepthTestFunction(Object function) { return this; }
        public Builder withVertexFormat(Object format, Object mode) { return this; }
        public Builder withShaderDefine(String name) { return this; }
        public Builder withShaderDefine(String name, int value) { return this; }
        public Builder withShaderDefine(String name, float value) { return this; }
        public Builder withColorWrite(boolean colour) { return this; }
        public Builder withColorWrite(boolean colour, boolean alpha) { return this; }
        public Builder withDepthBias(float factor, float units) { return this; }
        public Builder withPolygonMode(Object mode) { return this; }

        public RenderPipeline build() {
            return new RenderPipeline(location);
        }
    }
}
