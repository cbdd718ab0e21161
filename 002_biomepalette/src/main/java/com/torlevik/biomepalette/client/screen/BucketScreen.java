/*
 * Screen for configuring the tool held in one hand. The constructor reads the tool's current
 * settings through PaintToolData. The chosen biome id, material, radius, target and blend then
 * live in mutable fields that draw repaints from on every frame. The search query filters the
 * fixed biome list into shown, and scroll counts rows into shown; filter and maxScroll keep scroll
 * in range after each change. Clicks are hit-tested against the same box helpers the drawing uses.
 * Done or Enter sends one PaintToolPacket and closes, and method_25432 closes and drops art, after
 * which draw does nothing.
 */
package com.torlevik.biomepalette.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.torlevik.biomepalette.client.TintBlending;
import com.torlevik.biomepalette.item.PaintToolData;
import com.torlevik.biomepalette.net.BPNetwork;
import com.torlevik.biomepalette.net.PaintToolPacket;
import com.torlevik.biomepalette.tint.TintData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_1058;
import net.minecraft.class_1109;
import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

/**
 * Biome bucket settings: search and pick a biome, choose the preview material, the radius (2-8),
 * the tint target and how it blends; <i>Done</i> sends all of it to the server in one packet.
 */
public final class BucketScreen extends FittedScreen {
    /**
     * Fixed layout size handed to the superclass; every coordinate below is in this W by H space.
     */
    private static final int W = 380;
    private static final int H = 250;

    private static final int INK = 0xFF2E2A24;
    private static final int FAINT = 0xFF8A8478;
    private static final int CARD = 0xFFF5F1E6;
    private static final int LINE = 0xFF3A3328;

    /**
     * The grid is 9 columns by 6 rows of 20-pixel cells with its corner at (16, 40), so one page
     * holds 54 entries.
     */
    private static final int COLS = 9;
    private static final int ROWS = 6;
    private static final int CELL = 20;
    private static final int GX = 16;
    private static final int GY = 40;

    /**
     * The search field spans x 150 to 364, and the right-hand column spans 222 to 364.
     */
    private static final int SEARCH_X0 = 150;
    private static final int SEARCH_X1 = W - 16;
    private static final int SEARCH_Y = 12;
    private static final int RX0 = 222;
    private static final int RX1 = W - 16;
    /**
     * Material previews start at x 240, y 58 and step 36 pixels, three to a row.
     */
    private static final int PX = RX0 + 18;
    private static final int PY = 58;
    private static final int PCELL = 36;
    /**
     * Radius swatches are seven 25-pixel boxes 2 pixels apart at y 182: radius 2 starts at x 12,
     * radius 8 at 12 + 6 * 27 = 174.
     */
    private static final int SIZE_Y = 182;
    private static final int SIZE_W = 25;
    private static final int SIZE_GAP = 2;

    /**
     * hand and slot name the tool for the packet; slot is read once, when the screen opens.
     */
    private final class_1268 hand;
    private final int slot;
    /**
     * all is never replaced; shown is swapped for a new filtered list by filter and starts as the
     * same list.
     */
    private final List<BiomeChoices.Choice> all;
    private List<BiomeChoices.Choice> shown;

    /** One card per material per biome — built the first time the slip sees it, then reused. */
    private final Map<class_2960, class_1799[]> previews = new HashMap<>();
    /** Grid icons, keyed by biome and material. */
    private final Map<String, class_1799> pictures = new HashMap<>();

    /**
     * selected can become null when a grid entry without an id is clicked.
     */
    @Nullable private class_2960 selected;
    /**
     * Stays null until a preview is clicked; material() supplies a default from target until then.
     */
    @Nullable private class_1792 material;
    private int radius;
    /**
     * target takes 0 to 2 from the three target boxes; blend cycles 0, 1, 2 on each click.
     */
    private int target;
    private int blend;
    private String query = "";
    /**
     * Row offset into shown, kept between 0 and maxScroll().
     */
    private int scroll;

    @Nullable private BucketArt art;
    private final class_1058 wool;


