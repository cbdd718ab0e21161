package com.torlevik.terrariums.client.screen;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;

/**
 * The slice of the {@code GuiGraphicsExtractor} API this module uses, as a wrapper with the older
 * {@code GuiGraphics}-style calls: a pose stack with {@code pushPose}/{@code popPose}, string draws
 * that force an opaque colour, and blits tinted by {@link #setColor}.
 */
public final class Gfx {

    private final GuiGraphicsExtractor g;
    private final Pose pose;
    /** ARGB tint applied to blits; white until {@link #setColor} narrows it. */
    private int colour = 0xFFFFFFFF;
    /** True once the tint carries a real alpha, so blits take the blending pipeline instead. */
    private boolean blending;

    public Gfx(final GuiGraphicsExtractor graphics) {
        g = graphics;
        pose = new Pose(graphics);
    }

    /**
     * The wrapped graphics, for reaching the calls this wrapper does not cover.
     */
    public GuiGraphicsExtractor raw() {
        return g;
    }

    /**
     * The pose stack mirroring the old {@code GuiGraphics.pose()} API, as {@code float}.
     */
    public Pose pose() {
        return pose;
    }

    /** An RGB literal passed where ARGB is wanted gets (near) zero alpha and draws nothing — force it opaque. */
    public static int opaque(final int colour) {
        // Only the top six alpha bits are tested, so alpha 0x00–0x03 becomes opaque. Worked
        // examples: 0xC8DCE8 becomes 0xFFC8DCE8, while 0x04FFFFFF is kept as is.
        return (colour & 0xFC000000) == 0 ? colour | 0xFF000000 : colour;
    }

    public int guiWidth() {
        return g.guiWidth();
    }

    public int guiHeight() {
        return g.guiHeight();
    }

    public void setColor(final float r, final float gr, final float b, final float a) {
        // ARGB.colorFromFloat takes alpha first, then red, green and blue.
        colour = ARGB.colorFromFloat(a, r, gr, b);
        // Setting alpha back to 1 returns later blits to the opaque pipeline.
        blending = a < 1F;
    }

    private RenderPipeline pipeline() {
        // GUI_TEXTURED on a real alpha, otherwise the opaque pipeline
        return blending ? RenderPipelines.GUI_TEXTURED : RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND;
    }

    public void fill(final int x0, final int y0, final int x1, final int y1, final int colour) {
        g.fill(x0, y0, x1, y1, colour);
    }

    public void fillGradient(final int x0, final int y0, final int x1, final int y1, final int colourTop,
            final int colourBottom) {
        g.fillGradient(x0, y0, x1, y1, colourTop, colourBottom);
    }

    public void enableScissor(final int x0, final int y0, final int x1, final int y1) {
        g.enableScissor(x0, y0, x1, y1);
    }

    public void disableScissor() {
        g.disableScissor();
    }

    public int drawString(final Font font, final String text, final int x, final int y, final int colour) {
        return drawString(font, text, x, y, colour, true);
    }

    public int drawString(final Font font, final String text, final int x, final int y, final int colour,
            final boolean shadow) {
        g.text(font, text, x, y, opaque(colour), shadow);
        // Returns the x just past the text, plus 1 for the shadow. Worked example: x 10, width 40,
        // shadowed gives 51.
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(final Font font, final Component text, final int x, final int y, final int colour) {
        return drawString(font, text, x, y, colour, true);
    }

    public int drawString(final Font font, final Component text, final int x, final int y, final int colour,
            final boolean shadow) {
        g.text(font, text, x, y, opaque(colour), shadow);
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(final Font font, final FormattedCharSequence text, final int x, final int y,
            final int colour) {
        return drawString(font, text, x, y, colour, true);
    }

    public int drawString(final Font font, final FormattedCharSequence text, final int x, final int y, final int colour,
            final boolean shadow) {
        g.text(font, text, x, y, opaque(colour), shadow);
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public void drawCenteredString(final Font font, final String text, final int x, final int y, final int colour) {
        g.centeredText(font, text, x, y, opaque(colour));
    }

    public void drawCenteredString(final Font font, final Component text, final int x, final int y, final int colour) {
        g.centeredText(font, text, x, y, opaque(colour));
    }

    public void blit(final int x, final int y, final int z, final int width, final int height,
            final TextureAtlasSprite sprite) {
        // z is ignored.
        g.blitSprite(pipeline(), sprite, x, y, width, height, colour);
    }

    public void blit(final Identifier texture, final int x0, final int y0, final int uWidth, final int vHeight,
            final float u, final float v, final int regionWidth, final int regionHeight, final int textureWidth,
            final int textureHeight) {
        // This method takes the size before u and v, while the extractor wants u and v first. The
        // two pairs are swapped here.
        g.blit(pipeline(), texture, x0, y0, u, v, uWidth, vHeight, regionWidth, regionHeight, textureWidth,
                textureHeight, colour);
    }

    /** Always takes the blending pipeline, where {@link #blit} would choose by the tint's alpha. */
    public void blitBlended(final Identifier texture, final int x0, final int y0, final int uWidth, final int vHeight,
            final float u, final float v, final int regionWidth, final int regionHeight, final int textureWidth,
            final int textureHeight) {
        g.blit(RenderPipelines.GUI_TEXTURED, texture, x0, y0, u, v, uWidth, vHeight, regionWidth, regionHeight,
                textureWidth, textureHeight, colour);
    }

    /**
     * Pose stack calls over the extractor's 2D matrix stack; {@code z} is ignored.
     */
    public static final class Pose {

        private final GuiGraphicsExtractor g;

        Pose(final GuiGraphicsExtractor g) {
            this.g = g;
        }

        public void pushPose() {
            g.pose().pushMatrix();
        }

        public void popPose() {
            g.pose().popMatrix();
        }

        public void translate(final float x, final float y, final float z) {
            // z is dropped; the matrix stack is 2D.
            g.pose().translate(x, y);
        }

        public void scale(final float x, final float y, final float z) {
            g.pose().scale(x, y);
        }
    }
}
