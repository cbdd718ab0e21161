/*
 * Shows a top-down terrain map around the player and lets the user paint, erase, name, delete and
 * tie animals to enclosure areas. The constructor scans the terrain once into a 128×128 texture
 * centred on the player's block position, then read() loads the areas, tied animals, brush and
 * mode from a tag. Each frame draws from that state; mouse strokes gather column keys into a set
 * that goes out as a paint or erase operation, and buttons send delete, tie-all, untie, rename and
 * settings operations through send(). The area list changes only when read() runs again with new
 * data. The zoom index and view centre (vx, vz) map block coordinates to map pixels, and
 * clampView() keeps the view inside the scanned square.
 */
package com.torlevik.natureworkshop.keeper.client;

import com.torlevik.natureworkshop.NatureWorkshop;
import com.torlevik.natureworkshop.keeper.Enclosures;
import com.torlevik.natureworkshop.zoo.client.MobCatalog;
import com.torlevik.terrariums.client.screen.FittedScreen;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_1163;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1826;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2404;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3620;
import net.minecraft.class_5481;
import net.minecraft.class_5819;
import net.minecraft.class_777;
import net.minecraft.class_7833;

import org.jetbrains.annotations.Nullable;

public class FenceScreen extends FittedScreen {
	/**
	 * Panel size in GUI pixels; passed to the superclass and used to stretch the whole box texture
	 * over the panel.
	 */
	private static final int W = 380, H = 272;
	private static final class_2960 BOX = NatureWorkshop.id("textures/gui/fence_box.png");

	/**
	 * SCAN (blocks scanned per side) equals TEX (texture size), so each texel is one block; MAP is
	 * the on-screen map size, and MX1 = MX0 + MAP, MY1 = MY0 + MAP (18 + 208 = 226, 32 + 208 =
	 * 240).
	 */
	private static final int SCAN = 128, TEX = 128, MAP = 208;
	private static final int MX0 = 18, MY0 = 32, MX1 = 226, MY1 = 240;
	/**
	 * Blocks across the view for each zoom index. The start index 3 shows 64 blocks, or 208 / 64 =
	 * 3.25 pixels per block. The last entry equals SCAN, so at that zoom clampView pins the view
	 * to the scan centre.
	 */
	private static final int[] ZOOMS = {24, 32, 48, 64, 96, 128};

	private static final int RX0 = 242, RX1 = 366;

	private static final int PRINT = 0xFFE6EADC;

	/**
	 * LCD fills the list panels, LCD_INK is their text and selected-row fill, and LCD_DIM is their
	 * secondary text.
	 */
	private static final int LCD = 0xFF96AC74;

	private static final int LCD_INK = 0xFF1E2A16;

	private static final int LCD_DIM = 0xFF56683E;

	private static final int RUBBER = 0xFF3C443A;

	private static final int RED_RUBBER = 0xFF9A3A30;

	private static final int GREEN_RUBBER = 0xFF3E8A46;

	/**
	 * Area colours are picked by floorMod(area number, 8), so areas 1 and 9 share a colour.
	 */
	private static final int[] TINTS = {0xFFE8A33C, 0xFF5AB4D0, 0xFF8BC34A, 0xFFE06A8C,
		0xFFB08AE0, 0xFF4ECDB0, 0xFFF0D050, 0xFFD07A4A};

	/**
	 * Player marker, 9 columns by 10 rows. arrow() maps each letter to a colour and leaves '.'
	 * empty.
	 */
	private static final String[] ARROW = {
		"....K....",
		"...KWK...",
		"...LWDK..",
		"..KLWDK..",
		"..LLWDDK.",
		".KLLWDDK.",
		".LLLKDDDK",
		"KLLK.KDDK",
		"KLK...KDK",
		"KK.....KK",
	};

	/**
	 * id is the entity id, used to find the live entity and to untie it.
	 */
	private record Animal(int id, String name, long at) {}

	/**
	 * id names the area in sent operations; number orders the list and picks the tint; ground is
	 * keyed by Enclosures.col column keys; loose is the count shown on the tie-all button.
	 */
	private record Area(int id, int number, String name, Long2IntOpenHashMap ground, List<Animal> tied, int loose) {}

	/**
	 * The identity hash makes the texture id differ per screen instance, so two screens never
	 * register under the same id; method_25432 releases it.
	 */
	private final class_2960 mapId = NatureWorkshop.id("fence_map/" + Integer.toHexString(System.identityHashCode(this)));
	private final class_1043 map;
	private final int cx, cz;
	private List<Area> areas = new ArrayList<>();
	/**
	 * Maps entity id to an index into areas, not to an area id. The default of -1 means untied.
	 * read() rebuilds it after sorting, so the indices always match the current list.
	 */
	private final Int2IntOpenHashMap tiedTo = new Int2IntOpenHashMap();
	/**
	 * brush is both the button index and the square radius: 0, 1 and 2 give 1×1, 3×3 and 5×5
	 * brushes, matching the labels "1", "3" and "5". mode 0 paints and mode 1 erases.
	 */
	private int brush, mode;
	/**
	 * Index into areas, or -1 when nothing is selected.
	 */
	private int selected = -1;
	/**
	 * Index of the first area shown in the five-row list.
	 */
	private int listScroll;
	private int zoom = 3;
	/**
	 * Centre of the view in block coordinates.
	 */
	private int vx, vz;
	private boolean panning;
	/**
	 * Mouse position at which the last whole-block pan step was taken.
	 */
	private double panX, panY;
	/**
	 * Column keys of the stroke in progress, kept in insertion order with duplicates dropped. The
	 * set is flushed at 400 entries or when the mouse is released.
	 */
	private final LongLinkedOpenHashSet stroke = new LongLinkedOpenHashSet();
	private boolean stroking;
	/**
	 * Non-null while the selected area is being renamed, and holds the text typed so far.
	 */
	@Nullable private String naming;
	/**
	 * Mob nearest the cursor, set on each drawMobs pass. While set, it hides the brush outline and
	 * replaces the coordinate readout.
	 */
	@Nullable private class_1308 pointed;

	public FenceScreen(class_2487 data) {
		super(class_2561.method_43471("item.natureworkshop.invisible_fence"), W, H, "invisible_fence");
		class_310 mc = class_310.method_1551();
		// The map centre is fixed at the player's block position when the screen opens, or 0,0
		// with no player. The terrain is scanned only in this constructor, so the image does not
		// refresh while the screen stays open.
		this.cx = mc.field_1724 == null ? 0 : mc.field_1724.method_31477();
		this.cz = mc.field_1724 == null ? 0 : mc.field_1724.method_31479();
		this.vx = cx;
		this.vz = cz;
		this.map = new class_1043(new class_1011(TEX, TEX, true));
		mc.method_1531().method_4616(mapId, map);
		// Set before read() so drawMobs gets -1 for a mob that is in no area.
		tiedTo.defaultReturnValue(-1);
		drawMap();
		read(data);
	}