    BucketScreen(class_1268 hand) {
        super(class_2561.method_43471("screen.biomepalette.paint.title"), W, H, "biome_bucket");
        this.hand = hand;
        class_310 mc = class_310.method_1551();
        this.slot = mc.field_1724.method_31548().field_7545;

        class_1799 held = mc.field_1724.method_5998(hand);
        PaintToolData data = PaintToolData.read(held);
        boolean configured = PaintToolData.configured(held);
        // An unconfigured tool opens on plains with radius 3; a configured radius is clamped to
        // 2..8 so it always matches a swatch. Target and blend are copied either way.
        this.selected = configured ? data.biome() : class_2960.method_12829("minecraft:plains");
        this.radius = configured ? class_3532.method_15340(data.radius(), 2, 8) : 3;
        this.target = data.target();
        this.blend = data.blend();

        this.all = BiomeChoices.all();
        this.shown = all;
        this.wool = mc.method_1554().method_4743().method_3339(class_2246.field_10446.method_9564());

        // Spatter colours for the cloth art, sampled across the biome list.
        List<Integer> spatters = new ArrayList<>();
        // Starts at index 1 and steps size/8 (at least 1), taking two colours per biome until 16.
        // With 80 biomes the step is 10, so biomes 1, 11, ..., 71 give 16 colours.
        for (int i = 1; i < all.size() && spatters.size() < 16; i += Math.max(1, all.size() / 8)) {
            BiomeChoices.Choice c = all.get(i);
            spatters.add(c.grass());
            // After the grass colour, size % 4 is 1 for the first, third, ... biome, so the second
            // colour alternates water, foliage, water.
            spatters.add(spatters.size() % 4 == 1 ? c.water() : c.foliage());
        }
        this.art = new BucketArt(W, H, spatters);

        // Open on the picked biome, in view.
        int at = shown.indexOf(BiomeChoices.find(all, selected));
        // Puts the picked row about three rows down: at index 50, row 5 - 3 = 2, clamped to
        // maxScroll. When the pick is not in the list, scroll stays 0.
        if (at >= 0) scroll = class_3532.method_15340(at / COLS - ROWS / 2, 0, maxScroll());
    }


    private void filter() {
        shown = BiomeChoices.matching(all, query);
        // A shorter list can lower maxScroll, so scroll is clamped again here.
        scroll = class_3532.method_15340(scroll, 0, maxScroll());
    }

    private int maxScroll() {
        // Ceiling division: 100 entries give 12 rows and a max scroll of 6, while 54 or fewer give
        // 0.
        int rows = (shown.size() + COLS - 1) / COLS;
        return Math.max(0, rows - ROWS);
    }

    /** The colour of the picked biome, for the size swatches and the Done sticker. */
    private int paint() {
        BiomeChoices.Choice c = BiomeChoices.find(all, selected);
        // The fallback and both biome colours are plain RGB with no alpha; callers add alpha or
        // pass it as a sticker face.
        if (c == null || c.id() == null) return 0xF2F0EA;
        // Target 2 previews the water colour; targets 0 and 1 use grass.
        return target == 2 ? c.water() : c.grass();
    }

    private class_1792 material() {
        // Without a clicked material the default follows target, with target 2 giving field_8705
        // and others field_8270.
        return material != null ? material : (target == 2
                ? class_1802.field_8705 : class_1802.field_8270);
    }

    /** The biome's tint worn by the current material, cached per biome and material. */
    private class_1799 picture(BiomeChoices.Choice c) {
        class_1792 base = material();
        // Entries without an id get a plain untinted stack and are not cached.
        if (c.id() == null) return new class_1799(base);
        // The key joins id and material, so changing material adds new cache entries and keeps the
        // old ones.
        return pictures.computeIfAbsent(c.id() + "/" + base, k -> TintData.create(base, c.id()));
    }

    @Override
    public void method_25432() {
        super.method_25432();
        // Nulling art makes draw return early from then on.
        if (art != null) art.close();
        art = null;
    }

    @Override
    protected int gripLight() {
        return 0xFFF5F1E6;
    }

    @Override
    protected int gripDark() {
        return 0xFF8C826E;
    }

    @Override
    protected void draw(class_332 gfx, int mx, int my, float partialTick) {
        if (art == null) return;

        drawCloth(gfx);
        RenderSystem.enableBlend();
        // Blending is on, so the art's transparent areas show the cloth beneath.
        gfx.method_25290(art.id, 0, 0, 0, 0, W, H, W, H);

        text(gfx, class_2561.method_43471("item.biomepalette.biome_bucket").getString(), 17, 16, INK);
        drawSearch(gfx);
        BiomeChoices.Choice hovered = drawGrid(gfx, mx, my);
        // The hovered biome if any, otherwise the picked one.
        drawPicked(gfx, hovered != null ? hovered : BiomeChoices.find(all, selected), mx, my);
        drawSizes(gfx, mx, my);
        drawSettings(gfx, mx, my);
    }

