package com.torlevik.terrariums.client.render;

import com.torlevik.terrariums.TankGlass;
import com.torlevik.terrariums.block.FormTankBlock;
import com.torlevik.terrariums.habitat.Craft;
import com.torlevik.terrariums.habitat.Craft.Piece;
import com.torlevik.terrariums.habitat.CraftShell;
import com.torlevik.terrariums.habitat.FormShape;
import com.torlevik.terrariums.habitat.FormShape.Skin;
import com.torlevik.terrariums.habitat.FormShape.Span;
import com.torlevik.terrariums.habitat.ShapeClip;
import com.torlevik.terrariums.habitat.TankForm;
import com.torlevik.terrariums.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.DelegateBlockStateModel;
import net.neoforged.neoforge.model.data.ModelData;

/**
 * What a tank form draws: blocky forms are meshed from their voxel grid, crafted forms from their shell, and the
 * rest from a concept mesh, clipped to its own block when the tank spans several.
 */
public final class FormModel extends DelegateBlockStateModel {
	private static final Identifier GLASS = Identifier.fromNamespaceAndPath("terrariums", "block/tank/cylinder_glass");
	private static final float PANE_OUT = 0.25f; // how far the panes stand out from the habitat's edge
	private static final Identifier FROST = Identifier.fromNamespaceAndPath("terrariums", "block/tank/glass_frost");
	private static final Identifier TINT = Identifier.fromNamespaceAndPath("terrariums", "block/tank/glass_tint");
	private static final Identifier SHINE = Identifier.fromNamespaceAndPath("terrariums", "block/tank/glass_shine");
	private static final Identifier LENS = Identifier.fromNamespaceAndPath("terrariums", "block/tank_light_lens");

	private final TankForm form;

	/**
	 * As a record, its equality covers all five fields, which lets it serve as a cache key.
	 */
	private record Build(FormShape.Skin skin, Direction facing, FormShape.Span span, boolean glass, int size) {
	}

	/**
	 * These are concurrent maps, so calls from several threads can share the caches.
	 */
	private final Map<Build, List<BakedQuad>> cache = new ConcurrentHashMap<>();
	private final Map<Build, BlockStateModelPart> parts = new ConcurrentHashMap<>();

	private List<BakedQuad> itemWater, itemScene; // item-only quads, built once: the water volume and the crafted scene

	private static final int HALF = 32; // half-step cells per block edge
	/**
	 * 32 half-step cells give 64 quarter steps, plus one margin cell on each side.
	 */
	private static final int QUARTER = 66; // quarter-step cells per block edge, with a one-cell margin each side

	public FormModel(@Nullable BlockStateModel original, TankForm form) {
		super(original);
		this.form = form;
	}

