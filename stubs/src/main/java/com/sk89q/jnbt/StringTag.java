// Stand-in for WorldEdit's jnbt StringTag (not served here): an NBT string.
package com.sk89q.jnbt;

public final class StringTag extends Tag<String, Object> {
    private final String value;

    public StringTag(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