    /** Tinted wool backdrop with a drop shadow, an outline and a stitched border. */
    private void drawCloth(class_332 gfx) {
        // The shadow is offset 3 pixels and the cloth is clipped to W-3 by H-3, leaving the shadow
        // visible at the right and bottom.
        gfx.method_25294(3, 3, W, H, 0x50000000);

        scissor(gfx, 0, 0, W - 3, H - 3);
        tint(gfx, 0xEDE4D0);
        for (int y = 0; y < H; y += 32) {
            // Each 32-pixel tile draws a 16 by 16 region of the wool sprite, doubling it in size.
            for (int x = 0; x < W; x += 32) part(gfx, wool, x, y, 32, 32, 0, 0, 16, 16);
        }
        untint(gfx);
        gfx.method_44380();

        outline(gfx, 0, 0, W - 3, H - 3, 0xFF8C826E);
        // Stitches are 3 pixels long every 6 pixels, 5 pixels in from each edge.
        for (int x = 8; x < W - 11; x += 6) {
            gfx.method_25294(x, 5, x + 3, 6, 0xFFB8AC92);
            gfx.method_25294(x, H - 9, x + 3, H - 8, 0xFFB8AC92);
        }
        for (int y = 8; y < H - 11; y += 6) {
            gfx.method_25294(5, y, 6, y + 3, 0xFFB8AC92);
            gfx.method_25294(W - 9, y, W - 8, y + 3, 0xFFB8AC92);
        }
    }

    /** The search field, drawn as a sticker with a blinking cursor. */
    private void drawSearch(class_332 gfx) {
        int[] b = {SEARCH_X0, SEARCH_Y, SEARCH_X1, SEARCH_Y + 16};
        sticker(gfx, b, 0xFFFFFFFF, false);

        // Trim to fit: the placeholder loses its end, the query its start so the typed end stays visible.
        boolean empty = query.isEmpty();
        String shown = empty ? class_2561.method_43471("screen.biomepalette.paint.search").getString() : query;
        // Room for text is 357 - 155 = 202 pixels.
        int room = (SEARCH_X1 - 7) - (SEARCH_X0 + 5);
        // Stops at one character, so the text never trims to empty.
        while (field_22793.method_1727(shown) > room && shown.length() > 1) {
            shown = empty ? shown.substring(0, shown.length() - 1) : shown.substring(1);
        }
        text(gfx, shown, SEARCH_X0 + 5, SEARCH_Y + 4, empty ? FAINT : INK);
        // age / 6 being even shows the cursor, so it blinks in runs of six.
        if ((age / 6) % 2 == 0) {
            // With an empty query the cursor sits before the placeholder; otherwise it follows the
            // last visible character.
            int cx = empty ? SEARCH_X0 + 3 : SEARCH_X0 + 5 + field_22793.method_1727(shown) + 1;
            gfx.method_25294(cx, SEARCH_Y + 3, cx + 1, SEARCH_Y + 13, INK);
        }
    }

