package com.torlevik.zoosigns.client;

import com.mojang.logging.LogUtils;
import com.torlevik.zoosigns.SynchedData;
import com.torlevik.zoosigns.TraitRules;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.class_1309;
import net.minecraft.class_2487;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;

/**
 * What the Trait Editor has learned about each mob type: a local JSON file in
 * the game directory, backed by a table shipped with the mod. Entries are
 * keyed by entity type and only used while the mob's structure, its owning
 * mod and the versions of the mods involved still match.
 */
final class TraitCache {

    /** The detector's version; entries stored with another value are ignored. */
    static final int DETECTOR = 14;

    private TraitCache() {}

    private static Path file() {
        // Both the file and its temporary sibling live under zoosigns/ in the game directory.
        return class_310.method_1551().field_1697.toPath()
                .resolve("zoosigns").resolve("trait_editor_cache.json");
    }

    // --- the tables --------------------------------------------------------

    private static com.google.gson.JsonObject local;
    /**
     * Loaded on first use and kept for the session; clear() resets only the local table.
     */
    private static com.google.gson.JsonObject preload;
    private static String modsHash;

    /**
     * The learned traits for this mob, from the local file first and the
     * shipped table second, or null if no entry still matches.
     */
    static List<TraitSpec> find(class_1309 mob, class_2487 saved) {
        String type = typeId(mob);
        String structure = structure(mob, saved);
        String owner = owner(mob);
        // The local file wins. A matching local entry with an outdated spec still falls back to
        // the shipped table.
        var entry = local().has(type) ? local().getAsJsonObject(type) : null;
        if (entry != null && matches(entry, structure, owner)
                && involvedUnchanged(entry)) {
            List<TraitSpec> specs = specs(entry);
            if (specs != null) {
                return specs;
            }
        }
        // Fall back to the table shipped with the mod.
        entry = preload().has(type) ? preload().getAsJsonObject(type) : null;
        if (entry != null && matches(entry, structure, owner)
                && involvedUnchanged(entry)) {
            // May still be null when a shipped spec is outdated or broken.
            return specs(entry);
        }
        return null;
    }

