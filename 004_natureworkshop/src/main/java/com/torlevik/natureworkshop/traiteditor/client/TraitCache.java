package com.torlevik.natureworkshop.traiteditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.torlevik.natureworkshop.traiteditor.SynchedData;
import com.torlevik.natureworkshop.traiteditor.TraitRules;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1309;
import net.minecraft.class_2487;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;

/**
 * Trait definitions learned once, per animal type, and reused.
 *
 * <p>Two sources are read: this device's local cache, then a preload bundled
 * with the mod.
 *
 * <p>An entry is used only while its detector version, the animal's data
 * structure, the owning mod's version and the versions of every mod it
 * involves still match.
 */
final class TraitCache {
    /** Version of the detection scheme; entries written under another are ignored. */
    static final int DETECTOR = 15;

    private static JsonObject local;
    private static JsonObject preload;

    private TraitCache() {
    }

    private static Path file() {
        return class_310.method_1551().field_1697.toPath()
            .resolve("terrariums")
            .resolve("trait_editor_cache.json");
    }

    /** A cached definition for this animal, or null to plan one afresh. */
    static List<TraitSpec> find(class_1309 mob, class_2487 saved) {
        String type = typeId(mob);
        String structure = structure(mob, saved);
        String owner = owner(mob);
        // this device's own cache first
        JsonObject entry = local().has(type) ? local().getAsJsonObject(type) : null;
        // A local entry that no longer matches, or whose specs cannot be read, does not end the
        // lookup; the bundled preload is tried next.
        if (entry != null && matches(entry, structure, owner) && involvedUnchanged(entry)) {
            List<TraitSpec> specs = specs(entry);
            if (specs != null) {
                return specs;
            }
        }
        entry = preload().has(type) ? preload().getAsJsonObject(type) : null;
        if (entry != null && matches(entry, structure, owner) && involvedUnchanged(entry)) {
            return specs(entry);
        }
        return null;
    }

