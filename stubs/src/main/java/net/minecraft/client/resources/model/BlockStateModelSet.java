// Stand-in for Minecraft's block state model set (not served here): a state's model from the bake, or a plain cube of the block's texture.
package net.minecraft.client.resources.model;

import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateModelSet {
    private final Map<BlockState, BlockStateModel> models;

    public BlockStateModelSet(Map<BlockState, BlockStateModel> models) { this.models = models; }

    /**
     * An unbaked state gets a cube in this stub; Minecraft's gives the missing model.
     */
    public BlockStateModel get(BlockState state) {
        return models.computeIfAbsent(state, CubeModel::of);
    }
}