	void read(class_2487 data) {
		// Keeps the old selection's area id so the same area stays selected after the list is
		// replaced and re-sorted. If that id is gone, selection falls back to the first area, or
		// to -1 when the list is empty.
		int was = selectedId();
		brush = data.method_10550("Brush");
		mode = data.method_10550("Mode");
		List<Area> out = new ArrayList<>();
		// Type 10 asks for a list of compound entries.
		class_2499 list = data.method_10554("All", 10);
		for (int i = 0; i < list.size(); i++) {
			class_2487 a = list.method_10602(i);
			List<Animal> tied = new ArrayList<>();
			class_2499 t = a.method_10554("Tied", 10);
			for (int j = 0; j < t.size(); j++) {
				tied.add(new Animal(t.method_10602(j).method_10550("Id"), t.method_10602(j).method_10558("Name"),
					t.method_10602(j).method_10537("At")));
			}
			// Area numbers below 1 are raised to 1.
			out.add(new Area(a.method_10550("Id"), Math.max(1, a.method_10550("Number")), a.method_10558("Name"),
				Enclosures.Enclosure.load(a).ground(), tied,
					a.method_10550("Loose")));
		}
		// Rows, tints and the fallback names all follow the number order, not the order of the
		// tag.
		out.sort((p, q) -> Integer.compare(p.number, q.number));
		areas = out;
		tiedTo.clear();
		for (int i = 0; i < out.size(); i++) for (Animal animal : out.get(i).tied) tiedTo.put(animal.id, i);
		selected = -1;
		for (int i = 0; i < out.size(); i++) if (out.get(i).id == was) selected = i;
		if (selected < 0 && !out.isEmpty()) selected = 0;
		// The same tag is also handed to FenceView.
		FenceView.enclosures(data);
	}

	private int selectedId() {
		// Returns -1 on the constructor's first read(), because selected still starts at -1.
		return selected >= 0 && selected < areas.size() ? areas.get(selected).id : -1;
	}

	private void drawMap() {
		class_310 mc = class_310.method_1551();
		class_1011 image = map.method_4525();
		if (mc.field_1687 == null || mc.field_1724 == null || image == null) return;
		int near = mc.field_1724.method_31478();
		// x0, z0 is the north-west corner of the scan square. The arrays hold one extra row and
		// column, so the shading pass below always has a north and a west neighbour.
		int x0 = cx - SCAN / 2, z0 = cz - SCAN / 2;
		int[][] height = new int[SCAN + 1][SCAN + 1];
		int[][] water = new int[SCAN + 1][SCAN + 1];
		class_2680[][] top = new class_2680[SCAN + 1][SCAN + 1];
		class_2338.class_2339 at = new class_2338.class_2339();
		// i and j start at -1 to fill that extra border. Each column is searched downward from 16
		// above the player's feet to 48 below.
		for (int i = -1; i < SCAN; i++) for (int j = -1; j < SCAN; j++) {
			int x = x0 + i, z = z0 + j;
			int depth = 0, h = near - 48;
			class_2680 found = null;
			for (int y = near + 16; y > near - 48; y--) {
				at.method_10103(x, y, z);
				class_2680 state = mc.field_1687.method_8320(at);
				// Water cells add to depth; after 16 of them the search stops with no bed found.
				if (state.method_26227().method_15767(class_3486.field_15517) && (state.method_26215() || state.method_26204() instanceof class_2404)) {
					if (++depth > 16) break;
					continue;
				}
				// The first non-air block whose map colour is not field_16008 becomes the column's
				// top.
				if (!state.method_26215() && state.method_26205(mc.field_1687, at) != class_3620.field_16008) {
					found = state;
					h = y;
					break;
				}
			}
			// Height is the water surface (bed plus depth), or near - 48 when nothing was found.
			// Example: stone at y 60 under water at 61 to 63 gives h 60, depth 3, height 63.
			height[i + 1][j + 1] = found == null ? near - 48 : h + depth;
			top[i + 1][j + 1] = found;
			water[i + 1][j + 1] = depth;
		}
		// A fixed seed keeps the model quad lookups in colour() the same on every scan.
		class_5819 random = class_5819.method_43049(0L);
		for (int i = 0; i < TEX; i++) for (int j = 0; j < TEX; j++) {
			class_2680 state = top[i + 1][j + 1];
			int h = height[i + 1][j + 1];
			int depth = water[i + 1][j + 1];
			// The position is set to the bed block, so colour and tint are sampled from it and not
			// from the water.
			at.method_10103(x0 + i, h - depth, z0 + j);
			int rgb = state == null ? 0x141414 : colour(state, at, random);
			float light;
			if (depth > 0) {
				int bed = h - depth;
				// The slope compares the bed with the north (j - 1) and west (i - 1) beds, so
				// faces that rise toward the south-east come out lighter.
				int slope = 2 * bed - (height[i + 1][j] - water[i + 1][j]) - (height[i][j + 1] - water[i][j + 1]);
				// Water covers more of the bed as it deepens: 0.62 + 0.05 × depth, capped at 0.94.
				// Depth 3 gives 0.77; depth 7 would give 0.97, so it is capped.
				rgb = mix(rgb, waterColour(at), Math.min(0.94f, 0.62f + depth * 0.05f));
				light = 1f + class_3532.method_15340(slope, -5, 5) * 0.025f - Math.min(depth, 10) * 0.030f;
			} else {
				// Dry example: h 70, north 68, west 69 gives slope 140 - 68 - 69 = 3, so light is
				// 1 + 3 × 0.065 = 1.195.
				int slope = 2 * h - height[i + 1][j] - height[i][j + 1];
				light = 1f + class_3532.method_15340(slope, -5, 5) * 0.065f;
			}
			// Height relative to the player, clamped to -24..16, adds 0.5% per block: 10 blocks
			// above gives ×1.05.
			light *= 1f + class_3532.method_15340(h - near, -24, 16) * 0.005f;
			// The image stores pixels as ABGR, so the RGB result is converted first.
			image.method_4305(i, j, abgr(shade(rgb, light)));
		}
		// Uploads the filled image so the map texture shows it.
		map.method_4524();
	}

	/**
	 * Per block state caches that last as long as the screen. average holds the mean colour of the
	 * state's sprite; tintIndex holds its quad's tint index, or -1 when it has none.
	 */
	private final Map<class_2680, Integer> average = new HashMap<>();
	private final Map<class_2680, Integer> tintIndex = new HashMap<>();

