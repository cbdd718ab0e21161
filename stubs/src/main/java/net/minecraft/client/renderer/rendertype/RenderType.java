// Stand-in for Minecraft's RenderType (not served here): a named draw setup (pipeline and texture); its toString names both, as callers parse it.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

/**
 * A named draw setup whose translucency doubles as its sort-on-upload flag; toString gives the
 * name and any texture.
 */
public class RenderType {
    private final String name;
    private final RenderPipeline pipeline;
    private final Identifier texture;
    private final boolean translucent;

    public RenderType(String name, RenderPipeline pipeline, Identifier texture, boolean translucent) {
        this.name = name;
        this.pipeline = pipeline;
        this.texture = texture;
        this.translucent = translucent;
    }

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup.pipeline(), setup.texture(), setup.translucent());
    }

    public String name() { return name; }
    public RenderPipeline pipeline() { return pipeline; }
    public Identifier texture() { return texture; }
    public boolean sortOnUpload() { return translucent; }
    public boolean isTranslucent() { return translucent; }

    @Override
    public String toString() {
        return "RenderType[" + name + (texture == null ? "" : ":location=" + texture) + "]";
    }
}
