package com.torlevik.terrariums.client.render;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

/**
 * The terrariums' own pipelines and render types: the water seen through the glass, rain, snow
 * and lightning inside the habitat and in its world, and a culled cutout over an atlas.
 */
public final class HabitatRenderTypes {

    private HabitatRenderTypes() {}

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("terrariums", path);
    }

    /** Translucent, depth-writing water for the miniature water surfaces. */
    public static final RenderPipeline WATER_PIPELINE = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
            .withLocation(id("pipeline/habitat_water"))
            .withBlend(BlendFunction.TRANSLUCENT)
            .withCull(true)
            .build();

    /** Translucent, unculled streaks for rain, snow and lightning. */
    public static final RenderPipeline PRECIPITATION_PIPELINE = RenderPipeline.builder(RenderPipelines.PARTICLE_SNIPPET)
            .withLocation(id("pipeline/habitat_precipitation"))
            .withCull(false)
            .withDepthWrite(false)
            .build();

    /** Hard-alpha entity drawing with back faces culled. */
    public static final RenderPipeline CUTOUT_CULL_PIPELINE = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
            .withLocation(id("pipeline/cutout_cull"))
            .withShaderDefine("ALPHA_CUTOUT", 0.1f)
            .withCull(true)
            .build();

    /**
     * Water samples the block atlas because its sprite is an atlas region. Quads are sorted on
     * upload so overlapping translucent faces blend in order.
     */
    public static final RenderType MINIATURE_WATER = RenderType.create("terrariums_miniature_water",
            RenderSetup.builder(WATER_PIPELINE).withTexture("Sampler0", TextureAtlas.LOCATION_BLOCKS)
                    .useLightmap().sortOnUpload().createRenderSetup());

    /**
     * Rain and snow share the precipitation pipeline and differ only in texture. That pipeline
     * writes no depth, so streaks never hide one another or the water behind them.
     */
    public static final RenderType WORLD_RAIN = weather("terrariums_world_rain", WeatherSprites.RAIN);
    public static final RenderType WORLD_SNOW = weather("terrariums_world_snow", WeatherSprites.SNOW);

    /** Lightning bolts in the habitat world: untextured, full bright. */
    public static final RenderType WORLD_LIGHTNING = RenderType.create("terrariums_world_lightning",
            RenderSetup.builder(PRECIPITATION_PIPELINE).sortOnUpload().createRenderSetup());

    /** Lightning inside a tank seen from outside: drawn over the contents. */
    public static final RenderType VISIBLE_LIGHTNING = RenderType.create("terrariums_visible_lightning",
            RenderSetup.builder(PRECIPITATION_PIPELINE).sortOnUpload().createRenderSetup());

    /**
     * One render type per texture, kept for the life of the class and never removed.
     * computeIfAbsent on a ConcurrentHashMap builds each type once, even with concurrent callers.
     */
    private static final Map<Identifier, RenderType> CUTOUT_CULL = new ConcurrentHashMap<>();

    /**
     * Weather types are textured, lightmapped and sorted. The lightning types use the same
     * pipeline with neither texture nor lightmap.
     */
    private static RenderType weather(String name, Identifier texture) {
        return RenderType.create(name, RenderSetup.builder(PRECIPITATION_PIPELINE)
                .withTexture("Sampler0", texture).useLightmap().sortOnUpload().createRenderSetup());
    }

    /** Culled cutout over a texture, made once per texture. */
    public static RenderType cutoutCull(Identifier texture) {
        // Every type made here has the same name and differs only by the texture bound to
        // Sampler0.
        return CUTOUT_CULL.computeIfAbsent(texture, t -> RenderType.create("terrariums_cutout_cull",
                RenderSetup.builder(CUTOUT_CULL_PIPELINE).withTexture("Sampler0", t)
                        .useLightmap().useOverlay().createRenderSetup()));
    }
}
