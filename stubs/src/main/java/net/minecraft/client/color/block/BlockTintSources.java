// Stand-in for Minecraft's BlockTintSources (not served here): the vanilla tint sources (grass, foliage, water) read from the biome at a place.
package net.minecraft.client.color.block;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockTintSources {
    private BlockTintSources() {}

    public static BlockTintSource constant(int colour) { return state -> colour; }

    public static BlockTintSource water() {
        return new BlockTintSource() {
            @Override public int color(BlockState state) { return 0xFF3F76E4; }
            @Override public int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
                return BiomeColors.getAverageWaterColor(level, pos);
            }
        };
    }

    public static BlockTintSource grass() {
        return new BlockTintSource() {
            @Override public int color(BlockState state) { return 0xFF91BD59; }
            @Override public int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
                return BiomeColors.getAverageGrassColor(level, pos);
            }
        };
    }

    public static BlockTintSource foliage() {
        return new BlockTintSource() {
            @Override public int color(BlockState state) { return 0xFF77AB2F; }
            @Override public int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
                return BiomeColors.getAverageFoliageColor(level, pos);
            }
        };
    }
}
