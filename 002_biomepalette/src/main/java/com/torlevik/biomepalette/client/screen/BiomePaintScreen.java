/*
 * Builds the single-biome brush panel. The constructor reads the held tool's biome and blend,
 * takes every choice from BiomeChoices, and bakes one paint dab per choice into a PaletteArt
 * texture, indexed through dabOf. Each frame, draw paints the board, the search tape, a scrolling
 * seven by five grid of dabs, a preview of MATERIALS tinted for the hovered or selected biome, and
 * the blend, cancel and done controls. Typing narrows shown through filter, and clicks change
 * selected or blend. done sends hand, slot, biome and blend in a PaintToolPacket and closes. open
 * runs lookAround before building either screen.
 */
package com.torlevik.biomepalette.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.torlevik.biomepalette.client.TintBlending;
import com.torlevik.biomepalette.item.BiomePaintItem;
import com.torlevik.biomepalette.item.PaintToolData;
import com.torlevik.biomepalette.net.BPNetwork;
import com.torlevik.biomepalette.net.PaintToolPacket;
import com.torlevik.biomepalette.tint.TintData;
import com.torlevik.biomepalette.tint.TintableBlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_1109;
import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_746;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Biome Brush panel: a grid of biome paint dabs, a search tape and a preview
 * of tinted materials for the hovered or chosen biome.
 */
public final class BiomePaintScreen extends FittedScreen {
    /**
     * Panel size in GUI pixels, and also the size of the PaletteArt board, which draw blits one to
     * one at the origin.
     */
    private static final int W = 360;
    private static final int H = 240;

    static final int INK = 0xFF3B2A1A;
    static final int FAINT = 0xFF7D6449;
    static final int PENCIL = 0xFF4A4642;
    static final int TAPE = 0xE8EADFBE;
    static final int WELL = 0x30583A1E;

    /**
     * Nine fallback items, one per cell of the three by three preview grid. lookAround uses this
     * length as its target size, and the first entry is the item lookAround always puts first, so
     * the top-up skips it.
     */
    private static final class_1792[] DEFAULTS = {
        class_1802.field_8705, class_1802.field_8270, class_1802.field_8602,
        class_1802.field_8256, class_1802.field_8471, class_1802.field_8561,
        class_1802.field_17503, class_1802.field_17523, class_1802.field_17531
    };

    /** What the preview grid shows: refreshed from the commonest tinted blocks nearby. */
    static class_1792[] MATERIALS = DEFAULTS.clone();

    /**
     * Seven columns by five rows of 25-pixel cells from (28,44), so 35 dabs show at once, covering
     * x 28 to 203 and y 44 to 169.
     */
    private static final int COLS = 7;
    private static final int ROWS = 5;
    private static final int CELL = 25;
    private static final int GX = 28;
    private static final int GY = 44;

    /**
     * The right column spans x 218 to 338, so its centre is 278. The preview wells start at
     * (224,68), 36 pixels apart, three across.
     */
    private static final int RX0 = 218;
    private static final int RX1 = 338;
    private static final int PX = 224;
    private static final int PY = 68;
    private static final int PCELL = 36;

    private static final int TITLE_X = 44;
    private static final int TITLE_Y = 21;
    private static final int SEARCH_X0 = 176;
    private static final int SEARCH_X1 = 326;
    private static final int SEARCH_Y = 17;

    /**
     * Recorded once at construction and sent back in the packet from done.
     */
    private final class_1268 hand;
    private final int slot;
    private final List<BiomeChoices.Choice> all;

    /**
     * The filtered subset of all. dabOf maps each choice to its position in all, so a dab's
     * texture cell stays the same while filtering reorders or drops entries.
     */
    private List<BiomeChoices.Choice> shown;
    private final Map<BiomeChoices.Choice, Integer> dabOf = new HashMap<>();
    /** Preview stacks per biome, built once on first view. */
    private final Map<class_2960, class_1799[]> previews = new HashMap<>();
    private @Nullable class_2960 selected;
    private int blend;
    private int scroll;
    private String query = "";
    private @Nullable PaletteArt art;
    private @Nullable BiomeChoices.Choice pressed;
    /**
     * Starts far in the past, so the press squash (since < 6) cannot fire before the first click.
     */
    private float pressedAt = -100f;
    private float now;

