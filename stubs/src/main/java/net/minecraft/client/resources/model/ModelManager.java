// Stand-in for Minecraft's ModelManager (not served here): holds the bake result (block state and item models) and the fluid models.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    private final Map<BlockState, BlockStateModel> blockModels = new HashMap<>();
    private final Map<Identifier, ItemModel> itemModels = new HashMap<>();
    private final BlockStateModelSet blockStateModelSet = new BlockStateModelSet(blockModels);
    private final FluidStateModelSet fluidStateModelSet = new FluidStateModelSet();

    /**
     * Bakes a model for every state of every registered block and returns the live result, for the
     * host to post in ModelEvent.ModifyBakingResult (listeners replace entries in place).
     */
    public ModelBakery.BakingResult bake() {
        blockModels.clear();
        for (Block block : BuiltInRegistries.BLOCK)
            for (BlockState state : block.getStateDefinition().getPossibleStates())
                blockModels.put(state, CubeModel.of(state));
        return new ModelBakery.BakingResult(blockModels, itemModels);
    }

    public BlockStateModelSet getBlockStateModelSet() { return blockStateModelSet; }
    public FluidStateModelSet getFluidStateModelSet() { return fluidStateModelSet; }
    public Map<Identifier, ItemModel> itemModels() { return itemModels; }
}
