/*
 * Edits a tank's name plate: it reads the current two lines and finish from the client-side
 * terrarium block entity, shows them in two edit boxes, and offers a row of clickable finish
 * swatches. The chosen finish lives in one field that the click handler changes and that every
 * frame reads for the preview plate and the swatch borders. The preview reads the edit boxes
 * directly, so it follows typing as it happens. Done sends both lines and the finish in one
 * SetPlateText packet and closes; Cancel closes without sending.
 */
package com.torlevik.terrariums.client.screen;

import com.torlevik.terrariums.block.PlateFinish;
import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;
import com.torlevik.terrariums.net.TerrariumsNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Edits a tank's name plate: its two lines of text and its finish. The plate drawn at the top
 * shows the text in the chosen finish's ink on its shine; Done sends it to the server.
 */
public final class PlateScreen extends FixedScaleScreen {
	private static final int PANEL_W = 280;
	private static final int PANEL_H = 188;
	private static final int SWATCH = 20;

	private final BlockPos pos;
	/**
	 * The stored text from open: the starting values for the edit boxes, and the preview text
	 * while the boxes do not exist yet.
	 */
	private final String first, second;
	private PlateFinish finish;
	private EditBox line1, line2;

	private PlateScreen(BlockPos pos, String first, String second, PlateFinish finish) {
		super(Component.translatable("screen.terrariums.plate_title"));
		this.pos = pos;
		this.first = first;
		this.second = second;
		this.finish = finish;
	}

	/** Opens the editor for the plate of the tank at {@code pos}. */
	public static void open(BlockPos pos) {
		Minecraft mc = Minecraft.getInstance();
		// With no level loaded or no terrarium at pos, the editor still opens, with empty lines
		// and the walnut finish.
		String a = "", b = "";
		PlateFinish finish = PlateFinish.WALNUT;
		if (mc.level != null && mc.level.getBlockEntity(pos) instanceof TerrariumBlockEntity be) {
			a = be.plaque();
			b = be.plaque2();
			finish = be.plateFinish();
		}
		// immutable() keeps the stored position fixed even if the caller passes a mutable position
		// that later changes.
		mc.gui.setScreen(new PlateScreen(pos.immutable(), a, b, finish));
	}

	private int left() {
		return (vw() - PANEL_W) / 2;
	}

	private int top() {
		return (vh() - PANEL_H) / 2;
	}

	/**
	 * The click test and the drawing both use this, so the squares that react to clicks are the
	 * ones on screen.
	 */
	private int swatchY() {
		return top() + 128;
	}

	@Override
	protected void init() {
		int x = left();
		int y = top();
		line1 = new EditBox(font, x + 12, y + 80, PANEL_W - 24, 16, Component.translatable("screen.terrariums.plate_line1"));
		// The length caps come from the packet's own LINE constants, so the boxes cannot hold more
		// than the packet allows.
		line1.setMaxLength(TerrariumsNetwork.SetPlateText.LINE1);
		line1.setValue(line1.getValue().isEmpty() ? first : line1.getValue());
		addRenderableWidget(line1);
		line2 = new EditBox(font, x + 12, y + 102, PANEL_W - 24, 16, Component.translatable("screen.terrariums.plate_line2"));
		line2.setMaxLength(TerrariumsNetwork.SetPlateText.LINE2);
		line2.setValue(line2.getValue().isEmpty() ? second : line2.getValue());
		addRenderableWidget(line2);
		addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> {
			// The finish travels as its ordinal, so the receiving side depends on the declaration
			// order of PlateFinish.
			ClientPacketDistributor.sendToServer(new TerrariumsNetwork.SetPlateText(pos,
				line1.getValue(), line2.getValue(), finish.ordinal()));
			onClose();
		}).bounds(x + PANEL_W - 176, y + PANEL_H - 28, 80, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
			.bounds(x + PANEL_W - 92, y + PANEL_H - 28, 80, 20).build());
		setInitialFocus(line1);
	}

	@Override
	protected boolean uiMouseClicked(double mx, double my, int button) {
		PlateFinish[] all = PlateFinish.values();
		int sy = swatchY();
		for (int i = 0; i < all.length; i++) {
			// Swatches are SWATCH wide with a 4 px gap, so swatch i starts 12 + 24·i from the
			// panel edge; i = 2 covers 60 to 79. This must match the layout in drawContent.
			int sx = left() + 12 + i * (SWATCH + 4);
			if (mx >= sx && mx < sx + SWATCH && my >= sy && my < sy + SWATCH) {
				finish = all[i];
				// Consuming the click keeps the base handler from also acting on it.
				return true;
			}
		}
		return super.uiMouseClicked(mx, my, button);
	}

	@Override
	protected void drawContent(Gfx gfx, int mouseX, int mouseY, float partialTick) {
		int x = left();
		int y = top();
		panel(gfx, x, y, PANEL_W, PANEL_H);
		write(gfx, font, title, x + 12, y + 12, ink(0xFFFFFF));

		// The plate as it will read.
		int px0 = x + 40, px1 = x + PANEL_W - 40, py0 = y + 30, py1 = y + 70;
		// A frame one pixel wider on every side gives the plate a black outline.
		gfx.fill(px0 - 1, py0 - 1, px1 + 1, py1 + 1, 0xFF000000);
		gfx.fill(px0, py0, px1, py1, finish.shine());
		// line1 and line2 are null until init runs, so the stored text is shown instead.
		String a = line1 == null ? first : line1.getValue(), b = line2 == null ? second : line2.getValue();
		writeCentered(gfx, font, a, (px0 + px1) / 2, py0 + 8, finish.ink());
		writeCentered(gfx, font, b, (px0 + px1) / 2, py0 + 22, finish.ink());

		PlateFinish[] all = PlateFinish.values();
		int sy = swatchY();
		for (int i = 0; i < all.length; i++) {
			int sx = x + 12 + i * (SWATCH + 4);
			boolean hover = mouseX >= sx && mouseX < sx + SWATCH && mouseY >= sy && mouseY < sy + SWATCH;
			// The selected finish always gets the green border, even under the mouse; hover only
			// highlights the other swatches.
			int border = all[i] == finish ? ink(0xFF7CD46A) : hover ? ink(0xFFDDE4EA) : ink(0x66000000);
			gfx.fill(sx - 1, sy - 1, sx + SWATCH + 1, sy + SWATCH + 1, border);
			gfx.fill(sx, sy, sx + SWATCH, sy + SWATCH, all[i].shine());
			// An 8×3 bar in the finish's ink across the swatch shows the text colour on its shine.
			gfx.fill(sx + 6, sy + 8, sx + SWATCH - 6, sy + 11, all[i].ink());
		}
		write(gfx, font, Component.translatable(finish.translationKey()), x + 12, sy + SWATCH + 6, ink(0xA0C8E0));
	}
}
