// Stand-in for NeoForge's CustomFluidRenderer (not served here): a hook that may draw a fluid itself (true) instead of the vanilla renderer.
package net.neoforged.neoforge.client.fluid;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

@FunctionalInterface
public interface CustomFluidRenderer {
    boolean renderFluid(FluidRenderer renderer, FluidState fluid, BlockAndTintGetter level, BlockPos pos,
            FluidRenderer.Output out, BlockState state);
}
