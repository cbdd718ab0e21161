/*
 * Paints a tank GUI in one of two looks, a water-filled aquarium or a wooden pegboard bench with
 * soil and vines, behind one abstract set of drawing calls. Callers get a skin from wear or of,
 * which also stores it in a static field that current() returns, and then ask it for backgrounds,
 * widget figures, palette colors and a click sound. The back figure goes behind the contents and
 * front over them. Both take growIn, which runs from 0 to 1 through the opening animation, and
 * ticks, which drives all motion and is usually taken from ticksSince. map lets code written with
 * fixed dark-theme colors pick up the active skin's palette.
 */
package com.torlevik.terrariums.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;

/**
 * The look a tank GUI is drawn in: an aquarium skin with water, sand, fish and
 * kelp, or a terrarium skin built like a wooden bench with soil and vines.
 * Every widget figure is painted here.
 * <p>
 * Anything that moves is driven by the tick count handed in, see
 * {@link #ticksSince(long)}.
 */
public abstract class TankSkin {

    /**
     * Single shared instances: wear and of only ever hand out one of these two, so a skin from
     * them can be compared by identity.
     */
    public static final TankSkin AQUARIUM = new Aquarium();
    public static final TankSkin TERRARIUM = new Bench();

    /** The skin last put on by {@link #wear(boolean)}, or null before any. */
    private static @Nullable TankSkin current;

    /** The skin last worn, or null if none has been yet. */
    public static @Nullable TankSkin current() {
        return current;
    }

    /** Puts on the aquarium or terrarium skin and returns it. */
    public static TankSkin wear(boolean aquarium) {
        // Assigns and returns in one expression, so the caller holds the same instance current()
        // reports from then on.
        return current = aquarium ? AQUARIUM : TERRARIUM;
    }

    /**
     * Chooses from the aquarium flag alone and, like wear, makes the result the current skin.
     */
    public static TankSkin of(@Nullable BlockPos pos, boolean aquarium) {
        return wear(aquarium);
    }

    /**
     * The tank walls behind everything, drawn as far as the opening
     * animation has come.
     */
    public abstract void back(Gfx g, int x0, int y0, int x1, int y1, float ticks, float growIn);

    /**
     * A plain backing sheet. By default the back of the fully opened tank.
     */
    public void sheet(Gfx g, int x0, int y0, int x1, int y1, float ticks) {
        // A growIn of 1 gives the fully opened back. The bench skin overrides this with a paper
        // sheet on planks.
        back(g, x0, y0, x1, y1, ticks, 1);
    }

    /** The decorations: water line, rim, whatever belongs over the contents */
    public abstract void front(Gfx g, int x0, int y0, int x1, int y1, float ticks, float growIn);

    /** Grows the water up from the floor instead of letting it fade in place */
    public boolean revealsFromBelow() {
        return false;
    }

    /** Where the opening water would be standing at this growth stage */
    public int waterLine(float growIn, int y0, int y1) {
        // The default stands the water at the top edge at every stage, as if already full. Only
        // the aquarium overrides it.
        return y0;
    }

    public abstract void panel(Gfx g, int x0, int y0, int x1, int y1, boolean inset);
    /**
     * In both skins current is checked before hovered, so a current row that is also hovered shows
     * only the current look.
     */
    public abstract void row(Gfx g, int x0, int y0, int x1, int y1, boolean current, boolean hovered);
    /**
     * Both skins test active first, so a disabled button ignores hovered and primary. A primary
     * button ignores hovered for its edge color.
     */
    public abstract void button(Gfx g, int x0, int y0, int x1, int y1, boolean hovered, boolean active, boolean primary);
    public abstract void tab(Gfx g, int x0, int y0, int x1, int y1, boolean active, boolean hovered);
    /**
     * Both skins multiply value straight into the track width, so 0 is the left end and 1 the
     * right.
     */
    public abstract void slider(Gfx g, int x0, int y0, int x1, int y1, float value, boolean hovered);
    /**
     * Both skins centre the text vertically assuming an 8 pixel line height.
     */
    public abstract void plaque(Gfx g, Font font, int x0, int y0, int x1, int y1, String text);

    /** A square button drawn as a checkbox, with a tick mark when on */
    public void toggle(Gfx g, int x0, int y0, int size, boolean on, boolean hovered) {
        // Always drawn as an active, non-primary button, so only hovered changes the box itself.
        button(g, x0, y0, x0 + size, y0 + size, hovered, true, false);
        if (on) {
            // The tick is a short stroke on the left, a 2 px wide stroke dropping from it, and a 1
            // px diagonal climbing right. For size 16 the climb runs size - 9 = 7 columns, from
            // x0+7 up to x0+13. When size is 9 or less only the two short strokes are drawn.
            int ink = accentInk();
            g.fill(x0 + 3, y0 + size / 2, x0 + 5, y0 + size / 2 + 2, ink);
            g.fill(x0 + 5, y0 + size / 2 + 1, x0 + 7, y0 + size - 3, ink);
            for (int i = 0; i < size - 9; i++) {
                g.fill(x0 + 7 + i, y0 + size - 4 - i, x0 + 8 + i, y0 + size - 2 - i, ink);
            }
        }
    }

