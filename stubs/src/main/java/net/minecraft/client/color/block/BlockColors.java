// Stand-in for Minecraft's BlockColors (not served here): the tint source layers registered per block.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = new HashMap<>();

    /** The vanilla layers of the stood-in blocks: grass and plants take the grass colour, leaves foliage, water its own. */
    public static BlockColors createDefault() {
        // Only the blocks registered below get tint layers, so any other block, such as birch
        // leaves or redstone wire, gets none; Minecraft's default set covers many more blocks.
        BlockColors colors = new BlockColors();
        colors.register(List.of(biome(0x91BD59, BiomeColors::getAverageGrassColor)), Blocks.GRASS_BLOCK, Blocks.SHORT_GRASS,
                Blocks.FERN, Blocks.TALL_GRASS, Blocks.LARGE_FERN);
        colors.register(List.of(biome(0x48B518, BiomeColors::getAverageFoliageColor)), Blocks.OAK_LEAVES, Blocks.JUNGLE_LEAVES);
        colors.register(List.of(biome(0x3F76E4, BiomeColors::getAverageWaterColor)), Blocks.WATER);
        return colors;
    }

    private interface InWorld {
        int color(BlockAndTintGetter level, BlockPos pos);
    }

    private static BlockTintSource biome(int fallback, InWorld inWorld) {
        return new BlockTintSource() {
            @Override
            public int color(BlockState state) {
                return fallback;
            }

            @Override
            public int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
                return level == null || pos == null ? fallback : inWorld.color(level, pos);
            }
        };
    }

    public void register(List<BlockTintSource> layers, Block... blocks) {
        for (Block b : blocks) sources.put(b, List.copyOf(layers));
    }

    public List<BlockTintSource> getTintSources(BlockState state) {
        return sources.getOrDefault(state.getBlock(), List.of());
    }

    public BlockTintSource getTintSource(BlockState state, int index) {
        List<BlockTintSource> layers = getTintSources(state);
        return index >= 0 && index < layers.size() ? layers.get(index) : null;
    }
}
