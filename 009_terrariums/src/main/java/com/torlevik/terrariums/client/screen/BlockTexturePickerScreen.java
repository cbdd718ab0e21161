/*
 * Shows a searchable grid of block swatches so the user can pick one block's texture. The first
 * init fills a static list with every block that BlockTextureSelection accepts, sorted by display
 * name and then by id, and later instances reuse it. A query matches against either the name or
 * the id. Each swatch draws the block's north-face sprite in an 8 by 4 window. The window scrolls
 * by wheel or by dragging the bar. Clicking a swatch hands its id to the callback, and the
 * built-in button hands over an empty string; both return to the parent screen.
 */
package com.torlevik.terrariums.client.screen;

import com.torlevik.terrariums.BlockTextureSelection;
import com.torlevik.terrariums.client.render.BlockTextureResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Searchable block texture chooser. */
public final class BlockTexturePickerScreen extends FixedScaleScreen {

    private static final int PANEL_W = 316;
    private static final int PANEL_H = 246;
    /**
     * A swatch plus GAP is 34, the cell stride that the click, hover and drawing code write as a
     * literal.
     */
    private static final int SWATCH = 30;
    private static final int GAP = 4;
    private static final int COLS = 8;
    private static final int ROWS = 4;
    private static final int GRID_TOP = 50;

    /**
     * name is the block's display name as resolved when the list was built, and state is the
     * default block state used to look up the sprite.
     */
    private record Entry(String id, String name, BlockState state) {}

    /**
     * Static, so one built list is shared by every picker opened afterwards. It is only assigned
     * inside init, while it is still empty.
     */
    private static List<Entry> ALL = List.of();

    private final Screen parent;
    private final String current;
    /**
     * Receives either the chosen block's registry id or an empty string from the built-in button.
     */
    private final Consumer<String> selected;
    private List<Entry> shown = List.of();
    private EditBox search;
    /**
     * Index of the first visible grid row, not of an entry. It is kept as a double for wheel
     * deltas.
     */
    private double scrollRow;
    /**
     * Set by a press on the scrollbar track and cleared on any mouse release. While it is set,
     * drags move the scroll position.
     */
    private boolean draggingScroll;

    private BlockTexturePickerScreen(final Screen parent, final String current,
            final Consumer<String> selected) {
        super(Component.translatable("screen.terrariums.block_texture_title"));
        this.parent = parent;
        this.current = current == null ? "" : current;
        this.selected = selected;
    }

    /**
     * Constructs the picker and makes it the current screen in a single call.
     */
    public static void open(final Screen parent, final String current, final Consumer<String> selected) {
        Minecraft.getInstance().gui.setScreen(new BlockTexturePickerScreen(parent, current, selected));
    }

    private int left() {
        return (vw() - PANEL_W) / 2;
    }

    private int top() {
        return (vh() - PANEL_H) / 2;
    }

    private int gridX() {
        return left() + 10;
    }

    private int gridY() {
        return top() + GRID_TOP;
    }

    private int totalRows() {
        // Ceiling division, so a part-filled last row counts. For example, 17 entries give (17 +
        // 7) / 8 = 3 rows.
        return (shown.size() + COLS - 1) / COLS;
    }

    private int maxScroll() {
        // Rows beyond the four visible ones. For example, 3 rows allow no scrolling and 10 rows
        // allow 6.
        return Math.max(0, totalRows() - ROWS);
    }

