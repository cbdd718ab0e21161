/*
 * Draws a flight-ceiling chart for one creature and lets the player set a clipped height or set it
 * free, then sends the choice as a tagged compound through KeeperClient. The state lives in y,
 * free, dragging and typing. Clicks, drags and scroll notches change y and free through dragTo and
 * levelAt. The typed field buffers text that commitTyping parses into y. Done commits any pending
 * typed level before it sends, so what was typed is what goes out. Chart levels map to pixels at
 * two pixels per level above GROUND_Y.
 */
package com.torlevik.natureworkshop.keeper.client;

import com.torlevik.natureworkshop.NatureWorkshop;
import com.torlevik.terrariums.client.screen.FittedScreen;

import net.minecraft.class_1297;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5481;
import net.minecraft.class_638;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The wing clippers chart: the creature's flight ceiling as a height chart above its ground
 * level, with a marker at the creature's current height. Drag or scroll the ceiling, type an
 * exact level, or drag into the top band to set the bird free.
 */
public class WingClipperScreen extends FittedScreen {
    private static final int SKY = 0xFFC6DFF2;
    private static final int SKY_HIGH = 0xFFA9CBE8;
    private static final int GRID = 0x1F2E5A8C;
    private static final int GRID_BOLD = 0x332E5A8C;
    private static final int GROUND = 0xFF6E9B48;
    private static final int EARTH = 0xFF7A5634;
    private static final int ROPE = 0xFFB89260;
    private static final int ROPE_DARK = 0xFF7D5C34;
    private static final int INK = 0xFF203A5A;
    private static final int PAPER = 0xFFF6EFD9;
    private static final int PAPER_EDGE = 0xFFC9BC98;
    private static final int BIRD = 0xFF2A2A2A;
    private static final int FREE = 0xFF3E7A3A;
    private static final int FADED = 0x80203A5A;

    // The grid's geometry (window coordinates) and what it spans, in world levels.
    private static final int X0 = 28;
    private static final int Y0 = 18;
    private static final int X1 = 268;
    private static final int GROUND_Y = 150;
    private static final int Y1 = 166;
    private static final int TOP_Y = 34;
    /**
     * SPAN levels at two pixels each fill 116 pixels, so the top level ground+58 lands on row 150
     * - 116 = 34.
     */
    private static final int SPAN = 58;

    private final int entityId;
    private final int ground;
    @Nullable
    private final class_1297 animal;
    private final String name;

    /**
     * The ceiling level: the constructor, drags and scrolls keep it within ground+1..ground+SPAN,
     * but a typed level can be anywhere in the world's height limits, so draw clamps the rope row
     * separately.
     */
    private int y;
    /**
     * While free, y still holds the last clipped level, which scrolling down restores.
     */
    private boolean free;
    private boolean dragging;

    /** The level being typed, or null when nothing is being typed. */
    @Nullable
    private String typing;

    private static final class_2960 CHART = NatureWorkshop.id("textures/gui/wing_clippers/chart.png");

    // The typed level field.
    private static final int FX0 = 12;
    private static final int FY0 = 174;
    private static final int FX1 = 62;
    private static final int FY1 = 194;

    public WingClipperScreen(int entityId, boolean free, int y, int ground) {
        super(class_2561.method_43471("item.natureworkshop.wing_clippers"), 280, 214, "wing_clippers");
        this.entityId = entityId;
        this.free = free;
        this.ground = ground;
        // A starting level at or below ground becomes ground+1 so the rope sits above the turf;
        // e.g. ground 64 and y 40 give 65.
        this.y = class_3532.method_15340(y, ground + 1, ground + SPAN);
        class_638 world = class_310.method_1551().field_1687;
        // If there is no client world or no such entity, the height marker is skipped and the
        // title shows "?".
        this.animal = world == null ? null : world.method_8469(entityId);
        this.name = animal == null ? "?" : animal.method_5476().getString();
    }

    private int screenY(double level) {
        // Two pixels per level: with ground 64, level 80 is drawn at row 150 - 32 = 118.
        return GROUND_Y - (int) Math.round((level - ground) * 2);
    }

    private int levelAt(double sy) {
        // The inverse of screenY, rounded and clamped: row 100 with ground 64 gives 64 + 25 = 89,
        // and rows at or below the ground give ground+1.
        return class_3532.method_15340((int) Math.round(ground + (GROUND_Y - sy) / 2), ground + 1, ground + SPAN);
    }

