package com.torlevik.natureworkshop.traiteditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.torlevik.natureworkshop.traiteditor.TraitRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2378;
import net.minecraft.class_2520;
import net.minecraft.class_2522;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7923;

final class TraitSpec {

    enum Kind { SYNCHED, SAVED, IDENTITY }

    /**
     * How a trait's stored value is handled. Every value is JSON-round-tripped before
     * it is applied: {@link #TAG} when it is an NBT tag, {@link #BOOL}/{@link #INT}/
     * {@link #BYTE}/{@link #FLOAT}/{@link #STRING} for literals, {@link #HOLDER} for a
     * registry holder (decoded by re-binding the live holder), and {@link #OBJECT} for
     * anything else (decoded by looking it up in its built-in registry).
     */
    enum Type { INT, BYTE, BOOL, FLOAT, HOLDER, OBJECT, STRING, TAG }

    /** Registry id behind a {@link Type#HOLDER} or {@link Type#OBJECT}, else {@code null}. */
    final String registry;
    final String label;
    final Kind kind;
    /** Size of the registry when the trait was recorded; a holder entry is stale once it moves. */
    final int registrySize;
    final int dataId;
    final String key; // SAVED/IDENTITY key, else null
    final int lane;
    final Type type;
    final List<JsonElement> values;
    // Slider traits have no value list; min/max are stored instead.
    final List<String> names;
    final boolean slider;
    final double min, max;
    // Another trait that must hold a given value before this one applies.
    int requiresId = -1;
    JsonElement requiresValue;
    Type requiresType;
    /** HOLDER and OBJECT requirements: the registry the required value resolves in. */
    String requiresRegistry;
    /** Id of a paired trait, or {@code -1}. */
    int twinId = -1;

    /** This trait only applies when trait {@code id} holds {@code value}. */
    TraitSpec requiring(int id, JsonElement value, Type type, String registry) {
        this.requiresId = id;
        this.requiresValue = value;
        this.requiresType = type;
        this.requiresRegistry = registry;
        return this;
    }

    /** The decoded value the required trait must hold, or {@code null} when there is none. */
    Object requiredValue() {
        if (requiresId < 0 || requiresValue == null) return null;
        return new TraitSpec("", Kind.SYNCHED, requiresId, null, -1, requiresType, requiresRegistry, 0,
                java.util.List.of(), java.util.List.of(), false, 0, 0).decode(requiresValue);
    }

    TraitSpec(String label, Kind kind, int dataId, String key, int lane, Type type, String registry,
              int registrySize, List<JsonElement> values, List<String> names,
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

    /** A copy under a different label, keeping its requirement and twin. */
    TraitSpec relabel(String label) {
        TraitSpec copy = new TraitSpec(label, kind, dataId, key, lane, type, registry,
                registrySize, values, names, slider, min, max);
        copy.requiresId = requiresId;
        copy.twinId = twinId;
        copy.requiresValue = requiresValue;
        copy.requiresType = requiresType;
        copy.requiresRegistry = requiresRegistry;
        return copy;
    }

    static Type typeOf(Object v) {
        if (v instanceof class_2520) return Type.TAG;
        if (v instanceof Integer) return Type.INT;
        if (v instanceof Byte) return Type.BYTE;
        if (v instanceof Boolean) return Type.BOOL;
        if (v instanceof Float) return Type.FLOAT;
        if (v instanceof class_6880<?>) return Type.HOLDER;
        if (v instanceof String) return Type.STRING;
        return Type.OBJECT;
    }

    static String registryOf(Object v) {
        if (v instanceof class_6880<?> h) {
            return h.method_40230().map(k -> k.method_41185().toString()).orElse(null);
        }
        class_2378<Object> r = TraitRules.builtinRegistryOf(v);
        if (r == null) return null;
        class_2960 key = registryKey(r);
        return key == null ? null : key.toString();
    }

    private static class_2960 registryKey(class_2378<?> registry) {
        return class_7923.field_41167.method_10221(registry);
    }

    /** Encode a live value to JSON, or {@code null} when it cannot be named. */
    static JsonElement encode(Object v) {
        if (v instanceof class_2520 t) return new JsonPrimitive(t.toString());
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof String s) return new JsonPrimitive(s);
        if (v instanceof class_6880<?> h) {
            return h.method_40230()
                    .map(k -> (JsonElement) new JsonPrimitive(k.method_29177().toString()))
                    .orElse(null);
        }
        class_2378<Object> reg = TraitRules.builtinRegistryOf(v);
        class_2960 key = reg == null ? null : reg.method_10221(v);
        return key == null ? null : new JsonPrimitive(key.toString());
    }