    /** Opens the panel for a held Biome Paint item. */
    public static void open(class_1268 hand) {
        class_310 mc = class_310.method_1551();
        // Returns when there is no player or the held item is not a BiomePaintItem; the pattern
        // also binds paint for the isArea check.
        if (mc.field_1724 == null || !(mc.field_1724.method_5998(hand).method_7909() instanceof BiomePaintItem paint)) return;
        // Area tools get the bucket screen instead.
        lookAround();
        mc.method_1507(paint.isArea() ? new BucketScreen(hand) : new BiomePaintScreen(hand));
    }

    private BiomePaintScreen(class_1268 hand) {
        super(class_2561.method_43471("screen.biomepalette.paint.title"), W, H, "biome_paint");
        this.hand = hand;
        class_746 player = class_310.method_1551().field_1724;
        // An inventory slot index read from the player once, so later changes don't alter which
        // slot the packet names.
        this.slot = player.method_31548().field_7545;
        class_1799 stack = player.method_5998(hand);
        PaintToolData data = PaintToolData.read(stack);
        this.blend = data.blend();
        // An unconfigured brush starts on plains.
        this.selected = PaintToolData.configured(stack) ? data.biome() : class_2960.method_12829("minecraft:plains");
        this.all = BiomeChoices.all();
        this.shown = all;
        // Dabs are appended in the order of all, so dabOf's value for a choice equals its index in
        // paints and its cell in the dab atlas.
        List<PaletteArt.Paint> paints = new ArrayList<>();
        for (BiomeChoices.Choice c : all) {
            dabOf.put(c, paints.size());
            paints.add(new PaletteArt.Paint(c.grass(), c.foliage(), c.water()));
        }
        this.art = new PaletteArt(W, H, paints);
    }

    /**
     * Clamps scroll as well as filtering, because a shorter list may have fewer rows than the
     * current offset assumes.
     */
    private void filter() {
        this.shown = BiomeChoices.matching(all, query);
        this.scroll = class_3532.method_15340(scroll, 0, maxScroll());
    }

    /**
     * Rows needed minus rows visible, never below zero. For 50 choices, (50+6)/7 = 8 rows and 8-5
     * = 3; for 35 or fewer it is 0.
     */
    private int maxScroll() {
        return Math.max(0, (shown.size() + COLS - 1) / COLS - ROWS);
    }

    /**
     * Releases the PaletteArt textures and nulls art, which makes draw return early afterwards.
     */
    @Override
    public void method_25432() {
        super.method_25432();
        if (art != null) art.close();
        art = null;
    }

    @Override protected int gripLight() { return 0xFFE6C696; }

    @Override protected int gripDark() { return 0xFF6B4A2A; }

    @Override
    protected void draw(class_332 gfx, int mx, int my, float partialTick) {
        if (art == null) return;
        // Ticks plus the partial tick drive the plop, press and caret animations.
        now = age + partialTick;

        RenderSystem.enableBlend();
        gfx.method_25290(art.board, 0, 0, 0, 0, W, H, W, H);

        text(gfx, class_2561.method_43471("item.biomepalette.biome_brush").getString(), TITLE_X, TITLE_Y, INK);
        drawTape(gfx);

        BiomeChoices.Choice hovered = drawDabs(gfx, mx, my);
        // The preview follows the hovered dab and falls back to the selected biome. find may
        // return null, and then drawPicked shows the choose prompt.
        drawPicked(gfx, hovered != null ? hovered : BiomeChoices.find(all, selected));

        wrapped(gfx, class_2561.method_43471("screen.biomepalette.paint.brush_help"), 130, 184, 130, FAINT);

        int[] b = blendBox();
        chip(gfx, field_22793, b, TintBlending.label(blend).getString(), true, in(mx, my, b[0], b[1], b[2], b[3]));

        BiomeChoices.Choice loaded = BiomeChoices.find(all, selected);
        // The Done stroke takes the selected biome's grass colour, or a fixed green when nothing
        // is found or the no-biome choice (null id) is loaded.
        int paint = loaded != null && loaded.id() != null ? loaded.grass() : 0x6B8E4E;
        stroke(gfx, cancelBox(), class_2561.method_43471("gui.cancel").getString(), 0xB48E62, INK, over(mx, my, cancelBox()));
        stroke(gfx, doneBox(), class_2561.method_43471("gui.done").getString(),
            PaletteArt.scale(paint, 0.72), 0xFFFFFFFF, over(mx, my, doneBox()));
    }

