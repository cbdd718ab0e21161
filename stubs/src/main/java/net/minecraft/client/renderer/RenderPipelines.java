// Stand-in for Minecraft's RenderPipelines (not served here): the named vanilla pipelines the mods draw with.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline GUI = make("pipeline/gui");
    public static final RenderPipeline GUI_TEXTURED = make("pipeline/gui_textured");
    public static final RenderPipeline GUI_OPAQUE_TEXTURED_BACKGROUND = make("pipeline/gui_opaque_textured_background");
    public static final RenderPipeline SOLID = make("pipeline/solid");
    public static final RenderPipeline CUTOUT = make("pipeline/cutout");
    public static final RenderPipeline TRANSLUCENT = make("pipeline/translucent");
    public static final RenderPipeline ENTITY_CUTOUT = make("pipeline/entity_cutout");
    public static final RenderPipeline ENTITY_TRANSLUCENT = make("pipeline/entity_translucent");
    public static final RenderPipeline LINES = make("pipeline/lines");
    public static final RenderPipeline DEBUG_QUADS = make("pipeline/debug_quads");
    public static final RenderPipeline WEATHER_DEPTH_WRITE = make("pipeline/weather_depth_write");
    public static final RenderPipeline WEATHER_NO_DEPTH_WRITE = make("pipeline/weather_no_depth_write");
    public static final Object MATRICES_PROJECTION_SNIPPET = "matrices_projection";
    public static final Object MATRICES_FOG_SNIPPET = "matrices_fog";
    public static final Object TERRAIN_SNIPPET = "terrain";
    public static final Object ENTITY_SNIPPET = "entity";
    public static final Object PARTICLE_SNIPPET = "particle";

    private RenderPipelines() {}

    private static RenderPipeline make(String path) {
        return new RenderPipeline(Identifier.withDefaultNamespace(path));
    }
}
