/*
 * Builds the bat crevice's model. collectParts reads the block above, swaps air for stone, picks
 * one of eight layouts from the position's hash, and fetches or builds a cached part for that host
 * and layout. make draws twelve seeded random chips hanging from the top face, textured and
 * tint-flagged from the host's underside via BranchModel's lookups, so one key always yields the
 * same chips. PerchClient clears the cache at each model bake.
 */
package com.torlevik.natureworkshop.perch.client;

import com.torlevik.natureworkshop.perch.CreviceBlock;
import com.torlevik.terrariums.client.render.ModelParts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.DelegateBlockStateModel;

/**
 * The bat crevice's model: small chips hanging from the block above, textured and tinted like
 * that block's underside.
 */
public final class CreviceModel extends DelegateBlockStateModel {

    /**
     * Index 0 because the crevice registers a single tint source, which colours by the block
     * above.
     */
    public static final int HOST_TINT = 0;

    private record Key(BlockState host, int seed) {}

    /**
     * Shared by every render call; computeIfAbsent on this map builds each key's part once.
     */
    private static final Map<Key, BlockStateModelPart> MADE = new ConcurrentHashMap<>();

    public CreviceModel(BlockStateModel placeholder) {
        super(placeholder);
    }

    /** Empty the cache, before new art is read. */
    static void forget() {
        MADE.clear();
    }

    @Override
    public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random,
                             List<BlockStateModelPart> out) {
        if (state == null || !(state.getBlock() instanceof CreviceBlock)) {
            super.collectParts(level, pos, state, random, out);
            return;
        }
        // Air is replaced by stone below, so a crevice with nothing above still gets a texture.
        BlockState host = level.getBlockState(pos.above());
        // One of eight layouts of the chips, picked from the position.
        int position = (int) (Mth.getSeed(pos) & 7L);
        // Mth.getSeed(pos) & 7 keeps the low three bits, so at most eight parts exist per host.
        out.add(MADE.computeIfAbsent(
                new Key(
                        host.isAir() ? Blocks.STONE.defaultBlockState() : host,
                        position),
                CreviceModel::make));
    }

    private static BlockStateModelPart make(Key key) {
        List<BakedQuad> out = new ArrayList<>();
        TextureAtlasSprite face = BranchModel.sprite(key.host(), Direction.DOWN);
        int tint = BranchModel.tint(key.host(), Direction.DOWN) >= 0 ? HOST_TINT : -1;
        // A light grey vertex colour, to shade the chips a little.
        int shadow = 0xFFC4C4C4;
        RandomSource rng = null;
        // The seed depends only on the layout: layout 0 gives 9301, layout 1 gives 9301 + 49297 =
        // 58598.
        RandomSource random = RandomSource.create(9301L + key.seed() * 49297L);
        for (int i = 0; i < 12; i++) {
            // Width and depth are 1.5, 2.5 or 3.5 pixels; height is 0.5, 1 or 1.5.
            float w = 1.5F + random.nextInt(3);
            float d = 1.5F + random.nextInt(3);
            float h = 0.5F + random.nextInt(3) * 0.5F;
            // x stays below 0.5 + (15 - w), so x + w stays under 15.5 and the chip stays inside
            // the block.
            float x = 0.5F + random.nextFloat() * (15 - w);
            float z = 0.5F + random.nextFloat() * (15 - d);
            // A chip hanging from the top of the block, open at the top.
            QuadKit.box(
                    out, x, 16 - h, z, x + w, 16, z + d, face, tint, shadow, null, Direction.UP);
            // Some deeper chips get a smaller one hanging below them.
            if (h >= 1 && random.nextInt(3) == 0) {
                // Only chips 1 or more deep, one time in three: the smaller chip is centred with
                // side w - 1.5, but never under 0.75 (w = 3.5 gives 2).
                float s = Math.max(0.75F, w - 1.5F);
                float gap = 1.0F;
                QuadKit.box(
                        out,
                        x + (w - s) / 2,
                        16 - h - gap,
                        z + (d - s) / 2,
                        x + (w + s) / 2,
                        16 - h,
                        z + (d + s) / 2,
                        face,
                        tint,
                        shadow,
                        null,
                        Direction.UP);
            }
        }
        // The host's underside sprite also serves as the particle material.
        return ModelParts.of(List.copyOf(out), true, new Material.Baked(face, false));
    }
}
