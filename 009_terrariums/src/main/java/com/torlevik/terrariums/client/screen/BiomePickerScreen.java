/*
 * Lists every biome id from the client level's registry in a searchable, scrollable column inside
 * a centred panel. Typing in the search box narrows the list to ids that contain the query, and
 * the scroll offset resets to the top. Clicking a row sends a SetBiome packet carrying that id and
 * the block position given to the constructor, then returns to the parent screen. The biome passed
 * in as current is drawn in gold.
 */
package com.torlevik.terrariums.client.screen;

import com.torlevik.terrariums.net.TerrariumsNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public class BiomePickerScreen extends FixedScaleScreen {

    private static final int PANEL_W = 260;
    private static final int PANEL_H = 210;
    /**
     * With these values rows() is (210 - 48 - 34) / 14 = 9 visible rows, because the integer
     * division drops the remainder.
     */
    private static final int ROW_H = 14;
    private static final int LIST_TOP = 48;
    private static final int LIST_BOTTOM = 34;

    private final Screen parent;
    private final BlockPos pos;
    /**
     * This id is only compared against list entries to pick the highlight colour. Picking a biome
     * does not update it.
     */
    private final String current;
    /**
     * Filled at most once per instance, because init can run again (for example on a window
     * resize) and the isEmpty guard stops the ids being added twice.
     */
    private final List<String> all = new ArrayList<>();
    private List<String> shown = new ArrayList<>();
    private EditBox search;
    /**
     * Index of the first visible row, kept as a double so fractional wheel deltas accumulate. It
     * is truncated to int wherever it is used as an index.
     */
    private double scroll;

    public BiomePickerScreen(final Screen parent, final BlockPos pos, final String current) {
        super(Component.translatable("screen.terrariums.pick_biome"));
        this.parent = parent;
        this.pos = pos;
        this.current = current;
    }

    private int left() {
        return (vw() - PANEL_W) / 2;
    }

    private int top() {
        return (vh() - PANEL_H) / 2;
    }

    private int rows() {
        return (PANEL_H - LIST_TOP - LIST_BOTTOM) / ROW_H;
    }

    @Override
    protected void init() {
        // If there is no level the list stays empty. Registry keys become "namespace:path" strings
        // and are sorted lexicographically.
        if (all.isEmpty() && minecraft != null && minecraft.level != null) {
            minecraft.level.registryAccess().lookupOrThrow(Registries.BIOME)
                    .keySet().stream().map(Object::toString).sorted().forEach(all::add);
        }
        final int x = left();
        final int y = top();
        search = new EditBox(font, x + 10, y + 24, PANEL_W - 20, 16, Component.translatable("screen.terrariums.search"));
        search.setHint(Component.translatable("screen.terrariums.search"));
        // Going back to the top before refiltering stops a shorter result list from starting past
        // its end.
        search.setResponder(value -> {
            scroll = 0;
            refilter();
        });
        addRenderableWidget(search);
        setInitialFocus(search);
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(x + PANEL_W - 90, y + PANEL_H - 26, 80, 20).build());
        // Runs once at setup so shown matches the search text before the first keystroke.
        refilter();
    }

    private void refilter() {
        final String q = search == null ? "" : search.getValue().toLowerCase(Locale.ROOT).trim();
        // Matching is a case-insensitive substring test. A blank or all-space query shows every
        // id.
        shown = q.isEmpty() ? List.copyOf(all)
                : all.stream().filter(b -> b.toLowerCase(Locale.ROOT).contains(q)).toList();
    }

    private int maxScroll() {
        // For example, 30 matching ids with 9 rows gives a maximum offset of 21. Any list of 9 or
        // fewer ids gives 0.
        return Math.max(0, shown.size() - rows());
    }

    @Override
    protected boolean uiMouseScrolled(final double mx, final double my, final double delta) {
        // The delta is subtracted, so a positive wheel delta moves toward the top of the list.
        scroll = Mth.clamp(scroll - delta, 0, maxScroll());
        return true;
    }

    @Override
    protected boolean uiMouseClicked(final double mx, final double my, final int button) {
        final int x = left();
        final int y = top();
        final int listY = y + LIST_TOP;
        // The horizontal band matches the hover test in drawContent. Only the top edge is checked
        // here; the row-range check below bounds the bottom.
        if (mx >= x + 10 && mx <= x + PANEL_W - 18 && my >= listY) {
            // For example, a click 30 px below the list top gives row 2. With scroll at 5.7 the
            // index is 5 + 2 = 7.
            final int row = (int) ((my - listY) / ROW_H);
            final int idx = (int) scroll + row;
            if (row >= 0 && row < rows() && idx >= 0 && idx < shown.size()) {
                ClientPacketDistributor.sendToServer(new TerrariumsNetwork.SetBiome(pos, shown.get(idx)));
                onClose();
                return true;
            }
        }
        return super.uiMouseClicked(mx, my, button);
    }

    @Override
    protected void drawContent(final Gfx gfx, final int mouseX, final int mouseY, final float partialTick) {
        final int x = left();
        final int y = top();
        panel(gfx, x, y, PANEL_W, PANEL_H);
        write(gfx, font, title, x + 10, y + 9, ink(0xFFFFFF));
        final int listY = y + LIST_TOP;
        final int rows = rows();
        for (int i = 0; i < rows; i++) {
            final int idx = (int) scroll + i;
            if (idx < 0 || idx >= shown.size()) {
                break;
            }
            final String id = shown.get(idx);
            final int ry = listY + i * ROW_H;
            final boolean hovered = mouseX >= x + 10 && mouseX <= x + PANEL_W - 18 && mouseY >= ry && mouseY < ry + ROW_H;
            final boolean selected = id.equals(current);
            if (hovered) {
                gfx.fill(x + 8, ry - 1, x + PANEL_W - 16, ry + ROW_H - 2, ink(0x40FFFFFF));
            }
            write(gfx, font, id, x + 12, ry + 1, selected ? ink(0xFFE080) : hovered ? ink(0xFFFFFF) : ink(0xB8C4CE));
        }
        if (maxScroll() > 0) {
            // The track spans exactly the visible rows, so 9 rows give 126 px.
            final int trackX = x + PANEL_W - 14;
            final int trackTop = listY - 1;
            final int trackH = rows * ROW_H;
            gfx.fill(trackX, trackTop, trackX + 4, trackTop + trackH, ink(0x40000000));
            // The knob height is the visible share of the track, with a 12 px minimum. For
            // example, 126 * 9 / 30 entries gives 37 px.
            final int knobH = Math.max(12, trackH * rows / Math.max(1, shown.size()));
            // maxScroll() is positive inside this branch, so the division is defined. At full
            // scroll the knob's bottom meets the track's bottom.
            final int knobY = trackTop + (int) ((trackH - knobH) * (scroll / maxScroll()));
            gfx.fill(trackX, knobY, trackX + 4, knobY + knobH, ink(0xFF3C6E8F));
        }
        write(gfx, font, Component.translatable("screen.terrariums.biome_count", shown.size()), x + 10, y + PANEL_H - 20, ink(0x8894A0));
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }
}
