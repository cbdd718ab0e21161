// Stand-in helper for this build (no Minecraft counterpart): the model given to a state without a baked one: a full cube, each face of the block's own texture (block/<name>), culled on its side.
package net.minecraft.client.resources.model;

import java.util.List;

import com.mojang.math.Quadrant;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.dispatch.BlockModelRotation;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.cuboid.CuboidFace;
import net.minecraft.client.resources.model.cuboid.FaceBakery;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Built per state by of(), which finds block/<name> in the blocks atlas and bakes the six faces of
 * a 0..16 box with the whole sprite and identity rotation. Each face is culled on its own side,
 * and the item sheets are translucent or cutout as the sprite's layer is.
 */
public record CubeModel(BlockStateModelPart part) implements BlockStateModel {
    private static final ModelBaker.Interner SAME = new ModelBaker.Interner() {
        @Override public Vector3fc vector(Vector3fc v) { return v; }
        @Override public BakedQuad.MaterialInfo materialInfo(BakedQuad.MaterialInfo m) { return m; }
    };

    public static CubeModel of(BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        TextureAtlasSprite sprite = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS)
                .getSprite(id.withPath("block/" + id.getPath()));
        ChunkSectionLayer layer = ChunkSectionLayer.byTransparency(sprite.transparency());
        boolean clear = layer.translucent();
        BakedQuad.MaterialInfo material = new BakedQuad.MaterialInfo(sprite, layer,
                clear ? Sheets.translucentBlockItemSheet() : Sheets.cutoutBlockItemSheet(),
                clear ? Sheets.translucentBlockItemGlintSheet() : Sheets.cutoutBlockItemGlintSheet(),
                clear ? Sheets.translucentBlockItemGlintSpecialSheet() : Sheets.cutoutBlockItemGlintSpecialSheet(),
                -1, null, 0, true);
        QuadCollection.Builder quads = new QuadCollection.Builder();
        for (Direction d : Direction.values())
            quads.addCulledFace(d, FaceBakery.bakeQuad(SAME, new Vector3f(0, 0, 0), new Vector3f(16, 16, 16),
                    new CuboidFace.UVs(0, 0, 16, 16), Quadrant.R0, material, d, BlockModelRotation.IDENTITY, null, null));
        return new CubeModel(new SimpleModelWrapper(quads.build(), true, new Material.Baked(sprite, false)));
    }

    @Override
    public void collectParts(RandomSource random, List<BlockStateModelPart> out) { out.add(part); }

    @Override
    public Material.Baked particleMaterial() { return part.particleMaterial(); }
}
