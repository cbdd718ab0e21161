// Stand-in for Minecraft's GuiGraphicsExtractor (not served here): draws nothing, but records each text, rectangle, sprite and item drawn (in screen pixels, after the pose) so the host can dump a screen.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    /** One recorded draw: kind is "text", "fill", "gradient", "sprite", "blit", "item", "tooltip" or "picture". */
    public record Drawn(String kind, String text, int x, int y, int x1, int y1, int colour) {
        @Override
        public String toString() {
            return switch (kind) {
                case "text", "tooltip" -> kind + " \"" + text + "\" at " + x + "," + y
                        + String.format(" colour %08X", colour);
                case "item" -> "item " + text + " at " + x + "," + y;
                case "entity" -> "entity " + text + " at " + x + "," + y + " to " + x1 + "," + y1;
                default -> kind + " " + x + "," + y + " to " + x1 + "," + y1
                        + (text.isEmpty() ? "" : " " + text) + String.format(" colour %08X", colour);
            };
        }
    }

    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<ScreenRectangle> scissors = new ArrayDeque<>();
    private final List<Drawn> drawn = new ArrayList<>();
    private final int guiWidth;
    private final int guiHeight;
    /** A tooltip waiting for the end of the frame (run by {@link #flushTooltip}). */
    public Runnable deferredTooltip;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public List<Drawn> drawn() { return drawn; }
    public void clearDrawn() { drawn.clear(); }

    public void flushTooltip() {
        Runnable r = deferredTooltip;
        deferredTooltip = null;
        if (r != null) r.run();
    }

    public Matrix3x2fStack pose() { return pose; }
    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }

    private int[] at(float x, float y) {
        Vector2f v = pose.transformPosition(new Vector2f(x, y));
        return new int[]{Math.round(v.x), Math.round(v.y)};
    }

    private void record(String kind, String text, float x0, float y0, float x1, float y1, int colour) {
        int[] a = at(x0, y0);
        int[] b = at(x1, y1);
        drawn.add(new Drawn(kind, text, a[0], a[1], b[0], b[1], colour));
    }

    // --- rectangles

    public void fill(int x0, int y0, int x1, int y1, int colour) {
        record("fill", "", x0, y0, x1, y1, colour);
    }

    public void fill(RenderPipeline pipeline, int x0, int y0, int x1, int y1, int colour) {
        fill(x0, y0, x1, y1, colour);
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
        // Only the top colour is kept and the bottom colour is dropped, though Minecraft shades
        // the rectangle from top to bottom.
        record("gradient", "", x0, y0, x1, y1, top);
    }

    public void outline(int x, int y, int w, int h, int colour) {
        record("outline", "", x, y, x + w, y + h, colour);
    }

    public void horizontalLine(int x0, int x1, int y, int colour) { fill(Math.min(x0, x1), y, Math.max(x0, x1) + 1, y + 1, colour); }
    public void verticalLine(int x, int y0, int y1, int colour) { fill(x, Math.min(y0, y1) + 1, x + 1, Math.max(y0, y1), colour); }

    // --- scissor

    public void enableScissor(int x0, int y0, int x1, int y1) {
        int[] a = at(x0, y0);
        int[] b = at(x1, y1);
        // Scissor rectangles are only stacked here and recorded draws are not clipped by them,
        // unlike Minecraft, where drawing outside the top rectangle is cut away.
        scissors.push(new ScreenRectangle(a[0], a[1], b[0] - a[0], b[1] - a[1]));
    }

    public void disableScissor() {
        if (!scissors.isEmpty()) scissors.pop();
    }

    public ScreenRectangle peekScissorStack() { return scissors.peek(); }
    public boolean containsPointInScissor(int x, int y) {
        ScreenRectangle r = scissors.peek();
        return r == null || r.containsPoint(x, y);
    }

    // --- text

    public void text(Font font, String text, int x, int y, int colour, boolean shadow) {
        if (text == null) return;
        // The shadow flag is ignored here, whereas Minecraft also draws a darker copy of the text
        // offset by one pixel when it is true.
        record("text", text, x, y, x + font.width(text), y + font.lineHeight, colour);
    }

    public void text(Font font, String text, int x, int y, int colour) { text(font, text, x, y, colour, true); }

    public void text(Font font, Component text, int x, int y, int colour, boolean shadow) {
        if (text == null) return;
        text(font, text.getString(), x, y, colour, shadow);
    }

    public void text(Font font, Component text, int x, int y, int colour) { text(font, text, x, y, colour, true); }

    public void text(Font font, FormattedCharSequence text, int x, int y, int colour, boolean shadow) {
        if (text == null) return;
        text(font, Font.plain(text), x, y, colour, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int colour) { text(font, text, x, y, colour, true); }

    public void centeredText(Font font, String text, int x, int y, int colour) {
        text(font, text, x - font.width(text) / 2, y, colour, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int colour) {
        centeredText(font, text.getString(), x, y, colour);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int colour) {
        centeredText(font, Font.plain(text), x, y, colour);
    }

    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int colour) {
        for (String line : Font.splitLines(text.getString(), width)) {
            text(font, line, x, y, colour, false);
            y += font.lineHeight;
        }
    }

    // --- textures, sprites, items: recorded by place only

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
            int regionW, int regionH, int texW, int texH, int colour) {
        record("blit", String.valueOf(texture), x, y, x + w, y + h, colour);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
            int regionW, int regionH, int texW, int texH) {
        blit(pipeline, texture, x, y, u, v, w, h, regionW, regionH, texW, texH, -1);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
            int texW, int texH) {
        blit(pipeline, texture, x, y, u, v, w, h, w, h, texW, texH, -1);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
            int texW, int texH, int colour) {
        blit(pipeline, texture, x, y, u, v, w, h, w, h, texW, texH, colour);
    }

    public void blitSprite(RenderPipeline pipeline, TextureAtlasSprite sprite, int x, int y, int w, int h, int colour) {
        record("sprite", sprite == null ? "" : String.valueOf(sprite.contents().name()), x, y, x + w, y + h, colour);
    }

    public void blitSprite(RenderPipeline pipeline, TextureAtlasSprite sprite, int x, int y, int w, int h) {
        blitSprite(pipeline, sprite, x, y, w, h, -1);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h, int colour) {
        record("sprite", String.valueOf(sprite), x, y, x + w, y + h, colour);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h) {
        blitSprite(pipeline, sprite, x, y, w, h, -1);
    }

    public void item(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        record("item", stack.getCount() + " " + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()), x, y, x + 16, y + 16, -1);
    }

    public void fakeItem(ItemStack stack, int x, int y) { item(stack, x, y); }

    /**
     * Empty here, unlike Minecraft, which draws the stack count, durability bar and cooldown
     * overlay over the item.
     */
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {}

    /** An entity drawn into a GUI rectangle: recorded by its type and place. */
    public void entity(net.minecraft.client.renderer.entity.state.EntityRenderState state, float scale,
            org.joml.Vector3f translation, org.joml.Quaternionf rotation, org.joml.Quaternionf overrideCamera,
            int x0, int y0, int x1, int y1) {
        drawn.add(new Drawn("entity", state.entityType == null ? "?" : String.valueOf(
                net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(state.entityType)), x0, y0, x1, y1, -1));
    }

    public void submitPictureInPictureRenderState(PictureInPictureRenderState state) {
        drawn.add(new Drawn("picture", state.getClass().getSimpleName(), state.x0(), state.y0(),
                state.x1(), state.y1(), -1));
    }

    // --- tooltips: recorded at once, each line one entry

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        int line = 0;
        for (FormattedCharSequence seq : lines) {
            // Each line is recorded at once, 10 px apart, and the font argument is ignored,
            // instead of the tooltip being held until the end of the frame as Minecraft does.
            drawn.add(new Drawn("tooltip", Font.plain(seq), x, y + line * 10, x, y, -1));
            line++;
        }
    }

    public void setTooltipForNextFrame(List<FormattedCharSequence> lines, int x, int y) {
        setTooltipForNextFrame(null, lines, x, y);
    }

    public void setTooltipForNextFrame(Component text, int x, int y) {
        setTooltipForNextFrame(null, text, x, y);
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        drawn.add(new Drawn("tooltip", text.getString(), x, y, x, y, -1));
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        int line = 0;
        for (Component c : lines) drawn.add(new Drawn("tooltip", c.getString(), x, y + line++ * 10, x, y, -1));
    }
}
