// Stand-in for WorldEdit's BaseBlock (not served here): a block state plus optional block-entity NBT.
package com.sk89q.worldedit.world.block;

import com.sk89q.jnbt.CompoundTag;

import java.util.Objects;

public class BaseBlock implements BlockStateHolder<BaseBlock> {
    private final BlockState state;
    private final CompoundTag nbt;

    public BaseBlock(BlockState state, CompoundTag nbt) {
        this.state = state;
        this.nbt = nbt;
    }

    /** The NBT, or null when the block carries none. */
    public CompoundTag getNbtData() {
        return nbt;
    }

    @Override
    public BlockType getBlockType() {
        return state.getBlockType();
    }

    @Override
    public BlockState toImmutableState() {
        return state;
    }

    @Override
    public BaseBlock toBaseBlock() {
        return this;
    }

    @Override
    public BaseBlock toBaseBlock(CompoundTag nbt) {
        return new BaseBlock(state, nbt);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BaseBlock b && b.state.equals(state) && Objects.equals(b.nbt, nbt);
    }

    @Override
    public int hashCode() {
        return state.hashCode() * 31 + Objects.hashCode(nbt);
    }

    @Override
    public String toString() {
        return nbt == null ? state.toString() : state + nbt.toString();
    }
}
