/*
 * Shows a blueprint on a paper scroll where the player picks a tree style, a numbered shape (the
 * seed) and a facing (the turn) for a sapling, and previews the chosen shape as spinning block
 * geometry. The server's picks arrive through update(). Every change the player makes goes through
 * choose(), which normalizes seed and turn and sends a Choose packet. Shapes are fetched lazily by
 * shapeOf(): it asks the server once per tree and seed and returns null until the client cache
 * holds the shape, so the drawing code shows placeholders until then. draw() unrolls the paper and
 * then layers the controls, the plan and one of two overlay menus, and clicked() mirrors that
 * layering so an open menu takes the next click.
 */
package com.torlevik.natureworkshop.tree.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.torlevik.natureworkshop.tree.TreePackets;
import com.torlevik.natureworkshop.tree.TreeShapes;
import com.torlevik.terrariums.client.render.TankPreview;
import com.torlevik.terrariums.client.screen.FittedScreen;
import com.torlevik.terrariums.client.screen.Gfx;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The age, W, scissor, in, text, fitted and centered helpers used throughout come from
 * FittedScreen, sized here to a 340 by 236 GUI box.
 */
public class TreeBlueprintScreen extends FittedScreen {

    // ——— the paper: an ink-on-paper palette.
    private static final int PAPER = 0xFFF4EAD2;
    private static final int PAPER_SHADE = 0xFFE6D8B6;
    private static final int PAPER_EDGE = 0xFFC9B48A;
    /**
     * The grid colours carry low alpha (0x22 and 0x40), so the rules tint the paper rather than
     * cover it.
     */
    private static final int GRID = 0x225F8FC8;
    private static final int GRID_BOLD = 0x405F8FC8;
    private static final int INK = 0xFF27407A;
    private static final int INK_SOFT = 0xFF5F7398;
    private static final int WOOD = 0xFF9A6A3A;
    private static final int WOOD_DARK = 0xFF5E3C1E;
    private static final int WOOD_LIGHT = 0xFFC08A52;
    private static final int KNOB = 0xFF7A4E26;
    private static final int RED = 0xFFA83A2A;
    private static final int GREEN = 0xFF3E7A36;

    // ——— list-panel and menu layout (GUI pixels).
    private static final int PX0 = 18, PX1 = 322, PY0 = 13, PY1 = 222;
    /**
     * LX0 to LX1 is the 98 px control column, and DX0 to DX1 is the drawing board to its right.
     */
    private static final int LX0 = 26, LX1 = 124, DX0 = 132, DX1 = 314;
    private static final int DY0 = 46, DY1 = 212;
    private static final int BOX_Y0 = 58, BOX_Y1 = 76;
    /**
     * The style dropdown reaches past the control column to LIST_X1, over the board.
     */
    private static final int LIST_X1 = 222;
    /**
     * Each style row is 44 px tall; the dropdown never extends below LIST_Y1, and rows past it are
     * reached by scrolling.
     */
    private static final int ROW = 44, LIST_Y1 = 216;
    private static final int FACING_Y = 94, SHAPE_Y = 128, STATUS_Y = 152, GROW_Y = 166, DONE_Y = 190;
    // ——— shape-browser geometry: a panel laid over the drawing area
    private static final int GRID_X0 = 128, GRID_X1 = 318;
    private static final int GRID_Y0 = 44, GRID_Y1 = 214;
    /**
     * The picker always offers 24 seeds, 0 to 23, four to a row, so 6 rows of 44 px are taller
     * than the panel.
     */
    private static final int CELL = 44, COLS = 4, SHAPES_SHOWN = 24;
    // ——— the scene: camera tilt in degrees and unroll time in ticks.
    private static final float TILT = 14f;
    /**
     * UNROLL also gates input: clicked() swallows every click until this many ticks have passed.
     */
    private static final float UNROLL = 12f;

    private TreePackets.Styles styles;
    /**
     * The tree, seed and turn are the local picks; seed is a 0-based shape index shown as seed +
     * 1, and turn is a count of quarter turns kept in 0 to 3.
     */
    private Identifier tree;
    private long seed;
    private int turn;
    /**
     * The preview angle in degrees, advanced by tick() and by dragging.
     */
    private float spin = 30f;
    /**
     * The plan's zoom multiplier, clamped to 0.4 to 2.5 by scrolling.
     */
    private float zoom = 1f;
    /**
     * A tick countdown set after a drag; auto-spin resumes only once it reaches 0.
     */
    private int still;
    private boolean dragging;
    private boolean listOpen, shapesOpen, rustled;
    private int listScroll, shapeScroll;
    /**
     * The tree#seed keys already requested from the server, so each request goes out at most once
     * per screen instance.
     */
    private final Set<String> asked = new HashSet<>();

    TreeBlueprintScreen(TreePackets.Styles styles) {
        super(Component.translatable("screen.natureworkshop.tree_blueprint"),
                340, 236, "tree_blueprint");
        update(styles);
        LocalPlayer player = Minecraft.getInstance().player;
        // The starting angle follows the player's yaw; with no player it stays at 30.
        if (player != null) spin = 180f - player.getYRot();
    }

    /** Takes the server's current styles and the chosen tree, shape and facing. */
    void update(TreePackets.Styles styles) {
        // Sends nothing back, unlike choose(), and also replaces the style list that both menus
        // read from.
        this.styles = styles;
        this.tree = styles.tree();
        this.seed = styles.seed();
        this.turn = styles.turn();
    }

