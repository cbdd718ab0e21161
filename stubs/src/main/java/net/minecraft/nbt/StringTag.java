// Stand-in for Minecraft's StringTag (not served here): an NBT string.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record StringTag(String value) implements PrimitiveTag {
    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    public String getValue() { return value; }

    @Override
    public byte getId() { return TAG_STRING; }

    @Override
    public StringTag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeUTF(value); }

    @Override
    public Optional<String> asString() { return Optional.of(value); }

    @Override
    public String toString() { return quoteAndEscape(value); }

    /**
     * Always wraps the text in double quotes and escapes only backslash and double quote, while
     * Minecraft's version switches to single quotes when a double quote comes first.
     */
    public static String quoteAndEscape(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '"') b.append('\\');
            b.append(c);
        }
        return b.append('"').toString();
    }
}
