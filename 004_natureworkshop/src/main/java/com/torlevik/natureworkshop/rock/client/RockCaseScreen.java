/*
 * Lets the player choose a material, shape and size for the rock item held in one hand, then
 * commits that choice when the screen goes away. The constructor copies the held item's current
 * values into `stone`, `size` and `shape`, and `refresh` filters the cached list of usable block
 * ids by the search text into `shown`. `draw` paints the search strip, the scrollable
 * compartments, a large preview pad and the shape and size slots, all of them using the same
 * `rock` renderer. Clicks, the wheel and typed keys only change the local fields. `method_25432`
 * packs the result into a tag with the keys that `Rocks.tray` reads.
 */
package com.torlevik.natureworkshop.rock.client;

import com.torlevik.natureworkshop.keeper.client.KeeperClient;
import com.torlevik.natureworkshop.rock.RockItem;
import com.torlevik.natureworkshop.rock.RockShapes;
import com.torlevik.natureworkshop.rock.Rocks;
import com.torlevik.natureworkshop.zoo.client.GuiArt;
import com.torlevik.terrariums.client.screen.FittedScreen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1058;
import net.minecraft.class_1109;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_4722;
import net.minecraft.class_5819;
import net.minecraft.class_777;
import net.minecraft.class_7833;
import net.minecraft.class_7923;

/**
 * The rock case: pick a material from every usable block in the registry,
 * then a shape and a size. The choice is sent to the server when the screen
 * is removed.
 */
public class RockCaseScreen extends FittedScreen {
    private static final int W = 304;
    private static final int H = 192;

    /**
     * Five columns by four rows of 30-pixel cells starting at (10, 30), so GX1 is 160, GY1 is 150,
     * and twenty compartments show at once.
     */
    private static final int GX0 = 10, GY0 = 30, CELL = 30, COLS = 5, ROWS = 4;
    /** Right and bottom edges of the compartments. */
    private static final int GX1 = GX0 + COLS * CELL, GY1 = GY0 + ROWS * CELL;
    /**
     * The search strip shares the grid's left and right edges and ends four pixels above the first
     * row.
     */
    private static final int SX0 = GX0, SY0 = 9, SX1 = GX1, SY1 = 26;          // search

    /** Pad, shape, size — the working half, right of the compartments. */
    private static final int PX0 = 176, PY0 = 10, PX1 = 294, PY1 = 104;
    /**
     * Indexed by `sizeIndex()`, which returns a position in `RockShapes.SIZES`, so this array
     * needs at least as many entries as that one.
     */
    private static final String[] SIZE_NAMES = {"pebble", "stone", "rock", "boulder", "big_boulder"};

    private static final int INK = 0xFF2A2016, PAPER = 0xFFEDE2C4;
    private static final int GOLD = 0xFFF2C14E, GOLD_DARK = 0xFF96681E, BRASS = 0xFFC4963F;

    /**
     * True for the main hand, false for the off hand; read once in the constructor and sent back
     * as "Main".
     */
    private final boolean main;
    private String stone;
    /**
     * A raw size value, not an index; `sizeIndex()` maps it to the nearest entry of
     * `RockShapes.SIZES` for the label and the highlighted slot.
     */
    private int size;
    private int shape;

    /**
     * Ids that pass the search, in `everything()` order; the compartments read it row by row,
     * offset by `scroll`.
     */
    private List<String> shown = List.of();
    /**
     * Counted in rows of five, and kept between 0 and `maxScroll()` by every code path that
     * changes it.
     */
    private int scroll;
    private String search = "";
    /**
     * Focus of the search strip: it picks between the placeholder and the caret, and any click
     * outside the strip clears it.
     */
    private boolean typing;

    public RockCaseScreen(boolean main) {
        super(class_2561.method_43471("item.natureworkshop.rockwork"), W, H, "rock_case");
        this.main = main;
        // With no player present the item values are read from the empty stack, so the screen
        // starts from whatever defaults `RockItem` gives.
        class_1799 held = class_310.method_1551().field_1724 == null
                ? class_1799.field_8037 : class_310.method_1551().field_1724.method_5998(main ? class_1268.field_5808 : class_1268.field_5810);
        this.stone = RockItem.stone(held);
        this.size = RockItem.size(held);
        this.shape = RockItem.shape(held);
        // Fills `shown` before the first draw; without it the grid would stay empty until the
        // first keystroke.
        refresh();
    }

