/*
 * Describes one editable entity trait for the client editor: where its value is stored (a synched
 * data id or a string key), the value's type, and either a list of encoded options with names or a
 * numeric slider range. It can also require another synched value to hold a given value, and can
 * point to a twin id. encode turns a live value into a JSON primitive, and decode reads it back
 * using the spec's type and the registry that liveRegistry resolves. toJson and fromJson
 * round-trip every field. current reports whether a holder registry still has its recorded size.
 */
package com.torlevik.natureworkshop.traiteditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.torlevik.natureworkshop.traiteditor.TraitRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * One editable trait: where it is stored, the type of its value, and either its options with
 * their names or a slider range. Serialised to and from JSON.
 */
public final class TraitSpec {
    /**
     * toJson writes "id" for SYNCHED and "key" for the others, and fromJson reads back the same
     * field by kind.
     */
    enum Kind {
        /** Synched entity data, keyed by its data id. */
        SYNCHED,
        /** Keyed by {@link #key}. */
        SAVED,
        /** Keyed by {@link #key}. */
        IDENTITY
    }

    /**
     * typeOf chooses the constant from a live value, and decode switches on it to rebuild one.
     */
    enum Type {INT, BYTE, BOOL, FLOAT, HOLDER, OBJECT, STRING, TAG}

    final String label;
    final Kind kind;
    /** SYNCHED only: the entity data id. */
    final int dataId;
    /** SAVED and IDENTITY only */
    final String key;
    /**
     * -1 means no lane: toJson leaves it out and fromJson restores -1 when it is missing.
     */
    final int lane;
    final Type type;
    /** HOLDER and OBJECT only */
    public final String registry;
    /** Size of the registry when recorded, to tell when it has changed. */
    final int registrySize;
    /**
     * Used only when slider is false, and each entry is in the encoded form that decode reads
     * back; toJson writes names alongside it in the same branch.
     */
    public final List<JsonElement> values;
    final List<String> names;
    final boolean slider;
    final double min;
    final double max;

    /**
     * A synched value this trait depends on and the value it must have; {@code -1} when there
     * is none.
     */
    int requiresId = -1;
    /**
     * -1 means no twin: toJson writes "twin" only when it is non-negative, and relabel copies it.
     */
    int twinId = -1;
    JsonElement requiresValue;
    Type requiresType;
    /** HOLDER and OBJECT only: the registry of the required value. */
    String requiresRegistry;

    /**
     * Sets all four requirement fields together and returns this so it can be chained after
     * construction, as requiringFrom does.
     */
    TraitSpec requiring(int id, JsonElement value, Type type, String registry) {
        requiresId = id;
        requiresValue = value;
        requiresType = type;
        requiresRegistry = registry;
        return this;
    }

    /** The required value decoded, or null when there is no requirement. */
    Object requiredValue() {
        if (requiresId < 0 || requiresValue == null) return null;
        // A throwaway spec that carries the requirement's type and registry, so decode and
        // liveRegistry resolve the required value the same way they resolve a trait's own value.
        TraitSpec probe = new TraitSpec("", Kind.SYNCHED, requiresId, null, -1, requiresType,
                requiresRegistry, 0, List.of(), List.of(), false, 0, 0);
        return probe.decode(requiresValue);
    }

