/*
 * Client screen for a tinting table. It lists one entry per registered biome, plus an "Original"
 * entry when the input is already tinted, for the item in the menu's input slot, each previewing
 * that item with the biome's tint. Each tick it checks whether the input's base item or tinted
 * state has changed. The search box then filters allEntries into shown, and a 0..1 scroll offset
 * becomes startIndex, which both cellAt and renderGrid use. A row of material items sets
 * comparison, which swaps the previewed item. Clicking a grid cell stores selected and sends a
 * SelectBiomePacket, and that selection also colours the material row and the drip animation.
 */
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
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.LeavesBlock;

import org.jetbrains.annotations.Nullable;

public class TintingTableScreen extends AbstractContainerScreen<TintingTableMenu> {

	/**
	 * The grid shows COLS x ROWS cells of CELL pixels, so 24 entries are visible at once; every
	 * position constant is an offset from leftPos/topPos.
	 */
	private static final int COLS = 8;
	private static final int ROWS = 3;
	private static final int CELL = 18;
	private static final int GRID_X = 38;
	private static final int GRID_Y = 34;
	private static final int SCROLL_X = 186;
	private static final int SCROLL_Y = 34;
	/**
	 * The scroller can travel SCROLL_TRACK_H - SCROLLER_H = 39 pixels; both the drag mapping and
	 * the scroller drawing use this difference.
	 */
	private static final int SCROLL_TRACK_H = 54;
	private static final int SCROLLER_W = 12;
	private static final int SCROLLER_H = 15;
	private static final int SEARCH_X = 38;
	private static final int SEARCH_Y = 18;
	private static final int SEARCH_W = 160;
	private static final int SEARCH_H = 12;

	/**
	 * These colours are plain RGB with no alpha; fill calls OR in 0xFF000000 to make them opaque.
	 */
	private static final int CREAM = 0xF0E2C4;
	private static final int CREAM_FAINT = 0x9A8466;
	private static final int TILE = 0x9E9B95;

	/**
	 * searchKey is the lowercased display name followed by the id and is what applyFilter matches
	 * against; paint is the biome colour used by the drip.
	 */
	private record Entry(Identifier id, Component name, String searchKey, ItemStack preview, int paint) {}

	/**
	 * allEntries holds every entry for the current input, shown holds the filtered subset, and
	 * every grid index (cellAt, renderGrid, hovered) points into shown.
	 */
	private final List<Entry> allEntries = new ArrayList<>();
	private final List<Entry> shown = new ArrayList<>();

	private EditBox searchBox;
	/**
	 * Last base item and tinted state seen by rebuildEntries, so the per-tick check can skip
	 * unchanged input.
	 */
	private Item cachedBase;
	private boolean cachedWasTinted;
	/**
	 * scrollOffset stays within 0..1; startIndex is the first visible index into shown and is
	 * always a multiple of COLS.
	 */
	private float scrollOffset;
	private boolean scrolling;
	private int startIndex;

	private Identifier selected;
	/**
	 * Material picked from the row below the grid; null means previews use the input's own base
	 * item.
	 */
	private Item comparison;

	private static final Item[] MATERIALS = {
			Items.WATER_BUCKET, Items.GRASS_BLOCK, Items.SHORT_GRASS, Items.TALL_GRASS, Items.FERN,
			Items.LARGE_FERN, Items.OAK_LEAVES, Items.VINE, Items.SUGAR_CANE
	};
	/**
	 * Cached tinted stacks for MATERIALS, valid while previewsReady is set and the palette equals
	 * cachedPalette.
	 */
	private final ItemStack[] materialPreviews = new ItemStack[MATERIALS.length];
	private Identifier cachedPalette;
	private boolean previewsReady;

	public TintingTableScreen(TintingTableMenu menu, Inventory inventory, Component title) {
		// The 212x222 panel size matches the background blit in extractBackground.
		super(menu, inventory, title, 212, 222);
	}

