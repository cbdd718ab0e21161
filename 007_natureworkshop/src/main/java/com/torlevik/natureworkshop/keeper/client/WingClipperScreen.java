package com.torlevik.natureworkshop.keeper.client;

import com.torlevik.natureworkshop.NatureWorkshop;
import com.torlevik.terrariums.client.screen.FittedScreen;
import com.torlevik.terrariums.client.screen.Gfx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The wing clippers' chart: sets how high above the ground a clipped animal
 * may fly. Drag the line, scroll, or type a level; the strip along the top
 * is free flight.
 */
public class WingClipperScreen extends FittedScreen {

	private static final int SKY = 0xFFC6DFF2;
	private static final int SKY_HIGH = 0xFFA9CBE8;
	private static final int GRID = 0x1F2E5A8C;
	private static final int GRID_BOLD = 0x332E5A8C;
	private static final int GROUND = 0xFF6E9B48;
	private static final int EARTH = 0xFF7A5634;
	private static final int ROPE = 0xFFB89260;
	private static final int ROPE_DARK = 0xFF7D5C34;
	private static final int INK = 0xFF203A5A;
	private static final int PAPER = 0xFFF6EFD9;
	private static final int PAPER_EDGE = 0xFFC9BC98;
	private static final int BIRD = 0xFF2A2A2A;
	private static final int FREE = 0xFF3E7A3A;
	private static final int FADED = 0x80203A5A;

	// screen geometry
	private static final int X0 = 28, Y0 = 18, X1 = 268, GROUND_Y = 150, Y1 = 166;
	private static final int TOP_Y = 34;

	/** How many levels above the ground the line can go. Two screen pixels to a level. */
	private static final int SPAN = 58;

	private final int entityId;
	private final int ground;
	@Nullable
	private final Entity animal;
	private final String name;

	// the chosen setting
	private int y;
	private boolean free;
	private boolean dragging;
	@Nullable
	private String typing;

	private static final Identifier CHART = NatureWorkshop.id("textures/gui/wing_clippers/chart.png");

	// the typing field
	private static final int FX0 = 12, FY0 = 174, FX1 = 62, FY1 = 194;

	public WingClipperScreen(int entityId, boolean free, int y, int ground) {
		super(Component.translatable("item.natureworkshop.wing_clippers"),
				280, 214, "wing_clippers");
		this.entityId = entityId;
		this.free = free;
		this.ground = ground;
		// Clamp the stored level into ground+1 .. ground+SPAN. With ground 64, a server value of
		// 40 opens the chart at 65 and 200 opens it at 122.
		this.y = Mth.clamp(y, ground + 1, ground + SPAN);
		this.animal = Minecraft.getInstance().level == null ? null
				: Minecraft.getInstance().level.getEntity(entityId);
		this.name = animal == null ? "?" : animal.getDisplayName().getString();
	}

	/** Screen Y of a level. */
	private int screenY(double level) {
		// Two pixels per level, upward from GROUND_Y. For the top level ground+58, the result is
		// 150 - 116 = 34, which is TOP_Y.
		return GROUND_Y - (int) Math.round((level - ground) * 2);
	}

	/** The level at a screen Y, snapped and clamped to the room. */
	private int levelAt(double sy) {
		// This is the inverse of screenY. Rounding snaps to the nearest level, and the clamp keeps
		// it off the ground itself and inside SPAN. Rows 28-34 all give ground+58, and rows below
		// the ground give ground+1.
		int level = (int) Math.round(ground + (GROUND_Y - sy) / 2);
		return Mth.clamp(level, ground + 1, ground + SPAN);
	}

