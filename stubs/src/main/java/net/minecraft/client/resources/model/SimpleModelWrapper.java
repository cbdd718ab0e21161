// Stand-in for Minecraft's SimpleModelWrapper (not served here): a model part made of a quad collection, AO flag and particle sprite.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;

public record SimpleModelWrapper(QuadCollection quads, boolean useAmbientOcclusion, Material.Baked particleMaterial)
        implements BlockStateModelPart {
    @Override
    public List<BakedQuad> getQuads(Direction side) { return quads.getQuads(side); }
}
