package com.torlevik.natureworkshop.traiteditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.torlevik.natureworkshop.traiteditor.SynchedData;
import com.torlevik.natureworkshop.traiteditor.TraitRules;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;

/**
 * What the editor has figured out about each mob type. Once something is learned it is written
 * to one json file in the game directory and reused on later opens, until the file is forgotten.
 *
 * <h2>When an entry counts</h2>
 *
 * An entry is reused only when its markers match the mob being opened: the detector constant, a
 * structure witness (a hash over the mob's synched data slots and value types together with the
 * editable save keys it carries and their tag types), the owning mod and its version, and the
 * versions of every mod the entry depends on. Two sources are consulted in order: the local file,
 * then a preloaded file that ships inside the jar.
 */
final class TraitCache {
    /** The detector constant these entries were recorded against. */
    static final int DETECTOR = 15;

    private static JsonObject local;
    private static JsonObject preload;
    private static String modsHash;

    private TraitCache() {
    }

    private static Path file() {
        return net.minecraft.client.Minecraft.getInstance().gameDirectory.toPath()
                .resolve("terrariums").resolve("trait_editor_cache.json");
    }

    // ---- serving ----

    /** The remembered specs for this mob, or {@code null} when nothing valid is on hand. */
    static List<TraitSpec> find(net.minecraft.world.entity.LivingEntity mob, CompoundTag saved) {
        String type = typeId(mob);
        String structure = structure(mob, saved);
        String owner = owner(mob);
        // A local entry that fails any check, or whose specs come back null, falls through to the
        // preload file instead of ending the lookup.
        JsonObject entry = local().has(type) ? local().getAsJsonObject(type) : null;
        if (entry != null && matches(entry, structure, owner) && involvedUnchanged(entry)) {
            List<TraitSpec> specs = specs(entry);
            if (specs != null) {
                return specs;
            }
        }
        entry = preload().has(type) ? preload().getAsJsonObject(type) : null;
        if (entry != null && matches(entry, structure, owner) && involvedUnchanged(entry)) {
            // May still be null when a preloaded spec is no longer current or the entry is
            // malformed.
            return specs(entry);
        }
        return null;
    }

    /** Remember a freshly found answer for this mob type and write the file out. */
    static void store(net.minecraft.world.entity.LivingEntity mob, CompoundTag saved, List<TraitSpec> specs) {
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
        // The in-memory map is updated before the write, so the answer stays usable this session
        // even if saving fails. A newer answer for the same type replaces the old one.
        local().add(typeId(mob), entry);
        try {
            Path path = file();
            Files.createDirectories(path.getParent());
            // The file is written to a sibling temp file and then moved over the real one. This
            // way a reader sees either the old file or the new one, never half of one.
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(tmp, local().toString(), StandardCharsets.UTF_8);
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception failed) {
            LogUtils.getLogger().warn("Trait Editor: could not save what it learned", failed);
        }
    }

    /** True when this mob type already has a remembered answer in the local file. */
    static boolean learned(String typeId) {
        return local().has(typeId);
    }

    /** Wipe every remembered answer and delete the file. */
    static void clear() {
        // This resets the map to empty rather than null, so local() does not read the file back
        // in. If deletion fails, the file comes back on the next start.
        local = new JsonObject();
        try {
            Files.deleteIfExists(file());
        } catch (Exception ignored) {
        }
    }

    // ---- validation ----

