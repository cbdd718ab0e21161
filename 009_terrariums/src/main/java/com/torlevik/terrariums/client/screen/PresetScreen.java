/*
 * Lists the saved layouts that the server sent in a PresetList and sends save, load and delete
 * requests back as PresetAction packets. The screen never edits its list; it waits for the server
 * to send a new list, which open turns into a fresh screen. Scrolling moves a fractional offset,
 * and only a change of whole row rebuilds the widgets, so rows() makes buttons only for the
 * visible rows. Load is enabled only when terrain generation is allowed and the layout fits this
 * terrarium.
 */
package com.torlevik.terrariums.client.screen;

import com.torlevik.terrariums.net.TerrariumsNetwork;
import com.torlevik.terrariums.net.TerrariumsNetwork.PresetAction;
import com.torlevik.terrariums.net.TerrariumsNetwork.PresetEntry;
import com.torlevik.terrariums.net.TerrariumsNetwork.PresetList;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The saved habitat layouts: save this terrarium under a name, or load or delete a saved one. A
 * layout loads only where it fits: the same interior size, no taller than the group, and its
 * footprint within the group's either way round. The server sends a fresh list after every action.
 */
public final class PresetScreen extends FixedScaleScreen {
	private static final int PANEL_W = 320;
	private static final int PANEL_H = 230;
	private static final int ROW = 22;
	private static final int ROWS = 6;

	private final PresetList list;
	private EditBox name;
	/**
	 * A fractional row offset; its whole part is the first visible row. The field survives
	 * rebuildWidgets, so the position holds when the widgets are rebuilt.
	 */
	private double scroll;

	private PresetScreen(PresetList list) {
		super(Component.translatable("screen.terrariums.presets"));
		this.list = list;
	}

	/** Shows the list the server sent; a screen already open is replaced, keeping nothing else. */
	public static void open(PresetList list) {
		Minecraft.getInstance().gui.setScreen(new PresetScreen(list));
	}

	private int left() {
		return (vw() - PANEL_W) / 2;
	}

	private int top() {
		return (vh() - PANEL_H) / 2;
	}

	private int listY() {
		return top() + 58;
	}

	private List<PresetEntry> presets() {
		return list.presets();
	}

	/**
	 * With 10 presets and 6 rows the offset can reach 4; with 6 or fewer it stays 0.
	 */
	private int maxScroll() {
		return Math.max(0, presets().size() - ROWS);
	}

	/** Whether a preset can be loaded into this terrarium. */
	private boolean fits(PresetEntry e) {
		// Example: the group spans 3×2×5 and the entry is 5×2×3. The straight test fails (5 > 3),
		// but the turned test passes (3 ≤ 3, 5 ≤ 5), so the layout fits rotated.
		if (e.interior() != list.interior() || e.slicesY() > list.spanY()) return false;
		return e.slicesX() <= list.spanX() && e.slicesZ() <= list.spanZ()
			|| e.slicesZ() <= list.spanX() && e.slicesX() <= list.spanZ();
	}

	private void send(int kind, String preset) {
		ClientPacketDistributor.sendToServer(new PresetAction(list.pos(), kind, preset));
	}

	@Override
	protected void init() {
		int x = left();
		int y = top();
		// init runs again on every rebuild and makes a new box, so the typed name is copied over
		// from the old one.
		String typed = name == null ? "" : name.getValue();
		name = new EditBox(font, x + 12, y + 30, PANEL_W - 104, 16, Component.translatable("screen.terrariums.preset_name"));
		name.setMaxLength(32);
		name.setValue(typed);
		addRenderableWidget(name);
		addRenderableWidget(Button.builder(Component.translatable("screen.terrariums.preset_save"), b -> {
			// Surrounding spaces are trimmed and a blank name sends nothing.
			String n = name.getValue().strip();
			if (!n.isEmpty()) send(PresetAction.SAVE, n);
		}).bounds(x + PANEL_W - 86, y + 28, 74, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
			.bounds(x + PANEL_W - 92, y + PANEL_H - 28, 80, 20).build());
		rows();
	}

	/** One load and one delete button per visible row. */
	private void rows() {
		int x = left();
		int first = (int) scroll;
		for (int r = 0; r < ROWS && first + r < presets().size(); r++) {
			// Each row captures its own entry, so every button sends the name of the row it sits
			// on.
			PresetEntry e = presets().get(first + r);
			int ry = listY() + r * ROW;
			Button load = Button.builder(Component.translatable("screen.terrariums.preset_load"),
				b -> send(PresetAction.APPLY, e.name())).bounds(x + PANEL_W - 128, ry, 56, 18).build();
			// Only loading is restricted; a delete button is always active, even for a layout that
			// does not fit.
			load.active = list.terrainGenerationAllowed() && fits(e);
			addRenderableWidget(load);
			addRenderableWidget(Button.builder(Component.translatable("screen.terrariums.preset_delete"),
				b -> send(PresetAction.DELETE, e.name())).bounds(x + PANEL_W - 68, ry, 56, 18).build());
		}
	}

	@Override
	protected boolean uiMouseScrolled(double mx, double my, double delta) {
		double was = scroll;
		// Scrolling up gives a positive delta and moves the list back toward the top; the clamp
		// keeps the offset between 0 and maxScroll.
		scroll = Mth.clamp(scroll - delta, 0, maxScroll());
		// Going from 1.0 to 0.5 changes the first row from 1 to 0 and rebuilds the widgets; going
		// from 2.3 to 2.1 only updates the offset.
		if ((int) was != (int) scroll) rebuildWidgets();
		// The scroll is always consumed, even when the list cannot move.
		return true;
	}

	@Override
	protected void drawContent(Gfx gfx, int mouseX, int mouseY, float partialTick) {
		int x = left();
		int y = top();
		panel(gfx, x, y, PANEL_W, PANEL_H);
		write(gfx, font, title, x + 12, y + 12, ink(0xFFFFFF));
		if (presets().isEmpty()) {
			write(gfx, font, Component.translatable("screen.terrariums.preset_none"), x + 12, listY() + 6, ink(0xA0C8E0));
		}
		int first = (int) scroll;
		for (int r = 0; r < ROWS && first + r < presets().size(); r++) {
			PresetEntry e = presets().get(first + r);
			int ry = listY() + r * ROW;
			// The stripes alternate by visible row, not by preset index, so they stay fixed while
			// the list scrolls.
			gfx.fill(x + 10, ry - 2, x + PANEL_W - 10, ry + ROW - 4, (r & 1) == 0 ? ink(0xFF20313B) : ink(0xFF18262E));
			// Names are cut to 120 px so they stop before the size column at x + 140; a layout
			// that does not fit is shown in grey.
			write(gfx, font, font.plainSubstrByWidth(e.name(), 120), x + 14, ry + 5, ink(fits(e) ? 0xFFFFFF : 0x808890));
			String dims = e.slicesX() + "x" + e.slicesY() + "x" + e.slicesZ() + " @" + e.interior();
			write(gfx, font, dims, x + 140, ry + 5, ink(0xA0C8E0));
		}
		if (!list.terrainGenerationAllowed()) {
			write(gfx, font, Component.translatable("message.terrariums.terrain_disabled"), x + 12,
				y + PANEL_H - 22, ink(0xE0A070));
		}
	}
}
