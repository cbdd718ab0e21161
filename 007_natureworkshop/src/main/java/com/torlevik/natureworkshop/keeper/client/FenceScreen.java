package com.torlevik.natureworkshop.keeper.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.torlevik.natureworkshop.NatureWorkshop;
import com.torlevik.natureworkshop.keeper.Enclosures;
import com.torlevik.terrariums.client.render.BlockDraw;
import com.torlevik.terrariums.client.screen.FittedScreen;
import com.torlevik.terrariums.client.screen.Gfx;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.data.AtlasIds;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

/** The invisible fence screen: a map of the surroundings to paint and erase areas on,
 *  with the list of areas, their tied animals and the tool buttons beside it. */
public class FenceScreen extends FittedScreen {

	private record Animal(int id, String name, long at) {}
	private record Area(int id, int number, String name, Long2IntOpenHashMap ground, List<Animal> tied, int loose) {}

	private static final int W = 380;
	private static final int H = 272;
	private static final Identifier BOX = NatureWorkshop.id("textures/gui/fence_box.png");
	private static final int SCAN = 128; // blocks across the scanned map, centred on the player
	private static final int TEX = 128;
	private static final int MAP = 208;  // screen pixels across the finder
	private static final int MX0 = 18, MY0 = 32; // world drawing surface
	private static final int MX1 = MX0 + MAP, MY1 = MY0 + MAP;
	private static final int[] ZOOMS = {24, 32, 48, 64, 96, 128}; // blocks shown, the last = the whole scan
	private static final int RX0 = 242, RX1 = 366;
	private static final int PRINT = -1643812, LCD = -6902668, LCD_INK = -14800362, LCD_DIM = -11114434;
	private static final int RUBBER = -12827590, RED_RUBBER = -6669776, GREEN_RUBBER = -12678586;
	// Area colours, indexed by the area's number.
	private static final int[] TINTS = {-1531076, -10832688, -7617718, -2069876, -5207328, -11612752, -995248, -3114422};

	/**
	 * The id is unique per screen object, so two screens never share the texture. removed()
	 * releases it.
	 */
	private final Identifier mapId = NatureWorkshop.id("fence_map/"
			+ Integer.toHexString(System.identityHashCode(this)));
	private final DynamicTexture map;
	private final int cx, cz; // the scan's centre
	private List<Area> areas = new ArrayList<>();
	private final Int2IntOpenHashMap tiedTo = new Int2IntOpenHashMap(); // id -> area index
	private int brush;
	private int mode; // 0 paint, 1 erase
	private int selected = -1;
	private int listScroll;
	private int zoom = 3, vx, vz; // starts at 64 blocks across
	private boolean panning;
	private double panX, panY; // last panned-to point, in screen space
	private final LongLinkedOpenHashSet stroke = new LongLinkedOpenHashSet(); // columns of the drag not yet sent
	private boolean stroking;
	private @Nullable String naming;
	private @Nullable Mob pointed; // the animal under the cursor

	public FenceScreen(CompoundTag data) {
		super(Component.translatable("item.natureworkshop.invisible_fence"), W, H, "invisible_fence");
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
		this.cx = mc.player == null ? 0 : mc.player.getBlockX();
		this.cz = mc.player == null ? 0 : mc.player.getBlockZ();
		this.vx = cx;
		this.vz = cz;
		this.map = new DynamicTexture(() -> "natureworkshop", new NativeImage(TEX, TEX, true));
		mc.getTextureManager().register(mapId, map);
		tiedTo.defaultReturnValue(-1);
		drawMap();
		read(data);
	}

	/** Adopts a snapshot of the settings and the areas, keeping the selection where it can. */
	void read(CompoundTag data) {
		// The selection is remembered by area id, not index, because the new list is re-sorted by
		// number and a row can move.
		int was = selectedId();
		brush = data.getIntOr("Brush", 0);
		mode = data.getIntOr("Mode", 0);
		List<Area> out = new ArrayList<>();
		var list = data.getListOrEmpty("All");
		for (int i = 0; i < list.size(); i++) {
			var a = list.getCompoundOrEmpty(i);
			List<Animal> tied = new ArrayList<>();
			var t = a.getListOrEmpty("Tied");
			for (int j = 0; j < t.size(); j++)
				tied.add(new Animal(t.getCompoundOrEmpty(j).getIntOr("Id", 0),
						t.getCompoundOrEmpty(j).getStringOr("Name", ""), t.getCompoundOrEmpty(j).getLongOr("At", 0)));
			// The number is at least 1, and it picks the tint and the default label.
			out.add(new Area(a.getIntOr("Id", 0), Math.max(1, a.getIntOr("Number", 0)), a.getStringOr("Name", ""),
					Enclosures.Enclosure.load(a).ground(), tied, a.getIntOr("Loose", 0)));
		}
		out.sort((p, q) -> java.lang.Integer.compare(p.number(), q.number()));
		areas = out;
		tiedTo.clear();
		// tiedTo holds indices into the sorted list, so it is rebuilt after the sort and after
		// every snapshot. drawMobs indexes areas with these values. An animal listed under two
		// areas keeps the later one.
		for (int i = 0; i < out.size(); i++) for (Animal a : out.get(i).tied()) tiedTo.put(a.id(), i);
		selected = -1;
		for (int i = 0; i < out.size(); i++) if (out.get(i).id() == was) selected = i;
		// When the old area is gone, the first area is selected, or none if the list is empty.
		if (selected < 0 && !out.isEmpty()) selected = 0;
		FenceView.enclosures(data);
	}

	private int selectedId() { return selected >= 0 && selected < areas.size() ? areas.get(selected).id() : -1; }

	// --- the map -------------------------------------------------------------------