    TraitSpec(String label, Kind kind, int dataId, String key, int lane,
              Type type, String registry, int registrySize, List<JsonElement> values, List<String> names,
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

    /**
     * The constructor does not take the requirement and twin fields, so they are copied by hand;
     * the values and names lists are the same objects, not copies.
     */
    TraitSpec relabel(String newLabel) {
        TraitSpec out = new TraitSpec(newLabel, kind, dataId, key, lane, type, registry, registrySize, values,
                names, slider, min, max);
        out.requiresId = requiresId;
        out.twinId = twinId;
        out.requiresValue = requiresValue;
        out.requiresType = requiresType;
        out.requiresRegistry = requiresRegistry;
        return out;
    }

    static Type typeOf(Object value) {
        // Tag is tested first so tags never fall through to OBJECT, and any value that matches no
        // case, such as a built-in registry entry, becomes OBJECT.
        if (value instanceof Tag) return Type.TAG;
        if (value instanceof Integer) return Type.INT;
        if (value instanceof Byte) return Type.BYTE;
        if (value instanceof Boolean) return Type.BOOL;
        if (value instanceof Float) return Type.FLOAT;
        if (value instanceof Holder<?>) return Type.HOLDER;
        if (value instanceof String) return Type.STRING;
        return Type.OBJECT;
    }

    static String registryOf(Object value) {
        if (value instanceof Holder<?> holder) {
            // The registry comes from the holder's key, so a holder with no key gives null.
            return holder.unwrapKey().map(k -> k.registry().toString()).orElse(null);
        }
        // Other objects are looked up in the built-in registries.
        Registry<Object> builtin = TraitRules.builtinRegistryOf(value);
        if (builtin == null) return null;
        Identifier id = registryKey(builtin);
        return id == null ? null : id.toString();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Identifier registryKey(Registry<?> registry) {
        // The raw cast lets getKey accept a Registry<?>; the result is that registry's id in the
        // registry of registries.
        return ((Registry) BuiltInRegistries.REGISTRY).getKey(registry);
    }

    /** Null when the value has no serialisable name. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static JsonElement encode(Object value) {
        // A tag is stored as its text form, which the TAG case of decode parses back.
        if (value instanceof Tag tag) return new JsonPrimitive(tag.toString());
        if (value instanceof Boolean b) return new JsonPrimitive(b);
        // Byte and Float values also take this branch, so byte 3 is written as 3 and read back by
        // the BYTE case.
        if (value instanceof Number n) return new JsonPrimitive(n);
        if (value instanceof String s) return new JsonPrimitive(s);
        if (value instanceof Holder<?> h) {
            // A holder with no key gives null, as does an object absent from every built-in
            // registry.
            return h.unwrapKey().<JsonElement>map(k -> new JsonPrimitive(k.identifier().toString())).orElse(null);
        }
        Registry<Object> builtin = TraitRules.builtinRegistryOf(value);
        Identifier id = builtin == null ? null : builtin.getKey(value);
        return id == null ? null : new JsonPrimitive(id.toString());
    }

    /** Null when the value cannot be read back. */
    @SuppressWarnings("unchecked")
    Object decode(JsonElement e) {
        // Any failure, such as a bad cast, an unknown id or unparsable text, makes the whole
        // decode return null.
        try {
            return switch (type) {
                case INT -> e.getAsInt();
                // The int is narrowed, so 300 would come back as 44.
                case BYTE -> (byte) e.getAsInt();
                case BOOL -> e.getAsBoolean();
                case FLOAT -> e.getAsFloat();
                case HOLDER -> {
                    Registry<Object> reg = (Registry<Object>) liveRegistry();
                    Identifier id = Identifier.tryParse(e.getAsString());
                    // Looks the id up as a resource key and returns the holder found, or null when
                    // the registry has no such entry.
                    yield reg == null || id == null ? null
                            : reg.get(ResourceKey.create(reg.key(), id)).orElse(null);
                }
                case OBJECT -> {
                    Registry<Object> reg = (Registry<Object>) liveRegistry();
                    Identifier id = Identifier.tryParse(e.getAsString());
                    // Built-in registries are read by id and give the plain value, not a holder.
                    yield reg == null || id == null ? null : reg.getValue(id);
                }
                case STRING -> e.getAsString();
                // Wrapped in a compound so that any tag can be parsed.
                case TAG -> TagParser.parseCompoundFully("{v:" + e.getAsString() + "}").get("v");
            };
        } catch (Exception broken) {
            return null;
        }
    }

    Registry<?> liveRegistry() {
        // Types other than HOLDER and OBJECT carry no registry, so they get null here.
        if (registry == null) return null;
        Identifier id = Identifier.tryParse(registry);
        if (id == null) return null;
        // OBJECT values live in built-in registries, the others in the level's.
        if (type == Type.OBJECT) {
            return BuiltInRegistries.REGISTRY.getValue(id);
        }
        // With no level loaded, HOLDER values cannot be resolved: decode gives null and current
        // gives false.
        if (Minecraft.getInstance().level == null) return null;
        return Minecraft.getInstance().level.registryAccess().lookup(
                        ResourceKey.createRegistryKey(id))
                .orElse(null);
    }

    /** False when the registry's size has changed since it was recorded. */
    public boolean current() {
        // Only HOLDER is checked, so OBJECT specs count as current even though they record a
        // registry.
        if (type != Type.HOLDER) return true;
        Registry<?> reg = liveRegistry();
        // For example, a spec recorded with 40 entries is stale once the live registry has 42, or
        // once it cannot be found.
        return reg != null && reg.size() == registrySize;
    }

    public JsonObject toJson() {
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
        // Written only when both the id and the value are set, the same test requiredValue uses.
        if (requiresId >= 0 && requiresValue != null) {
            o.addProperty("requires", requiresId);
            o.add("requiresValue", requiresValue);
            o.addProperty("requiresType", requiresType.name());
            if (requiresRegistry != null) o.addProperty("requiresRegistry", requiresRegistry);
        }
        if (twinId >= 0) o.addProperty("twin", twinId);
        // A slider writes only its range; an option list writes values and names instead.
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

    public static TraitSpec fromJson(JsonObject o) {
        // Missing required fields, or an unknown kind or type name, make this throw rather than
        // return null.
        Kind kind = Kind.valueOf(o.get("kind").getAsString());
        // A slider is recognised only by "min", so a spec with "min" must also have "max".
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
                values,
                names,
                slider,
                slider ? o.get("min").getAsDouble() : 0,
                slider ? o.get("max").getAsDouble() : 0
        ).requiringFrom(o);
    }

    private TraitSpec requiringFrom(JsonObject o) {
        // Restores the twin and requirement fields that the constructor does not take.
        if (o.has("twin")) twinId = o.get("twin").getAsInt();
        if (o.has("requires")) {
            // When "requires" is present, "requiresValue" and "requiresType" must be present too,
            // mirroring how toJson writes them together.
            requiring(o.get("requires").getAsInt(), o.get("requiresValue"), Type.valueOf(o.get("requiresType").getAsString()),
                    o.has("requiresRegistry") ? o.get("requiresRegistry").getAsString() : null);
        }
        return this;
    }
}
