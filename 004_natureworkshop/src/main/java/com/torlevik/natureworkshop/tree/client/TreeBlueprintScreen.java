/*
 * Shows the sapling's tree styles, sent by the server as a Styles record, on an animated paper
 * sheet, and sends the player's picks back. The constructor and update copy the tree, seed and
 * turn out of that record. Clicks, keys and the debug hooks all change the pick through choose,
 * which normalises the values, stores them and sends a Choose packet. Each frame draws the unroll,
 * the controls, and either the turning plan or the shapes grid, with the style list on top when it
 * is open; every tree drawn is fetched through shapeOf, which asks the server once for each shape
 * it lacks. The listOpen and shapesOpen flags make the pop-ups modal for hover, clicks, scrolling
 * and Escape, while spin, still and dragging share the plan's rotation between tick, drag and
 * draw.
 */
package com.torlevik.natureworkshop.tree.client;

import com.torlevik.natureworkshop.net.NWNetwork;
import com.torlevik.natureworkshop.tree.TreePackets;
import com.torlevik.natureworkshop.tree.TreeShapes;
import com.torlevik.terrariums.client.screen.FittedScreen;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1109;
import net.minecraft.class_1723;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_746;
import net.minecraft.class_7833;
import net.minecraft.class_7923;

import org.lwjgl.glfw.GLFW;

/**
 * The tree blueprint: a sheet of graph paper that unrolls between two wooden rollers. It shows the
 * style, facing and shape chosen for a sapling, draws the resulting tree, and lets the player grow it.
 */
public class TreeBlueprintScreen extends FittedScreen {

    private static final int PAPER = -726318;
    private static final int PAPER_SHADE = -1648458;
    private static final int PAPER_EDGE = -3558262;
    private static final int GRID = 576688072;
    private static final int GRID_BOLD = 1080004552;
    private static final int INK = -14204806;
    private static final int INK_SOFT = -10521704;
    private static final int WOOD = -6657478;
    private static final int WOOD_DARK = -10601442;
    private static final int WOOD_LIGHT = -4158894;
    private static final int KNOB = -8761818;
    private static final int RED = -5752278;
    private static final int GREEN = -12682698;
    /**
     * PX0..PY1 bound the sheet in drawPaper, LX0..LX1 the left control column, and DX0..DY1 the
     * dashed plan frame that also catches drags and zoom.
     */
    private static final int PX0 = 18;
    private static final int PX1 = 322;
    private static final int PY0 = 13;
    private static final int PY1 = 222;
    private static final int LX0 = 26;
    private static final int LX1 = 124;
    private static final int DX0 = 132;
    private static final int DX1 = 314;
    private static final int DY0 = 46;
    private static final int DY1 = 212;
    private static final int BOX_Y0 = 58;
    private static final int BOX_Y1 = 76;
    private static final int LIST_X1 = 222;
    private static final int ROW = 44;
    private static final int LIST_Y1 = 216;
    private static final int FACING_Y = 94;
    private static final int SHAPE_Y = 128;
    private static final int STATUS_Y = 152;
    private static final int GROW_Y = 166;
    private static final int DONE_Y = 190;
    private static final int GRID_X0 = 128;
    private static final int GRID_X1 = 318;
    private static final int GRID_Y0 = 44;
    private static final int GRID_Y1 = 214;
    private static final int CELL = 44;
    private static final int COLS = 4;
    /**
     * The shapes grid offers shape indices 0 to 23, in COLS columns of CELL-sized cells: six rows
     * in all.
     */
    private static final int SHAPES_SHOWN = 24;
    private static final float TILT = 14.0F;
    /**
     * The number of ticks the unroll takes: draw maps age / UNROLL onto 0..1, and clicked ignores
     * presses until age reaches it.
     */
    private static final float UNROLL = 12.0F;

    private TreePackets.Styles styles;
    private class_2960 tree;
    /**
     * A zero-based shape index that is shown as seed + 1. choose stops it at zero, but it has no
     * upper bound, so the arrow keys can step past the 24 shapes the grid offers.
     */
    private long seed;
    /**
     * The facing in quarter turns, kept in 0..3 by choose.
     */
    private int turn;
    /**
     * The plan's yaw in degrees. The tick adds 0.8 to it and dragging adds 1.5 per pixel, and it
     * is never wrapped.
     */
    private float spin = 30.0f;
    private float zoom = 1.0f;
    /**
     * The number of ticks left before the plan spins on its own again after a drag.
     */
    private int still;
    private boolean dragging;
    private boolean listOpen;
    private boolean shapesOpen;
    private boolean rustled;
    private int listScroll;
    private int shapeScroll;
    /**
     * Keys of the form "tree#seed" that have already been requested, so that a shape still missing
     * from the cache is asked for only once while this screen is open.
     */
    private final Set<String> asked = new HashSet<>();

    TreeBlueprintScreen(TreePackets.Styles styles) {
        super(class_2561.method_43471("screen.natureworkshop.tree_blueprint"), 340, 236, "tree_blueprint");
        update(styles);
        // Open facing the way you are looking, so the tree you placed is the tree on the sheet.
        class_746 self = class_310.method_1551().field_1724;
        // Example: a player yaw of 90 gives a spin of 90, and a yaw of 0 gives 180.
        if (self != null) spin = 180f - self.method_36454();
    }

    /**
     * Replaces the styles record and resets the shown pick from it, which throws away any choice
     * made locally that the record does not reflect.
     */
    void update(TreePackets.Styles styles) {
        this.styles = styles;
        this.tree = styles.tree();
        this.seed = styles.seed();
        this.turn = styles.turn();
    }

