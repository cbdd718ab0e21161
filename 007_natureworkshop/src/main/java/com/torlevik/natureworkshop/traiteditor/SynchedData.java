package com.torlevik.natureworkshop.traiteditor;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.syncher.SynchedEntityData;

/**
 * Reflective access to an entity's synched-data items. {@link SynchedEntityData} stores them in a
 * private field that may be a map or an item array, so it is found by its type rather than by its
 * name, and the two shapes are read uniformly.
 */
public final class SynchedData {

    private SynchedData() {}

    /**
     * Resolved once at class load. It stays null when no field matches or access is refused, and
     * then every lookup is empty.
     */
    private static final Field STORE = find();

    private static Field find() {
        // Matched by type, not name, and the first matching field wins.
        for (Field f : SynchedEntityData.class.getDeclaredFields()) {
            boolean map = Int2ObjectMap.class.isAssignableFrom(f.getType());
            boolean array = f.getType().isArray()
                    && f.getType().getComponentType() == SynchedEntityData.DataItem.class;
            if (!map && !array) continue;
            try {
                f.setAccessible(true);
                return f;
            } catch (RuntimeException denied) {
                // A refused field ends the search; later fields are not tried.
                return null;
            }
        }
        return null;
    }

    /** Every synched item on {@code data}, in either backing shape. */
    public static List<SynchedEntityData.DataItem<?>> items(SynchedEntityData data) {
        if (STORE == null) return Collections.emptyList();
        try {
            Object store = STORE.get(data);
            Iterable<?> view;
            if (store instanceof Int2ObjectMap<?> map) {
                view = map.values();
            } else if (store instanceof Object[] array) {
                view = Arrays.asList(array);
            } else {
                return Collections.emptyList();
            }
            List<SynchedEntityData.DataItem<?>> items = new ArrayList<>();
            for (Object o : view) {
                // The type check also skips null slots in the array form.
                if (o instanceof SynchedEntityData.DataItem<?> it) items.add(it);
            }
            return items;
        } catch (IllegalAccessException denied) {
            return Collections.emptyList();
        }
    }

    /** The item with this id, or {@code null}. */
    public static SynchedEntityData.DataItem<?> item(SynchedEntityData data, int id) {
        for (SynchedEntityData.DataItem<?> item : items(data)) {
            // Linear scan over a fresh list on every call, so repeated lookups each copy the whole
            // store.
            if (item.getAccessor().id() == id) return item;
        }
        return null;
    }
}