	protected void draw(Gfx g, int mx, int my, float partialTick) {
		g.blit(CHART, 0, 0, W, H, 0, 0, W, H, W, H);
		small(g, Component.translatable("item.natureworkshop.wing_clippers").getString()
				+ "  ·  " + name, 22, 10, INK);

		// the sky.
		g.fill(X0, Y0, X1, GROUND_Y, SKY);
		g.fillGradient(X0, Y0, X1, Y0 + 50, SKY_HIGH, SKY);
		for (int x = X0; x < X1; x += 8) {
			g.fill(x, Y0, x + 1, GROUND_Y, (x - X0) % 32 == 0 ? GRID_BOLD : GRID);
		}
		for (int sy = GROUND_Y; sy > Y0; sy -= 8) {
			g.fill(X0, sy, X1, sy + 1, (GROUND_Y - sy) % 32 == 0 ? GRID_BOLD : GRID);
		}

		// free flight sits above the rim
		g.fill(X0, Y0, X1, Y0 + 10, 0x18FFFFFF);
		small(g, Component.translatable("screen.natureworkshop.clip.free").getString(),
				X1 - 50, Y0 + 3, free ? FREE : FADED);

		// the ledgers: a label every sixteen, so the eye can aim
		for (int level = ground + 16; level <= ground + SPAN; level += 16) {
			String n = String.valueOf(level);
			small(g, n, X0 - 3 - (int) (font.width(n) * 0.75F), screenY(level) - 3, INK);
		}

		// the ground
		g.fill(X0, GROUND_Y, X1, GROUND_Y + 4, GROUND);
		g.fill(X0, GROUND_Y + 4, X1, Y1, EARTH);
		for (int x = X0 + 3; x < X1; x += 9) {
			g.fill(x, GROUND_Y + 6 + ((x * 7) % 8), x + 2, GROUND_Y + 7 + ((x * 7) % 8), 0x30000000);
		}
		small(g, String.valueOf(ground), X0 - 3 - (int) (font.width(String.valueOf(ground)) * 0.75F),
				GROUND_Y - 3, INK);

		// the animal, where it stands
		if (animal != null) {
			// Keep the marker on the chart even when the animal stands above the span or below the
			// ground.
			int ay = Mth.clamp(screenY(animal.getY()), Y0 + 2, GROUND_Y);
			g.fill(X0 + 1, ay - 2, X0 + 3, ay + 3, FREE);
			g.fill(X0 + 3, ay - 1, X0 + 4, ay + 2, FREE);
		}

		// the clip line; in free flight it sits in the top strip
		int ry = free ? Y0 + 6 : Mth.clamp(screenY(y), TOP_Y - 4, GROUND_Y - 1);

		// the flock below the line
		float t = (age + partialTick) / 20F;
		// Space between the rope and the ground, less margins. When it is zero or less, no birds
		// are drawn. Each further bird needs six more pixels.
		int room = (GROUND_Y - 8) - (ry + 6);
		for (int b = 0; b < 4 && room > b * 6; b++) {
			int bx = X0 + 30 + b * 52 + (int) (Math.sin(t + b * 2) * 10);
			// The min keeps each bird above the ground margin. Inside the loop room is positive,
			// so the modulus is at least 2.
			int by = ry + 6 + Math.min(room, 3 + (b * 13) % Math.max(1, room + 1)) + (int) (Math.cos(t * 1.3F + b) * 1.5);
			// Wings alternate every four ticks.
			bird(g, bx, by, (age / 4 + b) % 2);
		}

		if (!free) {
			// the rope: two-tone line across the chart, wall to wall
			for (int x = X0; x < X1; x++) {
				g.fill(x, ry, x + 1, ry + 2, (x / 2) % 2 == 0 ? ROPE : ROPE_DARK);
			}
			// a plumb line from the rope down to the ground
			g.fill(X0 + 14, ry + 2, X0 + 15, GROUND_Y, (INK & 0x00FFFFFF) | 0x60000000);
			small(g, Component.translatable("screen.natureworkshop.clip.y", y).getString(),
					X0 + 18, ry - 9, INK);
		} else {
			// free flight: a dashed line along the top
			for (int x = X0; x < X1; x += 6) {
				g.fill(x, ry, x + 3, ry + 1, FADED);
			}
		}

		// the grab: the whole rope, or near it
		boolean hot = dragging || (Math.abs(my - ry) <= 4 && mx >= X0 && mx < X1);
		if (hot) {
			g.fill(X0, ry - 1, X1, ry, 0x50FFFFFF & 0x50FFFFFF);
		}

		// the typed value
		text(g, "Y", 16, 180, INK);
		// "-" stands for free flight, which has no level.
		String shown = typing != null ? typing : (free ? "-" : String.valueOf(y));
		text(g, shown, 29, 180, typing != null ? 0xFF1A2A4A : INK);
		// The cursor blinks on a six-tick cycle, only while typing.
		if (typing != null && (age / 6) % 2 == 0) {
			int cx = 29 + font.width(shown);
			g.fill(cx, 179, cx + 1, 189, INK);
		}

		// hover on the typing field
		if (typing == null && in(mx, my, FX0, FY0, FX1, FY1)) {
			g.fill(26, 175, 61, 193, 0x20203A5A);
		}

		// the hint
		g.pose().pushPose();
		g.pose().translate(68, 173, 0);
		g.pose().scale(0.75F, 0.75F, 1.0F);
		int line = 0;
		for (FormattedCharSequence seq : font.split(
				Component.translatable("screen.natureworkshop.clip.hint"), 114)) {
			g.drawString(font, seq, 0, line++ * 10, INK, false);
		}
		g.pose().popPose();

		tag(g, cancelTag(), Component.translatable("gui.cancel").getString(), mx, my);
		tag(g, doneTag(), Component.translatable("gui.done").getString(), mx, my);
	}

