// Stand-in for WorldEdit's Minecraft world wrapper (not served here): reads and writes a ServerLevel's blocks as WorldEdit blocks.
package com.sk89q.worldedit.coremc.internal;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.neoforge.NeoForgeAdapter;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockStateHolder;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public class CoreMcWorld implements World {
    private final ServerLevel level;

    public CoreMcWorld(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getWorld() {
        return level;
    }

    @Override
    public BaseBlock getFullBlock(BlockVector3 position) {
        BlockState state = level.getBlockState(new BlockPos(position.getBlockX(), position.getBlockY(), position.getBlockZ()));
        // Only the block state is read, so block entity data such as chest contents is lost,
        // unlike WorldEdit's full blocks.
        return NeoForgeAdapter.get().fromNativeBlockState(state).toBaseBlock();
    }

    @Override
    public <T extends BlockStateHolder<T>> boolean setBlock(BlockVector3 position, T block) {
        BlockPos pos = new BlockPos(position.getBlockX(), position.getBlockY(), position.getBlockZ());
        BlockState state = NeoForgeAdapter.get().toNativeBlockState(block.toImmutableState());
        if (level.getBlockState(pos) == state) {
            return false;
        }
        // 3: notify neighbours and clients.
        return level.setBlock(pos, state, 3);
    }
}
