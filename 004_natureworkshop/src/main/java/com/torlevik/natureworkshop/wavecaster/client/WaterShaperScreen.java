/*
 * Client-side settings screen for a held shaping item. The constructor reads depth, direction
 * (look), brush, reset flag and speed from the stack in the given hand. Clicks on drawn controls
 * change those fields, and Done or Enter sends them to the server in one packet, then closes the
 * screen. Each draw call paints the wooden frame and then a clipped sheet that rolls up over FILL
 * time units. Every control is placed by one shared box helper that both drawing and clicked use.
 * The tick override eases shownLevel, shownAngle and shownStill toward targets derived from the
 * fields, and the draw methods only read those shown values.
 */
package com.torlevik.natureworkshop.wavecaster.client;

import com.torlevik.natureworkshop.net.NWNetwork;
import com.torlevik.natureworkshop.registry.NWItems;
import com.torlevik.natureworkshop.wavecaster.WaterShaperItem;
import com.torlevik.terrariums.client.render.WaterSpeeds;
import com.torlevik.terrariums.client.screen.FittedScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1058;
import net.minecraft.class_1109;
import net.minecraft.class_1163;
import net.minecraft.class_1268;
import net.minecraft.class_1723;
import net.minecraft.class_1799;
import net.minecraft.class_1935;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_7833;

/**
 * Settings screen for the Water Shaper.
 *
 * Three instruments, previewed live:
 *   Depth - a glass gauge with sixteen marks.
 *   Flow  - a compass of eight directions plus still water,
 *           with a row of current speed chips.
 *   Reach - the brush size.
 * A mode switch beside the title toggles between shaping the
 * water and resetting it; in reset mode depth and flow are locked.
 */
public class WaterShaperScreen extends FittedScreen {

    /**
     * Panel width and height. Every layout constant below is in this space, and the inner sea
     * sheet is inset 8 pixels on each side.
     */
    private static final int W = 320, H = 214;

    // Frame wood and brass
    private static final int WOOD_LIGHT = 0xFFC9BCA2;
    private static final int WOOD       = 0xFF9C8D74;
    private static final int WOOD_DARK  = 0xFF6B5E4A;
    private static final int WOOD_EDGE  = 0xFF3E352A;
    private static final int GOLD       = 0xFFE8B84A;
    private static final int GOLD_DARK  = 0xFF9A6E22;

    private static final int SEA_TOP     = 0xFF0E3556;
    private static final int SEA_BOTTOM  = 0xFF07192C;
    private static final int FOAM        = 0xFFE8F8FF;

    private static final int TEXT      = 0xFFDDF3FF;
    private static final int TEXT_SOFT = 0xFF8FB4CC;

    // Glass well
    private static final int GLASS      = 0x66CDEFFF;
    private static final int GLASS_EDGE = 0xFFB9E6F7;
    private static final int STONE      = 0xFF7C878B;
    private static final int STONE_DARK = 0xFF4E575B;
    private static final int STONE_LIGHT = 0xFFA9B3B6;
    private static final int SAND       = 0xFFD8C690;

    /**
     * Depth marks run 1..LEVELS, and depth 0 means keep the stack's existing depth.
     */
    private static final int LEVELS = 16;
    // Flow directions in compass order, starting north
    private static final int[][] WAYS = {
        {0,-1},{1,-1},{1,0},{1,1},{0,1},{-1,1},{-1,0},{-1,-1}
    };

    /**
     * Time the sheet takes to roll in, in the same units as age plus partialTick. It also sets how
     * long after opening clicks start to count.
     */
    private static final float FILL = 14f;

    // Depth shaft
    private static final int GX0 = 30, GX1 = 64, GY0 = 70, GY1 = 154;
    // Flow compass
    private static final int PX0 = 122, PX1 = 198, PY0 = 64, PY1 = 140;
    // Current speed chips under the compass
    private static final int SPEED_Y = 144, SPEED_W = 19;
    /**
     * Indexed by speed value, not by chip position; SPEED_ORDER does the mapping.
     */
    private static final String[] SPEED_NAMES = {"1\u00d7", "\u00bd\u00d7", "\u00bc\u00d7", "2\u00d7"};
    // UI order -> speed index
    private static final int[] SPEED_ORDER = {2, 1, 0, 3};
    // Reach brush buttons
    private static final int RX0 = 230, RX1 = 302, RY0 = 66, RH = 22;
    private static final int BUTTON_Y = 186;

    /**
     * Hand whose stack was read. done() sends it back as 1 or 0.
     */
    private final class_1268 hand;

    /**
     * look is -1 to keep the existing flow, 0 for still water, or 1..8 to pick WAYS[look - 1].
     * brush is 0..3.
     */
    private int depth, look, brush;
    private boolean reset;
    // -1: keep the existing speed
    private int speed;
    private boolean splashed;
    /**
     * Animated values drawn instead of the raw settings. shownStill is 1 for fully still and 0 for
     * fully flowing. shownAngle starts at 0 because field initialisers run before the constructor
     * body.
     */
    private float shownLevel, shownAngle, shownStill = 1f;
    /**
     * Each entry is {x, y, age at creation}. Entries are pruned while drawing, not in the tick.
     */
    private final List<float[]> ripples = new ArrayList<>();

