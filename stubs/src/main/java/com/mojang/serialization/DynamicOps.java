// Stand-in for Mojang DataFixerUpper's DynamicOps (not served here): how codecs build and read one data format (JSON, NBT).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number n);

    T createString(String s);

    T createList(Stream<T> input);

    T createMap(Stream<Pair<T, T>> map);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    default T createByte(byte v) { return createNumeric(v); }
    default T createShort(short v) { return createNumeric(v); }
    default T createInt(int v) { return createNumeric(v); }
    default T createLong(long v) { return createNumeric(v); }
    default T createFloat(float v) { return createNumeric(v); }
    default T createDouble(double v) { return createNumeric(v); }
    default T createBoolean(boolean v) { return createByte((byte) (v ? 1 : 0)); }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    default Number getNumberValue(T input, Number defaultValue) {
        return getNumberValue(input).result().orElse(defaultValue);
    }

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
    }

    default DataResult<T> get(T input, String key) {
        return getMapValues(input).flatMap(s -> {
            for (Pair<T, T> p : s.toList()) {
                if (getStringValue(p.getFirst()).result().filter(key::equals).isPresent()) {
                    return DataResult.success(p.getSecond());
                }
            }
            return DataResult.error(() -> "No key " + key + " in " + input);
        });
    }

    /**
     * In the library mergeToMap, mergeToList and remove are abstract and left to each format;
     * these defaults rebuild the whole map or list, and treat null or empty() as nothing to merge
     * into.
     */
    default DataResult<T> mergeToMap(T map, T key, T value) {
        Map<T, T> out = new LinkedHashMap<>();
        if (map != null && !map.equals(empty())) {
            DataResult<Stream<Pair<T, T>>> old = getMapValues(map);
            if (old.isError()) return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
            old.getOrThrow().forEach(p -> out.put(p.getFirst(), p.getSecond()));
        }
        out.put(key, value);
        return DataResult.success(createMap(out));
    }

    default DataResult<T> mergeToList(T list, T value) {
        List<T> out = new java.util.ArrayList<>();
        if (list != null && !list.equals(empty())) {
            DataResult<Stream<T>> old = getStream(list);
            if (old.isError()) return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
            old.getOrThrow().forEach(out::add);
        }
        out.add(value);
        return DataResult.success(createList(out.stream()));
    }

    default T set(T input, String key, T value) {
        return mergeToMap(input, createString(key), value).result().orElse(input);
    }

    default T remove(T input, String key) {
        return getMapValues(input).result()
                .map(s -> createMap(s.filter(p -> !getStringValue(p.getFirst()).result().filter(key::equals).isPresent())))
                .orElse(input);
    }

    /** Copies a value of this format into another format, by shape (map, list, string, number). */
    default <U> U convertTo(DynamicOps<U> outOps, T input) {
        // The library leaves convertTo to each format; this default tests map, list, string, then
        // number, with no boolean case, and anything matching none of them becomes outOps.empty().
        if (input == null || input.equals(empty())) return outOps.empty();
        DataResult<Stream<Pair<T, T>>> map = getMapValues(input);
        if (map.isSuccess()) {
            return outOps.createMap(map.getOrThrow().map(p -> Pair.of(convertTo(outOps, p.getFirst()), convertTo(outOps, p.getSecond()))));
        }
        DataResult<Stream<T>> list = getStream(input);
        if (list.isSuccess()) return outOps.createList(list.getOrThrow().map(v -> convertTo(outOps, v)));
        DataResult<String> str = getStringValue(input);
        if (str.isSuccess()) return outOps.createString(str.getOrThrow());
        DataResult<Number> num = getNumberValue(input);
        if (num.isSuccess()) {
            Number n = num.getOrThrow();
            if (n instanceof Byte b) return outOps.createByte(b);
            if (n instanceof Short s) return outOps.createShort(s);
            if (n instanceof Integer i) return outOps.createInt(i);
            if (n instanceof Long l) return outOps.createLong(l);
            if (n instanceof Float f) return outOps.createFloat(f);
            return outOps.createDouble(n.doubleValue());
        }
        return outOps.empty();
    }
}
