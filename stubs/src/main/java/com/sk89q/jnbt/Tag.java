// Stand-in for WorldEdit's jnbt Tag (not served here): a value-holding NBT tag; the second type parameter (WorldEdit's binary tag type) is unused.
package com.sk89q.jnbt;

public abstract class Tag<V, L> {
    public abstract V getValue();

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && getValue().equals(((Tag<?, ?>) o).getValue());
    }

    @Override
    public int hashCode() {
        return getValue().hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }
}