    /**
     * A warning banner centred on cx, drawn above everything else in the same
     * colors for every skin, with a pulsing arrow.
     */
    public void warning(Gfx g, Font font, String text, int cx, int y, float ticks) {
        // 22 px of padding: the text starts 15 px in, which leaves 7 px after it.
        int w = font.width(text) + 22;
        int x0 = cx - w / 2;
        // blink swings between 0 and 1 once every 2π/0.35 ≈ 18 ticks.
        float blink = 0.5f + 0.5f * Mth.sin(ticks * 0.35f);
        // The z translation lifts the banner above other layers drawn at lower depth. popPose must
        // pair with this push so later drawing is not lifted too.
        g.pose().pushPose();
        g.pose().translate(0, 0, 350);
        // Drop shadow offset by 2 px, drawn first so the 14 px banner covers all but its lower
        // right edge.
        g.fill(x0 + 2, y + 2, x0 + w + 2, y + 16, 0x60000000);
        g.fill(x0, y, x0 + w, y + 14, 0xffb8452e);
        g.fill(x0 + 1, y + 1, x0 + w - 1, y + 13, 0xff5a1c12);
        g.fill(x0 + 1, y + 1, x0 + w - 1, y + 2, 0x30ffffff);
        // Blends between two warm tints by blink, then masks to 24 bits and forces full alpha.
        int icon = 0xff000000 | (Mth.lerpInt(blink, 0xffb070, 0xffe8c0) & 0xffffff);
        // An upward arrow: rows 1, 3 and 5 px wide, then a 3 px wide stem 3 px tall.
        g.fill(x0 + 7, y + 4, x0 + 8, y + 5, icon);
        g.fill(x0 + 6, y + 5, x0 + 9, y + 6, icon);
        g.fill(x0 + 5, y + 6, x0 + 10, y + 7, icon);
        g.fill(x0 + 6, y + 7, x0 + 9, y + 10, icon);
        g.drawString(font, text, x0 + 15, y + 3, 0xffffe8d8, false);
        g.pose().popPose();
    }

    /** The text and accent colors of this skin */
    public abstract int ink();
    public abstract int soft();
    public abstract int faint();
    public abstract int accent();
    public abstract int accentInk();
    public abstract int buttonInk();
    public abstract int tabInk(boolean active);
    public abstract int gripLight();
    public abstract int gripDark();

    /** The sound played on a click */
    public abstract SoundEvent click();

    /** True for skins on a light backdrop; {@link #map(int)} picks darker tints then */
    public boolean light() {
        // Dark backdrop by default. Only the bench skin returns true.
        return false;
    }

    /**
     * The backdrop color for inset cells.
     */
    public abstract int cell();

    /**
     * Translates a plain UI color into this skin's palette, keeping its alpha
     * unless that is zero. Colors it doesn't know pass through unchanged.
     */
    public int map(int plain) {
        // The unsigned shift yields alpha 0 to 255, so an opaque color gives 255 and not a
        // negative number.
        int alpha = plain >>> 24, rgb = plain & 0xffffff;
        // Matches on the RGB part only, so a known color is recognised at any alpha.
        int out = switch (rgb) {
            case 0x101418, 0x141a20, 0x18262e, 0x1a252c, 0x20313b -> cell();
            case 0x3c6e8f -> accent();
            case 0x50606a, 0x7c8894, 0x808890, 0x8894a0 -> faint();
            // Green, red and yellow keep their own hue on dark skins and get a deeper shade on
            // light ones. Both results are opaque.
            case 0x7cd46a -> light() ? 0xff2e7a24 : 0xff7cd46a;
            case 0x7f919e, 0x9aa4ae, 0xa0c8e0, 0xb8c4ce, 0xc8dce8 -> soft();
            case 0xd7e4eb, 0xdde4ea, 0xffffff -> ink();
            case 0xe07a6a -> light() ? 0xffa83a2a : 0xffe07a6a;
            case 0xe8c24a -> light() ? 0xff9a6a10 : 0xffe8c24a;
            case 0xe8c46a, 0xffe080 -> accentInk();
            default -> plain;
        };
        // Colors that are not listed come back untouched, alpha included.
        if (out == plain) return plain;
        // An alpha of 0 means the caller gave bare RGB, so the skin color's own alpha is kept.
        // Example on the aquarium: map(0x803c6e8f) becomes accent 0xffff8f63 with alpha 0x80,
        // giving 0x80ff8f63, while map(0x3c6e8f) returns 0xffff8f63.
        return alpha == 0 ? out : (alpha << 24) | (out & 0xffffff);
    }

    /**
     * Cuts each corner with a staircase. Row i from the top and from the bottom is inset r - i,
     * then the middle is filled at full width. With r = 3, rows 0 to 2 are inset 3, 2 and 1. When
     * the height is under 2r the steps overlap and the middle fill is empty.
     */
    protected static void rounded(Gfx g, int x0, int y0, int x1, int y1, int r, int color) {
        for (int i = 0; i < r; i++) {
            int inset = r - i;
            g.fill(x0 + inset, y0 + i, x1 - inset, y0 + i + 1, color);
            g.fill(x0 + inset, y1 - i - 1, x1 - inset, y1 - i, color);
        }
        g.fill(x0, y0 + r, x1, y1 - r, color);
    }

