package com.torlevik.biomepalette.client.screen;

import com.torlevik.biomepalette.menu.TintingTableMenu;
import com.torlevik.biomepalette.net.BPNetwork;
import com.torlevik.biomepalette.net.SelectBiomePacket;
import com.torlevik.biomepalette.tint.BiomeNames;
import com.torlevik.biomepalette.tint.TintData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.class_1661;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1959;
import net.minecraft.class_2378;
import net.minecraft.class_2397;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_465;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** The tinting table screen: a searchable biome grid, a row of comparison materials and
 * a drip in the chosen paint colour. The biome list is drawn by offset math, without
 * per-entry widgets. */
public class TintingTableScreen extends class_465<TintingTableMenu> {

    /** Biome grid is 8 wide × 3 tall (24 cells). */
    private static final int COLS = 8, ROWS = 3, CELL = 18;
    private static final int GRID_X = 38, GRID_Y = 34;
    private static final int SCROLL_X = 186, SCROLL_Y = GRID_Y, SCROLL_TRACK_H = 54;
    private static final int SCROLLER_W = 12, SCROLLER_H = 15;
    private static final int SEARCH_X = 38, SEARCH_Y = 18, SEARCH_W = 160, SEARCH_H = 12;

    private static final int CREAM = 0xF0E2C4, CREAM_FAINT = 0x9A8466, TILE = 0x9E9B95;

    // the source: the all-biome list and the visible (search-filtered) subset
    private record Entry(class_2960 id, class_2561 name, String searchKey, class_1799 preview, int paint) {}
    private final List<Entry> allEntries = new ArrayList<>();
    private final List<Entry> shown = new ArrayList<>();

    private class_342 searchBox;
    private class_1792 cachedBase;
    private boolean cachedWasTinted;
    private float scrollOffset;
    private boolean scrolling;
    private int startIndex;            // first visible entry (a multiple of COLS)
    private class_2960 selected;
    /** a material item shown in place of the actual base so its tint can be compared.
     * Null = show the actual base. */
    private class_1792 comparison;

    /** the comparison materials shown on the bench */
    private static final class_1792[] MATERIALS = {
        class_1802.field_8705, class_1802.field_8270, class_1802.field_8602,
        class_1802.field_8256, class_1802.field_8471, class_1802.field_8561,
        class_1802.field_17503, class_1802.field_17523, class_1802.field_17531
    };
    private final class_1799[] materialPreviews = new class_1799[MATERIALS.length];
    private class_2960 cachedPalette;
    private boolean previewsReady;

    public TintingTableScreen(TintingTableMenu menu, class_1661 inv, class_2561 title) {
        super(menu, inv, title);
        // The panel is 212 × 222. The label and grid offsets below are measured from its corner.
        this.field_2792 = 212;
        this.field_2779 = 222;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        field_25267 = 18;
        field_25268 = 6;
        field_25269 = 25;
        field_25270 = 131;

        searchBox = new class_342(this.field_22793, field_2776 + SEARCH_X + 4, field_2800 + SEARCH_Y + 2,
            SEARCH_W - 8, 8, class_2561.method_43471("gui.biomepalette.search"));
        // The search field accepts at most 64 characters.
        searchBox.method_1880(64);
        searchBox.method_1858(false);
        searchBox.method_1868(CREAM);
        // Every edit filters the list again and jumps back to the top row.
        searchBox.method_1863(s -> { applyFilter(); resetScroll(); });

        method_37063(searchBox);
        // Forced because the cached base and tinted state can already match the current input when
        // init runs again, and the list must still be built.
        rebuildEntries(true);
    }

    @Override
    protected void method_37432() {
        super.method_37432();
        // The input slot is checked every tick, but a rebuild only happens when the base or its
        // tinted state changes.
        rebuildEntries(false);
    }

