/*
 * Lets the player design a rock for the item in one hand: a stone, a shape and a size. The
 * constructor reads these three values from the held stack. Clicks, the mouse wheel and typed
 * search text then change them, and draw() shows the current choice in the grid, on the felt pad,
 * in the slot rows and as a caption. refresh() must run after every change to the search text so
 * that the shown list, the grid indices and the scroll limit stay consistent. When the screen is
 * removed, the final design goes to the server as one tagged message, carrying the same hand flag
 * the stack was read from.
 */
package com.torlevik.natureworkshop.rock.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.torlevik.natureworkshop.client.Quads;
import com.torlevik.natureworkshop.keeper.client.KeeperClient;
import com.torlevik.natureworkshop.rock.RockItem;
import com.torlevik.natureworkshop.rock.RockShapes;
import com.torlevik.natureworkshop.rock.Rocks;
import com.torlevik.natureworkshop.zoo.client.GuiArt;
import com.torlevik.terrariums.client.render.BlockDraw;
import com.torlevik.terrariums.client.render.TankPreview;
import com.torlevik.terrariums.client.screen.FittedScreen;
import com.torlevik.terrariums.client.screen.Gfx;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import org.lwjgl.glfw.GLFW;

/**
 * The rockwork screen, one panel: the case's compartments (every
 * usable block, behind a search, with a scrollbar) on the left, a
 * felt pad and the two choices (shape, size) on the right, Done at
 * the bottom.
 *
 * The stone list is every usable block, in a fixed order: stones
 * first, then sands and gravels, then the rest.
 */
public class RockCaseScreen extends FittedScreen {

	private static final int W = 304, H = 192;
	/**
	 * The compartment grid is five columns by four rows of 30-pixel cells, so GX1 = 160 and GY1 =
	 * 150. Drawing and click hit-testing both derive from these constants.
	 */
	private static final int GX0 = 10, GY0 = 30, CELL = 30, COLS = 5, ROWS = 4;
	private static final int GX1 = GX0 + COLS * CELL, GY1 = GY0 + ROWS * CELL;
	private static final int SX0 = 10, SY0 = 9, SX1 = 160, SY1 = 26;
	private static final int PX0 = 176, PY0 = 10, PX1 = 294, PY1 = 104;

	/**
	 * Indexed by sizeIndex(), so it needs at least as many entries as RockShapes.SIZES. Each entry
	 * completes a translation key for the caption.
	 */
	private static final String[] SIZE_NAMES = { "pebble", "stone", "rock", "boulder", "big_boulder" };

	private static final int INK = 0xFF2A2016, PAPER = 0xFFEDE2C4, GOLD = 0xFFF2C14E,
			GOLD_DARK = 0xFF96681E, BRASS = 0xFFC4963F;

	/**
	 * A static cache shared by every instance of this screen, built on first use by everything()
	 * and never rebuilt.
	 */
	private static List<String> everything;
	/**
	 * Chooses which hand's stack is read in the constructor, and is echoed back as "Main" so the
	 * server knows which stack to change.
	 */
	private final boolean main;

	/** The design, read from the held item and sent back when the screen closes. */
	private String stone;
	/**
	 * size may arrive from the item between the SIZES steps; sizeIndex() snaps it to the nearest
	 * step for display, and a size click or a wheel step replaces it with an exact step. shape
	 * indexes RockShapes.NAMES.
	 */
	private int size, shape;

	/** The first grid row shown. */
	private int scroll;
	private String search = "";
	private boolean typing;
	/**
	 * The filtered ids currently in the grid. Grid cell i of the visible window maps to
	 * shown.get((scroll + row) * COLS + col).
	 */
	private List<String> shown = List.of();

