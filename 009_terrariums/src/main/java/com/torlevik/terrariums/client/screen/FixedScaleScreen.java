package com.torlevik.terrariums.client.screen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.WidgetTooltipHolder;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;

/**
 * Base for every Terrarium screen: it lays out and renders at one fixed GUI scale, chosen with a
 * cycle button in the top-right corner, by scaling the whole frame and mapping mouse events into
 * the scaled space.
 *
 * <p>Subclasses draw pre-widget content in {@link #drawContent} and hook clicks and scrolls with
 * {@code ui}-prefixed overrides that receive scaled coordinates. Screens extending this one must
 * not scale or transform their own widget positions — that would compound with the matrix here.
 */
public abstract class FixedScaleScreen extends Screen {
    /** The scale steps the corner button cycles through. */
    private static final float[] STEPS = { 1.5F, 2.0F, 2.5F, 3.0F, 4.0F };
    /**
     * Index into STEPS, starting at 3.0. It is static, so every screen shares the chosen step and
     * it lasts for the whole run.
     */
    private static int step = 3;

    protected FixedScaleScreen(final Component title) {
        super(title);
    }

    /** When this screen opened, as the base time of the skin's animation. */
    private final long openedAt = Util.getMillis();

    /** The panel drawn this frame in UI space, for the front pass above the widgets. */
    private int[] panelBox;

    /**
     * The panel's footprint, read once from whichever {@code PANEL_W}/{@code PANEL_H} (or
     * {@code panelH()}) the screen declares. It is what the scale is fitted to while a skin is active.
     */
    private Field panelW;
    private Field panelH;
    private Method panelHeight;
    private boolean panelLooked;

    /**
     * The bespoke panel's footprint. Null when the screen declares none — those keep the raw size.
     */
    private int[] panelSize() {
        // The lookup runs once per screen. Any failure below lands in the outer catch, which nulls
        // panelW, so a screen with no usable panel keeps returning null without retrying.
        try {
            if (!panelLooked) {
                panelLooked = true;
                final var c = getClass();
                // getDeclaredField only sees the concrete class, so a PANEL_W inherited from a
                // parent screen is not found.
                panelW = c.getDeclaredField("PANEL_W");
                panelW.setAccessible(true);
                try {
                    panelH = c.getDeclaredField("PANEL_H");
                    panelH.setAccessible(true);
                } catch (final NoSuchFieldException ignored) {
                    // a method instead
                    panelHeight = c.getDeclaredMethod("panelH");
                    panelHeight.setAccessible(true);
                }
            }
            if (panelW == null) {
                return null;
            }
            // Read as a static field. An instance field throws here and disables the lookup for
            // good.
            final int w = panelW.getInt(null);
            // The height is read again on every call, so a panelH() that changes refits the scale
            // on the next frame.
            final int h = panelH != null ? panelH.getInt(null) : (int) panelHeight.invoke(this);
            return new int[] { w, h };
        } catch (final ReflectiveOperationException | RuntimeException ignored) {
            panelW = null;
            return null;
        }
    }

    /**
     * The active skin, or null for the stock paint.
     */
    @Nullable
    protected TankSkin skin() {
        return TankSkin.current();
    }

    /**
     * The active skin's mapping of a plain colour. Unskinned, it is the colour you passed.
     */
    protected final int ink(final int plain) {
        final var skin = skin();
        return skin == null ? plain : skin.map(plain);
    }

    /**
     * Draw a plate for a screen and remember its edges for the front pass above the widgets.
     */
    protected final void panel(final Gfx gfx, final int x, final int y, final int w, final int h) {
        final var skin = skin();
        // Stored as corners (x0, y0, x1, y1), not as width and height.
        panelBox = new int[] { x, y, x + w, y + h };
        if (skin != null) {
            // Same time base and offset as the front pass in extractRenderState, so both layers
            // stay in phase.
            skin.sheet(gfx, x, y, x + w, y + h, TankSkin.ticksSince(openedAt) + 400F);
        } else {
            gfx.fill(x, y, x + w, y + h, 0xE0101418);
            gfx.fill(x, y, x + w, y + 1, 0xFF3C6E8F);
            gfx.fill(x, y + h - 1, x + w, y + h, 0xFF3C6E8F);
            gfx.fill(x, y, x + 1, y + h, 0xFF3C6E8F);
            gfx.fill(x + w - 1, y, x + w, y + h, 0xFF3C6E8F);
        }
    }

