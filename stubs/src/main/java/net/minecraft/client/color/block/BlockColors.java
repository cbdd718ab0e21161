// Stand-in for Minecraft's BlockColors (not served here): the tint source layers registered per block.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = new HashMap<>();

    public void register(List<BlockTintSource> layers, Block... blocks) {
        for (Block b : blocks) sources.put(b, List.copyOf(layers));
    }

    public List<BlockTintSource> getTintSources(BlockState state) {
        return sources.getOrDefault(state.getBlock(), List.of());
    }

    public BlockTintSource getTintSource(BlockState state, int index) {
        List<BlockTintSource> layers = getTintSources(state);
        return index >= 0 && index < layers.size() ? layers.get(index) : null;
    }
}