    /** Every biome as an icon on the rack; returns whichever is under the cursor. */
    @Nullable
    private BiomeChoices.Choice drawGrid(class_332 gfx, int mx, int my) {
        int w = COLS * CELL;
        // The extra 4 pixels give the card a lower margin below the last row.
        int h = ROWS * CELL + 4;
        sticker(gfx, new int[]{GX - 4, GY - 4, GX + w + 9, GY + h}, 0xFFFFFFFF, false);
        BiomeChoices.Choice hovered = null;

        // The visible page of the filtered list.
        for (int i = 0; i < COLS * ROWS; i++) {
            // Cell i maps to row scroll + i / 9: with scroll 2, cell 10 is (2 + 1) * 9 + 1 = 28.
            int index = (scroll + i / COLS) * COLS + i % COLS;
            int x = GX + (i % COLS) * CELL;
            int y = GY + (i / COLS) * CELL;
            slot(gfx, x + 1, y + 1, 18);
            // Slots past the end of shown are still drawn empty.
            if (index >= shown.size()) continue;

            BiomeChoices.Choice c = shown.get(index);
            boolean hot = in(mx, my, x, y, x + CELL, y + CELL);
            if (hot) hovered = c;
            // Entries without a biome id get a diagonal strike over the icon.
            gfx.method_51427(picture(c), x + 2, y + 2);
            if (c.id() == null) {
                gfx.method_51448().method_22903();
                // Raised to z 200 so the strike is drawn over the item icon.
                gfx.method_51448().method_46416(0, 0, 200);
                for (int k = 0; k < 12; k++) {
                    // Twelve one-pixel squares stepping up and right form the diagonal.
                    gfx.method_25294(x + 4 + k, y + CELL - 5 - k, x + 4 + k + 1, y + CELL - 5 - k + 1, 0xC0B02020);
                }
                gfx.method_51448().method_22909();
            }
            gfx.method_51448().method_22903();
            gfx.method_51448().method_46416(0, 0, 200);
            if (hot) gfx.method_25294(x + 2, y + 2, x + CELL - 2, y + CELL - 2, 0x60FFFFFF);
            // Objects.equals also marks an id-less entry when selected is null.
            if (Objects.equals(c.id(), selected)) {
                outline(gfx, x, y, x + CELL, y + CELL, 0xFFFFFFFF);
                outline(gfx, x - 1, y - 1, x + CELL + 1, y + CELL + 1, LINE);
            }
            gfx.method_51448().method_22909();
        }
        if (shown.isEmpty()) {
            wrapped(gfx, class_2561.method_43471("screen.biomepalette.paint.empty"),
                    RX0 - 116, GY + 40, 160, FAINT);
        }

        // Scroll bar when the list overflows.
        int max = maxScroll();
        if (max > 0) {
            int track = h - 4;
            // Thumb length is visible rows over total rows, at least 12: track 120 with max 6
            // gives 120 * 6 / 12 = 60, moving over the remaining 60 pixels as scroll goes 0 to 6.
            int bar = Math.max(12, track * ROWS / (ROWS + max));
            int at = GY + (track - bar) * scroll / max;
            gfx.method_25294(GX + w + 3, GY, GX + w + 4, GY + track, 0xFFDAD4C6);
            gfx.method_25294(GX + w + 2, at, GX + w + 5, at + bar, 0xFF8C826E);
        }
        return hovered;
    }

    /** A bevelled inventory-style slot. */
    private static void slot(class_332 gfx, int x, int y, int size) {
        gfx.method_25294(x, y, x + size, y + size, 0xFF8B8B8B);
        gfx.method_25294(x, y, x + size, y + 1, 0xFF373737);
        gfx.method_25294(x, y, x + 1, y + size, 0xFF373737);
        gfx.method_25294(x + 1, y + size - 1, x + size, y + size, 0xFFFFFFFF);
        gfx.method_25294(x + size - 1, y + 1, x + size, y + size, 0xFFFFFFFF);
    }

    /** The biome's name and mod, and the material previews. */
    private void drawPicked(class_332 gfx, @Nullable BiomeChoices.Choice c, int mx, int my) {
        int cx = (RX0 + RX1) / 2;
        if (c != null) {
            fitted(gfx, c.name().getString(), cx, 40, RX1 - RX0, INK);
            if (!c.mod().isEmpty()) fitted(gfx, c.mod(), cx, 50, RX1 - RX0, FAINT);
        }

        // Material previews, drawn at twice the size.
        class_1799[] things = (c != null && c.id() != null)
                ? previews.computeIfAbsent(c.id(), BiomePaintScreen::things) : null;
        int PSLOT = 34; // keep the 2px gap between the enlarged cells
        // previews caches BiomePaintScreen.things per biome id, in the same order as MATERIALS;
        // with no id the plain materials are drawn instead.
        for (int i = 0; i < BiomePaintScreen.MATERIALS.length; i++) {
            int x = PX + (i % 3) * PCELL;
            int y = PY + (i / 3) * PCELL;
            boolean hot = in(mx, my, x, y, x + PCELL - 2, y + PCELL - 2);
            slot(gfx, x, y, PSLOT);
            gfx.method_51448().method_22903();
            gfx.method_51448().method_46416(x + 1, y + 1, 0);
            // After moving to the slot interior, scaling by 2 makes a 16-pixel icon fill 32 of the
            // 34-pixel slot.
            gfx.method_51448().method_22905(2, 2, 1);
            gfx.method_51427(things == null ? new class_1799(BiomePaintScreen.MATERIALS[i]) : things[i], 0, 0);
            gfx.method_51448().method_22909();
            gfx.method_51448().method_22903();
            gfx.method_51448().method_46416(0, 0, 200);
            if (hot) gfx.method_25294(x + 1, y + 1, x + PCELL - 3, y + PCELL - 3, 0x50FFFFFF);
            // Compares with material() so the default material is outlined before any click.
            if (BiomePaintScreen.MATERIALS[i] == material()) {
                outline(gfx, x - 1, y - 1, x + PCELL - 1, y + PCELL - 1, 0xFFFFFFFF);
                outline(gfx, x - 2, y - 2, x + PCELL, y + PCELL, LINE);
            }
            gfx.method_51448().method_22909();
        }
    }