    /**
     * Matched as substrings of the id path, so "cobble" also catches "mossy_cobblestone".
     */
    private static final String[] STONE_WORDS = {"stone", "cobble", "deepslate", "granite",
            "diorite", "andesite", "tuff", "calcite", "basalt", "slate", "marble", "limestone",
            "dripstone", "gabbro", "travertine", "rock"};
    /**
     * Vetoes names that only contain a stone word: "redstone_block" contains "stone", but
     * "redstone" rules it out.
     */
    private static final String[] NOT_STONE = {"redstone", "glowstone", "lodestone", "gemstone", "bedrock"};

    private static boolean sand(String path) {
        // Gravel counts as sand here, and so does any path containing "sand": "red_sandstone" is
        // sand, not stone.
        return path.contains("sand") || path.contains("gravel");
    }

    private static boolean stone(String path) {
        // Sand and ore tests run before the stone words, so "deepslate_iron_ore" is rejected even
        // though it contains "deepslate".
        if (sand(path) || path.endsWith("_ore") || path.contains("_ore_")) return false;
        for (String no : NOT_STONE) if (path.contains(no)) return false;
        for (String word : STONE_WORDS) if (path.contains(word)) return true;
        return false;
    }

    /**
     * Static, so the first call fixes the list for as long as the class stays loaded, and later
     * changes to the registry are not seen.
     */
    private static List<String> everything;

    /**
     * Every usable block id that has an item: stones, then sands, then the
     * rest. The built-in stones lead, so the grouping does not hang on the
     * name guesses alone. Built once and cached.
     */
    private static List<String> everything() {
        if (everything != null) return everything;
        List<String> stones = new ArrayList<>();
        List<String> sands = new ArrayList<>();
        List<String> rest = new ArrayList<>();
        // Built-in stones that look like sand (both sandstones) are left out of the lead, so they
        // fall into the sands group later, provided the registry loop finds them usable.
        for (String id : Rocks.STONES) if (!sand(id)) stones.add(id);
        for (class_2248 block : class_7923.field_41175) {
            // Skips blocks with no item of their own and blocks that `Rocks.usable` rejects.
            if (block.method_8389() == class_1802.field_8162 || !Rocks.usable(block)) continue;
            String id = class_7923.field_41175.method_10221(block).toString();
            String path = class_7923.field_41175.method_10221(block).method_12832();
            // Leading stones are already in place, and this check keeps the registry walk from
            // adding them a second time.
            if (stones.contains(id)) continue;
            (stone(path) ? stones : sand(path) ? sands : rest).add(id);
        }
        List<String> all = new ArrayList<>(stones);
        all.addAll(sands);
        all.addAll(rest);
        return everything = all;
    }

