// Stand-in for Minecraft's ResolvedModel (not served here): a model with its parents resolved: textures and geometry.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.dispatch.BlockModelRotation;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.sprite.TextureSlots;

public interface ResolvedModel {
    TextureSlots getTopTextureSlots();

    QuadCollection bakeTopGeometry(TextureSlots slots, ModelBaker baker, BlockModelRotation rotation);

    default boolean getTopAmbientOcclusion() { return true; }
}
