package com.torlevik.biomepalette.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * A screen drawn at a fixed pixel design size and scaled to fit the window. The scale is user adjustable: hold and drag the
 * corner grip to resize, double-click it to go back to fitting the window, and the chosen size persists (see {@link GuiResizer}).
 * Subclasses paint in pixel coordinates and route their own click/drag/release through the wrappers here.
 */
public abstract class FittedScreen extends Screen {
	/**
	 * Design size in board pixels; everything in draw() is laid out against it.
	 */
	protected final int W;
	protected final int H;

	protected float scale = 1;
	protected float originX;
	protected float originY;
	/** Tooltip to draw this frame; cleared at the start of every render, set by whatever hovers in {@link #draw}. */
	protected Component tooltip;
	protected int age;

	protected final GuiResizer resizer;

	protected FittedScreen(Component title, int w, int h, String sizeKey) {
		super(title);
		W = w;
		H = h;
		resizer = new GuiResizer(sizeKey);
	}

	@Override
	protected void init() {
		scale = resizer.scale(W, H, width, height);
		center();
	}

	private void center() {
		// Rounded to whole screen pixels so the board starts on a pixel edge; e.g. width 427, W
		// 320 at scale 1 gives 53.5, so 54.
		originX = Math.round((width - W * scale) / 2f);
		originY = Math.round((height - H * scale) / 2f);
	}

	/** Grip pip colors: light for the highlight and the hovered or dragged grip, dark otherwise. */
	protected int gripLight() {
		return 0xFFE8E0D0;
	}

	protected int gripDark() {
		return 0xFF1E181A;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		double bx = bx(event.x());
		double by = by(event.y());
		int button = event.button();
		// Only the left button reaches the grip; any other button falls through to clicked().
		if (button == 0 && resizer.clicked(bx, by, W, H)) {
			// A grip click that leaves no drag armed was a double-click reset, so init() refits
			// the scale now that the kept size is gone.
			if (!resizer.dragging()) init();
			return true;
		}
		if (clicked(bx, by, button)) return true;
		return super.mouseClicked(event, doubleClick);
	}

	/** {@link #mouseClicked} in board pixels, when the grip did not take it. */
	protected boolean clicked(double bx, double by, int button) {
		return false;
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double sdx, double sdy) {
		double mx = event.x();
		double my = event.y();
		if (resizer.dragging()) {
			// Uses screen coordinates, not board ones, because the board transform is what is
			// changing.
			scale = resizer.dragged(mx, my, W, H, width, height);
			center();
			return true;
		}
		// The delta is divided by the scale so it is in board pixels; at scale 2 a 10 pixel drag
		// moves 5.
		if (dragged(bx(mx), by(my), sdx / scale, sdy / scale)) return true;
		return super.mouseDragged(event, sdx, sdy);
	}

	/** {@link #mouseDragged} in board pixels with the delta scaled to match, when the grip did not take it. */
	protected boolean dragged(double bx, double by, double dx, double dy) {
		return false;
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (resizer.dragging()) {
			// A release that ends a resize stores the current scale and goes neither to released()
			// nor to super.
			resizer.released(scale);
			return true;
		}
		released();
		return super.mouseReleased(event);
	}

	/** {@link #mouseReleased}, when the grip did not take it. */
	protected void released() {
	}

	protected double bx(double mx) {
		// Inverse of the translate-then-scale in rendering; e.g. originX 54, scale 2 and mouse x
		// 64 give board x 5.
		return (mx - originX) / scale;
	}

	protected double by(double my) {
		return (my - originY) / scale;
	}

