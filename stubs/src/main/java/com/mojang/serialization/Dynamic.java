// Stand-in for Mojang DataFixerUpper's Dynamic (not served here): a value paired with the ops that read it.
package com.mojang.serialization;

public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public Dynamic(DynamicOps<T> ops) {
        this(ops, ops.empty());
    }

    public DynamicOps<T> getOps() { return ops; }
    public T getValue() { return value; }

    public <U> Dynamic<U> convert(DynamicOps<U> outOps) {
        return new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }

    public <U> U cast(DynamicOps<U> outOps) {
        return ops.convertTo(outOps, value);
    }

    public <A> DataResult<A> read(Decoder<A> decoder) {
        return decoder.parse(ops, value);
    }

    /**
     * Returns a DataResult, where the library's get returns an OptionalDynamic; a missing key
     * gives an error result here.
     */
    public DataResult<Dynamic<T>> get(String key) {
        return ops.get(value, key).map(v -> new Dynamic<>(ops, v));
    }

    public String asString(String def) { return ops.getStringValue(value).result().orElse(def); }
    public int asInt(int def) { return ops.getNumberValue(value, def).intValue(); }
    public long asLong(long def) { return ops.getNumberValue(value, def).longValue(); }
    public double asDouble(double def) { return ops.getNumberValue(value, def).doubleValue(); }
    public boolean asBoolean(boolean def) { return ops.getBooleanValue(value).result().orElse(def); }
}