    /** The torn band doubles as the query line: type anywhere, no click needed. */
    private void drawTape(class_332 gfx) {
        int y0 = SEARCH_Y;
        int y1 = SEARCH_Y + 15;
        gfx.method_25294(SEARCH_X0 + 2, y0 + 2, SEARCH_X1 + 2, y1 + 1, 0x30000000);
        // Torn ends: the last few columns on each side get a ragged bite.
        for (int x = SEARCH_X0; x < SEARCH_X1; x++) {
            // end is the distance to the nearer end of the tape. Only the outer three columns get
            // a bite of 0 to 3. For x = 176, end is 0, so (1232 % 5 + 3) % 4 = 1.
            int end = Math.min(x - SEARCH_X0, SEARCH_X1 - 1 - x);
            int bite = end < 3 ? (x * 7 % 5 + (3 - end)) % 4 : 0;
            gfx.method_25294(x, y0 + bite, x + 1, y1 - ((bite + x) % 2 * (end < 3 ? 1 : 0)), TAPE);
        }

        boolean empty = query.isEmpty();
        String shown = empty ? class_2561.method_43471("screen.biomepalette.paint.search").getString() : query;
        // Keep the tail while typing: the caret is what matters.
        int room = SEARCH_X1 - SEARCH_X0 - 12;
        // Trims to 138 pixels. The placeholder loses characters from its end, while a typed query
        // loses them from its front, so the caret end stays visible.
        while (field_22793.method_1727(shown) > room && shown.length() > 1) {
            shown = empty ? shown.substring(0, shown.length() - 1) : shown.substring(1);
        }
        text(gfx, shown, SEARCH_X0 + 6, y0 + 4, empty ? 0xFF9A9284 : PENCIL);
        // The caret is on for six ticks, then off for six.
        if ((age / 6) % 2 == 0) {
            int cx = empty ? SEARCH_X0 + 4 : SEARCH_X0 + 6 + field_22793.method_1727(shown) + 1;
            gfx.method_25294(cx, y0 + 3, cx + 1, y0 + 12, PENCIL);
        }
    }

    /** Paint dabs on bare paper, plopped in like paint filling a palette. */
    private @Nullable BiomeChoices.Choice drawDabs(class_332 gfx, int mx, int my) {
        BiomeChoices.Choice hovered = null;
        // scroll counts whole rows, so the first visible index is scroll times seven.
        int first = scroll * COLS;
        for (int i = 0; i < COLS * ROWS; i++) {
            int index = first + i;
            if (index >= shown.size()) break;
            BiomeChoices.Choice c = shown.get(index);
            int x = GX + (i % COLS) * CELL;
            int y = GY + (i / COLS) * CELL;
            boolean hot = in(mx, my, x, y, x + CELL, y + CELL);
            boolean chosen = Objects.equals(c.id(), selected);
            if (hot) hovered = c;

            if (chosen) {
                rounded(gfx, x, y, x + CELL, y + CELL, 4, 0x806B4A2A);
                rounded(gfx, x + 1, y + 1, x + CELL - 1, y + CELL - 1, 3, 0xFFE6C696);
            }

            // The press squash scales by 1 - 0.14·sin(π·since/6), down to 0.86 at three ticks
            // after the click and back to full size at six.
            float s = plop(i);
            if (c == pressed) {
                float since = now - pressedAt;
                if (since < 6f) s *= 1f - 0.14f * class_3532.method_15374(since / 6f * 3.1415927f);
            }
            // plop returns 0 before a dab's entry starts (t = 0 gives 1 - 2.7 + 1.7), so dabs
            // still waiting are skipped.
            if (s <= 0f) continue;

            int dab = dabOf.getOrDefault(c, 0);
            gfx.method_51448().method_22903();
            gfx.method_51448().method_46416(x + CELL / 2f, y + CELL / 2f + (hot ? -1f : 0f), 0f);
            gfx.method_51448().method_22905(s, s, 1f);
            // The atlas holds 16 dabs per row in 24-pixel cells. Dab 17 sits at u 24, v 24.
            int u = (dab % 16) * 24;
            int v = (dab / 16) * 24;
            gfx.method_25290(art.dabs, -12, -12, u, v, 24, 24, art.dabsW, art.dabsH);
            gfx.method_51448().method_22909();

            if (c.id() == null) {
                // The no-biome choice gets a diagonal line across its dab.
                for (int k = 0; k < 9; k++) gfx.method_25294(x + 8 + k, y + 16 - k, x + 9 + k, y + 17 - k, 0x907D6449);
            }
        }
        if (shown.isEmpty()) {
            wrapped(gfx, class_2561.method_43471("screen.biomepalette.paint.empty"), 115, 94, 155, FAINT);
        }
        int max = maxScroll();
        if (max > 0) {
            int x = GX + COLS * CELL + 4;
            int track = ROWS * CELL;
            // Thumb length is proportional to the visible share of rows, at least 10. With max 3,
            // bar = 625/8 = 78 and at = 44 + 47·scroll/3.
            int bar = Math.max(10, track * ROWS / (ROWS + max));
            int at = GY + (track - bar) * scroll / max;
            gfx.method_25294(x, GY + 2, x + 1, GY + track - 2, 0x50000000);
            rounded(gfx, x - 1, at, x + 2, at + bar, 1, 0xFF6B4A2A);
        }
        return hovered;
    }

