/*
 * Reads every slot out of a class_2945 instance through reflection. The backing field is located
 * once, when the class loads, and kept in STORE. items reads that field and turns it into a list,
 * and item searches that list for one id. Every failure gives an empty list or null instead of an
 * exception.
 */
package com.torlevik.zoosigns;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_2945;

/** Vanilla's synched entity data keeps its slots in a map or array the API never shows. */
public final class SynchedData {
    private SynchedData() {}

    /**
     * Resolved once during class initialisation; null means no usable field was found, and every
     * later call then returns an empty result.
     */
    private static final Field STORE = find();

    private static Field find() {
        // The first declared field that is an Int2ObjectMap or an array of class_2946 is taken; a
        // denied setAccessible ends the search with null rather than trying later fields.
        for (Field f : class_2945.class.getDeclaredFields()) {
            boolean map = Int2ObjectMap.class.isAssignableFrom(f.getType());
            boolean array = f.getType().isArray()
                    && f.getType().getComponentType() == class_2945.class_2946.class;
            if (map || array) try {
                f.setAccessible(true);
                return f;
            } catch (RuntimeException denied) {
                return null;
            }
        }
        return null;
    }

    /** Every slot a synched-data object holds, however the build happens to store them. */
    public static List<class_2945.class_2946<?>> items(class_2945 data) {
        if (STORE == null) return Collections.emptyList();
        try {
            Object store = STORE.get(data);
            // A map contributes its values and an array is wrapped as a list; a store of any other
            // type becomes null, and so an empty result.
            Iterable<?> values = store instanceof Int2ObjectMap<?> map ? map.values()
                    : store instanceof Object[] array ? Arrays.asList(array) : null;
            if (values == null) return Collections.emptyList();
            List<class_2945.class_2946<?>> out = new ArrayList<>();
            // Entries that are not slots, such as empty array cells, are skipped.
            for (Object o : values) if (o instanceof class_2945.class_2946<?> item) out.add(item);
            return out;
        } catch (IllegalAccessException denied) {
            return Collections.emptyList();
        }
    }

    /** The slot for one id, whatever its type. */
    public static class_2945.class_2946<?> item(class_2945 data, int id) {
        // A linear scan over a freshly built list on each call; null when no slot carries that id.
        for (class_2945.class_2946<?> item : items(data))
            if (item.method_12797().method_12713() == id) return item;
        return null;
    }
}