	@Override
	protected void init() {
		super.init();
		this.titleLabelX = 18;
		this.titleLabelY = 6;
		this.inventoryLabelX = 25;
		this.inventoryLabelY = 131;
		// The text field sits 4px and 2px inside the search area and is 8px narrower; its "search"
		// placeholder is drawn separately in extractBackground at the same spot.
		this.searchBox = new EditBox(font, leftPos + SEARCH_X + 4, topPos + SEARCH_Y + 2,
				SEARCH_W - 8, 8, Component.translatable("gui.biomepalette.search"));
		this.searchBox.setMaxLength(64);
		this.searchBox.setBordered(false);
		this.searchBox.setTextColor(CREAM);
		// Each edit refilters and jumps to the top, so startIndex never points past a shorter
		// filtered list.
		this.searchBox.setResponder(text -> {
			applyFilter();
			resetScroll();
		});
		addRenderableWidget(searchBox);
		// force makes init rebuild even when the cached base and tint state still match, as they
		// do when init runs again on the same screen.
		rebuildEntries(true);
	}

	@Override
	protected void containerTick() {
		super.containerTick();
		// Polls the input every tick; rebuildEntries returns early unless the base item or tinted
		// state changed.
		rebuildEntries(false);
	}

	private void rebuildEntries(boolean force) {
		ItemStack input = this.menu.getInputStack();
		Item base = TintingTableMenu.baseItemOf(input);
		boolean isTinted = TintData.isTinted(input);
		if (!force && base == this.cachedBase && isTinted == this.cachedWasTinted) {
			return;
		}
		// A material pick lasts only while the base item stays the same; a new input item resets
		// previews to that item.
		if (base != this.cachedBase) {
			this.comparison = null;
		}
		this.cachedBase = base;
		this.cachedWasTinted = isTinted;
		this.allEntries.clear();
		// With no input or no level the list is cleared, but filter and scroll still run so shown
		// and startIndex are emptied too.
		if (base == null || this.minecraft == null || this.minecraft.level == null) {
			applyFilter();
			resetScroll();
			return;
		}
		Item previewBase = this.comparison == null ? base : this.comparison;
		// The "Original" entry is added before the sorted biome entries, so it stays first in the
		// grid.
		if (isTinted) {
			ItemStack plain = new ItemStack(previewBase);
			if (!plain.isEmpty()) {
				this.allEntries.add(new Entry(TintingTableMenu.ORIGINAL,
						Component.translatable("gui.biomepalette.original"), "original",
						plain, 0x8A7A66));
			}
		}
		Registry<Biome> biomes = (Registry<Biome>) this.minecraft.level.registryAccess()
				.lookup(Registries.BIOME).orElse(null);
		if (biomes == null) {
			applyFilter();
			resetScroll();
			return;
		}
		List<Entry> biomeEntries = new ArrayList<>();
		// One entry per biome key; its preview is previewBase tinted for that biome, and its paint
		// comes from paintOf.
		for (Identifier id : biomes.keySet()) {
			Component name = BiomeNames.display(id);
			ItemStack preview = TintData.create(previewBase, id);
			String key = (name.getString() + " " + id).toLowerCase(Locale.ROOT);
			biomeEntries.add(new Entry(id, name, key, preview,
					paintOf(biomes.getValue(id), previewBase)));
		}
		// Sort order: minecraft namespace first, then other namespaces alphabetically, then
		// display name ignoring case, so minecraft:plains comes before a modded "Alpine" biome.
		biomeEntries.sort(Comparator
				.comparing((Entry e) -> "minecraft".equals(e.id().getNamespace()) ? 0 : 1)
				.thenComparing(e -> e.id().getNamespace())
				.thenComparing(e -> e.name().getString(), String.CASE_INSENSITIVE_ORDER));
		this.allEntries.addAll(biomeEntries);
		applyFilter();
		resetScroll();
	}

	/**
	 * Returns the biome colour matching the item: water colour for the water bucket, foliage
	 * colour for vines and any leaves block item, otherwise grass colour sampled at x=0, z=0. The
	 * mask drops alpha, and a null biome gets the same brown as the Original entry.
	 */
	private static int paintOf(@Nullable Biome biome, Item item) {
		if (biome == null) {
			return 0x8A7A66;
		}
		if (item == Items.WATER_BUCKET) {
			return biome.getWaterColor() & 0xFFFFFF;
		}
		if (item == Items.VINE || (item instanceof BlockItem block
				&& block.getBlock() instanceof LeavesBlock)) {
			return biome.getFoliageColor() & 0xFFFFFF;
		}
		return biome.getGrassColor(0.0D, 0.0D) & 0xFFFFFF;
	}