    private void refresh() {
        // The set drops any repeated id while keeping the grouped order.
        LinkedHashSet<String> order = new LinkedHashSet<>(everything());
        String q = search.toLowerCase(Locale.ROOT).strip();
        List<String> out = new ArrayList<>();
        for (String id : order) {
            // An empty query lets every id through. Otherwise the id or the lowercased display
            // name must contain it, so "Gran" becomes "gran" and matches "minecraft:granite".
            if (!q.isEmpty() && !id.contains(q)
                    && !Rocks.stoneBlock(id).method_9518().getString().toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(id);
        }
        shown = out;
        // Narrowing the list can shorten it below the current scroll, so the clamp keeps the view
        // on real rows.
        scroll = class_3532.method_15340(scroll, 0, maxScroll());
    }

    /** How far the compartments can scroll, in rows. */
    private int maxScroll() {
        // Rows needed (rounded up) minus the four visible: 23 ids need 5 rows, giving 1; 12 ids
        // need 3 rows, which clamps to 0.
        return Math.max(0, (shown.size() + COLS - 1) / COLS - ROWS);
    }

    /**
     * The model's own sprite, used by `swatch` when the north face has no quads.
     */
    private static class_1058 sprite(String stone) {
        return class_310.method_1551().method_1541()
                .method_3349(Rocks.stoneBlock(stone).method_9564()).method_4711();
    }

    protected void draw(class_332 gfx, int mx, int my, float partialTick) {
        // Drop shadow.
        gfx.method_25294(4, 5, W + 4, H + 5, 0x70000000);
        // Later fills paint over earlier ones, so the wood background and bezel come first and the
        // sections and caption go on top.
        GuiArt.tile(gfx, GuiArt.sprite("minecraft:block/stripped_spruce_log"), 0, 0, W, H, 1, 0xFFC0C0C0);
        // Bezel and brass corners.
        gfx.method_25294(0, 0, W, 1, 0xFF24160C);
        gfx.method_25294(0, H - 1, W, H, 0xFF24160C);
        gfx.method_25294(0, 0, 1, H, 0xFF24160C);
        gfx.method_25294(W - 1, 0, W, H, 0xFF24160C);
        gfx.method_25294(6, 6, (int) (W - 6), 6 + 180, 0xFF281C12);
        // Each 7×7 corner has three layers: a gold square, brass inset one pixel down and right,
        // and a dark dot.
        for (int[] c : new int[][]{{0, 0}, {W - 7, 0}, {0, H - 7}, {W - 7, H - 7}}) {
            gfx.method_25294(c[0], c[1], c[0] + 7, c[1] + 7, GOLD);
            gfx.method_25294(c[0] + 1, c[1] + 1, c[0] + 7, c[1] + 7, BRASS);
            gfx.method_25294(c[0] + 3, c[1] + 3, c[0] + 4, c[1] + 4, GOLD_DARK);
        }

        drawSearch(gfx);
        drawCompartments(gfx, mx, my);
        drawPad(gfx);
        drawShapes(gfx, mx, my);
        drawSizes(gfx, mx, my);

        // Stone, shape and size of the chosen rock.
        String name = Rocks.stoneBlock(stone).method_9518().getString()
                + "  ·  " + class_2561.method_43471(
                "item.natureworkshop.rockwork.shape." + RockShapes.NAMES[shape]).getString()
                + "  ·  " + class_2561.method_43471(
                "screen.natureworkshop.rockwork.size." + SIZE_NAMES[sizeIndex()]).getString();
        // Shrink a long name to fit the strip, down to two thirds, then cut
        // whatever still does not fit.
        int room = 228;
        int wide = field_22793.method_1727(name);
        // A 300-pixel name gives max(0.66, 0.76) = 0.76. A 400-pixel name gives 0.57, which is
        // raised to 0.66.
        float scale = wide <= room ? 1.0F : Math.max(0.66F, room / (float) wide);
        gfx.method_51448().method_22903();
        // Lifting by 4 scaled pixels keeps the middle of the line near y 176 whatever the scale.
        gfx.method_51448().method_46416(12.0F, 176.0F - 4.0F * scale, 0.0F);
        gfx.method_51448().method_22905(scale, scale, 1.0F);
        // The cut width is measured before scaling: at 0.66 that is 228 / 0.66 ≈ 345 pixels of
        // text, which shows as about 228.
        text(gfx, field_22793.method_27523(name, (int) (room / scale)), 0, 0, 0xFFF0E6D2);
        gfx.method_51448().method_22909();

        int[] box = doneBox();
        boolean hot = in(mx, my, box[0], box[1], box[2], box[3]);
        gfx.method_25294(box[0], box[1], box[2], box[3], GOLD_DARK);
        gfx.method_25294(box[0] + 1, box[1] + 1, box[2] - 1, box[3] - 1, hot ? GOLD : BRASS);
        gfx.method_25294(box[0] + 1, box[1] + 1, box[2] - 1, box[1] + 2, 0xFFF8DC8C);
        String done = class_2561.method_43471("gui.done").getString();
        // Centred horizontally by measured width, and vertically by taking 4 off the box middle.
        gfx.method_51433(field_22793, done, (box[0] + box[2] - field_22793.method_1727(done)) / 2, (box[1] + box[3]) / 2 - 4, INK, false);
    }

    private int[] doneBox() {
        // A 48×15 button inset from the bottom-right corner: x 246 to 294, y 168 to 183.
        return new int[]{W - 10 - 48, H - 9 - 15, W - 10, H - 9};
    }

    private void drawSearch(class_332 gfx) {
        gfx.method_25294(SX0, SY0, SX1, SY1, GOLD);
        gfx.method_25294(SX0 + 1, SY0 + 1, SX1, SY1, BRASS);
        gfx.method_25294(SX0 + 1, SY1 - 1, SX1, SY1, GOLD_DARK);
        gfx.method_25294(SX0 + 3, SY0 + 3, SX1 - 3, SY1 - 3, PAPER);

        // A magnifier glyph drawn from fills: a ring of dots and a handle.
        for (int a = 0; a < 360; a += 30) {
            // Twelve one-pixel dots every 30 degrees on a 2.6-pixel ring around (SX0 + 9.5, SY0 +
            // 7).
            gfx.method_25294((int) Math.round(SX0 + 9 + 2.6 * Math.cos(Math.toRadians(a))),
                     (int) Math.round(SY0 + 6.5 + 2.6 * Math.sin(Math.toRadians(a))),
                     (int) Math.round(SX0 + 10 + 2.6 * Math.cos(Math.toRadians(a))),
                     (int) Math.round(SY0 + 7.5 + 2.6 * Math.sin(Math.toRadians(a))), INK);
        }
        gfx.method_25294(SX0 + 11, SY0 + 9, SX0 + 13, SY0 + 11, INK);

        // The placeholder shows only when the strip is empty and unfocused; `(age / 6) % 2`
        // switches the caret on and off every six counts of `age`.
        String shown = search.isEmpty() && !typing
                ? class_2561.method_43471("screen.natureworkshop.rockwork.search").getString()
                : search + (typing && (age / 6) % 2 == 0 ? "|" : "");
        // Long queries are cut to 128 pixels so they stay inside the strip.
        text(gfx, field_22793.method_27523(shown, 128),
                SX0 + 16, SY0 + 5, search.isEmpty() && !typing ? 0xFF8A7A5A : INK);
    }

    private void drawCompartments(class_332 gfx, int mx, int my) {
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                int x0 = GX0 + col * CELL, y0 = GY0 + row * CELL;
                gfx.method_25294(x0, y0, x0 + CELL, y0 + CELL, 0xFF140C06);
                gfx.method_25294(x0 + 1, y0 + 1, x0 + CELL - 1, y0 + CELL - 1, 0xFF3A2A1C);

                // Row-major with scroll in rows: scroll 2, row 1, column 3 gives (2 + 1) × 5 + 3 =
                // 18.
                int index = (scroll + row) * COLS + col;
                if (index >= shown.size()) continue;
                String id = shown.get(index);
                // When the chosen id is filtered out of `shown`, no compartment gets the gold
                // frame.
                boolean chosen = id.equals(stone);
                boolean hot = in(mx, my, x0, y0, x0 + CELL, y0 + CELL);
                swatch(gfx, id, x0 + 3, y0 + 3, x0 + CELL - 3, y0 + CELL - 3);
                if (hot && !chosen) gfx.method_25294(x0 + 3, y0 + 3, x0 + CELL - 3, y0 + CELL - 3, 0x30FFFFFF);
                if (chosen) {
                    gfx.method_25294(x0 + 1, y0 + 1, x0 + CELL - 1, y0 + 2, GOLD);
                    gfx.method_25294(x0 + 1, y0 + CELL - 2, x0 + CELL - 1, y0 + CELL - 1, GOLD);
                    gfx.method_25294(x0 + 1, y0 + 1, x0 + 2, y0 + CELL - 1, GOLD);
                    gfx.method_25294(x0 + CELL - 2, y0 + 1, x0 + CELL - 1, y0 + CELL - 1, GOLD);
                }
            }
        }
        // Nothing matches the search: say so in words.
        if (shown.isEmpty()) wrapped(gfx,
                class_2561.method_43471("screen.natureworkshop.rockwork.nothing"),
                GX0 + 75, GY0 + 40, 130, 0xFFE8D6B0);