	// ---- the tags --------------------------------------------------------

	private int[] cancelTag() {
		return new int[] { X1 - 108, 174, X1 - 56, 194 };
	}

	private int[] doneTag() {
		return new int[] { X1 - 52, 174, X1, 194 };
	}

	private void tag(Gfx g, int[] t, String word, int mx, int my) {
		boolean on = in(mx, my, t[0], t[1], t[2], t[3]);
		g.fill(t[0], t[1], t[2], t[3], PAPER_EDGE);
		g.fill(t[0] + 1, t[1] + 1, t[2] - 1, t[3] - 1, on ? 0xFFFFF8E6 : 0xFFF2E6C6);
		g.fill(t[0] + 4, (t[1] + t[3]) / 2 - 1, t[0] + 6, (t[1] + t[3]) / 2 + 1, PAPER_EDGE);
		centered(g, word, (t[0] + t[2]) / 2 + 3, (t[1] + t[3]) / 2 - 4, INK);
	}

	private void bird(Gfx g, int x, int y, int flap) {
		if (flap == 0) {
			g.fill(x - 4, y - 2, x - 2, y - 1, BIRD);
			g.fill(x - 2, y - 1, x, y, BIRD);
			g.fill(x, y - 1, x + 2, y, BIRD);
			g.fill(x + 2, y - 2, x + 4, y - 1, BIRD);
		} else {
			g.fill(x - 4, y, x - 2, y + 1, BIRD);
			g.fill(x - 2, y - 1, x + 2, y, BIRD);
			g.fill(x + 2, y, x + 4, y + 1, BIRD);
		}
	}

	private void small(Gfx g, String s, int x, int y, int colour) {
		g.pose().pushPose();
		g.pose().translate(x, y, 0);
		g.pose().scale(0.75F, 0.75F, 1.0F);
		g.drawString(font, s, 0, 0, colour, false);
		g.pose().popPose();
	}

	// ---- input -----------------------------------------------------------

	protected boolean clicked(double mx, double my, int button) {
		// A click on the field starts a fresh empty entry. Any unfinished text is dropped without
		// being committed.
		if (in(mx, my, FX0, FY0, FX1, FY1)) {
			typing = ""; // empty, and ready; Enter or Done takes it
			return true;
		}
		// Any other click commits pending typed text first, so Done sends it and a drag starts
		// from it.
		commitTyping();
		int[] c = cancelTag();
		int[] d = doneTag();
		if (in(mx, my, d[0], d[1], d[2], d[3])) {
			done();
			return true;
		}
		if (in(mx, my, c[0], c[1], c[2], c[3])) {
			onClose();
			return true;
		}
		// A press anywhere in the sky starts a drag and moves the line at once, not only near the
		// rope.
		if (mx >= X0 && mx < X1 && my >= Y0 && my < GROUND_Y) {
			dragging = true;
			dragTo(my);
			return true;
		}
		return false;
	}