	private void applyFilter() {
		this.shown.clear();
		// A null search box counts as an empty query; a non-empty query is a substring test, so
		// "for" matches the key "forest minecraft:forest".
		String query = this.searchBox == null ? "" : this.searchBox.getValue().trim().toLowerCase(Locale.ROOT);
		if (query.isEmpty()) {
			this.shown.addAll(this.allEntries);
			return;
		}
		for (Entry entry : this.allEntries) {
			if (entry.searchKey().contains(query)) {
				this.shown.add(entry);
			}
		}
	}

	private void resetScroll() {
		this.scrollOffset = 0.0F;
		this.startIndex = 0;
	}

	private int totalRows() {
		// Ceiling division: 17 entries give (17 + 7) / 8 = 3 rows.
		return (this.shown.size() + COLS - 1) / COLS;
	}

	private boolean canScroll() {
		return totalRows() > ROWS;
	}

	private int maxScrollRows() {
		return Math.max(0, totalRows() - ROWS);
	}

	private void applyScroll(float offset) {
		this.scrollOffset = Mth.clamp(offset, 0.0F, 1.0F);
		// Example: 5 rows total gives 2 scrollable rows; an offset of 0.6 rounds 1.2 to row 1,
		// giving startIndex 8.
		this.startIndex = Math.round(this.scrollOffset * maxScrollRows()) * COLS;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (canScroll()) {
			// One wheel notch shifts the offset by 1/maxScrollRows, which is one row; scrolling up
			// (positive scrollY) lowers it. canScroll guarantees that divisor is at least 1.
			applyScroll(this.scrollOffset - (float) scrollY / maxScrollRows());
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		double mouseY = event.y();
		if (this.scrolling && canScroll()) {
			int top = this.topPos + SCROLL_Y;
			float travel = SCROLL_TRACK_H - SCROLLER_H;
			// Centres the scroller on the cursor. Example: the mouse 27px below the track top
			// gives (27 - 7.5) / 39 = 0.5.
			applyScroll(((float) mouseY - top - SCROLLER_H / 2.0F) / travel);
			return true;
		}
		return super.mouseDragged(event, dragX, dragY);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		// Any button release ends a scrollbar drag.
		this.scrolling = false;
		return super.mouseReleased(event);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		double mouseX = event.x();
		double mouseY = event.y();
		int button = event.button();
		// The material row is checked first and reacts only to the left button; the grid below
		// reacts to any button.
		int material = materialAt(mouseX, mouseY);
		if (button == 0 && material >= 0) {
			this.comparison = MATERIALS[material];
			rebuildEntries(true);
			return true;
		}
		int hovered = cellAt(mouseX, mouseY);
		if (hovered >= 0) {
			Entry entry = this.shown.get(hovered);
			// The selection is stored locally right away, so the outline and drip update without
			// waiting on the server.
			this.selected = entry.id();
			BPNetwork.sendToServer(new SelectBiomePacket(Optional.of(entry.id())));
			if (this.minecraft != null && this.minecraft.player != null) {
				this.minecraft.player.playSound(SoundEvents.UI_STONECUTTER_SELECT_RECIPE, 1.0F, 1.0F);
			}
			return true;
		}
		// A click in the track only starts dragging; the offset first changes on the following
		// mouseDragged.
		if (canScroll() && mouseX >= this.leftPos + SCROLL_X && mouseX < this.leftPos + SCROLL_X + SCROLLER_W
				&& mouseY >= this.topPos + SCROLL_Y && mouseY < this.topPos + SCROLL_Y + SCROLL_TRACK_H) {
			this.scrolling = true;
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Escape closes the screen even while the search box is focused.
		if (event.isEscape()) {
			onClose();
			return true;
		}
		// While the box can take input, keys it did not handle are swallowed rather than reaching
		// super's key handling.
		return this.searchBox.keyPressed(event) || this.searchBox.canConsumeInput() || super.keyPressed(event);
	}

	private int cellAt(double mouseX, double mouseY) {
		int gridLeft = this.leftPos + GRID_X;
		int gridTop = this.topPos + GRID_Y;
		// Returns -1 outside the grid, and also for empty cells in a partial last row.
		if (mouseX < gridLeft || mouseX >= gridLeft + COLS * CELL || mouseY < gridTop || mouseY >= gridTop + ROWS * CELL) {
			return -1;
		}
		int col = (int) ((mouseX - gridLeft) / (double) CELL);
		int row = (int) ((mouseY - gridTop) / (double) CELL);
		// Example: startIndex 8, row 1, column 2 gives 8 + 8 + 2 = 18.
		int index = this.startIndex + row * COLS + col;
		return index < this.shown.size() ? index : -1;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		// The tooltip is drawn after super so it lies above the screen contents.
		this.extractTooltip(graphics, mouseX, mouseY);
	}

	protected void extractLabels(GuiGraphicsExtractor raw, int mouseX, int mouseY) {
		Gfx graphics = new Gfx(raw);
		graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, CREAM, false);
		graphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, CREAM, false);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor raw, int mouseX, int mouseY, float partialTick) {
		Gfx graphics = new Gfx(raw);
		graphics.blit(BenchArt.texture(), this.leftPos, this.topPos, 0.0F, 0.0F,
				212, 222, 212, 222);
		int scrollerX = this.leftPos + SCROLL_X;
		// The scroller's y is the track top plus 39 × scrollOffset pixels.
		int scrollerY = this.topPos + SCROLL_Y + (int) ((SCROLL_TRACK_H - SCROLLER_H) * this.scrollOffset);
		boolean live = canScroll();
		graphics.fill(scrollerX, scrollerY, scrollerX + SCROLLER_W, scrollerY + SCROLLER_H, 0xFF000000 | (live ? 0x7A5A22 : 0x4A3A22));
		graphics.fill(scrollerX, scrollerY, scrollerX + SCROLLER_W - 1, scrollerY + SCROLLER_H - 1, 0xFF000000 | (live ? 0xC9A04A : 0x6A5A3A));
		graphics.fill(scrollerX, scrollerY, scrollerX + SCROLLER_W - 1, scrollerY + 1, 0xFF000000 | (live ? 0xF0D27A : 0x7A6A4A));
		// Three faint grip lines, 2px apart, across the scroller.
		for (int i = 0; i < 3; i++) {
			graphics.fill(scrollerX + 3, scrollerY + 5 + i * 2, scrollerX + SCROLLER_W - 4, scrollerY + 6 + i * 2,
					0x60000000);
		}

		int hovered = cellAt(mouseX, mouseY);
		renderGrid(graphics, hovered);
		renderMaterials(graphics);
		renderDrip(graphics, partialTick);

		// The caption shows the hovered entry's name, else a "choose" prompt when nothing is
		// selected, else Original or the selected biome's name, cut to SEARCH_W pixels.
		Component choice = hovered >= 0 ? this.shown.get(hovered).name()
				: this.selected == null ? Component.translatable("gui.biomepalette.choose")
				: this.selected.equals(TintingTableMenu.ORIGINAL) ? Component.translatable("gui.biomepalette.original")
				: BiomeNames.display(this.selected);
		graphics.drawString(this.font, this.font.plainSubstrByWidth(choice.getString(), SEARCH_W), this.leftPos + SEARCH_X,
				this.topPos + SEARCH_Y + SEARCH_H + 62,
				hovered < 0 && this.selected == null ? CREAM_FAINT : CREAM, false);
		if (this.searchBox != null && this.searchBox.getValue().isEmpty() && !this.searchBox.isFocused()) {
			graphics.drawString(this.font, Component.translatable("gui.biomepalette.search"),
					this.leftPos + SEARCH_X + 4, this.topPos + SEARCH_Y + 2, CREAM_FAINT, false);
		}
	}

