// Stand-in for Minecraft's ModelRenderProperties (not served here): a model's GUI light, particle sprite and display transforms (kept plain).
package net.minecraft.client.renderer.item;

import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ResolvedModel;
import net.minecraft.client.resources.model.sprite.TextureSlots;
import net.minecraft.world.item.ItemDisplayContext;

public record ModelRenderProperties(boolean usesBlockLight, TextureSlots slots) {
    public static ModelRenderProperties fromResolvedModel(ModelBaker baker, ResolvedModel model, TextureSlots slots) {
        // Always true; Minecraft reads the model's GUI light.
        return new ModelRenderProperties(true, slots);
    }

    public void applyToLayer(ItemStackRenderState.LayerRenderState layer, ItemDisplayContext context) {}
}
