// Stand-in for Minecraft's SynchedEntityData (not served here): an entity's synched values, an item array indexed by accessor id (the trait editor reads it reflectively).
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.network.RegistryFriendlyByteBuf;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();
    private final Object entity;
    private final DataItem<?>[] itemsById;
    private boolean isDirty;

    SynchedEntityData(Object entity, DataItem<?>[] itemsById) {
        this.entity = entity;
        this.itemsById = itemsById;
    }

    /** A fresh id for a class: one past the highest id used by it or its superclasses. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_COUNTS.containsKey(owner)) {
            id = ID_COUNTS.get(owner) + 1;
        } else {
            int max = -1;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_COUNTS.containsKey(c)) {
                    max = ID_COUNTS.get(c);
                    break;
                }
            }
            // No upper limit is checked here, unlike Minecraft's defineId, which throws once an id
            // would pass 254; an oversized id only fails later, in Builder.define.
            id = max + 1;
        }
        ID_COUNTS.put(owner, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
        DataItem<?> item = accessor.id() < itemsById.length ? itemsById[accessor.id()] : null;
        if (item == null) throw new IllegalArgumentException("Unknown synched data " + accessor);
        return (DataItem<T>) item;
    }

    public <T> T get(EntityDataAccessor<T> accessor) { return getItem(accessor).getValue(); }

    /** Takes any accessor and value: the trait editor sets values through EntityDataAccessor<?>; the value must fit the accessor. */
    @SuppressWarnings("unchecked")
    public void set(EntityDataAccessor<?> accessor, Object value) {
        set((EntityDataAccessor<Object>) accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = getItem(accessor);
        if (force || !Objects.equals(value, item.getValue())) {
            item.setValue(value);
            if (entity instanceof SyncedDataHolder h) h.onSyncedDataUpdated(accessor);
            item.setDirty(true);
            isDirty = true;
        }
    }

    public boolean isDirty() { return isDirty; }

    public List<DataValue<?>> packDirty() {
        if (!isDirty) return null;
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : itemsById) {
            if (item != null && item.isDirty()) {
                item.setDirty(false);
                out.add(item.value());
            }
        }
        isDirty = false;
        return out;
    }

    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = null;
        for (DataItem<?> item : itemsById) {
            if (item != null && !item.isSetToDefault()) {
                if (out == null) out = new ArrayList<>();
                out.add(item.value());
            }
        }
        return out;
    }

    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> v : values) {
            DataItem<?> item = v.id() < itemsById.length ? itemsById[v.id()] : null;
            if (item == null) continue;
            assign(item, v);
            if (entity instanceof SyncedDataHolder h) h.onSyncedDataUpdated(item.getAccessor());
        }
        if (entity instanceof SyncedDataHolder h) h.onSyncedDataUpdated(values);
    }

    @SuppressWarnings("unchecked")
    private static <T> void assign(DataItem<T> item, DataValue<?> v) {
        if (!Objects.equals(v.serializer(), item.getAccessor().serializer())) {
            throw new IllegalStateException("Invalid entity data item type for field " + item.getAccessor().id());
        }
        item.setValue((T) v.value());
    }

    public static class Builder {
        private final Object entity;
        private final DataItem<?>[] itemsById;

        public Builder(Object entity) {
            this.entity = entity;
            // The array gets one slot past the highest id handed out for any class, and at least
            // 255 slots. Minecraft sizes it to the ids defined for this entity's own class.
            this.itemsById = new DataItem<?>[maxId()];
        }

        private static synchronized int maxId() {
            int max = 0;
            for (int v : ID_COUNTS.values()) max = Math.max(max, v + 1);
            return Math.max(max, 255);
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            if (id >= itemsById.length) throw new IllegalArgumentException("Data value id is too big: " + id);
            if (itemsById[id] != null) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            itemsById[id] = new DataItem<>(accessor, value);
            return this;
        }

        public SynchedEntityData build() {
            // Gaps are not checked here: undefined slots stay null, getItem rejects them and
            // packDirty and assignValues skip them. Minecraft's build throws if any id of the
            // entity's class has no value.
            return new SynchedEntityData(entity, itemsById);
        }
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        private final T initialValue;
        private boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        public EntityDataAccessor<T> getAccessor() { return accessor; }
        public void setValue(T value) { this.value = value; }
        public T getValue() { return value; }
        public boolean isDirty() { return dirty; }
        public void setDirty(boolean dirty) { this.dirty = dirty; }
        public boolean isSetToDefault() { return Objects.equals(initialValue, value); }
        public DataValue<T> value() { return DataValue.create(accessor, value); }
    }

    /** One id/value pair as sent in a packet. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            EntityDataSerializer<T> s = accessor.serializer();
            return new DataValue<>(accessor.id(), s, s.copy(value));
        }

        public void write(RegistryFriendlyByteBuf buf) {
            int type = EntityDataSerializers.getSerializedId(serializer);
            if (type < 0) throw new IllegalStateException("Unknown serializer type " + serializer);
            buf.writeByte(id);
            buf.writeVarInt(type);
            serializer.codec().encode(buf, value);
        }

        public static DataValue<?> read(RegistryFriendlyByteBuf buf, int id) {
            int type = buf.readVarInt();
            EntityDataSerializer<?> s = EntityDataSerializers.getSerializer(type);
            if (s == null) throw new IllegalStateException("Unknown serializer type " + type);
            return read(buf, id, s);
        }

        private static <T> DataValue<T> read(RegistryFriendlyByteBuf buf, int id, EntityDataSerializer<T> s) {
            return new DataValue<>(id, s, s.codec().decode(buf));
        }
    }

}