    /** Remembers a scan together with what it was computed from, and saves
     * the local file. */
    static void store(class_1309 mob, class_2487 saved,
                      List<TraitSpec> specs) {
        var entry = new com.google.gson.JsonObject();
        // These fields are exactly what matches() and involvedUnchanged() check, so the entry
        // holds until the detector, structure, owner or any involved version changes.
        entry.addProperty("detector", DETECTOR);
        entry.addProperty("structure", structure(mob, saved));
        entry.addProperty("owner", owner(mob));
        entry.add("involved", involved(mob, specs));
        var traits = new com.google.gson.JsonArray();
        for (TraitSpec spec : specs) {
            traits.add(spec.toJson());
        }
        entry.add("traits", traits);
        // Replaces any earlier entry for this type. The in-memory table keeps it even if saving
        // fails.
        local().add(typeId(mob), entry);
        try {
            Path path = file();
            java.nio.file.Files.createDirectories(path.getParent());
            // Write a sibling file and move it into place atomically, so an interrupted save
            // leaves the previous file whole rather than a truncated one that would load as empty.
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            java.nio.file.Files.writeString(tmp, local().toString(),
                    java.nio.charset.StandardCharsets.UTF_8);
            java.nio.file.Files.move(tmp, path,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception failed) {
            LogUtils.getLogger().warn("Trait Editor: could not save what it learned", failed);
        }
    }

    /** Whether the local file has an entry for this type. */
    static boolean learned(String typeId) {
        return local().has(typeId);
    }

    static void clear() {
        // The in-memory table is emptied even if deleting the file fails.
        local = new com.google.gson.JsonObject();
        try {
            java.nio.file.Files.deleteIfExists(file());
        } catch (Exception ignored) {
            // gone is gone
        }
    }

    private static boolean matches(com.google.gson.JsonObject entry,
                                   String structure, String owner) {
        // A missing structure or owner reads as "" and so fails against a computed hash or owner.
        return entry.has("detector") && entry.get("detector").getAsInt() == DETECTOR
                && structure.equals(text(entry, "structure"))
                && owner.equals(text(entry, "owner"));
    }

    private static String text(com.google.gson.JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : "";
    }

    private static List<TraitSpec> specs(com.google.gson.JsonObject entry) {
        try {
            List<TraitSpec> out = new ArrayList<>();
            for (var e : entry.getAsJsonArray("traits")) {
                TraitSpec spec = TraitSpec.fromJson(e.getAsJsonObject());
                if (!spec.current()) {
                    return null;   // one outdated spec discards the whole entry
                }
                out.add(spec);
            }
            return out;
        } catch (RuntimeException broken) {
            return null;
        }
    }

    private static com.google.gson.JsonObject local() {
        if (local == null) {
            local = new com.google.gson.JsonObject();
            try {
                Path path = file();
                if (java.nio.file.Files.exists(path)) {
                    local = com.google.gson.JsonParser.parseString(
                            java.nio.file.Files.readString(path,
                                    java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
                }
            } catch (Exception unreadable) {
                // An unreadable or non-object file starts empty; the next store overwrites it.
                local = new com.google.gson.JsonObject();   // start empty
            }
        }
        return local;
    }

    private static com.google.gson.JsonObject preload() {
        if (preload == null) {
            preload = new com.google.gson.JsonObject();
            try (java.io.InputStream in = TraitCache.class
                    .getResourceAsStream("/zoosigns/trait_editor_preload.json")) {
                if (in != null) {
                    preload = com.google.gson.JsonParser.parseReader(
                            new java.io.InputStreamReader(in,
                                    java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
                }
            } catch (Exception unreadable) {
                preload = new com.google.gson.JsonObject();   // no shipped table
            }
        }
        return preload;
    }

    // --- the owner ---------------------------------------------------------

    /** The registry id of this mob's type, the key of both tables. */
    static String typeId(class_1309 mob) {
        return class_7923.field_41177.method_10221(mob.method_5864()).toString();
    }

    /** The mod a mob's type is registered to, with its version; a version
     * change makes stored entries stop matching. */
    static String owner(class_1309 mob) {
        class_2960 id = class_7923.field_41177.method_10221(mob.method_5864());
        // Gives "namespace@version", or just the namespace when no mod of that id is loaded.
        return net.fabricmc.loader.api.FabricLoader.getInstance()
                .getModContainer(id.method_12836())
                .map(container -> id.method_12836() + "@"
                        + container.getMetadata().getVersion().getFriendlyString())
                .orElse(id.method_12836());
    }

    /**
     * The mods a scan depends on, each with its version: the mob's own
     * namespace, namespaces named in string values, and the namespace of any
     * registry a spec reads.
     */
    private static com.google.gson.JsonObject involved(class_1309 mob,
                                                       List<TraitSpec> specs) {
        TreeSet<String> ids = new TreeSet<>();
        ids.add(class_7923.field_41177.method_10221(mob.method_5864()).method_12836());
        for (TraitSpec spec : specs) {
            for (var value : spec.values) {
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                    // The prefix before the first colon counts as a namespace only if it is
                    // non-empty and uses lowercase letters, digits, '_', '.' or '-'.
                    String s = value.getAsString().replace("\"", "");
                    int colon = s.indexOf(':');
                    if (colon > 0 && s.substring(0, colon).matches("[a-z0-9_.-]+")) {
                        ids.add(s.substring(0, colon));
                    }
                }
            }
            // A spec that reads a registry depends on its namespace.
            if (spec.registry != null) {
                // A registry id without a colon yields "", which is skipped below.
                ids.add(spec.registry.substring(0, Math.max(0, spec.registry.indexOf(':'))));
            }
        }
        var out = new com.google.gson.JsonObject();
        for (String id : ids) {
            if (!id.isEmpty()) {
                // A mod that is not installed is stored as "absent", so installing it later
                // invalidates the entry.
                out.addProperty(id, version(id));
            }
        }
        return out;
    }

    private static boolean involvedUnchanged(com.google.gson.JsonObject entry) {
        if (!entry.has("involved")) {
            return false;   // nothing vouches for this scan
        }
        for (var e : entry.getAsJsonObject("involved").entrySet()) {
            if (!e.getValue().getAsString().equals(version(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private static String version(String modId) {
        return net.fabricmc.loader.api.FabricLoader.getInstance().getModContainer(modId)
                .map(c -> c.getMetadata().getVersion().getFriendlyString().toString())
                .orElse("absent");
    }

    /** The display name of a mod, or its id if it isn't installed. */
    static String modName(String modId) {
        return net.fabricmc.loader.api.FabricLoader.getInstance().getModContainer(modId)
                .map(c -> c.getMetadata().getName())
                .orElse(modId);
    }

    /** A hash of every installed mod and its version. */
    static String mods() {
        if (modsHash == null) {
            TreeSet<String> all = new TreeSet<>();
            net.fabricmc.loader.api.FabricLoader.getInstance().getAllMods()
                    .forEach(m -> all.add(m.getMetadata().getId() + "@"
                            + m.getMetadata().getVersion().getFriendlyString()));
            // Sorted before joining, so mod load order does not change the hash.
            modsHash = hash(String.join(",", all));
        }
        return modsHash;
    }

    /** A hash of the mob's synched data ids and value types, and of its
     * editable saved keys with their tag types. */
    static String structure(class_1309 mob, class_2487 saved) {
        var out = new StringBuilder();
        java.util.List<class_2945.class_2946<?>> items =
                new java.util.ArrayList<>(SynchedData.items(mob.method_5841()));
        // Sorted by id so the hash does not depend on the order the items are listed in.
        items.sort(java.util.Comparator.comparingInt(i -> i.method_12797().method_12713()));
        for (var item : items) {
            Object v = item.method_12794();
            out.append(item.method_12797().method_12713()).append(':')
                    .append(v == null ? "null" : v.getClass().getName()).append(';');
        }
        out.append('|');
        if (saved != null) {
            // Sorted keys keep the hash stable; only editable keys count.
            for (String key : new TreeSet<>(saved.method_10541())) {
                if (TraitRules.editableKey(key)) {
                    out.append(key).append(':').append(saved.method_10540(key)).append(';');
                }
            }
        }
        return hash(out.toString());
    }

    private static String hash(String text) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("SHA-1")
                    .digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return java.util.HexFormat.of().formatHex(digest);
        } catch (Exception impossible) {
            // SHA-1 is a required algorithm on every Java platform, so this fallback is not
            // expected to run; its shorter hashes would not match stored ones.
            return Integer.toHexString(text.hashCode());
        }
    }
}
