/*
 * Draws a tank light shaped like its tank, built from the round-shape key, style, placement and
 * housing that the block supplies through model data. collectParts packs those values into a Build
 * record and bakes each distinct Build only once, caching the part in a shared map. build lays a
 * hood top, a lens underside and side walls over the shape's mask, then either keeps that
 * geometry, lowers it by the drop, or shrinks it inside the tank and adds a stem. Without a shape
 * key the delegate model is drawn unchanged.
 */
package com.torlevik.terrariums.client.render;

import com.torlevik.terrariums.block.TankLightBlock;
import com.torlevik.terrariums.block.entity.TankLightBlockEntity;
import com.torlevik.terrariums.habitat.FormShape;
import com.torlevik.terrariums.habitat.RoundShape;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.client.model.DelegateBlockStateModel;
import net.neoforged.neoforge.model.data.ModelData;

/**
 * Draws a tank light in the shape of its tank, with the hood in the mounted housing's textures (or the
 * styled defaults) and the lens on the underside.
 */
public final class LampModel extends DelegateBlockStateModel {
    /**
     * Everything a baked lamp depends on; one part is baked and cached per distinct build.
     */
    private record Build(RoundShape.Key shape, int style, boolean inside, float drop, String housing) {}

    /**
     * Entries are only ever added, so each distinct Build keeps its baked part for as long as this
     * model lives.
     */
    private final Map<Build, BlockStateModelPart> cache = new ConcurrentHashMap<>();

    /**
     * Heights of the hood's top face and the lens face; the walls span between the two.
     */
    private static final float TOP = 2.55f;
    private static final float BOTTOM_Y = 0.05f;

    /**
     * A lamp placed inside the tank is shrunk to this width and depth and hung {@link #INSIDE_DROP}
     * pixels lower from a small stem.
     */
    private static final float INSIDE_WIDTH = 0.82f;
    private static final float INSIDE_DEPTH = 0.46f;
    /**
     * Also the lower edge of the stem faces, so the stem runs from this height up to 0.
     */
    private static final float INSIDE_DROP = -5f;

    /** The lens texture on the lamp's underside. */
    private static final Identifier LENS =
            Identifier.fromNamespaceAndPath("terrariums", "block/tank_light_lens");

    public LampModel(BlockStateModel original) {
        super(original);
    }


    @Override
    public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state,
                             RandomSource random, List<BlockStateModelPart> parts) {
        ModelData data = level.getModelData(pos);
        // A missing shape key means nothing tank-shaped can be built, so the plain delegate parts
        // are used instead.
        RoundShape.Key shape = data.get(RoundShape.MODEL_KEY);
        if (shape == null || state == null) {
            super.collectParts(level, pos, state, random, parts);
            return;
        }
        // A state without the STYLE property uses style 0, which picks the texture
        // tank_light_top_0.
        int style = state.hasProperty(TankLightBlock.STYLE) ? state.getValue(TankLightBlock.STYLE) : 0;
        Boolean inside = data.get(FormShape.MODEL_INSIDE);
        Float drop = data.get(FormShape.MODEL_DROP);
        // Nulls are normalised first (inside to false, drop to 0, housing to ""), so equal inputs
        // always give an equal Build key; two lamps with the same shape, style 2, outside and no
        // drop share one baked part.
        parts.add(cache.computeIfAbsent(
                new Build(shape, style, inside != null && inside, drop == null ? 0f : drop, housingOf(data)),
                b -> ModelParts.of(build(b), true, delegate.particleMaterial())));
    }

    /**
     * Turns a missing housing into "" so the record key never holds null.
     */
    private static String housingOf(ModelData data) {
        String id = data.get(TankLightBlockEntity.MODEL_HOUSING);
        return id == null ? "" : id;
    }


    private PixelBaker.Quads build(Build b) {
        TextureAtlas atlas = Sprites.blockAtlas();
        TextureAtlasSprite side = delegate.particleMaterial().sprite();
        TextureAtlasSprite top = atlas.getSprite(Identifier.fromNamespaceAndPath("terrariums",
                "block/styled/tank_light_top_" + b.style));
        TextureAtlasSprite lens = atlas.getSprite(LENS);

        RoundShape.Key s = b.shape;
        // A cell belongs to the lamp wherever the shape key reports a nonzero value at that x and
        // z.
        PixelBaker.Mask mask = (x, z) -> s.at(x, z) != 0;

        PixelBaker.Quads out = new PixelBaker.Quads();
        // When the housing resolves to a block state, both hood faces take that block's sprite for
        // each direction; otherwise the top uses the styled texture and the sides use the
        // delegate's particle sprite.
        BlockState picked = BlockTextureResolver.state(b.housing);
        PixelBaker.Sprites hoodTop = picked != null ? d -> BlockTextureResolver.sprite(picked, d) : d -> top;
        PixelBaker.Sprites hoodSide = picked != null ? d -> BlockTextureResolver.sprite(picked, d) : d -> side;
        PixelBaker.horizontal(out, mask, TOP, Direction.UP, hoodTop, -1);
        PixelBaker.horizontal(out, mask, BOTTOM_Y, Direction.DOWN, d -> lens, 0, true);
        PixelBaker.walls(out, mask, BOTTOM_Y, TOP, hoodSide, -1);

        // Width and depth factors of 1 keep the lamp's size, so only the drop moves it.
        if (!b.inside && b.drop != 0f) return PixelBaker.shrunk(out, 1f, 1f, b.drop);
        if (!b.inside) return out;

        // Inside the tank the stored drop is ignored and the fixed INSIDE_DROP is used.
        PixelBaker.Quads hung = PixelBaker.shrunk(out, INSIDE_WIDTH, INSIDE_DEPTH, INSIDE_DROP);
        TextureAtlasSprite stem = delegate.particleMaterial().sprite();
        // Four faces at x and z 7 and 9 form a two-by-two column, open at both ends, that links
        // the hung lamp up to height 0.
        PixelBaker.face(hung, 7, INSIDE_DROP, 7, 9, 0, 7, Direction.NORTH, d -> stem, -1);
        PixelBaker.face(hung, 7, INSIDE_DROP, 9, 9, 0, 9, Direction.SOUTH, d -> stem, -1);
        PixelBaker.face(hung, 7, INSIDE_DROP, 7, 7, 0, 9, Direction.WEST, d -> stem, -1);
        PixelBaker.face(hung, 9, INSIDE_DROP, 7, 9, 0, 9, Direction.EAST, d -> stem, -1);
        return hung;
    }

}
