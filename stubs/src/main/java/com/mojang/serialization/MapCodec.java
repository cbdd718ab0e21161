// Stand-in for Mojang DataFixerUpper's MapCodec (not served here): a codec for some named fields of a map (record codecs are built from these).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public abstract class MapCodec<A> {
    // Fields are kept as String key -> format value; every format used here (JSON, NBT) has string keys.

    public abstract <T> DataResult<A> decodeFields(DynamicOps<T> ops, Map<String, T> fields);

    public abstract <T> DataResult<A> encodeFields(A input, DynamicOps<T> ops, Map<String, T> out);

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                Map<String, T> out = new LinkedHashMap<>();
                DataResult<A> r = self.encodeFields(input, ops, out);
                if (r.isError()) return DataResult.error(() -> r.error().get().message());
                T result = prefix == null ? ops.empty() : prefix;
                for (Map.Entry<String, T> e : out.entrySet()) {
                    DataResult<T> merged = ops.mergeToMap(result, ops.createString(e.getKey()), e.getValue());
                    if (merged.isError()) return merged;
                    result = merged.getOrThrow();
                }
                if (out.isEmpty() && (prefix == null || prefix.equals(ops.empty()))) {
                    result = ops.createMap(new LinkedHashMap<>());
                }
                return DataResult.success(result);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return readFields(ops, input).flatMap(m -> self.decodeFields(ops, m)).map(a -> Pair.of(a, input));
            }

            @Override
            public String toString() { return "MapCodec" + self; }
        };
    }

    static <T> DataResult<Map<String, T>> readFields(DynamicOps<T> ops, T input) {
        return ops.getMapValues(input).map(s -> {
            Map<String, T> m = new LinkedHashMap<>();
            // An entry whose key does not read as a string is dropped without an error.
            // DataFixerUpper's map codecs work on keys of the format's own type and keep such
            // entries.
            s.forEach(p -> ops.getStringValue(p.getFirst()).result().ifPresent(k -> m.put(k, p.getSecond())));
            return m;
        });
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public MapCodec<A> fieldOf(String name) { return codec().fieldOf(name); }

    public static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decodeFields(DynamicOps<T> ops, Map<String, T> fields) {
                T v = fields.get(name);
                if (v == null) return DataResult.error(() -> "No key " + name + " in MapLike" + fields.keySet());
                return codec.parse(ops, v).mapError(m -> name + ": " + m);
            }

            @Override
            public <T> DataResult<A> encodeFields(A input, DynamicOps<T> ops, Map<String, T> out) {
                DataResult<T> r = codec.encodeStart(ops, input);
                r.ifSuccess(v -> out.put(name, v));
                return r.map(v -> input);
            }

            @Override
            public String toString() { return "Field[" + name + ": " + codec + "]"; }
        };
    }

    public static <A> MapCodec<Optional<A>> optionalField(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decodeFields(DynamicOps<T> ops, Map<String, T> fields) {
                T v = fields.get(name);
                if (v == null) return DataResult.success(Optional.empty());
                return codec.parse(ops, v).map(Optional::of);
            }

            @Override
            public <T> DataResult<Optional<A>> encodeFields(Optional<A> input, DynamicOps<T> ops, Map<String, T> out) {
                if (input.isEmpty()) return DataResult.success(input);
                DataResult<T> r = codec.encodeStart(ops, input.get());
                r.ifSuccess(v -> out.put(name, v));
                return r.map(v -> input);
            }
        };
    }

    /** A codec of map values read as the fields of the surrounding map (the whole map is the value). */
    public static <A> MapCodec<A> assumeMapUnsafe(Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decodeFields(DynamicOps<T> ops, Map<String, T> fields) {
                Map<T, T> map = new LinkedHashMap<>();
                fields.forEach((k, v) -> map.put(ops.createString(k), v));
                return codec.parse(ops, ops.createMap(map));
            }

            @Override
            public <T> DataResult<A> encodeFields(A input, DynamicOps<T> ops, Map<String, T> out) {
                return codec.encodeStart(ops, input).flatMap(t -> readFields(ops, t)).map(m -> {
                    out.putAll(m);
                    return input;
                });
            }
        };
    }

    public static <A> MapCodec<A> unit(A value) { return unit(() -> value); }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decodeFields(DynamicOps<T> ops, Map<String, T> fields) { return DataResult.success(value.get()); }

            @Override
            public <T> DataResult<A> encodeFields(A input, DynamicOps<T> ops, Map<String, T> out) { return DataResult.success(input); }
        };
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    public <S> MapCodec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<S> decodeFields(DynamicOps<T> ops, Map<String, T> fields) {
                return self.decodeFields(ops, fields).flatMap(a -> (DataResult<S>) to.apply(a));
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<S> encodeFields(S input, DynamicOps<T> ops, Map<String, T> out) {
                return from.apply(input).flatMap(a -> self.encodeFields((A) a, ops, out)).map(a -> input);
            }
        };
    }

    public MapCodec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    public MapCodec<A> orElse(A fallback) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decodeFields(DynamicOps<T> ops, Map<String, T> fields) {
                DataResult<A> r = self.decodeFields(ops, fields);
                return r.isSuccess() ? r : DataResult.success(fallback);
            }

            @Override
            public <T> DataResult<A> encodeFields(A input, DynamicOps<T> ops, Map<String, T> out) { return self.encodeFields(input, ops, out); }
        };
    }

    public static <K, E> MapCodec<E> dispatchMap(String typeKey, Codec<K> keyCodec, Function<? super E, ? extends K> type,
                                                 Function<? super K, ? extends MapCodec<? extends E>> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<E> decodeFields(DynamicOps<T> ops, Map<String, T> fields) {
                T t = fields.get(typeKey);
                if (t == null) return DataResult.error(() -> "No key " + typeKey);
                return keyCodec.parse(ops, t).flatMap(k -> {
                    // The element codec here gets the fields without the type key. DataFixerUpper
                    // instead hands the element decoder the whole input map, type key included.
                    Map<String, T> rest = new LinkedHashMap<>(fields);
                    rest.remove(typeKey);
                    return codec.apply(k).decodeFields(ops, rest).map(e -> (E) e);
                });
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<E> encodeFields(E input, DynamicOps<T> ops, Map<String, T> out) {
                K k = type.apply(input);
                DataResult<T> key = keyCodec.encodeStart(ops, k);
                if (key.isError()) return DataResult.error(() -> key.error().get().message());
                out.put(typeKey, key.getOrThrow());
                return ((MapCodec<E>) codec.apply(k)).encodeFields(input, ops, out);
            }
        };
    }
}
