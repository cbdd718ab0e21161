package com.torlevik.biomepalette.client.screen;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * A thin wrapper over {@link GuiGraphicsExtractor} for GUI drawing.
 *
 * <p>It keeps a current tint and a blend flag that select the render pipeline used by the
 * texture {@code blit} overloads.
 */
public final class Gfx {

    private final GuiGraphicsExtractor g;
    private final Pose pose;
    /**
     * White means no tint. The value stays until setColor is called again, including across
     * frames, because it is a field of this instance.
     */
    private int tint = 0xFFFFFFFF;
    /**
     * Off by default, and it stays on until disableBlend is called, so every later tinted blit
     * draws blended.
     */
    private boolean blend;

    public Gfx(GuiGraphicsExtractor g) {
        this.g = g;
        this.pose = new Pose(g);
    }

    /** Gives direct access to the underlying graphics object for calls this class does not cover. */
    public GuiGraphicsExtractor raw() { return g; }

    /** Makes a colour opaque when its alpha is near zero (below 4), so colours given without alpha still draw. */
    public static int opaque(int colour) {
        // The mask tests only the top six alpha bits. For example, 0x00FF0000 becomes 0xFFFF0000,
        // 0x03123456 becomes 0xFF123456, and 0x04123456 is left unchanged.
        return (colour & 0xFC000000) == 0 ? (colour | 0xFF000000) : colour;
    }

    public Pose pose() { return this.pose; }

    public int guiWidth() { return g.guiWidth(); }
    public int guiHeight() { return g.guiHeight(); }

    public void fill(int x0, int y0, int x1, int y1, int colour) {
        g.fill(x0, y0, x1, y1, colour);
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int topColour, int bottomColour) {
        g.fillGradient(x0, y0, x1, y1, topColour, bottomColour);
    }

    public void enableScissor(int x0, int y0, int x1, int y1) { g.enableScissor(x0, y0, x1, y1); }

    public void disableScissor() { g.disableScissor(); }

    public int drawString(Font font, String text, int x, int y, int colour) {
        return drawString(font, text, x, y, colour, true);
    }

    public int drawString(Font font, String text, int x, int y, int colour, boolean shadow) {
        g.text(font, text, x, y, opaque(colour), shadow);
        // Returns the x just past the drawn text, with one extra pixel for the shadow offset. For
        // example, text 20 wide drawn at x=10 with a shadow returns 31.
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int colour) {
        return drawString(font, text, x, y, colour, true);
    }

    public int drawString(Font font, Component text, int x, int y, int colour, boolean shadow) {
        g.text(font, text, x, y, opaque(colour), shadow);
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text,
                          int x, int y, int colour) {
        return drawString(font, text, x, y, colour, true);
    }

    public int drawString(Font font, FormattedCharSequence text,
                          int x, int y, int colour, boolean shadow) {
        g.text(font, text, x, y, opaque(colour), shadow);
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int colour) {
        g.centeredText(font, text, x, y, opaque(colour));
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int colour) {
        g.centeredText(font, text, x, y, opaque(colour));
    }

    /**
     * Draws a sprite at the given size with the current tint on the opaque background pipeline.
     * {@code z} is ignored.
     */
    public void blit(int x, int y, int z, int width, int height, TextureAtlasSprite sprite) {
        // This overload always uses the opaque pipeline and ignores the blend flag.
        g.blitSprite(RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND, sprite, x, y, width, height, tint);
    }

    /**
     * Draws a texture region at its own size. {@code textureWidth}/{@code textureHeight} describe
     * the size of the full texture.
     */
    public void blit(Identifier texture, int x, int y, float u, float v,
                     int width, int height, int textureWidth, int textureHeight) {
        // Width and height are passed as both the on-screen size and the region size, so the
        // region is drawn 1:1 and never scaled.
        g.blit(pipeline(), texture, x, y, u, v, width, height, width, height,
                textureWidth, textureHeight, tint);
    }

    /** Switches the texture {@code blit} overloads to the alpha-blended pipeline. */
    public void enableBlend() { this.blend = true; }

    public void disableBlend() { this.blend = false; }

    private RenderPipeline pipeline() {
        return blend ? RenderPipelines.GUI_TEXTURED : RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND;
    }

    /** Sets the tint applied to subsequent {@link #blit} calls; pass 1,1,1,1 to clear it. */
    public void setColor(float r, float gr, float b, float a) {
        // Any component of 1 or above on all four channels maps exactly to white.
        // ARGB.colorFromFloat takes alpha first, which is why the arguments are reordered here.
        this.tint = (r >= 1.0f && gr >= 1.0f && b >= 1.0f && a >= 1.0f)
                ? 0xFFFFFFFF : ARGB.colorFromFloat(a, r, gr, b);
    }

    /** Does nothing. */
    public void flush() { }

    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int x, int y) {
        // This only registers the tooltip, which the game draws on the next frame; it is not drawn
        // at this point.
        g.setTooltipForNextFrame(font, lines, x, y);
    }

    public void renderTooltip(Font font, Component text, int x, int y) {
        g.setTooltipForNextFrame(font, text, x, y);
    }

    /** Draws an item stack at the given position. */
    public void renderItem(ItemStack stack, int x, int y) {
        g.item(stack, x, y);
    }

    /** Draws a texture region of {@code uWidth}x{@code vHeight} scaled to the given render size. */
    public void blit(Identifier texture, int x, int y, int width, int height,
                     float u, float v, int uWidth, int vHeight,
                     int textureWidth, int textureHeight) {
        g.blit(pipeline(), texture, x, y, u, v, width, height, uWidth, vHeight,
                textureWidth, textureHeight, tint);
    }

    /**
     * Draws a texture region on the alpha-blended pipeline, so only the non-transparent pixels
     * paint over what is already on screen. The current tint is not applied.
     */
    public void blitBlended(Identifier texture, int x, int y, int width, int height, float u, float v,
                            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        // This call passes no tint and ignores the blend flag, so it is always blended and
        // untinted.
        g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, width, height, uWidth, vHeight,
                textureWidth, textureHeight);
    }

    /** Translate/scale-only matrix stack backing {@link #pose()}; the z components are ignored. */
    public static final class Pose {
        private final GuiGraphicsExtractor g;

        Pose(GuiGraphicsExtractor g) { this.g = g; }

        public void pushPose() { g.pose().pushMatrix(); }
        public void popPose() { g.pose().popMatrix(); }

        /**
         * The GUI pose is a 2D matrix, so z is dropped. A depth offset given here has no effect on
         * draw order.
         */
        public void translate(float x, float y, float z) { g.pose().translate(x, y); }

        public void scale(float x, float y, float z) { g.pose().scale(x, y); }
    }
}