    /**
     * Decode a stored value. Object built-ins are looked up live in their registry
     * {@link #liveRegistry()}, so the result is always a current instance. Tag traits are
     * restored through an NBT string parse. Returns {@code null} when the value cannot
     * be resolved.
     */
    Object decode(JsonElement e) {
        try {
            return switch (type) {
                case INT -> e.getAsInt();
                case BYTE -> (byte) e.getAsInt();
                case BOOL -> e.getAsBoolean();
                case FLOAT -> e.getAsFloat();
                case STRING -> e.getAsString();
                case TAG -> class_2522.method_10718("{v:" + e.getAsString() + "}").method_10580("v");
                case OBJECT -> {
                    class_2378 reg = liveRegistry();
                    class_2960 id = class_2960.method_12829(e.getAsString());
                    yield reg == null || id == null ? null : reg.method_10223(id);
                }
                case HOLDER -> {
                    class_2378 reg = liveRegistry();
                    class_2960 id = class_2960.method_12829(e.getAsString());
                    yield reg == null || id == null ? null
                            : reg.method_40264(class_5321.method_29179(reg.method_30517(), id)).orElse(null);
                }
            };
        } catch (Exception ex) {
            return null;
        }
    }

    /** The live registry named by {@link #registry}, or {@code null} if unknown. */
    class_2378<?> liveRegistry() {
        if (registry == null) return null;
        class_2960 rid = class_2960.method_12829(registry);
        if (rid == null) return null;
        if (type == Type.OBJECT) return class_7923.field_41167.method_10223(rid);
        var world = class_310.method_1551().field_1687;
        return world == null ? null
                : world.method_30349()
                        .method_33310(class_5321.method_29180(rid)).orElse(null);
    }

    /** {@code false} once its registry has changed size under a holder. */
    boolean current() {
        if (type != Type.HOLDER) return true;
        class_2378<?> reg = liveRegistry();
        return reg != null && reg.method_10204() == registrySize;
    }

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
            JsonArray vals = new JsonArray();
            values.forEach(vals::add);
            o.add("values", vals);
            JsonArray names = new JsonArray();
            this.names.forEach(names::add);
            o.add("names", names);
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
        TraitSpec spec = new TraitSpec(
                o.get("label").getAsString(),
                kind,
                kind == Kind.SYNCHED ? o.get("id").getAsInt() : -1,
                kind == Kind.SYNCHED ? null : o.get("key").getAsString(),
                o.has("lane") ? o.get("lane").getAsInt() : -1,
                Type.valueOf(o.get("type").getAsString()),
                o.has("registry") ? o.get("registry").getAsString() : null,
                o.has("registrySize") ? o.get("registrySize").getAsInt() : 0,
                values,
                names,
                slider,
                slider ? o.get("min").getAsDouble() : 0,
                slider ? o.get("max").getAsDouble() : 0);
        if (o.has("twin")) spec.twinId = o.get("twin").getAsInt();
        if (o.has("requires")) {
            spec.requiring(o.get("requires").getAsInt(), o.get("requiresValue"),
                    Type.valueOf(o.get("requiresType").getAsString()),
                    o.has("requiresRegistry") ? o.get("requiresRegistry").getAsString() : null);
        }
        return spec;
    }

}