	/** Paint the one fixed SCAN×SCAN image from the player's surroundings, once.
	 *  Pan and zoom then only show parts of this image; the level is not read again. */
	private void drawMap() {
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
		var image = map.getPixels();
		if (mc.level == null || mc.player == null || image == null) return;
		int near = mc.player.getBlockY();
		int x0 = cx - SCAN / 2, z0 = cz - SCAN / 2;
		// Arrays are SCAN + 1 wide with every index shifted by one, so index 0 holds the extra row
		// and column at -1 that the edge pixels read their slope from.
		int[][] height = new int[SCAN + 1][SCAN + 1];
		int[][] water = new int[SCAN + 1][SCAN + 1];
		net.minecraft.world.level.block.state.BlockState[][] top
				= new net.minecraft.world.level.block.state.BlockState[SCAN + 1][SCAN + 1];
		net.minecraft.core.BlockPos.MutableBlockPos at = new net.minecraft.core.BlockPos.MutableBlockPos();
		// One extra block before the image's edge, so every slope has a neighbour to read.
		for (int i = -1; i < SCAN; i++) for (int j = -1; j < SCAN; j++) {
			int x = x0 + i, z = z0 + j, depth = 0;
			net.minecraft.world.level.block.state.BlockState found = null;
			int h = near - 48;
			for (int y = near + 16; y > near - 48; y--) {
				net.minecraft.world.level.block.state.BlockState state = mc.level.getBlockState(at.set(x, y, z));
				// Water is counted as depth above the bed.
				if (state.getFluidState().is(net.minecraft.tags.FluidTags.WATER) && (state.isAir()
						|| state.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock)) {
					if (++depth > 16) break; // too deep to find the bed
					continue;
				}
				if (state.isAir() || state.getMapColor(mc.level, at) == net.minecraft.world.level.material.MapColor.NONE)
					continue;
				found = state;
				h = y;
				break;
			}
			// The stored height is the water's surface, bed plus depth, so the second pass
			// recovers the bed as height minus depth and compares beds with beds under water. A
			// column that ran past 16 water blocks keeps near - 48 with depth 17.
			height[i + 1][j + 1] = found == null ? near - 48 : h + depth;
			top[i + 1][j + 1] = found;
			water[i + 1][j + 1] = depth;
		}
		// A fixed seed picks the same model variant per state every time, so the map's colours do
		// not change between openings.
		var random = net.minecraft.util.RandomSource.create(0L);
		for (int i = 0; i < SCAN; i++) for (int j = 0; j < SCAN; j++) {
			var state = top[i + 1][j + 1];
			int h = height[i + 1][j + 1];
			int depth = water[i + 1][j + 1];
			at.set(x0 + i, h - depth, z0 + j);
			int rgb = state == null ? 0x141414 : colour(state, at, random);
			float light;
			if (depth > 0) { // The bed shows through, darkening with depth.
				int bed = h - depth;
				// Slope compares this column with its north and west neighbours, so ground rising
				// toward the north-west reads darker and ground falling away from it reads
				// lighter. Index i or j is one block back, because of the +1 offset.
				int slope = 2 * bed - (height[i + 1][j] - water[i + 1][j]) - (height[i][j + 1] - water[i][j + 1]);
				// The water share grows by 0.05 per block from 0.62 and stops at 0.94. Depth 1
				// gives 0.67, depth 6 gives 0.92, and depth 7 or more gives 0.94.
				rgb = mix(rgb, waterColour(at), Math.min(0.94F, 0.62F + depth * 0.05F));
				light = 1F + net.minecraft.util.Mth.clamp(slope, -5, 5) * 0.025F - Math.min(depth, 10) * 0.03F;
			} else {
				// Example: h = 70, north 68, west 69 gives slope 3 and light 1 + 3 * 0.065 =
				// 1.195. The clamp to ±5 caps light at 0.675..1.325.
				int slope = 2 * h - height[i + 1][j] - height[i][j + 1];
				light = 1F + net.minecraft.util.Mth.clamp(slope, -5, 5) * 0.065F;
			}
			light *= 1F + net.minecraft.util.Mth.clamp(h - near, -24, 16) * 0.005F; // hills catch the light
			image.setPixelABGR(i, j, abgr(shade(rgb, light)));
		}
		map.upload();
	}

	private final java.util.Map<net.minecraft.world.level.block.state.BlockState, Integer>
			average = new java.util.HashMap<>();
	private final java.util.Map<net.minecraft.world.level.block.state.BlockState, Integer>
			tintIndex = new java.util.HashMap<>();

	/** A block seen from above: the average colour of its top face, cached per state,
	 *  times its tint at that spot. */
	private int colour(net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.BlockPos pos,
			net.minecraft.util.RandomSource random) {
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
		// tintIndex is filled inside this same computation, so every state with a cached average
		// also has a tint entry. A negative tint index is stored as -1.
		int avg = average.computeIfAbsent(state, s -> {
			net.minecraft.client.renderer.block.dispatch.BlockStateModel model = BlockDraw.model(s);
			var quads = BlockDraw.quads(model, net.minecraft.core.Direction.UP, random); // the top face
			if (!quads.isEmpty()) {
				tintIndex.put(s, quads.get(0).materialInfo().tintIndex() >= 0 ? quads.get(0).materialInfo().tintIndex() : -1);
				return averageOf(quads.get(0).materialInfo().sprite());
			}
			// No top face of its own: tint from any quad, colour from the particle sprite.
			var any = BlockDraw.quads(model, null, random);
			tintIndex.put(s, !any.isEmpty() && any.get(0).materialInfo().tintIndex() >= 0
					? any.get(0).materialInfo().tintIndex() : -1);
			return averageOf(model.particleMaterial().sprite());
		});
		int tint = tintIndex.getOrDefault(state, -1);
		// With no tint the colour is white, and times() leaves the average as it is.
		int colour = tint < 0 ? 0xFFFFFF : (BlockDraw.tint(state, mc.level, pos, tint) & 0xFFFFFF);
		return times(avg & 0xFFFFFF, colour);
	}

	/** The biome's water colour at a block, a little darkened. */
	private int waterColour(net.minecraft.core.BlockPos pos) {
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
		return shade(net.minecraft.client.renderer.BiomeColors.getAverageWaterColor(mc.level, pos) & 0xFFFFFF, 0.9F);
	}