    /** Ticks since the given millis, in the same units every skin's motion runs on */
    public static float ticksSince(long millis) {
        // 50 ms per tick, so 1000 ms ago gives 20 ticks. The result is fractional. millis must
        // come from Util.getMillis so both values share a clock.
        return (Util.getMillis() - millis) / 50f;
    }

    /** Water over sand, caustics, fish crossing, kelp and a bubbler */
    private static final class Aquarium extends TankSkin {
        /**
         * Colors are packed ARGB. The glass and rim shades are partly transparent.
         */
        private static final int DEEP = 0xff0a3550;
        private static final int SHALLOW = 0xff1e7fa8;
        private static final int SAND = 0xffd9c48e;
        private static final int SAND_DARK = 0xffb59d66;
        private static final int GLASS = 0x26ffffff;
        private static final int GLASS_EDGE = 0x66dff6ff;
        private static final int CORAL = 0xffff8f63;
        private static final int CORAL_DARK = 0xffc45a33;
        private static final int RIM = 0xccbfe8f5;
        private static final int RIM_DARK = 0xff2a5468;

        @Override
        public boolean revealsFromBelow() {
            return true;
        }

        /**
         * Ease-out curve e = 1 - (1 - g)^2, so the water rises fast and then slows. g = 0 puts the
         * line at y1 - 4 and g = 1 at y0 + 4. Example: y0 = 0, y1 = 200, g = 0.5 gives e = 0.75
         * and a line at 196 - 192 * 0.75 = 52.
         */
        @Override
        public int waterLine(float g, int y0, int y1) {
            float e = 1 - (1 - g) * (1 - g);
            return Math.round(y1 - 4 - ((y1 - y0) - 8) * e);
        }

        @Override
        public void back(Gfx g, int x0, int y0, int x1, int y1, float t, float grow) {
            g.fill(x0 + 3, y0 + 3, x1 + 3, y1 + 3, 0x50000000); // drop shadow
            // Outer rim with radius 5, then a dark inner glass inset 2 px. The front rim lines
            // stop 5 px short of the corners to match this radius.
            rounded(g, x0, y0, x1, y1, 5, RIM_DARK);
            rounded(g, x0 + 2, y0 + 2, x1 - 2, y1 - 2, 4, 0xff0e1a22);
            int waterLine = waterLine(grow, y0, y1);
            // Water only from the current line down, never above the inner edge at y0 + 3. At
            // growIn 0 it is a single row that the sand then covers.
            g.fillGradient(x0 + 3, Math.max(y0 + 3, waterLine), x1 - 3, y1 - 3, SHALLOW, DEEP);
            // Drawn after the water, so the 7 px sand bed always shows, even while the tank is
            // filling.
            g.fill(x0 + 3, y1 - 10, x1 - 3, y1 - 3, SAND); // sand bed
            for (int x = x0 + 3; x < x1 - 3; x += 3) {
                // The speckles and pebbles come from arithmetic on the screen x, so they hold
                // still between frames but shift if the tank is placed elsewhere. x % 4 staggers
                // their height.
                if (x * 7 % 11 < 3) g.fill(x, y1 - 9 + x % 4, x + 2, y1 - 8 + x % 4, SAND_DARK);
                if (x * 13 % 29 == 0) g.fill(x, y1 - 8, x + 3, y1 - 6, 0xff8e8a82); // a pebble
            }
            g.fill(x0 + 3, y1 - 11, x1 - 3, y1 - 10, 0x50ffffff); // light along the top of the sand

            // Caustics, fish and kelp are drawn only once the tank is fully open.
            if (grow < 1) {
                return; // still filling: nothing alive drawn yet
            }

            // caustics: the light cast down through the surface
            for (int band = 0; band < (y1 - y0) / 40 + 1; band++) {
                float phase = t * 0.04f + band * 1.9f;
                for (int x = x0 + 3; x < x1 - 3; x += 2) {
                    int y = y0 + 18 + band * 40 + Math.round(
                            6 * Mth.sin(x * 0.05f + phase) + 3 * Mth.sin(x * 0.13f - phase * 1.4f));
                    if (y > y0 + 3 && y < y1 - 14) g.fill(x, y, x + 2, y + 1, 0x18e6faff);
                }
            }
            // three fish crossing at their own speeds
            int w = x1 - x0;
            for (int i = 0; i < 3; i++) {
                // The three fish move at 0.35, 0.47 and 0.59 px per tick, and their starts are
                // spread 260 px apart.
                float span = t * (0.35f + i * 0.12f) + i * 260f;
                // Wraps over w + 120 and shifts by -60, so each fish starts 60 px outside one side
                // and leaves 60 px past the other, clipped by fish. Example: w = 200, t = 100, i =
                // 0 gives lap = 35 - 60 = -25, still hidden.
                float lap = (span % (w + 120)) - 60;
                boolean rightward = i % 2 == 0;
                // Leftward fish mirror the lap, so the same wrap carries them from right to left.
                int fx = x0 + Math.round(rightward ? lap : w - lap);
                // Spreads the three fish down the tank starting 56 px from the top, each bobbing
                // ±4 px.
                int fy = y0 + 56 + i * (y1 - y0 - 80) / 3 + Math.round(4 * Mth.sin(t * 0.05f + i));
                fish(g, fx, fy, rightward, i, x0 + 3, x1 - 3);
            }
            // kelp, left and right, swaying from its floating end
            for (int side = 0; side < 4; side++) {
                // Two stalks on each side, 4 px apart: x0+6 and x0+10, x1-9 and x1-13.
                int baseX = side < 2 ? x0 + 6 + side * 4 : x1 - 9 - (side - 2) * 4;
                for (int seg = 0; seg < 34; seg++) {
                    // Sway grows with seg, so the base stays planted and the top end moves most,
                    // up to about ±3 px at seg 33.
                    int sway = Math.round(Mth.sin(t * 0.06f + seg * 0.18f + side) * seg * 0.08f);
                    // One row per segment up from the sand top, with the shade switching every 3
                    // segments.
                    g.fill(baseX + sway, y1 - 10 - seg, baseX + sway + 2, y1 - 10 - seg + 1,
                            seg % 6 < 3 ? 0x7044a04a : 0x702e7a36);
                }
            }
        }