    /**
     * The local state changes before the packet goes out, so the next frame shows the pick without
     * waiting for a reply. Example: a seed of -1 from the left arrow at shape 1 stays 0, and a
     * turn of -1 wraps to 3 while 4 wraps to 0.
     */
    private void choose(class_2960 tree, long seed, int turn) {
        this.tree = tree;
        this.seed = Math.max(0L, seed);
        this.turn = Math.floorMod(turn, 4);
        NWNetwork.CHANNEL.sendToServer(new TreePackets.Choose(this.tree, this.seed, this.turn));
    }

    private class_2248 sapling() {
        return class_7923.field_41175.method_10223(styles.sapling());
    }

    /**
     * False when there is no client player, which makes the bone meal cost line appear.
     */
    private boolean creative() {
        class_746 self = class_310.method_1551().field_1724;
        return self != null && self.method_31549().field_7477;
    }

    private String say(String key, Object... args) {
        return class_2561.method_43469("screen.natureworkshop.tree_blueprint." + key, args).getString();
    }

    /** The drawn shape, asking the server for it the first time it is looked at. */
    private TreePackets.TreeShape shapeOf(class_2960 tree, long seed) {
        // Null means the shape is not cached yet. Callers then draw a placeholder or skip the
        // tree, and it shows up on a later frame once the cache holds it.
        TreePackets.TreeShape have = TreeBlueprintClient.cached(tree, seed);
        if (have == null && asked.add(tree + "#" + seed)) {
            NWNetwork.CHANNEL.sendToServer(new TreePackets.WantShape(tree, seed));
        }
        return have;
    }

    /**
     * The list grows by one ROW per style and is capped at LIST_Y1. Example: two styles end at 76
     * + 88 + 4 = 168, while four would end at 256 and are capped at 216.
     */
    private int listBottom() {
        return Math.min(LIST_Y1, BOX_Y1 + styles.trees().size() * ROW + 4);
    }

    /**
     * How far the list overflows its cap. Example: four styles give 256 - 216 = 40 pixels of
     * scroll, and two give 0.
     */
    private int maxListScroll() {
        return Math.max(0, BOX_Y1 + styles.trees().size() * ROW + 4 - LIST_Y1);
    }

    /** Hit boxes and arrow points for one stepper row, so the draw and the click agree. */
    private static int[] stepper(int y, boolean right) {
        // Returns {x0, y0, x1, y1}: a 16-pixel square at the right or the left end of LX0..LX1.
        return right
                ? new int[]{LX1 - 16, y, LX1, y + 16}
                : new int[]{LX0, y, LX0 + 16, y + 16};
    }

    @Override
    protected void draw(class_332 gfx, int mx, int my, float partialTick) {
        // The flag keeps the sound to the first frame drawn rather than to construction.
        if (!rustled) {
            // Play the page sound once, when the sheet first opens.
            rustled = true;
            class_310.method_1551().method_1483().method_4873(class_1109.method_4758(class_3417.field_17481, 0.8f));
        }

        // The sheet unrolls from its middle outwards over the first ticks.
        float t = class_3532.method_15363((age + partialTick) / UNROLL, 0f, 1f);
        // A cubic ease-out, fast at first and slowing at the end. Example: t = 0.5 gives 1 - 0.125
        // = 0.875.
        float eased = 1f - (1f - t) * (1f - t) * (1f - t);
        // Fully open, mid is 117.5 and half is 104.5, which gives top 13 and bottom 222, exactly
        // PY0 and PY1.
        float mid = (PY0 + PY1) / 2f;
        float half = (PY1 - PY0) / 2f * eased;
        int top = Math.round(mid - half);
        int bottom = Math.round(mid + half);

        // At t = 0 top equals bottom, so only the two rollers, touching each other, are drawn.
        if (bottom > top) {
            // Only the unrolled part of the sheet is drawn.
            scissor(gfx, 0, top, W, bottom + 4);
            drawPaper(gfx);
            // The contents appear once the sheet is partly open.
            if (t > 0.35f) {
                drawHeading(gfx);
                drawControls(gfx, mx, my);
                // The plan is skipped while the shapes grid covers its area, which also avoids
                // requesting the plan's shape underneath it.
                if (!shapesOpen) drawPlan(gfx, partialTick);
                if (listOpen) drawList(gfx, mx, my);
                if (shapesOpen) drawShapes(gfx, mx, my);
            }
            gfx.method_44380();
        }

        // The rollers last: the paper tucks under them instead of vanishing into thin air.
        gfx.method_51448().method_22903();
        // Depth 800 sits above the 600 and 700 used by the pop-ups and the trees, so content tucks
        // under the rollers.
        gfx.method_51448().method_46416(0.0F, 0.0F, 800f);
        // A roller is 12 high. The top one spans top - 9 to top + 3 and the bottom one spans
        // bottom - 3 to bottom + 9, so both overlap the edge of the paper.
        roller(gfx, top - 9);
        roller(gfx, bottom - 3);
        gfx.method_51448().method_22909();
    }