    @Override
    protected void draw(class_332 gfx, int mx, int my, float partialTick) {
        gfx.method_25290(CHART, 0, 0, 0, 0, W, H, W, H);
        small(gfx, class_2561.method_43471("item.natureworkshop.wing_clippers").getString()
                + "  ·  " + name, 22, 10, INK);

        // Sky with a lighter band up top, the grid, the ground.
        gfx.method_25294(X0, Y0, X1, GROUND_Y, SKY);
        gfx.method_25296(X0, Y0, X1, Y0 + 50, SKY_HIGH, SKY);
        for (int x = X0; x < X1; x += 8) {
            // A line every 8 pixels, with every fourth one bold, so one bold line per 32 pixels.
            gfx.method_25294(x, Y0, x + 1, GROUND_Y, (x - X0) % 32 == 0 ? GRID_BOLD : GRID);
        }
        for (int sy = GROUND_Y; sy > Y0; sy -= 8) {
            // Counted up from the ground, so the bold rows fall every 16 levels and line up with
            // the labels below.
            gfx.method_25294(X0, sy, X1, sy + 1, (GROUND_Y - sy) % 32 == 0 ? GRID_BOLD : GRID);
        }
        // This 10-pixel band is the zone that dragTo treats as setting the bird free.
        gfx.method_25294(X0, Y0, X1, Y0 + 10, 0x18FFFFFF);
        small(gfx, class_2561.method_43471("screen.natureworkshop.clip.free").getString(), 218, 21,
                free ? FREE : FADED);

        // The level labels every 16, the ground with its turf and scratches.
        for (int level = ground + 16; level <= ground + SPAN; level += 16) {
            String n = String.valueOf(level);
            // Right-aligned against the grid edge, using the text width scaled by the same 0.75
            // that small applies.
            small(gfx, n, X0 - 3 - (int) (field_22793.method_1727(n) * 0.75f),
                    screenY(level) - 3, INK);
        }
        gfx.method_25294(X0, GROUND_Y, X1, GROUND_Y + 4, GROUND);
        gfx.method_25294(X0, GROUND_Y + 4, X1, Y1, EARTH);
        for (int x = X0 + 3; x < X1; x += 9) {
            // The scratch heights come from x*7%8, a fixed pattern that stays the same from frame
            // to frame.
            gfx.method_25294(x, GROUND_Y + 6 + x * 7 % 8, x + 2, GROUND_Y + 7 + x * 7 % 8, 0x30000000);
        }
        String floor = String.valueOf(ground);
        small(gfx, floor, X0 - 3 - (int) (field_22793.method_1727(floor) * 0.75f), GROUND_Y - 3, INK);

        // A marker at the creature's current height.
        if (animal != null) {
            // Clamped so a creature above the chart or below the ground still shows a marker at
            // the edge.
            int ay = class_3532.method_15340(screenY(animal.method_23318()), Y0 + 2, GROUND_Y);
            gfx.method_25294(X0 + 1, ay - 2, X0 + 3, ay + 3, FREE);
            gfx.method_25294(X0 + 3, ay - 1, X0 + 4, ay + 2, FREE);
        }

        // The ceiling: the rope, or a dashed line at the top when the bird is free.
        int ry = free ? (Y0 + 6) : class_3532.method_15340(screenY(y), Y0 + 12, GROUND_Y - 1);
        // The rope row ry starts 12 pixels below Y0, which keeps it under the free band even for a
        // typed level above the chart; t grows by one every 20 ticks and drives the birds' sway.
        float t = (age + partialTick) / 20f;
        // The birds mind the ceiling, not the pretty sky: when the ceiling is low they fly
        // underneath it instead of through it.
        int room = GROUND_Y - 8 - (ry + 6);
        // Each extra bird needs 6 more pixels of room; e.g. a rope at row 140 gives room 150-8-146
        // = -4 and no birds, while the highest rope row, 30, gives room 106 and all four.
        for (int b = 0; b < 4 && room > b * 6; b++) {
            int bx = 58 + b * 52 + (int) (Math.sin(t + b * 2) * 10);
            // The offset below the rope is capped at room, so each bird stays between the rope and
            // about 8 pixels above the ground.
            int by = ry + 6 + Math.min(room, 3 + (b * 13) % Math.max(1, room + 1)) + (int) (Math.cos(t * 1.3f + b) * 1.5);
            // The wing phase flips every 4 ticks, and each bird is shifted by its index so they
            // don't flap together.
            bird(gfx, bx, by, (age / 4 + b) % 2);
        }
        if (!free) {
            for (int x = X0; x < X1; x++) {
                // The rope colour alternates every 2 pixels to give a twisted look.
                gfx.method_25294(x, ry, x + 1, ry + 2, x / 2 % 2 == 0 ? ROPE : ROPE_DARK);
            }
            gfx.method_25294(X0 + 14, ry + 2, X0 + 15, GROUND_Y, 0x60203A5A);
            small(gfx, class_2561.method_43469("screen.natureworkshop.clip.y", y).getString(),
                    X0 + 18, ry - 9, INK);
        } else {
            // A 3-pixel dash every 6 pixels.
            for (int x = X0; x < X1; x += 6) {
                gfx.method_25294(x, ry, x + 3, ry + 1, FADED);
            }
        }

        // Highlight the ceiling while it is dragged or hovered.
        boolean hot = dragging || (Math.abs(my - ry) <= 4 && mx >= X0 && mx < X1);
        // Hovering counts within 4 pixels of the rope row inside the grid's width; this only
        // drives the highlight, since a click anywhere in the sky starts a drag.
        if (hot) {
            gfx.method_25294(X0, ry - 1, X1, ry, 0x50FFFFFF);
        }

        // The typed level field.
        text(gfx, "Y", 16, Y1 + 14, INK);
        // While typing, the raw buffer is shown; otherwise "-" when free, or the current level.
        String shown = typing != null ? typing : (free ? "-" : String.valueOf(y));
        text(gfx, shown, 29, Y1 + 14, typing != null ? 0xFF1A2A4A : INK);
        // The caret is shown for 6 ticks and hidden for 6.
        if (typing != null && (age / 6) % 2 == 0) {
            int cx = 29 + field_22793.method_1727(shown);
            gfx.method_25294(cx, Y1 + 13, cx + 1, Y1 + 23, INK);
        }
        if (typing == null && in(mx, my, FX0, FY0, FX1, FY1)) {
            gfx.method_25294(26, 175, 61, 193, 0x20203A5A);
        }

        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(68, Y1 + 7, 0);
        gfx.method_51448().method_22905(0.75f, 0.75f, 1f);
        int line = 0;
        // The hint wraps at 114 font pixels before the 0.75 scale, so on screen it spans about 85
        // pixels.
        for (class_5481 l : field_22793.method_1728(
                class_2561.method_43471("screen.natureworkshop.clip.hint"), 114)) {
            gfx.method_51430(field_22793, l, 0, line++ * 10, INK, false);
        }
        gfx.method_51448().method_22909();

        tag(gfx, cancelTag(), class_2561.method_43471("gui.cancel").getString(), mx, my);
        tag(gfx, doneTag(), class_2561.method_43471("gui.done").getString(), mx, my);
    }

