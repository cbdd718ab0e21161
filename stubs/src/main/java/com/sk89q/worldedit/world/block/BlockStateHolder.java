// Stand-in for WorldEdit's BlockStateHolder (not served here): a block state, with or without block-entity NBT.
package com.sk89q.worldedit.world.block;

import com.sk89q.jnbt.CompoundTag;

public interface BlockStateHolder<B extends BlockStateHolder<B>> {
    BlockType getBlockType();

    BlockState toImmutableState();

    BaseBlock toBaseBlock();

    BaseBlock toBaseBlock(CompoundTag nbt);
}
