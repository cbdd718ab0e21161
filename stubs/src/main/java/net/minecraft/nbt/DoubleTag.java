// Stand-in for Minecraft's DoubleTag (not served here): an NBT double.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record DoubleTag(double value) implements NumericTag {
    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    @Override
    public byte getId() { return TAG_DOUBLE; }

    @Override
    public DoubleTag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeDouble(value); }

    @Override
    public Number box() { return value; }

    @Override
    public boolean equals(Object o) { return o instanceof DoubleTag a && Double.compare(a.value, value) == 0; }

    @Override
    public int hashCode() { return Double.hashCode(value); }

    @Override
    public String toString() { return value + "d"; }
}