    /** Rebuild the source entries when the bench's input changes: a different base item,
     * or its tinted state flipping (tinted or reverted). Unless forced, nothing is rebuilt
     * while both stay the same. */
    private void rebuildEntries(boolean force) {
        class_1799 stack = field_2797.getInputStack();
        class_1792 base = TintingTableMenu.baseItemOf(stack);
        boolean isTinted = TintData.isTinted(stack);
        // Unless forced, rebuilding stops here while the base item and its tinted state match the
        // cache. Clicking a comparison material changes neither, so that path must pass
        // force=true.
        if (!force && base == cachedBase && isTinted == cachedWasTinted) return;
        // a fresh base drops any comparison peek; a reveal/revert keeps it
        if (base != cachedBase) comparison = null;
        cachedBase = base;
        cachedWasTinted = isTinted;
        allEntries.clear();
        // With no base or no world, the list stays empty. The filter and scroll still reset so
        // that shown and startIndex never refer to old entries.
        if (base == null || this.field_22787 == null || this.field_22787.field_1687 == null) {
            applyFilter(); resetScroll(); return;
        }
        // The previews show the comparison material when one is picked. The tint still comes from
        // each biome.
        class_1792 previewBase = comparison != null ? comparison : base;

        // pinned first entry — the original whitewash, only offered once tinted
        if (isTinted) {
            class_1799 plain = new class_1799(previewBase);
            // A stack that comes out empty is skipped, so the pinned entry is left out rather than
            // drawn as a blank cell.
            if (!plain.method_7960())
                allEntries.add(new Entry(TintingTableMenu.ORIGINAL, class_2561.method_43471("gui.biomepalette.original"), "original", plain, 0x8A7A66));
        }

        class_2378<class_1959> biomeReg = this.field_22787.field_1687.method_30349().method_33310(class_7924.field_41236).orElse(null);
        if (biomeReg == null) { applyFilter(); resetScroll(); return; }

        List<Entry> built = new ArrayList<>();
        for (class_2960 id : biomeReg.method_10235()) {
            class_2561 name = BiomeNames.display(id);
            class_1799 preview = TintData.create(previewBase, id);
            // The key joins the display name and the id, so a query can match either one.
            // Locale.ROOT keeps the lowercasing the same in every locale.
            String key = (name.getString() + " " + id).toLowerCase(Locale.ROOT);
            built.add(new Entry(id, name, key, preview, paintOf(biomeReg.method_10223(id), previewBase)));
        }
        // Biomes in the minecraft namespace come first, then other namespaces alphabetically, then
        // names ignoring case. Only the biomes are sorted, so the pinned original entry stays at
        // index 0.
        built.sort(Comparator.<Entry, Integer>comparing(e -> "minecraft".equals(e.id.method_12836()) ? 0 : 1)
            .thenComparing(e -> e.id.method_12836())
            .thenComparing(e -> e.name.getString(), String.CASE_INSENSITIVE_ORDER));
        allEntries.addAll(built);
        applyFilter();
        resetScroll();
    }

    /** the biome's paint colour for the base item being tinted — the colour that base
     * itself takes from this biome, so the dripped pixels read as "this base, tinted
     * here". Falls back to the grass colour for any other base. */
    private static int paintOf(@Nullable class_1959 biome, class_1792 base) {
        // With no biome, the neutral colour is the same one used for the original entry and the
        // drip fallback.
        if (biome == null) return 0x8A7A66;
        // The mask drops the top byte, so callers always OR in their own alpha.
        if (base == class_1802.field_8705) return biome.method_8687() & 0xFFFFFF;
        // leaves (and this one material) take the foliage colour, everything else the grass colour
        if (base != class_1802.field_17523 && !(base instanceof class_1747 bi && bi.method_7711() instanceof class_2397))
            return biome.method_8711(0.0, 0.0) & 0xFFFFFF;
        return biome.method_8698() & 0xFFFFFF;
    }

