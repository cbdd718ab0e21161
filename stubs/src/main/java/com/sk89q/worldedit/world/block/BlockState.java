// Stand-in for WorldEdit's BlockState (not served here): a block type with property values by name; properties left out match any value.
package com.sk89q.worldedit.world.block;

import com.sk89q.jnbt.CompoundTag;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Any map is accepted, so a state here may leave properties unset and keeps them as plain strings;
 * WorldEdit's own states always carry a value for every property of their type, keyed by Property
 * objects.
 */
public final class BlockState implements BlockStateHolder<BlockState> {
    private final BlockType type;
    private final Map<String, String> properties;

    public BlockState(BlockType type, Map<String, String> properties) {
        this.type = type;
        this.properties = Map.copyOf(properties);
    }

    @Override
    public BlockType getBlockType() {
        return type;
    }

    public Map<String, String> getStates() {
        return properties;
    }

    public BlockState with(String property, String value) {
        Map<String, String> next = new LinkedHashMap<>(properties);
        next.put(property, value);
        return new BlockState(type, next);
    }

    /** Same type, and every property set here has the same value in the other state. */
    public boolean equalsFuzzy(BlockStateHolder<?> other) {
        BlockState that = other.toImmutableState();
        if (!type.equals(that.type)) {
            return false;
        }
        for (Map.Entry<String, String> e : properties.entrySet()) {
            if (!e.getValue().equals(that.properties.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public BlockState toImmutableState() {
        return this;
    }

    @Override
    public BaseBlock toBaseBlock() {
        return new BaseBlock(this, null);
    }

    @Override
    public BaseBlock toBaseBlock(CompoundTag nbt) {
        return new BaseBlock(this, nbt);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.type.equals(type) && s.properties.equals(properties);
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + properties.hashCode();
    }

    @Override
    public String toString() {
        if (properties.isEmpty()) {
            return type.id();
        }
        StringBuilder b = new StringBuilder(type.id()).append('[');
        properties.forEach((k, v) -> b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append(k).append('=').append(v));
        return b.append(']').toString();
    }
}
