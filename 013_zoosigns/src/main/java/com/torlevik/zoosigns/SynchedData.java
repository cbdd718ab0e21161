/*
 * Reads the list of data items out of an entity's SynchedEntityData by reflection. find runs once
 * when the class loads, taking the first declared field typed as an Int2ObjectMap or a DataItem
 * array and making it accessible. items reads that field from a given store and keeps only
 * DataItem elements, and item searches that list for an accessor id.
 */
package com.torlevik.zoosigns;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.syncher.SynchedEntityData;

// Reflective access to an entity's synched-data store. The field is found by
// type, the Int2ObjectMap or DataItem[] it keeps, not by name.
public final class SynchedData {
    private SynchedData() {}

    private static final Field STORE = find();

    private static Field find() {
        for (Field f : SynchedEntityData.class.getDeclaredFields()) {
            boolean map = Int2ObjectMap.class.isAssignableFrom(f.getType());
            boolean array = f.getType().isArray() && f.getType().getComponentType() == SynchedEntityData.DataItem.class;
            if (map || array) {
                try {
                    f.setAccessible(true);
                } catch (RuntimeException jpmsSealed) {
                    // When access is refused, STORE stays null and items returns an empty list for
                    // every entity.
                    return null;
                }
                return f;
            }
        }
        return null;
    }

    public static List<SynchedEntityData.DataItem<?>> items(SynchedEntityData data) {
        if (STORE == null) return Collections.emptyList();
        try {
            Object store = STORE.get(data);
            // A map store yields its values; an array store is wrapped as a list, and null slots
            // in it are dropped by the instanceof filter below.
            Iterable<?> raw = store instanceof Int2ObjectMap<?> byId ? byId.values()
                    : store instanceof Object[] array ? Arrays.asList(array) : null;
            if (raw == null) return Collections.emptyList();
            List<SynchedEntityData.DataItem<?>> out = new ArrayList<>();
            for (Object item : raw) {
                if (item instanceof SynchedEntityData.DataItem<?> di) out.add(di);
            }
            return out;
        } catch (IllegalAccessException e) {
            return Collections.emptyList();
        }
    }

    /**
     * A linear search over a freshly built list on each call; gives null when the id is absent or
     * the store could not be reached.
     */
    public static SynchedEntityData.DataItem<?> item(SynchedEntityData data, int id) {
        for (SynchedEntityData.DataItem<?> item : items(data))
            if (item.getAccessor().id() == id) return item;
        return null;
    }
}