	private void renderGrid(Gfx graphics, int hovered) {
		// Draws up to 24 cells starting at startIndex and stops at the end of shown.
		int capacity = COLS * ROWS;
		for (int slot = 0; slot < capacity; slot++) {
			int index = this.startIndex + slot;
			if (index >= this.shown.size()) {
				break;
			}
			Entry entry = this.shown.get(index);
			int x = this.leftPos + GRID_X + (slot % COLS) * CELL;
			int y = this.topPos + GRID_Y + (slot / COLS) * CELL;

			int tile = TILE;
			// Bevelled tile: a darker full square, the base colour inset, lighter top and left
			// edges, and a small white highlight.
			graphics.fill(x + 1, y + 1, x + CELL - 1, y + CELL - 1, 0xFF000000 | PaletteArt.scale(tile, 0.70D));
			graphics.fill(x + 1, y + 1, x + CELL - 2, y + CELL - 2, 0xFF000000 | tile);
			graphics.fill(x + 1, y + 1, x + CELL - 2, y + 2, 0xFF000000 | PaletteArt.scale(tile, 1.45D));
			graphics.fill(x + 1, y + 1, x + 2, y + CELL - 2, 0xFF000000 | PaletteArt.scale(tile, 1.25D));
			graphics.fill(x + 3, y + 3, x + 5, y + 4, 0x90FFFFFF);
			if (index == hovered) {
				graphics.fill(x + 1, y + 1, x + CELL - 1, y + CELL - 1, 0x40FFFFFF);
			}
			graphics.renderItem(entry.preview(), x + 1, y + 1);

			// The selection outline is pushed forward by 200 in z so it draws over the rendered
			// item.
			if (entry.id().equals(this.selected)) {
				graphics.pose().pushPose();
				graphics.pose().translate(0.0F, 0.0F, 200.0F);
				graphics.fill(x, y, x + CELL, y + 1, 0xFFF0D27A);
				graphics.fill(x, y + CELL - 1, x + CELL, y + CELL, 0xFF7A5A22);
				graphics.fill(x, y, x + 1, y + CELL, 0xFFC9A04A);
				graphics.fill(x + CELL - 1, y, x + CELL, y + CELL, 0xFF7A5A22);
				graphics.pose().popPose();
			}
		}
	}