    public WaterShaperScreen(class_1268 hand) {
        super(class_2561.method_43471("screen.natureworkshop.shaper"),
              W, H, "wavecaster");
        this.hand = hand;
        // With no player present, field_8037 is read instead of the hand's stack.
        class_1799 stack = class_310.method_1551().field_1724 == null
            ? class_1799.field_8037
            : class_310.method_1551().field_1724.method_5998(hand);
        var s = WaterShaperItem.read(stack);
        this.depth = s.depth();
        this.look = s.look();
        this.brush = s.brush();
        this.reset = s.reset();
        // A kept speed with a chosen direction shows as speed 0
        this.speed = (s.speed() < 0 && s.look() >= 0) ? 0 : s.speed();
        // Start at the chosen marks rather than animating in from empty
        this.shownLevel = targetLevel();
        this.shownAngle = targetAngle();
        this.shownStill = targetStill();
    }

    /**
     * Replaces the current screen with a new one for the hand.
     */
    public static void open(class_1268 hand) {
        class_310.method_1551().method_1507(new WaterShaperScreen(hand));
    }

    /**
     * All screen strings share the screen.natureworkshop. key prefix.
     */
    private String say(String key, Object... args) {
        return class_2561.method_43469("screen.natureworkshop." + key, args).getString();
    }

    /**
     * Reset mode empties the glass. A kept depth (0) is drawn half full at level 8 rather than
     * empty.
     */
    private float targetLevel() {
        if (reset) return 0f;
        return depth == 0 ? 8f : depth;
    }

    private float targetAngle() {
        // Without a direction the needle keeps its last heading
        if (look <= 0) return shownAngle;
        int[] w = WAYS[look - 1];
        // Angle in degrees from the way vector. For example, look 3 {1,0} gives atan2(-1, 0) =
        // -90, look 5 {0,1} gives 0, and look 1 {0,-1} gives 180.
        return (float)Math.toDegrees(Math.atan2(-w[0], w[1]));
    }

    private float targetStill() {
        // The flow layer fades in only for a real direction outside reset mode.
        return (!reset && look > 0) ? 0f : 1f;
    }

    /**
     * Looks up a sprite named minecraft:block/<name> from the atlas class_1723.field_21668.
     */
    private static class_1058 water(String name) {
        return class_310.method_1551().method_1554()
            .method_24153(class_1723.field_21668)
            .method_4608(new class_2960("minecraft", "block/" + name));
    }

    /**
     * Tint as 0xRRGGBB. Callers add alpha or split channels. When the world or player is missing,
     * a fixed 0x3F76E4 is used.
     */
    private static int waterColour() {
        class_310 mc = class_310.method_1551();
        return mc.field_1687 != null && mc.field_1724 != null
            ? class_1163.method_4961(mc.field_1687, mc.field_1724.method_24515())
            : 0x3F76E4;
    }

    private void ripple(double x, double y) {
        // Storing age lets drawRipples work out each ripple's elapsed time.
        ripples.add(new float[]{(float)x, (float)y, age});
    }

    // === Layout ===

    @Override
    protected void draw(class_332 gfx, int mx, int my, float partialTick) {
        float time = age + partialTick;

        // Plays the sound once, on the first draw after the screen is created.
        if (!splashed) {
            splashed = true;
            class_310.method_1551().method_1483().method_4873(
                class_1109.method_4757(class_3417.field_14834, 1.15f, 0.6f));
        }

        drawFrame(gfx);

        // The sheet rolls in from the bottom on an eased curve;
        // everything above its edge is cut off
        float t = class_3532.method_15363(time / FILL, 0f, 1f);
        float eased = 1f - (1f - t) * (1f - t);
        int top = Math.round(H - 8 - (H - 16) * eased);
        scissor(gfx, 8, top, W - 8, H - 8);
        // Order matters: the sea is the background, and ripples come last so they sit over every
        // control.
        drawSea(gfx, time);
        drawTitle(gfx);
        drawModes(gfx, mx, my);
        drawGlass(gfx, mx, my, time);
        drawPond(gfx, mx, my, time);
        drawReach(gfx, mx, my, time);
        drawButtons(gfx, mx, my);
        drawRipples(gfx, time);
        // The foam line straddles top, so it is drawn after method_44380 is called. It is shown
        // only while the sheet is still rising.
        gfx.method_44380();
        if (t < 1f) {
            for (int x = 8; x < W - 8; x++) {
                int y = top + Math.round(1.5f * class_3532.method_15374(x * 0.25f + time * 0.9f));
                gfx.method_25294(x, y - 1, x + 1, y + 1, FOAM);
            }
        }
    }

