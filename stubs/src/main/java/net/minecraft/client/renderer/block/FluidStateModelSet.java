// Stand-in for Minecraft's fluid model set (not served here): the model of each fluid, made on first ask from the fluid's still/flowing sprites.
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.FluidTintSource;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public class FluidStateModelSet {
    private final Map<Fluid, FluidModel> models = new HashMap<>();

    public FluidModel get(FluidState state) {
        if (state.isEmpty()) return null;
        return models.computeIfAbsent(state.getType(), fluid -> make(state));
    }

    public Map<Fluid, FluidModel> models() { return models; }

    private static FluidModel make(FluidState state) {
        Identifier id = BuiltInRegistries.FLUID.getKey(state.getType());
        String name = id.getPath().replace("flowing_", "");
        var atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
        Material.Baked still = new Material.Baked(atlas.getSprite(id.withPath("block/" + name + "_still")), false);
        Material.Baked flow = new Material.Baked(atlas.getSprite(id.withPath("block/" + name + "_flow")), false);
        boolean water = state.is(FluidTags.WATER);
        return new FluidModel(water ? ChunkSectionLayer.TRANSLUCENT : ChunkSectionLayer.SOLID, still, flow,
                water ? new Material.Baked(atlas.getSprite(id.withPath("block/water_overlay")), false) : null,
                water ? FluidTintSource.water() : null, null);
    }
}