    private void choose(Identifier tree, long seed, int turn) {
        this.tree = tree;
        // Normalizes before sending: a negative seed becomes 0 and turn wraps, e.g. -1 becomes 3
        // and 4 becomes 0, so steppers and keys can step past either end. There is no upper clamp
        // on seed here.
        this.seed = Math.max(0, seed);
        this.turn = Math.floorMod(turn, 4);
        // The local fields change immediately, before any reply, so the next frame already draws
        // the new pick.
        ClientPacketDistributor.sendToServer(new TreePackets.Choose(this.tree, this.seed, this.turn));
    }

    private Block sapling() {
        // The sapling is looked up in the block registry by the id the server sent in styles.
        return BuiltInRegistries.BLOCK.getValue(styles.sapling());
    }

    private boolean creative() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.getAbilities().instabuild;
    }

    private String say(String key, Object... args) {
        // Every text key is prefixed with the screen's translation namespace.
        return Component.translatable("screen.natureworkshop.tree_blueprint." + key, args).getString();
    }

    private TreePackets.TreeShape shapeOf(Identifier tree, long seed) {
        var shape = TreeBlueprintClient.cached(tree, seed);
        String key = tree + "#" + seed;
        // This runs every frame for every visible preview, so the set turns repeated misses into a
        // single WantShape. If no answer arrives the shape stays null and is not requested again.
        if (shape == null && asked.add(key)) {
            ClientPacketDistributor.sendToServer(new TreePackets.WantShape(tree, seed));
        }
        return shape;
    }

    // ——— layout geometry ———

    /** Where the style dropdown's submenu panel bottoms out, capped near the bottom of the paper. */
    private int listBottom() {
        // Example: 3 styles end at 76 + 132 + 4 = 212, which fits under 216; 4 styles would need
        // 256 and are capped at 216.
        return Math.min(LIST_Y1, BOX_Y1 + styles.trees().size() * ROW + 4);
    }

    private int maxListScroll() {
        // The same overflow as listBottom(); for 4 styles it allows 256 - 216 = 40 px of scroll.
        return Math.max(0, BOX_Y1 + styles.trees().size() * ROW + 4 - LIST_Y1);
    }

    private static int[] stepper(int y, boolean right) { // the left or right stepper's hotspot
        // Returns {x0, y0, x1, y1} for a 16 px square at either edge of the control column;
        // drawing and hit testing both use it, so they agree.
        return right ? new int[]{LX1 - 16, y, LX1, y + 16} : new int[]{LX0, y, LX0 + 16, y + 16};
    }

    @Override
    protected void draw(Gfx gfx, int mx, int my, float partialTick) {
        if (!rustled) { // the page rustles open once, on the first frame
            rustled = true;
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 0.8f));
        }
        // t runs 0 to 1 over 12 ticks, and eased is a cubic ease-out; at t = 0.5 it gives 1 -
        // 0.125 = 0.875, so the sheet opens fast and then slows.
        float t = Mth.clamp((age + partialTick) / UNROLL, 0f, 1f);
        float eased = 1 - (1 - t) * (1 - t) * (1 - t);
        // half grows from 0 to 104.5 around the midpoint 117.5.
        float mid = (PY0 + PY1) / 2f, half = (PY1 - PY0) / 2f * eased;
        int top = Math.round(mid - half), bottom = Math.round(mid + half);
        // On the first frame half is 0 and both ends round to 118, so only the rollers show.
        if (bottom > top) {
            scissor(gfx, 0, top, W, bottom + 4); // panel edges themselves unroll
            drawPaper(gfx);
            if (t > 0.35f) { // the content appears once the sheet is mostly open
                drawHeading(gfx);
                drawControls(gfx, mx, my);
                // The plan is skipped while the shape picker covers the board.
                if (!shapesOpen) drawPlan(gfx, partialTick);
                if (listOpen) drawList(gfx, mx, my);
                if (shapesOpen) drawShapes(gfx, mx, my);
            }
            gfx.disableScissor();
        }
        gfx.pose().pushPose(); // the rollers stay outside the clip: rolled paper, not vanishing paper
        gfx.pose().translate(0, 0, 800);
        // Each 12 px roller straddles an edge: the top one spans top - 9 to top + 3, and the
        // bottom one spans bottom - 3 to bottom + 9.
        roller(gfx, top - 9);
        roller(gfx, bottom - 3);
        gfx.pose().popPose();
    }

    private void drawPaper(Gfx gfx) {
        gfx.fill(PX0 + 3, PY0 + 3, PX1 + 3, PY1 + 3, 0x50000000); // the sheet's shadow
        gfx.fill(PX0, PY0, PX1, PY1, PAPER);
        gfx.fillGradient(PX0, PY0, PX1, PY0 + 8, PAPER_SHADE, PAPER); // toned top and bottom edges
        gfx.fillGradient(PX0, PY1 - 8, PX1, PY1, PAPER, PAPER_SHADE);
        gfx.fill(PX0, PY0, PX0 + 1, PY1, PAPER_EDGE);
        gfx.fill(PX1 - 1, PY0, PX1, PY1, PAPER_EDGE);
        // Vertical rules fall every 8 px from x = 26 and are bold where x - 18 is a multiple of
        // 40, e.g. at x = 58 and 98.
        for (int x = LX0; x < PX1; x += 8)  // graph paper under the drawing
            gfx.fill(x, PY0 + 2, x + 1, PY1 - 2, (x - PX0) % 40 == 0 ? GRID_BOLD : GRID);
        // Horizontal rules start at y = 21 and are bold where y - 13 is a multiple of 40, e.g. at
        // y = 53.
        for (int y = PY0 + 8; y < PY1; y += 8)
            gfx.fill(PX0 + 1, y, PX1 - 1, y + 1, (y - PY0) % 40 == 0 ? GRID_BOLD : GRID);
    }

    private void roller(Gfx gfx, int y) {
        // The dowel overhangs the sheet by 8 px on each side, and the 6 px knobs sit beyond that.
        int x0 = PX0 - 8, x1 = PX1 + 8;
        gfx.fill(x0, y, x1, y + 12, WOOD_DARK); // the dowel
        gfx.fill(x0 + 1, y + 1, x1 - 1, y + 11, WOOD);
        gfx.fill(x0 + 1, y + 2, x1 - 1, y + 4, WOOD_LIGHT);
        gfx.fill(x0 + 1, y + 9, x1 - 1, y + 11, WOOD_DARK);
        for (int x : new int[]{x0 - 6, x1}) { // the knobs at each end
            gfx.fill(x, y - 1, x + 6, y + 13, WOOD_DARK);
            gfx.fill(x + 1, y, x + 5, y + 12, KNOB);
            gfx.fill(x + 1, y + 1, x + 5, y + 3, WOOD_LIGHT);
        }
    }

    private void drawHeading(Gfx gfx) {
        var sapling = sapling();
        // the sapling's item icon beside the title
        gfx.raw().item(new ItemStack(sapling.asItem()), LX0, PY0 + 9);
        text(gfx, title.getString().toUpperCase(Locale.ROOT), LX0 + 20, PY0 + 8, INK_SOFT);
        String name = sapling.getName().getString();
        // Mega styles grow from a 2x2 square of saplings, so the name is wrapped in the "square"
        // phrase.
        if (styles.mega()) name = say("square", name);
        // The name is cut to 268 px, the span from the icon's right to the board's right edge.
        text(gfx, font.plainSubstrByWidth(name, DX1 - LX0 - 20), LX0 + 20, PY0 + 18, INK);
        gfx.fill(LX0, BOX_Y0 - 16, DX1, BOX_Y0 - 15, INK_SOFT); // a ruling under the heading
    }

    private void label(Gfx gfx, String key, int y) {
        label(gfx, key, y, LX0);
    }

    private void label(Gfx gfx, String key, int y, int x) {
        gfx.pose().pushPose(); // drafters' letterpress: small caps sized to the controls
        // The translation comes before the scale, so x and y stay in GUI pixels while the glyphs
        // shrink to 0.75.
        gfx.pose().translate(x, y, 0);
        gfx.pose().scale(0.75f, 0.75f, 1f);
        gfx.drawString(font, say(key).toUpperCase(Locale.ROOT), 0, 0, INK_SOFT, false);
        gfx.pose().popPose();
    }

    private void drawControls(Gfx gfx, int mx, int my) {
        // While either menu is open, the base controls draw without hover highlights, matching
        // clicked(), where the open menu takes the click.
        boolean list = listOpen || shapesOpen;
        // the base layer: drawing-instrument controls, every one an inked button box
        label(gfx, "style", BOX_Y0 - 9);
        dropBox(gfx, mx, my, BOX_Y0, TreeShapes.name(tree), listOpen, !list);

        label(gfx, "facing", FACING_Y - 9);
        stepperRow(gfx, mx, my, FACING_Y, say("facing_" + turn), !list);
        needle(gfx, LX0 + 26, FACING_Y + 8, turn);
        label(gfx, "shape_label", SHAPE_Y - 9);
        // The seed is shown 1-based.
        dropBox(gfx, mx, my, SHAPE_Y, say("shape_n", seed + 1), shapesOpen, !list);
        int hits = TreeBlueprintClient.ghostHits(tree, seed);
        // A hit count of 0 reads as fitting and a positive count as blocked; a negative count
        // draws no status line.
        if (hits == 0) leftFitted(gfx, say("fits"), LX0, STATUS_Y, LX1 - LX0, GREEN);
        else if (hits > 0) leftFitted(gfx, say("blocked", hits), LX0, STATUS_Y, LX1 - LX0, RED);

        boolean hotGrow = !list && in(mx, my, LX0, GROW_Y, LX1, GROW_Y + 18);
        boolean hotDone = !list && in(mx, my, LX0, DONE_Y, LX1, DONE_Y + 18);
        stamp(gfx, LX0, GROW_Y, LX1, GROW_Y + 18, hotGrow ? 0xFF2E6A2A : GREEN, say("grow")); // stamped seal
        // The cost line shows only without instabuild, i.e. outside creative.
        if (!creative()) { // the bone meal cost, under the grow stamp
            gfx.pose().pushPose();
            gfx.pose().translate((LX0 + LX1) / 2f, GROW_Y + 19.5f, 0);
            gfx.pose().scale(0.6f, 0.6f, 1f);
            String cost = say("bone_meal");
            // The text is centred around x = 0 in scaled units, so it sits centred under the stamp
            // at 0.6 size.
            gfx.drawString(font, cost, -font.width(cost) / 2, 0, INK_SOFT, false);
            gfx.pose().popPose();
        }
        stamp(gfx, LX0, DONE_Y, LX1, DONE_Y + 18, hotDone ? INK : INK_SOFT, say("done"));
    }

    /** An ink-bordered button box; hovering darkens its border. */
    private void dropBox(Gfx gfx, int mx, int my, int y, String value, boolean open, boolean live) {
        // When live is false the box never hovers; the caret points up while open.
        boolean hot = live && in(mx, my, LX0, y, LX1, y + 18);
        inkBox(gfx, LX0, y, LX1, y + 18, hot || open ? INK : INK_SOFT);
        leftFitted(gfx, value, LX0 + 4, y + 5, LX1 - LX0 - 18, INK);
        caret(gfx, LX1 - 9, y + 7, open, hot ? RED : INK);
    }

    /** The shape picker: numbered frames, each with a small preview of that shape. */
    private void drawShapes(Gfx gfx, int mx, int my) {
        gfx.pose().pushPose();
        // The panel is lifted to z 600 so it covers the controls beneath.
        gfx.pose().translate(0, 0, 600);
        gfx.fill(GRID_X0 + 3, GRID_Y0 + 3, GRID_X1 + 3, GRID_Y1 + 3, 0x40000000);
        gfx.fill(GRID_X0, GRID_Y0, GRID_X1, GRID_Y1, PAPER);
        inkBox(gfx, GRID_X0, GRID_Y0, GRID_X1, GRID_Y1, INK);
        label(gfx, "shapes", DY0 + 2, GRID_X0 + 5); // writ small over the frames' margin
        gfx.pose().popPose();
        // The frames start 14 px below the panel top and 7 px in, and 4 × 44 = 176 px of the 190
        // px width is used.
        int top = GRID_Y0 + 14, left = GRID_X0 + 7; // frames run under the title band
        scissor(gfx, GRID_X0 + 1, top, GRID_X1 - 1, GRID_Y1 - 1);
        for (int i = 0; i < SHAPES_SHOWN; i++) {
            // Example: i = 5 lands in column 1, row 1, at left + 44 and top + 44 - shapeScroll.
            int x = left + (i % COLS) * CELL, y = top + (i / COLS) * CELL - shapeScroll;
            // Cells wholly outside the clip are skipped; partly visible ones are drawn and trimmed
            // by the scissor.
            if (y + CELL < top || y > GRID_Y1) continue;
            // Only a seed in 0 to 23 can match a frame; a seed stepped past 23 by the arrow keys
            // highlights none.
            boolean chosen = i == seed;
            // The hover rectangle is clamped to the visible part, so a clipped-off half of a cell
            // shows no hover.
            boolean hot = in(mx, my, x, Math.max(y, top), x + CELL, Math.min(y + CELL, GRID_Y1));
            gfx.pose().pushPose(); // the frame itself: hover tint, chosen double border
            gfx.pose().translate(0, 0, 600);
            if (hot) gfx.fill(x + 1, y + 1, x + CELL - 1, y + CELL - 1, 0x18274070);
            inkBox(gfx, x + 1, y + 1, x + CELL - 1, y + CELL - 1, chosen ? INK : GRID_BOLD);
            if (chosen) inkBox(gfx, x + 2, y + 2, x + CELL - 2, y + CELL - 2, INK);
            text(gfx, Integer.toString(i + 1), x + 4, y + 4, chosen ? RED : INK_SOFT);
            gfx.pose().popPose();
            // Each visible frame asks for its own shape, so opening the picker can send up to 24
            // requests, once each.
            var shape = shapeOf(tree, i);
            if (shape != null) // a small preview at a fixed angle
                drawTree(gfx, shape, x + 3, y + 3, x + CELL - 3, y + CELL - 3,
                        35f, turn, 1f, 700f, false);
        }
        gfx.disableScissor();
    }

    private int maxShapeScroll() {
        int rows = (SHAPES_SHOWN + COLS - 1) / COLS;
        // 6 rows of 44 = 264 px, minus the 154 px visible, allows 110 px of scroll.
        return Math.max(0, rows * CELL - (GRID_Y1 - GRID_Y0 - 16));
    }

    /** A label flanked by a pair of arrow steppers. */
    private void stepperRow(Gfx gfx, int mx, int my, int y, String value, boolean live) {
        for (boolean right : new boolean[]{false, true}) {
            int[] b = stepper(y, right);
            boolean hot = live && in(mx, my, b[0], b[1], b[2], b[3]);
            inkBox(gfx, b[0], b[1], b[2], b[3], hot ? INK : INK_SOFT);
            inkArrow(gfx, b, right, hot ? RED : INK);
        }
        // The value gets the column width minus 50 px, leaving room for the two steppers and the
        // compass.
        fitted(gfx, value, 81f, y + 8.5f, LX1 - LX0 - 50, INK);
    }

    private void inkBox(Gfx gfx, int x0, int y0, int x1, int y1, int c) {
        // A 1 px outline drawn inside the rectangle, with x1 and y1 exclusive.
        gfx.fill(x0, y0, x1, y0 + 1, c);
        gfx.fill(x0, y1 - 1, x1, y1, c);
        gfx.fill(x0, y0, x0 + 1, y1, c);
        gfx.fill(x1 - 1, y0, x1, y1, c);
    }

    /** A seal: a bordered box with inner rules top and bottom, worded in caps. */
    private void stamp(Gfx gfx, int x0, int y0, int x1, int y1, int c, String word) {
        inkBox(gfx, x0, y0, x1, y1, c);
        // Masking the alpha with 0x80 turns an opaque colour half transparent for the inner rules.
        gfx.fill(x0 + 2, y0 + 2, x1 - 2, y0 + 3, c & 0x80ffffff);
        gfx.fill(x0 + 2, y1 - 3, x1 - 2, y1 - 2, c & 0x80ffffff);
        fitted(gfx, word.toUpperCase(Locale.ROOT), (x0 + x1) / 2f, (y0 + y1) / 2f + .5f, x1 - x0 - 6, c);
    }

    /** A small pixel-art arrowhead pointing right or left. */
    private void inkArrow(Gfx gfx, int[] b, boolean right, int c) {
        int cx = (b[0] + b[2]) / 2, cy = (b[1] + b[3]) / 2;
        // The columns are 8, 6, 4 and 2 px tall; the tallest comes first on the left for a right
        // arrow and on the right for a left arrow.
        for (int i = 0; i < 4; i++) {
            int col = right ? cx - 2 + i : cx + 1 - i;
            gfx.fill(col, cy - 4 + i, col + 1, cy + 4 - i, c);
        }
    }

    private void caret(Gfx gfx, int x, int y, boolean up, int c) {
        // The rows are 7, 5, 3 and 1 px wide; with up set the widest row is at the bottom, so the
        // caret points up.
        for (int i = 0; i < 4; i++) {
            int row = up ? y + 3 - i : y + i;
            gfx.fill(x - 3 + i, row, x + 4 - i, row + 1, c);
        }
    }

    /** The facing compass: a ring of pips with a red needle pointing along the current turn. */
    private void needle(Gfx gfx, int cx, int cy, int turn) {
        // 18 pips on a 5.5 px radius, one every 20 degrees.
        for (int a = 0; a < 360; a += 20) {
            int px = cx + Math.round(5.5f * Mth.cos(a * Mth.DEG_TO_RAD));
            int py = cy + Math.round(5.5f * Mth.sin(a * Mth.DEG_TO_RAD));
            gfx.fill(px, py, px + 1, py + 1, INK_SOFT);
        }
        int[][] dirs = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        // Index 0 points up, matching north; masking with 3 keeps any int turn in range.
        int[] d = dirs[turn & 3];
        for (int i = 0; i <= 4; i++) {
            gfx.fill(cx + d[0] * i, cy + d[1] * i, cx + d[0] * i + 1, cy + d[1] * i + 1, RED);
        }
        // A single ink pixel behind the centre forms the needle's tail.
        gfx.fill(cx - d[0], cy - d[1], cx - d[0] + 1, cy - d[1] + 1, INK);
    }

    /** {@link #fitted} without the centering: shrink to fit, anchored at the left edge. */
    private float leftFitted(Gfx gfx, String s, int x, int y, int room, int color) {
        int width = font.width(s);
        // The scale shrinks to fit but never below 0.7. Example: width 140 with room 98 gives 0.7,
        // and 98 fits.
        float scale = width <= room ? 1f : Math.max(0.7f, room / (float) width);
        // If even 0.7 is too wide, the text is cut and "..." is added. Width 200 gives 140 > 98,
        // so it is trimmed to about 140 unscaled px including the dots.
        if (width * scale > room) {
            s = font.plainSubstrByWidth(s, (int) (room / scale) - font.width("..")) + "..";
            width = font.width(s);
        }
        gfx.pose().pushPose();
        gfx.pose().translate(x, y + 4f * (1f - scale), 0); // grow upward from the baseline
        gfx.pose().scale(scale, scale, 1f);
        gfx.drawString(font, s, 0, 0, color, false);
        gfx.pose().popPose();
        // Returns the drawn width, which drawList uses for the chosen style's underline.
        return width * scale;
    }

    /** The drawing: a dotted board with the chosen shape spinning over the paper. */
    private void drawPlan(Gfx gfx, float partialTick) {
        // The board edges are dashed, 3 px on and 3 px off.
        for (int x = DX0; x < DX1; x += 6) { // dotted board edges
            gfx.fill(x, DY0, Math.min(x + 3, DX1), DY0 + 1, INK_SOFT);
            gfx.fill(x, DY1 - 1, Math.min(x + 3, DX1), DY1, INK_SOFT);
        }
        for (int y = DY0; y < DY1; y += 6) {
            gfx.fill(DX0, y, DX0 + 1, Math.min(y + 3, DY1), INK_SOFT);
            gfx.fill(DX1 - 1, y, DX1, Math.min(y + 3, DY1), INK_SOFT);
        }
        // The style's name across the top of the board.
        fitted(gfx, TreeShapes.name(tree), (DX0 + DX1) / 2f, DY0 + 8f, DX1 - DX0 - 10, INK);
        var shape = shapeOf(tree, seed);
        // A null shape means the server hasn't answered yet, so a placeholder shows; a shape with
        // no blocks shows the "none" text.
        if (shape == null) centered(gfx, say("drawing"), (DX0 + DX1) / 2, (DY0 + DY1) / 2, INK_SOFT);
        else if (shape.offsets().length == 0)
            centered(gfx, say("none"), (DX0 + DX1) / 2, (DY0 + DY1) / 2, INK_SOFT);
        else {
            // When auto-spin is running, the angle is extrapolated by the same 0.8 degrees per
            // tick that tick() adds, so the motion is smooth between ticks.
            float angle = spin + (still <= 0 && !dragging ? partialTick * 0.8f : 0f);
            drawTree(gfx, shape, DX0 + 1, DY0 + 14, DX1 - 1, DY1 - 1, angle, turn, zoom, 200f, true);
        }
    }

    private void drawList(Gfx gfx, int mx, int my) {
        int y1 = listBottom(); // a submenu panel, as a panel should: fills downward
        gfx.pose().pushPose(); // above the drawing
        gfx.pose().translate(0, 0, 600);
        gfx.fill(LX0 + 3, BOX_Y1 + 3, LIST_X1 + 3, y1 + 3, 0x40000000);
        // The panel starts at BOX_Y1 - 1 so it overlaps the dropdown box's bottom border.
        gfx.fill(LX0, BOX_Y1 - 1, LIST_X1, y1, PAPER);
        inkBox(gfx, LX0, BOX_Y1 - 1, LIST_X1, y1, INK);
        gfx.pose().popPose();
        scissor(gfx, LX0 + 1, BOX_Y1, LIST_X1 - 1, y1 - 1);
        List<Identifier> trees = styles.trees();
        for (int i = 0; i < trees.size(); i++) {
            // Example: row 2 with no scroll sits at 76 + 2 + 88 = 166.
            int y = BOX_Y1 + 2 + i * ROW - listScroll;
            if (y + ROW < BOX_Y1 || y > y1) continue;
            Identifier id = trees.get(i);
            boolean chosen = id.equals(tree);
            // Hover is clamped to the clipped panel, as in the shape grid.
            boolean hot = in(mx, my, LX0 + 1, Math.max(y, BOX_Y1), LIST_X1 - 1, Math.min(y + ROW, y1));
            gfx.pose().pushPose();
            gfx.pose().translate(0, 0, 600);
            if (hot) gfx.fill(LX0 + 1, y, LIST_X1 - 1, y + ROW, 0x18274070); // the hovered item
            if (i > 0) gfx.fill(LX0 + 4, y, LIST_X1 - 4, y + 1, GRID_BOLD); // light inter-item rule
            inkBox(gfx, LX0 + 4, y + 2, LX0 + 44, y + ROW - 2, chosen ? INK : INK_SOFT); // preview box
            String name = TreeShapes.name(id);
            float w = leftFitted(gfx, name, LX0 + 50, y + 18,
                    LIST_X1 - 8 - LX0 - 50, chosen ? INK : INK_SOFT); // name, beside the preview
            // The chosen style is underlined to the width leftFitted reported.
            if (chosen) gfx.fill(LX0 + 50, y + 27, LX0 + 50 + Math.round(w), y + 28, INK);
            // Each style previews shape 0, the shape that choosing it selects.
            var shape = shapeOf(id, 0);
            if (shape != null && shape.offsets().length == 0) // an empty shape: a question mark
                centered(gfx, "?", LX0 + 24, y + 18, INK_SOFT);
            gfx.pose().popPose();
            // drawTree sets its own depth (700), so it runs after the pose is popped.
            if (shape != null) // the preview renders at its own depth
                drawTree(gfx, shape, LX0 + 5, y + 3, LX0 + ROW - 1, y + ROW - 3,
                        35f, 0, 1f, 700f, false);
        }
        gfx.disableScissor();
    }

    /** The tree drawn in the box: a ground ring, optional compass letters, then the blocks. */
    private void drawTree(Gfx gfx, TreePackets.TreeShape shape, int x0, int y0, int x1, int y1,
            float angle, int turn, float zoom, float z, boolean compass) {
        int n = shape.offsets().length;
        // An empty shape draws nothing; callers show their own text for that case.
        if (n == 0) return;
        BlockPos[] at = new BlockPos[n];
        BlockState[] states = new BlockState[n];
        // Reach is measured from the sapling's centre (the middle of the square for a 2x2).
        float pivot = styles.mega() ? 1f : .5f, reach = 1f;
        int maxY = 0;
        for (int i = 0; i < n; i++) {
            at[i] = TreePackets.TreeShape.unpack(shape.offsets()[i]);
            states[i] = Block.stateById(shape.states()[i]);
            // Takes the farther of the block's two faces from the pivot. Example: a block at x = 2
            // with pivot 0.5 gives max(1.5, 2.5) = 2.5.
            float dx = Math.max(Math.abs(at[i].getX() - pivot), Math.abs(at[i].getX() + 1 - pivot));
            float dz = Math.max(Math.abs(at[i].getZ() - pivot), Math.abs(at[i].getZ() + 1 - pivot));
            // reach becomes the horizontal radius that covers every block's outer corner.
            reach = Math.max(reach, Mth.sqrt(dx * dx + dz * dz));
            maxY = Math.max(maxY, at[i].getY());
        }
        // Fit the shape's reach and height into the box, leaving room for the tilted ground ring.
        float height = maxY + 1;
        // The sine of the 14 degree tilt (about 0.242) is the vertical squash of the ground
        // ellipse.
        float sin = Mth.sin(14f * Mth.DEG_TO_RAD);
        float margin = compass ? 1.25f : 1f; // the compass ring has room to breathe
        // Chooses the scale at which the ring's diameter fits the width and the height plus the
        // ellipse's lower half fits the box. Example: a 180 × 164 box, reach 3, height 7 and
        // margin 1.25 give min(172 / 7.5, 158 / 8.19), about 19.3.
        float room = Math.min((x1 - x0 - 8) / (2f * reach * margin),
                (y1 - y0 - 6) / (height * 1.04f + reach * margin * sin));
        // Zoom multiplies the fitted scale, with a floor of 0.5.
        float s = Math.max(0.5f, room * zoom);
        int cx = (x0 + x1) / 2;
        // Using min(room, s) keeps the ground line fixed when zooming in past the fit; zooming out
        // lets it sink with the smaller ring.
        int groundY = y1 - 3 - Math.round(Math.min(room, s) * reach * margin * sin);
        scissor(gfx, x0, y0, x1, y1);

        // The ring's radii on screen: rx is reach in pixels, and ry is rx squashed by the tilt.
        float rx = reach * s, ry = rx * sin;
        gfx.pose().pushPose();
        gfx.pose().translate(0, 0, z - 150);
        // The main plan draws 180 dots; the small previews draw 60.
        for (int a = 0; a < 360; a += compass ? 2 : 6) { // the dotted ground ring
            int px = cx + Math.round(rx * Mth.cos(a * Mth.DEG_TO_RAD));
            int py = groundY + Math.round(ry * Mth.sin(a * Mth.DEG_TO_RAD));
            gfx.fill(px, py, px + 1, py + 1, INK_SOFT);
        }
        if (compass) {
            String[] letters = {"n", "e", "s", "w"};
            float[][] points = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}}; // north is -Z in the world
            float c = Mth.cos(angle * Mth.DEG_TO_RAD), sn = Mth.sin(angle * Mth.DEG_TO_RAD);
            for (int i = 0; i < 4; i++) { // four compass bearings that turn with the tree
                // The letters sit at 1.15 × reach, are rotated by the view angle about the
                // vertical, and are squashed by sin like the ring.
                float px = points[i][0] * reach * 1.15f, pz = points[i][1] * reach * 1.15f;
                float vx = px * c + pz * sn, vz = -px * sn + pz * c;
                String letter = say("compass_" + letters[i]);
                int lx = cx + Math.round(vx * s), ly = groundY + Math.round(vz * s * sin);
                // north in red, the rest in soft ink
                text(gfx, letter, lx - font.width(letter) / 2, ly - 4, i == 0 ? RED : INK_SOFT);
            }
        }
        gfx.pose().popPose();

        // The blocks, rendered at full brightness.
        float dx = cx - (x0 + x1) / 2f, dy = groundY - (y0 + y1) / 2f;
        // Each facing turn subtracts 90 degrees, so the model turns within the view. Example:
        // angle 30 at turn 1 gives -60.
        float spin = angle - 90f * turn;
        TankPreview.submit(gfx, x0, y0, x1, y1, (pose, buffers) -> {
            pose.translate(dx, dy, 0);
            // The negative y scale flips screen-down into world-up.
            pose.scale(s, -s, s);
            pose.mulPose(Axis.XP.rotationDegrees(TILT));
            pose.mulPose(Axis.YP.rotationDegrees(spin));
            // Shifts the model so the tilt and spin pivot on the sapling's centre.
            pose.translate(-pivot, 0, -pivot);
            VertexConsumer out = buffers.getBuffer(RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS));
            TreeMesh.drawPlain(shape, pose, out, at, states, 0xF000F0);
        });
        gfx.disableScissor();
    }

    @Override
    protected boolean clicked(double mx, double my, int button) {
        // Until the sheet has unrolled, every click is swallowed.
        if (age < UNROLL) return true;
        // While the dropdown is open it takes every click, inside or outside it.
        if (listOpen) {
            int y1 = listBottom();
            if (in(mx, my, LX0, BOX_Y1, LIST_X1, y1)) {
                // Example: my = 130 with no scroll gives (130 - 78) / 44 = 1.18, so row 1.
                int i = (int) Math.floor((my - BOX_Y1 - 2 + listScroll) / (double) ROW);
                if (i >= 0 && i < styles.trees().size()) {
                    Identifier id = styles.trees().get(i);
                    // Clicking the current style sends nothing.
                    if (!id.equals(tree)) choose(id, 0, turn); // a new style starts at its first shape
                }
            }
            listOpen = false; // a click outside the dropdown only closes it
            return true;
        }
        if (shapesOpen) {
            if (in(mx, my, GRID_X0 + 7, GRID_Y0 + 14, GRID_X0 + 7 + COLS * CELL, GRID_Y1)) {
                int col = (int) Math.floor((mx - GRID_X0 - 7) / (double) CELL);
                // Example: my = 120 with shapeScroll 88 gives (120 - 58 + 88) / 44 = 3.4, so row
                // 3, and col 2 makes i = 14.
                int row = (int) Math.floor((my - GRID_Y0 - 14 + shapeScroll) / (double) CELL);
                int i = row * COLS + col;
                // Clicks in the margin past column 3 or past shape 24 pick nothing, and the
                // current seed is not resent.
                if (col >= 0 && col < COLS && i >= 0 && i < SHAPES_SHOWN && i != seed)
                    choose(tree, i, turn);
            }
            shapesOpen = false; // like the style menu: pick or back out, the window closes
            return true;
        }
        if (in(mx, my, LX0, BOX_Y0, LX1, BOX_Y1)) {
            listOpen = true;
            // Opening the dropdown always starts it scrolled to the top.
            listScroll = 0;
            return true;
        }
        if (in(mx, my, LX0, SHAPE_Y, LX1, SHAPE_Y + 18)) {
            shapesOpen = true;
            // Scrolls so the chosen seed's row sits one row below the top. Example: seed 13 is in
            // row 3, giving 132 - 44 = 88, within the 110 limit.
            shapeScroll = Mth.clamp((int) (seed / COLS) * CELL - CELL, 0, maxShapeScroll());
            return true;
        }
        // Only the facing row is hit tested here, so its steppers step turn by ±1.
        for (int row : new int[]{FACING_Y}) // the facing steppers
            for (boolean right : new boolean[]{false, true}) {
                int[] b = stepper(row, right);
                if (in(mx, my, b[0], b[1], b[2], b[3])) {
                    if (row == FACING_Y) choose(tree, seed, turn + (right ? 1 : -1));
                    else choose(tree, seed + (right ? 1 : -1), turn);
                    return true;
                }
            }
        if (in(mx, my, LX0, GROW_Y, LX1, GROW_Y + 18)) {
            // Grow asks the server to grow the tree and closes the screen in the same click.
            ClientPacketDistributor.sendToServer(new TreePackets.Grow());
            onClose();
            return true;
        }
        if (in(mx, my, LX0, DONE_Y, LX1, DONE_Y + 18)) {
            onClose();
            return true;
        }
        // Dragging starts only from a press inside the board.
        if (in(mx, my, DX0, DY0, DX1, DY1)) {
            dragging = true;
            return true;
        }
        // Returning false leaves clicks on empty paper to the caller.
        return false;
    }

    @Override
    protected boolean dragged(double mx, double my, double dx, double dy) {
        if (!dragging) return false;
        // Each pixel of drag turns the preview by 1.5 degrees.
        spin += (float) dx * 1.5f;
        // Holds auto-spin off for 60 ticks after the last drag movement.
        still = 60;
        return true;
    }

    @Override
    protected void released() {
        dragging = false;
    }

    @Override
    public boolean mouseScrolled(double screenX, double screenY, double dx, double dy) {
        // Converts screen coordinates to GUI pixels with the inherited bx and by.
        double mx = bx(screenX), my = by(screenY);
        // One notch scrolls the list by 17 px (ROW / 2 - 5) or the shape grid by 22 px. On the
        // board, zoom changes by a factor of 1.15 per notch.
        if (listOpen) listScroll = Mth.clamp(listScroll - (int) (dy * (ROW / 2 - 5)), 0, maxListScroll());
        else if (shapesOpen) shapeScroll = Mth.clamp(shapeScroll - (int) (dy * (CELL / 2)), 0, maxShapeScroll());
        else if (in(mx, my, DX0, DY0, DX1, DY1))
            zoom = (float) Mth.clamp(zoom * (dy > 0 ? 1.15 : 1 / 1.15), 0.4, 2.5);
        // Always consumed, even when the wheel is over nothing.
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        event.scancode();
        int modifiers = event.modifiers();
        // Escape closes an open menu first; a second press reaches the default handling.
        if (key == GLFW.GLFW_KEY_ESCAPE && (listOpen || shapesOpen)) { // close the menu, not the screen
            listOpen = shapesOpen = false;
            return true;
        }
        if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT) {
            // The arrow keys step the shape; below 0 choose() holds at 0, and there is no cap
            // above 23.
            choose(tree, seed + (key == GLFW.GLFW_KEY_RIGHT ? 1 : -1), turn);
            return true;
        }
        if (key == GLFW.GLFW_KEY_R) {
            // Bit 1 is GLFW's shift modifier, so Shift+R turns back and R turns forward.
            choose(tree, seed, turn + ((modifiers & 1) != 0 ? -1 : 1));
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    protected int gripLight() {
        // Gives the inherited grip drawing the roller's wood colours.
        return WOOD_LIGHT;
    }

    @Override
    protected int gripDark() {
        return WOOD_DARK;
    }

    @Override
    public void tick() {
        super.tick();
        // The countdown runs first; after that, auto-spin adds 0.8 degrees per tick unless a drag
        // is under way.
        if (still > 0) still--;
        else if (!dragging) spin += 0.8f;
    }

    /** Test probe: what the paper is showing. */
    public String debugState() {
        // The shape is reported 1-based, with a note while the client cache lacks it.
        return styles.sapling() + (styles.mega() ? " 2x2" : "") + " styles " + styles.trees()
                + " showing " + tree + " shape " + (seed + 1) + " turn " + turn
                + (TreeBlueprintClient.cached(tree, seed) == null ? " (not drawn yet)" : "");
    }

    public void debugPick(String tree, long seed) {
        // Invalid ids parse to null and are ignored, as are ids missing from the style list.
        Identifier id = Identifier.tryParse(tree);
        if (id != null && styles.trees().contains(id)) choose(id, seed, turn);
    }

    public void debugTurn(int by) {
        // choose() wraps any amount into 0 to 3.
        choose(tree, seed, turn + by);
    }

    public void debugList(boolean open) {
        // Sets the menu flag directly, without the scroll reset that clicking does.
        listOpen = open;
    }

    public void debugShapes(boolean open) {
        // Like debugList, it leaves the previous shapeScroll in place.
        shapesOpen = open;
    }

    public void debugChoose(boolean grow) { // press whichever button a player would
        if (grow) ClientPacketDistributor.sendToServer(new TreePackets.Grow());
        onClose();
    }
}
