// Stand-in for Minecraft's FloatTag (not served here): an NBT float.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record FloatTag(float value) implements NumericTag {
    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    @Override
    public byte getId() { return TAG_FLOAT; }

    @Override
    public FloatTag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeFloat(value); }

    @Override
    public Number box() { return value; }

    @Override
    public boolean equals(Object o) { return o instanceof FloatTag a && Float.compare(a.value, value) == 0; }

    @Override
    public int hashCode() { return Float.hashCode(value); }

    @Override
    public String toString() { return value + "f"; }
}
