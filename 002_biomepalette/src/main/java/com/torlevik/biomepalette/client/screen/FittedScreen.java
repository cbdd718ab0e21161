package com.torlevik.biomepalette.client.screen;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * A screen drawn at a fixed pixel design size and scaled to fit the window. The scale is user adjustable: hold and drag the
 * corner grip to resize, double-click it to go back to fitting the window, and the chosen size persists (see {@link GuiResizer}).
 * Subclasses paint in pixel coordinates and route their own click/drag/release through the wrappers here.
 */
public abstract class FittedScreen extends class_437 {
	protected final int W;
	protected final int H;

	protected float scale = 1;
	protected float originX;
	protected float originY;
	/** Tooltip to draw this frame; cleared at the start of every render, set by whatever hovers in {@link #draw}. */
	protected class_2561 tooltip;
	protected int age;

	protected final GuiResizer resizer;

	protected FittedScreen(class_2561 title, int w, int h, String sizeKey) {
		super(title);
		W = w;
		H = h;
		resizer = new GuiResizer(sizeKey);
	}

	@Override
	protected void method_25426() {
		scale = resizer.scale(W, H, field_22789, field_22790);
		center();
	}

	private void center() {
		// Rounded to whole screen pixels so every board pixel starts on the same grid. For
		// example, a 427-wide window with W 200 at scale 1.5 gives (427 - 300) / 2 = 63.5, which
		// rounds to 64.
		originX = Math.round((field_22789 - W * scale) / 2f);
		originY = Math.round((field_22790 - H * scale) / 2f);
	}

	/** Grip pip colors: light for the highlight and the hovered or dragged grip, dark otherwise. */
	protected int gripLight() {
		return 0xFFE8E0D0;
	}

	protected int gripDark() {
		return 0xFF1E181A;
	}

	@Override
	public boolean method_25402(double mx, double my, int button) {
		double bx = bx(mx);
		double by = by(my);
		if (button == 0 && resizer.clicked(bx, by, W, H)) {
			// A double-click has already removed the kept size, so init runs again and the scale
			// falls back to fitting the window.
			if (!resizer.dragging()) method_25426();
			return true;
		}
		if (clicked(bx, by, button)) return true;
		return super.method_25402(mx, my, button);
	}

	/** {@link #method_25402} in board pixels, when the grip did not take it. */
	protected boolean clicked(double bx, double by, int button) {
		return false;
	}

	@Override
	public boolean method_25403(double mx, double my, int button, double sdx, double sdy) {
		if (resizer.dragging()) {
			scale = resizer.dragged(mx, my, W, H, field_22789, field_22790);
			center();
			return true;
		}
		// The delta is divided by the scale so it is in board pixels too. At scale 2, a 10-pixel
		// screen drag moves 5 board pixels.
		if (dragged(bx(mx), by(my), sdx / scale, sdy / scale)) return true;
		return super.method_25403(mx, my, button, sdx, sdy);
	}

	/** {@link #method_25403} in board pixels with the delta scaled to match, when the grip did not take it. */
	protected boolean dragged(double bx, double by, double dx, double dy) {
		return false;
	}

	@Override
	public boolean method_25406(double mx, double my, int button) {
		if (resizer.dragging()) {
			// The kept scale is the one dragged() last set, already snapped and clamped. The
			// release then returns without reaching released() or super.
			resizer.released(scale);
			return true;
		}
		released();
		return super.method_25406(mx, my, button);
	}

	/** {@link #method_25406}, when the grip did not take it. */
	protected void released() {
	}

	protected double bx(double mx) {
		return (mx - originX) / scale;
	}

	protected double by(double my) {
		return (my - originY) / scale;
	}

	/** Clip to a rect given in board pixels, converted to screen coordinates. */
	protected void scissor(class_332 gfx, int x0, int y0, int x1, int y1) {
		// Floor on the near edge and ceil on the far edge, so a fractional scale never clips off a
		// partly covered pixel.
		gfx.method_44379((int) Math.floor(originX + x0 * scale), (int) Math.floor(originY + y0 * scale),
				(int) Math.ceil(originX + x1 * scale), (int) Math.ceil(originY + y1 * scale));
	}