	private int colour(class_2680 state, class_2338 pos, class_5819 random) {
		class_310 mc = class_310.method_1551();
		// Uses the first up-facing quad's sprite. When there is none, the tint comes from the
		// first unculled quad and the colour from the model's own method_4711 sprite.
		int avg = average.computeIfAbsent(state, s -> {
			class_1087 model = mc.method_1541().method_3349(s);
			List<class_777> quads = model.method_4707(s, class_2350.field_11036, random);
			if (!quads.isEmpty()) {
				tintIndex.put(s, quads.get(0).method_3360() ? quads.get(0).method_3359() : -1);
				return averageOf(quads.get(0).method_35788());
			}
			List<class_777> any = model.method_4707(s, null, random);
			tintIndex.put(s, !any.isEmpty() && any.get(0).method_3360() ? any.get(0).method_3359() : -1);
			return averageOf(model.method_4711());
		});
		int tint = tintIndex.getOrDefault(state, -1);
		// A tinted block takes the colour from method_1697 for this state and position; an
		// untinted one uses white, which times() leaves unchanged.
		int colour = tint < 0 ? 0xFFFFFF : mc.method_1505().method_1697(state, mc.field_1687, pos, tint) & 0xFFFFFF;
		return times(avg & 0xFFFFFF, colour);
	}

	private int waterColour(class_2338 pos) {
		class_310 mc = class_310.method_1551();
		// The water colour for the position, darkened to 90%.
		return shade(class_1163.method_4961(mc.field_1687, pos) & 0xFFFFFF, 0.9f);
	}