	/** An egg's own art: its average colour as the shell, and the average of the pixels
	 *  far from that as the spots. Null when the item has no sprite. */
	private static int @Nullable [] eggPicture(net.minecraft.world.item.SpawnEggItem egg) {
		try {
			net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(egg);
			net.minecraft.client.renderer.texture.TextureAtlas atlas = net.minecraft.client.Minecraft.getInstance()
					.getAtlasManager().getAtlasOrThrow(AtlasIds.ITEMS);
			net.minecraft.client.renderer.texture.TextureAtlasSprite sprite
					= atlas.getSprite(net.minecraft.resources.Identifier.fromNamespaceAndPath(id.getNamespace(), "item/" + id.getPath()));
			if (sprite == null || sprite.contents().name().getPath().equals("missingno")) return null; // No sprite for it
			int ground = averageOf(sprite);
			com.mojang.blaze3d.platform.NativeImage img = sprite.contents().getOriginalImage();
			int w = sprite.contents().width();
			int h = Math.min(sprite.contents().height(), w); // the first frame, if the sprite is a strip
			long r = 0, g = 0, b = 0, n = 0;
			for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
				int c = img.getPixel(x, y);
				if (c >>> 24 < 128) continue; // Transparent backing, and anti-aliasing
				// Distance from the shell colour is the sum of the three channel differences, and
				// 90 or more counts as a spot. Example: shell (200,180,100) against pixel
				// (90,60,40) gives 110 + 120 + 60 = 290.
				int d = Math.abs((c >> 16 & 0xFF) - (ground >> 16 & 0xFF))
						+ Math.abs((c >> 8 & 0xFF) - (ground >> 8 & 0xFF))
						+ Math.abs((c & 0xFF) - (ground & 0xFF));
				if (d < 90) continue; // The shell
				r += c >> 16 & 0xFF;
				g += c >> 8 & 0xFF;
				b += c & 0xFF;
				n++;
			}
			// With no pixel far enough from the shell, the spots take the shell colour.
			int spots = n == 0 ? ground : 0xFF000000 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
			return new int[]{ground, spots};
		} catch (RuntimeException gone) {
			return null;
		}
	}

	private static int averageOf(net.minecraft.client.renderer.texture.TextureAtlasSprite sprite) {
		try {
			com.mojang.blaze3d.platform.NativeImage img = sprite.contents().getOriginalImage();
			int w = sprite.contents().width();
			int h = Math.min(sprite.contents().height(), w); // The first frame of an animated sprite
			long r = 0, g = 0, b = 0, n = 0;
			for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
				int c = img.getPixel(x, y);
				if (c >>> 24 < 128) continue; // cutout leaves and the like carry no colour worth having
				r += c >> 16 & 0xFF;
				g += c >> 8 & 0xFF;
				b += c & 0xFF;
				n++;
			}
			// No pixel at half alpha or more leaves grey, the same grey as a failed read.
			if (n == 0) return 0xFF606060;
			return 0xFF000000 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
		} catch (RuntimeException gone) {
			return 0xFF606060;
		}
	}

	private static int fromAbgr(int c) {
		return c & 0xFF00FF00 | (c & 0xFF) << 16 | c >> 16 & 0xFF;
	}

	/** RGB to an opaque ABGR pixel, the order the map image is written in. */
	private static int abgr(int rgb) {
		// Swaps the red and blue bytes, keeps green and forces alpha opaque. Example: 0x112233
		// becomes 0xFF332211.
		return 0xFF000000 | (rgb & 0xFF) << 16 | rgb & 0xFF00 | rgb >> 16 & 0xFF;
	}

	/**
	 * Each channel is multiplied and divided by 255, so 0xFF is the identity. Example: 0x808080
	 * times 0x00FF00 gives 0x008000.
	 */
	private static int times(int a, int b) {
		int r = ((a >> 16 & 0xFF) * (b >> 16 & 0xFF)) / 0xFF;
		int g = ((a >> 8 & 0xFF) * (b >> 8 & 0xFF)) / 0xFF;
		int bl = ((a & 0xFF) * (b & 0xFF)) / 0xFF;
		return r << 16 | g << 8 | bl;
	}

	/**
	 * k = 0 gives a, k = 1 gives b, and anything between is a straight per-channel blend.
	 */
	private static int mix(int a, int b, float k) {
		int r = Math.round((a >> 16 & 0xFF) * (1 - k) + (b >> 16 & 0xFF) * k);
		int g = Math.round((a >> 8 & 0xFF) * (1 - k) + (b >> 8 & 0xFF) * k);
		int bl = Math.round((a & 0xFF) * (1 - k) + (b & 0xFF) * k);
		return r << 16 | g << 8 | bl;
	}

	/**
	 * Each channel is capped at 255, so k above 1 brightens without spilling into the next
	 * channel. Example: 0xC08040 * 1.5 gives 0xFFC060.
	 */
	private static int shade(int rgb, float k) {
		return Math.min(0xFF, Math.round((rgb >> 16 & 0xFF) * k)) << 16
				| Math.min(0xFF, Math.round((rgb >> 8 & 0xFF) * k)) << 8
				| Math.min(0xFF, Math.round((rgb & 0xFF) * k));
	}

	private static int lit(int argb, float k) { return 0xFF000000 | shade(argb & 0xFFFFFF, k); }

	private int span() { return ZOOMS[zoom]; }

	/**
	 * 208 pixels over the span: 8.67 at 24 blocks, 3.25 at 64 and 1.625 at 128.
	 */
	private float ppb() { return MAP / (float) span(); }

	private int viewX0() { return vx - span() / 2; }

	private int viewZ0() { return vz - span() / 2; }

	private void clampView() {
		int half = span() / 2;
		// Keeps the view inside the scanned image. At 128 blocks the centre is pinned to the
		// scan's centre, and at 64 it can move 32 blocks either way.
		vx = net.minecraft.util.Mth.clamp(vx, cx - SCAN / 2 + half, cx + SCAN / 2 - half);
		vz = net.minecraft.util.Mth.clamp(vz, cz - SCAN / 2 + half, cz + SCAN / 2 - half);
	}

	/**
	 * Rounding from the view's origin makes sx(x + 1) the exact start of the next block, so filled
	 * blocks meet without gaps or overlaps.
	 */
	private int sx(int x) { return MX0 + Math.round((x - viewX0()) * ppb()); }

	private int sz(int z) { return MY0 + Math.round((z - viewZ0()) * ppb()); }

	/**
	 * floor, not a cast, so points left of or above a block boundary fall into the previous block
	 * even for negative offsets.
	 */
	private int blockX(double mx) { return viewX0() + net.minecraft.util.Mth.floor((mx - MX0) / ppb()); }

	private int blockZ(double my) { return viewZ0() + net.minecraft.util.Mth.floor((my - MY0) / ppb()); }

	/** Whether a block is inside the current view. */
	private boolean onMap(int x, int z) {
		// Half-open on the far side: viewX0() + span() is the first block outside.
		return x >= viewX0() && z >= viewZ0() && x < viewX0() + span() && z < viewZ0() + span();
	}

	@Override
	public void removed() {
		super.removed();
		net.minecraft.client.Minecraft.getInstance().getTextureManager().release(mapId);
	}

	@Override protected int gripLight() { return -2959666; }
	@Override protected int gripDark() { return -14276570; }

	@Override
	protected void draw(Gfx gfx, int mx, int my, float partialTick) {
		rounded(gfx, 4, 5, W + 4, H + 5, 9, 0x60000000); // The box's drop shadow
		gfx.blit(BOX, 0, 0, W, H, 0, 0, W, H, W, H);
		text(gfx, Component.translatable("item.natureworkshop.invisible_fence").getString().toUpperCase(Locale.ROOT),
				26, 11, PRINT);
		drawPower(gfx);
		// drawPlan must run before drawReadout, because drawMobs inside it sets pointed for this
		// frame. That value is what the readout names and what hides the brush ring.
		drawPlan(gfx, mx, my);
		drawReadout(gfx, mx, my);
		drawTools(gfx, mx, my);
		drawAreas(gfx, mx, my);
		drawAnimals(gfx, mx, my);
		int[] b = doneBox();
		rubber(gfx, b, GREEN_RUBBER, Component.translatable("gui.done").getString(), in(mx, my, b[0], b[1], b[2], b[3]), false, -1);
		for (int z = 0; z < 2; z++) { // [ - ] [ + ] above the plan's top right
			b = zoomBox(z);
			rubber(gfx, b, RUBBER, z == 0 ? "-" : "+", in(mx, my, b[0], b[1], b[2], b[3]), false, -1);
		}
	}

	private static final int LIST_Y0 = 82, ROW = 12, LIST_ROWS = 5;
	private static final int TY0 = 198, ANIMALS_Y1 = 238, AROW = 10;

	private int[] doneBox() { return new int[]{RX1 - 60, ANIMALS_Y1 + 8, RX1, ANIMALS_Y1 + 24}; }

	private int[] zoomBox(int i) { return new int[]{MX1 - 30 + i * 16, 9, MX1 - 16 + i * 16, 22}; }

	// --- the plastic ------------------------------------------------------------------

	/** The power light on the frame: a soft glow, the lens and a glint, with its label. */
	private void drawPower(Gfx gfx) {
		disc(gfx, 345, 15, 6, 676396896);
		disc(gfx, 345, 15, 4, 1079050080);
		disc(gfx, 345, 15, 3, -13053872);
		disc(gfx, 345, 15, 2, -9375616);
		gfx.fill(344, 13, 346, 15, -2424864);
		String power = Component.translatable("screen.natureworkshop.fence.power").getString().toUpperCase(Locale.ROOT);
		small(gfx, power, 336 - (int) (font.width(power) * 0.75F), 13, PRINT, 60);
	}

	private static void disc(Gfx gfx, int cx, int cy, int r, int colour) {
		for (int dy = -r; dy <= r; dy++) {
			// The extra r * 0.6 rounds out the outline. For r = 4, the middle row is 9 pixels wide
			// and the end rows 3 wide instead of 1. r = 0 draws one pixel.
			int w = (int) Math.floor(Math.sqrt(r * r + r * 0.6 - dy * dy)); // widened a touch, like plastic
			gfx.fill(cx - w, cy + dy, cx + w + 1, cy + dy + 1, colour);
		}
	}

	/** A rubber button: darker while down, lighter while hot. {@code led} below 0 draws no
	 *  LED, 0 an unlit one, above 0 a lit one. */
	private void rubber(Gfx gfx, int[] b, int colour, String label, boolean hot, boolean down, int led) {
		int x0 = b[0], y0 = b[1], x1 = b[2], y1 = b[3];
		int body = down ? lit(colour, 0.78F) : hot ? lit(colour, 1.18F) : colour;
		rounded(gfx, x0, y0, x1, y1, 2, -15460332); // The dark rim
		rounded(gfx, x0 + 1, y0 + 1, x1 - 1, y1 - 1, 1, body);
		if (down) {
			gfx.fill(x0 + 2, y0 + 1, x1 - 2, y0 + 2, lit(body, 0.6F)); // No lip to bounce on
		} else {
			gfx.fill(x0 + 2, y0 + 1, x1 - 2, y0 + 2, lit(body, 1.45F)); // Lip, shoulder, shadow
			gfx.fill(x0 + 1, y1 - 3, x1 - 1, y1 - 2, lit(body, 0.78F));
			gfx.fill(x0 + 2, y1 - 2, x1 - 2, y1 - 1, lit(body, 0.6F));
		}
		int mid = (y0 + y1) / 2 + (down ? 0 : -1), left = x0 + 2;
		if (led >= 0) {
			int lx = x0 + 6;
			if (led > 0) {
				gfx.fill(lx - 2, mid - 2, lx + 3, mid + 3, 1348534128);
				gfx.fill(lx - 1, mid - 1, lx + 2, mid + 2, -10424208);
				gfx.fill(lx - 1, mid - 1, lx, mid, -2555936); // the pin of light
			} else {
				gfx.fill(lx - 1, mid - 1, lx + 2, mid + 2, -15062502); // Unlit
			}
			left = x0 + 10;
		}
		fitted(gfx, label, (left + x1 - 2) / 2, mid, x1 - 2 - left - 2, PRINT);
	}

	/** The map: the visible part of the image, then the grid, the areas, the stroke in
	 *  progress, the mobs, the player and the brush. */
	private void drawPlan(Gfx gfx, int mx, int my) {
		int span = span();
		// The texture offset is the view's origin measured from the scan's origin. clampView keeps
		// it within 0..SCAN - span, and one texel is one block because TEX equals SCAN.
		gfx.blit(mapId, MX0, MY0, MAP, MAP, viewX0() - (cx - SCAN / 2), viewZ0() - (cz - SCAN / 2),
				span, span, TEX, TEX);
		scissor(gfx, MX0, MY0, MX1, MY1);
		float ppb = ppb();
		// Where one block ends and the next begins, once a block is big enough to be one.
		if (ppb >= 7) {
			for (int x = viewX0() + 1; x < viewX0() + span; x++) gfx.fill(sx(x), MY0, sx(x) + 1, MY1, 0x16000000);
			for (int z = viewZ0() + 1; z < viewZ0() + span; z++) gfx.fill(MX0, sz(z), MX1, sz(z) + 1, 0x16000000);
		}
		int edgeW = ppb >= 6 ? 2 : 1;
		for (int a = 0; a < areas.size(); a++) {
			Area area = areas.get(a);
			// Each area in its tint, outlined where it meets ground outside it.
			boolean picked = a == selected;
			int tint = TINTS[Math.floorMod(area.number(), TINTS.length)];
			int edge = picked ? 0xFFFFF4C0 : tint;
			for (var it = area.ground().keySet().iterator(); it.hasNext(); ) {
				long c = it.next();
				int x = Enclosures.colX(c), z = Enclosures.colZ(c);
				if (!onMap(x, z)) continue;
				int sx0 = sx(x), sy0 = sz(z), sx1 = sx(x + 1), sy1 = sz(z + 1);
				gfx.fill(sx0, sy0, sx1, sy1, (tint & 0xFFFFFF) | (picked ? 0x60000000 : 0x38000000));
				// Each side of a column is outlined only where the neighbouring column is not in
				// the same area, so only the area's border is drawn.
				if (!area.ground().containsKey(Enclosures.col(x, z - 1))) gfx.fill(sx0, sy0, sx1, sy0 + edgeW, edge);
				if (!area.ground().containsKey(Enclosures.col(x, z + 1))) gfx.fill(sx0, sy1 - edgeW, sx1, sy1, edge);
				if (!area.ground().containsKey(Enclosures.col(x - 1, z))) gfx.fill(sx0, sy0, sx0 + edgeW, sy1, edge);
				if (!area.ground().containsKey(Enclosures.col(x + 1, z))) gfx.fill(sx1 - edgeW, sy0, sx1, sy1, edge);
			}
		}
		// The stroke in progress, as you laid it down.
		for (var it = stroke.iterator(); it.hasNext(); ) {
			long c = it.next();
			int x = Enclosures.colX(c), z = Enclosures.colZ(c);
			if (onMap(x, z)) gfx.fill(sx(x), sz(z), sx(x + 1), sz(z + 1), mode == 1 ? -2132780470 : -2131574450);
		}
		drawMobs(gfx, mx, my);
		// The player, as an arrow pointing the way they face.
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
		if (mc.player != null) {
			float kx = MX0 + (float) (mc.player.getX() - viewX0()) * ppb;
			float kz = MY0 + (float) (mc.player.getZ() - viewZ0()) * ppb;
			// An 8-pixel margin lets the arrow show partly at the edge.
			if (kx > MX0 - 8 && kx < MX1 + 8 && kz > MY0 - 8 && kz < MY1 + 8) arrow(gfx, kx, kz, mc.player.getYRot());
		}
		// Your brush: a ring exactly over the blocks a stroke will lay down.
		if (in(mx, my, MX0, MY0, MX1, MY1) && !panning && pointed == null) {
			int x = blockX(mx), z = blockZ(my), r = brush;
			// Brush 0, 1 and 2 are radii, so the ring covers 1, 3 or 5 blocks across, matching the
			// button labels.
			int bx0 = sx(x - r), by0 = sz(z - r), bx1 = sx(x + r + 1), by1 = sz(z + r + 1);
			int c = mode == 1 ? -2074038 : -1;
			gfx.fill(bx0, by0, bx1, by0 + 1, c);
			gfx.fill(bx0, by1 - 1, bx1, by1, c);
			gfx.fill(bx0, by0, bx0 + 1, by1, c);
			gfx.fill(bx1 - 1, by0, bx1, by1, c);
		}
		// North marker.
		int nx = 122;
		gfx.fill(nx - 5, MY0 + 2, nx + 6, MY0 + 13, -1341123568);
		text(gfx, "N", nx - 2, MY0 + 4, 0xFFFFFFFF);
		// An inner shadow along the top and left edges.
		gfx.fill(MX0, MY0, MX1, MY0 + 1, 0x70000000);
		gfx.fill(MX0, MY0 + 1, MX1, MY0 + 2, 0x38000000);
		gfx.fill(MX0, MY0, MX0 + 1, MY1, 0x70000000);
		gfx.fill(MX0 + 1, MY0, MX0 + 2, MY1, 0x38000000);
		gfx.disableScissor();
	}

	/** Every mob the client renders, except catalogued parts, as a dot in its egg's
	 *  colours, ringed in the tint of the area it is tied to. The nearest one to the
	 *  cursor becomes the pointed one. */
	private void drawMobs(Gfx gfx, int mx, int my) {
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
		pointed = null;
		if (mc.level == null) return;
		float ppb = ppb();
		// At 64 blocks 3.25 * 0.7 rounds to 2, and at 24 blocks it rounds to 6 and is capped at 5.
		int size = net.minecraft.util.Mth.clamp(Math.round(ppb * 0.7F), 2, 5); // never lost, never blotches
		// Squared pixel distance: 36 is 6 pixels, and each closer mob replaces the last, leaving
		// the nearest.
		double best = 36; // only a mob within 6 pixels of the cursor counts as pointed at
		for (Entity e : mc.level.entitiesForRendering()) {
			if (!(e instanceof Mob mob)) continue;
			if (com.torlevik.natureworkshop.zoo.client.MobCatalog.part(net.minecraft.world.entity.EntityType.getKey(mob.getType())))
				continue;
			float px = MX0 + (float) (mob.getX() - viewX0()) * ppb;
			float pz = MY0 + (float) (mob.getZ() - viewZ0()) * ppb;
			// Mobs up to 6 pixels past the edge are still drawn, so a dot at the border is cut by
			// the scissor rather than vanishing.
			if (px < MX0 - 6 || px > MX1 + 6 || pz < MY0 - 6 || pz > MY1 + 6) continue;
			int area = tiedTo.get(mob.getId());
			boolean picked = area >= 0 && area == selected;
			int ring = area < 0 ? -15724528 : picked ? 0xFFFFE070 : TINTS[Math.floorMod(areas.get(area).number(), TINTS.length)];
			int[] egg = eggColours(mob.getType());
			// A dark outline when tied, the ring, then the egg's shell and spots.
			int ix = Math.round(px), iz = Math.round(pz), r = size + (picked ? 1 : 0);
			if (area >= 0) disc(gfx, ix, iz, r + 1, -15724528);
			disc(gfx, ix, iz, r, ring);
			disc(gfx, ix, iz, r - 1, egg[0]);
			if (r >= 3) disc(gfx, ix, iz, r - 3, egg[1]);
			else gfx.fill(ix, iz, ix + 1, iz + 1, egg[1]);
			// The reading: the nearest mob to the cursor names itself, whoever it is.
			double d = (mx + 0.5 - px) * (mx + 0.5 - px) + (my + 0.5 - pz) * (my + 0.5 - pz);
			if (d < best) { best = d; pointed = mob; }
		}
	}

	/** Two colours that are the same animal: the egg's own ground and spot, when there is
	 *  an egg to sample, a colour the mob's name hashes to when there isn't. */
	private static int[] eggColours(net.minecraft.world.entity.EntityType<?> type) {
		net.minecraft.world.item.SpawnEggItem egg = com.torlevik.natureworkshop.zoo.client.MobCatalog.egg(type);
		int[] own = egg == null ? null : eggPicture(egg);
		if (own != null) return own;
		// The low 16 bits of the type key's hash give a hue from 0 to 1, fixed per mob type. The
		// two colours share that hue and differ in saturation and brightness.
		float hue = (net.minecraft.world.entity.EntityType.getKey(type).hashCode() & 0xFFFF) / 65535F;
		return new int[]{0xFF000000 | net.minecraft.util.Mth.hsvToRgb(hue, 0.5F, 0.85F),
				0xFF000000 | net.minecraft.util.Mth.hsvToRgb(hue, 0.6F, 0.45F)};
	}

	/** The player marker, one character a pixel, nose up. */
	private static final String[] ARROW = {
			"....K....", "...KWK...", "...LWDK..", "..KLWDK..", "..LLWDDK.",
			".KLLWDDK.", ".LLLKDDDK", "KLLK.KDDK", "KLK...KDK", "KK.....KK"};
	private static final int SHADE = -4708320, BRIGHT = -1029568, DARK = -15724528;

	private void arrow(Gfx gfx, float x, float y, float yaw) {
		gfx.pose().pushPose();
		gfx.pose().translate(x, y, 0);
		// North is up on the map, and a yaw of 180 faces north.
		gfx.raw().pose().rotate((float) Math.toRadians(yaw + 180));
		gfx.pose().scale(0.9F, 0.9F, 1F);
		for (int row = 0; row < ARROW.length; row++) for (int col = 0; col < ARROW[row].length(); col++) {
			int c = switch (ARROW[row].charAt(col)) {
				case 'W' -> BRIGHT; case 'D' -> SHADE;
				case 'L' -> -32656; case 'K' -> DARK; default -> 0;
			};
			// Column 4 and row 5 sit on the pivot, so the arrow turns about its middle.
			if (c != 0) gfx.fill(col - 4, row - 5, col - 3, row - 4, c);
		}
		gfx.pose().popPose();
	}

	/** Under the map: what the cursor points at, and how many blocks the view spans. */
	private void drawReadout(Gfx gfx, int mx, int my) {
		int y = MY1 + 4;
		String left;
		if (pointed != null) {
			Component kind = pointed.getType().getDescription();
			left = pointed.hasCustomName() ? pointed.getDisplayName().getString() + " (" + kind.getString() + ")"
					: kind.getString();
		} else if (in(mx, my, MX0, MY0, MX1, MY1)) {
			left = "X " + blockX(mx) + "   Z " + blockZ(my);
		} else {
			net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
			left = mc.player == null ? "" : "X " + mc.player.getBlockX() + "   Z " + mc.player.getBlockZ();
		}
		String right = Component.translatable("screen.natureworkshop.fence.across", span()).getString();
		int rw = font.width(right);
		text(gfx, right, MX1 - 3 - rw, y, -7559028);
		text(gfx, font.plainSubstrByWidth(left, MAP - rw - 12), MX0 + 3, y, -1773340);
	}

	// --- the tool bench ------------------------------------------------------------------

	/** The paint and erase buttons. */
	private int[] toolBox(int i) { return new int[]{RX0 + i * 64, 30, RX0 + i * 64 + 60, 46}; }

	private int[] brushBox(int i) { return new int[]{RX0 + 40 + i * 29, 52, RX0 + 66 + i * 29, 66}; }

	private void drawTools(Gfx gfx, int mx, int my) {
		String[] tools = {"paint", "erase"};
		for (int i = 0; i < 2; i++) {
			int[] b = toolBox(i);
			boolean on = mode == i;
			rubber(gfx, b, i == 1 ? RED_RUBBER : RUBBER,
					Component.translatable("screen.natureworkshop.fence." + tools[i]).getString(),
					in(mx, my, b[0], b[1], b[2], b[3]), on, on ? 1 : 0);
		}
		text(gfx, Component.translatable("screen.natureworkshop.fence.brush").getString().toUpperCase(Locale.ROOT),
				RX0, 55, PRINT);
		String[] sizes = {"1", "3", "5"};
		for (int i = 0; i < 3; i++) {
			int[] b = brushBox(i);
			rubber(gfx, b, RUBBER, sizes[i], in(mx, my, b[0], b[1], b[2], b[3]), brush == i, -1);
		}
	}

	// --- the field list --------------------------------------------------------------------

	private void drawAreas(Gfx gfx, int mx, int my) {
		text(gfx, Component.translatable("screen.natureworkshop.fence.areas").getString().toUpperCase(Locale.ROOT),
				RX0, 70, PRINT);
		gfx.fill(RX0, LIST_Y0, RX1, LIST_Y0 + LIST_ROWS * ROW, LCD);
		if (areas.isEmpty()) {
			int y = LIST_Y0 + 4;
			for (var line : font.split(Component.translatable("screen.natureworkshop.fence.none"), RX1 - RX0 - 8)) {
				gfx.drawString(font, line, RX0 + 4, y, LCD_DIM, false);
				y += 10;
			}
		}
		for (int r = 0; r < LIST_ROWS; r++) {
			int a = r + listScroll;
			if (a >= areas.size()) break;
			Area area = areas.get(a);
			int y = LIST_Y0 + r * ROW;
			boolean picked = a == selected;
			if (picked) gfx.fill(RX0, y, RX1, y + ROW, LCD_INK);
			else if (in(mx, my, RX0, y, RX1, y + ROW)) gfx.fill(RX0, y, RX1, y + ROW, 0x20000000);
			int ink = picked ? LCD : LCD_INK;
			int tint = TINTS[Math.floorMod(area.number(), TINTS.length)];
			gfx.fill(RX0 + 3, y + 3, RX0 + 9, y + 9, ink);
			gfx.fill(RX0 + 4, y + 4, RX0 + 8, y + 8, tint);
			String name = picked && naming != null ? naming + (age / 6 % 2 == 0 ? "_" : "") : label(area);
			text(gfx, font.plainSubstrByWidth(name, 74), RX0 + 12, y + 2, ink);
			String size = area.ground().size() + " " + Component.translatable("screen.natureworkshop.fence.blocks").getString();
			small(gfx, size, RX1 - 4 - (int) (font.width(size) * 0.75F), y + 3, picked ? LCD : LCD_DIM, 60);
		}
		if (areas.size() > LIST_ROWS) {
			// The knob scales with the share of rows shown but is never under 6 pixels. 10 areas
			// give a 30-pixel knob over a 60-pixel track.
			int track = LIST_ROWS * ROW, knob = Math.max(6, track * LIST_ROWS / areas.size());
			int ky = LIST_Y0 + (track - knob) * listScroll / Math.max(1, areas.size() - LIST_ROWS);
			gfx.fill(RX1 - 2, ky, RX1, ky + knob, LCD_INK);
		}
	}

	private String label(Area area) {
		return area.name().isEmpty()
				? Component.translatable("screen.natureworkshop.fence.area", area.number()).getString()
				: area.name();
	}

	// --- the animals ------------------------------------------------------------------------

	private int[] renameBox() { return new int[]{RX0, 150, RX0 + 62, 164}; }
	private int[] deleteBox() { return new int[]{RX0 + 66, 150, RX1, 164}; }
	private int[] tieAllBox() { return new int[]{RX0, 168, RX1, 182}; }

	private void drawAnimals(Gfx gfx, int mx, int my) {
		Area area = selected >= 0 && selected < areas.size() ? areas.get(selected) : null;
		gfx.fill(RX0, TY0, RX1, ANIMALS_Y1, LCD);
		if (area == null) return;
		// Rename, delete, and tie every loose animal in the area.
		int[] b = renameBox();
		rubber(gfx, b, RUBBER, Component.translatable("screen.natureworkshop.fence.rename").getString(), in(mx, my, b[0], b[1], b[2], b[3]), false, -1);
		b = deleteBox();
		rubber(gfx, b, RED_RUBBER, Component.translatable("screen.natureworkshop.fence.delete").getString(), in(mx, my, b[0], b[1], b[2], b[3]), false, -1);
		b = tieAllBox();
		rubber(gfx, b, RUBBER,
				Component.translatable("screen.natureworkshop.fence.tie_all", area.loose()).getString(),
				in(mx, my, b[0], b[1], b[2], b[3]), false, -1);
		text(gfx, Component.translatable("screen.natureworkshop.fence.animals", area.tied().size())
				.getString().toUpperCase(Locale.ROOT), RX0, 186, PRINT);
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
		// 40 pixels of 10-pixel rows gives 4 animals; the count of the rest is printed below.
		int rows = (ANIMALS_Y1 - TY0) / AROW;
		for (int r = 0; r < Math.min(rows, area.tied().size()); r++) {
			Animal animal = area.tied().get(r);
			int y = TY0 + r * AROW;
			Entity e = mc.level == null ? null : mc.level.getEntity(animal.id());
			if (e != null) { // its egg colours, when the animal is loaded
				int[] egg = eggColours(e.getType());
				gfx.fill(RX0 + 3, y + 2, RX0 + 9, y + 8, LCD_INK);
				gfx.fill(RX0 + 4, y + 3, RX0 + 8, y + 7, egg[0]);
				gfx.fill(RX0 + 5, y + 4, RX0 + 7, y + 6, egg[1]);
			}
			text(gfx, font.plainSubstrByWidth(animal.name(), 98), RX0 + 12, y + 1, LCD_INK);
			boolean hot = in(mx, my, RX1 - 13, y, RX1 - 2, y + AROW);
			if (hot) gfx.fill(RX1 - 13, y, RX1 - 2, y + AROW, LCD_INK);
			text(gfx, "x", RX1 - 10, y + 1, hot ? LCD : LCD_INK); // unties this animal
		}
		if (area.tied().size() > rows)
			small(gfx, "+" + (area.tied().size() - rows), RX1 - 30, ANIMALS_Y1 - 7, LCD_DIM, 20);
	}

	/** Printed smaller and cut to {@code room} real pixels. */
	private void small(Gfx gfx, String s, int x, int y, int colour, int room) {
		gfx.pose().pushPose();
		gfx.pose().translate(x, y, 0);
		gfx.pose().scale(0.75F, 0.75F, 1);
		// room is in screen pixels; text is scaled by 0.75, so it may be room / 0.75 font units
		// wide, 80 for a room of 60.
		gfx.drawString(font, font.plainSubstrByWidth(s, (int) (room / 0.75F)), 0, 0, colour, false);
		gfx.pose().popPose();
	}

	// --- input -----------------------------------------------------------------------------

	private void send(String op, CompoundTag data) {
		data.putString("Kind", "fence");
		data.putString("Op", op);
		KeeperClient.send(data);
	}

	@Override
	protected boolean clicked(double mx, double my, int button) {
		// A click outside the list commits the name first, so Delete or Done during a rename still
		// sends the new name.
		if (naming != null && !in(mx, my, RX0, LIST_Y0, RX1, LIST_Y0 + LIST_ROWS * ROW)) commitName();
		if (in(mx, my, MX0, MY0, MX1, MY1)) {
			if (button == 1 || button == 2) { // Right or middle button pans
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
		if (in(mx, my, d[0], d[1], d[2], d[3])) {
			onClose();
			return true;
		}
		for (int z = 0; z < 2; z++) {
			d = zoomBox(z);
			if (in(mx, my, d[0], d[1], d[2], d[3])) {
				// The "-" button (z = 0) raises the zoom index, which shows more blocks, and "+"
				// lowers it.
				zoomBy(z == 0 ? 1 : -1, vx, vz);
				return true;
			}
		}
		// Three passes for the three brush buttons; only the first two also have a tool button.
		for (int t = 0; t < 3; t++) {
			int[] b = toolBox(t);
			if (t < 2 && in(mx, my, b[0], b[1], b[2], b[3])) {
				mode = t;
				saveSettings();
				return true;
			}
			b = brushBox(t);
			if (in(mx, my, b[0], b[1], b[2], b[3])) {
				brush = t;
				saveSettings();
				return true;
			}
		}
		if (in(mx, my, RX0, LIST_Y0, RX1, LIST_Y0 + LIST_ROWS * ROW)) {
			// Rows past the last area are ignored, but the click is still taken.
			int a = (int) (my - LIST_Y0) / ROW + listScroll;
			if (a < areas.size()) { // Clicking the row being renamed keeps the rename open
				if (a != selected) commitName();
				selected = a;
			}
			return true;
		}
		Area area = selected >= 0 && selected < areas.size() ? areas.get(selected) : null;
		if (area == null) return false;
		int[] b = renameBox();
		if (in(mx, my, b[0], b[1], b[2], b[3])) {
			// Editing starts from the stored name, which is empty for an area still on its default
			// label.
			naming = area.name();
			return true;
		}
		b = deleteBox();
		if (in(mx, my, b[0], b[1], b[2], b[3])) {
			CompoundTag data = new CompoundTag();
			data.putInt("Id", area.id());
			send("delete", data);
			return true;
		}
		b = tieAllBox();
		if (in(mx, my, b[0], b[1], b[2], b[3])) {
			CompoundTag data = new CompoundTag();
			data.putInt("Id", area.id());
			send("tieall", data);
			// The tie-all label shows area.loose(), the count from the last snapshot.
			return true;
		}
		int rows = (ANIMALS_Y1 - TY0) / AROW;
		for (int r = 0; r < Math.min(rows, area.tied().size()); r++) {
			int y = TY0 + r * AROW;
			if (in(mx, my, RX1 - 13, y, RX1 - 2, y + AROW)) {
				CompoundTag data = new CompoundTag();
				data.putInt("Entity", area.tied().get(r).id());
				send("untie", data);
				return true;
			}
		}
		return false;
	}

	private void brushAt(int x, int z) {
		int r = brush;
		// Columns more than SCAN / 2 - 1 from the scan's centre on either axis are dropped. The
		// linked set drops columns repeated by overlapping stamps and keeps them in the order
		// laid.
		for (int a = -r; a <= r; a++) for (int b = -r; b <= r; b++)
			if (Math.abs(x + a - cx) < SCAN / 2 && Math.abs(z + b - cz) < SCAN / 2)
				stroke.add(Enclosures.col(x + a, z + b));
		// Sent at 400 columns and cleared, so one message stays bounded during a long drag. The
		// rest goes out on release.
		if (stroke.size() >= 400) sendStroke(); // Long strokes are sent in pieces
	}

	/** Zooms around a block, keeping it at the same place on screen. */
	private void zoomBy(int by, int x, int z) {
		int was = zoom;
		zoom = net.minecraft.util.Mth.clamp(zoom + by, 0, ZOOMS.length - 1);
		if (was == zoom) return;
		// Keeps the block under the cursor at the same screen spot. Going from 64 to 96 blocks (k
		// = 1.5) with the cursor 20 blocks right of centre moves the centre 10 blocks left. The
		// cursor block is then 30 blocks out, and 30 * 2.167 = 20 * 3.25 = 65 pixels, the same as
		// before.
		float k = ZOOMS[zoom] / (float) ZOOMS[was];
		vx = Math.round(x + (vx - x) * k);
		vz = Math.round(z + (vz - z) * k);
		clampView();
	}

	@Override
	protected boolean dragged(double mx, double my, double dx, double dy) {
		if (panning) {
			// Only whole blocks move the view. panX and panY advance by exactly those blocks, so
			// the leftover fraction carries into the next event and a slow drag still pans. The
			// view moves against the drag, so the ground follows the cursor.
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
		if (in(mx, my, MX0, MY0, MX1, MY1)) brushAt(blockX(mx), blockZ(my));
		return true;
	}

	@Override
	protected void released() {
		// Sends whatever is left of the stroke, then ends both drags.
		if (stroking) sendStroke();
		stroking = false;
		panning = false;
	}

	private void sendStroke() {
		if (stroke.isEmpty()) return;
		CompoundTag data = new CompoundTag();
		data.putLongArray("Cols", stroke.toLongArray());
		// The op follows the mode at send time.
		send(mode == 1 ? "erase" : "paint", data);
		stroke.clear();
	}

	private void saveSettings() {
		CompoundTag data = new CompoundTag();
		data.putInt("Brush", brush);
		data.putInt("Mode", mode);
		send("settings", data);
	}

	private void commitName() {
		if (naming == null) return;
		Area area = selected >= 0 && selected < areas.size() ? areas.get(selected) : null;
		if (area != null) {
			CompoundTag data = new CompoundTag();
			data.putInt("Id", area.id());
			data.putString("Name", naming);
			send("name", data);
		}
		naming = null;
	}

	@Override
	public boolean mouseScrolled(double screenX, double screenY, double dx, double dy) {
		double mx = bx(screenX), my = by(screenY);
		// Scrolling up zooms in around the block under the cursor. Elsewhere the wheel scrolls the
		// list, clamped to 0..areas - 5.
		if (in(mx, my, MX0, MY0, MX1, MY1)) { zoomBy(dy > 0 ? -1 : 1, blockX(mx), blockZ(my)); return true; }
		listScroll = net.minecraft.util.Mth.clamp(listScroll - (int) Math.signum(dy), 0, Math.max(0, areas.size() - LIST_ROWS));
		return true;
	}

	@Override
	public boolean charTyped(CharacterEvent event) {
		char c = (char) event.codepoint();
		// Characters below space are ignored, and a name holds at most 32.
		if (naming != null && c >= ' ' && naming.length() < 32) { naming = naming + c; return true; }
		return super.charTyped(event);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		int key = event.key();
		int scancode = event.scancode();
		int modifiers = event.modifiers();
		if (naming != null) {
			// GLFW keys: Enter or keypad Enter commit, Escape cancels, Backspace deletes. Every
			// key is taken while naming, so Escape here does not close the screen.
			if (key == 257 || key == 335) commitName();
			else if (key == 256) naming = null;
			else if (key == 259 && !naming.isEmpty()) naming = naming.substring(0, naming.length() - 1);
			return true;
		}
		// The arrow keys pan the map by an eighth of the view.
		int step = Math.max(1, span() / 8);
		switch (key) {
			case 263 -> vx -= step; // left
			case 262 -> vx += step;
			case 265 -> vz -= step; // up is north is up
			case 264 -> vz += step;
			default -> { return super.keyPressed(event); }
		}
		clampView();
		return true;
	}

	@Override
	public boolean isPauseScreen() { return false; }

	// --- debug hooks ----------------------------------------------

	public void debugPaint(int x0, int z0, int x1, int z1, int mode) {
		this.mode = mode;
		// Inclusive on both corners. The scan bound that brushAt applies is not checked here, and
		// the mode is not saved to the settings.
		for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) stroke.add(Enclosures.col(x, z));
		sendStroke();
	}

	public void debugDelete(int index) {
		if (index < 0 || index >= areas.size()) return;
		CompoundTag data = new CompoundTag();
		data.putInt("Id", areas.get(index).id());
		send("delete", data);
	}

	public void debugTieAll(int index) {
		if (index < 0 || index >= areas.size()) return;
		CompoundTag data = new CompoundTag();
		data.putInt("Id", areas.get(index).id());
		send("tieall", data);
	}

	/** Sets the zoom level and the view's centre directly. */
	public void debugZoom(int level, int x, int z) {
		zoom = net.minecraft.util.Mth.clamp(level, 0, ZOOMS.length - 1);
		vx = x;
		vz = z;
		clampView();
	}

	public void debugSelect(int index, String name) {
		// With no areas this selects index 0; commitName then finds no area and only clears the
		// name.
		selected = net.minecraft.util.Mth.clamp(index, 0, Math.max(0, areas.size() - 1));
		if (!name.isEmpty()) {
			naming = name;
			commitName();
		}
	}
}