    /** OutBack-eased entry: each dab drops in behind the one before it. */
    private float plop(int i) {
        // Each dab waits 1 + 0.35·i ticks, then eases over 4 ticks, so dab 10 starts at tick 4.5
        // and settles at 8.5. The back curve overshoots; at t = 0.7 it gives about 1.08.
        float t = class_3532.method_15363((now - 1f - i * 0.35f) / 4f, 0f, 1f);
        if (t >= 1f) return 1f;
        float c = 1.7f;
        float k = t - 1f;
        return 1f + (c + 1f) * k * k * k + c * k * k;
    }

    private void drawPicked(class_332 gfx, @Nullable BiomeChoices.Choice c) {
        int cx = (RX0 + RX1) / 2;
        if (c == null) {
            wrapped(gfx, class_2561.method_43471("gui.biomepalette.choose"), cx, GY, RX1 - RX0, FAINT);
            return;
        }
        fitted(gfx, c.name().getString(), cx, GY + 4, RX1 - RX0, INK);
        if (!c.mod().isEmpty()) fitted(gfx, c.mod(), cx, GY + 15, RX1 - RX0, FAINT);

        // The no-biome choice has no id and shows the plain MATERIALS items. Other biomes build
        // their tinted stacks once and reuse them from previews.
        class_1799[] things = c.id() == null ? null
            : previews.computeIfAbsent(c.id(), BiomePaintScreen::things);
        for (int i = 0; i < MATERIALS.length; i++) {
            int x = PX + (i % 3) * PCELL;
            int y = PY + (i / 3) * PCELL;
            rounded(gfx, x, y, x + PCELL - 2, y + PCELL - 2, 4, WELL);
            gfx.method_25294(x + 4, y + PCELL - 3, x + PCELL - 6, y + PCELL - 2, 0x40FFFFFF);
            gfx.method_51448().method_22903();
            gfx.method_51448().method_46416(x + 1, y + 1, 0f);
            // Item icons are drawn at double size, so 16-pixel items fill 32 of the 34-pixel
            // wells.
            gfx.method_51448().method_22905(2f, 2f, 1f);
            gfx.method_51427(things == null ? new class_1799(MATERIALS[i]) : things[i], 0, 0);
            gfx.method_51448().method_22909();
        }
    }

    /** One tinted stack per material for a biome, in MATERIALS' order. */
    static class_1799[] things(class_2960 biome) {
        class_1799[] out = new class_1799[MATERIALS.length];
        for (int i = 0; i < MATERIALS.length; i++) out[i] = TintData.create(MATERIALS[i], biome);
        return out;
    }

