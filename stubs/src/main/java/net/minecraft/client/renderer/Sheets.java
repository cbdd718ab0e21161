// Stand-in for Minecraft's Sheets (not served here): the render types for block and item sheets.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;

public final class Sheets {
    private Sheets() {}

    public static RenderType solidBlockSheet() { return RenderTypes.entitySolid(TextureAtlas.LOCATION_BLOCKS); }
    public static RenderType cutoutBlockSheet() { return RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS); }
    public static RenderType translucentBlockSheet() { return RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS); }
    public static RenderType cutoutBlockItemSheet() { return RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS); }
    public static RenderType translucentBlockItemSheet() { return RenderTypes.itemEntityTranslucentCull(TextureAtlas.LOCATION_BLOCKS); }
    public static RenderType cutoutBlockItemGlintSheet() { return cutoutBlockItemSheet(); }
    public static RenderType translucentBlockItemGlintSheet() { return translucentBlockItemSheet(); }
    public static RenderType cutoutBlockItemGlintSpecialSheet() { return cutoutBlockItemSheet(); }
    public static RenderType translucentBlockItemGlintSpecialSheet() { return translucentBlockItemSheet(); }
}