        /**
         * The body runs 9 columns forward from x in the direction of travel, 3, 5 and then 3 px
         * tall. Two tail columns trail behind at 5 and 7 px, leaving a one-column gap. Every
         * column outside [x0, x1) is skipped, so fish slide in and out at the glass.
         */
        private static void fish(Gfx g, int x, int y, boolean right, int kind, int x0, int x1) {
            // Kind 1, the middle fish, is translucent orange. The others are translucent pale
            // blue.
            int body = kind == 1 ? 0x30ffb070 : 0x26c8f0ff;
            int dir = right ? 1 : -1;
            for (int seg = 0; seg < 9; seg++) {
                int half = seg < 2 ? 1 : seg < 6 ? 2 : 1; // tapered
                int sx = x + dir * seg;
                if (sx < x0 || sx >= x1) continue;
                g.fill(sx, y - half, sx + 1, y + half + 1, body);
            }
            int tail = x - dir * 2, tailFar = x - dir * 3;
            if (tail >= x0 && tail < x1) g.fill(tail, y - 2, tail + 1, y + 3, body);
            if (tailFar >= x0 && tailFar < x1) g.fill(tailFar, y - 3, tailFar + 1, y + 4, body);
        }

        @Override
        public void front(Gfx g, int x0, int y0, int x1, int y1, float t, float grow) {
            // Uses the same curve as back, so the ripple sits on the top of the water gradient.
            int waterLine = waterLine(grow, y0, y1);
            if (grow < 1) {
                // while filling: the stream pouring in and the rippling surface
                int streamX = x0 + 34;
                g.fill(streamX, y0 + 2, streamX + 6, waterLine, 0xcc7fd3f5);
                g.fill(streamX + 1, y0 + 2, streamX + 2, waterLine, 0xeeffffff);
                for (int x = x0 + 3; x < x1 - 3; x++) {
                    // The surface ripples by up to 1 px as 1.2 * sin is rounded.
                    int wave = waterLine + Math.round(1.2f * Mth.sin(x * 0.2f + t));
                    g.fill(x, wave, x + 1, wave + 1, 0xaae8f8ff);
                }
            } else {
                // a bubble stone near the right corner
                int px = x1 - 26;
                g.fill(px - 3, y1 - 13, px + 4, y1 - 10, 0xff6f7a80);
                for (int i = 0; i < 7; i++) {
                    // Each bubble has its own speed and a start offset of 37 px per index. The
                    // rise wraps over the inner height less 16 px, so bubbles loop from just above
                    // the stone.
                    float rise = (t * (0.9f + i * 0.11f) + i * 37) % (y1 - y0 - 16);
                    int by = Math.round(y1 - 15 - rise);
                    int bx = px + Math.round(Mth.sin(t * 0.15f + i * 1.3f) * 3);
                    // Every third bubble (0, 3, 6) is drawn 3 px square, the rest 2 px, each with
                    // a 1 px highlight in its top left.
                    int size = i % 3 == 0 ? 2 : 1;
                    g.fill(bx, by, bx + size + 1, by + size + 1, 0x88e6f8ff);
                    g.fill(bx, by, bx + 1, by + 1, 0xddffffff);
                }
            }
            // The rim is drawn last so it overlaps the water. Top and left are light, bottom and
            // right dark, as if lit from the top left.
            g.fill(x0 + 5, y0, x1 - 5, y0 + 1, RIM);
            g.fill(x0 + 5, y1 - 1, x1 - 5, y1, RIM_DARK);
            g.fill(x0, y0 + 5, x0 + 1, y1 - 5, RIM);
            g.fill(x1 - 1, y0 + 5, x1, y1 - 5, RIM_DARK);
            g.fill(x0 + 2, y0 + 1, x1 - 6, y0 + 2, 0x40ffffff); // sheen
            // Glare streaks are measured from the right edge, so they keep their place on any
            // width.
            g.fill(x1 - 40, y0 + 8, x1 - 38, y0 + 60, 0x18ffffff);
            g.fill(x1 - 34, y0 + 8, x1 - 33, y0 + 40, 0x12ffffff); // a streak of glare fainter still
        }