    private int[] cancelTag() {
        // The bounds are {x0, y0, x1, y1}; draw and clicked both read them, so changing them moves
        // the button and its hit area together.
        return new int[]{160, Y1 + 8, 212, Y1 + 28};
    }

    private int[] doneTag() {
        return new int[]{216, Y1 + 8, 268, Y1 + 28};
    }

    private void tag(class_332 gfx, int[] d, String word, int mx, int my) {
        boolean on = in(mx, my, d[0], d[1], d[2], d[3]);
        gfx.method_25294(d[0], d[1], d[2], d[3], PAPER_EDGE);
        gfx.method_25294(d[0] + 1, d[1] + 1, d[2] - 1, d[3] - 1, on ? 0xFFFFF8E6 : 0xFFF2E6C6);
        // A small mark near the left end; the word is shifted 3 pixels right of centre to balance
        // it.
        gfx.method_25294(d[0] + 4, (d[1] + d[3]) / 2 - 1, d[0] + 6, (d[1] + d[3]) / 2 + 1, PAPER_EDGE);
        centered(gfx, word, (d[0] + d[2]) / 2 + 3, (d[1] + d[3]) / 2 - 4, INK);
    }

    /** A half-arc bird cell, two flap phases. */
    private void bird(class_332 gfx, int x, int y, int flap) {
        // Phase 0 draws the wings raised; phase 1 draws them level with the tips dipped.
        if (flap == 0) {
            gfx.method_25294(x - 4, y - 2, x - 2, y - 1, BIRD);
            gfx.method_25294(x - 2, y - 1, x, y, BIRD);
            gfx.method_25294(x, y - 1, x + 2, y, BIRD);
            gfx.method_25294(x + 2, y - 2, x + 4, y - 1, BIRD);
        } else {
            gfx.method_25294(x - 4, y, x - 2, y + 1, BIRD);
            gfx.method_25294(x - 2, y - 1, x + 2, y, BIRD);
            gfx.method_25294(x + 2, y, x + 4, y + 1, BIRD);
        }
    }

