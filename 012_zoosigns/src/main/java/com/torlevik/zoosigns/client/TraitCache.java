package com.torlevik.zoosigns.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.torlevik.natureworkshop.traiteditor.client.TraitSpec;
import com.torlevik.zoosigns.SynchedData;
import com.torlevik.zoosigns.TraitRules;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.neoforged.fml.ModList;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/**
 * Remembers the trait specs the editor worked out for each entity type. Two layers, one format:
 *
 * <ol>
 *   <li><b>This install</b>, written as traits are found, in
 *       {@code <game dir>/zoosigns/trait_editor_cache.json}.</li>
 *   <li><b>Shipped with the jar</b>, {@code /zoosigns/trait_editor_preload.json}, consulted when this
 *       install has no usable entry.</li>
 * </ol>
 *
 * An entry is used only when its detector version, structure signature and owning mod version
 * match, and every mod it involved is still at the version it recorded.
 */
final class TraitCache {

	private TraitCache() {
	}

	/** Bumped when detection machinery changes, so stale results are re-verified instead of trusted. */
	static final int DETECTOR = 14;

	/**
	 * Loaded on first use; null means not yet read. clear() leaves it non-null and empty.
	 */
	private static JsonObject local;
	private static JsonObject preload;
	/**
	 * Computed once per run; the mod list does not change while the game runs.
	 */
	private static String modsHash;

	private static Path file() {
		return Minecraft.getInstance().gameDirectory.toPath().resolve("zoosigns").resolve("trait_editor_cache.json");
	}

	/** What is already known for this mob, or null. */
	static List<TraitSpec> find(LivingEntity mob, CompoundTag saved) {
		String id = typeId(mob);
		String structure = structure(mob, saved);
		String owner = owner(mob);
		// This install's entry wins over the shipped one for the same type.
		JsonObject own = local().has(id) ? local().getAsJsonObject(id) : null;
		if (own != null && matches(own, structure, owner) && involvedUnchanged(own)) {
			List<TraitSpec> known = specs(own);
			// A local entry with an outdated or unreadable spec falls through to the shipped layer
			// instead of ending the lookup.
			if (known != null) {
				return known;
			}
		}
		JsonObject shipped = preload().has(id) ? preload().getAsJsonObject(id) : null;
		if (shipped != null && matches(shipped, structure, owner) && involvedUnchanged(shipped)) {
			return specs(shipped);
		}
		return null;
	}

	/** Records a derived set for the mob's type, replacing any earlier entry, and saves the file. */
	static void store(LivingEntity mob, CompoundTag saved, List<TraitSpec> specs) {
		JsonObject entry = new JsonObject();
		entry.addProperty("detector", DETECTOR);
		entry.addProperty("structure", structure(mob, saved));
		entry.addProperty("owner", owner(mob));
		entry.add("involved", involved(mob, specs));
		JsonArray list = new JsonArray();
		for (TraitSpec spec : specs) {
			list.add(spec.toJson());
		}
		entry.add("traits", list);
		local().add(typeId(mob), entry);
		try {
			Path path = file();
			Files.createDirectories(path.getParent());
			// Written to a temp file and moved over the real one in one atomic step, so an
			// interrupted save never leaves a half-written file. A failed save is only logged, and
			// the entry stays in memory for this run.
			Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
			Files.writeString(tmp, local().toString(), StandardCharsets.UTF_8);
			Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (Exception e) {
			LogUtils.getLogger().warn("Trait Editor: could not save what it learned", e);
		}
	}

	/** Whether this install has stored a spec for the type. */
	static boolean learned(String typeId) {
		return local().has(typeId);
	}

	/** Drop everything this install has learned. */
	static void clear() {
		// Memory is reset first, so this run forgets everything even if the delete fails. A file
		// left behind would be read again on the next run.
		local = new JsonObject();
		try {
			Files.deleteIfExists(file());
		} catch (Exception ignored) {
		}
	}

	private static boolean matches(JsonObject entry, String structure, String owner) {
		// An entry with no "detector" never matches. A missing structure or owner reads as "",
		// which never equals a hash or a namespace.
		return entry.has("detector")
			&& entry.get("detector").getAsInt() == DETECTOR
			&& structure.equals(text(entry, "structure"))
			&& owner.equals(text(entry, "owner"));
	}

	private static String text(JsonObject o, String key) {
		return o.has(key) ? o.get(key).getAsString() : "";
	}

	private static List<TraitSpec> specs(JsonObject entry) {
		try {
			List<TraitSpec> out = new ArrayList<>();
			// A missing or malformed "traits" array throws, and the catch below turns that into
			// "no entry".
			for (JsonElement e : entry.getAsJsonArray("traits")) {
				TraitSpec spec = TraitSpec.fromJson(e.getAsJsonObject());
				// One outdated spec discards the whole list.
				if (!spec.current()) {
					return null; // an outdated spec: re-probe rather than trust it
				}
				out.add(spec);
			}
			return out;
		} catch (RuntimeException broken) {
			return null;
		}
	}

	private static JsonObject local() {
		if (local == null) {
			local = new JsonObject();
			try {
				Path path = file();
				if (Files.exists(path)) {
					// A file that is not a JSON object also throws here and is treated as empty.
					local = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
				}
			} catch (Exception unreadable) {
				local = new JsonObject(); // an unreadable file is treated as empty
			}
		}
		return local;
	}

	private static JsonObject preload() {
		if (preload == null) {
			preload = new JsonObject();
			try (InputStream in = TraitCache.class.getResourceAsStream("/zoosigns/trait_editor_preload.json")) {
				// With no resource in the jar, the shipped layer stays empty.
				if (in != null) {
					preload = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
				}
			} catch (Exception unreadable) {
				preload = new JsonObject();
			}
		}
		return preload;
	}

	/** Namespaced entity type id. */
	static String typeId(LivingEntity mob) {
		return BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
	}

	/** The type's namespace, with the owning mod's version when that mod is loaded. */
	static String owner(LivingEntity mob) {
		Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
		return ModList.get()
			.getModContainerById(id.getNamespace())
			.map(
				c -> id.getNamespace()
					+ "@"
					+ c.getModInfo().getVersion().toString()
			)
			.orElse(id.getNamespace());
	}

	/** Every namespace these specs depend on: the type's own, namespaced string values, and registries; each with its version. */
	private static JsonObject involved(LivingEntity mob, List<TraitSpec> specs) {
		TreeSet<String> ids = new TreeSet<>();
		ids.add(BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getNamespace());
		for (TraitSpec spec : specs) {
			for (JsonElement e : spec.values) {
				if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
					// "minecraft:stone" yields "minecraft". The colon must not be first, and the
					// prefix must match the namespace pattern, so text like "Note: x" is skipped.
					String v = e.getAsString().replace("\"", "");
					int colon = v.indexOf(':');
					if (colon > 0 && v.substring(0, colon).matches("[a-z0-9_.-]+")) {
						ids.add(v.substring(0, colon));
					}
				}
			}
			if (spec.registry != null) {
				// A registry without ':' gives an empty namespace (indexOf -1 becomes 0). Empty
				// ids are dropped below.
				ids.add(spec.registry.substring(0, Math.max(0, spec.registry.indexOf(':'))));
			}
		}
		JsonObject out = new JsonObject();
		for (String id : ids) {
			if (!id.isEmpty()) {
				out.addProperty(id, version(id));
			}
		}
		return out;
	}

