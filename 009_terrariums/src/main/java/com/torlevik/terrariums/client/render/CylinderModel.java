package com.torlevik.terrariums.client.render;

import com.torlevik.terrariums.TankGlass;
import com.torlevik.terrariums.block.TerrariumBlock;
import com.torlevik.terrariums.habitat.RoundShape;
import com.torlevik.terrariums.registry.ModBlocks;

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
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.client.model.DelegateBlockStateModel;
import net.neoforged.neoforge.model.data.ModelData;

/**
 * A round tank built from a per-pixel shape: a ring at the base and at the rim, a floor under
 * the base, an optional open lid, and glass panes along the inside of the ring.
 */
public final class CylinderModel extends DelegateBlockStateModel {

    /** Base's top face, in pixels. */
    private static final float BASE_TOP = 2f;
    /** Where the top ring starts inside the block. */
    private static final float RING_BOTTOM = 14.5f;
    /** The open lid's height. */
    private static final float LID_Y = 15.25f;
    /** How far a pane sits out from its wall pixel, and how far its ends extend. */
    private static final float PANE_OUT = 0.25f;
    private static final Identifier BOTTOM =
            Identifier.fromNamespaceAndPath("terrariums", "block/styled/terrarium_bottom_0");
    private static final Identifier LID =
            Identifier.fromNamespaceAndPath("terrariums", "block/terrarium_top_open");
    private static final Identifier GLASS =
            Identifier.fromNamespaceAndPath("terrariums", "block/tank/cylinder_glass");

    /**
     * This is the cache key for one layer. buildAll reads every field, so any new input it reads
     * must become a field here, or cached quads go stale.
     */
    private record Build(RoundShape.Key shape, RoundShape.Skin skin,
            boolean top, boolean base, boolean open, boolean glass, float baseTop) {}

    /**
     * cache holds the frame and glass layers under separate keys. parts is keyed only by the frame
     * key, the one with glass false.
     */
    private final Map<Build, PixelBaker.Quads> cache = new ConcurrentHashMap<>();
    private final Map<Build, BlockStateModelPart> parts = new ConcurrentHashMap<>();
    private final boolean aquarium;

    public CylinderModel(@Nullable BlockStateModel original, boolean aquarium) {
        super(original);
        this.aquarium = aquarium;
    }