    private void drawPaper(class_332 gfx) {
        gfx.method_25294(PX0 + 3, PY0 + 3, PX1 + 3, PY1 + 3, 0x50000000);  // the shadow under the sheet
        gfx.method_25294(PX0, PY0, PX1, PY1, PAPER);
        gfx.method_25296(PX0, PY0, PX1, PY0 + 8, PAPER_SHADE, PAPER);   // shade under the top roller
        gfx.method_25296(PX0, PY1 - 8, PX1, PY1, PAPER, PAPER_SHADE);   // shade above the bottom roller
        // The side edges of the sheet.
        gfx.method_25294(PX0, PY0, PX0 + 1, PY1, PAPER_EDGE);
        gfx.method_25294(PX1 - 1, PY0, PX1, PY1, PAPER_EDGE);
        // The graph paper grid: fine every 8, bold every five squares.
        for (int x = LX0; x < PX1; x += 8) gfx.method_25294(x, PY0 + 2, x + 1, PY1 - 2, (x - PX0) % 40 == 0 ? GRID_BOLD : GRID);
        for (int y = PY0 + 8; y < PY1; y += 8) gfx.method_25294(PX0 + 1, y, PX1 - 1, y + 1, (y - PY0) % 40 == 0 ? GRID_BOLD : GRID);
    }

    private void roller(class_332 gfx, int y) {
        // Each knob adds six more pixels beyond these ends, from x0 - 6 and from x1.
        int x0 = PX0 - 8;
        int x1 = PX1 + 8;
        gfx.method_25294(x0, y, x1, y + 12, WOOD_DARK);                 // the dowel's shadow
        gfx.method_25294(x0 + 1, y + 1, x1 - 1, y + 11, WOOD);
        gfx.method_25294(x0 + 1, y + 2, x1 - 1, y + 4, WOOD_LIGHT);     // the light that rolls along it
        gfx.method_25294(x0 + 1, y + 9, x1 - 1, y + 11, WOOD_DARK);
        for (int x : new int[]{x0 - 6, x1}) {                           // the knobs at the two ends
            gfx.method_25294(x, y - 1, x + 6, y + 13, WOOD_DARK);
            gfx.method_25294(x + 1, y, x + 5, y + 12, KNOB);
            gfx.method_25294(x + 1, y + 1, x + 5, y + 3, WOOD_LIGHT);
        }
    }

    private void drawHeading(class_332 gfx) {
        class_2248 sapling = sapling();
        gfx.method_51427(new class_1799(sapling.method_8389()), PX0 + 8, PY0 + 9);
        text(gfx, field_22785.getString().toUpperCase(java.util.Locale.ROOT), PX0 + 28, PY0 + 8, INK_SOFT);
        String name = sapling.method_9518().getString();
        // Mega saplings show their name wrapped in the "square" text.
        if (styles.mega()) name = say("square", name);
        text(gfx, field_22793.method_27523(name, PX1 - PX0 - 36), PX0 + 28, PY0 + 18, INK);
        gfx.method_25294(LX0, DY0 - 4, PX1 - 8, DY0 - 3, INK_SOFT); // the rule the plan hangs under
    }

    /** A little all-caps sub-head at three-quarter size. */
    private void label(class_332 gfx, String key, int y) {
        label(gfx, key, y, LX0);
    }

    private void label(class_332 gfx, String key, int y, int x) {
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(x, y, 0.0F);
        gfx.method_51448().method_22905(0.75f, 0.75f, 1.0F);
        gfx.method_51433(field_22793, say(key).toUpperCase(java.util.Locale.ROOT), 0, 0, INK_SOFT, false);
        gfx.method_51448().method_22909();
    }

    private void drawControls(class_332 gfx, int mx, int my) {
        // While either pop-up is open, the controls are drawn with no hover highlight, matching
        // clicked, which sends every press to the open pop-up first.
        boolean list = listOpen || shapesOpen;

        label(gfx, "style", 49);
        dropBox(gfx, mx, my, BOX_Y0, TreeShapes.name(tree), listOpen, !list);

        label(gfx, "facing", 85);
        stepperRow(gfx, mx, my, FACING_Y, say("facing_" + turn), !list);
        needle(gfx, LX0 + 26, FACING_Y + 8, turn);

        label(gfx, "shape_label", 119);
        dropBox(gfx, mx, my, SHAPE_Y, say("shape_n", seed + 1), shapesOpen, !list);
        // A count of zero shows the green "fits" line and a positive count shows the red blocked
        // count. A negative count draws no status line at all.
        int hits = TreeBlueprintClient.ghostHits(tree, seed);
        if (hits == 0) leftFitted(gfx, say("fits"), LX0, STATUS_Y, LX1 - LX0, GREEN);
        else if (hits > 0) leftFitted(gfx, say("blocked", hits), LX0, STATUS_Y, LX1 - LX0, RED);

        boolean hotGrow = !list && in(mx, my, LX0, GROW_Y, LX1, GROW_Y + 18);
        boolean hotDone = !list && in(mx, my, LX0, DONE_Y, LX1, DONE_Y + 18);
        // The highlight colour is used only while the button is hovered.
        stamp(gfx, LX0, GROW_Y, LX1, GROW_Y + 18, hotGrow ? 0xFF2E6A2A : GREEN,
                say("grow"));
        if (!creative()) { // outside creative, growing costs bone meal
            gfx.method_51448().method_22903();
            // Translating to the centre before scaling, then offsetting by half the unscaled
            // width, leaves the 0.6-scale text centred under the button.
            gfx.method_51448().method_46416((LX0 + LX1) / 2f, GROW_Y + 19.5f, 0.0F);
            gfx.method_51448().method_22905(0.6f, 0.6f, 1.0F);
            String cost = say("bone_meal");
            gfx.method_51433(field_22793, cost, -field_22793.method_1727(cost) / 2, 0, INK_SOFT, false);
            gfx.method_51448().method_22909();
        }
        stamp(gfx, LX0, DONE_Y, LX1, DONE_Y + 18, hotDone ? INK : INK_SOFT, say("done"));
    }