    private static boolean matches(JsonObject entry, String structure, String owner) {
        // An entry recorded under another detector constant never matches, whatever its other
        // markers say.
        return entry.has("detector") && entry.get("detector").getAsInt() == DETECTOR
                && structure.equals(text(entry, "structure")) && owner.equals(text(entry, "owner"));
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    /** Rebuild the specs, or {@code null} when any of them is no longer current or the entry is malformed. */
    private static List<TraitSpec> specs(JsonObject entry) {
        try {
            List<TraitSpec> out = new ArrayList<>();
            for (JsonElement e : entry.getAsJsonArray("traits")) {
                TraitSpec spec = TraitSpec.fromJson(e.getAsJsonObject());
                // A single stale spec discards the whole entry rather than serving a partial list.
                if (!spec.current()) {
                    return null;
                }
                out.add(spec);
            }
            return out;
        } catch (RuntimeException broken) {
            return null;
        }
    }

    // ---- storage ----

    private static JsonObject local() {
        // This is read once per session. A missing, unreadable or non-object file becomes an empty
        // map, and the next store() overwrites it.
        if (local == null) {
            local = new JsonObject();
            try {
                Path path = file();
                if (Files.exists(path)) {
                    local = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
                }
            } catch (Exception unreadable) {
                local = new JsonObject();
            }
        }
        return local;
    }

    private static JsonObject preload() {
        if (preload == null) {
            preload = new JsonObject();
            // A resource that is not in the jar gives a null stream and leaves the empty map in
            // place.
            try (java.io.InputStream in = TraitCache.class.getResourceAsStream(
                    "/terrariums/trait_editor_preload.json")) {
                if (in != null) {
                    preload = JsonParser.parseReader(
                            new java.io.InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                }
            } catch (Exception unreadable) {
                preload = new JsonObject();
            }
        }
        return preload;
    }

    static String typeId(net.minecraft.world.entity.LivingEntity mob) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
    }

    static String owner(net.minecraft.world.entity.LivingEntity mob) {
        net.minecraft.resources.Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        // A loaded mod gives namespace@version. An unknown namespace gives the bare namespace, so
        // the owner marker changes when the mod is added or removed.
        return net.neoforged.fml.ModList.get().getModContainerById(id.getNamespace())
                .map(c -> id.getNamespace() + "@" + c.getModInfo().getVersion())
                .orElse(id.getNamespace());
    }

    /**
     * Every mod an entry depends on, by namespace and version: the entity's own namespace, the
     * namespaces of namespaced string values in the specs, and the namespaces of their registries.
     */
    private static JsonObject involved(net.minecraft.world.entity.LivingEntity mob, List<TraitSpec> specs) {
        // A sorted set keeps the involved keys in a stable order.
        java.util.TreeSet<String> ids = new java.util.TreeSet<>();
        ids.add(BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getNamespace());
        for (TraitSpec spec : specs) {
            for (JsonElement e : spec.values) {
                if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                    // Quotes are stripped first, so the quoted string "minecraft:stone" still
                    // yields minecraft. "Note: x" yields nothing because uppercase fails the id
                    // pattern.
                    String v = e.getAsString().replace("\"", "");
                    int colon = v.indexOf(':');
                    if (colon > 0 && v.substring(0, colon).matches("[a-z0-9_.-]+")) {
                        ids.add(v.substring(0, colon));
                    }
                }
            }
            if (spec.registry != null) {
                // A registry name without a colon yields the empty string, which the loop below
                // drops.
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
        // Entries without dependency versions are always treated as stale.
        if (!entry.has("involved")) {
            return false;
        }
        for (java.util.Map.Entry<String, JsonElement> e : entry.getAsJsonObject("involved").entrySet()) {
            // Mods that were missing when the entry was recorded are stored as "absent". Such an
            // entry stays valid only while those mods stay missing.
            if (!e.getValue().getAsString().equals(version(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private static String version(String modId) {
        return net.neoforged.fml.ModList.get().getModContainerById(modId)
                .map(c -> c.getModInfo().getVersion().toString()).orElse("absent");
    }

    /** A mod id rendered as its display name, or the id itself when the mod is not loaded. */
    static String modName(String modId) {
        return net.neoforged.fml.ModList.get().getModContainerById(modId)
                .map(c -> c.getModInfo().getDisplayName()).orElse(modId);
    }

    /** One hash over which mods are loaded, id and version. */
    static String mods() {
        // This is computed once and then reused for the rest of the session.
        if (modsHash == null) {
            java.util.TreeSet<String> all = new java.util.TreeSet<>();
            net.neoforged.fml.ModList.get().getMods().forEach(m -> all.add(m.getModId() + "@" + m.getVersion()));
            modsHash = hash(String.join(",", all));
        }
        return modsHash;
    }

    /** Hash over the entity data slots and the editable save keys' tag types, sorted for stability. */
    static String structure(net.minecraft.world.entity.LivingEntity mob, CompoundTag saved) {
        StringBuilder out = new StringBuilder();
        List<net.minecraft.network.syncher.SynchedEntityData.DataItem<?>> items =
                new ArrayList<>(SynchedData.items(mob.getEntityData()));
        // Slots are sorted by id so the witness does not depend on the order the slots come back
        // in.
        items.sort(Comparator.comparingInt(i -> i.getAccessor().id()));
        for (net.minecraft.network.syncher.SynchedEntityData.DataItem<?> item : items) {
            Object v = item.getValue();
            // Only the value's class goes in, not the value. Slot 12 holding a Byte contributes
            // "12:java.lang.Byte;", so two mobs that differ only in values share a witness.
            out.append(item.getAccessor().id()).append(':')
                    .append(v == null ? "null" : v.getClass().getName()).append(';');
        }
        // The separator keeps the synched part and the save part from running together.
        out.append('|');
        if (saved != null) {
            for (String key : new java.util.TreeSet<>(saved.keySet())) {
                if (TraitRules.editableKey(key)) {
                    // Each save key contributes its tag type id, not its contents.
                    out.append(key).append(':').append(saved.get(key).getId()).append(';');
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
            // This is the fallback when SHA-1 is unavailable. Its shorter hex output never equals
            // a SHA-1 witness, so entries recorded with SHA-1 stop matching.
            return Integer.toHexString(text.hashCode());
        }
    }
}
