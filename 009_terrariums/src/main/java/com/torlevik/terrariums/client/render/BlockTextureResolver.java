/*
 * Turns a block id string into a default block state and picks one atlas sprite per state and face
 * from that state's model. Results are cached in a map. sprite compares the missing-texture sprite
 * with the one from the previous call and empties the cache when it differs, then resolves a
 * missing entry. resolve picks, in order, a quad culled toward the face, an unculled quad facing
 * that way, any unculled quad, and finally the model's particle sprite.
 */
package com.torlevik.terrariums.client.render;

import com.torlevik.terrariums.BlockTextureSelection;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Resolves a chosen block's representative atlas sprite for one tank face. */
public final class BlockTextureResolver {
    /**
     * The numeric state id is part of the key, so different states of one block are cached
     * separately.
     */
    private record SpriteKey(int stateId, Direction face) {}

    private static final Map<SpriteKey, TextureAtlasSprite> FACE_SPRITES = new ConcurrentHashMap<>();
    /**
     * Holds the missing-texture sprite seen on the previous call. It starts null, so the first
     * call always clears the cache.
     */
    private static TextureAtlasSprite atlasMarker;

    private BlockTextureResolver() {}

    public static @Nullable BlockState state(String id) {
        String normalized = BlockTextureSelection.normalize(id);
        // Both a null and an empty normalised id give null.
        if (normalized == null || normalized.isEmpty()) return null;
        Block block = BuiltInRegistries.BLOCK.getOptional(Identifier.tryParse(normalized)).orElse(null);
        // Ids not found in the block registry give null. Only the default state is returned, so
        // block properties are never chosen here.
        return block == null ? null : block.defaultBlockState();
    }

    public static TextureAtlasSprite sprite(BlockState state, Direction face) {
        Minecraft minecraft = Minecraft.getInstance();
        // A new missing-texture sprite means the atlas was rebuilt, so cached sprites are stale.
        TextureAtlasSprite marker = Sprites.block(MissingTextureAtlasSprite.getLocation());
        if (marker != atlasMarker) {
            FACE_SPRITES.clear();
            atlasMarker = marker;
        }

        // resolve runs once per state and face until the next cache clear.
        return FACE_SPRITES.computeIfAbsent(new SpriteKey(Block.getId(state), face), key -> resolve(minecraft, state,
                face));
    }

    private static TextureAtlasSprite resolve(Minecraft minecraft, BlockState state, Direction face) {
        BlockStateModel model = BlockDraw.model(state);
        // A fixed seed of 0 makes models with random variants return the same quads every time, so
        // the cached sprite stays stable.
        List<BakedQuad> quads = BlockDraw.quads(model, face, RandomSource.create(0L));
        if (!quads.isEmpty()) return quads.get(0).materialInfo().sprite();

        // A null direction asks for the unculled quads, which are then searched for one facing the
        // wanted side.
        quads = BlockDraw.quads(model, null, RandomSource.create(0L));
        for (BakedQuad quad : quads) {
            if (quad.direction() == face) return quad.materialInfo().sprite();
        }

        // When the model has no quads at all, the particle sprite is used.
        if (!quads.isEmpty()) return quads.get(0).materialInfo().sprite();
        return model.particleMaterial().sprite();
    }
}
