// Stand-in for Minecraft's TagLoader (not served here): reads data/<ns>/tags/<registry>/<path>.json files and binds the tags into the registries.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class TagLoader {
    private TagLoader() {
    }

    /** Binds the tags of every registry the access sees (its own and the built-in ones). */
    public static void loadAll(ResourceManager resources, RegistryAccess access) {
        access.registries().forEach(r -> load(resources, r));
    }

    /**
     * Reads the registry's tag files ({"replace": bool, "values": ["ns:id", "#ns:tag", {"id": ..., "required": false}]})
     * and binds them; entries naming unknown ids are skipped. Returns the number of tags bound.
     */
    public static <T> int load(ResourceManager resources, Registry<T> registry) {
        String dir = Registries.tagsDirPath(registry.key());
        Map<Identifier, List<String>> raw = new LinkedHashMap<>();
        resources.listResources(dir, id -> id.getPath().endsWith(".json")).forEach((file, ignored) -> {
            String path = file.getPath().substring(dir.length() + 1, file.getPath().length() - ".json".length());
            Identifier tagId = file.withPath(path);
            for (Resource res : resources.getResourceStack(file)) {
                try (Reader in = new InputStreamReader(res.open(), StandardCharsets.UTF_8)) {
                    JsonObject o = JsonParser.parseReader(in).getAsJsonObject();
                    List<String> values = raw.computeIfAbsent(tagId, k -> new ArrayList<>());
                    if (o.has("replace") && o.get("replace").getAsBoolean()) values.clear();
                    if (o.has("values")) {
                        for (JsonElement e : o.getAsJsonArray("values")) {
                            // The "required" flag of object entries is never read, so a missing
                            // required entry is skipped like an optional one; Minecraft fails that
                            // tag instead.
                            values.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString());
                        }
                    }
                } catch (Exception e) {
                    // One unreadable tag file aborts the whole load here, whereas Minecraft logs
                    // the error and carries on with the other files.
                    throw new IllegalStateException("Couldn't read tag file " + file + ": " + e.getMessage(), e);
                }
            }
        });
        for (Identifier tagId : raw.keySet()) {
            List<Holder<T>> holders = new ArrayList<>(resolve(registry, raw, tagId, new LinkedHashSet<>()));
            TagKey<T> key = TagKey.create(registry.key(), tagId);
            if (registry instanceof MappedRegistry<T> mapped) {
                mapped.bindTag(key, holders);
            } else {
                for (Holder<T> h : holders) registry.addToTag(key, h);
            }
        }
        return raw.size();
    }

    private static <T> Set<Holder<T>> resolve(Registry<T> registry, Map<Identifier, List<String>> raw, Identifier tagId, Set<Identifier> visiting) {
        Set<Holder<T>> out = new LinkedHashSet<>();
        if (!visiting.add(tagId)) return out;
        for (String v : raw.getOrDefault(tagId, List.of())) {
            if (v.startsWith("#")) {
                Identifier inner = Identifier.tryParse(v.substring(1));
                if (inner == null) continue;
                if (raw.containsKey(inner)) {
                    out.addAll(resolve(registry, raw, inner, visiting));
                } else {
                    registry.get(TagKey.create(registry.key(), inner)).ifPresent(set -> set.forEach(out::add));
                }
            } else {
                Identifier id = Identifier.tryParse(v);
                if (id != null) registry.get(id).ifPresent(out::add);
            }
        }
        visiting.remove(tagId);
        return out;
    }
}
