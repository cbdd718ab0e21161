// Stand-in for Minecraft's TagValueInput (not served here): a ValueInput reading a CompoundTag (codecs decode with NbtOps).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
    private final ProblemReporter reporter;
    private final HolderLookup.Provider lookup;
    private final CompoundTag input;

    private TagValueInput(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag input) {
        this.reporter = reporter;
        this.lookup = lookup;
        this.input = input;
    }

    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag tag) {
        return new TagValueInput(reporter, lookup, tag);
    }

    public static ValueInputList create(ProblemReporter reporter, HolderLookup.Provider lookup, List<CompoundTag> tags) {
        List<ValueInput> l = new ArrayList<>();
        for (CompoundTag t : tags) l.add(new TagValueInput(reporter, lookup, t));
        return listOf(l);
    }

    private static ValueInputList listOf(List<ValueInput> l) {
        return new ValueInputList() {
            @Override
            public boolean isEmpty() {
                return l.isEmpty();
            }

            @Override
            public Stream<ValueInput> stream() {
                return l.stream();
            }

            @Override
            public Iterator<ValueInput> iterator() {
                return l.iterator();
            }
        };
    }

    private static <T> TypedInputList<T> typedOf(List<T> l) {
        return new TypedInputList<>() {
            @Override
            public boolean isEmpty() {
                return l.isEmpty();
            }

            @Override
            public Stream<T> stream() {
                return l.stream();
            }

            @Override
            public Iterator<T> iterator() {
                return l.iterator();
            }
        };
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag t = input.get(key);
        if (t == null) return Optional.empty();
        return codec.parse(NbtOps.INSTANCE, t).result();
    }

    @Override
    public <T> Optional<T> read(com.mojang.serialization.MapCodec<T> codec) {
        // Same plain NbtOps and silent failure as the keyed read: a map codec that fails on this
        // compound gives empty with no report.
        return codec.codec().parse(NbtOps.INSTANCE, input).result();
    }

    @Override
    public Optional<ValueInput> child(String key) {
        return input.getCompound(key).map(c -> new TagValueInput(reporter, lookup, c));
    }

    @Override
    public ValueInput childOrEmpty(String key) {
        return child(key).orElseGet(() -> new TagValueInput(reporter, lookup, new CompoundTag()));
    }

    @Override
    public Optional<ValueInputList> childrenList(String key) {
        return input.getList(key).map(list -> {
            List<ValueInput> l = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) instanceof CompoundTag c) l.add(new TagValueInput(reporter, lookup, c));
            }
            return listOf(l);
        });
    }

    @Override
    public ValueInputList childrenListOrEmpty(String key) {
        return childrenList(key).orElseGet(() -> listOf(Collections.emptyList()));
    }

    @Override
    public <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec) {
        return input.getList(key).map(list -> {
            List<T> l = new ArrayList<>();
            // Elements that fail to decode are dropped with no report, so the list can be shorter
            // than the stored one; vanilla also reports each failure to the ProblemReporter.
            for (int i = 0; i < list.size(); i++) codec.parse(NbtOps.INSTANCE, list.get(i)).result().ifPresent(l::add);
            return typedOf(l);
        });
    }

    @Override
    public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) {
        return list(key, codec).orElseGet(() -> typedOf(Collections.emptyList()));
    }

    @Override
    public boolean getBooleanOr(String key, boolean fallback) {
        return input.getBooleanOr(key, fallback);
    }

    @Override
    public byte getByteOr(String key, byte fallback) {
        return input.getByteOr(key, fallback);
    }

    @Override
    public int getShortOr(String key, short fallback) {
        return input.getShortOr(key, fallback);
    }

    @Override
    public Optional<Integer> getInt(String key) {
        return input.getInt(key);
    }

    @Override
    public int getIntOr(String key, int fallback) {
        return input.getIntOr(key, fallback);
    }

    @Override
    public Optional<Long> getLong(String key) {
        return input.getLong(key);
    }

    @Override
    public long getLongOr(String key, long fallback) {
        return input.getLongOr(key, fallback);
    }

    @Override
    public float getFloatOr(String key, float fallback) {
        return input.getFloatOr(key, fallback);
    }

    @Override
    public double getDoubleOr(String key, double fallback) {
        return input.getDoubleOr(key, fallback);
    }

    @Override
    public Optional<String> getString(String key) {
        return input.getString(key);
    }

    @Override
    public String getStringOr(String key, String fallback) {
        return input.getStringOr(key, fallback);
    }

    @Override
    public Optional<int[]> getIntArray(String key) {
        return input.getIntArray(key);
    }

    @Override
    public HolderLookup.Provider lookup() {
        return lookup;
    }
}