	/** Whether every mod the entry recorded is still at the recorded version ("absent" counts as a version). */
	private static boolean involvedUnchanged(JsonObject entry) {
		// Entries without an "involved" record never count as unchanged.
		if (!entry.has("involved")) {
			return false;
		}
		for (Map.Entry<String, JsonElement> e : entry.getAsJsonObject("involved").entrySet()) {
			// A mod recorded as "absent" still matches while it stays absent. Installing it
			// invalidates the entry.
			if (!e.getValue().getAsString().equals(version(e.getKey()))) {
				return false;
			}
		}
		return true;
	}

	private static String version(String modId) {
		return ModList.get()
			.getModContainerById(modId)
			.map(
				c -> c.getModInfo()
					.getVersion()
					.toString()
			)
			.orElse("absent");
	}

	/** Display name of a mod, or its id when it is not loaded. */
	static String modName(String modId) {
		return ModList.get().getModContainerById(modId).map(c -> c.getModInfo().getDisplayName()).orElse(modId);
	}

	/** Hash of every loaded mod's id and version, computed once. */
	static String mods() {
		if (modsHash == null) {
			TreeSet<String> all = new TreeSet<>();
			ModList.get()
				.getMods()
				.forEach(
					m -> all.add(
						m.getModId()
						+ "@"
						+ m.getVersion().toString()
					)
				);
			// Sorted, so the hash does not depend on the order mods are loaded in.
			modsHash = hash(String.join(",", all));
		}
		return modsHash;
	}

	/**
	 * A structural signature only: synced fields' ids and value classes, plus the editable persisted
	 * keys and their tag types.
	 */
	static String structure(LivingEntity mob, CompoundTag saved) {
		StringBuilder out = new StringBuilder();
		List<SynchedEntityData.DataItem<?>> items = new ArrayList<>(SynchedData.items(mob.getEntityData()));
		// Sorted by accessor id, so the signature does not depend on the order the items come back
		// in.
		items.sort(Comparator.comparingInt(i -> i.getAccessor().id()));
		for (SynchedEntityData.DataItem<?> item : items) {
			Object v = item.getValue();
			// Only the value's class is recorded, so mobs of one type with different values share
			// a signature.
			out.append(item.getAccessor().id())
				.append(':')
				.append(v == null ? "null" : v.getClass().getName())
				.append(';');
		}
		out.append('|');
		if (saved != null) {
			// Sorted keys and editable keys only, so other saved data does not change the
			// signature.
			for (String key : new TreeSet<>(saved.keySet())) {
				if (TraitRules.editableKey(key)) {
					out.append(key).append(':').append(saved.get(key).getId()).append(';');
				}
			}
		}
		return hash(out.toString());
	}

	private static String hash(String text) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(d);
		} catch (Exception impossible) {
			// SHA-1 is required on every Java platform. This fallback is at most 8 hex digits
			// long, so it never equals a stored 40-digit SHA-1.
			return Integer.toHexString(text.hashCode());
		}
	}
}