    private void drawFrame(class_332 gfx) {
        // Drop shadow offset 2 pixels down and right, under the frame.
        gfx.method_25294(2, 2, W + 2, H + 2, 0x60000000);
        gfx.method_25294(0, 0, W, H, WOOD_EDGE);
        gfx.method_25294(1, 1, W - 1, H - 1, WOOD);
        // Wood grain along the frame edges
        for (int i = 1; i < W - 1; i++) {
            for (int band : new int[]{2, 4, H - 5, H - 3}) {
                // Grain comes from modular arithmetic on position, not randomness, so the pattern
                // is identical every frame.
                if (((i * 7 + band * 3) % 23) < 9) {
                    gfx.method_25294(i, band, i + 1, band + 1,
                        ((i + band) % 3 == 0) ? WOOD_DARK : WOOD_LIGHT);
                }
            }
        }
        for (int j = 1; j < H - 1; j++) {
            for (int band : new int[]{2, 4, W - 5, W - 3}) {
                if (((j * 5 + band) % 19) < 7) {
                    gfx.method_25294(band, j, band + 1, j + 1,
                        ((j + band) % 3 == 0) ? WOOD_DARK : WOOD_LIGHT);
                }
            }
        }
        gfx.method_25294(1, 1, W - 1, 2, WOOD_LIGHT);
        gfx.method_25294(1, 1, 2, H - 1, WOOD_LIGHT);
        // Inner border
        gfx.method_25294(7, 7, W - 7, 8, WOOD_EDGE);
        gfx.method_25294(7, H - 8, W - 7, H - 7, WOOD_EDGE);
        gfx.method_25294(7, 7, 8, H - 7, WOOD_EDGE);
        gfx.method_25294(W - 8, 7, W - 7, H - 7, WOOD_EDGE);
        // Brass corner studs: a 3-pixel dark square with a 2-pixel bright one over its top-left.
        for (int[] c : new int[][]{{3,3},{W-6,3},{3,H-6},{W-6,H-6}}) {
            gfx.method_25294(c[0], c[1], c[0]+3, c[1]+3, GOLD_DARK);
            gfx.method_25294(c[0], c[1], c[0]+2, c[1]+2, GOLD);
        }
    }

    private void drawSea(class_332 gfx, float time) {
        gfx.method_25296(8, 8, W - 8, H - 8, SEA_TOP, SEA_BOTTOM);
        // Faint drifting wave lines
        for (int band = 0; band < 6; band++) {
            float phase = time * 0.035f + band * 1.7f;
            for (int i = 8; i < W - 8; i += 2) {
                // Six bands 34 pixels apart, starting at y 14. Each band sums two sines moving in
                // opposite directions.
                int y = 14 + band * 34
                    + Math.round(5f * class_3532.method_15374(i * 0.045f + phase)
                        + 3f * class_3532.method_15374(i * 0.11f - phase * 1.3f));
                // Skips points that would land on or outside the inner border.
                if (y <= 8 || y >= H - 9) continue;
                gfx.method_25294(i, y, i + 2, y + 1, 0x14BFE9FF);
            }
        }
    }

    private void drawTitle(class_332 gfx) {
        String title = field_22785.getString().toUpperCase(Locale.ROOT);
        // The plate leaves 34 extra pixels: the item icon at x0+3 and the text from x0+23.
        int tw = field_22793.method_1727(title) + 34;
        int x0 = (W - tw) / 2;
        // Brass title plate
        rounded(gfx, x0, 12, x0 + tw, 28, 2, GOLD_DARK);
        rounded(gfx, x0 + 1, 13, x0 + tw - 1, 27, 2, GOLD);
        gfx.method_25294(x0 + 3, 14, x0 + tw - 3, 15, 0x60FFFFFF);
        gfx.method_51427(new class_1799((class_1935) NWItems.WATER_SHAPER.get()), x0 + 3, 12);
        gfx.method_51433(field_22793, title, x0 + 23, 16, 0xFF1C2A40, false);
    }

    // Mode switch: shape the water, or reset it
    private void drawModes(class_332 gfx, int mx, int my) {
        for (int i = 0; i < 2; i++) {
            int[] b = mode(i);
            // Button 0 lights in shape mode and button 1 in reset mode, so exactly one is on.
            boolean on = (i == 1) == reset;
            boolean hot = in(mx, my, b[0], b[1], b[2], b[3]);
            pill(gfx, b, on, hot, say(i == 0 ? "shaper_mode_shape" : "shaper_mode_reset"));
        }
    }

    /**
     * Boxes are {x0, y0, x1, y1}. clicked hit-tests the same boxes, so moving a control here moves
     * its click area too.
     */
    private int[] mode(int i) {
        return i == 0 ? new int[]{44, 34, 156, 48}
                      : new int[]{164, 34, 276, 48};
    }

    private void pill(class_332 gfx, int[] b, boolean on, boolean hot, String text) {
        // Colour priority is selected, then hovered, then idle.
        rounded(gfx, b[0], b[1], b[2], b[3], 3, on ? 0xFFE8B84A : hot ? 0xFF5B8FB0 : 0xFF2A4F6C);
        rounded(gfx, b[0] + 1, b[1] + 1, b[2] - 1, b[3] - 1, 3,
            on ? 0xFF2F86C4 : hot ? 0xFF1E5579 : 0xFF143A57);
        gfx.method_25294(b[0] + 3, b[1] + 2, b[2] - 3, b[1] + 3, 0x40FFFFFF);
        fitted(gfx, text, (b[0] + b[2]) / 2f, (b[1] + b[3]) / 2f + 0.5f,
            (b[2] - b[0]) - 8, on ? 0xFFFFFFFF : TEXT_SOFT);
    }