    /** A drop-down box showing the current value, with a caret that flips while it is open. */
    private void dropBox(class_332 gfx, int mx, int my, int y, String value, boolean open, boolean live) {
        boolean hot = live && in(mx, my, LX0, y, LX1, y + 18);
        // The border goes dark while the box is hovered or open, and stays soft otherwise.
        inkBox(gfx, LX0, y, LX1, y + 18, hot ? INK : open ? INK : INK_SOFT);
        leftFitted(gfx, value, LX0 + 4, y + 5, LX1 - LX0 - 18, INK);
        caret(gfx, LX1 - 9, y + 7, open, hot ? RED : INK);
    }

    private void drawShapes(class_332 gfx, int mx, int my) {
        // The shapes grid takes the place of the plan while it is open.
        gfx.method_51448().method_22903();
        // The frame is lifted to depth 600, and the lift is undone before the cells are drawn,
        // each cell lifting its own frame.
        gfx.method_51448().method_46416(0.0F, 0.0F, 600f);
        gfx.method_25294(GRID_X0 + 3, GRID_Y0 + 3, GRID_X1 + 3, GRID_Y1 + 3, 0x40000000);
        gfx.method_25294(GRID_X0, GRID_Y0, GRID_X1, GRID_Y1, PAPER);
        inkBox(gfx, GRID_X0, GRID_Y0, GRID_X1, GRID_Y1, INK);
        label(gfx, "shapes", GRID_Y0 + 4, GRID_X0 + 5);
        gfx.method_51448().method_22909();
        int top = GRID_Y0 + 14;
        int left = GRID_X0 + 7;
        scissor(gfx, GRID_X0 + 1, top, GRID_X1 - 1, GRID_Y1 - 1);
        for (int i = 0; i < SHAPES_SHOWN; i++) {
            int x = left + (i % COLS) * CELL;
            int y = top + (i / COLS) * CELL - shapeScroll;
            // Cells that are entirely scrolled out of view are skipped, and so are their shape
            // requests. Only visible cells ask the server for a shape.
            if (y + CELL < top || y > GRID_Y1) continue;
            boolean chosen = i == seed;
            // The hover box is clipped to the visible part of a cell, so a half-hidden cell reacts
            // only to its shown strip.
            boolean hot = in(mx, my, x, Math.max(y, top), x + CELL, Math.min(y + CELL, GRID_Y1));
            gfx.method_51448().method_22903();
            gfx.method_51448().method_46416(0.0F, 0.0F, 600f);
            if (hot) gfx.method_25294(x + 1, y + 1, x + CELL - 1, y + CELL - 1, 0x18274070);
            inkBox(gfx, x + 1, y + 1, x + CELL - 1, y + CELL - 1, chosen ? INK : GRID_BOLD);
            if (chosen) inkBox(gfx, x + 2, y + 2, x + CELL - 2, y + CELL - 2, INK);
            text(gfx, Integer.toString(i + 1), x + 4, y + 4, chosen ? RED : INK_SOFT);
            gfx.method_51448().method_22909();
            // The thumbnails use the current turn, so they face the same way as the plan.
            TreePackets.TreeShape shape = shapeOf(tree, i);
            if (shape != null) drawTree(gfx, shape, x + 3, y + 3, x + CELL - 3, y + CELL - 3, 35f, turn, 1f, 700f, false);
        }
        gfx.method_44380();
    }

    private int maxShapeScroll() {
        // Rows are rounded up: (24 + 3) / 4 = 6 rows of 44, which is 264 pixels.
        int rows = (SHAPES_SHOWN + COLS - 1) / COLS;
        // The visible height is 170 - 16 = 154, so the scroll runs from 0 to 110.
        return Math.max(0, rows * CELL - (GRID_Y1 - GRID_Y0 - 16));
    }

    /** A stepper row shows a bare arrow at each end and nothing but the value between them. */
    private void stepperRow(class_332 gfx, int mx, int my, int y, String value, boolean live) {
        for (boolean right : new boolean[]{false, true}) {
            int[] b = stepper(y, right);
            boolean hot = live && in(mx, my, b[0], b[1], b[2], b[3]);
            inkBox(gfx, b[0], b[1], b[2], b[3], hot ? INK : INK_SOFT);
            inkArrow(gfx, b, right, hot ? RED : INK);
        }
        // The value gets 48 pixels of room and is centred 6 pixels right of the column's middle,
        // which leaves space for the two 16-pixel arrows and the needle at LX0 + 26.
        fitted(gfx, value, (LX0 + LX1) / 2f + 6, y + 8.5f, LX1 - LX0 - 50, INK);
    }

    private void inkBox(class_332 gfx, int x0, int y0, int x1, int y1, int c) {
        gfx.method_25294(x0, y0, x1, y0 + 1, c);
        gfx.method_25294(x0, y1 - 1, x1, y1, c);
        gfx.method_25294(x0, y0, x0 + 1, y1, c);
        gfx.method_25294(x1 - 1, y0, x1, y1, c);
    }

