package com.torlevik.terrariums.client.render;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;

/**
 * The render types the renderers use: entity types over the block atlas, and the moving-block types
 * for the solid, cutout and translucent passes.
 */
public final class Layers {
    private Layers() {
    }

    public static RenderType solidBlockSheet() {
        // Entity-style solid type over the block atlas, for drawing block textures from a
        // renderer.
        return RenderTypes.entitySolid(TextureAtlas.LOCATION_BLOCKS);
    }

    /** The block sheet with hard alpha and culling on. */
    public static RenderType cutoutBlockSheet() {
        // Unlike the other sheet types, this one comes from HabitatRenderTypes, because the
        // vanilla entity cutout type is unculled.
        return HabitatRenderTypes.cutoutCull(TextureAtlas.LOCATION_BLOCKS);
    }

    /** The block sheet with hard alpha and no culling. */
    public static RenderType cutoutNoCullBlockSheet() {
        return RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);
    }

    public static RenderType translucentCullBlockSheet() {
        return RenderTypes.entityTranslucentCull(TextureAtlas.LOCATION_BLOCKS);
    }

    /** The block sheet, translucent and unculled. */
    public static RenderType translucentBlockSheet() {
        return RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS);
    }

    /** The shape renderer's opaque pass - moving-block solid. */
    public static RenderType solid() {
        return RenderTypes.solidMovingBlock();
    }

    /** The shape renderer's cutout pass - moving-block cutout. */
    public static RenderType cutout() {
        return RenderTypes.cutoutMovingBlock();
    }

    /** Same type as {@link #cutout()}. */
    public static RenderType cutoutMipped() {
        // Callers asking for the mipped pass get exactly the same moving-block cutout type.
        return RenderTypes.cutoutMovingBlock();
    }

    /** The shape renderer's translucent pass (glass/liquid) - moving-block translucent. */
    public static RenderType translucent() {
        return RenderTypes.translucentMovingBlock();
    }

    /** The moving-block render type for a chunk section layer. */
    public static RenderType of(ChunkSectionLayer layer) {
        // The switch has no default, so it must list every ChunkSectionLayer constant. A new
        // constant stops this from compiling until it is mapped.
        return switch (layer) {
            case SOLID -> solid();
            case CUTOUT -> cutout();
            case TRANSLUCENT -> translucent();
        };
    }
}
