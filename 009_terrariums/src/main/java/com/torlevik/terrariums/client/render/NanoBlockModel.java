/*
 * Re-skins a nano tank's base model from the frame choices held in its model data. When those
 * choices are missing or equal the defaults, the base parts pass through untouched. Otherwise it
 * looks up a default sprite and a chosen sprite for each of the three frame slots, and rebuilds
 * every base part so that quads showing a default sprite show the chosen one. The rebuilt parts
 * are cached per base part object and frame choice.
 */
package com.torlevik.terrariums.client.render;

import com.torlevik.terrariums.TankRims;
import com.torlevik.terrariums.block.entity.NanoTankBlockEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.DelegateBlockStateModel;

/**
 * Re-skins a nano tank's base model with its frame sprites: every quad showing one of the default frame
 * sprites swaps to the sprite of the frame chosen for that slot. Rewritten parts are cached per
 * (base part, frame slots).
 */
public class NanoBlockModel extends DelegateBlockStateModel {
    /**
     * The key compares base parts by identity, and no entry is ever removed.
     */
    private final Map<ModelParts.Key, BlockStateModelPart> cache = new ConcurrentHashMap<>();

    public NanoBlockModel(BlockStateModel base) {
        super(base);
    }

    @Override
    public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state,
                             RandomSource random, List<BlockStateModelPart> parts) {
        // Assumes at least three entries whenever it is present and not the defaults.
        int[] frames = level.getModelData(pos).get(NanoTankBlockEntity.FRAMES);
        if (frames == null || Arrays.equals(frames, NanoTankBlockEntity.DEFAULT_FRAMES)) {
            super.collectParts(level, pos, state, random, parts);
            return;
        }
        TextureAtlasSprite[] from = new TextureAtlasSprite[3];
        TextureAtlasSprite[] to = new TextureAtlasSprite[3];
        for (int i = 0; i < 3; i++) {
            from[i] = sprite(NanoTankBlockEntity.DEFAULT_FRAMES[i]);
            to[i] = sprite(frames[i]);
        }
        List<BlockStateModelPart> base = new ArrayList<>();
        super.collectParts(level, pos, state, random, base);
        // Arrays use identity equality, so the frames become a string such as "[0, 4, 4]"; equal
        // choices then give equal keys.
        String variant = Arrays.toString(frames);
        for (BlockStateModelPart part : base) {
            parts.add(cache.computeIfAbsent(new ModelParts.Key(part, variant),
                    k -> ModelParts.mapped(part, q -> {
                        for (int i = 0; i < 3; i++) {
                            // Sprites are compared by reference, and the first matching slot wins;
                            // a slot whose choice equals its default is skipped.
                            if (q.materialInfo().sprite() == from[i] && from[i] != to[i]) {
                                return QuadKit.reskin(q, to[i]);
                            }
                        }
                        return q;
                    })));
        }
    }

    private static TextureAtlasSprite sprite(int material) {
        // Material is clamped to 0..15 before indexing NAMES, so -3 reads entry 0 and 20 reads
        // entry 15.
        String name = TankRims.NAMES[Math.max(0, Math.min(15, material))];
        return Sprites.block(Identifier.fromNamespaceAndPath("terrariums", "block/rim/framed/" + name));
    }
}