    private void small(class_332 gfx, String s, int x, int y, int colour) {
        // Scales about the text's top-left corner; the push and pop keep the scale from carrying
        // over into later drawing.
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(x, y, 0);
        gfx.method_51448().method_22905(0.75f, 0.75f, 1f);
        gfx.method_51433(field_22793, s, 0, 0, colour, false);
        gfx.method_51448().method_22909();
    }

    @Override
    protected boolean clicked(double mx, double my, int button) {
        // A click on the field starts a fresh entry and throws away any text already being typed.
        if (in(mx, my, FX0, FY0, FX1, FY1)) {
            typing = "";
            return true;
        }
        // Every other click applies the typed level first, so Done sends it, and a click on the
        // chart then overrides it.
        commitTyping();
        int[] c = cancelTag();
        int[] d = doneTag();
        if (in(mx, my, d[0], d[1], d[2], d[3])) {
            done();
            return true;
        }
        if (in(mx, my, c[0], c[1], c[2], c[3])) {
            method_25419();
            return true;
        }
        // Only the sky area starts a drag; the ground strip below GROUND_Y is left out.
        if (mx >= X0 && mx < X1 && my >= Y0 && my < GROUND_Y) {
            dragging = true;
            dragTo(my);
            return true;
        }
        return false;
    }

    private void dragTo(double my) {
        // The light band along the top sets the bird free.
        free = my < Y0 + 10;
        if (!free) {
            y = levelAt(my);
        }
    }

    @Override
    protected boolean dragged(double mx, double my, double dx, double dy) {
        if (!dragging) {
            return false;
        }
        dragTo(my);
        return true;
    }

    @Override
    protected void released() {
        dragging = false;
    }

    public boolean method_25401(double mx, double my, double amount) {
        // Scrolling down while free restores the clip at the kept y; scrolling up while free does
        // nothing.
        if (free) {
            if (amount < 0) {
                free = false;
            }
        } else {
            // Moves one level per event whatever the amount, clamped to the chart span; a typed
            // level outside the span is pulled back into it by the first scroll.
            y = class_3532.method_15340(y + (amount > 0 ? 1 : -1), ground + 1, ground + SPAN);
        }
        return true;
    }

    private void commitTyping() {
        if (typing == null) {
            return;
        }
        String t = typing;
        // Cleared before parsing, so a failed parse still ends typing.
        typing = null;
        try {
            class_638 level = class_310.method_1551().field_1687;
            // The limits are the world's bottom and top build heights, or -64 and 320 without a
            // world; they are wider than the chart, so a typed level can sit off the chart.
            int lo = level == null ? -64 : level.method_31607();
            int hi = level == null ? 320 : level.method_31600();
            // Empty text or a lone "-" throws and falls into the catch; a valid number also clears
            // free.
            y = class_3532.method_15340(Integer.parseInt(t.trim()), lo, hi);
            free = false;
        } catch (NumberFormatException ignored) {
            // not a number; leave the chart as it was
        }
    }

    @Override
    public boolean method_25400(char c, int modifiers) {
        if (typing == null) {
            return super.method_25400(c, modifiers);
        }
        // Allows digits, and a minus only as the first character, up to 5 characters; e.g. "-64"
        // is accepted, but typing "6-4" drops the minus.
        if ((Character.isDigit(c) || (c == '-' && typing.isEmpty())) && typing.length() < 5) {
            typing += c;
        }
        // Returning true swallows every character while typing, including the rejected ones.
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        if (typing != null) {
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                commitTyping();
            } else if (key == GLFW.GLFW_KEY_ESCAPE) {
                // Escape only abandons typing; returning true keeps it from closing the screen.
                typing = null;
            } else if (key == GLFW.GLFW_KEY_BACKSPACE && !typing.isEmpty()) {
                typing = typing.substring(0, typing.length() - 1);
            }
            return true;
        }
        return super.method_25404(key, scan, modifiers);
    }

    private void done() {
        commitTyping();
        // Y is always sent, even when Free is set, so the receiver also gets the kept level.
        class_2487 data = new class_2487();
        data.method_10582("Kind", "clip");
        data.method_10569("Entity", entityId);
        data.method_10556("Free", free);
        data.method_10569("Y", y);
        KeeperClient.send(data);
        method_25419();
    }

    public void debugSet(int y, boolean free) {
        // Sets the fields as given, without the clamping that the other paths apply.
        this.y = y;
        this.free = free;
    }

    public void debugDone() {
        done();
    }

    @Override
    public void method_25432() {
        super.method_25432();
        // Runs whenever the screen is removed, whether through Done, Cancel or Escape.
        KeeperClient.release();
    }
}
