package com.torlevik.zoosigns.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.torlevik.zoosigns.TraitRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2378;
import net.minecraft.class_2520;
import net.minecraft.class_2522;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_7923;

/**
 * One editable trait of a species: what the sign screen needs to show the trait, how its values
 * are encoded as JSON and decoded back into live values.
 *
 * <p>Discrete traits list their known values; a trait with a {@code min}/{@code max} range is a
 * slider.</p>
 */
final class TraitSpec {

    enum Kind { SYNCHED, SAVED, IDENTITY }

    final String label;
    final Kind kind;
    /** SYNCHED: the synched data id. Else -1. */
    final int dataId;
    /** SAVED/IDENTITY: the save-tag key. */
    final String key;
    /** Lane index; -1 = not a lane. */
    final int lane;
    /** Runtime type of the trait's values; decides how {@link #decode} reads them. */
    enum Type { INT, BYTE, BOOL, FLOAT, HOLDER, OBJECT, STRING, TAG }

    final Type type;
    /** For HOLDER/OBJECT traits: the registry id to live-resolve entries by. HOLDER keeps the
     *  registry size to detect a rebuilt registry. */
    final String registry;
    final int registrySize;
    /** The known discrete values, JSON-encoded. */
    final List<JsonElement> values;
    final List<String> names;
    /** Continuous mode: a slider between {@link #min} and {@link #max}. */
    final boolean slider;
    final double min, max;

    /** Optional trait-on-trait rule: editable only while {@code requires}'s value equals
     *  {@code requiresValue}. */
    int requiresId = -1;
    int twinId = -1;
    JsonElement requiresValue;
    Type requiresType;
    /** HOLDER/OBJECT requirements: the registry the required value resolves in. */
    String requiresRegistry;

    TraitSpec requiring(int id, JsonElement value, Type type, String registry) {
        this.requiresId = id;
        this.requiresValue = value;
        this.requiresType = type;
        this.requiresRegistry = registry;
        return this;
    }

    /** The decoded value {@link #requiresId}/{@link #requiresValue} gates on. */
    Object requiredValue() {
        if (requiresId < 0 || requiresValue == null) return null;
        TraitSpec probe = new TraitSpec("", Kind.SYNCHED, requiresId, null, -1, requiresType,
                requiresRegistry, 0, java.util.List.of(), java.util.List.of(), false, 0, 0);
        return probe.decode(requiresValue);
    }

    TraitSpec(String label, Kind kind, int dataId, String key, int lane, Type type,
            String registry, int registrySize,
            List<JsonElement> values, List<String> names,
            boolean slider, double min, double max) {
        this.label = label;
        this.kind = kind;
        this.dataId = dataId;
        this.key = key;
        this.lane = lane;
        this.type = type;
        this.registry = registry;
        this.registrySize = registrySize;
        this.values = values;
        this.names = names;
        this.slider = slider;
        this.min = min;
        this.max = max;
    }

    /** Same trait, different label. */
    TraitSpec relabel(String newLabel) {
        TraitSpec copy = new TraitSpec(newLabel, kind, dataId, key, lane, type, registry,
                registrySize, values, names, slider, min, max);
        copy.requiresId = requiresId;
        copy.twinId = twinId;
        copy.requiresValue = requiresValue;
        copy.requiresType = requiresType;
        copy.requiresRegistry = requiresRegistry;
        return copy;
    }

    static Type typeOf(Object live) {
        if (live instanceof class_2520) return Type.TAG;
        if (live instanceof Integer) return Type.INT;
        if (live instanceof Byte) return Type.BYTE;
        if (live instanceof Boolean) return Type.BOOL;
        if (live instanceof Float) return Type.FLOAT;
        if (live instanceof class_6880<?>) return Type.HOLDER;
        if (live instanceof String) return Type.STRING;
        return Type.OBJECT;
    }

    /** Which registry a trait's entries belong to: the holder's own registry, else the built-in
     *  registry known for the value. */
    static String registryOf(Object entry) {
        if (entry instanceof class_6880<?> h) {
            return h.method_40230()
                    .map(k -> k.method_41185().toString())
                    .orElse(null);
        }
        class_2378<Object> builtin = TraitRules.builtinRegistryOf(entry);
        if (builtin == null) return null;
        class_2960 id = registryKey(builtin);
        return id == null ? null : id.toString();
    }

    private static class_2960 registryKey(class_2378<?> registry) {
        return class_7923.field_41167.method_10221(registry);
    }

    /** Live value -> JSON. */
    static JsonElement encode(Object value) {
        if (value instanceof class_2520 tag) return new JsonPrimitive(tag.toString());
        if (value instanceof Boolean b) return new JsonPrimitive(b);
        if (value instanceof Number n) return new JsonPrimitive(n);
        if (value instanceof String s) return new JsonPrimitive(s);
        if (value instanceof class_6880<?> holder) {
            return holder.method_40230()
                    .<JsonElement>map(k -> new JsonPrimitive(k.method_29177().toString()))
                    .orElse(null);
        }
        class_2378<Object> builtin = TraitRules.builtinRegistryOf(value);
        class_2960 id = builtin == null ? null : builtin.method_10221(value);
        return id == null ? null : new JsonPrimitive(id.toString());
    }

