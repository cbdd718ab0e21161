// Stand-in for Minecraft's TagValueOutput (not served here): a ValueOutput writing into a CompoundTag (codecs encode with NbtOps).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueOutput implements ValueOutput {
    private final ProblemReporter reporter;
    private final HolderLookup.Provider lookup;
    private final CompoundTag output;

    TagValueOutput(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag output) {
        this.reporter = reporter;
        this.lookup = lookup;
        this.output = output;
    }

    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider lookup) {
        return new TagValueOutput(reporter, lookup, new CompoundTag());
    }

    public static TagValueOutput createWithoutContext(ProblemReporter reporter) {
        return new TagValueOutput(reporter, null, new CompoundTag());
    }

    public CompoundTag buildResult() {
        return output;
    }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        // Encodes with plain NbtOps and ignores lookup, where vanilla uses registry-aware ops; if
        // encoding fails, the key is left unwritten and nothing is reported, while vanilla reports
        // it to the ProblemReporter.
        codec.encodeStart(NbtOps.INSTANCE, value).result().ifPresent(t -> output.put(key, t));
    }

    @Override
    public <T> void store(com.mojang.serialization.MapCodec<T> codec, T value) {
        codec.codec().encodeStart(NbtOps.INSTANCE, value).result().ifPresent(t -> {
            if (t instanceof CompoundTag c) for (String k : c.keySet()) output.put(k, c.get(k));
        });
    }

    @Override
    public <T> void storeNullable(String key, Codec<T> codec, @Nullable T value) {
        if (value != null) store(key, codec, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        output.putBoolean(key, value);
    }

    @Override
    public void putByte(String key, byte value) {
        output.putByte(key, value);
    }

    @Override
    public void putShort(String key, short value) {
        output.putShort(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        output.putInt(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        output.putLong(key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        output.putFloat(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        output.putDouble(key, value);
    }

    @Override
    public void putString(String key, String value) {
        output.putString(key, value);
    }

    @Override
    public void putIntArray(String key, int[] value) {
        output.putIntArray(key, value);
    }

    @Override
    public ValueOutput child(String key) {
        CompoundTag c = new CompoundTag();
        output.put(key, c);
        return new TagValueOutput(reporter, lookup, c);
    }

    @Override
    public ValueOutputList childrenList(String key) {
        ListTag list = new ListTag();
        output.put(key, list);
        return new ValueOutputList() {
            @Override
            public ValueOutput addChild() {
                CompoundTag c = new CompoundTag();
                list.add(c);
                return new TagValueOutput(reporter, lookup, c);
            }

            @Override
            public void discardLast() {
                list.remove(list.size() - 1);
            }

            @Override
            public boolean isEmpty() {
                return list.isEmpty();
            }
        };
    }

    @Override
    public <T> TypedOutputList<T> list(String key, Codec<T> codec) {
        ListTag list = new ListTag();
        output.put(key, list);
        return new TypedOutputList<>() {
            @Override
            public void add(T value) {
                // A value that fails to encode is skipped silently, so the list can come out
                // shorter than the number of add calls.
                codec.encodeStart(NbtOps.INSTANCE, value).result().ifPresent(list::add);
            }

            @Override
            public boolean isEmpty() {
                return list.isEmpty();
            }
        };
    }

    @Override
    public void discard(String key) {
        output.remove(key);
    }

    @Override
    public boolean isEmpty() {
        return output.isEmpty();
    }
}
