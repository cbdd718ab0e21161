// Stand-in for Minecraft's RenderTypes (not served here): the vanilla render types by name, one instance per name and texture.
package net.minecraft.client.renderer.rendertype;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Hands out one shared render type per name and texture, cached in a concurrent map keyed by both.
 */
public final class RenderTypes {
    private static final Map<String, RenderType> MADE = new ConcurrentHashMap<>();

    private RenderTypes() {}

    private static RenderType get(String name, RenderPipeline pipeline, Identifier texture, boolean translucent) {
        return MADE.computeIfAbsent(name + "|" + texture, k -> new RenderType(name, pipeline, texture, translucent));
    }

    public static RenderType solid() { return get("solid", RenderPipelines.SOLID, null, false); }
    public static RenderType cutout() { return get("cutout", RenderPipelines.CUTOUT, null, false); }
    public static RenderType translucent() { return get("translucent", RenderPipelines.TRANSLUCENT, null, true); }
    public static RenderType solidMovingBlock() { return get("solid_moving_block", RenderPipelines.SOLID, null, false); }
    public static RenderType cutoutMovingBlock() { return get("cutout_moving_block", RenderPipelines.CUTOUT, null, false); }
    public static RenderType translucentMovingBlock() { return get("translucent_moving_block", RenderPipelines.TRANSLUCENT, null, true); }
    public static RenderType lines() { return get("lines", RenderPipelines.LINES, null, false); }
    public static RenderType debugQuads() { return get("debug_quads", RenderPipelines.DEBUG_QUADS, null, true); }
    /**
     * Drawn with the cutout pipeline here, where Minecraft uses its own solid entity pipeline.
     */
    public static RenderType entitySolid(Identifier t) { return get("entity_solid", RenderPipelines.ENTITY_CUTOUT, t, false); }
    public static RenderType entityCutout(Identifier t) { return get("entity_cutout", RenderPipelines.ENTITY_CUTOUT, t, false); }
    public static RenderType entityCutoutNoCull(Identifier t) { return get("entity_cutout_no_cull", RenderPipelines.ENTITY_CUTOUT, t, false); }
    public static RenderType cutoutCull(Identifier t) { return get("cutout_cull", RenderPipelines.CUTOUT, t, false); }
    public static RenderType entityTranslucent(Identifier t) { return get("entity_translucent", RenderPipelines.ENTITY_TRANSLUCENT, t, true); }
    public static RenderType entityTranslucentCull(Identifier t) { return get("entity_translucent_cull", RenderPipelines.ENTITY_TRANSLUCENT, t, true); }
    public static RenderType itemEntityTranslucentCull(Identifier t) { return get("item_entity_translucent_cull", RenderPipelines.ENTITY_TRANSLUCENT, t, true); }
    /**
     * Uses the textured GUI pipeline here rather than Minecraft's text pipeline.
     */
    public static RenderType text(Identifier t) { return get("text", RenderPipelines.GUI_TEXTURED, t, true); }
}
