// Stand-in for Minecraft's StringRepresentable (not served here): things (mostly enums) with a serialized name, and codecs by that name.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.datafixers.util.Pair;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public interface StringRepresentable {
    String getSerializedName();

    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnum(Supplier<E[]> values) {
        return new EnumCodec<>(values.get());
    }

    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromValues(Supplier<E[]> values) {
        return new EnumCodec<>(values.get());
    }

    /** Reads and writes an enum constant by its serialized name. */
    class EnumCodec<E extends Enum<E> & StringRepresentable> implements Codec<E> {
        private final Map<String, E> byName = new HashMap<>();
        private final Codec<E> codec;

        public EnumCodec(E[] values) {
            for (E e : values) byName.put(e.getSerializedName(), e);
            // Always reads and writes by name; Minecraft's enum codec switches to the constant's
            // ordinal for ops that compress maps.
            this.codec = Codec.STRING.comapFlatMap(
                    s -> byName.containsKey(s) ? DataResult.success(byName.get(s)) : DataResult.error(() -> "Unknown element name: " + s),
                    StringRepresentable::getSerializedName);
        }

        public E byName(String name) { return byName.get(name); }

        public E byName(String name, E fallback) { return byName.getOrDefault(name, fallback); }

        @Override
        public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) { return codec.encode(input, ops, prefix); }

        @Override
        public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) { return codec.decode(ops, input); }
    }
}