	private void renderDrip(Gfx graphics, float partialTick) {
		// The drip appears only when there is an input and a selection.
		if (this.menu.getInputStack().isEmpty() || this.selected == null) {
			return;
		}
		int colour = 0x8A7A66;
		// The colour is looked up in allEntries rather than shown, so a selection hidden by the
		// search still colours the drip; without a match it stays brown.
		for (Entry e : this.allEntries) {
			if (e.id().equals(this.selected)) {
				colour = e.paint();
				break;
			}
		}
		int x = this.leftPos + 12 + 7;
		int top = this.topPos + 30 + 17;
		int length = 28;
		float t = (this.minecraft != null && this.minecraft.player != null
				? this.minecraft.player.tickCount : 0) + partialTick;
		graphics.fill(x, top, x + 2, top + 2, 0xFF000000 | colour);
		for (int i = 0; i < 2; i++) {
			// Two drops 20 ticks apart on a 40-tick cycle; squaring `along` makes each drop speed
			// up as it falls from top to top + 25.
			float along = (((t + i * 20.0F) % 40.0F) / 40.0F);
			int y = top + Math.round(along * along * (length - 3));
			graphics.fill(x, y, x + 2, y + 3, 0xFF000000 | colour);
			graphics.fill(x, y, x + 1, y + 1, 0x80FFFFFF);
		}
	}

	private int materialAt(double x, double y) {
		// The material row starts at (25, 104) with one CELL-wide slot per material.
		if (x < this.leftPos + 25 || x >= this.leftPos + 25 + MATERIALS.length * CELL
				|| y < this.topPos + 104 || y >= this.topPos + 104 + CELL) {
			return -1;
		}
		return (int) ((x - this.leftPos - 25.0D) / CELL);
	}

	private void renderMaterials(Gfx graphics) {
		// The palette is the selection, else the input's existing tint, else plains.
		Identifier palette = this.selected;
		if (palette == null) {
			palette = TintData.biome(this.menu.getInputStack());
		}
		if (palette == null) {
			palette = Identifier.tryParse("minecraft:plains");
		}
		boolean original = palette.equals(TintingTableMenu.ORIGINAL);
		// Tinted stacks are rebuilt only when the palette changes, not every frame.
		if (!this.previewsReady || !Objects.equals(palette, this.cachedPalette)) {
			for (int i = 0; i < MATERIALS.length; i++) {
				this.materialPreviews[i] = original
						? new ItemStack(MATERIALS[i]) : TintData.create(MATERIALS[i], palette);
			}
			this.cachedPalette = palette;
			this.previewsReady = true;
		}
		// Outlines the material that matches the previewed item (comparison, or the input's base
		// item).
		Item displayed = comparison == null ? cachedBase : comparison;
		for (int i = 0; i < MATERIALS.length; i++) {
			int x = this.leftPos + 25 + i * CELL;
			int y = this.topPos + 104;
			if (displayed == MATERIALS[i]) {
				graphics.fill(x, y, x + CELL, y + 1, 0xFFF0D27A);
				graphics.fill(x, y + CELL - 1, x + CELL, y + CELL, 0xFF7A5A22);
				graphics.fill(x, y, x + 1, y + CELL, 0xFFC9A04A);
				graphics.fill(x + CELL - 1, y, x + CELL, y + CELL, 0xFF7A5A22);
			}
			graphics.renderItem(this.materialPreviews[i], x + 1, y + 1);
		}
	}
}
