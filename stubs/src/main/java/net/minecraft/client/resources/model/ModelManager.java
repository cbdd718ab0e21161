// Stand-in for Minecraft's ModelManager (not served here): holds the bake result (block state and item models) and the fluid models.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    private final Map<BlockState, BlockStateModel> blockModels = new HashMap<>();
    private final Map<Identifier, ItemModel> itemModels = new HashMap<>();
    private final BlockStateModelSet blockStateModelSet = new BlockStateModelSet(blockModels);
    private final FluidStateModelSet fluidStateModelSet = new FluidStateModelSet();
    /** An item's model: its art is not drawn here, so one blank layer. */
    private static final ItemModel MISSING = (output, stack, resolver, context, level, owner, seed) -> output.newLayer();

    /**
     * Bakes a model for every state of every registered block, and one for every item whose client item
     * definition (items/<item>.json) the assets ship, and returns the live result, for the
     * host to post in ModelEvent.ModifyBakingResult (listeners replace entries in place).
     */
    public ModelBakery.BakingResult bake(ResourceManager assets) {
        blockModels.clear();
        for (Block block : BuiltInRegistries.BLOCK)
            for (BlockState state : block.getStateDefinition().getPossibleStates())
                blockModels.put(state, CubeModel.of(state));
        itemModels.clear();
        for (Identifier file : assets.listResources("items", f -> f.getPath().endsWith(".json")).keySet())
            itemModels.put(file.withPath(p -> p.substring("items/".length(), p.length() - ".json".length())), MISSING);
        return new ModelBakery.BakingResult(blockModels, itemModels);
    }

    public BlockStateModelSet getBlockStateModelSet() { return blockStateModelSet; }
    public FluidStateModelSet getFluidStateModelSet() { return fluidStateModelSet; }
    public Map<Identifier, ItemModel> itemModels() { return itemModels; }
}