    @Override
    public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state,
                             RandomSource random, List<BlockStateModelPart> parts) {
        ModelData data = level.getModelData(pos);
        RoundShape.Key shape = (RoundShape.Key) data.get(RoundShape.MODEL_KEY);
        // Without model data the block renders as the lone shape with no skin.
        if (shape == null) shape = RoundShape.LONE;
        RoundShape.Skin skin = (RoundShape.Skin) data.get(RoundShape.MODEL_SKIN);
        if (skin == null) skin = RoundShape.Skin.NONE;
        // Each end is drawn unless the matching property is present and true. A state without OPEN
        // counts as closed.
        boolean top = !state.hasProperty((Property) TerrariumBlock.UP)
                || !(Boolean) state.getValue((Property) TerrariumBlock.UP);
        boolean base = !state.hasProperty((Property) TerrariumBlock.DOWN)
                || !(Boolean) state.getValue((Property) TerrariumBlock.DOWN);
        boolean open = state.hasProperty((Property) TerrariumBlock.OPEN)
                && (Boolean) state.getValue((Property) TerrariumBlock.OPEN);
        // The model data may raise the base's top, but never below BASE_TOP.
        Integer drawnBase = (Integer) data.get(RoundShape.MODEL_BASE);
        // Example: no value gives 2, a value of 1 gives 2, and a value of 5 gives 5.
        float baseTop = drawnBase == null ? BASE_TOP : Math.max(BASE_TOP, drawnBase.intValue());
        Build frame = new Build(shape, skin, top, base, open, false, baseTop);

        // The glass layer reuses the frame key with glass set true, so both layers always agree on
        // shape, skin, ends and base height.
        parts.add(this.parts.computeIfAbsent(frame, f -> ModelParts.layered(
                cache.computeIfAbsent(f, this::build),
                cache.computeIfAbsent(new Build(f.shape(), f.skin(), f.top(), f.base(), f.open(), true, f.baseTop()), this::build),
                true, delegate.particleMaterial())));
    }

    // Water over the inner pixels of the lone shape, from above the base up to the top ring.
    private List<BakedQuad> itemWater() {
        RoundShape.Key lone = RoundShape.LONE;
        // Here y0 is 2.
        int y0 = (int) Math.ceil(BASE_TOP); // never inside the base
        return PixelBaker.water((x, y, z) -> y >= y0 && lone.at(x, z) == 2,
                y0, RING_BOTTOM).all();
    }

    public static TankItemModel.Passes itemPasses(boolean aquarium) {
        // build and itemWater never read the delegate, so a null one works here. collectParts must
        // not be called on this instance, because it reads delegate.particleMaterial().
        CylinderModel m = new CylinderModel(null, aquarium);
        RoundShape.Skin skin = RoundShape.Skin.NONE;
        // The item shows the lone shape closed, with both ends, the default skin and the lowest
        // base.
        List<BakedQuad> frame = m.build(new Build(RoundShape.LONE, skin, true, true, false, false, BASE_TOP)).all();
        List<BakedQuad> glass = m.build(new Build(RoundShape.LONE, skin, true, true, false, true, BASE_TOP)).all();
        return new TankItemModel.Passes(frame, aquarium ? m.itemWater() : List.of(), glass);
    }

    /** One layer of the model (frame or glass) with every side drawn. */
    private PixelBaker.Quads build(Build b) {
        return buildAll(b).sidesAlwaysDrawn();
    }

    /** The glass panes for a glass build, otherwise the rings, floor and lid. */
    private PixelBaker.Quads buildAll(Build b) {
        TextureAtlas atlas = Sprites.blockAtlas();
        PixelBaker.Quads out = new PixelBaker.Quads();
        RoundShape.Key s = b.shape();

        if (b.glass()) {
            // Without a base the glass starts at 0, and without a top it runs to 16, so the panes
            // of stacked blocks meet at the joint. Example: a base and no top gives 2..16.
            glass(out, s, b.base() ? b.baseTop() : 0f, b.top() ? RING_BOTTOM : 16f, glassSkin(b.skin(), atlas));
            return out;
        }
        PixelBaker.Sprites frame = frameSkin(b.skin());
        // Each end only where the block actually has one.
        if (b.base()) {
            ring(out, s, 0f, b.baseTop(), frame);
            TextureAtlasSprite bottom = atlas.getSprite(BOTTOM);
            // The floor covers only inner pixels; ring pixels get their bottom face from ring().
            flat(out, s, (byte) 2, 0f, Direction.DOWN, d -> bottom);
        }
        if (b.top()) {
            ring(out, s, RING_BOTTOM, 16f, frame);
            if (b.open()) {
                TextureAtlasSprite lid = atlas.getSprite(LID);
                // Both faces, so the lid reads from beneath too.
                flat(out, s, (byte) 2, LID_Y, Direction.UP, d -> lid);
                flat(out, s, (byte) 2, LID_Y, Direction.DOWN, d -> lid);
            }
        }
        return out;
    }

    /** The frame's skin: the frame block's texture when that block resolves, the framed
     *  material texture otherwise. */
    private PixelBaker.Sprites frameSkin(RoundShape.Skin skin) {
        BlockState picked = BlockTextureResolver.state(skin.frameBlock());
        if (picked != null) return d -> BlockTextureResolver.sprite(picked, d);
        TextureAtlasSprite frame = Sprites.block(Identifier.fromNamespaceAndPath(
                "terrariums", "block/rim/framed/" + ModBlocks.MATERIALS[
                Math.max(0, Math.min(15, skin.frameMaterial()))]));
        return d -> frame;
    }

    /** The skin's real block first, then the glass style, then clean glass for style 0. */
    private PixelBaker.Sprites glassSkin(RoundShape.Skin skin, TextureAtlas atlas) {
        BlockState picked = BlockTextureResolver.state(skin.glassBlock());
        if (picked != null) return d -> BlockTextureResolver.sprite(picked, d);
        int style = TankGlass.clamp(skin.glassStyle());
        // Style 0 takes this model's own cylinder glass instead of a TankGlass texture.
        TextureAtlasSprite sprite = atlas.getSprite(style == 0 ? GLASS : TankGlass.texture(style));
        return d -> sprite;
    }

    private static boolean ringPixel(RoundShape.Key s, int x, int z) {
        return s.at(x, z) == 1;
    }

    // ========================================================================================
    // Glass
    // ========================================================================================

    /** Panes over [y0, y1] wherever an inner pixel borders the ring, one scan per row and
     *  column in each of the four directions. */
    private void glass(PixelBaker.Quads out, RoundShape.Key s, float y0, float y1, PixelBaker.Sprites tex) {
        for (int z = 0; z < 16; z++) {
            paneRun(out, s, z, y0, y1, Direction.NORTH, tex);
            paneRun(out, s, z, y0, y1, Direction.SOUTH, tex);
        }
        for (int x = 0; x < 16; x++) {
            paneRun(out, s, x, y0, y1, Direction.WEST, tex);
            paneRun(out, s, x, y0, y1, Direction.EAST, tex);
        }
    }

    /** Each maximal run of inner pixels bordering the ring toward {@code toRing} gets one pane,
     *  PANE_OUT out toward the ring, drawn on both sides. */
    private void paneRun(PixelBaker.Quads out, RoundShape.Key s, int line, float y0, float y1,
                         Direction toRing, PixelBaker.Sprites tex) {
        // A pane facing north or south lies along x, so i walks x and line is z. Otherwise i walks
        // z and line is x.
        boolean alongX = toRing.getAxis() == Direction.Axis.Z; // pane runs along x
        int run = -1; // start of the current run, or -1
        // i reaches 16 with on left false, which closes a run that ends at the last pixel.
        for (int i = 0; i <= 16; i++) {
            boolean on = false;
            if (i < 16) {
                int x = alongX ? i : line, z = alongX ? line : i;
                // Key.at must answer for coordinates from -1 to 16, one pixel outside the grid,
                // both here and in paneAt.
                on = s.at(x, z) == 2 && ringPixel(s, x + toRing.getStepX(), z + toRing.getStepZ());
            }
            if (on && run < 0) run = i;
            if (!on && run >= 0) {
                // An end sits flush where the neighbouring pixel carries a pane too, and
                // extends by PANE_OUT otherwise.
                float lo = paneAt(s, line, run - 1, toRing, alongX) ? 0f : PANE_OUT;
                float hi = paneAt(s, line, i, toRing, alongX) ? 0f : PANE_OUT;
                float x0, x1, z0, z1;
                // Example: a run over x 4..7 with no bordering pane at either end spans x
                // 3.75..8.25. Facing NORTH on row 3, it sits at z 2.75, inside the ring pixel.
                if (alongX) { x0 = run - lo; x1 = i + hi; z0 = z1 = toRing == Direction.NORTH
                        ? line - PANE_OUT : line + 1 + PANE_OUT; }
                else { z0 = run - lo; z1 = i + hi; x0 = x1 = toRing == Direction.WEST
                        ? line - PANE_OUT : line + 1 + PANE_OUT; }
                PixelBaker.face(out, x0, y0, z0, x1, y1, z1, toRing, tex, -1);
                PixelBaker.mirrored(out, x0, y0, z0, x1, y1, z1, toRing.getOpposite(), tex, -1);
                run = -1;
            }
        }
    }

    /** Whether pixel {@code i} along the line is an inner pixel bordering the ring toward
     *  {@code toRing}; false outside [-1, 16]. */
    private boolean paneAt(RoundShape.Key s, int line, int i, Direction toRing, boolean alongX) {
        if (i < -1 || i > 16) return false;
        int x = alongX ? i : line, z = alongX ? line : i;
        return s.at(x, z) == 2 && ringPixel(s, x + toRing.getStepX(), z + toRing.getStepZ());
    }

    // ========================================================================================
    // The rings and flat faces
    // ========================================================================================

    private void ring(PixelBaker.Quads out, RoundShape.Key s, float y0, float y1, PixelBaker.Sprites tex) {
        PixelBaker.Mask mask = (x, z) -> ringPixel(s, x, z);
        // The top face sits at y1 facing up and the bottom face at y0 facing down, with walls
        // between them.
        PixelBaker.horizontal(out, mask, y1, Direction.UP, tex, -1);
        PixelBaker.horizontal(out, mask, y0, Direction.DOWN, tex, -1);
        PixelBaker.walls(out, mask, y0, y1, tex, -1);
    }

    /** A horizontal face over the pixels of one class of the shape. */
    private void flat(PixelBaker.Quads out, RoundShape.Key s, byte cls, float y, Direction d,
                        PixelBaker.Sprites tex) {
        PixelBaker.horizontal(out, (x, z) -> s.at(x, z) == cls, y, d, tex, -1);
    }
}
