// Stand-in for Minecraft's ByteTag (not served here): an NBT byte.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements NumericTag {
    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    public static ByteTag valueOf(boolean value) {
        return value ? ONE : ZERO;
    }

    public static ByteTag valueOf(byte value) {
        // This stub allocates a new tag, while Minecraft hands out cached instances.
        return new ByteTag(value);
    }

    @Override
    public byte getId() { return TAG_BYTE; }

    @Override
    public ByteTag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeByte(value); }

    @Override
    public Number box() { return value; }

    @Override
    public boolean equals(Object o) { return o instanceof ByteTag a && a.value == value; }

    @Override
    public int hashCode() { return Byte.hashCode(value); }

    @Override
    public String toString() { return value + "b"; }
}