	/** Clip to a rect given in board pixels; the scissor follows the fitted transform, so no conversion is needed. */
	protected void scissor(Gfx gfx, int x0, int y0, int x1, int y1) {
		gfx.enableScissor(x0, y0, x1, y1);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor raw, int mx, int my, float delta) {
		Gfx gfx = new Gfx(raw);
		// Floored, so the cursor maps to the board pixel it is over.
		int bx = (int) Math.floor(bx(mx));
		int by = (int) Math.floor(by(my));
		// Cleared before drawing so a tooltip from the last frame never lingers.
		tooltip = null;
		gfx.pose().pushPose();
		gfx.pose().translate(originX, originY, 0);
		gfx.pose().scale(scale, scale, 1);
		draw(gfx, bx, by, delta);
		// The grip stays lit throughout a drag, even once the cursor has left it.
		boolean grip = resizer.dragging() || GuiResizer.onGrip(bx, by, W, H);
		GuiResizer.draw(gfx, W, H, gripLight(), gripDark(), grip);
		// Overrides any tooltip draw() set while over the grip, but shows none during a drag.
		if (grip && !resizer.dragging()) tooltip = Component.translatable("screen.biomepalette.resize");
		gfx.pose().popPose();
		// Drawn at screen scale, outside the fitted transform.
		drawOver(gfx, mx, my, delta);
		if (tooltip != null) {
			gfx.renderTooltip(font, font.split(tooltip, 220), mx, my);
		}
	}

	/** The screen's art, in board pixels. {@code mx} and {@code my} are the cursor, already mapped there. */
	protected abstract void draw(Gfx gfx, int mx, int my, float delta);

	/** Drawn after the board, at screen scale without the fit-to-window scale, before the tooltip. */
	protected void drawOver(Gfx gfx, int mx, int my, float delta) {
	}

	@Override
	public void tick() {
		super.tick();
		age++;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/** Repeat a square texture over a pixel rect, clipped to it. */
	protected void tile(Gfx gfx, Identifier texture, int size, int x0, int y0, int x1, int y1) {
		scissor(gfx, x0, y0, x1, y1);
		// The last row and column may run past the rect; the scissor trims them.
		for (int y = y0; y < y1; y += size) {
			for (int x = x0; x < x1; x += size) {
				gfx.blit(texture, x, y, 0, 0, size, size, size, size);
			}
		}
		gfx.disableScissor();
	}

	protected void text(Gfx gfx, String s, int x, int y, int color) {
		gfx.drawString(font, s, x, y, color, false);
	}

	protected void centered(Gfx gfx, String s, int cx, int y, int color) {
		// Integer halving, so an odd width lands half a pixel to the left.
		text(gfx, s, cx - font.width(s) / 2, y, color);
	}

	protected int wrapped(Gfx gfx, Component message, int cx, int y, int width, int color) {
		for (FormattedCharSequence line : font.split(message, width)) {
			gfx.drawString(font, line, cx - font.width(line) / 2, y, color, false);
			// Lines are 10 pixels apart; the returned y is just below the last line.
			y += 10;
		}
		return y;
	}

	/** Shrink text to fit the room, down to 66%, and cut it short with ".." past that. */
	protected void fitted(Gfx gfx, String s, float cx, float cy, int room, int color) {
		int w = font.width(s);
		// E.g. width 100 in room 80 scales to 0.8 and fits; width 200 in room 80 stops at 0.66,
		// still 132 wide, so it is cut to about 121 scaled pixels including "..".
		float f = w <= room ? 1 : Math.max(0.66f, room / (float) w);
		if (w * f > room) {
			s = font.plainSubstrByWidth(s, (int) (room / f) - font.width("..")) + "..";
			w = font.width(s);
		}
		gfx.pose().pushPose();
		gfx.pose().translate(cx, cy, 0);
		gfx.pose().scale(f, f, 1);
		// Offsetting by half the width and 4 up puts the middle of the text at (cx, cy) before
		// scaling.
		gfx.drawString(font, s, -w / 2, -4, color, false);
		gfx.pose().popPose();
	}

	protected static void rounded(Gfx gfx, int x0, int y0, int x1, int y1, int r, int argb) {
		// Each of the r top and bottom rows is inset one pixel less than the last, giving stepped
		// corners; e.g. r 2 gives insets 2 then 1. With r 0 only the middle fill runs.
		for (int i = 0; i < r; i++) {
			int inset = r - i;
			gfx.fill(x0 + inset, y0 + i, x1 - inset, y0 + i + 1, argb);
			gfx.fill(x0 + inset, y1 - i - 1, x1 - inset, y1 - i, argb);
		}
		gfx.fill(x0, y0 + r, x1, y1 - r, argb);
	}

	protected static boolean in(double mx, double my, int x0, int y0, int x1, int y1) {
		// Half-open: the right and bottom edges are outside.
		return mx >= x0 && mx < x1 && my >= y0 && my < y1;
	}
}