    /** JSON -> live value (damaged/unknown -> null). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    Object decode(JsonElement e) {
        try {
            return switch (type) {
                case INT -> e.getAsInt();
                case BYTE -> (byte) e.getAsInt();
                case BOOL -> e.getAsBoolean();
                case FLOAT -> e.getAsFloat();
                case STRING -> e.getAsString();
                case TAG -> class_2522.method_10718("{v:" + e.getAsString() + "}")
                        .method_10580("v");
                case HOLDER -> {
                    // Resolve against the live registry rather than a stored holder.
                    class_2378 reg = liveRegistry();
                    class_2960 id = class_2960.method_12829(e.getAsString());
                    yield reg == null || id == null ? null
                            : reg.method_40264(
                                    class_5321.method_29179(reg.method_30517(), id))
                                    .orElse(null);
                }
                case OBJECT -> {
                    class_2378 reg = liveRegistry();
                    class_2960 id = class_2960.method_12829(e.getAsString());
                    yield reg == null || id == null ? null : reg.method_10223(id);
                }
            };
        } catch (Exception broken) {
            return null;
        }
    }

    /** The live registry a trait resolves entries against: OBJECT traits use the built-in root
     *  registry, others the client level's registries. */
    class_2378<?> liveRegistry() {
        if (registry == null) return null;
        class_2960 id = class_2960.method_12829(registry);
        if (id == null) return null;
        if (type == Type.OBJECT) {
            return class_7923.field_41167.method_10223(id);
        }
        class_638 level = class_310.method_1551().field_1687;
        return level == null ? null : level.method_30349()
                .method_33310(class_5321.method_29180(id))
                .orElse(null);
    }

    /** Whether a HOLDER trait's sampled entries are still live objects of the current registry. */
    boolean current() {
        if (type != Type.HOLDER) return true;
        class_2378<?> reg = liveRegistry();
        return reg != null && reg.method_10204() == registrySize;
    }

    // ---- JSON round-trip ----

    JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("label", label);
        o.addProperty("kind", kind.name());
        if (kind == Kind.SYNCHED) o.addProperty("id", dataId);
        else o.addProperty("key", key);
        if (lane >= 0) o.addProperty("lane", lane);
        o.addProperty("type", type.name());
        if (registry != null) {
            o.addProperty("registry", registry);
            o.addProperty("registrySize", registrySize);
        }
        if (requiresId >= 0 && requiresValue != null) {
            o.addProperty("requires", requiresId);
            o.add("requiresValue", requiresValue);
            o.addProperty("requiresType", requiresType.name());
            if (requiresRegistry != null) o.addProperty("requiresRegistry", requiresRegistry);
        }
        if (twinId >= 0) o.addProperty("twin", twinId);
        if (slider) {
            o.addProperty("min", min);
            o.addProperty("max", max);
        } else {
            JsonArray v = new JsonArray();
            values.forEach(v::add);
            o.add("values", v);
            JsonArray n = new JsonArray();
            names.forEach(n::add);
            o.add("names", n);
        }
        return o;
    }

    static TraitSpec fromJson(JsonObject o) {
        Kind kind = Kind.valueOf(o.get("kind").getAsString());
        boolean slider = o.has("min");
        List<JsonElement> values = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (!slider) {
            o.getAsJsonArray("values").forEach(values::add);
            o.getAsJsonArray("names").forEach(n -> names.add(n.getAsString()));
        }
        return new TraitSpec(
                o.get("label").getAsString(),
                kind,
                kind == Kind.SYNCHED ? o.get("id").getAsInt() : -1,
                kind != Kind.SYNCHED ? o.get("key").getAsString() : null,
                o.has("lane") ? o.get("lane").getAsInt() : -1,
                Type.valueOf(o.get("type").getAsString()),
                o.has("registry") ? o.get("registry").getAsString() : null,
                o.has("registrySize") ? o.get("registrySize").getAsInt() : 0,
                values, names, slider,
                slider ? o.get("min").getAsDouble() : 0, slider ? o.get("max").getAsDouble() : 0)
                .requiringFrom(o);
    }

    private TraitSpec requiringFrom(JsonObject o) {
        if (o.has("twin")) twinId = o.get("twin").getAsInt();
        if (o.has("requires")) {
            requiring(o.get("requires").getAsInt(), o.get("requiresValue"),
                    Type.valueOf(o.get("requiresType").getAsString()),
                    o.has("requiresRegistry") ? o.get("requiresRegistry").getAsString() : null);
        }
        return this;
    }
}
