package com.torlevik.terrariums.client.screen;

import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

/** Resizable, remembered GUI size: drag the corner grip, double-click to forget. Sizes are kept per screen
 * key in terrariums/gui_sizes.properties under the game directory. */
public final class GuiResizer {
	public static final int GRIP = 12;

	private static final float SMALLEST = 0.4F;
	/**
	 * Loaded once, on first use, and shared by every resizer.
	 */
	private static Properties sizes;

	private final String key;
	private boolean dragging;
	private long lastClick;

	public GuiResizer(String key) {
		this.key = key;
	}

	/** The saved scale for this screen (kept within what fits the window), else the fitting scale
	 * clamped between half and 1. */
	public float scale(int w, int h, int width, int height) {
		float fit = fit(w, h, width, height);
		String kept = sizes().getProperty(key);
		if (kept != null) {
			try {
				// The max with SMALLEST keeps the range valid when the window is too small to fit
				// the panel at 0.4.
				return Mth.clamp(Float.parseFloat(kept), SMALLEST, Math.max(SMALLEST, fit));
			} catch (NumberFormatException ignored) {
				// an unreadable saved value; fall through to the default
			}
		}
		// For example, a 400×300 window with a 336×214 panel gives fit = min(392/336, 292/214) ≈
		// 1.17, so the default is 1.
		return Mth.clamp(fit, 0.5F, 1F);
	}

	private static float fit(int w, int h, int width, int height) {
		// This leaves 8 px of margin in total on each axis.
		return (float) Math.min((double) (width - 8) / w, (double) (height - 8) / h);
	}

	public static boolean onGrip(double mx, double my, int w, int h) {
		// The hit area reaches 2 px past the panel's corner.
		return mx >= w - GRIP && mx < w + 2 && my >= h - GRIP && my < h + 2;
	}

	/** Grip click: double-click forgets the size, anything else starts a drag. True when the grip was hit. */
	public boolean clicked(double mx, double my, int w, int h) {
		if (!onGrip(mx, my, w, h)) return false;
		long now = System.currentTimeMillis();
		// Two clicks within 300 ms reset the size and start no drag. Zeroing lastClick makes a
		// third click start a fresh pair.
		if (now - lastClick < 300L) {
			sizes().remove(key);
			save();
			dragging = false;
			lastClick = 0L;
		} else {
			lastClick = now;
			dragging = true;
		}
		return true;
	}

	public boolean dragging() {
		return dragging;
	}

	/** Live scale while dragging: the panel's bottom right follows the cursor. */
	public float dragged(double screenX, double screenY, int w, int h, int width, int height) {
		// The panel is centred, so its right edge sits at width/2 + s·w/2. Solving for s: width
		// 400, w 336, cursor at 368 gives s = 1.0. The larger of the two axes wins.
		double sx = 2.0 * (screenX - width / 2.0) / w;
		double sy = 2.0 * (screenY - height / 2.0) / h;
		float s = (float) Math.max(sx, sy);
		s = Math.round(s * 20F) / 20F; // snap to steps of 0.05
		return Mth.clamp(s, SMALLEST, Math.max(SMALLEST, fit(w, h, width, height)));
	}

	public void released(float scale) {
		// A release without a drag saves nothing.
		if (!dragging) return;
		dragging = false;
		// This is written with Float.toString and read back by parseFloat in scale.
		sizes().setProperty(key, Float.toString(scale));
		save();
	}

	/** The grip's diagonal strokes: dark with a light edge, all light when hot. */
	public static void draw(Gfx gfx, int w, int h, int light, int dark, boolean hot) {
		for (int k = 0; k < 3; k++) {
			// Three diagonal strokes of 3, 6 and 9 pixels. Each has a light pixel just right of
			// every stroke pixel.
			int len = 3 + k * 3;
			for (int i = 0; i < len; i++) {
				int x = w - 4 - i;
				int y = h - 4 - (len - 1 - i);
				gfx.fill(x, y, x + 1, y + 1, hot ? light : dark);
				gfx.fill(x + 1, y, x + 2, y + 1, light);
			}
		}
	}

	private static Path file() {
		return Minecraft.getInstance().gameDirectory.toPath().resolve("terrariums").resolve("gui_sizes.properties");
	}

	private static Properties sizes() {
		if (sizes == null) {
			sizes = new Properties();
			// A failed read leaves the table empty. It is not retried, because sizes is no longer
			// null.
			try (Reader in = Files.newBufferedReader(file(), StandardCharsets.UTF_8)) {
				sizes.load(in);
			} catch (Exception ignored) {
				// first run, or a file we cannot read: default sizes and a clean slate
			}
		}
		return sizes;
	}

	/**
	 * This rewrites the whole table. Failures are only logged.
	 */
	private static void save() {
		try {
			Files.createDirectories(file().getParent());
			try (Writer out = Files.newBufferedWriter(file(), StandardCharsets.UTF_8)) {
				sizes().store(out, "Terrariums screen sizes: drag a screen's corner grip to change, "
					+ "double-click it to reset");
			}
		} catch (Exception failed) {
			LogUtils.getLogger().warn("Terrariums: could not keep a screen's size", failed);
		}
	}
}