    /** The radius swatches — each a disc of that radius in the current paint. */
    private void drawSizes(class_332 gfx, int mx, int my) {
        text(gfx, class_2561.method_43469("screen.biomepalette.paint.radius", radius).getString(),
                GX - 2, SIZE_Y - 12, INK);

        int paint = paint();
        // The rim colour is the paint scaled to 60 percent, with full alpha.
        int edge = 0xFF000000 | PaletteArt.scale(paint, 0.6);
        for (int r = 2; r <= 8; r++) {
            int[] b = sizeBox(r);
            boolean on = r == radius;
            boolean hot = over(mx, my, b);
            sticker(gfx, b, on ? PaletteArt.mix(paint, 0xFFFFFF, 0.6) : 0xFFFFFFFF, hot);

            int cx = (b[0] + b[2]) / 2;
            int cy = (b[1] + b[3]) / 2 - (hot ? 1 : 0);
            // The loop covers one pixel beyond the radius so rim pixels fit.
            for (int dz = -r - 1; dz <= r + 1; dz++) {
                for (int dx = -r - 1; dx <= r + 1; dx++) {
                    // For r = 2, (1, 1) is inside at 2 <= 4, while (2, 1) is out at 5 and becomes
                    // rim because (1, 1) is inside.
                    boolean inside = dx * dx + dz * dz <= r * r;
                    // The rim right outside the circle, so the disc has an edge.
                    boolean rim = !inside && ((dx - 1) * (dx - 1) + dz * dz <= r * r
                            || (dx + 1) * (dx + 1) + dz * dz <= r * r
                            || dx * dx + (dz - 1) * (dz - 1) <= r * r
                            || dx * dx + (dz + 1) * (dz + 1) <= r * r);
                    if (inside) {
                        // Pixels with an odd dx + dz are darkened to 90 percent, giving a
                        // checkerboard.
                        int shade = ((dx + dz) & 1) == 0 ? paint : PaletteArt.scale(paint, 0.9);
                        gfx.method_25294(cx + dx, cy + dz, cx + dx + 1, cy + dz + 1, 0xFF000000 | shade);
                    } else if (rim) {
                        gfx.method_25294(cx + dx, cy + dz, cx + dx + 1, cy + dz + 1, edge);
                    }
                }
            }
            centered(gfx, String.valueOf(r), cx + 1, b[3] + 3, on ? INK : FAINT);
        }
    }

    /** Tint target, blending mode, Cancel and Done. */
    private void drawSettings(class_332 gfx, int mx, int my) {
        int paint = paint();
        class_1799 grass = new class_1799(class_1802.field_8270);
        class_1799 bucket = new class_1799(class_1802.field_8705);
        for (int t = 0; t < 3; t++) {
            int[] b = targetBox(t);
            boolean hot = over(mx, my, b);
            // Boxes are 46 wide at a 48-pixel step; target 0 shows both icons, 1 grass only and 2
            // the bucket only.
            sticker(gfx, b, t == target ? PaletteArt.mix(paint, 0xFFFFFF, 0.6) : 0xFFFFFFFF, hot);
            int x = (b[0] + b[2]) / 2;
            int y = b[1] + 2 - (hot ? 1 : 0);
            if (t == 0) {
                gfx.method_51427(grass, x - 16, y);
                gfx.method_51427(bucket, x, y);
            } else {
                gfx.method_51427(t == 1 ? grass : bucket, x - 8, y);
            }
        }

        int[] b = blendBox();
        boolean hot = over(mx, my, b);
        sticker(gfx, b, 0xFFFFFFFF, hot);
        centered(gfx, TintBlending.label(blend).getString(), (b[0] + b[2]) / 2, b[1] + 4 - (hot ? 1 : 0), INK);

        b = cancelBox();
        hot = over(mx, my, b);
        sticker(gfx, b, 0xFFFFFFFF, hot);
        centered(gfx, class_2561.method_43471("gui.cancel").getString(), (b[0] + b[2]) / 2, (b[1] + b[3]) / 2 - 4 - (hot ? 1 : 0), INK);

        b = doneBox();
        hot = over(mx, my, b);
        sticker(gfx, b, paint, hot);
        // Luma with weights 0.30, 0.59, 0.11 above 170 picks dark text: 0x7FB238 gives 38.1 +
        // 105.0 + 6.2 = 149.3, so its label is white.
        boolean light = ((paint >> 16) & 0xFF) * 0.30 + ((paint >> 8) & 0xFF) * 0.59 + (paint & 0xFF) * 0.11 > 170;
        centered(gfx, class_2561.method_43471("gui.done").getString(), (b[0] + b[2]) / 2, (b[1] + b[3]) / 2 - 4 - (hot ? 1 : 0), light ? INK : 0xFFFFFFFF);
    }