	/**
	 * Rows above Y0 + 10 select free flight and leave y as it was, so leaving the strip restores
	 * the old level.
	 */
	private void dragTo(double my) {
		// up in the free strip is free flight; anywhere else is a level.
		free = my < Y0 + 10;
		if (!free) {
			y = levelAt(my);
		}
	}

	protected boolean dragged(double mx, double my, double dx, double dy) {
		if (!dragging) {
			return false;
		}
		dragTo(my);
		return true;
	}

	protected void released() {
		dragging = false;
	}

	/**
	 * Each scroll event moves one level, whatever its amount. Scrolling up while free does
	 * nothing. Scrolling down leaves free flight at the last level.
	 */
	public boolean mouseScrolled(double mx, double my, double sx, double sy) {
		if (free) {
			// scrolling down leaves free flight
			if (sy < 0) {
				free = false;
			}
		} else {
			y = Mth.clamp(y + (sy > 0 ? 1 : -1), ground + 1, ground + SPAN);
		}
		return true;
	}

	private void commitTyping() {
		if (typing == null) {
			return;
		}
		String t = typing;
		typing = null;
		try {
			ClientLevel level = Minecraft.getInstance().level;
			// Typed levels are clamped to the world's build height, not to the chart's span. y can
			// therefore leave ground+1 .. ground+SPAN, and the rope's drawn position is clamped
			// separately. The fallbacks apply only when no level is loaded.
			int lo = level == null ? -64 : level.getMinY();
			int hi = level == null ? 320 : level.getMaxY() + 1;
			// An empty entry or a lone "-" throws here, which keeps the old y and the old free
			// setting.
			y = Mth.clamp(Integer.parseInt(t.trim()), lo, hi);
			free = false; // a typed level means they want that level
		} catch (NumberFormatException ignored) {
			// not a number: keep the old y
		}
	}

	@Override
	public boolean charTyped(CharacterEvent event) {
		char c = (char) event.codepoint();
		if (typing == null) {
			return super.charTyped(event);
		}
		// Only digits, a single leading minus and at most five characters are accepted, so the
		// longest entries "99999" and "-9999" always fit an int.
		if ((Character.isDigit(c) || (c == '-' && typing.isEmpty())) && typing.length() < 5) {
			typing += c;
		}
		return true;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		int key = event.key();
		event.scancode();
		event.modifiers();
		if (typing != null) {
			if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
				commitTyping();
				return true;
			}
			if (key == GLFW.GLFW_KEY_ESCAPE) {
				// Escape while typing only abandons the entry. It returns before super, so the
				// screen stays open.
				typing = null;
				return true;
			}
			if (key == GLFW.GLFW_KEY_BACKSPACE) {
				if (!typing.isEmpty()) {
					typing = typing.substring(0, typing.length() - 1);
				}
				return true;
			}
			// Swallow every other key, so no shortcut acts on the screen mid-entry.
			return true; // eat other keys while typing
		}
		return super.keyPressed(event);
	}

	private void done() {
		// Commit first, so a value typed but not entered is the one sent.
		commitTyping();
		CompoundTag data = new CompoundTag();
		data.putString("Kind", "clip");
		data.putInt("Entity", entityId);
		data.putBoolean("Free", free);
		data.putInt("Y", y);
		KeeperClient.send(data);
		onClose();
	}

	// ---- debug -----------------------------------------------------------

	// stage the screen without clicking through it.
	public void debugSet(int y, boolean free) {
		// Unlike the constructor, scroll and drag paths, this sets y with no clamp.
		this.y = y;
		this.free = free;
	}

	public void debugDone() {
		done();
	}

	@Override
	public void removed() {
		super.removed();
		// This runs on every way the screen closes, Done and Cancel alike.
		KeeperClient.release();
	}
}
