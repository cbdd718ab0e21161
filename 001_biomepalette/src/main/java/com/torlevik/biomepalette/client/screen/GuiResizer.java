package com.torlevik.biomepalette.client.screen;

import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

/**
 * User-resizable screen scale with a corner grip: drag it for a continuous size, double-click it for "fit the window again".
 * The size is kept per screen in {@code biomepalette/gui_sizes.properties} under the game directory, under the screen's key.
 */
public final class GuiResizer {
	/** The grip's square, in pixels of the size it is drawn at. */
	public static final int GRIP = 12;

	/** The smallest scale a dragged or kept size can take. */
	private static final float SMALLEST = 0.4f;

	/**
	 * Shared by every screen and loaded once, on first use.
	 */
	private static Properties sizes;

	private final String key;
	private boolean dragging;
	private long lastClick;

	public GuiResizer(String key) {
		this.key = key;
	}

	/** The size a screen opens at: whatever was dragged to last time, else fit the window, held between 50% and 100%. */
	public float scale(int w, int h, int width, int height) {
		float fit = fit(w, h, width, height);
		String kept = sizes().getProperty(key);
		if (kept != null) {
			try {
				// The upper bound is never below SMALLEST, so a window too small to fit still gets
				// SMALLEST. A kept size may go above 100%, unlike a fresh fit.
				return Mth.clamp(Float.parseFloat(kept), SMALLEST, Math.max(SMALLEST, fit));
			} catch (NumberFormatException ignored) {
			}
		}
		// A missing or unreadable kept value falls back to the fit.
		return Mth.clamp(fit, 0.5f, 1);
	}

	/** The largest scale at which the design still fits the window, less a small margin. */
	private static float fit(int w, int h, int width, int height) {
		// 8 pixels of margin in total; e.g. a 480x270 window and a 320x200 design give min(1.475,
		// 1.31) = 1.31.
		return (float) Math.min((width - 8) / (double) w, (height - 8) / (double) h);
	}

	/** A little past the edges, so the grip can be grabbed without hitting one exactly. */
	public static boolean onGrip(double mx, double my, int w, int h) {
		return mx >= w - GRIP && mx < w + 2 && my >= h - GRIP && my < h + 2;
	}

	/**
	 * A press that might be a grip click. Double-click resets to fitting (returns true but does not arm a drag); a single press
	 * arms the drag, which ends at release.
	 */
	public boolean clicked(double mx, double my, int w, int h) {
		if (!onGrip(mx, my, w, h)) return false;
		long now = System.currentTimeMillis();
		// Two grip presses under 300 ms apart count as a double-click. Zeroing lastClick makes a
		// third press start a new drag.
		if (now - lastClick < 300) {
			sizes().remove(key);
			save();
			dragging = false;
			lastClick = 0;
			return true;
		}
		lastClick = now;
		dragging = true;
		return true;
	}

	public boolean dragging() {
		return dragging;
	}

	/**
	 * The scale a drag to the cursor implies: the screen stays centred, so the corner under the cursor sets the scale on
	 * whichever axis asks for more. Snapped to steps of 0.05.
	 */
	public float dragged(double mx, double my, int w, int h, int width, int height) {
		// The screen is centred, so its corner sits at centre + scale * w / 2; solving for scale
		// gives this. E.g. width 800, w 320, mx 640 gives 1.5.
		double sx = 2 * (mx - width / 2.0) / w;
		double sy = 2 * (my - height / 2.0) / h;
		float s = (float) Math.max(sx, sy);
		// Snaps to 0.05; 1.53 becomes round(30.6) / 20 = 1.55.
		s = Math.round(s * 20) / 20f;
		return Mth.clamp(s, SMALLEST, Math.max(SMALLEST, fit(w, h, width, height)));
	}

	public void released(float scale) {
		// A release with no armed drag writes nothing.
		if (!dragging) return;
		dragging = false;
		sizes().setProperty(key, Float.toString(scale));
		save();
	}

	/** Diagonal rows of 1px pips, each with a light pip beside it, so it reads on light and dark backgrounds. */
	public static void draw(Gfx gfx, int w, int h, int light, int dark, boolean hot) {
		for (int k = 0; k < 3; k++) {
			// Three diagonals of 3, 6 and 9 pips, each running from top right to bottom left and
			// ending at (w - 4, h - 4).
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
		return Minecraft.getInstance().gameDirectory.toPath().resolve("biomepalette").resolve("gui_sizes.properties");
	}

	/**
	 * Read once, saved under {@code biomepalette/}. Sizes kept under the old {@code terrariums/} folder are still read when
	 * there is no new file yet.
	 */
	private static Properties sizes() {
		if (sizes == null) {
			sizes = new Properties();
			// The older folder is read only while the new file is absent; saves always write the
			// new path.
			Path from = Files.exists(file()) ? file()
					: Minecraft.getInstance().gameDirectory.toPath().resolve("terrariums").resolve("gui_sizes.properties");
			try (Reader in = Files.newBufferedReader(from, StandardCharsets.UTF_8)) {
				sizes.load(in);
			} catch (Exception ignored) {
				// Defaults, and a fresh file on the next change. A bad sizes file must never stop a screen opening.
			}
		}
		return sizes;
	}

	private static void save() {
		try {
			// Creates the folder so the first save works.
			Files.createDirectories(file().getParent());
			try (Writer out = Files.newBufferedWriter(file(), StandardCharsets.UTF_8)) {
				sizes().store(out, "Biome Palette screen sizes: drag a screen's corner grip to change, double-click it to reset");
			}
		} catch (Exception failed) {
			LogUtils.getLogger().warn("Biome Palette: could not keep a screen's size", failed);
		}
	}
}