	@Override
	public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random, List<BlockStateModelPart> parts) {
		ModelData data = level.getModelData(pos);
		Skin skin = data.get(FormShape.MODEL_SKIN);
		if (skin == null) skin = new Skin(form.material(), "", 0, "");
		Direction facing = FormTankBlock.facing(state);
		Span span = data.get(FormShape.MODEL_SPAN);
		// Forms that scale whole ignore the span, so every block of such a tank shares one
		// Span.ONE build.
		if (span == null || (!form.crafted() && form.scalesWhole())) span = Span.ONE;
		Integer drawn = data.get(FormShape.MODEL_SIZE);
		// Only crafted forms vary in size; the others always build at 16, so their keys differ
		// only by skin, facing, span and pass.
		int size = form.crafted() && drawn != null ? drawn : 16;

		Build frame = new Build(skin, facing, span, false, size);
		// Only the frame key goes into parts. Its glass twin is the same key with glass set, and
		// both quad lists stay in cache.
		parts.add(this.parts.computeIfAbsent(frame, f -> ModelParts.layered(
				cache.computeIfAbsent(f, this::build), cache.computeIfAbsent(new Build(f.skin(), f.facing(), f.span(), true, f.size()), this::build),
				true, delegate.particleMaterial())));
	}

	public static TankItemModel.Passes itemPasses(TankForm form) {
		// This model has no delegate; only the build methods are used here, never collectParts.
		FormModel m = new FormModel(null, form);
		Skin skin = new Skin(form.material(), "", 0, "");
		// The list is copied, so adding the scene does not change the list build returned.
		List<BakedQuad> frame = new ArrayList<>(m.build(new Build(skin, Direction.NORTH, Span.ONE, false, 16)));
		frame.addAll(m.itemScene()); // the crafted scene is drawn with the frame pass
		List<BakedQuad> glass = m.build(new Build(skin, Direction.NORTH, Span.ONE, true, 16));
		List<BakedQuad> water = form.crafted() && form.isAquarium() ? m.itemWater() : List.of();
		return new TankItemModel.Passes(frame, water, glass);
	}

	/** The crafted scene's pieces baked as boxes, for the item model. */
	private List<BakedQuad> itemScene() {
		// Built on the first call and kept afterwards.
		if (itemScene == null) {
			List<Piece> pieces = form.crafted() ? form.craft().itemScene() : List.of();
			PixelBaker.Quads out = new PixelBaker.Quads();
			TextureAtlas atlas = Sprites.blockAtlas();
			for (Piece p : pieces) {
				TextureAtlasSprite s = atlas.getSprite(Identifier.parse(p.sprite()));
				PixelBaker.box(out, p.x0(), p.y0(), p.z0(), p.x1(), p.y1(), p.z1(), d -> s, -1, null);
			}
			itemScene = out.all();
		}
		return itemScene;
	}

	/** The shell's habitat cells meshed as water up to just above its top, for the item model. */
	private List<BakedQuad> itemWater() {
		if (itemWater == null) {
			CraftShell shell = CraftShell.of(form, Direction.NORTH, Span.ONE, 16);
			// Cells outside 0..16 are never water, whatever keeps says; the water reaches one unit
			// above the shell's top.
			itemWater = PixelBaker.water((x, y, z) -> x >= 0 && x < 16 && z >= 0 && z < 16 && y >= 0 && y < 16 && shell.keeps(x, y, z),
					0, shell.top() + 1.0f).all();
		}
		return itemWater;
	}

	private List<BakedQuad> build(Build b) {
		if (form.blocky()) return buildBlocky(b);
		if (form.crafted()) return buildCraft(b);
		ConceptMesh mesh = ConceptMesh.of(form);
		TextureAtlas atlas = Sprites.blockAtlas();
		List<BakedQuad> out = new ArrayList<>();
		float[][] p = new float[4][3];
		for (ConceptMesh.Part part : mesh.parts()) {
			boolean glass = "glass".equals(part.material());
			if (glass != b.glass()) continue;
			TextureAtlasSprite sprite = sprite(part.material(), b.skin(), atlas);
			boolean lit = "light".equals(part.material());
			for (int[] face : part.faces()) {
				// Faces with fewer than three vertices carry no area and are skipped.
				if (face.length < 3) continue;
				for (int i = 0; i < 4; i++) {
					float[] v = part.verts()[face[Math.min(i, face.length - 1)]]; // a triangle repeats its last vertex
					p[i][0] = mesh.x(v[0]);
					p[i][1] = mesh.y(v[1]);
					p[i][2] = mesh.z(v[2]);
					// Turning comes before stretching, so the stretch works on the world x or z
					// axis the span lies along, not on the mesh's own axes.
					turn(p[i], b.facing());
					stretch(p[i], b.span());
				}
				emit(out, p, sprite, lit, !b.span().single()); // a spanning tank is clipped to its own block
			}
		}
		return out;
	}

	/** Meshes a crafted shell: either its glass pass or its frame pass. */
	private List<BakedQuad> buildCraft(Build b) {
		TextureAtlas atlas = Sprites.blockAtlas();
		CraftShell shell = CraftShell.of(form, b.facing(), b.span(), b.size());
		PixelBaker.Quads out = new PixelBaker.Quads();

		if (b.glass()) {
			String own = form.craft().paneGlass(); // the craft's own pane texture, if it has one
			TextureAtlasSprite plain = atlas.getSprite(own == null ? GLASS : Identifier.fromNamespaceAndPath("terrariums", own));
			PixelBaker.Sprites tex = s -> plain;
			boolean ownParts = form.craft().ownGlass();
			TextureAtlasSprite frost = atlas.getSprite(FROST), tint = atlas.getSprite(TINT), shine = atlas.getSprite(SHINE);
			for (Direction d : Direction.values()) {
				if (!ownParts) panes(out, shell, d, tex); // panes around the habitat, unless the craft lays its own glass
				solids(out, shell, (byte) 5, d, tex, false);
				solids(out, shell, (byte) 7, d, s -> frost, false);
				solids(out, shell, (byte) 8, d, s -> tint, false);
				solids(out, shell, (byte) 9, d, s -> shine, false);
			}
			parts(out, shell, true, null, null, null, null, tex, null);
			return out.all();
		}

		PixelBaker.Sprites frame = frameSprites(b.skin(), atlas);
		TextureAtlasSprite accent = atlas.getSprite(framed(form.accent()));
		TextureAtlasSprite dark = atlas.getSprite(framed(form.craft().dark()));
		TextureAtlasSprite trim = atlas.getSprite(framed(form.craft().trim()));
		TextureAtlasSprite lamp = atlas.getSprite(LENS);
		parts(out, shell, false, frame, s -> accent, s -> dark, s -> trim, null, s -> lamp);
		for (Direction d : Direction.values()) { // visible faces of each class, each with its own texture
			solids(out, shell, (byte) 1, d, frame, false);
			solids(out, shell, (byte) 2, d, s -> accent, false);
			solids(out, shell, (byte) 4, d, s -> dark, false);
			solids(out, shell, (byte) 6, d, s -> trim, false);
			// Lamp faces are the only ones emitted lit in this pass.
			solids(out, shell, (byte) 3, d, s -> lamp, true);
		}
		return out.all();
	}

	/** Draws the shell's laid parts belonging to this pass, each box textured by its class. */
	private void parts(PixelBaker.Quads out, CraftShell shell, boolean glassPass, PixelBaker.Sprites frame,
					   PixelBaker.Sprites accent, PixelBaker.Sprites dark, PixelBaker.Sprites trim, PixelBaker.Sprites glass, PixelBaker.Sprites lamp) {
		for (float[] p : shell.parts()) {
			// p[0..5] hold the box corners and p[6] the class.
			byte cls = (byte) p[6];
			// Each pass draws only the parts whose see-through flag matches it.
			if (Craft.seeThrough(cls) != glassPass) continue;
			TextureAtlas atlas = Sprites.blockAtlas();
			PixelBaker.Sprites sprites = switch (cls) {
				case 2 -> accent;
				case 3 -> lamp;
				case 4 -> dark;
				case 5 -> glass;
				case 6 -> trim;
				case 7 -> s -> atlas.getSprite(FROST);
				case 8 -> s -> atlas.getSprite(TINT);
				case 9 -> s -> atlas.getSprite(SHINE);
				default -> frame;
			};
			boolean lit = cls == 3;
			for (Direction d : Direction.values()) PixelBaker.face(out, p[0], p[1], p[2], p[3], p[4], p[5], d, sprites, -1, lit);
		}
	}

	/**
	 * Every visible face of one class, meshed from the voxels themselves: coplanar runs of cells leaving the class
	 * are the same face, and merge into one quad.
	 */
	private void solids(PixelBaker.Quads out, CraftShell shell, byte cls, Direction d, PixelBaker.Sprites tex, boolean lit) {
		// n is the normal axis (X=0, Y=1, Z=2); u and v are the other two, used as the columns and
		// rows of the face grid.
		int n = d.getAxis().ordinal();
		int u = d.getAxis() == Direction.Axis.X ? 2 : 0;
		int v = d.getAxis() == Direction.Axis.Y ? 2 : 1;
		int[] step = {d.getStepX(), d.getStepY(), d.getStepZ()};
		int[] c = new int[3];
		boolean[] face = new boolean[HALF * HALF];
		for (int layer = 0; layer < HALF; layer++) {
			boolean any = false;
			for (int j = 0; j < HALF; j++) for (int i = 0; i < HALF; i++) {
				c[n] = layer; c[u] = i; c[v] = j;
				byte next = shell.vox(c[0] + step[0], c[1] + step[1], c[2] + step[2]);
				// A face shows where the neighbour is empty, or see-through of another class; two
				// see-through cells of the same class hide the face between them.
				boolean on = shell.vox(c[0], c[1], c[2]) == cls && (next == 0 || Craft.seeThrough(next) && next != cls);
				face[i + j * HALF] = on;
				any |= on;
			}
			if (!any) continue;
			// Cells are half a unit wide, and a positive-side face lies on the cell's far edge:
			// layer 5 gives 3.0 going positive and 2.5 going negative.
			float plane = (d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? layer + 1 : layer) * 0.5f;
			for (int j = 0; j < HALF; j++) for (int i = 0; i < HALF; ) {
				if (!face[i + j * HALF]) { i++; continue; }
				int w = 1;
				while (i + w < HALF && face[i + w + j * HALF]) w++;
				int h = 1;
				// Rows are added only while every cell across the width is set. The merged cells
				// are then cleared so they are not emitted twice.
				grow: while (j + h < HALF) {
					for (int q = 0; q < w; q++) if (!face[i + q + (j + h) * HALF]) break grow;
					h++;
				}
				for (int r = 0; r < h; r++) for (int q = 0; q < w; q++) face[i + q + (j + r) * HALF] = false;
				float[] lo = new float[3], hi = new float[3];
				lo[n] = plane; hi[n] = plane;
				lo[u] = i * 0.5f; hi[u] = (i + w) * 0.5f;
				lo[v] = j * 0.5f; hi[v] = (j + h) * 0.5f;
				PixelBaker.face(out, lo[0], lo[1], lo[2], hi[0], hi[1], hi[2], d, tex, -1, lit);
				i += w;
			}
		}
	}

	/** Whether a half-step cell lies in the shell's habitat. */
	private static boolean habitat(CraftShell shell, int x, int y, int z) {
		// floorDiv, not plain division, so margin cell -1 maps to block cell -1; integer division
		// would round it to 0 and count a cell outside the shell as habitat.
		return shell.keeps(Math.floorDiv(x, 2), Math.floorDiv(y, 2), Math.floorDiv(z, 2));
	}

	/** A pane stands where habitat meets empty space outside it; the top stays open from the shell's open height up. */
	private static boolean paneAt(CraftShell shell, int x, int y, int z, Direction d) {
		if (!habitat(shell, x, y, z)) return false;
		int nx = x + d.getStepX(), ny = y + d.getStepY(), nz = z + d.getStepZ();
		if (habitat(shell, nx, ny, nz)) return false;
		if (shell.vox(nx, ny, nz) != 0) return false;
		// Up faces get a pane only below openFrom, which counts whole cells, hence the floorDiv by
		// 2.
		return d != Direction.UP || Math.floorDiv(y, 2) < shell.openFrom();
	}

	/**
	 * Glass panes around the habitat, standing PANE_OUT beyond its edge and merged into rectangles on a quarter-step
	 * grid. Open edges grow a rim, edges where the wall turns inward are pulled back instead, and every quad is drawn
	 * on both sides.
	 */
	private void panes(PixelBaker.Quads out, CraftShell shell, Direction d, PixelBaker.Sprites tex) {
		int n = d.getAxis().ordinal();
		int u = d.getAxis() == Direction.Axis.X ? 2 : 0;
		int v = d.getAxis() == Direction.Axis.Y ? 2 : 1;
		int w = HALF + 2; // one cell of margin on each side for the neighbour checks
		boolean[] face = new boolean[w * w];
		boolean[] cover = new boolean[QUARTER * QUARTER];
		int[] c = new int[3];
		for (int layer = 0; layer < HALF; layer++) {
			boolean any = false;
			for (int j = -1; j <= HALF; j++) for (int i = -1; i <= HALF; i++) {
				c[n] = layer; c[u] = i; c[v] = j;
				boolean on = paneAt(shell, c[0], c[1], c[2], d);
				face[i + 1 + (j + 1) * w] = on;
				// Margin cells serve only as neighbours; a layer whose panes all lie in the margin
				// is skipped.
				any |= on && i >= 0 && i < HALF && j >= 0 && j < HALF;
			}
			if (!any) continue;
			// cover is reused for every layer, so it must be cleared first.
			java.util.Arrays.fill(cover, false);
			for (int j = 0; j < HALF; j++) for (int i = 0; i < HALF; i++) {
				if (!face[i + 1 + (j + 1) * w]) continue;
				// Each half-step cell covers two quarter-step cells, shifted by one for the
				// margin: cell 0 covers cover indices 1 and 2, leaving index 0 for a rim, and cell
				// 31 covers 63 and 64, leaving 65.
				int q = 2 * i + 1, r = 2 * j + 1; // cover indices along each axis
				// edges with no pane beside them
				boolean left = !face[i + (j + 1) * w], right = !face[i + 2 + (j + 1) * w];
				boolean down = !face[i + 1 + j * w], up = !face[i + 1 + (j + 2) * w];
				// where the wall turns inward at an edge, the pane is pulled back there instead of growing a rim
				boolean inL = left && inward(shell, c, n, u, v, layer, i - 1, j, d);
				boolean inR = right && inward(shell, c, n, u, v, layer, i + 1, j, d);
				boolean inD = down && inward(shell, c, n, u, v, layer, i, j - 1, d);
				boolean inU = up && inward(shell, c, n, u, v, layer, i, j + 1, d);
				left &= !inL; right &= !inR; down &= !inD; up &= !inU;
				// On an inward edge the pane starts or stops one quarter step inside its cell
				// instead of on the cell's edge.
				paint(cover, inL ? q + 1 : q, inD ? r + 1 : r, inR ? q : q + 1, inU ? r : r + 1);
				if (left) paint(cover, q - 1, r, q - 1, r + 1);
				if (right) paint(cover, q + 2, r, q + 2, r + 1);
				if (down) paint(cover, q, r - 1, q + 1, r - 1);
				if (up) paint(cover, q, r + 2, q + 1, r + 2);
				// A corner rim cell is painted only where both of its edges grow a rim.
				if (left && down) paint(cover, q - 1, r - 1, q - 1, r - 1);
				if (right && down) paint(cover, q + 2, r - 1, q + 2, r - 1);
				if (left && up) paint(cover, q - 1, r + 2, q - 1, r + 2);
				if (right && up) paint(cover, q + 2, r + 2, q + 2, r + 2);
			}
			float plane = d.getAxisDirection() == Direction.AxisDirection.POSITIVE
					? (layer + 1) * 0.5f + PANE_OUT : layer * 0.5f - PANE_OUT;
			for (int r = 0; r < QUARTER; r++) for (int q = 0; q < QUARTER; ) {
				if (!cover[q + r * QUARTER]) { q++; continue; }
				int wide = 1; // greedy merge: widen along the row, then grow by whole rows
				while (q + wide < QUARTER && cover[q + wide + r * QUARTER]) wide++;
				int tall = 1;
				grow: while (r + tall < QUARTER) {
					for (int k = 0; k < wide; k++) if (!cover[q + k + (r + tall) * QUARTER]) break grow;
					tall++;
				}
				for (int a = 0; a < tall; a++) for (int k = 0; k < wide; k++) cover[q + k + (r + a) * QUARTER] = false;
				float[] lo = new float[3], hi = new float[3];
				lo[n] = plane; hi[n] = plane;
				// This removes the one-cell margin: cover index 0 starts at -0.25, a quarter step
				// outside the grid, where a rim can reach.
				lo[u] = (q - 1) * 0.25f; hi[u] = (q - 1 + wide) * 0.25f;
				lo[v] = (r - 1) * 0.25f; hi[v] = (r - 1 + tall) * 0.25f;
				PixelBaker.face(out, lo[0], lo[1], lo[2], hi[0], hi[1], hi[2], d, tex, -1); // outer side
				// The inner side faces the opposite way, so the pane is also seen from inside the
				// habitat.
				PixelBaker.mirrored(out, lo[0], lo[1], lo[2], hi[0], hi[1], hi[2], d.getOpposite(), tex, -1); // inner side
				q += wide;
			}
		}
	}

	// whether the neighbour cell is habitat that also continues one step outward, so the wall turns there
	private boolean inward(CraftShell shell, int[] c, int n, int u, int v, int layer, int i, int j, Direction d) {
		// This overwrites c, the caller's shared coordinate array.
		c[n] = layer; c[u] = i; c[v] = j;
		if (!habitat(shell, c[0], c[1], c[2])) return false;
		return habitat(shell, c[0] + d.getStepX(), c[1] + d.getStepY(), c[2] + d.getStepZ());
	}

	private static void paint(boolean[] cover, int q0, int r0, int q1, int r1) {
		// Indices are clamped to the grid, so any painting beyond it is dropped.
		for (int r = Math.max(0, r0); r <= Math.min(QUARTER - 1, r1); r++)
			for (int q = Math.max(0, q0); q <= Math.min(QUARTER - 1, q1); q++)
				cover[q + r * QUARTER] = true;
	}

	/** the real block standing as the frame when the save picked one, or the material's stylized rim when it did not. */
	private PixelBaker.Sprites frameSprites(Skin skin, TextureAtlas atlas) {
		BlockState picked = BlockTextureResolver.state(skin.frameBlock());
		if (picked != null) return d -> BlockTextureResolver.sprite(picked, d);
		TextureAtlasSprite rim = atlas.getSprite(framed(skin.rim()));
		return d -> rim;
	}

	/** A blocky form meshed from its voxel grid, in every direction, for the glass or the opaque pass. */
	private List<BakedQuad> buildBlocky(Build b) {
		TextureAtlas atlas = Sprites.blockAtlas();
		PixelBaker.Sprites frame = d -> sprite("iron", b.skin(), atlas), glass = d -> sprite("glass", b.skin(), atlas),
				oak = d -> sprite("oak", b.skin(), atlas), lens = d -> sprite("light", b.skin(), atlas);
		PixelBaker.Quads out = new PixelBaker.Quads();
		for (Direction d : Direction.values()) meshVoxels(out, b.facing(), d, b.glass(), frame, glass, oak, lens);
		return out.all();
	}

	/**
	 * Sweeps the grid row by row for one direction: consecutive visible faces of the same class along a row merge
	 * into one quad.
	 */
	private void meshVoxels(PixelBaker.Quads out, Direction facing, Direction d, boolean glassPass,
							PixelBaker.Sprites frame, PixelBaker.Sprites glass, PixelBaker.Sprites oak, PixelBaker.Sprites lens) {
		int w = 16;
		Direction.Axis face = d.getAxis();
		for (int a = 0; a < w; a++) for (int column = 0; column < w; column++) {
			int run = -1; // start of the current quad along the sweep
			byte cls = 0;
			// The extra pass at i == w is always off, so a run that reaches the end of the row is
			// still flushed.
			for (int i = 0; i <= w; i++) {
				byte here = 0;
				boolean on = false;
				if (i < w) {
					// a is the plane, column the fixed row and i the sweep position; emitVoxel
					// maps them back the same way.
					int x = face == Direction.Axis.X ? a : i, y = face == Direction.Axis.Y ? a : column,
							z = face == Direction.Axis.X ? i : face == Direction.Axis.Y ? column : a;
					here = FormShape.at(form, facing, x, y, z);
					byte other = FormShape.at(form, facing, x + d.getStepX(), y + d.getStepY(), z + d.getStepZ());
					on = drawn(here, glassPass) && open(here, other);
				}
				// Flushing must come before starting: when the class changes at i, the old run
				// ends at i and the new one starts at that same i.
				if (run >= 0 && (!on || here != cls)) { // the run ended: here the face is gone, or belongs to something else
					PixelBaker.Sprites tex = cls == 3 ? glass : cls == 4 ? oak
							: cls == 5 ? lens : frame;
					emitVoxel(out, d, a, column, run, i, tex, cls == 5);
					run = -1;
				}
				if (on && run < 0) {
					run = i;
					cls = here;
				}
			}
		}
	}

	// the quad of a coplanar run, spanning grid cells [i0, i1) along its sweep, at plane a, column column
	private static void emitVoxel(PixelBaker.Quads out, Direction d, int a, int column, int i0, int i1, PixelBaker.Sprites tex, boolean lit) {
		switch (d.getAxis()) {
			case X -> {
				float x = d == Direction.EAST ? a + 1 : a;
				PixelBaker.face(out, x, column, i0, x, column + 1, i1, d, tex, -1, lit);
			}
			case Y -> {
				float y = d == Direction.UP ? a + 1 : a;
				PixelBaker.face(out, i0, y, column, i1, y, column + 1, d, tex, -1, lit);
			}
			case Z -> {
				float z = d == Direction.SOUTH ? a + 1 : a;
				PixelBaker.face(out, i0, column, z, i1, column + 1, z, d, tex, -1, lit);
			}
		}
	}

	/** the glass pass draws only glass cells; the opaque pass draws every other solid class, so the two never overlap */
	private static boolean drawn(byte cls, boolean glassPass) {
		// Classes 0 and 1 are never drawn, and 3 is glass.
		return glassPass ? cls == 3 : cls >= 2 && cls != 3;
	}

	/** Whether a cell's face toward its neighbour is visible. */
	private static boolean open(byte self, byte other) {
		// Class 1 counts as open like empty space, since it is never drawn.
		if (other == 0 || other == 1) return true;
		return other == 3 && self != 3; // glass shows what is behind it, but glass against glass hides the face
	}

	/** Stretches a vertex along the span's axis, so each block of a long tank shows its own slice of it. */
	private static void stretch(float[] v, Span span) {
		if (span.single()) return;
		int axis = span.axis() == Direction.Axis.X ? 0 : 2;
		// With count 3 and index 1, v' = 3v - 16, so mesh 16/3..32/3 lands on 0..16 of this block
		// and the rest falls outside to be clipped.
		v[axis] = v[axis] * span.count() - 16f * span.index();
	}

	/**
	 * The box is slightly larger than the block, so vertices lying exactly on a block face survive
	 * float error when clipping.
	 */
	private static final ShapeClip.Convex BLOCK = ShapeClip.box(-0.002f, -0.002f, -0.002f, 16.002f, 16.002f, 16.002f);

	/** Adds a face, or when clipping, the face cut against the block and fanned into triangles. */
	private void emit(List<BakedQuad> out, float[][] p, TextureAtlasSprite sprite, boolean lit, boolean clipToBlock) {
		if (!clipToBlock) {
			BakedQuad q = quad(p, sprite, lit);
			if (q != null) out.add(q);
			return;
		}
		List<float[]> poly = new ArrayList<>(4);
		for (float[] c : p) poly.add(new float[]{c[0], c[1], c[2]});
		poly = ShapeClip.clip(poly, BLOCK);
		// Fewer than three vertices left means the face lies wholly outside this block.
		if (poly.size() < 3) return;
		float[][] tri = new float[4][3];
		for (int i = 1; i + 1 < poly.size(); i++) { // a fan: the clipped polygon is convex
			tri[0] = poly.get(0);
			tri[1] = poly.get(i);
			tri[2] = poly.get(i + 1);
			tri[3] = poly.get(i + 1); // a triangle in a quad's format: the repeated vertex carries no area
			BakedQuad q = quad(tri, sprite, lit);
			if (q != null) out.add(q);
		}
	}

	/** Rotates a vertex about the block's vertical axis from north-facing to the given facing. */
	private static void turn(float[] v, Direction facing) {
		float x = v[0], z = v[2];
		switch (facing) {
			case SOUTH -> {
				v[0] = 16f - x;
				v[2] = 16f - z;
			}
			// For WEST, the north-west corner (0, 0) goes to (0, 16).
			case WEST -> {
				v[0] = z;
				v[2] = 16f - x;
			}
			case EAST -> {
				v[0] = 16f - z;
				v[2] = x;
			}
			default -> {
			}
		}
	}

	/** One quad from four corners in 0..16 space, textured by projection onto its dominant plane. */
	@Nullable
	private static BakedQuad quad(float[][] p, TextureAtlasSprite sprite, boolean lit) {
		float ax = p[1][0] - p[0][0], ay = p[1][1] - p[0][1], az = p[1][2] - p[0][2];
		float bx = p[2][0] - p[0][0], by = p[2][1] - p[0][1], bz = p[2][2] - p[0][2];
		float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
		float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
		// This is a degenerate face: the first three corners coincide or are collinear, so there
		// is no normal and no quad.
		if (len < 1.0e-6f) return null;
		nx /= len;
		ny /= len;
		nz /= len;

		// project onto the dominant plane for the texture coordinates
		int plane = Math.abs(ny) >= Math.abs(nx) && Math.abs(ny) >= Math.abs(nz) ? 1 : Math.abs(nx) >= Math.abs(nz) ? 0 : 2;
		// Eight ints per vertex, for four vertices.
		int[] data = new int[32];
		for (int i = 0; i < 4; i++) {
			float u = switch (plane) {
				case 0 -> p[i][2];
				case 1 -> p[i][0];
				default -> p[i][0];
			}, v = plane == 1 ? p[i][2] : 16f - p[i][1];
			int o = i * 8;
			// Positions are stored in block units, 0..1.
			data[o] = Float.floatToRawIntBits(p[i][0] / 16f);
			data[o + 1] = Float.floatToRawIntBits(p[i][1] / 16f);
			data[o + 2] = Float.floatToRawIntBits(p[i][2] / 16f);
			// The vertex colour is opaque white; for lit faces, 0x00F000F0 packs full block and
			// sky light.
			data[o + 3] = 0xFFFFFFFF;
			data[o + 4] = Float.floatToRawIntBits(sprite.getU(u / 16f));
			data[o + 5] = Float.floatToRawIntBits(sprite.getV(v / 16f));
			data[o + 6] = lit ? 0x00F000F0 : 0;
			data[o + 7] = 0;
		}
		return QuadKit.make(data, Direction.getApproximateNearest(nx, ny, nz),
				QuadKit.material(sprite, -1, true, lit ? 15 : 0, null));
	}

	private TextureAtlasSprite sprite(String material, Skin skin, TextureAtlas atlas) {
		return switch (material) {
			case "glass" -> {
				if (form.crafted()) yield atlas.getSprite(GLASS); // crafted forms always use the tank glass texture
				var picked = BlockTextureResolver.state(skin.glassBlock());
				if (picked != null) yield BlockTextureResolver.sprite(picked, Direction.NORTH);
				int style = TankGlass.clamp(skin.glassStyle());
				yield form.crafted() ? atlas.getSprite(GLASS)
						: atlas.getSprite(style != 0 ? TankGlass.texture(style) : GLASS);
			}
			case "light" -> atlas.getSprite(LENS);
			case "oak" -> atlas.getSprite(framed(form.accent()));
			default -> {
				// the picked frame block if there is one, otherwise the stylized rim
				var picked = BlockTextureResolver.state(skin.frameBlock());
				if (picked != null) yield BlockTextureResolver.sprite(picked, Direction.NORTH);
				yield atlas.getSprite(framed(skin.rim()));
			}
		};
	}

	private static Identifier framed(int index) {
		String[] names = ModBlocks.MATERIALS;
		// An index out of range falls back to the first or last material.
		String name = names[Math.max(0, Math.min(names.length - 1, index))];
		return Identifier.fromNamespaceAndPath("terrariums", "block/rim/framed/" + name);
	}
}
