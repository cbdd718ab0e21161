// Stand-in for WorldEdit's jnbt CompoundTag (not served here): an immutable name -> tag map with typed reads.
package com.sk89q.jnbt;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CompoundTag extends Tag<Map<String, Tag<?, ?>>, Object> {
    private final Map<String, Tag<?, ?>> value;

    public CompoundTag(Map<String, Tag<?, ?>> value) {
        this.value = Collections.unmodifiableMap(new LinkedHashMap<>(value));
    }

    @Override
    public Map<String, Tag<?, ?>> getValue() {
        return value;
    }

    public boolean containsKey(String key) {
        return value.containsKey(key);
    }

    /** The string under the key, or "" when absent or not a string. */
    public String getString(String key) {
        return value.get(key) instanceof StringTag s ? s.getValue() : "";
    }

    /** The int under the key, or 0 when absent or not an int. */
    public int getInt(String key) {
        return value.get(key) instanceof IntTag i ? i.getValue() : 0;
    }

    public CompoundTagBuilder createBuilder() {
        return new CompoundTagBuilder(value);
    }
}
