// Stand-in for Minecraft's ListTag (not served here): an NBT list (a java List of tags) with typed getters.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() {
        this(new ArrayList<>());
    }

    public ListTag(List<Tag> list) {
        this.list = list instanceof ArrayList<Tag> ? list : new ArrayList<>(list);
    }

    @Override
    public Tag get(int i) { return list.get(i); }

    @Override
    public Tag set(int i, Tag tag) { return list.set(i, tag); }

    @Override
    public void add(int i, Tag tag) { list.add(i, tag); }

    @Override
    public Tag remove(int i) { return list.remove(i); }

    @Override
    public int size() { return list.size(); }

    @Override
    public void clear() { list.clear(); }

    public boolean addTag(int i, Tag tag) { list.add(i, tag); return true; }

    public boolean setTag(int i, Tag tag) { list.set(i, tag); return true; }

    /** The element type when all elements share one (END for empty lists). */
    public byte identifyRawElementType() {
        if (list.isEmpty()) return TAG_END;
        byte t = list.get(0).getId();
        for (Tag tag : list) if (tag.getId() != t) return TAG_COMPOUND;
        return t;
    }

    public Optional<CompoundTag> getCompound(int i) { return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? Optional.of(c) : Optional.empty(); }
    public CompoundTag getCompoundOrEmpty(int i) { return getCompound(i).orElseGet(CompoundTag::new); }
    public Optional<ListTag> getList(int i) { return i >= 0 && i < size() && get(i) instanceof ListTag l ? Optional.of(l) : Optional.empty(); }
    public ListTag getListOrEmpty(int i) { return getList(i).orElseGet(ListTag::new); }
    public Optional<String> getString(int i) { return i >= 0 && i < size() ? get(i).asString() : Optional.empty(); }
    public String getStringOr(int i, String def) { return getString(i).orElse(def); }
    public Optional<Number> getNumber(int i) { return i >= 0 && i < size() ? get(i).asNumber() : Optional.empty(); }
    public Optional<Integer> getInt(int i) { return getNumber(i).map(Number::intValue); }
    public int getIntOr(int i, int def) { return getInt(i).orElse(def); }
    public Optional<Long> getLong(int i) { return getNumber(i).map(Number::longValue); }
    public long getLongOr(int i, long def) { return getLong(i).orElse(def); }
    public Optional<Short> getShort(int i) { return getNumber(i).map(Number::shortValue); }
    public short getShortOr(int i, short def) { return getShort(i).orElse(def); }
    public Optional<Float> getFloat(int i) { return getNumber(i).map(Number::floatValue); }
    public float getFloatOr(int i, float def) { return getFloat(i).orElse(def); }
    public Optional<Double> getDouble(int i) { return getNumber(i).map(Number::doubleValue); }
    public double getDoubleOr(int i, double def) { return getDouble(i).orElse(def); }
    public Optional<int[]> getIntArray(int i) { return i >= 0 && i < size() ? get(i).asIntArray() : Optional.empty(); }
    public Optional<long[]> getLongArray(int i) { return i >= 0 && i < size() ? get(i).asLongArray() : Optional.empty(); }

    public Stream<CompoundTag> compoundStream() {
        return list.stream().filter(t -> t instanceof CompoundTag).map(t -> (CompoundTag) t);
    }

    @Override
    public byte getId() { return TAG_LIST; }

    @Override
    public ListTag copy() {
        List<Tag> out = new ArrayList<>(list.size());
        for (Tag t : list) out.add(t.copy());
        return new ListTag(out);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        byte type = identifyRawElementType();
        boolean mixed = type == TAG_COMPOUND && list.stream().anyMatch(t -> t.getId() != TAG_COMPOUND);
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag t : list) {
            // Only non-compound elements are wrapped here; Minecraft also wraps a compound whose
            // sole key is the empty string, so that reading does not unwrap it. Such a compound
            // written by this stub in a mixed list is read back by Minecraft as its inner value.
            if (mixed && !(t instanceof CompoundTag)) {
                // Mixed lists are stored as compounds wrapping each value under the empty key.
                CompoundTag wrap = new CompoundTag();
                wrap.put("", t);
                wrap.write(out);
            } else {
                t.write(out);
            }
        }
    }

    @Override
    public Optional<ListTag> asList() { return Optional.of(this); }

    @Override
    public boolean equals(Object o) { return o instanceof ListTag l && list.equals(l.list); }

    @Override
    public int hashCode() { return list.hashCode(); }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) b.append(i == 0 ? "" : ",").append(list.get(i));
        return b.append(']').toString();
    }
}
