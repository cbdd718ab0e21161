package com.torlevik.biomepalette.client.screen;

import com.torlevik.biomepalette.BiomePalette;

import java.util.List;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5819;

/**
 * The paint screen's art, made when a screen is built and freed with {@link #close()}.
 */
final class PaletteArt {
	/** One dab, in texture pixels. */
	static final int DAB = 24;
	/** How many dabs in one row of the sheet; rows wrap, so the sheet grows downwards. */
	static final int PER_ROW = 16;

	/** The thumb hole. */
	static final int HOLE_X = 44;
	static final int HOLE_Y = 207;
	static final int HOLE_R = 11;
	/** The cut for the handle, at the bottom rim. */
	static final int NOTCH_X = 9;
	static final int NOTCH_Y = 242;
	static final int NOTCH_R = 26;

	/** Counts the sets made, so each one gets its own texture ids. */
	private static int made;

	/** The board texture and the sheet of paint dabs. */
	final class_2960 board;
	final class_2960 dabs;
	final int dabsW;
	final int dabsH;

	record Paint(int grass, int foliage, int water) {
	}

	PaletteArt(int boardW, int boardH, List<Paint> paints) {
		// The counter only grows, so a new set never takes ids that an unclosed older set still
		// holds.
		int n = made++;
		board = BiomePalette.id("paint_screen/board_" + n);
		dabs = BiomePalette.id("paint_screen/dabs_" + n);

		class_310 mc = class_310.method_1551();
		mc.method_1531().method_4616(board, new class_1043(board(boardW, boardH)));

		// PER_ROW dabs a row, as many rows as needed, at least one.
		dabsW = DAB * PER_ROW;
		// Ceiling division with a one-row minimum: 17 paints make 2 rows of 48 pixels, and 0
		// paints still make one row.
		dabsH = DAB * Math.max(1, (paints.size() + PER_ROW - 1) / PER_ROW);
		class_1011 sheet = new class_1011(dabsW, dabsH, true);
		for (int i = 0; i < paints.size(); i++) {
			Paint p = paints.get(i);
			// The seed depends only on the index, so dab i has the same shape each time the sheet
			// is built.
			dab(sheet, (i % PER_ROW) * DAB, (i / PER_ROW) * DAB, p, 7919L * (i + 3));
		}
		mc.method_1531().method_4616(dabs, new class_1043(sheet));
	}

	void close() {
		class_310 mc = class_310.method_1551();
		mc.method_1531().method_4615(board);
		mc.method_1531().method_4615(dabs);
	}

	/**
	 * Whether a point lies on the board: a rounded, slightly wobbly squircle inside the given size, with the thumb hole and the
	 * handle notch cut out.
	 */
	static boolean onBoard(double x, double y, int w, int h) {
		double cx = w / 2.0;
		double cy = h / 2.0;
		// The half-axes are inset 4 pixels across and 6 down, leaving room for the rim and the
		// drop shadow.
		double a = w / 2.0 - 4;
		double b = h / 2.0 - 6;
		double ang = Math.atan2(y - cy, x - cx);
		// The two sines change the radius by at most 1.9% either way.
		double wobble = 1 + 0.012 * Math.sin(ang * 3 + 0.7) + 0.007 * Math.sin(ang * 7 + 2.1);
		double nx = (x - cx) / (a * wobble);
		double ny = (y - cy) / (b * wobble);
		// p-norm with p=6: a squircle.
		if (Math.pow(Math.abs(nx), 6) + Math.pow(Math.abs(ny), 6) > 1) return false;
		// The thumb hole.
		if (sq(x - HOLE_X) + sq(y - HOLE_Y) < HOLE_R * HOLE_R) return false;
		// Points inside the notch circle lie off the board.
		return sq(x - NOTCH_X) + sq(y - NOTCH_Y) >= NOTCH_R * NOTCH_R;
	}