    /** Does the definition concern this animal right now? */
    private static boolean matches(JsonObject entry, String structure, String owner) {
        // Every check must pass. Bumping DETECTOR makes every stored and preloaded entry miss.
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
            for (JsonElement e : entry.getAsJsonArray("traits")) {
                TraitSpec spec = TraitSpec.fromJson(e.getAsJsonObject());
                // Any unreadable or outdated spec makes the whole entry null, so the caller plans
                // afresh rather than using part of one.
                if (!spec.current()) {
                    // one outdated spec invalidates the whole entry
                    return null;
                }
                out.add(spec);
            }
            return out;
        } catch (RuntimeException broken) {
            return null;
        }
    }

    /** Persist what was just learned for this animal type. */
    static void store(class_1309 mob, class_2487 saved, List<TraitSpec> specs) {
        JsonObject entry = new JsonObject();
        entry.addProperty("detector", DETECTOR);
        entry.addProperty("structure", structure(mob, saved));
        entry.addProperty("owner", owner(mob));
        entry.add("involved", involved(mob, specs));
        JsonArray traits = new JsonArray();
        for (TraitSpec spec : specs) {
            traits.add(spec.toJson());
        }
        entry.add("traits", traits);
        // The in-memory entry is replaced before writing, so it holds for this session even when
        // saving fails; each save rewrites the whole local cache.
        local().add(typeId(mob), entry);
        try {
            Path path = file();
            Files.createDirectories(path.getParent());
            // Written beside, then moved over in one step, so the cache file
            // is never left half written.
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(tmp, local().toString(), StandardCharsets.UTF_8);
            // If the file system cannot move atomically this throws, and it is handled like any
            // other failed save.
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception failed) {
            // Losing the cache costs time, never correctness.
            LogUtils.getLogger().warn("Trait Editor: could not save what it learned", failed);
        }
    }

    /** True when this animal type was already learned on this device. */
    static boolean learned(String typeId) {
        return local().has(typeId);
    }

    /** Forget everything learned on this device (wipe knowledge). */
    static void clear() {
        // Set to an empty object rather than null, so the file is not read again even if deleting
        // it fails; the next store overwrites it.
        local = new JsonObject();
        try {
            Files.deleteIfExists(file());
        } catch (Exception ignored) {
            // Already forgotten is forgotten.
        }
    }

    private static JsonObject local() {
        if (local == null) {
            local = new JsonObject();
            try {
                Path path = file();
                if (Files.exists(path)) {
                    local = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
                }
            } catch (Exception unreadable) {
                // An unreadable or non-object file behaves as an empty cache, and the next store
                // replaces it.
                local = new JsonObject();
            }
        }
        return local;
    }

    private static JsonObject preload() {
        if (preload == null) {
            preload = new JsonObject();
            try (InputStream in = TraitCache.class.getResourceAsStream("/terrariums/trait_editor_preload.json")) {
                if (in != null) {
                    preload = JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                }
            } catch (Exception unreadable) {
                preload = new JsonObject();
            }
        }
        return preload;
    }

    static String typeId(class_1309 mob) {
        return class_7923.field_41177.method_10221(mob.method_5864()).toString();
    }

    /** Which mod registered this animal type, and that mod's version. */
    static String owner(class_1309 mob) {
        class_2960 id = class_7923.field_41177.method_10221(mob.method_5864());
        return FabricLoader.getInstance().getModContainer(id.method_12836())
            .map(c -> id.method_12836() + "@" + c.getMetadata().getVersion().getFriendlyString())
            .orElse(id.method_12836());
    }

    /**
     * The namespaces a plan involves -- the animal's own and any named by a
     * trait's string values or registry -- each with its mod's current version.
     */
    private static JsonObject involved(class_1309 mob, List<TraitSpec> specs) {
        // Sorted, so the stored JSON is written in the same order every time.
        java.util.TreeSet<String> ids = new java.util.TreeSet<>();
        ids.add(class_7923.field_41177.method_10221(mob.method_5864()).method_12836());
        for (TraitSpec spec : specs) {
            for (JsonElement e : spec.values) {
                if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                    String v = e.getAsString().replace("\"", "");
                    int colon = v.indexOf(':');
                    // Only a lowercase namespace before the first colon counts, after quotes are
                    // stripped; "\"somemod:red\"" adds "somemod".
                    if (colon > 0 && v.substring(0, colon).matches("[a-z0-9_.-]+")) {
                        ids.add(v.substring(0, colon));
                    }
                }
            }
            if (spec.registry != null) {
                // A registry with no colon yields an empty id, which is skipped below.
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

    private static boolean involvedUnchanged(JsonObject entry) {
        if (!entry.has("involved")) {
            // Written before this was tracked: not trusted.
            return false;
        }
        for (java.util.Map.Entry<String, JsonElement> e : entry.getAsJsonObject("involved").entrySet()) {
            // A mod that is now missing reads "absent", so removing or updating any involved mod
            // invalidates the entry, and so does loading one that was recorded as absent.
            if (!e.getValue().getAsString().equals(version(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private static String version(String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
            .map(c -> c.getMetadata().getVersion().getFriendlyString())
            .orElse("absent");
    }

    private static String modsHash;

    /** A mod's display name, or its id when it is not loaded. */
    static String modName(String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
            .map(c -> c.getMetadata().getName())
            .orElse(modId);
    }

    /** Hash of every loaded mod's id and version. */
    static String mods() {
        // Computed once per run; sorted so that mod load order does not change the hash.
        if (modsHash == null) {
            java.util.TreeSet<String> all = new java.util.TreeSet<>();
            FabricLoader.getInstance().getAllMods().forEach(m ->
                all.add(m.getMetadata().getId() + "@" + m.getMetadata().getVersion().getFriendlyString()));
            modsHash = hash(String.join(",", all));
        }
        return modsHash;
    }

    /** Hash of the animal's synched data layout and its editable saved keys with their tag types. */
    static String structure(class_1309 mob, class_2487 saved) {
        StringBuilder out = new StringBuilder();
        List<class_2945.class_2946<?>> items = new ArrayList<>(SynchedData.items(mob.method_5841()));
        // Sorted by id, and saved keys sorted by name, so the hash does not depend on the order of
        // the lists. '|' keeps the two sections apart.
        items.sort(java.util.Comparator.comparingInt(i -> i.method_12797().method_12713()));
        for (class_2945.class_2946<?> item : items) {
            Object v = item.method_12794();
            out.append(item.method_12797().method_12713())
               .append(':')
               .append(v == null ? "null" : v.getClass().getName())
               .append(';');
        }
        out.append('|');
        if (saved != null) {
            for (String key : new java.util.TreeSet<>(saved.method_10541())) {
                if (TraitRules.editableKey(key)) {
                    out.append(key).append(':').append(saved.method_10540(key)).append(';');
                }
            }
        }
        return hash(out.toString());
    }

    private static String hash(String text) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("SHA-1")
                .digest(text.getBytes(StandardCharsets.UTF_8));
            return java.util.HexFormat.of().formatHex(d);
        } catch (Exception impossible) {
            // Gives a shorter, different hash, so existing entries simply miss.
            return Integer.toHexString(text.hashCode());
        }
    }
}
