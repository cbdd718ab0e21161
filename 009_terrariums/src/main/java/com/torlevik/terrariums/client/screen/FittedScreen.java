/*
 * Base for panels laid out at a fixed logical size W by H and drawn through a translate-then-scale
 * transform. The scale comes from a GuiResizer, and the panel is centred in the window on whole
 * pixels. Mouse positions are mapped back into panel coordinates by bx and by before they reach
 * the subclass hooks clicked, dragged and released. The resize grip gets first claim on a left
 * click and on drags. Each frame clears the tooltip, draws the subclass body and the grip under
 * the transform, runs drawOver in raw screen pixels, and then shows any tooltip that was set.
 */
package com.torlevik.terrariums.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * Base for fixed-size Terrariums panels that keep their controls together, show a labelled resize
 * grip, and fit smaller windows proportionally instead of scrolling.
 */
public abstract class FittedScreen extends Screen {

    /**
     * Logical panel size; all drawing and hit tests in subclasses use this space.
     */
    protected final int W;
    protected final int H;
    /**
     * originX and originY are where panel point (0,0) lands on screen. Screen position equals
     * origin plus scale times the base position.
     */
    protected float scale = 1f;
    protected float originX;
    protected float originY;
    /**
     * Cleared at the start of every frame. It may be set during draw or drawOver, and is shown
     * only if it is still set when the frame ends.
     */
    protected Component tooltip;
    /**
     * Counts client ticks since this instance was created.
     */
    protected int age;

    protected final GuiResizer resizer;

    protected FittedScreen(final Component title, final int width, final int height, final String key) {
        super(title);
        this.W = width;
        this.H = height;
        this.resizer = new GuiResizer(key);
    }

    @Override
    protected void init() {
        // Re-runs on every init, including window resizes, so scale and centring always match the
        // current window.
        scale = resizer.scale(W, H, width, height);
        center();
    }

    private void center() {
        // For example, a window 480 wide with W = 320 at scale 1.25 gives (480 - 400) / 2 = 40.
        originX = Math.round((width - W * scale) / 2f);
        originY = Math.round((height - H * scale) / 2f);
    }

    /** Grip palette; subclasses can override it to match their own colours. */
    protected int gripLight() { return 0xFFE8E0D0; }

