// Stand-in for WorldEdit's jnbt CompoundTagBuilder (not served here): collects entries and builds a CompoundTag.
package com.sk89q.jnbt;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CompoundTagBuilder {
    private final Map<String, Tag<?, ?>> entries;

    CompoundTagBuilder(Map<String, Tag<?, ?>> start) {
        this.entries = new LinkedHashMap<>(start);
    }

    public static CompoundTagBuilder create() {
        return new CompoundTagBuilder(Map.of());
    }

    public CompoundTagBuilder put(String key, Tag<?, ?> tag) {
        // Null keys or tags are accepted here, while WorldEdit's builder rejects them with a
        // NullPointerException.
        entries.put(key, tag);
        return this;
    }

    public CompoundTagBuilder putString(String key, String value) {
        return put(key, new StringTag(value));
    }

    public CompoundTagBuilder putInt(String key, int value) {
        return put(key, new IntTag(value));
    }

    public CompoundTag build() {
        return new CompoundTag(entries);
    }
}