	/**
	 * The board: a wood-grained palette with a dark rim, a light upper-left and dark lower-right bevel and a drop shadow. The
	 * grain is built from fixed noise, so it is the same board every time.
	 */
	private static class_1011 board(int w, int h) {
		class_1011 img = new class_1011(w, h, true);
		// Padded by 4 on every side and indexed at x + 4, so neighbour reads up to 4 pixels out
		// stay in bounds.
		boolean[][] on = new boolean[w + 8][h + 8];
		for (int x = -4; x < w + 4; x++)
			for (int y = -4; y < h + 4; y++) on[x + 4][y + 4] = onBoard(x + 0.5, y + 0.5, w, h);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++) {
				if (!on[x + 4][y + 4]) {
					// A drop shadow, offset down and to the right.
					boolean shade = x - 2 >= -4 && y - 3 >= -4 && on[x + 2][y + 1];
					img.method_4305(x, y, shade ? abgr(0x55000000) : 0);
					continue;
				}
				// Grain bands run across the board, bent by a slow sine and noise.
				double t = y + 2 * Math.sin(x * 0.009 + 1.3) + 4.2 * noise(x * 0.02, y * 0.08);
				// frac wraps the bent coordinate into repeating bands. Only the first tenth of
				// each band is darkened.
				double ring = frac(t * 0.16 + 0.6 * noise(x * 0.01, y * 0.05));
				double shadeBy = 0.97 + 0.03 * Math.sin(t * 0.4);
				if (ring < 0.10) shadeBy -= 0.08 * (1 - ring / 0.10);
				// Fine streaks and a little per-pixel jitter.
				shadeBy += (noise(x * 0.12, y * 1.3) - 0.5) * 0.06 + ((hash(x, y) & 7) - 3.5) * 0.004;
				int c = scale(mix(0xD9B27E, 0xE6C696, 0.35 + 0.3 * noise(x * 0.004, y * 0.02)), shadeBy);
				// Any of the four direct neighbours off the board makes this a rim pixel.
				boolean edge = !on[x + 3][y + 4] || !on[x + 5][y + 4] || !on[x + 4][y + 3] || !on[x + 4][y + 5];
				if (edge) {
					c = 0x6B4A2A;
				} else if (!on[x + 2][y + 2]) {
					c = scale(c, 1.12);
				} else if (!on[x + 6][y + 6] || !on[x + 5][y + 6]) {
					c = scale(c, 0.80);
				}
				img.method_4305(x, y, abgr(0xFF000000 | c));
			}
		return img;
	}

	/**
	 * One paint dab: a blob in the grass color with a foliage swirl and a drop of the water color, seeded so each dab keeps its
	 * shape.
	 */
	private static void dab(class_1011 img, int ox, int oy, Paint p, long seed) {
		class_5819 r = class_5819.method_43049(seed);
		// A centre pad ringed by 4 to 6 smaller pads.
		int k = 4 + r.method_43048(3);
		double[][] blobs = new double[k + 1][];
		blobs[0] = new double[]{12, 12, 7.2};
		for (int i = 0; i < k; i++) {
			double a = 2 * Math.PI * i / k + r.method_43058() * 0.8;
			double d = 4.5 + r.method_43058() * 2.5;
			blobs[i + 1] = new double[]{12 + Math.cos(a) * d, 12 + Math.sin(a) * d, 2.6 + r.method_43058() * 1.8};
		}
		// The foliage swirl's centre, off to one side.
		double fa = r.method_43058() * Math.PI * 2;
		double fx = 12 + Math.cos(fa) * 3.2;
		double fy = 12 + Math.sin(fa) * 3.2;
		// The water drop, roughly opposite the swirl.
		double wa = fa + Math.PI + (r.method_43058() - 0.5);
		double wx = 12 + Math.cos(wa) * 4.4;
		double wy = 12 + Math.sin(wa) * 4.4;

		// Covers -1 to 24 and is indexed at x + 1, so reads one pixel outside the cell stay in
		// bounds.
		boolean[][] in = new boolean[26][26];
		for (int x = -1; x <= 24; x++)
			for (int y = -1; y <= 24; y++) {
				double px = x + 0.5;
				double py = y + 0.5;
				boolean hit = false;
				for (double[] b : blobs) hit |= sq(px - b[0]) + sq(py - b[1]) < b[2] * b[2];
				// Pads are clipped to 1..21 so the shadow and bevel stay inside the 24-pixel cell
				// and never bleed into the next dab.
				in[x + 1][y + 1] = hit && x >= 1 && y >= 1 && x < 22 && y < 22;
			}

		for (int x = 0; x < DAB; x++)
			for (int y = 0; y < DAB; y++) {
				if (!in[x + 1][y + 1]) {
					// A shadow one pixel down and to the right of the dab.
					boolean shadow = x >= 1 && y >= 1 && in[x][y];
					img.method_4305(ox + x, oy + y, shadow ? abgr(0x48000000) : 0);
					continue;
				}
				double px = x + 0.5;
				double py = y + 0.5;
				int c = p.grass();
				// Distance from the swirl centre, waved by angle, so the foliage patch has a petal edge.
				double sw = Math.sqrt(sq(px - fx) + sq(py - fy)) + Math.sin(Math.atan2(py - fy, px - fx) * 2 + fa) * 0.9;
				if (sw < 3.6) {
					c = p.foliage();
				} else if (sw < 4.4) {
					c = mix(p.grass(), p.foliage(), 0.5);
				}
				// 5.76 is 2.4 squared, so the drop has a radius of 2.4 pixels.
				if (sq(px - wx) + sq(py - wy) < 5.76) c = p.water();
				// Lit along the upper-left edge, shaded along the lower-right.
				if (!in[x][y + 1] || !in[x + 1][y]) {
					c = scale(c, 1.18);
				} else if (!in[x + 2][y + 1] || !in[x + 1][y + 2]) {
					c = scale(c, 0.72);
				}
				// A round highlight near the top left.
				double glint = sq(px - 9) + sq(py - 8.5);
				if (glint < 1.6) {
					c = mix(c, 0xFFFFFF, 0.75);
				} else if (glint < 4) {
					c = mix(c, 0xFFFFFF, 0.25);
				}
				img.method_4305(ox + x, oy + y, abgr(0xFF000000 | c));
			}
	}

	static int mix(int a, int b, double t) {
		int r = (int) Math.round(((a >> 16) & 255) + (((b >> 16) & 255) - ((a >> 16) & 255)) * t);
		int g = (int) Math.round(((a >> 8) & 255) + (((b >> 8) & 255) - ((a >> 8) & 255)) * t);
		int bl = (int) Math.round((a & 255) + ((b & 255) - (a & 255)) * t);
		return (r << 16) | (g << 8) | bl;
	}

	static int scale(int c, double by) {
		// Brightening clamps at 255 per channel, so light colours lose their tint rather than
		// wrapping.
		int r = (int) Math.min(255, Math.round(((c >> 16) & 255) * by));
		int g = (int) Math.min(255, Math.round(((c >> 8) & 255) * by));
		int b = (int) Math.min(255, Math.round((c & 255) * by));
		return (r << 16) | (g << 8) | b;
	}

	/** NativeImage takes ABGR; the rest of the mod speaks ARGB. */
	private static int abgr(int argb) {
		// Swaps red and blue and keeps alpha and green: 0xFF112233 becomes 0xFF332211.
		return (argb & 0xFF00FF00) | ((argb & 255) << 16) | ((argb >> 16) & 255);
	}

	private static int hash(int x, int y) {
		int h = x * 374761393 + y * 668265263;
		h = (h ^ (h >>> 13)) * 1274126177;
		return h ^ (h >>> 16);
	}

	private static double noise(double x, double y) {
		int xi = (int) Math.floor(x);
		int yi = (int) Math.floor(y);
		double fx = x - xi;
		double fy = y - yi;
		// Smoothstep fade between four lattice values taken from 10 hash bits. The result is
		// always in [0, 1].
		double sx = fx * fx * (3 - 2 * fx);
		double sy = fy * fy * (3 - 2 * fy);
		double a = (hash(xi, yi) & 1023) / 1023.0;
		double b = (hash(xi + 1, yi) & 1023) / 1023.0;
		double c = (hash(xi, yi + 1) & 1023) / 1023.0;
		double d = (hash(xi + 1, yi + 1) & 1023) / 1023.0;
		return (a * (1 - sx) + b * sx) * (1 - sy) + (c * (1 - sx) + d * sx) * sy;
	}

	private static double frac(double v) {
		return v - Math.floor(v);
	}

	private static double sq(double v) {
		return v * v;
	}
}