        // Scroll bar beside the compartments.
        int max = maxScroll();
        gfx.method_25294(GX1 + 3, GY0, GX1 + 6, GY1, 0xFF1A1008);
        // The knob is 120 × 4 / (4 + max) pixels with a 10-pixel floor: max 4 gives 60, and a long
        // list shrinks it to 10.
        int knob = Math.max(10, (GY1 - GY0) * ROWS / Math.max(ROWS, ROWS + max));
        // The knob moves in proportion to scroll; the max of 0 case avoids dividing by zero.
        int ky = GY0 + (max == 0 ? 0 : (GY1 - GY0 - knob) * scroll / max);
        gfx.method_25294(GX1 + 3, ky, GX1 + 6, ky + knob, GOLD);
    }

    private void drawPad(class_332 gfx) {
        gfx.method_25294(PX0 - 1, PY0 - 1, PX1 + 1, PY1 + 1, 0xFF140C06);
        GuiArt.tile(gfx, GuiArt.sprite("minecraft:block/red_wool"), PX0, PY0, PX1, PY1, 1, 0xFFB4B4B4);
        // The pad is 118 × 94, so the zoom is −94 × 0.62 ≈ −58.3. Its negative sign tells `rock`
        // to fit the rock into about 58 pixels of reach.
        rock(gfx, stone, shape, size, -Math.min(PX1 - PX0, PY1 - PY0) * 0.62F, (PX0 + PX1) / 2F, (PY0 + PY1) / 2F);
    }

    /** One material, flat on: its north face. */
    private void swatch(class_332 gfx, String id, int x0, int y0, int x1, int y1) {
        class_2680 state = Rocks.stoneBlock(id).method_9564();
        class_310 mc = class_310.method_1551();
        int tint = -1;
        // Sprite and tint index come from the first quad of the model, if any.
        List<class_777> quads = mc.method_1541().method_3349(state)
                .method_4707(state, class_2350.field_11043, class_5819.method_43049(0L));
        class_1058 sprite = quads.isEmpty() ? sprite(id) : quads.get(0).method_35788();
        // Only a tinted first quad gets a tint index. Its colour then comes from the block colour
        // provider with no world or position, as the nulls show.
        if (!quads.isEmpty() && quads.get(0).method_3360()) tint = quads.get(0).method_3359();
        int colour = tint < 0 ? 0xFFFFFF
                : mc.method_1505().method_1697(state, null, null, tint) & 0xFFFFFF;
        // The shader colour multiplies the sprite. The reset two lines down keeps later draws from
        // inheriting the tint.
        gfx.method_51422((colour >> 16 & 0xFF) / 255F, (colour >> 8 & 0xFF) / 255F, (colour & 0xFF) / 255F, 1F);
        gfx.method_25298(x0, y0, 0, x1 - x0, y1 - y0, sprite);
        gfx.method_51422(1F, 1F, 1F, 1F);
    }

    private int[] shapeBox(int i) {
        // 18 wide on a 19-pixel step, from y 110 to 130; shape 2 spans x 214 to 232.
        return new int[]{PX0 + i * 19, PY1 + 6, PX0 + i * 19 + 18, PY1 + 26};
    }

    private int[] sizeBox(int i) {
        // 21 wide on a 23-pixel step, from y 134 to 158, just below the shape row.
        return new int[]{PX0 + i * 23, PY1 + 30, PX0 + i * 23 + 21, PY1 + 54};
    }

    private void drawShapes(class_332 gfx, int mx, int my) {
        for (int i = 0; i < RockShapes.NAMES.length; i++) {
            int[] box = shapeBox(i);
            slot(gfx, box, i == shape, in(mx, my, box[0], box[1], box[2], box[3]));
            // Every shape preview uses the fixed size value 10, so only the shape differs between
            // slots.
            rock(gfx, stone, i, 10, 1.1F, (box[0] + box[2]) / 2F, (box[1] + box[3]) / 2F);
        }
    }

    private void drawSizes(class_332 gfx, int mx, int my) {
        int idx = sizeIndex();
        for (int i = 0; i < RockShapes.SIZES.length; i++) {
            int[] box = sizeBox(i);
            slot(gfx, box, i == idx, in(mx, my, box[0], box[1], box[2], box[3]));
            // The size previews use the current shape and each entry of `RockShapes.SIZES`, so
            // they change when a shape is picked.
            rock(gfx, stone, shape, RockShapes.SIZES[i], 0.9F, (box[0] + box[2]) / 2F, (box[1] + box[3]) / 2F);
        }
    }

    /**
     * Gold border when chosen, lighter fill under the cursor, and a one-pixel highlight along the
     * top.
     */
    private void slot(class_332 gfx, int[] box, boolean chosen, boolean hot) {
        gfx.method_25294(box[0], box[1], box[2], box[3], chosen ? GOLD : 0xFF140C06);
        gfx.method_25294(box[0] + 1, box[1] + 1, box[2] - 1, box[3] - 1, hot ? 0xFF5A4028 : 0xFF46321E);
        gfx.method_25294(box[0] + 1, box[1] + 1, box[2] - 1, box[1] + 2, 0xFF6E5236);
    }

    /**
     * Draws a rock of the given material, shape and size, centred on
     * (cx, cy).
     */
    private void rock(class_332 gfx, String stone, int shape, int size, float zoom, float cx, float cy) {
        RockShapes.Rock rock = new RockShapes.Rock(8, 0, 8, size, 0, shape, stone);

        // Bounds of the rock's boxes, used to centre and fit it.
        float x0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y0 = Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        float z0 = Float.MAX_VALUE, z1 = -Float.MAX_VALUE;
        // Corner points of every box the shapes produce, in sixteenths of a block; the min and max
        // of each axis give the bounds.
        for (float[][] box : RockShapes.boxes(rock)) for (float[] p : box) {
            x0 = Math.min(x0, p[0]); x1 = Math.max(x1, p[0]);
            y0 = Math.min(y0, p[1]); y1 = Math.max(y1, p[1]);
            z0 = Math.min(z0, p[2]); z1 = Math.max(z1, p[2]);
        }
        // With no boxes the bounds stay inverted, and nothing is drawn.
        if (x1 < x0) return;
        // Footprint width plus depth times 0.72, at least 2: an 8 × 8 footprint gives 11.52.
        float reach = Math.max(2, (x1 - x0 + z1 - z0) * 0.72F);
        // A positive zoom scales directly; a negative one fits the rock's
        // reach into that many pixels (the pad).
        float scale = zoom > 0 ? zoom * 16 : -zoom * 16 / reach;

        class_4587 pose = gfx.method_51448();
        pose.method_22903();
        pose.method_46416(cx, cy, 150.0F);
        // Y is negated because screen y grows downward while model y grows upward.
        pose.method_22905(scale, -scale, scale);

        // Look down 30 degrees, turned 225 degrees about the vertical.
        pose.method_22907(class_7833.field_40714.rotationDegrees(30.0F));
        pose.method_22907(class_7833.field_40716.rotationDegrees(225.0F));
        // Centre the rock's bounds, given in sixteenths of a block, on the origin.
        pose.method_46416(-(x0 + x1) / 32.0F, -(y0 + y1) / 32.0F, -(z0 + z1) / 32.0F);

        class_308.method_24211();
        class_4588 out = gfx.method_51450().getBuffer(class_4722.method_24074());
        for (class_777 quad : RockModel.quads(List.of(rock))) {
            // Packed full-bright light and no overlay, so the preview does not depend on the
            // world's lighting.
            out.method_22919(pose.method_23760(), quad, 1F, 1F, 1F, 0xF000F0, class_4608.field_21444);
        }
        // Flushes the buffered quads while this pose is still in place, before later fills draw
        // over them.
        gfx.method_51452();
        pose.method_22909();
    }

    private int sizeIndex() {
        // Nearest entry wins. The strict less-than keeps the earlier index when a value sits
        // halfway between two entries.
        int best = 0;
        for (int i = 0; i < RockShapes.SIZES.length; i++) {
            if (Math.abs(RockShapes.SIZES[i] - size) < Math.abs(RockShapes.SIZES[best] - size)) best = i;
        }
        return best;
    }

    protected boolean clicked(double mx, double my, int button) {
        // Any click sets focus: inside the strip it starts typing, and anywhere else it ends
        // typing before the other checks run.
        typing = in(mx, my, SX0, SY0, SX1, SY1);
        if (typing) return true;

        if (in(mx, my, GX0, GY0, GX1, GY1)) {
            // The cast binds before the division. At (75, 95) with scroll 1 this gives row 65 / 30
            // = 2 and column 2, so (1 + 2) × 5 + 2 = 17.
            int i = (scroll + (int) (my - GY0) / CELL) * COLS + (int) (mx - GX0) / CELL;
            if (i < shown.size()) {
                stone = shown.get(i);
                click();
            }
            // Clicks on empty compartments are still consumed, so they never reach the checks
            // below.
            return true;
        }
        for (int i = 0; i < RockShapes.NAMES.length; i++) {
            int[] box = shapeBox(i);
            if (in(mx, my, box[0], box[1], box[2], box[3])) {
                shape = i;
                click();
                return true;
            }
        }
        for (int i = 0; i < RockShapes.SIZES.length; i++) {
            int[] box = sizeBox(i);
            if (in(mx, my, box[0], box[1], box[2], box[3])) {
                size = RockShapes.SIZES[i];
                click();
                return true;
            }
        }
        int[] done = doneBox();
        if (in(mx, my, done[0], done[1], done[2], done[3])) {
            // Closing leads to `method_25432`, which sends the choice; the done button does
            // nothing beyond that.
            method_25419();
            return true;
        }
        return false;
    }

    private void click() {
        class_310.method_1551().method_1483().method_4873(
                class_1109.method_4757(class_3417.field_14658, 1.2F, 0.5F));
    }

    public boolean method_25401(double screenX, double screenY, double dy) {
        // Over the pad the wheel steps the size; elsewhere it scrolls the
        // compartments.
        double mx = bx(screenX), my = by(screenY);
        if (in(mx, my, PX0, PY0, PX1, PY1)) {
            // Wheel up takes the next larger size, and the clamp stops at both ends of
            // `RockShapes.SIZES`.
            int i = class_3532.method_15340(sizeIndex() + (dy > 0 ? 1 : -1), 0, RockShapes.SIZES.length - 1);
            size = RockShapes.SIZES[i];
            return true;
        }
        // Signum moves one row per notch whatever the wheel delta, and wheel up scrolls toward the
        // top.
        scroll = class_3532.method_15340(scroll - (int) Math.signum(dy), 0, maxScroll());
        return true;
    }

    @Override
    public boolean method_25400(char c, int modifiers) {
        // Printable characters only, up to 32 of them.
        if (c >= 32 && search.length() < 32) {
            typing = true;
            search += c;
            scroll = 0;
            refresh();
            return true;
        }
        return super.method_25400(c, modifiers);
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        // GLFW key codes: 259 is backspace and 256 is escape. The `refresh` clamps scroll after
        // the list grows again.
        if (key == 259 && !search.isEmpty()) {   // backspace
            search = search.substring(0, search.length() - 1);
            refresh();
            return true;
        }
        // With an empty search, escape goes to the superclass instead.
        if (key == 256 && !search.isEmpty()) {   // escape clears before it leaves
            search = "";
            typing = false;
            refresh();
            return true;
        }
        return super.method_25404(key, scan, modifiers);
    }

    @Override
    public void method_25432() {
        // Runs on every removal, whether through done, escape or otherwise, so each close commits
        // the current choice.
        super.method_25432();
        class_2487 data = new class_2487();
        // "Main", "Stone", "Size" and "Shape" match the keys `Rocks.tray` reads to pick the hand
        // and update the item.
        data.method_10582("Kind", "rock_tray");
        data.method_10556("Main", main);
        data.method_10582("Stone", stone);
        data.method_10569("Size", size);
        data.method_10569("Shape", shape);
        KeeperClient.send(data);
    }

    /** Debug hooks: stage the case, then close it through the normal path. */
    public void debugSet(String stone, int size, int shape) {
        // The id goes through `Rocks.stone`, so an unknown one becomes the first built-in stone.
        // Size and shape are stored as given.
        this.stone = Rocks.stone(stone);
        this.size = size;
        this.shape = shape;
    }

    /**
     * Follows the typing path: sets focus when there is text, resets scroll and rebuilds `shown`.
     */
    public void debugSearch(String text) {
        search = text;
        typing = !text.isEmpty();
        scroll = 0;
        refresh();
    }

    public void debugDone() {
        // Uses the same close call as the done button, so the tag is sent in the same way.
        method_25419();
    }
}