    /** A sticky note: drop shadow, dark border, tinted face with a highlight and a lower shade. */
    private static void sticker(class_332 gfx, int[] b, int face, boolean hot) {
        // A hovered sticker lifts one pixel and its bottom shadow grows by one.
        int x0 = b[0], y0 = b[1] - (hot ? 1 : 0), x1 = b[2], y1 = b[3] - (hot ? 1 : 0);
        gfx.method_25294(x0 + 1, y1, x1 + 1, y1 + 1 + (hot ? 1 : 0), 0x50000000);
        gfx.method_25294(x1, y0 + 1, x1 + 1, y1, 0x50000000);

        // Two overlapping rectangles draw the border with its corner pixels left out.
        gfx.method_25294(x0 + 1, y0, x1 - 1, y1, LINE);
        gfx.method_25294(x0, y0 + 1, x1, y1 - 1, LINE);
        // 0xFFFFFFFF is a negative int, so the white faces passed elsewhere take the fallback
        // branch and draw cream, or white when hovered. Plain RGB faces such as paint() are
        // non-negative and keep their colour.
        int c = face >= 0 ? 0xFF000000 | (hot ? PaletteArt.scale(face, 1.08) : face)
                : (hot ? 0xFFFFFFFF : 0xFFF5F1E6);
        gfx.method_25294(x0 + 1, y0 + 1, x1 - 1, y1 - 1, c);

        gfx.method_25294(x0 + 1, y0 + 1, x1 - 1, y0 + 2, 0x50FFFFFF);
        gfx.method_25294(x0 + 1, y1 - 2, x1 - 1, y1 - 1, 0x30000000);
    }

    private static void outline(class_332 gfx, int x0, int y0, int x1, int y1, int colour) {
        gfx.method_25294(x0, y0, x1, y0 + 1, colour);
        gfx.method_25294(x0, y1 - 1, x1, y1, colour);
        gfx.method_25294(x0, y0, x0 + 1, y1, colour);
        gfx.method_25294(x1 - 1, y0, x1, y1, colour);
    }

    private static void tint(class_332 gfx, int rgb) {
        RenderSystem.enableBlend();
        // Channels are split from RGB and scaled to 0..1 at full alpha.
        gfx.method_51422(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, 1);
    }

    private static void untint(class_332 gfx) {
        gfx.method_51422(1, 1, 1, 1);
    }

    private static void part(class_332 gfx, class_1058 sprite, int x, int y, int w, int h, int u, int v, int uw, int vh) {
        int sw = sprite.method_45851().method_45807();
        int sh = sprite.method_45851().method_45815();
        // aw and ah divide the sprite's pixel size by the difference of two of its coordinates and
        // serve as the texture size in the blit; u, v, uw and vh are in sixteenths of the sprite.
        int aw = Math.round(sw / (sprite.method_4577() - sprite.method_4594()));
        int ah = Math.round(sh / (sprite.method_4575() - sprite.method_4593()));
        float fx = sw / 16f;
        float fy = sh / 16f;
        gfx.method_25293(sprite.method_45852(), x, y, w, h,
                sprite.method_4594() * aw + u * fx,
                sprite.method_4593() * ah + v * fy,
                Math.max(1, Math.round(uw * fx)), Math.max(1, Math.round(vh * fy)), aw, ah);
    }