        @Override
        public void panel(Gfx g, int x0, int y0, int x1, int y1, boolean inset) {
            // Inset panels get a dark wash, others a glass tint. Both get a bright top edge and a
            // fainter left edge.
            rounded(g, x0, y0, x1, y1, 2, inset ? 0x40081822 : GLASS);
            g.fill(x0 + 2, y0, x1 - 2, y0 + 1, GLASS_EDGE);
            g.fill(x0, y0 + 2, x0 + 1, y1 - 2, 0x30dff6ff);
        }

        @Override
        public void row(Gfx g, int x0, int y0, int x1, int y1, boolean current, boolean hovered) {
            if (current) {
                // The current row gets a coral wash and a 2 px coral bar down its left side.
                rounded(g, x0, y0, x1, y1, 2, 0x55ff8f63);
                g.fill(x0, y0 + 2, x0 + 2, y1 - 2, CORAL);
            } else if (hovered) {
                rounded(g, x0, y0, x1, y1, 2, 0x22ffffff);
            }
        }

        @Override
        public void button(Gfx g, int x0, int y0, int x1, int y1, boolean hovered, boolean active, boolean primary) {
            // The order of checks sets priority: disabled first, then primary, then hovered.
            int edge = !active ? 0x40dff6ff : primary ? CORAL : hovered ? 0xffbfeaff : 0xaa8fd3f0;
            int fill = !active ? 0x30081822 : primary ? hovered ? 0xffe0754a : CORAL_DARK
                    : hovered ? 0xcc2d88b8 : 0xaa164f72;
            rounded(g, x0, y0, x1, y1, 3, edge);
            // The fill is drawn 1 px inside the edge, so only a 1 px border of the edge color
            // shows.
            rounded(g, x0 + 1, y0 + 1, x1 - 1, y1 - 1, 3, fill);
            g.fill(x0 + 3, y0 + 2, x1 - 3, y0 + 3, 0x30ffffff); // highlight along the top
        }

        @Override
        public void tab(Gfx g, int x0, int y0, int x1, int y1, boolean active, boolean hovered) {
            rounded(g, x0, y0, x1, y1, 3, active ? CORAL : hovered ? 0x8848a6d8 : 0x55164f72);
            if (active) rounded(g, x0 + 1, y0 + 1, x1 - 1, y1 - 1, 3, 0xffc4593a);
        }

        @Override
        public void slider(Gfx g, int x0, int y0, int x1, int y1, float value, boolean hovered) {
            rounded(g, x0, y0, x1, y1, 3, hovered ? 0xffbfeaff : 0xaa8fd3f0);
            rounded(g, x0 + 1, y0 + 1, x1 - 1, y1 - 1, 3, 0xaa0c3048);
            // The fill end is x0 + 2 plus the scaled inner width. Example: x0 = 0, x1 = 104, value
            // 0.5 gives 2 + 50 = 52.
            int fill = x0 + 2 + Math.round((x1 - x0 - 4) * value);
            // Skips the gradient when the fill would have no width.
            if (fill > x0 + 2) g.fillGradient(x0 + 2, y0 + 2, fill, y1 - 2, 0xcc3fa6da, 0xcc1d6ea0);
            // The knob is 6 px wide. Clamping its centre 4 px from each end keeps it inside the 1
            // px border.
            int knobX = Mth.clamp(fill, x0 + 4, x1 - 4);
            rounded(g, knobX - 3, y0 + 1, knobX + 3, y1 - 1, 2, 0xeee6f8ff);
            g.fill(knobX - 2, y0 + 3, knobX - 1, y0 + 6, 0xffffffff); // a shine on the knob
        }

        @Override
        public void plaque(Gfx g, Font font, int x0, int y0, int x1, int y1, String text) {
            rounded(g, x0, y0, x1, y1, 3, 0xcce8f6ff);
            rounded(g, x0 + 1, y0 + 1, x1 - 1, y1 - 1, 3, 0xee163a54);
            g.fill(x0 + 3, y0 + 3, x0 + 5, y0 + 5, 0xaae8f6ff);
            // (height - 8) / 2 centres 8 px text, and integer division leans it up by half a pixel
            // on odd gaps.
            g.drawString(font, text, x0 + 9, y0 + (y1 - y0 - 8) / 2, 0xffffffff, false);
        }

        @Override
        public int ink() {
            return 0xffffffff;
        }

        @Override
        public int soft() {
            return 0xffbfe4f5;
        }

        @Override
        public int faint() {
            return 0xff6f9ab2;
        }

