// Stand-in for Mojang DataFixerUpper's JsonOps (not served here): DynamicOps over Gson's JsonElement.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import java.util.stream.Stream;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();
    /**
     * COMPRESSED is an ordinary instance here, so it behaves exactly like INSTANCE. In
     * DataFixerUpper, the compressed instance reports that it compresses maps, and it also reads
     * numbers as strings.
     */
    public static final JsonOps COMPRESSED = new JsonOps();

    protected JsonOps() {
    }

    @Override
    public JsonElement empty() { return JsonNull.INSTANCE; }

    @Override
    public JsonElement createNumeric(Number n) { return new JsonPrimitive(n); }

    @Override
    public JsonElement createBoolean(boolean v) { return new JsonPrimitive(v); }

    @Override
    public JsonElement createString(String s) { return new JsonPrimitive(s); }

    @Override
    public JsonElement createList(Stream<JsonElement> input) {
        JsonArray a = new JsonArray();
        input.forEach(a::add);
        return a;
    }

    @Override
    public JsonElement createMap(Stream<Pair<JsonElement, JsonElement>> map) {
        JsonObject o = new JsonObject();
        map.forEach(p -> o.add(p.getFirst().getAsString(), p.getSecond()));
        return o;
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isNumber()) return DataResult.success(plainNumber(p.getAsNumber()));
            if (p.isBoolean()) return DataResult.success((byte) (p.getAsBoolean() ? 1 : 0));
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    /** Gson hands out lazily parsed numbers; give whole numbers as Integer/Long and others as Double. */
    private static Number plainNumber(Number n) {
        if (n instanceof Integer || n instanceof Long || n instanceof Double || n instanceof Float || n instanceof Byte || n instanceof Short) return n;
        String s = n.toString();
        if (s.matches("-?\\d+")) {
            long l = Long.parseLong(s);
            return l == (int) l ? (Number) (int) l : (Number) l;
        }
        return n.doubleValue();
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean());
            if (p.isNumber()) return DataResult.success(p.getAsNumber().byteValue() != 0);
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isString()) return DataResult.success(p.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input instanceof JsonArray a) return DataResult.success(a.asList().stream());
        return DataResult.error(() -> "Not a json array: " + input);
    }

    @Override
    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        if (input instanceof JsonObject o) {
            return DataResult.success(o.entrySet().stream().map(e -> Pair.of((JsonElement) new JsonPrimitive(e.getKey()), e.getValue())));
        }
        return DataResult.error(() -> "Not a JSON object: " + input);
    }

    @Override
    public String toString() { return "JSON"; }
}