	public RockCaseScreen(boolean main) {
		super(Component.translatable("item.natureworkshop.rockwork"), W, H, "rock_case");
		this.main = main;
		// With no player, the design is read from an empty stack.
		ItemStack held = Minecraft.getInstance().player == null ? ItemStack.EMPTY
				: Minecraft.getInstance().player.getItemInHand(main ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
		stone = RockItem.stone(held);
		size = RockItem.size(held);
		shape = RockItem.shape(held);
		// Fills shown before the first draw, because the grid and scrollbar read it.
		refresh();
	}

	/** Sands and gravels count as loose ground, not stone. */
	private static boolean sand(String path) { return path.contains("sand") || path.contains("gravel"); }

	/** Words that mark a block path as stone, and the ones that only look like it. */
	private static final String[] STONE_WORDS = { "stone", "cobble", "deepslate", "granite", "diorite",
			"andesite", "tuff", "calcite", "basalt", "slate", "marble", "limestone", "dripstone", "gabbro",
			"travertine", "rock" };
	/**
	 * Checked before STONE_WORDS, because "redstone" and "glowstone" would otherwise match
	 * "stone".
	 */
	private static final String[] NOT_STONE = { "redstone", "glowstone", "lodestone", "gemstone", "bedrock" };

	private static boolean stone(String path) {
		// Sand is ruled out first, so "red_sandstone" counts as sand, not stone. Ores are dropped
		// whether the path ends in "_ore" or contains "_ore_", as in "deepslate_iron_ore".
		if (sand(path) || path.endsWith("_ore") || path.contains("_ore_")) return false;
		for (String no : NOT_STONE) if (path.contains(no)) return false;
		for (String word : STONE_WORDS) if (path.contains(word)) return true;
		return false;
	}

	/** Every usable block id, stones first, then sands and gravels,
	 * then the rest; built once. */
	private static List<String> everything() {
		if (everything == null) {
			List<String> stones = new ArrayList<>(), sands = new ArrayList<>(), rest = new ArrayList<>();
			// Rocks.STONES sets the leading order. Its entries are filtered only by sand(), not by
			// the registry checks below.
			for (String id : Rocks.STONES) if (!sand(id)) stones.add(id);
			for (Block block : BuiltInRegistries.BLOCK) {
				if (block.asItem() == Items.AIR || !Rocks.usable(block)) continue;
				String id = BuiltInRegistries.BLOCK.getKey(block).toString();
				String path = BuiltInRegistries.BLOCK.getKey(block).getPath();
				// Skips ids already taken from Rocks.STONES, so they are not listed twice. Every
				// other block is sorted by its path alone, without the namespace.
				if (stones.contains(id)) continue;
				(stone(path) ? stones : sand(path) ? sands : rest).add(id);
			}
			List<String> all = new ArrayList<>(stones);
			all.addAll(sands);
			all.addAll(rest);
			everything = all;
		}
		return everything;
	}

	private void refresh() {
		// The LinkedHashSet drops any repeated id while keeping the fixed order.
		LinkedHashSet<String> order = new LinkedHashSet<>(everything());
		String q = search.toLowerCase(Locale.ROOT).strip();
		List<String> out = new ArrayList<>();
		for (String id : order) {
			// A block passes if the query is empty, or if it appears in either the full id or the
			// lower-cased display name. For example, "cobble" matches "minecraft:cobblestone" by
			// id.
			if (!q.isEmpty() && !id.contains(q)
					&& !Rocks.stoneBlock(id).getName().getString().toLowerCase(Locale.ROOT).contains(q)) continue;
			out.add(id);
		}
		shown = out;
		// The list may have shrunk, so scroll is clamped to keep the window inside it.
		scroll = Mth.clamp(scroll, 0, maxScroll());
	}

	/**
	 * Counts whole rows, rounding up, minus the four visible ones. For example, 23 ids give (23 +
	 * 4) / 5 = 5 rows, so maxScroll is 1; 20 or fewer ids give 0.
	 */
	private int maxScroll() { return Math.max(0, (shown.size() + COLS - 1) / COLS - ROWS); }

	private static TextureAtlasSprite sprite(String stone) {
		return BlockDraw.model(Rocks.stoneBlock(stone).defaultBlockState()).particleMaterial().sprite();
	}

	@Override
	protected void draw(Gfx g, int mx, int my, float pt) {
		// the case's shadow, then its body (stripped spruce)
		g.fill(4, 5, W + 4, H + 5, 0x70000000);
		GuiArt.tile(g, GuiArt.sprite("minecraft:block/stripped_spruce_log"), 0, 0, W, H, 1, 0xFFC0C0C0);
		// dark outline and brass corners
		g.fill(0, 0, W, 1, 0xFF24160C);
		g.fill(0, H - 1, W, H, 0xFF24160C);
		g.fill(0, 0, 1, H, 0xFF24160C);
		g.fill(W - 1, 0, W, H, 0xFF24160C);
		g.fill(6, 6, W - 6, H - 6, 0xFF281C12); // the dark felt inside the lid
		// Each corner is a 7×7 gold square, overdrawn by brass from one pixel in so a gold edge
		// shows on the top and left, with a one-pixel dark dot at offset 3.
		for (int[] c : new int[][] { { 0, 0 }, { W - 7, 0 }, { 0, H - 7 }, { W - 7, H - 7 } }) {
			g.fill(c[0], c[1], c[0] + 7, c[1] + 7, GOLD);
			g.fill(c[0] + 1, c[1] + 1, c[0] + 7, c[1] + 7, BRASS);
			g.fill(c[0] + 3, c[1] + 3, c[0] + 4, c[1] + 4, GOLD_DARK);
		}
		drawSearch(g);
		drawCompartments(g, mx, my);
		drawPad(g);
		drawShapes(g, mx, my);
		drawSizes(g, mx, my);
		// this choice, read back in words, fitted to the band
		String name = Rocks.stoneBlock(stone).getName().getString() + "  ·  "
				+ Component.translatable("item.natureworkshop.rockwork.shape." + RockShapes.NAMES[shape]).getString()
				+ "  ·  " + Component.translatable("screen.natureworkshop.rockwork.size." + SIZE_NAMES[sizeIndex()]).getString();
		// The caption is scaled down to fit 228 pixels, but never below 0.66, and anything still
		// too wide is cut at room / k. For example, a 300-pixel caption gets k = 0.76 and fits
		// whole; a 400-pixel caption gets k = 0.66 and is cut to 345 unscaled pixels.
		int room = 228, wide = font.width(name);
		float k = wide <= room ? 1F : Math.max(0.66F, room / (float) wide);
		g.pose().pushPose();
		// Lifting by 4k keeps the scaled line centred near y = 176 at any scale.
		g.pose().translate(12F, 176 - 4 * k, 0F);
		g.pose().scale(k, k, 1F);
		text(g, font.plainSubstrByWidth(name, (int) (room / k)), 0, 0, 0xFFF0E6D2);
		g.pose().popPose();

		// The same fixed box is used by clicked(), so the drawn button and its hit area always
		// agree.
		int[] b = doneBox();
		boolean hot = in(mx, my, b[0], b[1], b[2], b[3]);
		g.fill(b[0], b[1], b[2], b[3], GOLD_DARK);
		g.fill(b[0] + 1, b[1] + 1, b[2] - 1, b[3] - 1, hot ? GOLD : BRASS);
		g.fill(b[0] + 1, b[1] + 1, b[2] - 1, b[1] + 2, 0xFFF8DC8C);
		String done = Component.translatable("gui.done").getString();
		g.drawString(font, done, (b[0] + b[2] - font.width(done)) / 2, (b[1] + b[3]) / 2 - 4, INK, false);
	}

	private int[] doneBox() { return new int[] { 246, 168, 294, 183 }; }

	private void drawSearch(Gfx g) {
		g.fill(SX0, SY0, SX1, SY1, GOLD);
		g.fill(SX0 + 1, SY0 + 1, SX1, SY1, BRASS);
		g.fill(SX0 + 1, SY1 - 1, SX1, SY1, GOLD_DARK);
		g.fill(SX0 + 3, SY0 + 3, SX1 - 3, SY1 - 3, PAPER);
		for (int a = 0; a < 360; a += 30) // a little glass
			g.fill((int) Math.round(SX0 + 9 + 2.6 * Math.cos(Math.toRadians(a))),
					(int) Math.round(SY0 + 6.5 + 2.6 * Math.sin(Math.toRadians(a))),
					(int) Math.round(SX0 + 10 + 2.6 * Math.cos(Math.toRadians(a))),
					(int) Math.round(SY0 + 7.5 + 2.6 * Math.sin(Math.toRadians(a))), INK);
		g.fill(SX0 + 11, SY0 + 9, SX0 + 13, SY0 + 11, INK);
		// This local shadows the field of the same name. The placeholder shows only when the
		// search is empty and not focused. While typing, the caret shows whenever (age / 6) is
		// even, so it blinks in six-count spans.
		String shown = search.isEmpty() && !typing
				? Component.translatable("screen.natureworkshop.rockwork.search").getString()
				: search + (typing && (age / 6) % 2 == 0 ? "|" : "");
		// Cutting to 128 pixels keeps the start of a long query, so its latest characters can be
		// hidden.
		text(g, font.plainSubstrByWidth(shown, 128), SX0 + 16, SY0 + 5, search.isEmpty() && !typing ? 0xFF8A7A5A : INK);
	}

	private void drawCompartments(Gfx g, int mx, int my) {
		for (int r = 0; r < ROWS; r++) {
			for (int c = 0; c < COLS; c++) {
				int x0 = GX0 + c * CELL, y0 = GY0 + r * CELL;
				g.fill(x0, y0, x0 + CELL, y0 + CELL, 0xFF140C06);
				g.fill(x0 + 1, y0 + 1, x0 + CELL - 1, y0 + CELL - 1, 0xFF3A2A1C);
				// The grid window starts at row scroll. For example, scroll 2, row 1, column 3
				// shows shown.get(18).
				int i = (scroll + r) * COLS + c;
				// Cells past the end of the list still get their dark frame, but stay empty.
				if (i >= shown.size()) continue;
				String id = shown.get(i);
				boolean chosen = id.equals(stone);
				boolean hot = in(mx, my, x0, y0, x0 + CELL, y0 + CELL);
				swatch(g, id, x0 + 3, y0 + 3, x0 + CELL - 3, y0 + CELL - 3);
				if (hot && !chosen) g.fill(x0 + 3, y0 + 3, x0 + CELL - 3, y0 + CELL - 3, 0x30FFFFFF);
				if (chosen) { // gold frame around the chosen stone
					g.fill(x0 + 1, y0 + 1, x0 + CELL - 1, y0 + 2, GOLD);
					g.fill(x0 + 1, y0 + CELL - 2, x0 + CELL - 1, y0 + CELL - 1, GOLD);
					g.fill(x0 + 1, y0 + 1, x0 + 2, y0 + CELL - 1, GOLD);
					g.fill(x0 + CELL - 2, y0 + 1, x0 + CELL - 1, y0 + CELL - 1, GOLD);
				}
			}
		}
		if (shown.isEmpty())
			wrapped(g, Component.translatable("screen.natureworkshop.rockwork.nothing"), 85, 70, 130, 0xFFE8D6B0);
		// the scrollbar
		int max = maxScroll();
		g.fill(GX1 + 3, GY0, GX1 + 6, GY1, 0xFF1A1008);
		// The knob height is 120 × 4 / max(4, 4 + max), at least 10. For example, max 1 gives 96,
		// max 20 gives 20, and max 50 gives 8, which is raised to 10.
		int knob = Math.max(10, (ROWS * CELL) * ROWS / Math.max(4, ROWS + max));
		// The knob travels from GY0 down to GY1 − knob in proportion to scroll / max; with nothing
		// to scroll it stays at the top.
		int ky = GY0 + (max == 0 ? 0 : (GY1 - GY0 - knob) * scroll / max);
		g.fill(GX1 + 3, ky, GX1 + 6, ky + knob, GOLD);
	}

	private void drawPad(Gfx g) {
		g.fill(PX0 - 1, PY0 - 1, PX1 + 1, PY1 + 1, 0xFF140C06);
		GuiArt.tile(g, GuiArt.sprite("minecraft:block/red_wool"), PX0, PY0, PX1, PY1, 1, 0xFFB4B4B4);
		// A negative zoom selects fit mode: min(118, 94) × 0.62 ≈ 58.3 pixels of footprint on the
		// pad.
		rock(g, stone, shape, size, -Math.min(PX1 - PX0, PY1 - PY0) * 0.62F, (PX0 + PX1) / 2F, (PY0 + PY1) / 2F);
	}

	/** The stone's north face, tinted like the block. */
	private void swatch(Gfx g, String id, int x0, int y0, int x1, int y1) {
		BlockState state = Rocks.stoneBlock(id).defaultBlockState();
		Minecraft mc = Minecraft.getInstance();
		BlockStateModel model = BlockDraw.model(state);
		// The fixed seed makes blocks with random model variants pick the same face every frame.
		List<BakedQuad> stack = BlockDraw.quads(model, Direction.NORTH, RandomSource.create(0));
		TextureAtlasSprite face;
		int tint = -1;
		if (!stack.isEmpty()) {
			face = stack.get(0).materialInfo().sprite();
			if (stack.get(0).materialInfo().tintIndex() >= 0) tint = stack.get(0).materialInfo().tintIndex();
		} else face = sprite(id);
		int colour = tint < 0 ? 0xFFFFFF : BlockDraw.tint(state, null, null, tint) & 0xFFFFFF;
		g.setColor((colour >> 16 & 255) / 255F, (colour >> 8 & 255) / 255F, (colour & 255) / 255F, 1F);
		g.blit(x0, y0, 0, x1 - x0, y1 - y0, face);
		g.setColor(1F, 1F, 1F, 1F);
	}

	/**
	 * Shape slots are 18 pixels wide on a 19-pixel pitch, and size slots 21 wide on 23, leaving a
	 * one-pixel gap in the first row and a two-pixel gap in the second. For example, shape slot 2
	 * spans x 214–232.
	 */
	private int[] shapeBox(int i) { return new int[] { PX0 + i * 19, 110, PX0 + i * 19 + 18, 130 }; }
	private int[] sizeBox(int i) { return new int[] { PX0 + i * 23, 134, PX0 + i * 23 + 21, 158 }; }

	private void drawShapes(Gfx g, int mx, int my) {
		for (int i = 0; i < RockShapes.NAMES.length; i++) {
			int[] b = shapeBox(i);
			slot(g, b, i == shape, in(mx, my, b[0], b[1], b[2], b[3]));
			// Every shape preview uses size 10 at the same fixed scale, so only the shape differs
			// between slots.
			rock(g, stone, i, 10, 1.1F, (b[0] + b[2]) / 2F, (b[1] + b[3]) / 2F);
		}
	}

	private void drawSizes(Gfx g, int mx, int my) {
		int idx = sizeIndex();
		for (int i = 0; i < RockShapes.SIZES.length; i++) {
			int[] b = sizeBox(i);
			slot(g, b, i == idx, in(mx, my, b[0], b[1], b[2], b[3]));
			// The fixed zoom here means larger size steps draw as larger rocks.
			rock(g, stone, shape, RockShapes.SIZES[i], 0.9F, (b[0] + b[2]) / 2F, (b[1] + b[3]) / 2F);
		}
	}

	private void slot(Gfx g, int[] b, boolean chosen, boolean hot) {
		g.fill(b[0], b[1], b[2], b[3], chosen ? GOLD : 0xFF140C06);
		g.fill(b[0] + 1, b[1] + 1, b[2] - 1, b[3] - 1, hot ? 0xFF5A4028 : 0xFF46321E);
		g.fill(b[0] + 1, b[1] + 1, b[2] - 1, b[1] + 2, 0xFF6E5236);
	}

	/**
	 * Draws a rock preview centred on (cx, cy), built from the same
	 * shapes and quads as the placed rock. A positive zoom is a fixed
	 * scale, so bigger rocks come out bigger; a negative zoom fits the
	 * rock's footprint to about that many pixels.
	 */
	private void rock(Gfx g, String stone, int shape, int size, float zoom, float cx, float cy) {
		RockShapes.Rock rock = new RockShapes.Rock(8, 0, 8, size, 0, shape, stone);
		float x0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y0 = Float.MAX_VALUE, y1 = -Float.MAX_VALUE,
				z0 = Float.MAX_VALUE, z1 = -Float.MAX_VALUE;
		for (float[][] box : RockShapes.boxes(rock)) for (float[] p : box) {
			x0 = Math.min(x0, p[0]); x1 = Math.max(x1, p[0]);
			y0 = Math.min(y0, p[1]); y1 = Math.max(y1, p[1]);
			z0 = Math.min(z0, p[2]); z1 = Math.max(z1, p[2]);
		}
		// With no boxes the bounds stay inverted, and nothing is drawn.
		if (x1 < x0) return;
		// In fixed mode, k is zoom × 16 pixels per block. In fit mode, zoom × 16 is divided by
		// 0.72 of the x plus z span, at least 2. For example, the pad with an 8 by 8 footprint
		// gets 58.3 × 16 / 11.52 ≈ 81 pixels per block.
		float k = zoom > 0F ? zoom * 16F : -zoom * 16F / Math.max(2F, (x1 - x0 + z1 - z0) * 0.72F);
		float mx = (x0 + x1) / 32F, my = (y0 + y1) / 32F, mz = (z0 + z1) / 32F;
		float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
		// Half the bounding-box diagonal, in pixels, bounds the rock at any rotation; two pixels
		// are added as margin for the square area handed to TankPreview.
		int half = (int) Math.ceil((float) Math.sqrt(dx * dx + dy * dy + dz * dz) / 32F * k) + 2;
		int bx = Math.round(cx), by = Math.round(cy);
		TankPreview.submit(g, bx - half, by - half, bx + half, by + half, (pose, buffers) -> {
			pose.translate(cx - bx, cy - by, 0F);
			// Y is negated because screen y grows downward while model y grows upward.
			pose.scale(k, -k, k);
			pose.mulPose(Axis.XP.rotationDegrees(30F));
			pose.mulPose(Axis.YP.rotationDegrees(225F));
			// This is applied to the vertices before the rotations above, so the rock turns about
			// its own centre.
			pose.translate(-mx, -my, -mz);
			VertexConsumer out = buffers.getBuffer(Sheets.cutoutBlockItemSheet());
			// The quads are drawn fully lit in white with no overlay, so the preview ignores world
			// light.
			for (BakedQuad quad : RockModel.quads(List.of(rock)))
				out.putBakedQuad(pose.last(), quad, Quads.instance(1F, 1F, 1F, 1F, 0xF000F0, OverlayTexture.NO_OVERLAY));
		});
	}

	/** The size step nearest the current size. */
	private int sizeIndex() {
		int best = 0;
		for (int i = 0; i < RockShapes.SIZES.length; i++)
			if (Math.abs(RockShapes.SIZES[i] - size) < Math.abs(RockShapes.SIZES[best] - size)) best = i;
		return best;
	}

	@Override
	protected boolean clicked(double mx, double my, int button) {
		// Every click refocuses: a click on the search box starts typing, and any other click ends
		// it.
		typing = in(mx, my, SX0, SY0, SX1, SY1);
		if (typing) return true;
		if (in(mx, my, GX0, GY0, GX1, GY1)) {
			int i = (scroll + (int) (my - GY0) / CELL) * COLS + (int) (mx - GX0) / CELL;
			// A click on an empty cell changes nothing, but the click is still consumed.
			if (i < shown.size()) {
				stone = shown.get(i);
				click();
			}
			return true;
		}
		for (int i = 0; i < RockShapes.NAMES.length; i++) {
			int[] b = shapeBox(i);
			if (in(mx, my, b[0], b[1], b[2], b[3])) {
				shape = i;
				click();
				return true;
			}
		}
		for (int i = 0; i < RockShapes.SIZES.length; i++) {
			int[] b = sizeBox(i);
			if (in(mx, my, b[0], b[1], b[2], b[3])) {
				size = RockShapes.SIZES[i];
				click();
				return true;
			}
		}
		int[] d = doneBox();
		if (in(mx, my, d[0], d[1], d[2], d[3])) {
			// Closing runs removed(), which is where the design is sent.
			onClose();
			return true;
		}
		return false;
	}

	private void click() {
		Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.STONE_HIT, 1.2F, 0.5F));
	}

	@Override
	public boolean mouseScrolled(double sx, double sy, double dx, double dy) {
		double mx = bx(sx), my = by(sy);
		if (in(mx, my, PX0, PY0, PX1, PY1)) {
			// over the pad, the wheel picks the size
			int i = net.minecraft.util.Mth.clamp(sizeIndex() + (dy > 0 ? 1 : -1), 0, RockShapes.SIZES.length - 1);
			size = RockShapes.SIZES[i];
			return true;
		}
		// Anywhere outside the pad, the wheel scrolls the grid, even when the pointer is not over
		// it. Wheel up lowers scroll.
		scroll = Mth.clamp(scroll - (int) Math.signum(dy), 0, maxScroll());
		return true;
	}

	@Override
	public boolean charTyped(CharacterEvent event) {
		char c = (char) event.codepoint();
		// Control characters are rejected, and the query is capped at 32 characters. Any printable
		// key starts typing without a click, and scroll resets so the new matches start at the
		// top.
		if (c >= 32 && search.length() < 32) {
			typing = true;
			search = search + c;
			scroll = 0;
			refresh();
			return true;
		}
		return super.charTyped(event);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		int key = event.key(), scan = event.scancode(), mods = event.modifiers();
		// With an empty search, Backspace falls through to the default handling.
		if (key == GLFW.GLFW_KEY_BACKSPACE && !search.isEmpty()) {
			search = search.substring(0, search.length() - 1);
			refresh();
			return true;
		}
		if (key == GLFW.GLFW_KEY_ESCAPE && !search.isEmpty()) { // the search goes before the screen does
			search = "";
			typing = false;
			refresh();
			return true;
		}
		return super.keyPressed(event);
	}

	/** Sends the chosen design to the server when the screen closes. */
	@Override
	public void removed() {
		// This runs on every removal, whether through Done or Escape, so the last design is always
		// sent. "Kind" tags the message, and the three values go exactly as held.
		super.removed();
		CompoundTag data = new CompoundTag();
		data.putString("Kind", "rock_tray");
		data.putBoolean("Main", main);
		data.putString("Stone", stone);
		data.putInt("Size", size);
		data.putInt("Shape", shape);
		KeeperClient.send(data);
	}

	// ---------- the debug hooks ----------

	public void debugSet(String stone, int size, int shape) {
		// The id passes through Rocks.stone, unlike grid clicks, which store listed ids directly.
		// Neither size nor shape is checked against its table here.
		this.stone = Rocks.stone(stone);
		this.size = size;
		this.shape = shape;
	}

	public void debugSearch(String text) {
		search = text;
		// Typing is set from the text, so an empty text also drops the search focus.
		typing = !text.isEmpty();
		scroll = 0;
		refresh();
	}

	public void debugDone() { onClose(); }
}