        @Override
        public int accent() {
            return CORAL;
        }

        @Override
        public int accentInk() {
            return 0xffffd2b8;
        }

        @Override
        public int buttonInk() {
            return 0xffffffff;
        }

        @Override
        public int tabInk(boolean active) {
            return active ? 0xffffffff : 0xffbfe4f5;
        }

        @Override
        public int cell() {
            return 0xff0e3a55;
        }

        @Override
        public int gripLight() {
            return 0xff8fd3f0;
        }

        @Override
        public int gripDark() {
            return 0xff2a5468;
        }

        @Override
        public SoundEvent click() {
            // Bubble pop as the click sound for the water theme.
            return SoundEvents.BUBBLE_COLUMN_BUBBLE_POP;
        }
    }

    /** A pegboard bench with soil, sprouts and a vine climbing each side */
    private static final class Bench extends TankSkin {
        private static final int PLANK = 0xffb98a55;
        private static final int PLANK_LIGHT = 0xffd3a570;
        private static final int PLANK_DARK = 0xff6e4a28;
        private static final int PEG = 0xffc9a574;
        private static final int PEG_HOLE = 0xff8a6a42;
        private static final int KRAFT = 0xffeadbb8;
        private static final int KRAFT_EDGE = 0xffb59a6a;
        private static final int CLAY = 0xffc2693e;
        private static final int CLAY_DARK = 0xff8a4224;
        private static final int SOIL = 0xff4e3322;
        private static final int SOIL_LIGHT = 0xff6e4a30;
        private static final int LEAF = 0xff4e9a3a;
        private static final int LEAF_LIGHT = 0xff7cc458;
        private static final int INK = 0xff3a2a1a;

        @Override
        public void back(Gfx g, int x0, int y0, int x1, int y1, float t, float grow) {
            // Drop shadow offset 3 px, then a dark plank border 1 px wide around the plank face.
            g.fill(x0 + 3, y0 + 3, x1 + 3, y1 + 3, 0x60000000);
            g.fill(x0, y0, x1, y1, PLANK_DARK);
            g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, PLANK);
            // Grain marks along the top and bottom planks come from x arithmetic, so they are
            // fixed for a given screen position.
            for (int x = x0 + 1; x < x1 - 1; x++) {
                if (x * 5 % 17 < 6) g.fill(x, y0 + 3, x + 1, y0 + 4, 0x806e4a28);
                if (x * 3 % 13 < 4) g.fill(x, y1 - 4, x + 1, y1 - 3, 0x806e4a28);
            }
            g.fill(x0 + 1, y0 + 1, x1 - 1, y0 + 2, PLANK_LIGHT);
            // The pegboard is inset 6 px and stops 8 px above the bottom. front lays its soil
            // strip right along that lower edge.
            g.fill(x0 + 6, y0 + 6, x1 - 6, y1 - 8, PEG);
            // Peg holes every 8 px in both directions.
            for (int y = y0 + 10; y < y1 - 10; y += 8) {
                for (int x = x0 + 10; x < x1 - 8; x += 8) g.fill(x, y, x + 2, y + 2, PEG_HOLE);
            }
            // Dark top and left edges make the pegboard read as set into the frame.
            g.fill(x0 + 6, y0 + 6, x1 - 6, y0 + 7, PLANK_DARK);
            g.fill(x0 + 6, y0 + 6, x0 + 7, y1 - 8, PLANK_DARK);
        }