    /**
     * Boxes are {x0, y0, x1, y1} in panel coordinates. Done is two pixels taller on each side than
     * Cancel.
     */
    private int[] blendBox() { return new int[]{RX0 + 4, GY + 138, RX1 - 4, GY + 152}; }

    private int[] cancelBox() { return new int[]{RX0 + 4, GY + 160, RX0 + 52, GY + 176}; }

    private int[] doneBox() { return new int[]{RX0 + 62, GY + 158, RX0 + 114, GY + 178}; }

    private boolean over(double mx, double my, int[] b) { return in(mx, my, b[0], b[1], b[2], b[3]); }

    /**
     * Draws a one-pixel drop shadow, a border that is dark when on, then a face that is lightest
     * when hovered. The label is trimmed to the inner width minus four and centred.
     */
    static void chip(class_332 gfx, class_327 font, int[] b, String label, boolean on, boolean hot) {
        rounded(gfx, b[0] + 1, b[1] + 1, b[2] + 1, b[3] + 1, 2, 0x30000000);
        rounded(gfx, b[0], b[1], b[2], b[3], 2, on ? 0xFF6B4A2A : 0xFFB89670);
        rounded(gfx, b[0] + 1, b[1] + 1, b[2] - 1, b[3] - 1, 2, hot ? 0xFFF8F0DE : on ? 0xFFF1E6CC : 0xFFE3D2B0);
        String shown = font.method_27523(label, b[2] - b[0] - 4);
        gfx.method_51433(font, shown,
            (b[0] + b[2]) / 2 - font.method_1727(shown) / 2, (b[1] + b[3]) / 2 - 3,
            on ? INK : FAINT, false);
    }

    /**
     * A hovered stroke lifts one pixel and brightens by 12%.
     */
    private void stroke(class_332 gfx, int[] b, String label, int paint, int ink, boolean hot) {
        int x0 = b[0];
        int x1 = b[2];
        int y0 = b[1] - (hot ? 1 : 0);
        int y1 = b[3] - (hot ? 1 : 0);
        int mid = (y0 + y1) / 2;
        int half = (y1 - y0) / 2;
        // Forces full alpha, since callers pass plain RGB such as 0xB48E62.
        int c = 0xFF000000 | (hot ? PaletteArt.scale(paint, 1.12) : paint);
        for (int x = x0; x < x1; x++) {
            float along = (float) (x - x0) / (x1 - x0);
            // Half-thickness runs from 0.55 of half at the ends to all of it mid-way. For Cancel,
            // 16 pixels tall, that is round(4.4) = 4 at the ends and 8 in the middle.
            int h = Math.max(2, Math.round(half * (0.55f + 0.45f * class_3532.method_15374(along * 3.1415927f))));
            // Swells in the middle, thins at the ends, with a ragged edge.
            int jag = (x * 13) % 7 == 0 ? 1 : 0;
            gfx.method_25294(x, mid - h + jag, x + 1, mid + h - ((x * 5) % 9 == 0 ? 1 : 0), c);
            if (x % 3 == 0) gfx.method_25294(x, mid - h + 2 + jag, x + 1, mid - h + 3 + jag, 0x30FFFFFF);
        }
        centered(gfx, label, (x0 + x1) / 2, mid - 4, ink);
    }

    @Override
    protected boolean clicked(double mx, double my, int button) {
        // Only the left button is handled.
        if (button != 0) return false;
        if (in(mx, my, GX, GY, GX + COLS * CELL, GY + ROWS * CELL)) {
            int col = (int) ((mx - GX) / CELL);
            int row = (int) ((my - GY) / CELL);
            // Clicks past the last choice in the grid are still consumed but change nothing.
            int index = (scroll + row) * COLS + col;
            if (index < shown.size()) {
                BiomeChoices.Choice c = shown.get(index);
                selected = c.id();
                pressed = c;
                pressedAt = now;
                class_310.method_1551().method_1483()
                    .method_4873(class_1109.method_4757(class_3417.field_15148, 1.6f, 0.35f));
            }
            return true;
        }
        if (over(mx, my, blendBox())) {
            // Cycles the blend mode through 0, 1, 2.
            blend = (blend + 1) % 3;
            class_310.method_1551().method_1483()
                .method_4873(class_1109.method_4757(class_3417.field_15015.comp_349(), 1.0f, 0.6f));
            return true;
        }
        if (over(mx, my, cancelBox())) { method_25419(); return true; }
        if (over(mx, my, doneBox())) { done(); return true; }
        return false;
    }