    protected int gripDark() { return 0xFF1E181A; }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        final double mx = bx(event.x());
        final double my = by(event.y());
        final int button = event.button();
        // Only the left button can grab the grip. A consumed click that did not start a drag
        // re-runs init so the scale is read from the resizer again.
        if (button == 0 && resizer.clicked(mx, my, W, H)) {
            if (!resizer.dragging()) {
                init();
            }
            return true;
        }
        // Subclass hit tests run before the inherited widget handling, which receives the original
        // screen-space event.
        if (clicked(mx, my, button)) {
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /** Subclass click handling, in base (unscaled) coordinates. */
    protected boolean clicked(final double mx, final double my, final int button) {
        return false;
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double dx, final double dy) {
        final double screenX = event.x();
        final double screenY = event.y();
        if (resizer.dragging()) {
            // During a resize the resizer receives raw screen coordinates, and the panel is
            // recentred after every step.
            scale = resizer.dragged(screenX, screenY, W, H, width, height);
            center();
            return true;
        }
        // Deltas are converted into base units. For example, 10 screen pixels at scale 2 become 5.
        if (dragged(bx(screenX), by(screenY), dx / scale, dy / scale)) {
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    /** Subclass drag handling, in base coordinates with deltas already divided by scale. */
    protected boolean dragged(final double mx, final double my, final double dx, final double dy) {
        return false;
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        if (resizer.dragging()) {
            // Finishing a resize reports the final scale to the resizer. The subclass released()
            // hook is skipped for that release.
            resizer.released(scale);
            return true;
        }
        released();
        return super.mouseReleased(event);
    }

    /** Subclass drag-end hook. */
    protected void released() {
    }

    protected double bx(final double screenX) {
        // Inverts the draw transform. For example, screen x 140 with origin 40 at scale 1.25 gives
        // (140 - 40) / 1.25 = 80.
        return (screenX - originX) / scale;
    }

    protected double by(final double screenY) {
        return (screenY - originY) / scale;
    }

    /** Scissor the given region. */
    protected void scissor(final Gfx gfx, final int x0, final int y0, final int x1, final int y1) {
        gfx.enableScissor(x0, y0, x1, y1);
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor raw, final int mouseX, final int mouseY, final float partialTick) {
        final Gfx gfx = new Gfx(raw);
        // Floored so that draw receives whole base-space positions.
        final int mx = (int) Math.floor(bx(mouseX));
        final int my = (int) Math.floor(by(mouseY));
        tooltip = null;
        gfx.pose().pushPose();
        // Translating before scaling gives screen = origin + scale * base, which is the mapping bx
        // and by undo.
        gfx.pose().translate(originX, originY, 0f);
        gfx.pose().scale(scale, scale, 1f);
        draw(gfx, mx, my, partialTick);
        // The grip is drawn after the body so it sits on top. It is highlighted while hovered or
        // while a resize drag is in progress.
        final boolean hot = resizer.dragging() || GuiResizer.onGrip(mx, my, W, H);
        GuiResizer.draw(gfx, W, H, gripLight(), gripDark(), hot);
        // The resize hint only appears on hover, not during a drag. It replaces any tooltip the
        // body set this frame.
        if (hot && !resizer.dragging()) {
            tooltip = Component.translatable("screen.terrariums.resize");
        }
        gfx.pose().popPose();
        // Runs after popPose, so anything it draws is neither scaled nor offset.
        drawOver(gfx, mouseX, mouseY, partialTick);
        if (tooltip != null) {
            // The tooltip is wrapped at 220 px.
            raw.setTooltipForNextFrame(font.split(tooltip, 220), mouseX, mouseY);
        }
    }

    /** The panel body, in base coordinates; {@code mouseX}/{@code mouseY} are in base space too. */
    protected abstract void draw(Gfx gfx, int mouseX, int mouseY, float partialTick);

    /** Hook drawn outside the scaled transform, in screen pixels. */
    protected void drawOver(final Gfx gfx, final int mouseX, final int mouseY, final float partialTick) {
    }

    @Override
    public void tick() {
        super.tick();
        age++;
    }

    /** Tile a square texture across a clipped region. */
    protected void tile(final Gfx gfx, final Identifier texture, final int size,
            final int x0, final int y0, final int x1, final int y1) {
        scissor(gfx, x0, y0, x1, y1);
        // Steps by size from the region's top-left corner, and the scissor crops the last partial
        // tile. For example, a 50 wide region with size 16 needs 4 blits, the last cropped to 2
        // px.
        for (int y = y0; y < y1; y += size) {
            for (int x = x0; x < x1; x += size) {
                gfx.blit(texture, x, y, size, size, 0, 0, size, size, size, size);
            }
        }
        gfx.disableScissor();
    }

    protected void text(final Gfx gfx, final String s, final int x, final int y, final int color) {
        gfx.drawString(font, s, x, y, color, false);
    }

    /** Shadowless text centred on {@code cx}. */
    protected void centered(final Gfx gfx, final String s, final int cx, final int y, final int color) {
        // Integer halving can leave the text one pixel left of centre when the width is odd.
        text(gfx, s, cx - font.width(s) / 2, y, color);
    }

    /** Wrap a component at a pixel width; returns the y below the last line. */
    protected int wrapped(final Gfx gfx, final Component s, final int cx, final int y, final int width, final int color) {
        int line = y;
        // Each wrapped line is centred on cx and placed 10 units below the last. For example,
        // three lines return y + 30.
        for (final FormattedCharSequence row : font.split(s, width)) {
            gfx.drawString(font, row, cx - font.width(row) / 2, line, color, false);
            line += 10;
        }
        return line;
    }

    /** Centred text scaled down to fit {@code room}, ellipsised as a last resort. */
    protected void fitted(final Gfx gfx, String s, final float cx, final float cy, final int room, final int color) {
        int width = font.width(s);
        // Text first shrinks to fit the room, but never below 0.66. For example, room 60 and width
        // 120 want 0.5, so scale clamps to 0.66, which still leaves 79.2 > 60, and the text is cut
        // so that it plus ".." fits within 60 / 0.66 ≈ 90 units.
        final float scale = width <= room ? 1f : Math.max(0.66f, (float) room / width);
        if (width * scale > room) {
            s = font.plainSubstrByWidth(s, (int) (room / scale) - font.width("..")) + "..";
            width = font.width(s);
        }
        gfx.pose().pushPose();
        gfx.pose().translate(cx, cy, 0f);
        gfx.pose().scale(scale, scale, 1f);
        // Draws around the translated point (cx, cy). Half the width goes left, and -4 lifts the
        // line so cy falls near its middle.
        gfx.drawString(font, s, -width / 2, -4, color, false);
        gfx.pose().popPose();
    }

    /** A flat rounded rectangle built from rows. */
    protected static void rounded(final Gfx gfx, final int x0, final int y0, final int x1, final int y1, final int r,
            final int color) {
        // Builds each corner as a staircase. Row i is inset by r - i at the top and mirrored at
        // the bottom, so r = 3 gives insets 3, 2 and 1, and the middle band then spans the full
        // width.
        for (int i = 0; i < r; i++) {
            final int inset = r - i;
            gfx.fill(x0 + inset, y0 + i, x1 - inset, y0 + i + 1, color);
            gfx.fill(x0 + inset, y1 - i - 1, x1 - inset, y1 - i, color);
        }
        gfx.fill(x0, y0 + r, x1, y1 - r, color);
    }

    protected static boolean in(final double mx, final double my, final int x0, final int y0, final int x1, final int y1) {
        // Half-open bounds: the right and bottom edges are outside.
        return mx >= x0 && mx < x1 && my >= y0 && my < y1;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game from pausing while the panel is open.
        return false;
    }
}
