// Stand-in for Minecraft's ModelBakery (not served here): the result of a model bake: the (mutable) model of every block state and item.
package net.minecraft.client.resources.model;

import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public final class ModelBakery {
    private ModelBakery() {}

    public record BakingResult(Map<BlockState, BlockStateModel> blockStateModels,
            Map<Identifier, ItemModel> itemStackModels) {
    }
}