    private void done() {
        // Sends a flag for which hand holds the tool, plus the slot, the selected id (null for the
        // no-biome choice), two zero fields and the blend.
        BPNetwork.sendToServer(new PaintToolPacket(hand == class_1268.field_5810, slot, selected, 0, 0, blend));
        method_25419();
    }

    @Override
    public boolean method_25401(double mx, double my, double amount) {
        // Moves one row per wheel event whatever the amount; a positive amount scrolls toward the
        // top.
        scroll = class_3532.method_15340(scroll - (int) Math.signum(amount), 0, maxScroll());
        return true;
    }

    @Override
    public boolean method_25400(char c, int modifiers) {
        // Rejects control characters and caps the query at 48 characters.
        if (c < 32 || query.length() >= 48) return false;
        query += c;
        // Returns to the first row because the filtered list is about to change.
        scroll = 0;
        filter();
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        // 259 is the GLFW backspace key. Mask 0xE covers the Ctrl, Alt and Super modifier bits but
        // not Shift.
        if (key == 259 && !query.isEmpty()) { // backspace; with a modifier held it clears the tape
            query = (modifiers & 0xE) != 0 ? "" : query.substring(0, query.length() - 1);
            filter();
            return true;
        }
        // 257 and 335 are GLFW Enter and keypad Enter. All other keys go to the superclass.
        if (key == 257 || key == 335) { done(); return true; } // enter / keypad enter
        return super.method_25404(key, scan, modifiers);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Refreshes MATERIALS from the tinted blocks around the player: water first,
     * then the most common nearby tinted items, topped up from the defaults.
     */
    static void lookAround() {
        class_310 mc = class_310.method_1551();
        // Scans 25 by 25 columns, 13 blocks high, centred on the player: 8125 positions.
        final int reach = 12;
        List<class_1792> out = new ArrayList<>();
        out.add(class_1802.field_8705); // water always comes first
        if (mc.field_1687 != null && mc.field_1724 != null) {
            // Only blocks reported as tintable for this player count.
            Set<class_2960> tinted = TintableBlocks.reportedFor(mc.field_1724.method_5667());
            Map<class_1792, Integer> seen = new HashMap<>();
            class_2338 at = mc.field_1724.method_24515();
            class_2338.class_2339 q = new class_2338.class_2339();
            for (int dx = -reach; dx <= reach; dx++)
            for (int dz = -reach; dz <= reach; dz++)
            for (int dy = -6; dy <= 6; dy++) {
                q.method_10103(at.method_10263() + dx, at.method_10264() + dy, at.method_10260() + dz);
                class_2680 state = mc.field_1687.method_8320(q);
                // Air is skipped before the tintable lookup.
                if (state.method_26215()) continue;
                class_2248 block = state.method_26204();
                if (!tinted.contains(class_7923.field_41175.method_10221(block))) continue;
                class_1792 item = block.method_8389();
                // Blocks whose item is this one are not counted.
                if (item == class_1802.field_8162) continue;
                seen.merge(item, 1, Integer::sum);
            }
            // Sorts by count, highest first, and keeps at most eight, so with the first item the
            // list never exceeds nine. Ties keep HashMap order.
            seen.entrySet().stream()
                .sorted((a, b) -> b.getValue() - a.getValue())
                .limit(DEFAULTS.length - 1)
                .forEach(e -> out.add(e.getKey()));
        }
        // Top up from the defaults to a full set.
        for (class_1792 d : DEFAULTS) {
            // Adds defaults that are not already present until there are nine items.
            if (out.size() >= DEFAULTS.length) break;
            if (!out.contains(d)) out.add(d);
        }
        // Replaces the shared array; later previews and new screens read the new set.
        MATERIALS = out.toArray(new class_1792[0]);
    }
}