    // Small upper-case caption above each instrument, dimmed when inactive
    private void label(class_332 gfx, String text, int cx, int y, boolean live) {
        String s = text.toUpperCase(Locale.ROOT);
        gfx.method_51448().method_22903();
        // Translates before scaling, so cx is in panel units while the centring offset is in
        // scaled units.
        gfx.method_51448().method_46416(cx, y, 0f);
        gfx.method_51448().method_22905(0.75f, 0.75f, 1f);
        gfx.method_51433(field_22793, s, -field_22793.method_1727(s) / 2, 0,
            live ? TEXT_SOFT : 0xFF4F6A7E, false);
        gfx.method_51448().method_22909();
    }

    // === Depth: the filling glass ===

    private void drawGlass(class_332 gfx, int mx, int my, float time) {
        boolean live = !reset;
        label(gfx, say("shaper_depth"), 53, 58, live);
        // room is 80 pixels (72..152), so each of the 16 levels is 5 pixels. For example, a
        // shownLevel of 8 puts the surface at 152 - 40 = 112.
        int ix0 = GX0 + 2, ix1 = GX1 - 2, iy1 = GY1 - 2;
        int room = iy1 - (GY0 + 2);
        int surface = iy1 - Math.round(room * shownLevel / LEVELS);
        if (surface < iy1) {
            int c = waterColour();
            class_1058 still = water("water_still");
            // The clip starts 2 pixels above the surface, so the top tile is cut at the waterline.
            // The 30-pixel-wide glass also cuts the second tile column.
            scissor(gfx, ix0, surface - 2, ix1, iy1);
            // Tiles stack upward from the bottom in 16-pixel steps until one tile past the
            // surface.
            for (int y = iy1 - 16; y > surface - 18; y -= 16) {
                for (int x = ix0; x < ix1; x += 16) {
                    gfx.method_48465(x, y, 0, 16, 16, still,
                        ((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f,
                        (c & 0xFF) / 255f, 0.9f);
                }
            }
            gfx.method_44380();
            // The surface, wavering
            for (int x = ix0; x < ix1; x++) {
                // The offset is -1, 0 or 1. When it is negative, the gap under the raised line is
                // filled so the surface doesn't break.
                int w = Math.round(class_3532.method_15374(x * 0.5f + time * 0.3f) * 0.8f);
                gfx.method_25294(x, surface + w - 1, x + 1, surface + w, 0xCCFFFFFF);
                if (w < 0) gfx.method_25294(x, surface + w, x + 1, surface, 0x66FFFFFF);
            }
            // Rising bubbles
            for (int k = 0; k < 4; k++) {
                // Each bubble has its own speed and start, and wraps through the water height plus
                // 6.
                float rise = (time * (0.45f + k * 0.13f) + k * 23f) % (iy1 - surface + 6);
                int by = Math.round(iy1 - rise);
                int bx = ix0 + 5 + k * 7 + Math.round(class_3532.method_15374(time * 0.2f + k) * 1.5f);
                // Bubbles at or above the surface line are not drawn.
                if (by > surface + 1) {
                    gfx.method_25294(bx, by, bx + 2, by + 2, 0x88E6F8FF);
                    gfx.method_25294(bx, by, bx + 1, by + 1, 0xCCFFFFFF);
                }
            }
        }
        // The vessel
        gfx.method_25294(GX0, GY0, GX0 + 1, GY1, GLASS_EDGE);
        gfx.method_25294(GX1 - 1, GY0, GX1, GY1, GLASS_EDGE);
        gfx.method_25294(GX0, GY1 - 1, GX1, GY1, GLASS_EDGE);
        gfx.method_25294(GX0 - 2, GY0, GX1 + 2, GY0 + 1, GLASS_EDGE);
        gfx.method_25294(GX0 + 3, GY0 + 4, GX0 + 4, GY1 - 6, 0x55FFFFFF);
        gfx.method_25294(GX0 + 1, GY0 + 1, GX1 - 1, GY1 - 1, 0x18CDEFFF);
        // Depth marks: long ticks on even levels and the chosen one,
        // with numbers beside them; the numbers brighten on hover
        boolean hot = live && in(mx, my, GX0, GY0, GX1 + 22, GY1);
        for (int d = 1; d <= LEVELS; d++) {
            int y = iy1 - Math.round(room * d / (float) LEVELS);
            boolean chosen = live && d == depth;
            // Odd, unchosen marks start 3 pixels further right, giving shorter ticks.
            gfx.method_25294(GX1 - 7 + (d % 2 != 0 && !chosen ? 3 : 0), y,
                GX1 - 1, y + 1, chosen ? GOLD : 0x99E6F8FF);
            // Skip even numbers right next to a chosen odd depth,
            // so they don't overlap its number
            boolean crowded = live && depth % 2 == 1 && Math.abs(d - depth) == 1;
            if ((d % 2 == 0 && !crowded) || chosen) {
                String px = Integer.toString(d);
                gfx.method_51448().method_22903();
                gfx.method_51448().method_46416(GX1 + 3f, y - 3f, 0f);
                gfx.method_51448().method_22905(0.75f, 0.75f, 1f);
                gfx.method_51433(field_22793, px, 0, 0,
                    chosen ? GOLD : hot ? TEXT : TEXT_SOFT, false);
                gfx.method_51448().method_22909();
            }
        }
        // Kept depth is shown as unknown
        if (live && depth == 0) {
            centered(gfx, "?", (GX0 + GX1) / 2, iy1 - 44, TEXT);
        }
        // Chip that keeps the existing depth
        int[] keep = keepDepth();
        // Lit only when depth is 0, the value the keep chip sets.
        chip(gfx, keep, live && depth == 0,
            live && in(mx, my, keep[0], keep[1], keep[2], keep[3]), live);
    }

    private int[] keepDepth() {
        // Box {20, 161, 82, 175}: below the glass and clear of the depth click area, which ends at
        // GY1 = 154.
        return new int[]{GX0 - 10, BUTTON_Y - 25, GX1 + 18, BUTTON_Y - 11};
    }

    private int[] keepLook() {
        return new int[]{PX1 - 74, BUTTON_Y - 25, PX1 - 2, BUTTON_Y - 11};
    }

    // A small "keep" chip under an instrument
    private void chip(class_332 gfx, int[] b, boolean on, boolean hot, boolean live) {
        // Unlike pill, the inner fill ignores hover, and only the outer rim reacts.
        rounded(gfx, b[0], b[1], b[2], b[3], 2, on ? 0xFFE8B84A : hot ? 0xFF5B8FB0 : 0xFF2A4F6C);
        rounded(gfx, b[0] + 1, b[1] + 1, b[2] - 1, b[3] - 1, 2,
            on ? 0xFF2F86C4 : 0xFF143A57);
        fitted(gfx, say("shaper_keep"), (b[0] + b[2]) / 2f, (b[1] + b[3]) / 2f + 0.5f,
            (b[2] - b[0]) - 6,
            live ? on ? 0xFFFFFFFF : TEXT_SOFT : 0xFF4F6A7E);
    }

    // === Flow: the compass ring ===

    private void drawPond(class_332 gfx, int mx, int my, float time) {
        boolean live = !reset;
        label(gfx, say("shaper_flow"), (PX0 + PX1) / 2, 58, live);
        int cx = (PX0 + PX1) / 2, cy = (PY0 + PY1) / 2;
        // Stone bezel
        rounded(gfx, PX0, PY0, PX1, PY1, 6, STONE_DARK);
        rounded(gfx, PX0 + 1, PY0 + 1, PX1 - 1, PY1 - 1, 6, STONE);
        // Sand bed
        int ix0 = PX0 + 5, iy0 = PY0 + 5, ix1 = PX1 - 5, iy1 = PY1 - 5;
        gfx.method_25294(ix0, iy0, ix1, iy1, SAND);
        int c = waterColour();
        float r = ((c >> 16) & 0xFF) / 255f, g = ((c >> 8) & 0xFF) / 255f, b = (c & 0xFF) / 255f;
        // The water is dimmed in reset mode, where flow is locked.
        float a = reset ? 0.35f : 0.92f;
        scissor(gfx, ix0, iy0, ix1, iy1);
        // Still water, animated at the chosen speed
        int shownSpeed = Math.max(0, speed);
        class_1058 still = WaterSpeeds.sprite("water_still", shownSpeed);
        for (int y = iy0; y < iy1; y += 16) {
            for (int x = ix0; x < ix1; x += 16) {
                gfx.method_48465(x, y, 0, 16, 16, still, r, g, b, a);
            }
        }
        // Flowing water turned to the chosen direction, fading out
        // as the water stills
        if (shownStill < 0.99f) {
            class_1058 flow = WaterSpeeds.sprite("water_flow", shownSpeed);
            gfx.method_51448().method_22903();
            gfx.method_51448().method_46416(cx, cy, 0f);
            // Rotates about the compass centre. The 128-pixel tiled square covers the 66-pixel
            // sand bed at any angle, since the bed's half-diagonal is about 47.
            gfx.method_51448().method_22907(class_7833.field_40718.rotationDegrees(shownAngle));
            for (int y = -64; y < 64; y += 32) {
                for (int x = -64; x < 64; x += 32) {
                    // Flow opacity shrinks as shownStill approaches 1. At 0.99 or above, the whole
                    // layer is skipped.
                    gfx.method_48465(x, y, 0, 32, 32, flow, r, g, b, a * (1f - shownStill));
                }
            }
            gfx.method_51448().method_22909();
        }
        gfx.method_44380();
        // Pebbles around the bezel
        for (int k = 0; k < 24; k++) {
            float ang = k / 24f * 6.2831855f;
            // Radius 37 would reach past the bezel on its straight sides, so the clamps below pull
            // pebbles back inside.
            int px = cx + Math.round(class_3532.method_15362(ang) * 37f);
            int py = cy + Math.round(class_3532.method_15374(ang) * 37f);
            px = class_3532.method_15340(px, PX0 + 1, PX1 - 3);
            py = class_3532.method_15340(py, PY0 + 1, PY1 - 3);
            gfx.method_25294(px, py, px + 2, py + 2,
                k % 3 == 0 ? STONE_LIGHT : STONE_DARK);
        }
        // A centre ring for still water and eight direction arrows
        for (int l = 0; l <= 8; l++) {
            int[] p = wayAt(l);
            boolean chosen = live && look == l;
            // Each target is a 14-pixel square around its point, the same box clicked tests.
            boolean hot = live && in(mx, my, p[0] - 7, p[1] - 7, p[0] + 7, p[1] + 7);
            int col = chosen ? GOLD : hot ? 0xFFFFFFFF : 0xCCE6F8FF;
            if (l == 0) {
                ring(gfx, p[0], p[1], 4.5f, col);
                ring(gfx, p[0], p[1], 2f, col);
            } else {
                arrow(gfx, p[0], p[1], WAYS[l - 1], col, chosen || hot);
            }
        }
        // A question mark marks a kept flow (look -1).
        if (live && look < 0) {
            centered(gfx, "?", cx, cy - 16, TEXT);
        }
        // Current speed chips, active only once a direction is chosen
        boolean speedLive = live && look >= 0;
        for (int i = 0; i < 4; i++) {
            int[] b2 = speedChip(i);
            int sp = SPEED_ORDER[i];
            // Chip i stands for speed SPEED_ORDER[i], so chip 0 shows SPEED_NAMES[2] and chip 2
            // shows SPEED_NAMES[0].
            boolean on = speedLive && speed == sp;
            boolean hotChip = speedLive && in(mx, my, b2[0], b2[1], b2[2], b2[3]);
            rounded(gfx, b2[0], b2[1], b2[2], b2[3], 2,
                on ? 0xFFE8B84A : hotChip ? 0xFF5B8FB0 : 0xFF2A4F6C);
            rounded(gfx, b2[0] + 1, b2[1] + 1, b2[2] - 1, b2[3] - 1, 2,
                on ? 0xFF2F86C4 : 0xFF143A57);
            fitted(gfx, SPEED_NAMES[sp], (b2[0] + b2[2]) / 2f,
                (b2[1] + b2[3]) / 2f + 0.5f, SPEED_W - 4,
                speedLive ? on ? 0xFFFFFFFF : TEXT_SOFT : 0xFF4F6A7E);
        }
        // Chip that keeps the existing flow
        int[] keep = keepLook();
        // Lit only for look -1, the value the keep chip sets.
        chip(gfx, keep, live && look == -1,
            live && in(mx, my, keep[0], keep[1], keep[2], keep[3]), live);
    }

    // Four speed chips centred under the compass
    private int[] speedChip(int i) {
        // 82 pixels in all. Chips start at 160 - 41 = 119 and step 21, giving x 119, 140, 161 and
        // 182.
        int total = 4 * SPEED_W + 3 * 2; // chips plus 2px gaps
        int x0 = (PX0 + PX1) / 2 - total / 2 + i * (SPEED_W + 2);
        return new int[]{x0, SPEED_Y, x0 + SPEED_W, SPEED_Y + 13};
    }

    private int[] wayAt(int look) {
        int cx = (PX0 + PX1) / 2, cy = (PY0 + PY1) / 2;
        if (look == 0) return new int[]{cx, cy};
        int[] w = WAYS[look - 1];
        // Diagonals are scaled by 0.7071 so every arrow sits about 28 pixels from the centre. A
        // diagonal's offset is round(19.8) = 20 on each axis.
        float n = (w[0] != 0 && w[1] != 0) ? 0.7071f : 1f;
        return new int[]{cx + Math.round(w[0] * n * 28f),
                         cy + Math.round(w[1] * n * 28f)};
    }

    private void ring(class_332 gfx, int cx, int cy, float radius, int col) {
        // Radii above 6 use 60 points (6-degree steps), and smaller ones use 24.
        for (int a = 0; a < 360; a += radius > 6 ? 6 : 15) {
            int x = cx + Math.round(class_3532.method_15362(a * 0.017453292f) * radius);
            int y = cy + Math.round(class_3532.method_15374(a * 0.017453292f) * radius);
            gfx.method_25294(x, y, x + 1, y + 1, col);
        }
    }

    // An arrow along (dx,dy), drawn over a dark outline
    private void arrow(class_332 gfx, int cx, int cy, int[] way,
                       int col, boolean bold) {
        float len = 5f;
        float dx = way[0], dy = way[1];
        float n = (float)Math.sqrt(dx * dx + dy * dy);
        // Normalising makes diagonal arrows as long as straight ones.
        dx /= n; dy /= n;
        // The first pass stamps 3-pixel dark squares as an outline, and the second stamps 1-pixel
        // squares in the colour on top.
        for (int pass = 0; pass < 2; pass++) {
            int c = pass == 0 ? 0xC0102030 : col;
            int o = pass == 0 ? 1 : 0;
            for (float s = -len; s <= len; s += 0.5f) {
                int x = Math.round(cx + dx * s), y = Math.round(cy + dy * s);
                gfx.method_25294(x - o, y - o, x + 1 + o, y + 1 + o, c);
            }
            for (int side = -1; side <= 1; side += 2) {
                for (float s = 0; s <= 3f; s += 0.5f) {
                    // The barbs start at the tip, step back along the shaft, and go out to either
                    // side by the same amount, up to 3 pixels.
                    float bx = cx + dx * len - dx * s + (-dy * side) * s;
                    float by = cy + dy * len - dy * s + (dx * side) * s;
                    int x = Math.round(bx), y = Math.round(by);
                    gfx.method_25294(x - o, y - o, x + 1 + o, y + 1 + o, c);
                }
            }
        }
    }

    // === Reach: the brush rig ===

    private void drawReach(class_332 gfx, int mx, int my, float time) {
        // Reach stays active in both modes
        label(gfx, say("shaper_reach"), (RX0 + RX1) / 2, 58, true);
        int c = waterColour();
        for (int i = 0; i < 4; i++) {
            // Brush rows are 26 pixels apart with 22-pixel buttons, leaving 4-pixel gaps. clicked
            // uses the same rows.
            int y0 = RY0 + i * 26;
            boolean chosen = brush == i;
            boolean hot = in(mx, my, RX0, y0, RX1, y0 + RH);
            rounded(gfx, RX0, y0, RX1, y0 + RH, 3,
                chosen ? 0xFFE8B84A : hot ? 0xFF5B8FB0 : 0xFF2A4F6C);
            rounded(gfx, RX0 + 1, y0 + 1, RX1 - 1, y0 + RH - 1, 3,
                chosen ? 0xFF1F5E8C : 0xFF143A57);
            // Preview of the brush footprint in water colour,
            // wobbling while hovered
            int n = i == 0 ? 1 : i == 1 ? 3 : 5;
            // Grids are 1x1 at 15 pixels, 3x3 at 5 and 5x5 at 3, each about 15 pixels wide. Each
            // cell is drawn one pixel smaller to leave gaps.
            int cell = (i == 3) ? 3 : (15 / n);
            int gx = RX0 + 4, gy = y0 + 3;
            if (i < 3) {
                for (int u = 0; u < n; u++) {
                    for (int v = 0; v < n; v++) {
                        float wob = hot ? 0.25f
                            * class_3532.method_15374(time * 0.6f - (u + v) * 0.9f) : 0f;
                        int x = gx + (16 - n * cell) / 2 + u * cell;
                        int y = gy + (16 - n * cell) / 2 + v * cell;
                        gfx.method_25294(x, y, x + cell - 1, y + cell - 1,
                            0xFF000000 | shade(c, 0.85f + wob));
                    }
                }
            } else {
                // Largest brush: a rounded blob
                int[][] blob = {{1,0,4},{0,1,5},{0,2,5},{1,3,4},{2,4,2}};
                for (int[] row : blob) {
                    float wob = hot ? 0.25f
                        * class_3532.method_15374(time * 0.6f - row[1] * 0.9f) : 0f;
                    gfx.method_25294(gx + row[0] * 3, gy + row[1] * 3,
                        gx + (row[0] + row[2]) * 3, gy + row[1] * 3 + 3,
                        0xFF000000 | shade(c, 0.85f + wob));
                }
            }
            // Text is centred at RX0+47 and fitted to 46 pixels, right of the 16-pixel preview.
            fitted(gfx, say("shaper_brush_" + i), RX0 + 47, y0 + RH / 2f + 0.5f,
                46,
                chosen ? 0xFFFFFFFF : TEXT_SOFT);
        }
    }

    private static int shade(int c, float f) {
        // Each channel is scaled and clamped to 0..255. The result has no alpha, so callers OR in
        // 0xFF000000.
        int r = class_3532.method_15340(Math.round(((c >> 16) & 0xFF) * f), 0, 255);
        int g = class_3532.method_15340(Math.round(((c >> 8) & 0xFF) * f), 0, 255);
        int b = class_3532.method_15340(Math.round((c & 0xFF) * f), 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    private void drawButtons(class_332 gfx, int mx, int my) {
        for (int i = 0; i < 2; i++) {
            int[] b = button(i);
            boolean hot = in(mx, my, b[0], b[1], b[2], b[3]);
            rounded(gfx, b[0], b[1], b[2], b[3], 2, WOOD_EDGE);
            rounded(gfx, b[0] + 1, b[1] + 1, b[2] - 1, b[3] - 1, 2,
                hot ? WOOD_LIGHT : WOOD);
            gfx.method_25294(b[0] + 2, b[1] + 2, b[2] - 2, b[1] + 3, 0x50FFFFFF);
            if (i == 0) {
                // Only the confirm button gets the brass studs.
                gfx.method_25294(b[0] + 3, b[1] + 3, b[0] + 5, b[1] + 5, GOLD);
                gfx.method_25294(b[2] - 5, b[1] + 3, b[2] - 3, b[1] + 5, GOLD);
            }
            fitted(gfx,
                class_2561.method_43471(i == 0 ? "gui.done" : "gui.cancel").getString(),
                (b[0] + b[2]) / 2f, (b[1] + b[3]) / 2f + 0.5f,
                (b[2] - b[0]) - 8, 0xFF2A2218);
        }
    }

    private int[] button(int i) {
        // Button 0 confirms and button 1 cancels. clicked relies on this index order.
        return i == 0 ? new int[]{68, BUTTON_Y, 154, BUTTON_Y + 18}
                      : new int[]{166, BUTTON_Y, 252, BUTTON_Y + 18};
    }

    // === Click ripples ===

    private void drawRipples(class_332 gfx, float time) {
        // A ripple lives 14 time units. Expired ones are dropped before drawing.
        ripples.removeIf(rip -> time - rip[2] > 14f);
        for (float[] rip : ripples) {
            float t = (time - rip[2]) / 14f;
            // Alpha falls from 200 to 0 while the ring grows from radius 2 to 16.
            int a = Math.round(200f * (1f - t));
            ring(gfx, Math.round(rip[0]), Math.round(rip[1]), 2f + t * 14f,
                (a << 24) | 0x00E6F8FF);
            // A second, half-alpha ring follows once a quarter of the lifetime has passed.
            if (t > 0.25f) {
                ring(gfx, Math.round(rip[0]), Math.round(rip[1]),
                    2f + (t - 0.25f) * 10f, (a / 2 << 24) | 0x00E6F8FF);
            }
        }
    }

    @Override
    protected boolean clicked(double mx, double my, int button) {
        // Clicks during the opening roll-in are swallowed
        if (age < 8.400001f) return true;

        // Order of checks: mode, Done/Cancel and brushes work in both modes. Everything after the
        // reset check is locked in reset mode. Each hit returns true at once.
        for (int i = 0; i < 2; i++) {
            int[] b = mode(i);
            if (in(mx, my, b[0], b[1], b[2], b[3])) {
                reset = i == 1;
                ripple(mx, my);
                return true;
            }
        }
        for (int i = 0; i < 2; i++) {
            int[] b = button(i);
            if (in(mx, my, b[0], b[1], b[2], b[3])) {
                if (i == 0) {
                    done();
                } else {
                    method_25419();
                }
                return true;
            }
        }
        // Reach brushes
        for (int i = 0; i < 4; i++) {
            int y0 = RY0 + i * 26;
            if (in(mx, my, RX0, y0, RX1, y0 + RH)) {
                brush = i;
                ripple(RX0 + 12.0, y0 + RH / 2.0);
                return true;
            }
        }
        // Depth and flow are locked in reset mode
        if (reset) return false;
        // Keep chips
        int[] keepDepth = keepDepth();
        int[] keepLook = keepLook();
        if (in(mx, my, keepDepth[0], keepDepth[1], keepDepth[2], keepDepth[3])) {
            depth = 0;
            ripple(mx, my);
            return true;
        }
        if (in(mx, my, keepLook[0], keepLook[1], keepLook[2], keepLook[3])) {
            look = -1;
            // Keeping the flow also keeps the speed. The constructor and the flow picks below turn
            // -1 back into 0 when a direction exists.
            speed = -1;
            ripple(mx, my);
            return true;
        }
        // Depth: snap to the nearest mark
        if (in(mx, my, GX0, GY0, GX1 + 22, GY1)) {
            int iy1 = GY1 - 2;
            int room = iy1 - (GY0 + 2);
            int best = 1;
            double bestGap = Double.MAX_VALUE;
            for (int d = 1; d <= LEVELS; d++) {
                // Picks the nearest of the 16 marks, and ties keep the lower depth. Example: my =
                // 100 gives (152 - 100) / 5 = 10.4, so depth 10.
                double gap = Math.abs(my - (iy1 - room * (double)d / LEVELS));
                if (gap < bestGap) {
                    bestGap = gap;
                    best = d;
                }
            }
            depth = best;
            ripple((GX0 + GX1) / 2.0, iy1 - room * (double)best / LEVELS);
            return true;
        }
        // Speed chips only respond once a direction is chosen
        if (look >= 0) {
            for (int i = 0; i < 4; i++) {
                int[] b = speedChip(i);
                if (in(mx, my, b[0], b[1], b[2], b[3])) {
                    speed = SPEED_ORDER[i];
                    ripple(mx, my);
                    return true;
                }
            }
        }
        // Flow: the centre or one of the eight arrows
        for (int l = 0; l <= 8; l++) {
            int[] p = wayAt(l);
            if (in(mx, my, p[0] - 7, p[1] - 7, p[0] + 7, p[1] + 7)) {
                // Choosing a direction after keeping the flow starts at speed 0
                if (speed < 0) speed = 0;
                look = l;
                ripple(p[0], p[1]);
                return true;
            }
        }
        return false;
    }

    private void done() {
        // Sends 1 when hand is class_1268.field_5810 and 0 otherwise, with the current fields as
        // they stand.
        NWNetwork.CHANNEL.sendToServer(
            new NWNetwork.SetShaperSettings(
                hand == class_1268.field_5810 ? 1 : 0,
                depth, look, brush, reset, speed));
        class_310.method_1551().method_1483().method_4873(
            class_1109.method_4757(class_3417.field_15126, 1.2f, 0.5f));
        method_25419();
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        // 257 and 335 are the GLFW codes for Enter and keypad Enter. Both confirm like the Done
        // button.
        if (key == 257 || key == 335) {
            done();
            return true;
        }
        return super.method_25404(key, scan, modifiers);
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Each call closes 30% of the remaining gap. Example: 0 toward 8 gives 2.4, then 4.08,
        // then 5.26.
        shownLevel += (targetLevel() - shownLevel) * 0.3f;
        float target = targetAngle();
        // The angle difference is passed through method_15393 before easing, then moved 25% per
        // call.
        float diff = class_3532.method_15393(target - shownAngle);
        shownAngle += diff * 0.25f;
        shownStill += (targetStill() - shownStill) * 0.25f;
    }

    /**
     * Frame colours passed to FittedScreen.
     */
    @Override protected int gripLight() { return WOOD_LIGHT; }
    @Override protected int gripDark() { return WOOD_EDGE; }
}
