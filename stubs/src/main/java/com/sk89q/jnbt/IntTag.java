// Stand-in for WorldEdit's jnbt IntTag (not served here): an NBT int.
package com.sk89q.jnbt;

public final class IntTag extends Tag<Integer, Object> {
    private final int value;

    public IntTag(int value) {
        this.value = value;
    }

    @Override
    public Integer getValue() {
        return value;
    }
}
