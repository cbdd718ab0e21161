/*
 * Lists every registered entity type outside the MISC category, sorted by display name, behind a
 * search box. It shows a window of nine rows that the mouse wheel moves. The full list is built
 * once into a static field and reused by later instances. Each keystroke resets the scroll and
 * rebuilds the filtered list from that cache. Clicking a visible row sends that type's registry id
 * to the server as AddMobType, then returns to the parent screen.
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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Searchable list of registered entity types (MISC category excluded); clicking one adds it to the tank
 * and returns to the parent screen.
 */
public class MobPickerScreen extends FixedScaleScreen {
    /**
     * ROW is the height of one list row in pixels, and LIST_TOP is the list's offset below the
     * panel top.
     */
    private static final int PW = 280, PH = 214, ROW = 14, LIST_TOP = 48, LIST_BOTTOM = 38;

    private record Entry(String id, String name) {}

    /**
     * This cache is shared by every instance. It is filled once, and the names are resolved in
     * whatever language is active when it is built.
     */
    private static List<Entry> ALL = List.of();

    private final Screen parent;
    private final BlockPos pos;
    private List<Entry> shown = List.of();
    private EditBox search;
    /**
     * The scroll offset is kept as a double but truncated to int when picking the first visible
     * entry.
     */
    private double scroll;

    public MobPickerScreen(Screen parent, BlockPos pos) {
        super(Component.translatable("screen.terrariums.pick_mob"));
        this.parent = parent;
        this.pos = pos;
    }

    private int left() { return (vw() - PW) / 2; }
    private int top() { return (vh() - PH) / 2; }

    /**
     * Nine rows of 14 px give a 126 px list area.
     */
    private int rows() { return 9; } // fixed panel: the list length lives in the scroll, not the frame

    @Override
    protected void init() {
        // Built only while empty. If the registry offers no usable types, the build is simply
        // tried again on the next init.
        if (ALL.isEmpty()) {
            List<Entry> built = new ArrayList<>();
            for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
                // skip the MISC category: entities that are not mobs
                if (type.getCategory() == MobCategory.MISC) continue;
                Identifier key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
                if (key == null) continue;
                built.add(new Entry(key.toString(), type.getDescription().getString()));
            }
            // Sorted by display name, ignoring case; the registry id is what gets sent when a row
            // is clicked.
            built.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
            ALL = List.copyOf(built);
        }

        int x = left(), y = top();
        this.search = new EditBox(this.font, x + 10, y + 24, PW - 20, 16,
            Component.translatable("screen.terrariums.search_mobs"));
        this.search.setHint(Component.translatable("screen.terrariums.search_mobs"));
        // Each edit resets the scroll to the top before filtering, so the offset cannot point past
        // a shorter list.
        this.search.setResponder(v -> { this.scroll = 0; refilter(); });
        addRenderableWidget(this.search);
        setInitialFocus(this.search);
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
            .bounds(x + PW - 90, y + PH - 26, 80, 20).build());
        refilter();
    }

    private void refilter() {
        // An empty query after trimming shows the whole cache. Otherwise a query matches any part
        // of the name or the id, ignoring case.
        String q = this.search == null ? "" : this.search.getValue().toLowerCase(Locale.ROOT).trim();
        this.shown = q.isEmpty() ? ALL : ALL.stream()
            .filter(e -> e.name().toLowerCase(Locale.ROOT).contains(q)
                || e.id().toLowerCase(Locale.ROOT).contains(q)).toList();
    }

    /**
     * For example, 20 shown entries allow a maximum scroll of 11. Nine entries or fewer allow
     * none.
     */
    private int maxScroll() { return Math.max(0, this.shown.size() - rows()); }

    @Override
    protected boolean uiMouseScrolled(double mx, double my, double delta) {
        // A positive wheel delta moves the list up. The result is clamped to between 0 and
        // maxScroll.
        this.scroll = Mth.clamp(this.scroll - delta, 0, maxScroll());
        return true;
    }

    @Override
    protected boolean uiMouseClicked(double mx, double my, int button) {
        int x = left(), y = top(), listY = y + LIST_TOP;
        if (mx >= x + 10 && mx <= x + PW - 18 && my >= listY) {
            // For example, a click 30 px below listY gives row 2, which selects entry scroll + 2.
            int row = (int) ((my - listY) / ROW);
            int idx = (int) this.scroll + row;
            // Clicks on empty rows, or below the ninth row, fall through to the superclass.
            if (row >= 0 && row < rows() && idx >= 0 && idx < this.shown.size()) {
                ClientPacketDistributor.sendToServer(
                    new TerrariumsNetwork.AddMobType(this.pos, this.shown.get(idx).id()));
                onClose();
                return true;
            }
        }
        return super.uiMouseClicked(mx, my, button);
    }

    @Override
    protected void drawContent(Gfx gfx, int mouseX, int mouseY, float partialTick) {
        int x = left(), y = top();
        panel(gfx, x, y, PW, PH);
        write(gfx, this.font, this.title, x + 10, y + 9, ink(0xFFFFFF));

        int listY = y + LIST_TOP;
        int rows = rows();
        for (int i = 0; i < rows; i++) {
            int idx = (int) this.scroll + i;
            // Drawing stops early when the filtered list is shorter than the window.
            if (idx < 0 || idx >= this.shown.size()) break;
            Entry e = this.shown.get(idx);
            int ry = listY + i * ROW;
            boolean hovered = mouseX >= x + 10 && mouseX <= x + PW - 18 && mouseY >= ry && mouseY < ry + ROW;
            if (hovered) gfx.fill(x + 8, ry - 1, x + PW - 16, ry + ROW - 2, ink(0x40FFFFFF));
            write(gfx, this.font, e.name(), x + 12, ry + 1, hovered ? ink(0xFFFFFF) : ink(0xB8C4CE));
        }
        if (maxScroll() > 0) {
            int trackX = x + PW - 14, trackTop = listY - 1, trackH = rows * ROW;
            gfx.fill(trackX, trackTop, trackX + 4, trackTop + trackH, ink(0x40000000));
            // The knob's height is in proportion to the visible share of the list, with a minimum
            // of 12 px. For example, 36 entries give 126 * 9 / 36 = 31.
            int knobH = Math.max(12, trackH * rows / Math.max(1, this.shown.size()));
            // At full scroll (27 of 27 with 36 entries), the knob sits 126 - 31 = 95 px below the
            // top of the track.
            int knobY = trackTop + (int) ((trackH - knobH) * (this.scroll / maxScroll()));
            gfx.fill(trackX, knobY, trackX + 4, knobY + knobH, ink(0xFF3C6E8F));
        }
        int hy = y + PH - 36;
        for (FormattedCharSequence line : this.font.split(Component.translatable("screen.terrariums.creative_hint"), 174)) {
            write(gfx, this.font, line, x + 10, hy, ink(0x8894A0));
            hy += 9;
        }
    }

    @Override
    public void onClose() {
        // Both Back and a successful pick come through here, so the parent screen is always
        // restored.
        Minecraft.getInstance().gui.setScreen(this.parent);
    }
}
