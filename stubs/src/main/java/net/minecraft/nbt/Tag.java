// Stand-in for Minecraft's NBT Tag (not served here): the common type of all NBT values, with typed Optional views and SNBT text.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public interface Tag {
    int OBJECT_HEADER = 8;
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    int TAG_ANY_NUMERIC = 99;
    int MAX_DEPTH = 512;

    byte getId();

    Tag copy();

    /** Writes the payload (no type byte, no name) in binary NBT. */
    void write(DataOutput out) throws IOException;

    default TagType<?> getType() { return TagType.of(getId()); }

    /**
     * Every tag reports 8 here, unlike Minecraft, whose tags report sizes that grow with their
     * content.
     */
    default int sizeInBytes() { return OBJECT_HEADER; }

    default Optional<String> asString() { return Optional.empty(); }

    default Optional<Number> asNumber() { return Optional.empty(); }

    default Optional<Byte> asByte() { return asNumber().map(Number::byteValue); }

    default Optional<Short> asShort() { return asNumber().map(Number::shortValue); }

    default Optional<Integer> asInt() { return asNumber().map(Number::intValue); }

    default Optional<Long> asLong() { return asNumber().map(Number::longValue); }

    default Optional<Float> asFloat() { return asNumber().map(Number::floatValue); }

    default Optional<Double> asDouble() { return asNumber().map(Number::doubleValue); }

    default Optional<Boolean> asBoolean() { return asByte().map(b -> b != 0); }

    default Optional<CompoundTag> asCompound() { return Optional.empty(); }

    default Optional<ListTag> asList() { return Optional.empty(); }

    default Optional<byte[]> asByteArray() { return Optional.empty(); }

    default Optional<int[]> asIntArray() { return Optional.empty(); }

    default Optional<long[]> asLongArray() { return Optional.empty(); }

    /** Plain text for strings, SNBT for everything else. */
    default String getAsString() { return asString().orElseGet(this::toString); }
}
