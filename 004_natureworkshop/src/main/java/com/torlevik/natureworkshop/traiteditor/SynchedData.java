package com.torlevik.natureworkshop.traiteditor;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_2945;

/**
 * Reaches an entity's synced-data storage by searching for any Int2Object map
 * or array of data entries.
 */
public final class SynchedData {
	private SynchedData() {}

	/**
	 * Resolved once. Null means no matching field was found or access was refused, and then every
	 * lookup yields an empty list.
	 */
	private static final Field STORE = find();

	private static Field find() {
		// The first matching field wins. getDeclaredFields returns fields in no particular order.
		for (Field field : class_2945.class.getDeclaredFields()) {
			boolean map = Int2ObjectMap.class.isAssignableFrom(field.getType());
			boolean array = field.getType().isArray() && field.getType().getComponentType() == class_2945.class_2946.class;
			if (map || array) {
				try {
					field.setAccessible(true);
					return field;
				} catch (RuntimeException ignored) { // module-locked; fall through to no data access
					return null;
				}
			}
		}
		return null;
	}

	/** Iterate an entity's synced-data entries. */
	public static List<class_2945.class_2946<?>> items(class_2945 data) {
		if (STORE == null) return Collections.emptyList();
		try {
			Object store = STORE.get(data);
			Iterable<?> source;
			if (store instanceof Int2ObjectMap<?> byId) {
				source = byId.values();
			} else if (store instanceof Object[] array) {
				source = Arrays.asList(array);
			} else {
				return Collections.emptyList();
			}
			// A new list each call. Elements that are not entries, such as null array slots, are
			// left out.
			List<class_2945.class_2946<?>> out = new ArrayList<>();
			for (Object item : source) {
				if (item instanceof class_2945.class_2946<?> entry) out.add(entry);
			}
			return out;
		} catch (IllegalAccessException denied) {
			return Collections.emptyList();
		}
	}

	/** Find one entry of an entity's synced data by key id. */
	public static class_2945.class_2946<?> item(class_2945 data, int id) {
		// Linear scan. Returns null when no entry has this key id.
		for (class_2945.class_2946<?> item : items(data)) {
			if (item.method_12797().method_12713() == id) return item;
		}
		return null;
	}
}