    @Override
    protected void init() {
        if (ALL.isEmpty()) {
            final List<Entry> built = new ArrayList<>();
            for (final Block block : BuiltInRegistries.BLOCK) {
                if (!BlockTextureSelection.selectable(block)) {
                    continue;
                }
                final Identifier id = BuiltInRegistries.BLOCK.getKey(block);
                // Blocks without a registry key are skipped, since the id is what the callback
                // receives.
                if (id == null) {
                    continue;
                }
                built.add(new Entry(id.toString(), block.getName().getString(), block.defaultBlockState()));
            }
            // Equal display names fall back to comparing ids, so the order is the same every time
            // the list is built.
            built.sort((a, b) -> {
                final int name = a.name.compareToIgnoreCase(b.name);
                return name == 0 ? a.id.compareTo(b.id) : name;
            });
            ALL = List.copyOf(built);
        }
        final int x = left();
        final int y = top();
        search = new EditBox(font, x + 10, y + 25, PANEL_W - 20, 16,
                Component.translatable("screen.terrariums.search_blocks"));
        search.setHint(Component.translatable("screen.terrariums.search_blocks"));
        search.setResponder(value -> {
            scrollRow = 0;
            refilter();
        });
        addRenderableWidget(search);
        setInitialFocus(search);
        // Passes an empty id and goes straight back to the parent. The Back button does not call
        // the callback at all.
        addRenderableWidget(Button.builder(Component.translatable("screen.terrariums.use_builtin_texture"),
                        b -> {
                            selected.accept("");
                            minecraft.gui.setScreen(parent);
                        })
                .bounds(x + 10, y + PANEL_H - 25, 112, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(x + PANEL_W - 90, y + PANEL_H - 25, 80, 18).build());
        refilter();
    }

    private void refilter() {
        final String query = search == null ? "" : search.getValue().toLowerCase(Locale.ROOT).trim();
        // An empty query reuses ALL itself instead of copying it.
        shown = query.isEmpty() ? ALL : ALL.stream()
                .filter(e -> e.name.toLowerCase(Locale.ROOT).contains(query)
                        || e.id.toLowerCase(Locale.ROOT).contains(query))
                .toList();
        // Needed because init also calls this with scrollRow kept from before, and the new list
        // may have fewer rows than that offset.
        scrollRow = Mth.clamp(scrollRow, 0, maxScroll());
    }

    @Override
    protected boolean uiMouseScrolled(final double mx, final double my, final double delta) {
        scrollRow = Mth.clamp(scrollRow - delta, 0, maxScroll());
        return true;
    }

    @Override
    protected boolean uiMouseClicked(final double mx, final double my, final int button) {
        // The track hit area is 4 px wide at the same x as the drawn bar. It is ROWS * 34 = 136 px
        // tall, slightly taller than the 132 px drawn.
        final int scrollX = left() + PANEL_W - 12;
        // The scrollbar is tested before the grid so a press on it starts a drag instead of
        // falling through.
        if (mx >= scrollX && mx < scrollX + 4 && my >= gridY() && my < gridY() + ROWS * 34) {
            draggingScroll = true;
            updateScroll(my);
            return true;
        }
        final int gx = gridX();
        final int gy = gridY();
        if (mx >= gx && mx < gx + COLS * 34 && my >= gy && my < gy + ROWS * 34) {
            final int col = (int) ((mx - gx) / 34);
            final int row = (int) ((my - gy) / 34);
            // Clicks that land in the 4 px gutter between swatches are not treated as picks.
            if ((mx - gx) % 34 >= SWATCH || (my - gy) % 34 >= SWATCH) {
                return super.uiMouseClicked(mx, my, button);
            }
            // For example, scrollRow 2, row 1 and column 3 give (2 + 1) * 8 + 3 = 27. Cells past
            // the end of a short last row give indexes outside the list and are ignored.
            final int idx = ((int) scrollRow + row) * COLS + col;
            if (idx >= 0 && idx < shown.size()) {
                selected.accept(shown.get(idx).id);
                minecraft.gui.setScreen(parent);
                return true;
            }
        }
        return super.uiMouseClicked(mx, my, button);
    }

    @Override
    protected boolean uiMouseDragged(final double mx, final double my, final int button,
            final double dx, final double dy) {
        // The drag continues even after the pointer leaves the track, because only the flag is
        // checked.
        if (draggingScroll) {
            updateScroll(my);
            return true;
        }
        return super.uiMouseDragged(mx, my, button, dx, dy);
    }

    @Override
    protected boolean uiMouseReleased(final double mx, final double my, final int button) {
        draggingScroll = false;
        return super.uiMouseReleased(mx, my, button);
    }

    private void updateScroll(final double mouseY) {
        if (maxScroll() <= 0) {
            return;
        }
        final int trackTop = gridY();
        final int trackH = ROWS * 34 - GAP;
        // The knob height is the visible share of all rows, with a 12 px minimum. Taking the
        // larger of ROWS and totalRows keeps the knob no taller than the track. For example, 10
        // rows give 132 * 4 / 10 = 52 px.
        final int knobH = Math.max(12, trackH * ROWS / Math.max(ROWS, totalRows()));
        // Centres the knob on the pointer. With a 52 px knob, a pointer 26 px down maps to 0 and
        // one 106 px down maps to 1. For example, a pointer 66 px down gives (66 - 26) / 80 = 0.5,
        // which is 3 of 6 rows.
        final double fraction = (mouseY - trackTop - knobH * 0.5) / (trackH - knobH);
        // Rounding snaps a drag to whole rows, whereas the wheel can leave fractional values.
        scrollRow = Math.round(Mth.clamp(fraction, 0, 1) * maxScroll());
    }

    @Override
    protected void drawContent(final Gfx gfx, final int mouseX, final int mouseY, final float partialTick) {
        final int x = left();
        final int y = top();
        panel(gfx, x, y, PANEL_W, PANEL_H);
        write(gfx, font, title, x + 10, y + 9, ink(0xFFFFFF));
        Entry hovered = null;
        final int gx = gridX();
        final int gy = gridY();
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                // The break only leaves the inner loop. Each later row then starts past the end
                // and breaks straight away.
                final int idx = ((int) scrollRow + row) * COLS + col;
                if (idx >= shown.size()) {
                    break;
                }
                final Entry entry = shown.get(idx);
                final int sx = gx + col * 34;
                final int sy = gy + row * 34;
                final boolean hot = mouseX >= sx && mouseX < sx + SWATCH && mouseY >= sy && mouseY < sy + SWATCH;
                gfx.fill(sx, sy, sx + SWATCH, sy + SWATCH, ink(0xFF1A252C));
                gfx.blit(sx, sy, 0, SWATCH, SWATCH,
                        BlockTextureResolver.sprite(entry.state, Direction.NORTH));
                // The current block gets a green border, which wins over the hover border. Other
                // swatches get a faint dark edge.
                final int border = entry.id.equals(current) ? ink(0xFF7CD46A)
                        : hot ? ink(0xFFDDE4EA) : ink(0x66000000);
                outline(gfx, sx, sy, border);
                if (hot) {
                    hovered = entry;
                }
            }
        }
        if (maxScroll() > 0) {
            final int trackX = x + PANEL_W - 12;
            final int trackTop = gy;
            final int trackH = ROWS * 34 - GAP;
            gfx.fill(trackX, trackTop, trackX + 4, trackTop + trackH, ink(0x40000000));
            final int knobH = Math.max(12, trackH * ROWS / Math.max(ROWS, totalRows()));
            // Only runs when maxScroll() is positive, so the fraction is defined. It is the same
            // knob geometry that updateScroll inverts.
            final int knobY = trackTop + (int) ((trackH - knobH) * (scrollRow / maxScroll()));
            gfx.fill(trackX, knobY, trackX + 4, knobY + knobH, ink(0xFF3C6E8F));
        }
        if (hovered != null) {
            // The hovered block's name and id are cut to the panel's inner width so they fit on
            // one line.
            final String label = hovered.name + "  " + hovered.id;
            write(gfx, font, font.plainSubstrByWidth(label, PANEL_W - 20), x + 10, y + 191, ink(0xD7E4EB));
        }
        write(gfx, font, Component.translatable("screen.terrariums.block_texture_count", shown.size()),
                x + 10, y + 204, ink(0x8894A0));
    }

    private static void outline(final Gfx gfx, final int x, final int y, final int colour) {
        // Four 1 px strips around the swatch. The top and bottom strips extend one pixel each side
        // so the corners are filled.
        gfx.fill(x - 1, y - 1, x + SWATCH + 1, y, colour);
        gfx.fill(x - 1, y + SWATCH, x + SWATCH + 1, y + SWATCH + 1, colour);
        gfx.fill(x - 1, y, x, y + SWATCH, colour);
        gfx.fill(x + SWATCH, y, x + SWATCH + 1, y + SWATCH, colour);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