	@Override
	public void method_25394(class_332 gfx, int mx, int my, float delta) {
		method_25420(gfx);
		// Floored, so the cursor maps to the board pixel it is over.
		int bx = (int) Math.floor(bx(mx));
		int by = (int) Math.floor(by(my));
		tooltip = null;
		gfx.method_51448().method_22903();
		gfx.method_51448().method_46416(originX, originY, 0);
		gfx.method_51448().method_22905(scale, scale, 1);
		draw(gfx, bx, by, delta);
		// While dragging, the grip stays lit even after the cursor has left it.
		boolean grip = resizer.dragging() || GuiResizer.onGrip(bx, by, W, H);
		GuiResizer.draw(gfx, W, H, gripLight(), gripDark(), grip);
		// This is set after draw(), so it replaces any hover tooltip draw() set. No resize hint is
		// shown while dragging.
		if (grip && !resizer.dragging()) tooltip = class_2561.method_43471("screen.biomepalette.resize");
		gfx.method_51448().method_22909();
		// Drawn at screen scale, outside the fitted transform.
		drawOver(gfx, mx, my, delta);
		if (tooltip != null) {
			gfx.method_51448().method_22903();
			// Raised in z so the tooltip sits above everything drawn before it. It wraps at 220
			// pixels.
			gfx.method_51448().method_46416(0, 0, 400);
			gfx.method_51447(field_22793, field_22793.method_1728(tooltip, 220), mx, my);
			gfx.method_51448().method_22909();
		}
	}

	/** The screen's art, in board pixels. {@code mx} and {@code my} are the cursor, already mapped there. */
	protected abstract void draw(class_332 gfx, int mx, int my, float delta);

	/** Drawn after the board, at screen scale without the fit-to-window scale, before the tooltip. */
	protected void drawOver(class_332 gfx, int mx, int my, float delta) {
	}

	@Override
	public void method_25393() {
		super.method_25393();
		age++;
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	/** Repeat a square texture over a pixel rect, clipped to it. */
	protected void tile(class_332 gfx, class_2960 texture, int size, int x0, int y0, int x1, int y1) {
		scissor(gfx, x0, y0, x1, y1);
		// The last tile in a row or column can run past x1 or y1; the scissor cuts it off.
		for (int y = y0; y < y1; y += size) {
			for (int x = x0; x < x1; x += size) {
				gfx.method_25290(texture, x, y, 0, 0, size, size, size, size);
			}
		}
		gfx.method_44380();
	}

	protected void text(class_332 gfx, String s, int x, int y, int color) {
		gfx.method_51433(field_22793, s, x, y, color, false);
	}

	protected void centered(class_332 gfx, String s, int cx, int y, int color) {
		// Integer halving, so an odd width sits half a pixel to the left.
		text(gfx, s, cx - field_22793.method_1727(s) / 2, y, color);
	}

	protected int wrapped(class_332 gfx, class_2561 message, int cx, int y, int width, int color) {
		for (class_5481 line : field_22793.method_1728(message, width)) {
			gfx.method_51430(field_22793, line, cx - field_22793.method_30880(line) / 2, y, color, false);
			// A fixed 10-pixel line pitch. The return value is the y just below the last line.
			y += 10;
		}
		return y;
	}

	/** Shrink text to fit the room, down to 66%, and cut it short with ".." past that. */
	protected void fitted(class_332 gfx, String s, float cx, float cy, int room, int color) {
		int w = field_22793.method_1727(s);
		// If w is 120 and room is 60, f would be 0.5 but is held at 0.66. Then 120 * 0.66 = 79.2
		// still overflows, so the text is cut to about 90 unscaled pixels less "..", which is room
		// / f.
		float f = w <= room ? 1 : Math.max(0.66f, room / (float) w);
		if (w * f > room) {
			s = field_22793.method_27523(s, (int) (room / f) - field_22793.method_1727("..")) + "..";
			w = field_22793.method_1727(s);
		}
		gfx.method_51448().method_22903();
		gfx.method_51448().method_46416(cx, cy, 0);
		gfx.method_51448().method_22905(f, f, 1);
		// Drawn about the origin moved to (cx, cy), so the scale shrinks the text toward its
		// centre. The -4 lifts it so its middle sits near cy.
		gfx.method_51433(field_22793, s, -w / 2, -4, color, false);
		gfx.method_51448().method_22909();
	}

	protected static void rounded(class_332 gfx, int x0, int y0, int x1, int y1, int r, int argb) {
		// Each corner is a staircase, not an arc. With r = 3, the first rows are inset 3, 2 and 1,
		// and the body fills from y0 + r to y1 - r.
		for (int i = 0; i < r; i++) {
			int inset = r - i;
			gfx.method_25294(x0 + inset, y0 + i, x1 - inset, y0 + i + 1, argb);
			gfx.method_25294(x0 + inset, y1 - i - 1, x1 - inset, y1 - i, argb);
		}
		gfx.method_25294(x0, y0 + r, x1, y1 - r, argb);
	}

	protected static boolean in(double mx, double my, int x0, int y0, int x1, int y1) {
		// Half-open: x1 and y1 are outside.
		return mx >= x0 && mx < x1 && my >= y0 && my < y1;
	}
}