    /**
     * Draw one of the vanilla widgets subclasses reach for, in the skin's own style.
     *
     * @return whether the widget was drawn (or skipped as hidden) here; false leaves it to its own
     *         render.
     */
    private boolean skinned(final Gfx gfx, final TankSkin skin, final AbstractWidget w, final int mx, final int my,
            final float partialTick) {
        // A hidden widget counts as handled, so its own render is skipped as well.
        if (!w.visible) {
            return true;
        }
        final int x0 = w.getX(), y0 = w.getY(), x1 = x0 + w.getWidth(), y1 = y0 + w.getHeight();
        // Bounds are half-open, and an inactive widget never shows as hot.
        final boolean hot = w.active && mx >= x0 && my >= y0 && mx < x1 && my < y1;
        // This check runs first, because any other AbstractSliderButton is handed back to its own
        // paint below.
        if (w instanceof SkinnedSlider s) {
            skin.slider(gfx, x0, y0, x1, y1, (float) s.position(), hot);
            label(gfx, w.getMessage(), x0, y0, x1, y1, w.active ? skin.buttonInk() : skin.faint());
            tooltip(gfx, w, mx, my, hot);
            return true;
        }
        if (w instanceof AbstractSliderButton) {
            // an unknown slider keeps its own paint.
            return false;
        } else if (w instanceof EditBox box) {
            // The frame sits one pixel outside the widget, in place of the vanilla border turned
            // off next.
            skin.panel(gfx, x0 - 1, y0 - 1, x1 + 1, y1 + 1, true);
            // on a light skin the vanilla text is drawn nearly transparent; the value is drawn
            // again below in the skin's ink.
            box.setBordered(false);
            final boolean light = skin.light();
            // The EditBox draws its own text without Gfx.opaque, so the dark-skin ink is forced
            // opaque here.
            box.setTextColor(light ? 0x04FFFFFF : Gfx.opaque(skin.ink()));
            // `hint` is private and the vanilla draw reads it itself. Null it for the draw, then
            // put it back, so a light skin can draw it in its own faint ink.
            final var hint = light ? hintOf(box) : null;
            if (hint != null) {
                setHint(box, null);
            }
            gfx.pose().pushPose();
            // The x shift is undone on the mouse x passed to the box, and the mouse y goes through
            // as is. This pose is the one the raw extractor uses, so the box's own draw is shifted
            // too.
            gfx.pose().translate(3, (w.getHeight() - 8) / 2f - 0, 0);
            box.extractRenderState(gfx.raw(), mx - 3, my, partialTick);
            if (light) {
                // redraw the value (or the hint) and the caret in the skin's ink, clipped to the
                // room this box was given.
                final String value = box.getValue();
                // Worked example: a box 100 wide leaves 94 pixels of room. The room never drops
                // below 8.
                final int room = Math.max(8, box.getWidth() - 6);
                // The true flag keeps the end of an overlong value, where typing happens, visible.
                final String shown = font.width(value) <= room ? value
                        : font.plainSubstrByWidth(value, room, true);
                if (!value.isEmpty()) {
                    // Drawn at x0, y0 inside the translated pose, so this lands where the vanilla
                    // text did.
                    gfx.drawString(font, shown, x0, y0, skin.ink(), false);
                } else if (hint != null && !box.isFocused()) {
                    gfx.drawString(font, hint, x0, y0, skin.faint(), false);
                }
                // Blinks 400 ms on and 400 ms off. It always sits after the end of the shown text,
                // not at the cursor.
                if (box.isFocused() && Util.getMillis() / 400L % 2L == 0L) {
                    final int cx = x0 + font.width(shown) + 1;
                    gfx.fill(cx, y0 - 1, cx + 1, y0 + 9, skin.ink());
                }
            }
            // Put back before returning, so the box keeps its hint for the next frame and for
            // unskinned draws.
            if (hint != null) {
                setHint(box, hint);
            }
            gfx.pose().popPose();
            return true;
        } else if (w instanceof Checkbox box) {
            // the toggle square is at most 17px, centred on the widget's height.
            final int size = Math.min(w.getHeight(), 17);
            skin.toggle(gfx, x0, y0 + (w.getHeight() - size) / 2, size, box.selected(), hot);
            gfx.drawString(font, w.getMessage(), x0 + size + 4, y0 + (w.getHeight() - 8) / 2,
                    skin.ink(), false);
            tooltip(gfx, w, mx, my, hot);
            return true;
        } else if (w instanceof AbstractButton) {
            skin.button(gfx, x0, y0, x1, y1, hot, w.active, false);
            label(gfx, w.getMessage(), x0, y0, x1, y1, w.active ? skin.buttonInk() : skin.faint());
            tooltip(gfx, w, mx, my, hot);
            return true;
        }
        return false;
    }