        /**
         * Overridden so plain sheets show ruled paper on planks, not the pegboard from back.
         */
        @Override
        public void sheet(Gfx g, int x0, int y0, int x1, int y1, float t) {
            // paper on a plank board
            g.fill(x0 + 3, y0 + 3, x1 + 3, y1 + 3, 0x60000000);
            g.fill(x0, y0, x1, y1, PLANK_DARK);
            g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, PLANK);
            g.fill(x0 + 1, y0 + 1, x1 - 1, y0 + 2, PLANK_LIGHT);
            // The paper is inset 5 px and ends 9 px above the bottom. Rules run every 12 px
            // starting 16 px down.
            g.fill(x0 + 5, y0 + 5, x1 - 5, y1 - 9, 0xfff3e7c8);
            for (int y = y0 + 16; y < y1 - 10; y += 12) {
                g.fill(x0 + 7, y, x1 - 7, y + 1, 0x18806040); // ruling in the paper
            }
            // Kraft lines on the bottom and right give the paper a shadowed edge.
            g.fill(x0 + 5, y1 - 10, x1 - 5, y1 - 9, KRAFT_EDGE);
            g.fill(x1 - 6, y0 + 5, x1 - 5, y1 - 9, KRAFT_EDGE);
        }

        @Override
        public void front(Gfx g, int x0, int y0, int x1, int y1, float t, float grow) {
            // soil
            int soilY = y1 - 8;
            g.fill(x0 + 6, soilY, x1 - 6, y1 - 6, SOIL);
            for (int x = x0 + 6; x < x1 - 6; x += 2) {
                // Lighter soil specks, placed by x arithmetic like the plank grain.
                if (x * 11 % 7 < 2) g.fill(x, soilY + 1 + x % 2, x + 1, soilY + 2 + x % 2, SOIL_LIGHT);
            }

            // sprouts growing in over the first seconds
            float cover = Mth.clamp((t - 4) / 14f, 0, 1);
            // fully grown once the tank is open and settled
            if (grow >= 1 && t > 40) cover = 1;
            // One sprout per 40 px of width, spaced 38 px apart with a small jitter from (i * 7) %
            // 11.
            for (int i = 0; i < (x1 - x0) / 40; i++) {
                int mx = x0 + 24 + i * 38 + (i * 7) % 11;
                // Full heights cycle 3, 4, 5 and scale with cover. Leaves appear only once the
                // rounded height reaches 3, so a 5 px sprout gets them at cover 0.5 and a 3 px one
                // near 0.84.
                int height = Math.round((3 + i % 3) * cover);
                for (int h = 0; h < height; h++) g.fill(mx, soilY - 1 - h, mx + 1, soilY - h, LEAF);
                if (height >= 3) {
                    g.fill(mx - 2, soilY - height, mx, soilY - height + 1, LEAF_LIGHT);
                    g.fill(mx + 1, soilY - height - 1, mx + 3, soilY - height, LEAF_LIGHT);
                }
            }

            // a vine per side, growing in, fully grown once the tank is open and settled
            float span = grow >= 1 && t > 40 ? 1 : Mth.clamp(t / 22f, 0, 1);
            vine(g, x0, y0, x1, y1, true, span);
            vine(g, x0, y0, x1, y1, false, span);
        }

        private static void vine(Gfx g, int x0, int y0, int x1, int y1, boolean left, float span) {
            // up the side, then across the top toward the middle
            int sideLen = (y1 - y0) - 10, topLen = (x1 - x0) / 2, total = sideLen + topLen;
            int reach = Math.round(total * span);
            for (int i = 0; i < reach; i++) {
                int x, y;
                if (i < sideLen) {
                    // Mirrored columns, each 3 px in from its own edge, climbing from y1 - 6.
                    x = left ? x0 + 3 : x1 - 4;
                    y = y1 - 6 - i;
                } else {
                    // Along the top, each vine heads inward, so at span 1 the two meet in the
                    // middle.
                    x = left ? x0 + 3 + (i - sideLen) : x1 - 4 - (i - sideLen);
                    y = y0 + 3;
                }
                // a slight wobble across the direction of growth
                int wave = Math.round(Mth.sin(i * 0.3f));
                if (i < sideLen) x += wave; else y += wave;
                g.fill(x, y, x + 1, y + 1, 0xff3e7a2e);
                // A leaf every 9 pixels, alternating sides, and none within 3 px of the growing
                // tip.
                if (i % 9 == 4 && i < reach - 3) {
                    int dir = (i / 9) % 2 == 0 ? 1 : -1;
                    // Leaves sit 2 px off the stem, across the direction of growth.
                    int lx = i < sideLen ? x + dir * 2 : x, ly = i < sideLen ? y : y + dir * 2;
                    g.fill(lx - 1, ly - 1, lx + 2, ly + 1, LEAF);
                    g.fill(lx, ly - 1, lx + 1, ly, LEAF_LIGHT);
                }
            }
        }

        @Override
        public void panel(Gfx g, int x0, int y0, int x1, int y1, boolean inset) {
            // The inset panel is lighter paper. Bottom and right kraft lines give the shadowed
            // edge.
            g.fill(x0 + 2, y0 + 2, x1 + 2, y1 + 2, 0x30000000);
            g.fill(x0, y0, x1, y1, inset ? 0xfff4e9cf : KRAFT);
            g.fill(x0, y1 - 1, x1, y1, KRAFT_EDGE);
            g.fill(x1 - 1, y0, x1, y1, KRAFT_EDGE);
            // Only non-inset panels wider than 30 px get a pin, centred on the top edge and
            // overhanging it by 2 px.
            if (!inset && x1 - x0 > 30) {
                // a pin holding the label
                int tapeX = (x0 + x1) / 2;
                g.fill(tapeX - 2, y0 - 2, tapeX + 2, y0 + 2, 0xffb03a2e);
                g.fill(tapeX - 1, y0 - 1, tapeX, y0, 0xffff8a70);
            }
        }

        @Override
        public void row(Gfx g, int x0, int y0, int x1, int y1, boolean current, boolean hovered) {
            // Every row gets a ruled line along its bottom, whatever its state.
            g.fill(x0, y1 - 1, x1, y1, 0x30806040); // ruled paper
            if (current) {
                g.fill(x0, y0, x1, y1 - 1, 0x40c2693e);
                g.fill(x0 + 1, y0 + 4, x0 + 2, y1 - 3, PLANK_DARK); // a bookmark down the margin
                g.fill(x0, y0 + 3, x0 + 3, y0 + 5, LEAF);
            } else if (hovered) {
                g.fill(x0, y0, x1, y1 - 1, 0x20806040);
            }
        }

        @Override
        public void button(Gfx g, int x0, int y0, int x1, int y1, boolean hovered, boolean active, boolean primary) {
            // Same priority as the aquarium: disabled, then primary in green, then plank with
            // hover.
            int edge = !active ? 0xff9c8466
                    : primary ? hovered ? 0xff8bc266 : 0xff6fa44e
                    : hovered ? PLANK_LIGHT : PLANK;
            // stamped: offset shadow
            g.fill(x0 + 1, y0 + 1, x1 + 1, y1 + 1, 0x50000000);
            rounded(g, x0, y0, x1, y1, 2, PLANK_DARK);
            rounded(g, x0 + 1, y0 + 1, x1 - 1, y1 - 1, 2, edge);
            g.fill(x0 + 2, y0 + 2, x1 - 2, y0 + 3, 0x40ffffff);
            // Two nail dots near the ends, vertically centred, only on buttons wider than 24 px.
            if (x1 - x0 > 24) {
                g.fill(x0 + 3, (y0 + y1) / 2, x0 + 4, (y0 + y1) / 2 + 1, 0xff4a3420);
                g.fill(x1 - 4, (y0 + y1) / 2, x1 - 3, (y0 + y1) / 2 + 1, 0xff4a3420);
            }
        }

        @Override
        public void tab(Gfx g, int x0, int y0, int x1, int y1, boolean active, boolean hovered) {
            // a clay pot: rim on top, body below
            int stock = active ? CLAY : hovered ? 0xffb06040 : 0xff9a5838;
            // The rim is 4 px tall and full width. The body below is inset 2 px each side.
            g.fill(x0, y0, x1, y0 + 4, CLAY_DARK); // the rim
            g.fill(x0 + 2, y0 + 4, x1 - 2, y1, stock);
            g.fill(x0 + 1, y0 + 1, x1 - 1, y0 + 2, 0x40ffffff);
            if (active) {
                // a sprout on the active tab
                int sx = (x0 + x1) / 2;
                g.fill(sx, y0 - 4, sx + 1, y0, LEAF);
                g.fill(sx - 2, y0 - 4, sx, y0 - 3, LEAF_LIGHT);
                g.fill(sx + 1, y0 - 5, sx + 3, y0 - 4, LEAF_LIGHT);
            }
        }

        @Override
        public void slider(Gfx g, int x0, int y0, int x1, int y1, float value, boolean hovered) {
            rounded(g, x0, y0, x1, y1, 2, PLANK_DARK);
            rounded(g, x0 + 1, y0 + 1, x1 - 1, y1 - 1, 2, hovered ? PLANK_LIGHT : PLANK);
            int line = y1 - 3;
            g.fill(x0 + 4, line, x1 - 4, line + 1, 0x80d8c08a); // a ruled score line
            // Knob centre runs from x0 + 4 at value 0 to x1 - 4 at value 1. Example: x0 = 0, x1 =
            // 108, value 0.25 gives 4 + 25 = 29. The green line fills up to it.
            int knob = x0 + 4 + Math.round((x1 - x0 - 8) * value);
            g.fill(x0 + 4, line, knob, line + 1, 0xc04e9a3a);
            // a clay knob with a darker cap
            g.fill(knob - 3, y0 + 2, knob + 4, y0 + 4, CLAY_DARK);
            g.fill(knob - 2, y0 + 4, knob + 3, y1 - 2, CLAY);
        }

        @Override
        public void plaque(Gfx g, Font font, int x0, int y0, int x1, int y1, String text) {
            g.fill(x0 + 2, y0 + 2, x1 + 2, y1 + 2, 0x40000000);
            g.fill(x0, y0, x1, y1, KRAFT);
            // A 5 px green strip along the left edge. The text starts at x0 + 9, clear of it.
            g.fill(x0, y0, x0 + 5, y1, LEAF); // the green strip
            g.fill(x0, y1 - 1, x1, y1, KRAFT_EDGE);
            g.drawString(font, text, x0 + 9, y0 + (y1 - y0 - 8) / 2, INK, false);
        }

        @Override
        public int ink() {
            return INK;
        }

        @Override
        public int soft() {
            return 0xff5e4630;
        }

        @Override
        public int faint() {
            return 0xff9a8262;
        }

        @Override
        public int accent() {
            return CLAY;
        }

        @Override
        public int accentInk() {
            return 0xff8a3a18;
        }

        @Override
        public int buttonInk() {
            return 0xff2e2014;
        }

        @Override
        public int tabInk(boolean active) {
            // Pale shades, unlike the dark inks the rest of this palette uses.
            return active ? 0xfffff6e0 : 0xfff0d8b8;
        }

        @Override
        public boolean light() {
            // Makes map choose the darker green, red and yellow shades for this skin.
            return true;
        }

        @Override
        public int cell() {
            return 0xffe4d2a8;
        }

        @Override
        public int gripLight() {
            return PLANK_LIGHT;
        }

        @Override
        public int gripDark() {
            return PLANK_DARK;
        }

        @Override
        public SoundEvent click() {
            // A wood hit as the click sound for the bench theme.
            return SoundEvents.WOOD_HIT;
        }
    }
}
