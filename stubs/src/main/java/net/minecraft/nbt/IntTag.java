// Stand-in for Minecraft's IntTag (not served here): an NBT int.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements NumericTag {
    public static IntTag valueOf(int value) {
        // This stub always allocates a new tag, while Minecraft caches small values.
        return new IntTag(value);
    }

    @Override
    public byte getId() { return TAG_INT; }

    @Override
    public IntTag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeInt(value); }

    @Override
    public Number box() { return value; }

    @Override
    public boolean equals(Object o) { return o instanceof IntTag a && a.value == value; }

    @Override
    public int hashCode() { return Integer.hashCode(value); }

    @Override
    public String toString() { return value + ""; }
}
