// Stand-in for Minecraft's NumericTag (not served here): the number tags (byte, short, int, long, float, double).
package net.minecraft.nbt;

import java.util.Optional;

public interface NumericTag extends PrimitiveTag {
    Number box();

    default byte byteValue() { return box().byteValue(); }
    default short shortValue() { return box().shortValue(); }
    default int intValue() { return box().intValue(); }
    default long longValue() { return box().longValue(); }
    default float floatValue() { return box().floatValue(); }
    default double doubleValue() { return box().doubleValue(); }

    default byte getAsByte() { return byteValue(); }
    default short getAsShort() { return shortValue(); }
    default int getAsInt() { return intValue(); }
    default long getAsLong() { return longValue(); }
    default float getAsFloat() { return floatValue(); }
    default double getAsDouble() { return doubleValue(); }
    default Number getAsNumber() { return box(); }

    @Override
    default Optional<Number> asNumber() { return Optional.of(box()); }
}