    private int[] sizeBox(int r) {
        // Radius r sits at column r - 2 of the swatch row.
        int x = GX - 4 + (r - 2) * (SIZE_W + SIZE_GAP);
        return new int[]{x, SIZE_Y, x + SIZE_W, SIZE_Y + SIZE_W};
    }

    private int[] targetBox(int t) {
        return new int[]{RX0 + t * 48, 172, RX0 + t * 48 + 46, 192};
    }

    private int[] blendBox() {
        return new int[]{RX0, 198, RX1 + 2, 214};
    }

    private int[] cancelBox() {
        return new int[]{RX0, 222, RX0 + 58, 240};
    }

    private int[] doneBox() {
        return new int[]{RX0 + 64, 220, RX1 + 2, 242};
    }

    private boolean over(double mx, double my, int[] b) {
        return in(mx, my, b[0], b[1], b[2], b[3]);
    }

    @Override
    protected boolean clicked(double mx, double my, int button) {
        // Only button 0 is handled; other buttons return false.
        if (button != 0) return false;

        // Pick a biome from the grid.
        if (in(mx, my, GX, GY, GX + COLS * CELL, GY + ROWS * CELL)) {
            // Same index mapping as drawGrid. A click on an empty cell still returns true but
            // changes nothing.
            int index = (scroll + (int) ((my - GY) / CELL)) * COLS + (int) ((mx - GX) / CELL);
            if (index < shown.size()) {
                // The pick can be null when the entry has no id.
                selected = shown.get(index).id();
                class_310.method_1551().method_1483().method_4873(
                        class_1109.method_4757(class_3417.field_15126, 1.2f, 0.3f));
            }
            return true;
        }

        for (int i = 0; i < BiomePaintScreen.MATERIALS.length; i++) {
            int x = PX + (i % 3) * PCELL;
            int y = PY + (i / 3) * PCELL;
            // The hit area matches the hover highlight drawn in drawPicked.
            if (in(mx, my, x, y, x + PCELL - 2, y + PCELL - 2)) {
                material = BiomePaintScreen.MATERIALS[i];
                click();
                return true;
            }
        }

        for (int r = 2; r <= 8; r++) {
            if (over(mx, my, sizeBox(r))) { radius = r; click(); return true; }
        }
        for (int t = 0; t < 3; t++) {
            if (over(mx, my, targetBox(t))) { target = t; click(); return true; }
        }
        if (over(mx, my, blendBox())) {
            // Cycles 0, 1, 2, 0.
            blend = (blend + 1) % 3;
            click();
            return true;
        }
        if (over(mx, my, cancelBox())) {
            // Closes without sending anything, so the tool keeps its old settings.
            method_25419();
            return true;
        }
        if (over(mx, my, doneBox())) {
            done();
            return true;
        }
        return false;
    }

    private void click() {
        class_310.method_1551().method_1483().method_4873(
                class_1109.method_4757((class_3414) class_3417.field_15015.comp_349(), 1.0f, 0.6f));
    }

    private void done() {
        // The first argument is whether the screen was opened for field_5810; material is not part
        // of the packet.
        BPNetwork.sendToServer(new PaintToolPacket(hand == class_1268.field_5810, slot,
                selected, radius, target, blend));
        method_25419();
    }

    public boolean method_25401(double mx, double my, double amount) {
        // Moves one row per wheel event whatever the amount; a positive amount scrolls up.
        scroll = class_3532.method_15340(scroll - (int) Math.signum(amount), 0, maxScroll());
        return true;
    }

    public boolean method_25400(char c, int modifiers) {
        // Characters below 32 and input past 48 characters are refused with false.
        if (c < 32 || query.length() >= 48) return false;
        query += c;
        // A new character resets scroll before filtering, so matches are shown from the top.
        scroll = 0;
        filter();
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        // Key 259 on a non-empty query drops the last character, or clears it all when any of the
        // 0xE modifier bits is set; on an empty query the key falls through to the superclass.
        if (key == 259 && !query.isEmpty()) {
            query = (modifiers & 0xE) != 0 ? "" : query.substring(0, query.length() - 1);
            filter();
            return true;
        }
        // Enter confirms.
        if (key == 257 || key == 335) {
            done();
            return true;
        }
        return super.method_25404(key, scan, modifiers);
    }

    @Override
    public boolean method_25421() {
        // Always returns false.
        return false;
    }
}