    /** A button that reads as a stamp: fitted caps in an ink box with two faint inner rules. */
    private void stamp(class_332 gfx, int x0, int y0, int x1, int y1, int c, String word) {
        inkBox(gfx, x0, y0, x1, y1, c);
        // Masking with 0x80FFFFFF keeps the colour and leaves alpha at 0x80 when its top bit was
        // set, and at 0 otherwise. Opaque ink therefore gives half-strength rules.
        gfx.method_25294(x0 + 2, y0 + 2, x1 - 2, y0 + 3, c & 0x80FFFFFF);
        gfx.method_25294(x0 + 2, y1 - 3, x1 - 2, y1 - 2, c & 0x80FFFFFF);
        fitted(gfx, word.toUpperCase(java.util.Locale.ROOT), (x0 + x1) / 2f, (y0 + y1) / 2f + 0.5f,
                x1 - x0 - 6, c);
    }

    private void inkArrow(class_332 gfx, int[] b, boolean right, int c) {
        int cx = (b[0] + b[2]) / 2;
        int cy = (b[1] + b[3]) / 2;
        for (int i = 0; i < 4; i++) { // a small filled triangle pointing left or right
            // The columns are 8, 6, 4 and 2 pixels tall. For right, the tall column is at cx - 2,
            // so the tip points right. For left, the order is mirrored starting at cx + 1.
            int col = right ? cx - 2 + i : cx + 1 - i;
            gfx.method_25294(col, cy - 4 + i, col + 1, cy + 4 - i, c);
        }
    }

    private void caret(class_332 gfx, int x, int y, boolean up, int c) {
        for (int i = 0; i < 4; i++) {
            // The rows are 7, 5, 3 and 1 pixels wide. When open, the widest row is at the bottom,
            // so the caret points up. When closed it points down.
            int row = up ? y + 3 - i : y + i;
            gfx.method_25294(x - 3 + i, row, x + 4 - i, row + 1, c);
        }
    }

