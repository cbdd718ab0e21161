// Stand-in for Minecraft's CompoundTag (not served here): an NBT map keeping its data, with the typed Optional / "...Or" getters and putters.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

public final class CompoundTag implements Tag {
    public static final Codec<CompoundTag> CODEC = Codec.of(
            new com.mojang.serialization.Encoder<>() {
                @Override
                public <T> com.mojang.serialization.DataResult<T> encode(CompoundTag input, DynamicOps<T> ops, T prefix) {
                    return com.mojang.serialization.DataResult.success(NbtOps.INSTANCE.convertTo(ops, input));
                }
            },
            new com.mojang.serialization.Decoder<>() {
                @Override
                public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<CompoundTag, T>> decode(DynamicOps<T> ops, T input) {
                    Tag t = ops.convertTo(NbtOps.INSTANCE, input);
                    return t instanceof CompoundTag c ? com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(c, ops.empty()))
                            : com.mojang.serialization.DataResult.error(() -> "Not a compound tag: " + t);
                }
            });

    private final Map<String, Tag> tags;

    public CompoundTag() {
        this(new LinkedHashMap<>());
    }

    CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    public Tag put(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public void putByte(String key, byte v) { tags.put(key, ByteTag.valueOf(v)); }
    public void putShort(String key, short v) { tags.put(key, ShortTag.valueOf(v)); }
    public void putInt(String key, int v) { tags.put(key, IntTag.valueOf(v)); }
    public void putLong(String key, long v) { tags.put(key, LongTag.valueOf(v)); }
    public void putFloat(String key, float v) { tags.put(key, FloatTag.valueOf(v)); }
    public void putDouble(String key, double v) { tags.put(key, DoubleTag.valueOf(v)); }
    public void putString(String key, String v) { tags.put(key, StringTag.valueOf(v)); }
    public void putBoolean(String key, boolean v) { tags.put(key, ByteTag.valueOf(v)); }
    public void putByteArray(String key, byte[] v) { tags.put(key, new ByteArrayTag(v)); }
    public void putIntArray(String key, int[] v) { tags.put(key, new IntArrayTag(v)); }
    public void putIntArray(String key, List<Integer> v) { tags.put(key, new IntArrayTag(v.stream().mapToInt(Integer::intValue).toArray())); }
    public void putLongArray(String key, long[] v) { tags.put(key, new LongArrayTag(v)); }
    public void putLongArray(String key, List<Long> v) { tags.put(key, new LongArrayTag(v.stream().mapToLong(Long::longValue).toArray())); }

    public void putUUID(String key, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        putIntArray(key, new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    public Optional<UUID> readUUID(String key) {
        return getIntArray(key).filter(a -> a.length == 4)
                .map(a -> new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL)));
    }

    public UUID getUUID(String key) {
        return readUUID(key).orElseThrow(() -> new IllegalArgumentException("No UUID under " + key));
    }

    public boolean hasUUID(String key) { return readUUID(key).isPresent(); }

    public Tag get(String key) { return tags.get(key); }

    public boolean contains(String key) { return tags.containsKey(key); }

    /** Old form: key present with the given type id (99 = any number). */
    public boolean contains(String key, int type) {
        Tag t = tags.get(key);
        if (t == null) return false;
        return t.getId() == type || (type == TAG_ANY_NUMERIC && t instanceof NumericTag);
    }

    public Set<String> keySet() { return tags.keySet(); }

    public Set<String> getAllKeys() { return tags.keySet(); }

    public Set<Map.Entry<String, Tag>> entrySet() { return tags.entrySet(); }

    public void forEach(BiConsumer<String, Tag> action) { tags.forEach(action); }

    public int size() { return tags.size(); }

    public boolean isEmpty() { return tags.isEmpty(); }

    public Tag remove(String key) { return tags.remove(key); }

    public Optional<Byte> getByte(String key) { return num(key).map(Number::byteValue); }
    public byte getByteOr(String key, byte def) { return getByte(key).orElse(def); }
    public Optional<Short> getShort(String key) { return num(key).map(Number::shortValue); }
    public short getShortOr(String key, short def) { return getShort(key).orElse(def); }
    public Optional<Integer> getInt(String key) { return num(key).map(Number::intValue); }
    public int getIntOr(String key, int def) { return getInt(key).orElse(def); }
    public Optional<Long> getLong(String key) { return num(key).map(Number::longValue); }
    public long getLongOr(String key, long def) { return getLong(key).orElse(def); }
    public Optional<Float> getFloat(String key) { return num(key).map(Number::floatValue); }
    public float getFloatOr(String key, float def) { return getFloat(key).orElse(def); }
    public Optional<Double> getDouble(String key) { return num(key).map(Number::doubleValue); }
    public double getDoubleOr(String key, double def) { return getDouble(key).orElse(def); }
    public Optional<Boolean> getBoolean(String key) { return num(key).map(n -> n.byteValue() != 0); }
    public boolean getBooleanOr(String key, boolean def) { return getBoolean(key).orElse(def); }
    public Optional<String> getString(String key) { Tag t = tags.get(key); return t == null ? Optional.empty() : t.asString(); }
    public String getStringOr(String key, String def) { return getString(key).orElse(def); }
    public Optional<byte[]> getByteArray(String key) { Tag t = tags.get(key); return t == null ? Optional.empty() : t.asByteArray(); }
    public Optional<int[]> getIntArray(String key) { Tag t = tags.get(key); return t == null ? Optional.empty() : t.asIntArray(); }
    public Optional<long[]> getLongArray(String key) { Tag t = tags.get(key); return t == null ? Optional.empty() : t.asLongArray(); }
    public Optional<CompoundTag> getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty(); }
    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }
    public Optional<ListTag> getList(String key) { return tags.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty(); }
    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }

    private Optional<Number> num(String key) {
        Tag t = tags.get(key);
        return t == null ? Optional.empty() : t.asNumber();
    }

    /** Writes a value under key with its codec (NBT). */
    public <T> void store(String key, Codec<T> codec, T value) {
        store(key, codec, NbtOps.INSTANCE, value);
    }

    public <T> void store(String key, Codec<T> codec, DynamicOps<Tag> ops, T value) {
        put(key, codec.encodeStart(ops, value).getOrThrow());
    }

    public <T> void storeNullable(String key, Codec<T> codec, T value) {
        if (value != null) store(key, codec, value);
    }

    /** Writes a map codec's fields straight into this compound. */
    public <T> void store(MapCodec<T> codec, T value) {
        Tag out = codec.codec().encode(value, NbtOps.INSTANCE, this).getOrThrow();
        if (out instanceof CompoundTag c && c != this) merge(c);
    }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        return read(key, codec, NbtOps.INSTANCE);
    }

    public <T> Optional<T> read(String key, Codec<T> codec, DynamicOps<Tag> ops) {
        Tag t = tags.get(key);
        // A value the codec cannot parse gives an empty result here, with nothing reported;
        // Minecraft logs the error and keeps any partial result.
        return t == null ? Optional.empty() : codec.parse(ops, t).result();
    }

    public <T> Optional<T> read(MapCodec<T> codec) {
        return codec.codec().parse(NbtOps.INSTANCE, this).result();
    }

    /** Copies other's entries in; nested compounds are merged rather than replaced. */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) {
                mine.merge(c);
            } else {
                tags.put(e.getKey(), e.getValue().copy());
            }
        }
        return this;
    }

    @Override
    public byte getId() { return TAG_COMPOUND; }

    @Override
    public CompoundTag copy() {
        Map<String, Tag> m = new LinkedHashMap<>();
        tags.forEach((k, v) -> m.put(k, v.copy()));
        return new CompoundTag(m);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            if (e.getValue().getId() != TAG_END) {
                out.writeUTF(e.getKey());
                e.getValue().write(out);
            }
        }
        out.writeByte(TAG_END);
    }

    @Override
    public Optional<CompoundTag> asCompound() { return Optional.of(this); }

    public Map<String, Tag> entries() { return Collections.unmodifiableMap(tags); }

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag c && tags.equals(c.tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (!first) b.append(',');
            first = false;
            String k = e.getKey();
            b.append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.quoteAndEscape(k)).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}
