package com.torlevik.natureworkshop.traiteditor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Runtime names for obfuscated/intermediary Minecraft classes in production. */
public final class Names {
	private Names() {}

	/**
	 * Filled once at class load. If the resource is absent both stay empty and every lookup
	 * returns the name unchanged.
	 */
	private static final Map<String, String> CLASSES = new HashMap<>();
	private static final Map<String, String> FIELDS = new HashMap<>();

	static {
		// Each line is "c <runtime> <readable>" for classes or "f <runtime> <readable>" for fields.
		try (InputStream in = Names.class.getResourceAsStream("/natureworkshop/runtime_names.txt")) {
			if (in != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				String line;
				while ((line = reader.readLine()) != null) {
					String[] parts = line.split(" ");
					// Lines without exactly three space-separated parts are skipped. A repeated
					// key keeps its last value.
					if (parts.length != 3) continue;
					if (parts[0].equals("c")) CLASSES.put(parts[1], parts[2]);
					else if (parts[0].equals("f")) FIELDS.put(parts[1], parts[2]);
				}
			}
		} catch (IOException ignored) {
			// Names are a convenience; keep whatever was read.
		}
	}

	/** Get the readable field name for the current (possibly renamed) field. */
	public static String of(Field field) {
		return FIELDS.getOrDefault(field.getName(), field.getName());
	}

	/** Get a simple, readable class name for the current (possibly renamed) class. */
	public static String simple(Class<?> type) {
		String name = type.getSimpleName();
		// Only net.minecraft classes are looked up, and by simple name. For a nested class that is
		// just the inner name.
		return type.getName().startsWith("net.minecraft.") ? CLASSES.getOrDefault(name, name) : name;
	}
}