	private static int averageOf(class_1058 sprite) {
		try {
			class_1011 img = sprite.method_45851().field_40539;
			// Limiting h to the width reads only the top square of a sheet that is taller than it
			// is wide.
			int w = sprite.method_45851().method_45807(), h = Math.min(sprite.method_45851().method_45815(), w);
			long r = 0, g = 0, b = 0, n = 0;
			for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
				int c = fromAbgr(img.method_4315(x, y));
				// Only pixels with alpha of at least 128 count, so transparent cut-outs do not
				// pull the mean toward black.
				if (c >>> 24 < 128) continue;
				r += c >> 16 & 255;
				g += c >> 8 & 255;
				b += c & 255;
				n++;
			}
			// Fully transparent sprites, and any runtime exception below, fall back to mid grey.
			if (n == 0) return 0xFF606060;
			return 0xFF000000 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
		} catch (RuntimeException gone) {
			return 0xFF606060;
		}
	}

	// Swaps red and blue, keeping alpha and green.
	private static int fromAbgr(int c) {
		// Example: 0xFF112233 becomes 0xFF332211; the same swap converts in either direction.
		return c & ~0xFF00FF | (c & 0xFF) << 16 | c >> 16 & 0xFF;
	}

	private static int abgr(int rgb) {
		// Packs RGB into an opaque ABGR pixel: 0x112233 becomes 0xFF332211.
		return 0xFF000000 | (rgb & 0xFF) << 16 | (rgb & 0xFF00) | (rgb >> 16 & 0xFF);
	}

	private static int times(int a, int b) {
		// Multiplies channel by channel and divides by 255, so 255 keeps the other value, 0 zeroes
		// it, and 128 × 64 / 255 gives 32. The result has no alpha.
		int r = (a >> 16 & 255) * (b >> 16 & 255) / 255;
		int g = (a >> 8 & 255) * (b >> 8 & 255) / 255;
		int bl = (a & 255) * (b & 255) / 255;
		return r << 16 | g << 8 | bl;
	}

	private static int mix(int a, int b, float k) {
		// Linear blend: k 0 gives a and k 1 gives b. Mixing black and white at 0.5 gives 127.5,
		// which rounds to 128.
		int r = Math.round((a >> 16 & 255) * (1 - k) + (b >> 16 & 255) * k);
		int g = Math.round((a >> 8 & 255) * (1 - k) + (b >> 8 & 255) * k);
		int bl = Math.round((a & 255) * (1 - k) + (b & 255) * k);
		return r << 16 | g << 8 | bl;
	}

	private static int shade(int rgb, float k) {
		// Each channel is capped at 255 so a factor above 1 cannot spill into the next channel. At
		// 1.2, 200 becomes 240 and 230 becomes 255.
		return Math.min(255, Math.round((rgb >> 16 & 255) * k)) << 16
			| Math.min(255, Math.round((rgb >> 8 & 255) * k)) << 8
			| Math.min(255, Math.round((rgb & 255) * k));
	}

	private static int lit(int argb, float k) {
		// The input alpha is dropped and the result is always opaque.
		return 0xFF000000 | shade(argb & 0xFFFFFF, k);
	}

	private int span() {
		return ZOOMS[zoom];
	}

	private float ppb() {
		// 208 / 64 = 3.25 at the start zoom, and 208 / 24 ≈ 8.67 at the closest zoom.
		return (float) MAP / span();
	}

	private int viewX0() {
		// Every span is even, so halving it is exact.
		return vx - span() / 2;
	}

	private int viewZ0() {
		return vz - span() / 2;
	}

	private void clampView() {
		// Keeps the view inside the scanned square. With cx 0 and span 64, vx stays within -64 +
		// 32 .. 64 - 32, that is -32..32; at span 128 both bounds equal the centre.
		int half = span() / 2;
		vx = class_3532.method_15340(vx, cx - SCAN / 2 + half, cx + SCAN / 2 - half);
		vz = class_3532.method_15340(vz, cz - SCAN / 2 + half, cz + SCAN / 2 - half);
	}

	private int sx(int x) {
		// Rounds to whole pixels, so cells can be one pixel wider or narrower at fractional
		// scales. A cell's edges use sx(x) and sx(x + 1), so neighbouring cells meet without gaps.
		return MX0 + Math.round((x - viewX0()) * ppb());
	}

	private int sz(int z) {
		return MY0 + Math.round((z - viewZ0()) * ppb());
	}

	private int blockX(double mx) {
		// The inverse of sx. Flooring sends every pixel of a block's cell, including those at
		// negative coordinates, to that block.
		return viewX0() + class_3532.method_15357((mx - MX0) / ppb());
	}

	private int blockZ(double my) {
		return viewZ0() + class_3532.method_15357((my - MY0) / ppb());
	}

	private boolean onMap(int x, int z) {
		// Half-open bounds: the block at viewX0() + span() is already off the map.
		return x >= viewX0() && z >= viewZ0() && x < viewX0() + span() && z < viewZ0() + span();
	}

	@Override
	public void method_25432() {
		super.method_25432();
		// Releases the texture registered under mapId in the constructor.
		class_310.method_1551().method_1531().method_4615(mapId);
	}

	protected int gripLight() { return 0xFFD2D6CE; }

	protected int gripDark() { return 0xFF262826; }

	/**
	 * Layers are painted in order. drawPlan sets pointed through drawMobs before drawReadout reads
	 * it, so the readout matches the current frame.
	 */
	protected void draw(class_332 gfx, int mx, int my, float partialTick) {
		rounded(gfx, 4, 5, W + 4, H + 5, 9, 0x60000000);
		gfx.method_25290(BOX, 0, 0, 0, 0, W, H, W, H);
		text(gfx, class_2561.method_43471("item.natureworkshop.invisible_fence").getString().toUpperCase(Locale.ROOT), 26, 11, PRINT);
		drawPower(gfx);
		drawPlan(gfx, mx, my);
		drawReadout(gfx, mx, my);
		drawTools(gfx, mx, my);
		drawAreas(gfx, mx, my);
		drawAnimals(gfx, mx, my);
		int[] b = doneBox();
		rubber(gfx, b, GREEN_RUBBER, class_2561.method_43471("gui.done").getString(), in(mx, my, b[0], b[1], b[2], b[3]), false, -1);
		for (int z = 0; z < 2; z++) {
			b = zoomBox(z);
			rubber(gfx, b, RUBBER, z == 0 ? "-" : "+", in(mx, my, b[0], b[1], b[2], b[3]), false, -1);
		}
	}

	/**
	 * Button boxes are {x0, y0, x1, y1} in panel coordinates; drawing and click testing call the
	 * same methods, so they stay in step.
	 */
	private int[] doneBox() { return new int[] {306, 246, 366, 262}; }

	/**
	 * Box 0 is "-" and box 1 is "+". clicked raises the zoom index on "-", which shows more
	 * blocks.
	 */
	private int[] zoomBox(int i) { return new int[] {196 + i * 16, 9, 210 + i * 16, 22}; }

	private void drawPower(class_332 gfx) {
		// Draws the glow as translucent discs from largest to smallest, ending in a bright centre.
		disc(gfx, W - 35, 15, 6, 0x2850FF60);
		disc(gfx, W - 35, 15, 4, 0x4050FF60);
		disc(gfx, W - 35, 15, 3, 0xFF38D050);
		disc(gfx, W - 35, 15, 2, 0xFF70F080);
		gfx.method_25294(W - 36, 13, W - 34, 15, 0xFFDAFFE0);
		String power = class_2561.method_43471("screen.natureworkshop.fence.power").getString().toUpperCase(Locale.ROOT);
		small(gfx, power, W - 44 - (int) (field_22793.method_1727(power) * 0.75f), 13, PRINT, 60);
	}

	private static void disc(class_332 gfx, int cx, int cy, int r, int colour) {
		for (int dy = -r; dy <= r; dy++) {
			// Row half-width is floor(sqrt(r² + 0.6r - dy²)); the extra 0.6r rounds off the
			// outline. For r 2, dy 0 gives half-width 2 (5 px wide) and dy ±2 gives 1 (3 px); r 0
			// draws one pixel.
			int w = (int) Math.floor(Math.sqrt(r * r + r * 0.6 - dy * dy));
			gfx.method_25294(cx - w, cy + dy, cx + w + 1, cy + dy + 1, colour);
		}
	}

	private void rubber(class_332 gfx, int[] b, int colour, String label, boolean hot, boolean down, int led) {
		int x0 = b[0], y0 = b[1], x1 = b[2], y1 = b[3];
		// Pressed darkens the body to 78% and hover brightens it to 118%; pressed wins over hover.
		int body = down ? lit(colour, 0.78f) : hot ? lit(colour, 1.18f) : colour;
		rounded(gfx, x0, y0, x1, y1, 2, 0xFF141814);
		rounded(gfx, x0 + 1, y0 + 1, x1 - 1, y1 - 1, 1, body);
		if (down) {
			gfx.method_25294(x0 + 2, y0 + 1, x1 - 2, y0 + 2, lit(body, 0.6f));
		} else {
			gfx.method_25294(x0 + 2, y0 + 1, x1 - 2, y0 + 2, lit(body, 1.45f));
			gfx.method_25294(x0 + 1, y1 - 3, x1 - 1, y1 - 2, lit(body, 0.78f));
			gfx.method_25294(x0 + 2, y1 - 2, x1 - 2, y1 - 1, lit(body, 0.6f));
		}
		// A raised button lifts its label by one pixel, so pressing appears to push it down.
		int mid = (y0 + y1) / 2 + (down ? 0 : -1);
		int left = x0 + 2;
		// led -1 draws no lamp, 0 a dark lamp and anything above 0 a lit one; a lamp moves the
		// label area 8 pixels right.
		if (led >= 0) {
			int lx = x0 + 6;
			if (led > 0) {
				gfx.method_25294(lx - 2, mid - 2, lx + 3, mid + 3, 0x5060FF70);
				gfx.method_25294(lx - 1, mid - 1, lx + 2, mid + 2, 0xFF60F070);
				gfx.method_25294(lx - 1, mid - 1, lx, mid, 0xFFD8FFE0);
			} else {
				gfx.method_25294(lx - 1, mid - 1, lx + 2, mid + 2, 0xFF1A2A1A);
			}
			left = x0 + 10;
		}
		fitted(gfx, label, (left + x1 - 2) / 2, mid, x1 - 2 - left - 2, PRINT);
	}

	private void drawPlan(class_332 gfx, int mx, int my) {
		int span = span();
		// The source offset is the view origin minus the scan origin. With one texel per block,
		// span × span texels are stretched over the MAP square.
		gfx.method_25293(mapId, MX0, MY0, MAP, MAP,
			viewX0() - (cx - SCAN / 2), viewZ0() - (cz - SCAN / 2), span, span, TEX, TEX);
		scissor(gfx, MX0, MY0, MX1, MY1);
		float ppb = ppb();
		// Grid lines appear only at 7 or more pixels per block, which only span 24 (≈8.67)
		// reaches; span 32 gives 6.5. Edges are 2 pixels wide at spans 24 and 32.
		if (ppb >= 7) {
			for (int x = viewX0() + 1; x < viewX0() + span; x++) gfx.method_25294(sx(x), MY0, sx(x) + 1, MY1, 0x16000000);
			for (int z = viewZ0() + 1; z < viewZ0() + span; z++) gfx.method_25294(MX0, sz(z), MX1, sz(z) + 1, 0x16000000);
		}
		int edgeW = ppb >= 6 ? 2 : 1;
		for (int a = 0; a < areas.size(); a++) {
			Area area = areas.get(a);
			boolean picked = a == selected;
			int tint = TINTS[Math.floorMod(area.number, TINTS.length)];
			int edge = picked ? 0xFFFFF4C0 : tint;
			// An edge is drawn on each side whose neighbour column is not in the same area, which
			// outlines the area. The selected area gets a pale edge and a denser fill.
			for (long c : area.ground.keySet()) {
				int x = Enclosures.colX(c), z = Enclosures.colZ(c);
				if (!onMap(x, z)) continue;
				int sx0 = sx(x), sy0 = sz(z), sx1 = sx(x + 1), sy1 = sz(z + 1);
				gfx.method_25294(sx0, sy0, sx1, sy1, (tint & 0xFFFFFF) | (picked ? 0x60000000 : 0x38000000));
				if (!area.ground.containsKey(Enclosures.col(x, z - 1))) gfx.method_25294(sx0, sy0, sx1, sy0 + edgeW, edge);
				if (!area.ground.containsKey(Enclosures.col(x, z + 1))) gfx.method_25294(sx0, sy1 - edgeW, sx1, sy1, edge);
				if (!area.ground.containsKey(Enclosures.col(x - 1, z))) gfx.method_25294(sx0, sy0, sx0 + edgeW, sy1, edge);
				if (!area.ground.containsKey(Enclosures.col(x + 1, z))) gfx.method_25294(sx1 - edgeW, sy0, sx1, sy1, edge);
			}
		}
		// The pending stroke is shown at once, red when erasing and yellow when painting, before
		// any reply arrives.
		for (long c : stroke) {
			int x = Enclosures.colX(c), z = Enclosures.colZ(c);
			if (onMap(x, z)) gfx.method_25294(sx(x), sz(z), sx(x + 1), sz(z + 1), mode == 1 ? 0x80E05A4A : 0x80F2C14E);
		}
		drawMobs(gfx, mx, my);
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 != null) {
			float kx = MX0 + (float) (mc.field_1724.method_23317() - viewX0()) * ppb;
			float kz = MY0 + (float) (mc.field_1724.method_23321() - viewZ0()) * ppb;
			// The marker uses the exact position and is drawn while within 8 pixels of the map;
			// the scissor clips the overhang.
			if (kx > MX0 - 8 && kx < MX1 + 8 && kz > MY0 - 8 && kz < MY1 + 8)
				arrow(gfx, kx, kz, mc.field_1724.method_36454());
		}
		// Outlines the (2r + 1)-block brush square around the hovered block. It is hidden while
		// panning or while a mob is under the cursor.
		if (in(mx, my, MX0, MY0, MX1, MY1) && !panning && pointed == null) {
			int x = blockX(mx), z = blockZ(my), r = brush;
			int bx0 = sx(x - r), by0 = sz(z - r), bx1 = sx(x + r + 1), by1 = sz(z + r + 1);
			int c = mode == 1 ? 0xFFE05A4A : 0xFFFFFFFF;
			gfx.method_25294(bx0, by0, bx1, by0 + 1, c);
			gfx.method_25294(bx0, by1 - 1, bx1, by1, c);
			gfx.method_25294(bx0, by0, bx0 + 1, by1, c);
			gfx.method_25294(bx1 - 1, by0, bx1, by1, c);
		}
		// Up on the map is toward negative z.
		int nx = MX1 - 104;
		gfx.method_25294(nx - 5, MY0 + 2, nx + 6, MY0 + 13, 0xB0101410);
		text(gfx, "N", nx - 2, MY0 + 4, 0xFFFFFFFF);
		gfx.method_25294(MX0, MY0, MX1, MY0 + 1, 0x70000000);
		gfx.method_25294(MX0, MY0 + 1, MX1, MY0 + 2, 0x38000000);
		gfx.method_25294(MX0, MY0, MX0 + 1, MY1, 0x70000000);
		gfx.method_25294(MX0 + 1, MY0, MX0 + 2, MY1, 0x38000000);
		// Ends the scissor started for the map area.
		gfx.method_44380();
	}

	private void drawMobs(class_332 gfx, int mx, int my) {
		class_310 mc = class_310.method_1551();
		// Cleared every frame, so a mob that leaves the view or the world stops being pointed.
		pointed = null;
		if (mc.field_1687 == null) return;
		float ppb = ppb();
		// Marker radius is 70% of a block's pixels, clamped to 2..5: 3.25 gives 2, and 8.67 gives
		// 6, which becomes 5.
		int size = class_3532.method_15340(Math.round(ppb * 0.7f), 2, 5);
		// Starting at 36 means only a mob within 6 pixels of the cursor can be picked, and the
		// closest one wins.
		double best = 36;
		for (class_1297 e : mc.field_1687.method_18112()) {
			// Types for which MobCatalog.part returns true are skipped.
			if (!(e instanceof class_1308 mob) || MobCatalog.part(class_1299.method_5890(mob.method_5864()))) continue;
			float px = MX0 + (float) (mob.method_23317() - viewX0()) * ppb;
			float pz = MY0 + (float) (mob.method_23321() - viewZ0()) * ppb;
			if (px < MX0 - 6 || px > MX1 + 6 || pz < MY0 - 6 || pz > MY1 + 6) continue;
			int area = tiedTo.get(mob.method_5628());
			boolean picked = area >= 0 && area == selected;
			// Untied mobs get a black ring and the selected area's animals a yellow one. Other
			// tied mobs take their area's tint; tiedTo and areas are rebuilt together, so the
			// index is valid.
			int ring = area < 0 ? 0xFF101010 : picked ? 0xFFFFE070 : TINTS[Math.floorMod(areas.get(area).number, TINTS.length)];
			int[] egg = eggColours(mob.method_5864());
			int ix = Math.round(px), iz = Math.round(pz), r = size + (picked ? 1 : 0);
			if (area >= 0) disc(gfx, ix, iz, r + 1, 0xFF101010);
			disc(gfx, ix, iz, r, ring);
			disc(gfx, ix, iz, r - 1, egg[0]);
			if (r >= 3) disc(gfx, ix, iz, r - 3, egg[1]);
			else gfx.method_25294(ix, iz, ix + 1, iz + 1, egg[1]);
			double d = (mx + 0.5 - px) * (mx + 0.5 - px) + (my + 0.5 - pz) * (my + 0.5 - pz);
			if (d < best) {
				best = d;
				pointed = mob;
			}
		}
	}

	private static int[] eggColours(class_1299<?> type) {
		class_1826 egg = MobCatalog.egg(type);
		if (egg != null) return new int[] {0xFF000000 | egg.method_8016(0), 0xFF000000 | egg.method_8016(1)};
		// Without an egg, the hue comes from the hash of the type's id, so each type keeps the
		// same colours on every screen.
		float hue = (class_1299.method_5890(type).hashCode() & 0xFFFF) / 65535f;
		return new int[] {0xFF000000 | class_3532.method_15369(hue, 0.5f, 0.85f),
			0xFF000000 | class_3532.method_15369(hue, 0.6f, 0.45f)};
	}

	private void arrow(class_332 gfx, float x, float y, float yaw) {
		gfx.method_51448().method_22903();
		gfx.method_51448().method_46416(x, y, 0);
		// Rotating by yaw + 180 turns the arrow, whose tip points up at no rotation, to follow the
		// player's facing.
		gfx.method_51448().method_22907(class_7833.field_40718.rotationDegrees(yaw + 180));
		gfx.method_51448().method_22905(0.9f, 0.9f, 1f);
		for (int row = 0; row < ARROW.length; row++) for (int col = 0; col < ARROW[row].length(); col++) {
			int c = switch (ARROW[row].charAt(col)) {
				case 'K' -> 0xFF101010;
				case 'W' -> 0xFFF04A40;
				case 'L' -> 0xFFFF8070;
				case 'D' -> 0xFFB82820;
				default -> 0;
			};
			// The offsets -4 and -5 centre the 9 × 10 grid on the player's position.
			if (c != 0) gfx.method_25294(col - 4, row - 5, col - 3, row - 4, c);
		}
		gfx.method_51448().method_22909();
	}

	private void drawReadout(class_332 gfx, int mx, int my) {
		int y = 244;
		String left;
		// The left text shows the pointed mob (custom name plus type when it has one), else the
		// hovered block, else the player's block.
		if (pointed != null) {
			class_2561 kind = pointed.method_5864().method_5897();
			left = pointed.method_16914() ? pointed.method_5476().getString() + " (" + kind.getString() + ")" : kind.getString();
		} else if (in(mx, my, MX0, MY0, MX1, MY1)) {
			left = "X " + blockX(mx) + "   Z " + blockZ(my);
		} else {
			class_310 mc = class_310.method_1551();
			left = mc.field_1724 == null ? "" : "X " + mc.field_1724.method_31477() + "   Z " + mc.field_1724.method_31479();
		}
		String right = class_2561.method_43469("screen.natureworkshop.fence.across", span()).getString();
		int rw = field_22793.method_1727(right);
		text(gfx, right, MX1 - 3 - rw, y, 0xFF8CA88C);
		// The left text is trimmed to the width the span label leaves free.
		text(gfx, field_22793.method_27523(left, 208 - rw - 12), MX0 + 3, y, 0xFFE4F0E4);
	}

	/**
	 * Index 0 is paint and 1 is erase, matching the mode values.
	 */
	private int[] toolBox(int i) { return new int[] {RX0 + i * 64, 30, RX0 + i * 64 + 60, 46}; }

	private int[] brushBox(int i) { return new int[] {RX0 + 40 + i * 29, 52, RX0 + 66 + i * 29, 66}; }

	private void drawTools(class_332 gfx, int mx, int my) {
		String[] tools = {"paint", "erase"};
		for (int i = 0; i < 2; i++) {
			int[] b = toolBox(i);
			// The current mode is shown pressed with a lit lamp.
			boolean on = mode == i;
			rubber(gfx, b, i == 1 ? RED_RUBBER : RUBBER,
				class_2561.method_43471("screen.natureworkshop.fence." + tools[i]).getString(),
				in(mx, my, b[0], b[1], b[2], b[3]), on, on ? 1 : 0);
		}
		text(gfx, class_2561.method_43471("screen.natureworkshop.fence.brush").getString().toUpperCase(Locale.ROOT), RX0, 55, PRINT);
		String[] sizes = {"1", "3", "5"};
		for (int i = 0; i < 3; i++) {
			int[] b = brushBox(i);
			rubber(gfx, b, RUBBER, sizes[i], in(mx, my, b[0], b[1], b[2], b[3]), brush == i, -1);
		}
	}

	private void drawAreas(class_332 gfx, int mx, int my) {
		text(gfx, class_2561.method_43471("screen.natureworkshop.fence.areas").getString().toUpperCase(Locale.ROOT), RX0, 70, PRINT);
		gfx.method_25294(RX0, 82, RX1, 142, LCD);
		if (areas.isEmpty()) {
			int y = 86;
			for (class_5481 line : field_22793.method_1728(class_2561.method_43471("screen.natureworkshop.fence.none"), 116)) {
				gfx.method_51430(field_22793, line, RX0 + 4, y, LCD_DIM, false);
				y += 10;
			}
		}
		// Shows up to five 12-pixel rows starting at listScroll.
		for (int r = 0; r < 5; r++) {
			int a = r + listScroll;
			if (a >= areas.size()) break;
			Area area = areas.get(a);
			int y = 82 + r * 12;
			boolean picked = a == selected;
			if (picked) gfx.method_25294(RX0, y, RX1, y + 12, LCD_INK);
			else if (in(mx, my, RX0, y, RX1, y + 12)) gfx.method_25294(RX0, y, RX1, y + 12, 0x20000000);
			int ink = picked ? LCD : LCD_INK;
			int tint = TINTS[Math.floorMod(area.number, TINTS.length)];
			gfx.method_25294(RX0 + 3, y + 3, RX0 + 9, y + 9, ink);
			gfx.method_25294(RX0 + 4, y + 4, RX0 + 8, y + 8, tint);
			// While renaming, the typed text is shown with a caret that toggles every 6 steps of
			// age.
			String name = picked && naming != null ? naming + (age / 6 % 2 == 0 ? "_" : "") : label(area);
			text(gfx, field_22793.method_27523(name, 74), RX0 + 12, y + 2, ink);
			String size = area.ground.size() + " " + class_2561.method_43471("screen.natureworkshop.fence.blocks").getString();
			small(gfx, size, RX1 - 4 - (int) (field_22793.method_1727(size) * 0.75f), y + 3, picked ? LCD : LCD_DIM, 60);
		}
		if (areas.size() > 5) {
			int track = 60;
			// The knob is max(6, 300 / count) pixels. With 10 areas it is 30 pixels and moves 30 ×
			// listScroll / 5 down the 60-pixel track.
			int knob = Math.max(6, track * 5 / areas.size());
			int ky = 82 + (track - knob) * listScroll / Math.max(1, areas.size() - 5);
			gfx.method_25294(RX1 - 2, ky, RX1, ky + knob, LCD_INK);
		}
	}

	private String label(Area area) {
		// Unnamed areas show a numbered label instead.
		return area.name.isEmpty() ? class_2561.method_43469("screen.natureworkshop.fence.area", area.number).getString() : area.name;
	}

	private int[] renameBox() { return new int[] {RX0, 150, 304, 164}; }

	private int[] deleteBox() { return new int[] {308, 150, RX1, 164}; }

	private int[] tieAllBox() { return new int[] {RX0, 168, RX1, 182}; }

	/**
	 * The list spans 82 to 142, the same rectangle drawAreas fills.
	 */
	private static final int LIST_Y0 = 82, ROW = 12, LIST_ROWS = 5;
	private static final int TY0 = 198, ANIMALS_Y1 = 238, AROW = 10;

	private void drawAnimals(class_332 gfx, int mx, int my) {
		Area area = selected >= 0 && selected < areas.size() ? areas.get(selected) : null;
		gfx.method_25294(RX0, TY0, RX1, ANIMALS_Y1, LCD);
		if (area == null) return;
		int[] b = renameBox();
		rubber(gfx, b, RUBBER, class_2561.method_43471("screen.natureworkshop.fence.rename").getString(), in(mx, my, b[0], b[1], b[2], b[3]), false, -1);
		b = deleteBox();
		rubber(gfx, b, RED_RUBBER, class_2561.method_43471("screen.natureworkshop.fence.delete").getString(), in(mx, my, b[0], b[1], b[2], b[3]), false, -1);
		b = tieAllBox();
		rubber(gfx, b, RUBBER, class_2561.method_43469("screen.natureworkshop.fence.tie_all", area.loose).getString(), in(mx, my, b[0], b[1], b[2], b[3]), false, -1);
		text(gfx, class_2561.method_43469("screen.natureworkshop.fence.animals", area.tied.size()).getString().toUpperCase(Locale.ROOT), RX0, TY0 - 12, PRINT);
		class_310 mc = class_310.method_1551();
		int rows = 4;
		// Only the first four tied animals get rows, and each has an "x" box that unties it.
		for (int r = 0; r < Math.min(rows, area.tied.size()); r++) {
			Animal animal = area.tied.get(r);
			int y = TY0 + r * AROW;
			class_1297 e = mc.field_1687 == null ? null : mc.field_1687.method_8469(animal.id);
			// The colour swatch appears only when the client world has an entity with that id.
			if (e != null) {
				int[] egg = eggColours(e.method_5864());
				gfx.method_25294(RX0 + 3, y + 2, RX0 + 9, y + 8, LCD_INK);
				gfx.method_25294(RX0 + 4, y + 3, RX0 + 8, y + 7, egg[0]);
				gfx.method_25294(RX0 + 5, y + 4, RX0 + 7, y + 6, egg[1]);
			}
			text(gfx, field_22793.method_27523(animal.name, 98), RX0 + 12, y + 1, LCD_INK);
			boolean hot = in(mx, my, RX1 - 13, y, RX1 - 2, y + AROW);
			if (hot) gfx.method_25294(RX1 - 13, y, RX1 - 2, y + AROW, LCD_INK);
			text(gfx, "x", RX1 - 10, y + 1, hot ? LCD : LCD_INK);
		}
		if (area.tied.size() > rows) small(gfx, "+" + (area.tied.size() - rows), 336, 231, LCD_DIM, 20);
	}

	private void small(class_332 gfx, String s, int x, int y, int colour, int room) {
		gfx.method_51448().method_22903();
		gfx.method_51448().method_46416(x, y, 0);
		gfx.method_51448().method_22905(0.75f, 0.75f, 1f);
		// Trimming to room / 0.75 unscaled pixels makes the scaled text fit room screen pixels.
		gfx.method_51433(field_22793, field_22793.method_27523(s, (int) (room / 0.75f)), 0, 0, colour, false);
		gfx.method_51448().method_22909();
	}

	private void send(String op, class_2487 data) {
		// Every operation is tagged as a fence operation plus its name, written into the caller's
		// tag.
		data.method_10582("Kind", "fence");
		data.method_10582("Op", op);
		KeeperClient.send(data);
	}

	protected boolean clicked(double mx, double my, int button) {
		// A click outside the list commits the name being typed. A click inside it is left to the
		// row handler, which commits only when a different row is chosen.
		if (naming != null && !in(mx, my, RX0, LIST_Y0, RX1, LIST_Y0 + LIST_ROWS * ROW)) commitName();
		if (in(mx, my, MX0, MY0, MX1, MY1)) {
			// Right and middle buttons start a pan; any other button starts a stroke with a first
			// brush stamp.
			if (button == 1 || button == 2) {
				panning = true;
				panX = mx;
				panY = my;
			} else {
				stroking = true;
				brushAt(blockX(mx), blockZ(my));
			}
			return true;
		}
		int[] d = doneBox();
		if (in(mx, my, d[0], d[1], d[2], d[3])) { method_25419(); return true; }
		for (int z = 0; z < 2; z++) {
			d = zoomBox(z);
			if (in(mx, my, d[0], d[1], d[2], d[3])) { zoomBy(z == 0 ? 1 : -1, vx, vz); return true; }
		}
		for (int t = 0; t < 3; t++) {
			int[] b = toolBox(t);
			// The loop covers three brush boxes, but only indices 0 and 1 are tools, hence t < 2.
			if (t < 2 && in(mx, my, b[0], b[1], b[2], b[3])) { mode = t; saveSettings(); return true; }
			b = brushBox(t);
			if (in(mx, my, b[0], b[1], b[2], b[3])) { brush = t; saveSettings(); return true; }
		}
		if (in(mx, my, RX0, LIST_Y0, RX1, LIST_Y0 + LIST_ROWS * ROW)) {
			// Row index is (y - 82) / 12 plus the scroll; a click below the last area selects
			// nothing.
			int a = (int) (my - LIST_Y0) / ROW + listScroll;
			if (a < areas.size()) {
				if (a != selected) commitName();
				selected = a;
			}
			return true;
		}
		Area area = selected >= 0 && selected < areas.size() ? areas.get(selected) : null;
		if (area == null) return false;
		int[] b = renameBox();
		if (in(mx, my, b[0], b[1], b[2], b[3])) {
			// Editing starts from the stored name, which is empty for an area that only has a
			// numbered label.
			naming = area.name;
			return true;
		}
		b = deleteBox();
		if (in(mx, my, b[0], b[1], b[2], b[3])) {
			class_2487 data = new class_2487();
			data.method_10569("Id", area.id);
			// The list is not changed here; it only changes when new data arrives through read().
			send("delete", data);
			return true;
		}
		b = tieAllBox();
		if (in(mx, my, b[0], b[1], b[2], b[3])) {
			class_2487 data = new class_2487();
			data.method_10569("Id", area.id);
			send("tieall", data);
			return true;
		}
		int rows = 4;
		for (int r = 0; r < Math.min(rows, area.tied.size()); r++) {
			int y = TY0 + r * AROW;
			if (in(mx, my, RX1 - 13, y, RX1 - 2, y + AROW)) {
				class_2487 data = new class_2487();
				data.method_10569("Entity", area.tied.get(r).id);
				send("untie", data);
				return true;
			}
		}
		return false;
	}

	private void brushAt(int x, int z) {
		int r = brush;
		// Adds (2r + 1)² columns, skipping any 64 or more blocks from the scan centre, so strokes
		// stay inside the scanned square. The set ignores repeats.
		for (int a = -r; a <= r; a++) for (int b = -r; b <= r; b++) {
			if (Math.abs(x + a - cx) < SCAN / 2 && Math.abs(z + b - cz) < SCAN / 2) stroke.add(Enclosures.col(x + a, z + b));
		}
		// Long drags are sent in parts once 400 columns have gathered.
		if (stroke.size() >= 400) sendStroke();
	}

	private void zoomBy(int by, int x, int z) {
		int was = zoom;
		zoom = class_3532.method_15340(zoom + by, 0, ZOOMS.length - 1);
		if (was == zoom) return;
		// Keeps the point (x, z) still on screen. From span 64 to 96 (k 1.5) with vx 0 and x 20,
		// vx becomes 20 - 20 × 1.5 = -10, so x stays 30 / 96 = 20 / 64 of the view off centre.
		// Clamping may then shift it.
		float k = (float) ZOOMS[zoom] / ZOOMS[was];
		vx = Math.round(x + (vx - x) * k);
		vz = Math.round(z + (vz - z) * k);
		clampView();
	}

	protected boolean dragged(double mx, double my, double dx, double dy) {
		if (panning) {
			// Pans in whole blocks, with the cast truncating toward zero. Moving panX and panY by
			// only the pixels used keeps the remainder, so slow drags still add up. Dragging left
			// raises vx, so the map follows the cursor.
			int bx = (int) ((panX - mx) / ppb()), bz = (int) ((panY - my) / ppb());
			if (bx != 0 || bz != 0) {
				vx += bx;
				vz += bz;
				panX -= bx * ppb();
				panY -= bz * ppb();
				clampView();
			}
			return true;
		}
		if (!stroking) return false;
		// Drags that wander off the map keep the stroke alive but add nothing.
		if (in(mx, my, MX0, MY0, MX1, MY1)) brushAt(blockX(mx), blockZ(my));
		return true;
	}

	protected void released() {
		// Sends whatever is left of the stroke on release.
		if (stroking) sendStroke();
		stroking = false;
		panning = false;
	}

	private void sendStroke() {
		if (stroke.isEmpty()) return;
		class_2487 data = new class_2487();
		data.method_10564("Cols", stroke.toLongArray());
		// The operation follows the mode at the moment of sending.
		send(mode == 1 ? "erase" : "paint", data);
		stroke.clear();
	}

	private void saveSettings() {
		class_2487 data = new class_2487();
		data.method_10569("Brush", brush);
		data.method_10569("Mode", mode);
		// Sends the brush and mode; read() restores them from the tag it is given.
		send("settings", data);
	}

	private void commitName() {
		if (naming == null) return;
		// The name is sent even if unchanged, and is dropped without sending when nothing is
		// selected.
		Area area = selected >= 0 && selected < areas.size() ? areas.get(selected) : null;
		if (area != null) {
			class_2487 data = new class_2487();
			data.method_10569("Id", area.id);
			data.method_10582("Name", naming);
			send("name", data);
		}
		naming = null;
	}

	public boolean method_25401(double screenX, double screenY, double dy) {
		// Converts screen coordinates to panel coordinates before testing.
		double mx = bx(screenX), my = by(screenY);
		if (in(mx, my, MX0, MY0, MX1, MY1)) {
			// Scrolling up over the map zooms in on the hovered block.
			zoomBy(dy > 0 ? -1 : 1, blockX(mx), blockZ(my));
			return true;
		}
		// Elsewhere the wheel scrolls the list, clamped to 0..count - 5.
		listScroll = class_3532.method_15340(listScroll - (int) Math.signum(dy), 0, Math.max(0, areas.size() - LIST_ROWS));
		return true;
	}

	@Override
	public boolean method_25400(char c, int modifiers) {
		// Accepts characters from 32 upward, up to 32 characters.
		if (naming != null && c >= 32 && naming.length() < 32) {
			naming += c;
			return true;
		}
		return super.method_25400(c, modifiers);
	}

	@Override
	public boolean method_25404(int key, int scan, int modifiers) {
		// While renaming, every key is taken. Enter commits, Escape cancels without sending, and
		// Backspace removes the last character.
		if (naming != null) {
			if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || key == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) commitName();
			else if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) naming = null;
			else if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE && !naming.isEmpty()) naming = naming.substring(0, naming.length() - 1);
			return true;
		}
		// Arrow keys pan by an eighth of the span, at least 1 block: 8 blocks at span 64.
		int step = Math.max(1, span() / 8);
		switch (key) {
			case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT -> vx -= step;
			case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT -> vx += step;
			case org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> vz -= step;
			case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> vz += step;
			default -> { return super.method_25404(key, scan, modifiers); }
		}
		clampView();
		return true;
	}

	public boolean method_25421() {
		return false;
	}

	/** Debug-only: paint an inclusive rectangle as a drag would. */
	public void debugPaint(int x0, int z0, int x1, int z1, int mode) {
		this.mode = mode;
		// Unlike brushAt, this applies no scan-square bound, and the given mode stays as the
		// screen's mode afterward.
		for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) stroke.add(Enclosures.col(x, z));
		sendStroke();
	}

	/** Debug-only: press an area's delete button. */
	public void debugDelete(int index) {
		if (index < 0 || index >= areas.size()) return;
		class_2487 data = new class_2487();
		data.method_10569("Id", areas.get(index).id);
		send("delete", data);
	}

	/** Debug-only: press an area's tie-all button. */
	public void debugTieAll(int index) {
		if (index < 0 || index >= areas.size()) return;
		class_2487 data = new class_2487();
		data.method_10569("Id", areas.get(index).id);
		send("tieall", data);
	}

	/** Debug-only: set zoom and view origin. */
	public void debugZoom(int level, int x, int z) {
		zoom = class_3532.method_15340(level, 0, ZOOMS.length - 1);
		vx = x;
		vz = z;
		clampView();
	}

	/** Debug-only: select an area and optionally rename it. */
	public void debugSelect(int index, String name) {
		// The index is clamped into range, and a non-empty name is sent at once through
		// commitName.
		selected = class_3532.method_15340(index, 0, Math.max(0, areas.size() - 1));
		if (!name.isEmpty()) {
			naming = name;
			commitName();
		}
	}
}
