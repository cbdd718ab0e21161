// Stand-in for Minecraft's fluid tint source (not served here): a fluid's colour, alone or at a place in a level.
package net.minecraft.client.color.block;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface FluidTintSource {
    int color(FluidState fluid);

    default int colorInWorld(FluidState fluid, BlockState state, BlockAndTintGetter level, BlockPos pos) {
        return color(fluid);
    }

    /** The biome water colour (0xFF3F76E4 when alone). */
    static FluidTintSource water() {
        return new FluidTintSource() {
            @Override public int color(FluidState fluid) { return 0xFF3F76E4; }
            @Override public int colorInWorld(FluidState fluid, BlockState state, BlockAndTintGetter level, BlockPos pos) {
                return net.minecraft.client.renderer.BiomeColors.getAverageWaterColor(level, pos) | 0xFF000000;
            }
        };
    }
}