    /**
     * EditBox's placeholder field, found once as its first non-static {@code Component} field.
     */
    private static Field hintField;
    private static boolean hintLooked;

    @Nullable
    private static Component hintOf(final EditBox box) {
        // Searched once per run. If no field matches, hints read as null from then on and setHint
        // does nothing.
        if (!hintLooked) {
            hintLooked = true;
            for (final Field f : EditBox.class.getDeclaredFields()) {
                if (f.getType() == Component.class && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    hintField = f;
                    break;
                }
            }
        }
        try {
            return hintField == null ? null : (Component) hintField.get(box);
        } catch (final ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static void setHint(final EditBox box, @Nullable final Component value) {
        try {
            if (hintField != null) {
                hintField.set(box, value);
            }
        } catch (final ReflectiveOperationException | RuntimeException ignored) {
            // leave the hint as it is.
        }
    }

    /**
     * Refresh a widget's tooltip the way its own render would, through its private tooltip holder.
     */
    private static Field tooltipField;
    private static boolean tooltipLooked;

    /**
     * Searched once. A missing field, or a null holder that throws, leaves the widget without a
     * tooltip.
     */
    private static void tooltip(final Gfx gfx, final AbstractWidget w, final int mx, final int my, final boolean hot) {
        if (!tooltipLooked) {
            tooltipLooked = true;
            for (final Field f : AbstractWidget.class.getDeclaredFields()) {
                if (f.getType() == WidgetTooltipHolder.class) {
                    f.setAccessible(true);
                    tooltipField = f;
                    break;
                }
            }
        }
        try {
            if (tooltipField != null) {
                ((WidgetTooltipHolder) tooltipField.get(w)).refreshTooltipForNextRenderPass(gfx.raw(), mx, my, hot,
                        w.isFocused(), w.getRectangle());
            }
        } catch (final ReflectiveOperationException | RuntimeException ignored) {
            // degrade to no tooltip rather than a crash once per frame.
        }
    }

    /** Text is shadowed unskinned or on a dark skin, never on a light one. */
    private boolean shadowed() {
        final var skin = skin();
        return skin == null || !skin.light();
    }

    protected final void write(final Gfx gfx, final Font font, final String text, final int x, final int y,
            final int colour) {
        gfx.drawString(font, text, x, y, colour, shadowed());
    }

    protected final void write(final Gfx gfx, final Font font, final Component text, final int x, final int y,
            final int colour) {
        gfx.drawString(font, text, x, y, colour, shadowed());
    }

    protected final void write(final Gfx gfx, final Font font, final FormattedCharSequence text, final int x,
            final int y, final int colour) {
        gfx.drawString(font, text, x, y, colour, shadowed());
    }

    /** The requested shadow, still dropped on a light skin. */
    protected final void write(final Gfx gfx, final Font font, final String text, final int x, final int y,
            final int colour, final boolean shadow) {
        gfx.drawString(font, text, x, y, colour, shadow && shadowed());
    }

    protected final void write(final Gfx gfx, final Font font, final Component text, final int x, final int y,
            final int colour, final boolean shadow) {
        gfx.drawString(font, text, x, y, colour, shadow && shadowed());
    }

    protected final void writeCentered(final Gfx gfx, final Font font, final String text, final int cx, final int y,
            final int colour) {
        // Integer halving: text 51 wide starts 25 left of cx.
        gfx.drawString(font, text, cx - font.width(text) / 2, y, colour, shadowed());
    }

    protected final void writeCentered(final Gfx gfx, final Font font, final Component text, final int cx, final int y,
            final int colour) {
        gfx.drawString(font, text, cx - font.width(text) / 2, y, colour, shadowed());
    }

    /**
     * Centre a control's label in its own slot, shrinking it to fit rather than running past the edge,
     * down to 66%.
     */
    private void label(final Gfx gfx, final Component text, final int x0, final int y0, final int x1, final int y1,
            final int colour) {
        // Leaves 3px clear on each side. Worked example: text 120 wide in room 94 scales to 0.78.
        // Text wider than room / 0.66 still runs past the edges.
        final int room = x1 - x0 - 6;
        final int width = font.width(text);
        final float scale = width <= room ? 1F : Math.max(0.66F, (float) room / width);
        gfx.pose().pushPose();
        gfx.pose().translate((x0 + x1) / 2f, (y0 + y1) / 2f, 0);
        gfx.pose().scale(scale, scale, 1);
        // The text is centred on the origin the translate moved to. The -4 uses the same 8-pixel
        // text height as the other rows in this class.
        gfx.drawString(font, text, -width / 2, -4, colour, false);
        gfx.pose().popPose();
    }

    /**
     * The factor from this frame's GUI scale to the chosen step.
     */
    public static float currentScale() {
        final double actual = Minecraft.getInstance().getWindow().getGuiScale();
        // Worked example: step 3.0 on a window at GUI scale 2 gives 1.5. A non-positive scale
        // falls back to 1.
        return actual <= 0 ? 1F : (float) (STEPS[step] / actual);
    }

    /**
     * This screen's own scale. With a skin active and a declared panel, fit the panel to the window
     * rather than to a fixed step.
     */
    protected final float uiScale() {
        if (skin() != null) {
            final var size = panelSize();
            if (size != null && width > 0 && height > 0) {
                // Fits 80% of the height and 92% of the width, with a floor of 0.5. Worked
                // example: a 300×200 panel in 854×480 gives min(1.92, 2.62) = 1.92. The corner
                // step is ignored on this path.
                return (float) Math.max(0.5, Math.min(height * 0.8 / size[1], width * 0.92 / size[0]));
            }
        }
        final double actual = Minecraft.getInstance().getWindow().getGuiScale();
        return actual <= 0 ? 1F : (float) (STEPS[step] / actual);
    }

    /**
     * The viewport in UI space, and a point mapped into it. Screens with internal scrollers size
     * their views from these rather than the live {@code width}/{@code height}.
     */
    protected final int vw() {
        // Truncated, so the last fractional UI pixel is dropped.
        return (int) (width / uiScale());
    }

    protected final int vh() {
        return (int) (height / uiScale());
    }

    protected final double toUi(final double real) {
        return real / uiScale();
    }

    /**
     * A scissor in UI space, through the {@code Gfx} this screen draws with.
     */
    protected final void uiScissor(final Gfx gfx, final int x0, final int y0, final int x1, final int y1) {
        // No division by uiScale happens here: the coordinates go through as given.
        gfx.enableScissor(x0, y0, x1, y1);
    }

    /**
     * Draw this frame's non-widget content in UI coordinates.
     */
    protected abstract void drawContent(Gfx gfx, int mx, int my, float partialTick);

    @Override
    public final void extractRenderState(final GuiGraphicsExtractor raw, final int mouseX, final int mouseY,
            final float partialTick) {
        final var gfx = new Gfx(raw);
        // Computed once, so the content, the widgets and the deferred tooltip all use the same
        // factor this frame.
        final float f = uiScale();
        gfx.pose().pushPose();
        gfx.pose().scale(f, f, 1);
        // Cleared before drawContent, so the front pass only follows a panel drawn this frame.
        panelBox = null;
        drawContent(gfx, (int) toUi(mouseX), (int) toUi(mouseY), partialTick);
        // the scale button only shows on unskinned screens.
        if (skin() == null) {
            drawScaleButton(gfx, (int) toUi(mouseX), (int) toUi(mouseY));
        }
        // with a skin, the vanilla widgets are repainted here; the rest render themselves.
        final var skin = skin();
        final int mx = (int) toUi(mouseX), my = (int) toUi(mouseY);
        for (final Renderable child : renderables) {
            // When skinned() returns false, the widget falls through to its own render below,
            // still inside the scaled pose.
            if (skin != null && child instanceof AbstractWidget w && skinned(gfx, skin, w, mx, my, partialTick)) {
                continue;
            }
            // Children get UI-space mouse coordinates, matching the scaled space they draw in.
            child.extractRenderState(raw, mx, my, partialTick);
        }
        // the panel's front layer goes above the widgets.
        if (skin != null && panelBox != null) {
            final var b = panelBox;
            skin.front(gfx, b[0], b[1], b[2], b[3], TankSkin.ticksSince(openedAt) + 400F, 1F);
        }
        gfx.pose().popPose();

        // tooltips defer to the end of the frame and would otherwise draw unscaled.
        final var deferred = raw.deferredTooltip;
        if (deferred != null) {
            raw.deferredTooltip = () -> {
                final var tip = new Gfx(raw);
                tip.pose().pushPose();
                tip.pose().scale(f, f, 1);
                deferred.run();
                tip.pose().popPose();
            };
        }
    }

    private int btnX() {
        // Measured from vw(), so the button stays in the top-right corner in UI space at every
        // step.
        return vw() - BTN_W - 4;
    }

    private int btnY() {
        return 4;
    }

    private static final int BTN_W = 34;
    private static final int BTN_H = 12;

    private void drawScaleButton(final Gfx gfx, final int mx, final int my) {
        final int x = btnX();
        final int y = btnY();
        final boolean hot = mx >= x && mx < x + BTN_W && my >= y && my < y + BTN_H;
        gfx.fill(x, y, x + BTN_W, y + BTN_H, hot ? 0xF02A3A46 : 0xE0101418);
        gfx.fill(x, y, x + BTN_W, y + 1, 0xFF3C6E8F);
        gfx.fill(x, y + BTN_H - 1, x + BTN_W, y + BTN_H, 0xFF3C6E8F);
        gfx.fill(x, y, x + 1, y + BTN_H, 0xFF3C6E8F);
        gfx.fill(x + BTN_W - 1, y, x + BTN_W, y + BTN_H, 0xFF3C6E8F);
        final String label = String.format("x%.1f", STEPS[step]);
        gfx.drawString(font, label, x + (BTN_W - font.width(label)) / 2, y + 2, 0xC8DCE8, false);
    }

    /** The last real mouse event, whose button info the remapped events reuse. */
    private MouseButtonEvent real;
    private boolean realDouble;

    /**
     * Precondition: one of the mouse handlers has set real. Calling a ui* default before any click
     * throws.
     */
    private MouseButtonEvent mapped(final double ux, final double uy) {
        return new MouseButtonEvent(ux, uy, real.buttonInfo());
    }

    @Override
    public final boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        this.real = event;
        this.realDouble = doubleClick;
        final double ux = toUi(event.x()), uy = toUi(event.y());
        final int bx = btnX(), by = btnY();
        if (skin() == null && ux >= bx && ux < bx + BTN_W && uy >= by && uy < by + BTN_H) {
            // Wraps from the last step back to 1.5. Rebuilding re-lays the widgets against the new
            // vw() and vh().
            step = (step + 1) % STEPS.length;
            rebuildWidgets();
            return true;
        }
        // The default handlers ignore the button argument and reuse real's button info.
        return uiMouseClicked(ux, uy, event.button());
    }

    @Override
    public final boolean mouseReleased(final MouseButtonEvent event) {
        this.real = event;
        return uiMouseReleased(toUi(event.x()), toUi(event.y()), event.button());
    }

    @Override
    public final boolean mouseDragged(final MouseButtonEvent event, final double dx, final double dy) {
        this.real = event;
        // The drag deltas are scaled as well, so they match the mapped position.
        return uiMouseDragged(toUi(event.x()), toUi(event.y()), event.button(), toUi(dx), toUi(dy));
    }

    @Override
    public final boolean mouseScrolled(final double mx, final double my, final double scrollX, final double scrollY) {
        // Horizontal scroll is dropped. The default handler passes 0 for it.
        return uiMouseScrolled(toUi(mx), toUi(my), scrollY);
    }

    protected boolean uiMouseClicked(final double mx, final double my, final int button) {
        return super.mouseClicked(mapped(mx, my), realDouble);
    }

    protected boolean uiMouseReleased(final double mx, final double my, final int button) {
        return super.mouseReleased(mapped(mx, my));
    }

    protected boolean uiMouseDragged(final double mx, final double my, final int button, final double dx, final double dy) {
        return super.mouseDragged(mapped(mx, my), dx, dy);
    }

    protected boolean uiMouseScrolled(final double mx, final double my, final double delta) {
        return super.mouseScrolled(mx, my, 0, delta);
    }

    @Override
    public boolean isPauseScreen() {
        // Opening one of these screens never pauses the game.
        return false;
    }
}
