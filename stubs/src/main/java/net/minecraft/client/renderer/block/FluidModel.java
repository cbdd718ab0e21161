// Stand-in for Minecraft's FluidModel (not served here): how a fluid looks: layer, still/flowing/overlay sprites, tint and an optional custom renderer.
package net.minecraft.client.renderer.block;

import net.minecraft.client.color.block.FluidTintSource;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.sprite.Material;
import net.neoforged.neoforge.client.fluid.CustomFluidRenderer;

public record FluidModel(ChunkSectionLayer layer, Material.Baked stillMaterial, Material.Baked flowingMaterial,
        Material.Baked overlayMaterial, FluidTintSource fluidTintSource, CustomFluidRenderer customRenderer) {
}
