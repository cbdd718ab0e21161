/*
 * Holds the mod's settings in one shared instance and fills it from biomepalette.json in the
 * loader's config directory. load replaces only the fields whose keys appear in the JSON, each
 * with a new Value, so absent keys keep their defaults. When the file does not exist, load writes
 * one with the default values and leaves the in-memory defaults as they are. Any read or parse
 * failure, including a key of the wrong JSON type, is rethrown as IllegalStateException naming the
 * path, and fields handled before the failing key stay replaced.
 */
package com.torlevik.biomepalette;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.StreamSupport;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3532;

/** Config, read once at startup from {@code config/biomepalette.json}. */
public final class BPConfig {

    /**
     * load writes only into this instance, so code that reads the settings must go through CONFIG
     * to see the file's values.
     */
    public static final BPConfig CONFIG = new BPConfig();

    /** Bundled so readers get an immutable snapshot; {@link #load} swaps the whole reference. */
    public record Value<T>(T get) {}

    /**
     * These defaults apply when the file lacks a key and on the run that first creates the file.
     */
    public Value<Boolean> autoDetectTintedBlocks = new Value<>(true);
    public Value<Boolean> allowBlockEntities = new Value<>(true);
    public Value<Boolean> tintFlowingWater = new Value<>(true);
    public Value<List<String>> blacklist = new Value<>(List.of());
    public Value<Integer> maxPaintRadius = new Value<>(8);

    public static void load() {
        Path path = FabricLoader.getInstance().getConfigDir().resolve("biomepalette.json");
        try {
            if (Files.exists(path)) {
                JsonObject json = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
                if (json.has("autoDetectTintedBlocks"))
                    CONFIG.autoDetectTintedBlocks = new Value<>(json.get("autoDetectTintedBlocks").getAsBoolean());
                if (json.has("allowBlockEntities"))
                    CONFIG.allowBlockEntities = new Value<>(json.get("allowBlockEntities").getAsBoolean());
                if (json.has("tintFlowingWater"))
                    CONFIG.tintFlowingWater = new Value<>(json.get("tintFlowingWater").getAsBoolean());
                if (json.has("maxPaintRadius"))
                    CONFIG.maxPaintRadius = new Value<>(
                            class_3532.method_15340(json.get("maxPaintRadius").getAsInt(), 2, 8));
                // getAsString is applied to each element, and the result keeps the file's order
                // and duplicates. Stream.toList gives a list that cannot be modified, and an empty
                // array gives an empty list.
                if (json.has("blacklist")) {
                    CONFIG.blacklist = new Value<>(StreamSupport.stream(
                                    json.getAsJsonArray("blacklist").spliterator(), false)
                            .map(JsonElement::getAsString)
                            .toList());
                }
            } else {
                // The parent directory is created first so writeString does not fail on a missing
                // config folder. The text written matches the field defaults above.
                Files.createDirectories(path.getParent());
                Files.writeString(path, """
                        {
                          "autoDetectTintedBlocks": true,
                          "allowBlockEntities": true,
                          "tintFlowingWater": true,
                          "maxPaintRadius": 8,
                          "blacklist": []
                        }
                        """);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not read Biome Palette config " + path, e);
        }
    }
}