    private void needle(class_332 gfx, int cx, int cy, int turn) {
        // The dial is 18 dots, one every 20 degrees, on a 5.5-pixel radius around the needle's
        // centre.
        for (int a = 0; a < 360; a += 20) { // the dial is drawn in dots
            int px = cx + Math.round(5.5f * class_3532.method_15362(a * 0.017453292F));
            int py = cy + Math.round(5.5f * class_3532.method_15374(a * 0.017453292F));
            gfx.method_25294(px, py, px + 1, py + 1, INK_SOFT);
        }
        int[][] dirs = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}}; // one direction per turn
        // turn 0 points up, 1 right, 2 down and 3 left. The & 3 keeps any stray value inside the
        // array.
        int[] d = dirs[turn & 3];
        for (int i = 0; i <= 4; i++) gfx.method_25294(cx + d[0] * i, cy + d[1] * i, cx + d[0] * i + 1, cy + d[1] * i + 1, RED);
        // One ink pixel on the opposite side of the centre forms the needle's tail.
        gfx.method_25294(cx - d[0], cy - d[1], cx - d[0] + 1, cy - d[1] + 1, INK);
    }

    /** Left-aligned text that shrinks to room instead of spilling out of its box. */
    private float leftFitted(class_332 gfx, String s, int x, int y, int room, int color) {
        int width = field_22793.method_1727(s);
        // Text shrinks no further than 0.7. Example: a width of 100 in a room of 80 scales to 0.8
        // and fits. A width of 200 would need 0.4, so it stops at 0.7, and 140 is still too wide,
        // so it is cut below.
        float scale = width <= room ? 1f : Math.max(0.7f, room / (float) width);
        if (width * scale > room) {
            // The text is cut to the unscaled room less the width of "..", then ".." is appended,
            // so the scaled result fits the room.
            s = field_22793.method_27523(s, (int) (room / scale) - field_22793.method_1727("..")) + "..";
            width = field_22793.method_1727(s);
        }
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(x, y + 4 * (1f - scale), 0.0F); // shrink from the text's own middle line
        gfx.method_51448().method_22905(scale, scale, 1.0F);
        gfx.method_51433(field_22793, s, 0, 0, color, false);
        gfx.method_51448().method_22909();
        // Returns the drawn width, which drawList uses to size the underline under the chosen
        // style.
        return width * scale;
    }

    /** The plan: a dashed frame, the style's name, and the chosen shape turning slowly. */
    private void drawPlan(class_332 gfx, float partialTick) {
        // Dashes are 3 pixels drawn and 3 left out, and the last dash is clipped to the frame.
        for (int x = DX0; x < DX1; x += 6) {
            gfx.method_25294(x, DY0, Math.min(x + 3, DX1), DY0 + 1, INK_SOFT);
            gfx.method_25294(x, DY1 - 1, Math.min(x + 3, DX1), DY1, INK_SOFT);
        }
        for (int y = DY0; y < DY1; y += 6) {
            gfx.method_25294(DX0, y, DX0 + 1, Math.min(y + 3, DY1), INK_SOFT);
            gfx.method_25294(DX1 - 1, y, DX1, Math.min(y + 3, DY1), INK_SOFT);
        }
        fitted(gfx, TreeShapes.name(tree), (DX0 + DX1) / 2f, DY0 + 8f, 172, INK);

        TreePackets.TreeShape shape = shapeOf(tree, seed);
        // A null shape means it has not arrived yet. An empty one means the server has nothing to
        // draw for it.
        if (shape == null) {
            centered(gfx, say("drawing"), (DX0 + DX1) / 2, 129, INK_SOFT);
            return;
        }
        if (shape.offsets().length == 0) {
            centered(gfx, say("none"), (DX0 + DX1) / 2, 129, INK_SOFT);
            return;
        }
        // Between ticks the angle advances by partialTick * 0.8, the same 0.8 the tick adds, so
        // the spin looks smooth. It holds still during a drag and the pause after one.
        float angle = spin + (still <= 0 && !dragging ? partialTick * 0.8f : 0f);
        // The tree box starts 14 below the frame's top, leaving room for the style name above it.
        drawTree(gfx, shape, DX0 + 1, DY0 + 14, DX1 - 1, DY1 - 1, angle, turn, zoom, 200f, true);
    }

    private void drawList(class_332 gfx, int mx, int my) {
        int y1 = listBottom();
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(0.0F, 0.0F, 600f);
        gfx.method_25294(LX0 + 3, BOX_Y1 + 3, LIST_X1 + 3, y1 + 3, 0x40000000);
        gfx.method_25294(LX0, BOX_Y1 - 1, LIST_X1, y1, PAPER);
        inkBox(gfx, LX0, BOX_Y1 - 1, LIST_X1, y1, INK);
        // Each row then lifts itself to depth 600, and its thumbnail goes to 700.
        gfx.method_51448().method_22909(); // the rows lift above this, the frame does not
        scissor(gfx, LX0 + 1, BOX_Y1, LIST_X1 - 1, y1 - 1);

        List<class_2960> trees = styles.trees();
        for (int i = 0; i < trees.size(); i++) {
            // Rows start 2 pixels below the box. clicked subtracts the same 2 when it maps a press
            // to a row.
            int y = BOX_Y1 + 2 + i * ROW - listScroll;
            if (y + ROW < BOX_Y1 || y > y1) continue;
            class_2960 id = trees.get(i);
            boolean chosen = id.equals(tree);
            boolean hot = in(mx, my, LX0 + 1, Math.max(y, BOX_Y1), LIST_X1 - 1, Math.min(y + ROW, y1));
            gfx.method_51448().method_22903();
            gfx.method_51448().method_46416(0.0F, 0.0F, 600f);
            if (hot) gfx.method_25294(LX0 + 1, y, LIST_X1 - 1, y + ROW, 0x18274070);
            if (i > 0) gfx.method_25294(LX0 + 4, y, LIST_X1 - 4, y + 1, GRID_BOLD);
            inkBox(gfx, LX0 + 4, y + 2, LX0 + 44, y + ROW - 2, chosen ? INK : INK_SOFT);
            String name = TreeShapes.name(id);
            // The name starts at x 76 and has 222 - 8 - 76 = 138 pixels of room.
            float w = leftFitted(gfx, name, LX0 + 50, y + 18, LIST_X1 - 8 - (LX0 + 50), chosen ? INK : INK_SOFT);
            if (chosen) gfx.method_25294(LX0 + 50, y + 27, LX0 + 50 + Math.round(w), y + 28, INK);
            // List thumbnails always show shape 0 at turn 0, whatever shape is chosen, because
            // picking a new style in clicked starts at shape 0.
            TreePackets.TreeShape shape = shapeOf(id, 0L);
            // A "?" stands in the empty icon box of a style that has no blocks to draw.
            if (shape != null && shape.offsets().length == 0) centered(gfx, "?", LX0 + 24, y + 18, INK_SOFT);
            gfx.method_51448().method_22909();
            // The thumbnail is drawn after the row's lift is undone, since drawTree sets its own
            // depth from z.
            if (shape != null) drawTree(gfx, shape, LX0 + 5, y + 3, LX0 + 43, y + ROW - 3, 35f, 0, 1f, 700f, false);
        }
        gfx.method_44380();
    }

    /**
     * Draw a tree inside the given box, tilted down so you look into its crown and spun by
     * {@code angle} plus a quarter turn per {@code turn}, with a dotted ring on the ground under it.
     */
    private void drawTree(class_332 gfx, TreePackets.TreeShape shape, int x0, int y0, int x1, int y1,
            float angle, int turn, float zoom, float z, boolean compass) {
        int n = shape.offsets().length;
        if (n == 0) return;
        class_2338[] at = new class_2338[n];
        class_2680[] states = new class_2680[n];
        // For a 2x2 mega base the turning point is the corner shared by the four trunk blocks. For
        // a single trunk it is that block's centre.
        float pivot = styles.mega() ? 1f : 0.5f; // the base the shape turns about, in block units
        float reach = 1f;
        int maxY = 0;
        for (int i = 0; i < n; i++) {
            at[i] = TreePackets.TreeShape.unpack(shape.offsets()[i]);
            states[i] = class_2248.method_9531(shape.states()[i]);
            // Both faces of a block are measured and the farther one is kept. Example: x = 2 with
            // a pivot of 0.5 gives max(1.5, 2.5) = 2.5.
            float dx = Math.max(Math.abs(at[i].method_10263() - pivot), Math.abs(at[i].method_10263() + 1 - pivot));
            float dz = Math.max(Math.abs(at[i].method_10260() - pivot), Math.abs(at[i].method_10260() + 1 - pivot));
            reach = Math.max(reach, class_3532.method_15355(dx * dx + dz * dz));
            maxY = Math.max(maxY, at[i].method_10264());
        }
        // Adds one so the top block's own height counts.
        float height = maxY + 1;
        float sin = class_3532.method_15374(0.2443461F); // the map's tilt of 14 degrees

        // Compass tips project to 1.15R away, so the N/E/S/W marks only fit when that fits too.
        float margin = compass ? 1.25f : 1f;
        // The scale fits the ring's width across the box, and the tree's height plus the ring's
        // foreshortened depth down it. The 1.04 factor leaves a little headroom.
        float room = Math.min((x1 - x0 - 8) / (2 * reach * margin),
                (y1 - y0 - 6) / (height * 1.04f + reach * margin * sin));
        // Zoom scales the fitted size, which is never allowed below 0.5 pixels per block.
        float s = Math.max(0.5f, room * zoom);
        int cx = (x0 + x1) / 2;
        // The ground line follows the smaller of the fitted and zoomed scales. Zooming in
        // therefore keeps the fitted ground line and the crown grows upward into the clip, while
        // zooming out lowers the ground to match the smaller ring.
        int groundY = y1 - 3 - Math.round(Math.min(room, s) * reach * margin * sin);

        scissor(gfx, x0, y0, x1, y1);
        float rx = reach * s;
        float ry = rx * sin;
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(0.0F, 0.0F, z - 150f);
        // The ring is drawn every 2 degrees on the plan and every 6 on the thumbnails.
        for (int a = 0; a < 360; a += compass ? 2 : 6) { // the tree's ground ring in dots, not a disc
            int px = cx + Math.round(rx * class_3532.method_15362(a * 0.017453292F));
            int py = groundY + Math.round(ry * class_3532.method_15374(a * 0.017453292F));
            gfx.method_25294(px, py, px + 1, py + 1, INK_SOFT);
        }
        if (compass) {
            String[] letters = {"n", "e", "s", "w"};
            float[][] points = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
            float c = class_3532.method_15362(angle * 0.017453292F);
            float sn = class_3532.method_15374(angle * 0.017453292F);
            for (int i = 0; i < 4; i++) {
                float px = points[i][0] * reach * 1.15f; // a little beyond the widest block
                float pz = points[i][1] * reach * 1.15f;
                // The compass points are rotated by the same angle as the tree, so they stay fixed
                // to the tree's sides as it spins. North is drawn in red.
                float vx = px * c + pz * sn; // the rig spins about Y, so the directions do too
                float vz = -px * sn + pz * c;
                String letter = say("compass_" + letters[i]);
                int lx = cx + Math.round(vx * s);
                // The depth is foreshortened by the tilt's sine, like the ring.
                int ly = groundY + Math.round(vz * s * sin);
                text(gfx, letter, lx - field_22793.method_1727(letter) / 2, ly - 4, i == 0 ? RED : INK_SOFT);
            }
        }
        gfx.method_51448().method_22909();

        class_4587 pose = gfx.method_51448();
        pose.method_22903();
        pose.method_46416(cx, groundY, z);
        // The negative Y scale turns the model's upward Y into screen-up.
        pose.method_22905(s, -s, s);
        pose.method_22907(class_7833.field_40714.rotationDegrees(TILT));
        // Each quarter turn takes 90 degrees off the spin, so the plan turns along with the facing
        // the player picks.
        pose.method_22907(class_7833.field_40716.rotationDegrees(angle - 90f * turn)); // pivot about the model centre
        pose.method_46416(-pivot, 0f, -pivot);                                         // that is exactly where it grows
        class_308.method_24211();
        class_4588 out = gfx.method_51450().getBuffer(class_1921.method_23578(class_1723.field_21668));
        TreeMesh.drawPlain(shape, pose, out, at, states, 15728880);
        gfx.method_51452();
        pose.method_22909();
        gfx.method_44380();
    }

    @Override
    protected boolean clicked(double mx, double my, int button) {
        // Presses during the unroll are swallowed rather than passed on.
        if (age < UNROLL) return true; // no clicks while the sheet is still unrolling
        if (listOpen) {
            int y1 = listBottom();
            if (in(mx, my, LX0, BOX_Y1, LIST_X1, y1)) {
                // Example: with no scroll, a press at my = 130 gives (130 - 76 - 2) / 44 = 1.18,
                // which is row 1.
                int i = (int) Math.floor((my - BOX_Y1 - 2 + listScroll) / (double) ROW);
                if (i >= 0 && i < styles.trees().size()) {
                    class_2960 id = styles.trees().get(i);
                    // A newly chosen style always starts at shape 0 and keeps the turn. Picking
                    // the style already shown sends nothing.
                    if (!id.equals(tree)) choose(id, 0L, turn);
                }
            }
            listOpen = false; // any click folds the menu, chosen or not
            return true;
        }
        if (shapesOpen) {
            int top = GRID_Y0 + 14;
            int left = GRID_X0 + 7;
            if (in(mx, my, left, top, left + COLS * CELL, GRID_Y1)) {
                int col = (int) Math.floor((mx - left) / (double) CELL);
                int row = (int) Math.floor((my - top + shapeScroll) / (double) CELL);
                int i = row * COLS + col;
                // Presses past the 24th cell or on the chosen cell close the grid without sending
                // anything.
                if (col >= 0 && col < COLS && i >= 0 && i < SHAPES_SHOWN && i != seed) {
                    choose(tree, i, turn);
                }
            }
            shapesOpen = false;
            return true;
        }
        if (in(mx, my, LX0, BOX_Y0, LX1, BOX_Y0 + 18)) {
            listOpen = true;
            listScroll = 0;
            return true;
        }
        if (in(mx, my, LX0, SHAPE_Y, LX1, SHAPE_Y + 18)) {
            shapesOpen = true;
            // Opens the grid with the chosen row one row below the top. Example: seed 10 is in row
            // 2, giving 88 - 44 = 44, clamped to 0..110.
            shapeScroll = class_3532.method_15340((int) (seed / COLS) * CELL - CELL, 0, maxShapeScroll());
            return true;
        }
        // Each stepper end turns the facing by one quarter: the left end by -1 and the right end
        // by +1.
        for (int row : new int[]{FACING_Y}) {
            for (boolean right : new boolean[]{false, true}) {
                int[] b = stepper(row, right);
                if (!in(mx, my, b[0], b[1], b[2], b[3])) continue;
                if (row == FACING_Y) {
                    choose(tree, seed, turn + (right ? 1 : -1));
                } else {
                    choose(tree, seed + (right ? 1 : -1), turn);
                }
                return true;
            }
        }
        if (in(mx, my, LX0, GROW_Y, LX1, GROW_Y + 18)) {
            // Asks the server to grow the tree and closes the screen without waiting for an
            // answer.
            NWNetwork.CHANNEL.sendToServer(new TreePackets.Grow());
            method_25419();
            return true;
        }
        if (in(mx, my, LX0, DONE_Y, LX1, DONE_Y + 18)) {
            method_25419();
            return true;
        }
        // A press inside the plan frame starts a drag. Nothing else happens until dragged and
        // released.
        if (in(mx, my, DX0, DY0, DX1, DY1)) {
            dragging = true;
            return true;
        }
        return false;
    }

    @Override
    protected boolean dragged(double mx, double my, double dx, double dy) {
        if (!dragging) return false;
        // Each pixel of horizontal drag turns the plan 1.5 degrees, and every move restarts the
        // 60-tick pause before the automatic spin resumes.
        spin += (float) dx * 1.5f;
        still = 60;
        return true;
    }

    @Override
    protected void released() {
        dragging = false;
    }

    @Override
    public boolean method_25401(double sx, double sy, double dy) {
        double mx = bx(sx);
        double my = by(sy);
        if (listOpen) {
            listScroll = class_3532.method_15340(listScroll - (int) (dy * 17), 0, maxListScroll());
        } else if (shapesOpen) {
            shapeScroll = class_3532.method_15340(shapeScroll - (int) (dy * 22), 0, maxShapeScroll());
        } else if (in(mx, my, DX0, DY0, DX1, DY1)) {
            // Each notch zooms by a factor of 1.15 in or out, clamped to 0.4..2.5. Example: five
            // notches in from 1.0 give about 2.01.
            zoom = (float) class_3532.method_15350(zoom * (dy > 0 ? 1.15 : 1 / 1.15), 0.4, 2.5);
        }
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        // Escape only closes an open pop-up. Otherwise it falls through to the base class.
        if (key == GLFW.GLFW_KEY_ESCAPE && (listOpen || shapesOpen)) {
            listOpen = shapesOpen = false;
            return true;
        }
        if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT) {
            // Steps the shape index. At shape 1 the left arrow stays put because choose clamps at
            // zero, and the right arrow has no upper limit.
            choose(tree, seed + (key == GLFW.GLFW_KEY_RIGHT ? 1 : -1), turn);
            return true;
        }
        // R turns the tree a quarter; Shift+R turns it back.
        if (key == GLFW.GLFW_KEY_R) {
            choose(tree, seed, turn + ((modifiers & GLFW.GLFW_MOD_SHIFT) != 0 ? -1 : 1));
            return true;
        }
        return super.method_25404(key, scan, modifiers);
    }

    @Override
    protected int gripLight() {
        return WOOD_LIGHT;
    }

    @Override
    protected int gripDark() {
        return WOOD_DARK;
    }

    @Override
    public void method_25393() {
        // Spin advances 0.8 degrees a tick only when the pause has run out and no drag is in
        // progress, matching the interpolation in drawPlan.
        super.method_25393();
        if (still > 0) still--;
        else if (!dragging) spin += 0.8f;
    }

    // --- The test bench: sees the shape the player sees, and acts the way they act ---------

    public String debugState() {
        // Reports the shape number one-based, as the screen shows it, and flags a shape that has
        // not been cached yet.
        return styles.sapling() + (styles.mega() ? " 2x2" : "") + " styles " + styles.trees()
                + " showing " + tree + " shape " + (seed + 1) + " turn " + turn
                + (TreeBlueprintClient.cached(tree, seed) == null ? " (not drawn yet)" : "");
    }

    public void debugPick(String tree, long seed) {
        // Ids that cannot be parsed, or that are not among this sapling's styles, are ignored. The
        // seed still passes through choose's clamp.
        class_2960 id = class_2960.method_12829(tree);
        if (id != null && styles.trees().contains(id)) choose(id, seed, turn);
    }

    /**
     * The turn is wrapped into 0..3 by choose, so any step size is accepted.
     */
    public void debugTurn(int by) {
        choose(tree, seed, turn + by);
    }

    public void debugList(boolean open) {
        // Only sets the flag and leaves listScroll as it was. The click path resets the scroll to
        // 0 when it opens the list.
        listOpen = open;
    }

    public void debugShapes(boolean open) {
        // Unlike the click path, this does not scroll the chosen shape into view.
        shapesOpen = open;
    }

    /** Stands in for the Grow button when {@code grow} is true, and for the Done button otherwise. */
    public void debugChoose(boolean grow) {
        // Acts the same as the Grow and Done presses in clicked, but without their hit tests or
        // the unroll check.
        if (grow) NWNetwork.CHANNEL.sendToServer(new TreePackets.Grow());
        method_25419();
    }
}