    /** refresh {@link #shown} from {@link #allEntries} against the search query */
    private void applyFilter() {
        shown.clear();
        // A missing search box counts as an empty query. Trimming means a query of only spaces
        // shows every entry.
        String query = searchBox == null ? "" : searchBox.method_1882().trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) { shown.addAll(allEntries); return; }
        for (Entry e : allEntries) if (e.searchKey.contains(query)) shown.add(e);
    }

    /**
     * This is called after every change to shown, so startIndex can never point past the filtered
     * list.
     */
    private void resetScroll() { scrollOffset = 0f; startIndex = 0; }

    /**
     * Ceiling division: 25 entries make 4 rows, which leaves 1 row of scrolling.
     */
    private int totalRows() { return (shown.size() + COLS - 1) / COLS; }
    private boolean canScroll() { return totalRows() > ROWS; }
    private int maxScrollRows() { return Math.max(0, totalRows() - ROWS); }

    private void applyScroll(float offset) {
        scrollOffset = class_3532.method_15363(offset, 0f, 1f);
        // The start snaps to whole rows. With 10 rows, the maximum is 7, so an offset of 0.5 gives
        // round(3.5) = 4 and a startIndex of 32.
        startIndex = Math.round(scrollOffset * maxScrollRows()) * COLS;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double delta) {
        if (canScroll()) {
            // Dividing by maxScrollRows makes one wheel step move about one row. canScroll
            // guarantees that the divisor is at least 1.
            applyScroll(scrollOffset - (float) delta / maxScrollRows());
            return true;
        }
        return super.method_25401(mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (scrolling && canScroll()) {
            int top = field_2800 + SCROLL_Y;
            float travel = SCROLL_TRACK_H - SCROLLER_H;
            // The scroller is centred on the cursor. Travel is 54 - 15 = 39 px, and applyScroll
            // clamps the result to 0..1.
            applyScroll(((float) mouseY - top - SCROLLER_H / 2f) / travel);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Releasing any button ends a drag, even if the release happens outside the track.
        scrolling = false;
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int mat = materialAt(mouseX, mouseY);
        // Materials are checked before the grid, and only the left button picks one.
        if (button == 0 && mat >= 0) {        // compare: preview the biomes on this material
            comparison = MATERIALS[mat];
            // The base is unchanged, so comparison survives the rebuild. Force is needed because
            // the cache check would otherwise skip it.
            rebuildEntries(true);                            // rebuild the biome previews now
            return true;
        }
        int idx = cellAt(mouseX, mouseY);
        if (idx >= 0) {
            // idx is an index into shown, not allEntries, so it always matches the filtered view
            // that was drawn.
            Entry entry = shown.get(idx);
            selected = entry.id;                              // instant baked-preview feedback
            BPNetwork.sendToServer(new SelectBiomePacket(entry.id));
            if (this.field_22787 != null && this.field_22787.field_1724 != null)
                this.field_22787.field_1724.method_5783(class_3417.field_17711, 1f, 1f);
            return true;
        }
        // A drag can start anywhere in the scroller column along the full track height, not only
        // on the handle.
        if (canScroll()
            && mouseX >= field_2776 + SCROLL_X && mouseX < field_2776 + SCROLL_X + SCROLLER_W
            && mouseY >= field_2800 + SCROLL_Y && mouseY < field_2800 + SCROLL_Y + SCROLL_TRACK_H) {
            scrolling = true;
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape is handled before the search box, so the screen still closes while the box has
        // focus.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) { method_25419(); return true; }
        // route typing to the box; while it can take input, no key falls through to the screen
        if (searchBox.method_25404(keyCode, scanCode, modifiers) || searchBox.method_20315())
            return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    private int cellAt(double mouseX, double mouseY) {
        int gridLeft = field_2776 + GRID_X, gridTop = field_2800 + GRID_Y;
        if (mouseX < gridLeft || mouseX >= gridLeft + COLS * CELL
            || mouseY < gridTop || mouseY >= gridTop + ROWS * CELL) return -1;
        int col = (int) ((mouseX - gridLeft) / (double) CELL);
        int row = (int) ((mouseY - gridTop) / (double) CELL);
        int idx = startIndex + row * COLS + col;
        // Cells past the end of the filtered list count as empty.
        return idx < shown.size() ? idx : -1;
    }

    // Standard Minecraft render order — background, widgets, then the item tooltip last —
    // so tooltips paint on top.
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        method_25420(graphics);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        method_2380(graphics, mouseX, mouseY);
    }

    @Override
    protected void method_2388(class_332 graphics, int mouseX, int mouseY) {
        // labels in cream, without shadow
        graphics.method_51439(this.field_22793, this.field_22785, this.field_25267, this.field_25268, CREAM, false);
        graphics.method_51439(this.field_22793, this.field_29347, this.field_25269, this.field_25270, CREAM, false);
    }

    @Override
    protected void method_2389(class_332 graphics, float partialTick, int mouseX, int mouseY) {
        // The panel size set in the constructor is used for both the drawn area and the texture
        // size, so the art is drawn 1:1.
        graphics.method_25290(BenchArt.texture(), field_2776, field_2800, 0, 0, field_2792, field_2779, field_2792, field_2779);

        // scroller (highlighted when there's something to scroll)
        int scX = field_2776 + SCROLL_X, scY = field_2800 + SCROLL_Y + (int) ((SCROLL_TRACK_H - SCROLLER_H) * scrollOffset);
        boolean live = canScroll();
        graphics.method_25294(scX, scY, scX + SCROLLER_W, scY + SCROLLER_H, 0xFF000000 | (live ? 0x7A5A22 : 0x4A3A22));
        graphics.method_25294(scX, scY, scX + SCROLLER_W - 1, scY + SCROLLER_H - 1, 0xFF000000 | (live ? 0xC9A04A : 0x6A5A3A));
        graphics.method_25294(scX, scY, scX + SCROLLER_W - 1, scY + 1, 0xFF000000 | (live ? 0xF0D27A : 0x7A6A4A));
        for (int i = 0; i < 3; i++)
            graphics.method_25294(scX + 3, scY + 5 + i * 2, scX + SCROLLER_W - 4, scY + 6 + i * 2, 0x60000000);

        // The hovered index is computed once and shared by the grid highlight and the status line.
        int hovered = cellAt(mouseX, mouseY);
        renderGrid(graphics, hovered);
        renderMaterials(graphics);
        renderDrip(graphics, partialTick);

        // status line under the grid
        class_2561 status = hovered >= 0
            ? shown.get(hovered).name
            : (selected == null
                ? class_2561.method_43471("gui.biomepalette.choose")
                : (selected.equals(TintingTableMenu.ORIGINAL)
                    ? class_2561.method_43471("gui.biomepalette.original")
                    : BiomeNames.display(selected)));
        // The status text is trimmed to the search field's width so long biome names stay inside
        // the panel.
        graphics.method_51433(this.field_22793, this.field_22793.method_27523(status.getString(), SEARCH_W), field_2776 + GRID_X,
            field_2800 + GRID_Y + ROWS * CELL + 4, hovered >= 0 || selected != null ? CREAM : CREAM_FAINT, false);

        // search box placeholder (no widget chrome — the plaque has its own field)
        if (searchBox != null && searchBox.method_1882().isEmpty() && !searchBox.method_25370())
            graphics.method_51439(field_22793, class_2561.method_43471("gui.biomepalette.search"),
                field_2776 + SEARCH_X + 4, field_2800 + SEARCH_Y + 2, CREAM_FAINT, false);
    }

    private void renderGrid(class_332 graphics, int hovered) {
        // the visible window of COLS × ROWS cells starting at startIndex; each cell is a
        // tile with the entry's preview item on top
        int visible = COLS * ROWS;
        for (int s = 0; s < visible; s++) {
            int i = startIndex + s;
            if (i >= shown.size()) break;
            Entry entry = shown.get(i);
            int dc = s % COLS, dr = s / COLS;
            int rx = field_2776 + GRID_X + dc * CELL, ry = field_2800 + GRID_Y + dr * CELL;

            // three-tone tile (square), fitted to this 18-step grid
            int rc = TILE;
            graphics.method_25294(rx + 1, ry + 1, rx + CELL - 1, ry + CELL - 1, 0xFF000000 | PaletteArt.scale(rc, 0.7));   // base
            graphics.method_25294(rx + 1, ry + 1, rx + CELL - 2, ry + CELL - 2, 0xFF000000 | rc);                           // fill
            graphics.method_25294(rx + 1, ry + 1, rx + CELL - 2, ry + 2, 0xFF000000 | PaletteArt.scale(rc, 1.45));          // top
            graphics.method_25294(rx + 1, ry + 1, rx + 2, ry + CELL - 2, 0xFF000000 | PaletteArt.scale(rc, 1.25));           // left
            graphics.method_25294(rx + 3, ry + 3, rx + 5, ry + 4, 0x90FFFFFF); // glaze glint

            // hover gets a light wash; the selected entry a bright outline drawn above the item
            if (i == hovered)
                graphics.method_25294(rx + 1, ry + 1, rx + CELL - 1, ry + CELL - 1, 0x40FFFFFF);
            graphics.method_51427(entry.preview, rx + 1, ry + 1);
            if (entry.id.equals(selected)) {
                class_4587 pose = graphics.method_51448();
                pose.method_22903();
                // Lifting z by 200 draws the outline above the item rendered just before it. The
                // push/pop pair keeps the shift from affecting later cells.
                pose.method_46416(0.0F, 0.0F, 200.0F);
                int sx = rx, sy = ry, es = CELL, b = 1;
                graphics.method_25294(sx, sy, sx + es, sy + b, 0xFFF0D27A);            // light top
                graphics.method_25294(sx, sy + es - b, sx + es, sy + es, 0xFF7A5A22);  // dark bottom
                graphics.method_25294(sx, sy, sx + b, sy + es, 0xFFC9A04A);            // left
                graphics.method_25294(sx + es - b, sy, sx + es, sy + es, 0xFF7A5A22);  // right
                pose.method_22909();
            }
        }
    }

    /** the wine-glass drip: drops in the selected entry's paint colour, falling from the
     * glass's spout while there is an input and a selection. */
    private void renderDrip(class_332 graphics, float partialTick) {
        if (field_2797.getInputStack().method_7960() || selected == null) return;
        // drip colour = the selected entry's paint colour
        int dripColor = 0xFF000000 | 0x8A7A66;
        // This searches allEntries rather than shown, so the drip keeps the selected colour even
        // when a search hides that entry.
        for (Entry e : allEntries) if (e.id.equals(selected)) { dripColor = e.paint; break; }
        int tx = field_2776 + 12 + 7, spoutY = field_2800 + 30 + 17;   // the glass's spout end
        int fall = 28;                                   // short emitter
        // Ticks plus partialTick make the drops move smoothly between ticks. With no player, the
        // animation stays still.
        float phase = (field_22787 != null && field_22787.field_1724 != null ? field_22787.field_1724.field_6012 : 0) + partialTick;
        graphics.method_25294(tx, spoutY, tx + 2, spoutY + 2, 0xFF000000 | dripColor);   // the spout
        for (int i = 0; i < 2; i++) {                    // 2 drops in flight
            // The second drop is half a period (20 ticks) behind the first.
            float t = (phase + i * 20f) % 40f;            // period 40, offset so they don't stack
            float f = t / 40f;
            // Quadratic fall: at t = 20, f = 0.5 and 0.25 × 25 gives 6 px. A drop reaches 25 px
            // just before it wraps.
            int y = spoutY + Math.round(f * f * (fall - 3)); // accelerates away from the glass
            graphics.method_25294(tx, y, tx + 2, y + 3, 0xFF000000 | dripColor);
            graphics.method_25294(tx, y, tx + 1, y + 1, 0x80FFFFFF);                 // pin of light
        }
    }

    /** index of the material tile under the cursor, or -1 */
    private int materialAt(double mouseX, double mouseY) {
        int matY = field_2800 + 104;
        // These are 9 tiles of 18 px starting at x + 25 and y + 104, the same positions
        // renderMaterials draws at.
        if (mouseX < field_2776 + 25 || mouseX >= field_2776 + 25 + 9 * 18 || mouseY < matY || mouseY >= matY + 18) return -1;
        return (int) ((mouseX - field_2776 - 25) / 18);
    }

    /** the comparison materials in one row below the grid. Each is rendered wearing the
     * current palette (the selection, else the input's biome, else plains) so the row
     * shows that palette on every material. */
    private void renderMaterials(class_332 g) {
        // Palette priority is the selected entry, then the input's biome, then plains.
        class_2960 tip = selected != null ? selected : TintData.biome(field_2797.getInputStack());
        if (tip == null) tip = class_2960.method_12829("minecraft:plains");
        boolean original = tip.equals(TintingTableMenu.ORIGINAL);

        // The nine previews are rebuilt only when the palette changes. previewsReady covers the
        // first draw.
        if (!previewsReady || !Objects.equals(tip, cachedPalette)) {
            for (int i = 0; i < MATERIALS.length; i++)
                // the original palette is a plain revert (no paint); else baked for the biome
                materialPreviews[i] = original ? new class_1799(MATERIALS[i]) : TintData.create(MATERIALS[i], tip);
            cachedPalette = tip;
            previewsReady = true;
        }
        // one row of 9 materials on the 18-grid; the compared one (or the actual base)
        // gets the same outline as a grid selection.
        int matY = field_2800 + 104;
        // The outline follows the comparison pick, otherwise the real base. A base that is not one
        // of the materials gets no outline.
        class_1792 displayed = comparison != null ? comparison : cachedBase;
        for (int i = 0; i < MATERIALS.length; i++) {
            int x = field_2776 + 25 + i * 18;
            if (displayed == MATERIALS[i]) {
                // the displayed material gets the cell's selection treatment — bright outline
                g.method_25294(x, matY, x + CELL, matY + 1, 0xFFF0D27A);
                g.method_25294(x, matY + CELL - 1, x + CELL, matY + CELL, 0xFF7A5A22);
                g.method_25294(x, matY, x + 1, matY + CELL, 0xFFC9A04A);
                g.method_25294(x + CELL - 1, matY, x + CELL, matY + CELL, 0xFF7A5A22);
            }
            g.method_51427(materialPreviews[i], x + 1, matY + 1);
        }
    }
}
