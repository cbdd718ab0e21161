// Stand-in for Minecraft's TagParser (not served here): parses SNBT text ({a:1b,b:[1,2],c:"x"}) into tags.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public final class TagParser {
    private static final SimpleCommandExceptionType BAD = new SimpleCommandExceptionType(Component.literal("Invalid SNBT"));
    private final String s;
    private int pos;

    private TagParser(String s) {
        this.s = s;
    }

    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        Tag t = p.value();
        p.skipWs();
        if (p.pos != text.length() || !(t instanceof CompoundTag c)) throw error(text, p.pos, "Expected a compound and end of input");
        return c;
    }

    public static Tag parseTag(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        Tag t = p.value();
        p.skipWs();
        if (p.pos != text.length()) throw error(text, p.pos, "Trailing data");
        return t;
    }

    private static CommandSyntaxException error(String text, int at, String what) {
        return new CommandSyntaxException(BAD, Component.literal(what + " at " + at + ": " + text), text, at);
    }

    private void skipWs() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
    }

    private boolean peek(char c) {
        skipWs();
        return pos < s.length() && s.charAt(pos) == c;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!peek(c)) throw error(s, pos, "Expected '" + c + "'");
        pos++;
    }

    private Tag value() throws CommandSyntaxException {
        skipWs();
        if (pos >= s.length()) throw error(s, pos, "Expected value");
        char c = s.charAt(pos);
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return StringTag.valueOf(quoted());
        return scalar(unquoted());
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek('}')) {
            pos++;
            return tag;
        }
        do {
            skipWs();
            String key = pos < s.length() && (s.charAt(pos) == '"' || s.charAt(pos) == '\'') ? quoted() : unquoted();
            if (key.isEmpty()) throw error(s, pos, "Expected key");
            expect(':');
            tag.put(key, value());
        } while (consumeComma());
        expect('}');
        return tag;
    }

    private boolean consumeComma() {
        if (peek(',')) {
            pos++;
            return true;
        }
        return false;
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        skipWs();
        if (pos + 1 < s.length() && s.charAt(pos + 1) == ';' && "BIL".indexOf(s.charAt(pos)) >= 0) {
            char kind = s.charAt(pos);
            pos += 2;
            List<Number> nums = new ArrayList<>();
            if (!peek(']')) {
                do {
                    Tag t = value();
                    nums.add(t.asNumber().orElseThrow(() -> error(s, pos, "Expected number in array")));
                } while (consumeComma());
            }
            expect(']');
            return switch (kind) {
                case 'B' -> {
                    byte[] a = new byte[nums.size()];
                    for (int i = 0; i < a.length; i++) a[i] = nums.get(i).byteValue();
                    yield new ByteArrayTag(a);
                }
                case 'I' -> new IntArrayTag(nums.stream().mapToInt(Number::intValue).toArray());
                default -> new LongArrayTag(nums.stream().mapToLong(Number::longValue).toArray());
            };
        }
        ListTag list = new ListTag();
        if (!peek(']')) {
            do {
                list.add(value());
            } while (consumeComma());
        }
        expect(']');
        return list;
    }

    private String quoted() throws CommandSyntaxException {
        char q = s.charAt(pos++);
        StringBuilder b = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            // Takes the character after any backslash literally, so a backslash followed by n
            // gives n, while Minecraft accepts only specific escape sequences.
            if (c == '\\' && pos < s.length()) {
                b.append(s.charAt(pos++));
            } else if (c == q) {
                return b.toString();
            } else {
                b.append(c);
            }
        }
        throw error(s, pos, "Unclosed string");
    }

    private String unquoted() {
        skipWs();
        int start = pos;
        while (pos < s.length()) {
            char c = s.charAt(pos);
            // Character.isLetterOrDigit also admits non-ASCII letters and digits, while
            // Minecraft's unquoted strings allow only ASCII letters and digits plus _ - . +.
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '+') pos++;
            else break;
        }
        return s.substring(start, pos);
    }

    private Tag scalar(String t) throws CommandSyntaxException {
        if (t.isEmpty()) throw error(s, pos, "Expected value");
        if (t.equals("true")) return ByteTag.ONE;
        if (t.equals("false")) return ByteTag.ZERO;
        try {
            char last = Character.toLowerCase(t.charAt(t.length() - 1));
            String body = t.substring(0, t.length() - 1);
            switch (last) {
                case 'b': if (body.matches("[-+]?\\d+")) return ByteTag.valueOf(Byte.parseByte(body)); break;
                case 's': if (body.matches("[-+]?\\d+")) return ShortTag.valueOf(Short.parseShort(body)); break;
                case 'l': if (body.matches("[-+]?\\d+")) return LongTag.valueOf(Long.parseLong(body)); break;
                case 'f': if (body.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) return FloatTag.valueOf(Float.parseFloat(body)); break;
                case 'd': if (body.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) return DoubleTag.valueOf(Double.parseDouble(body)); break;
                default: break;
            }
            if (t.matches("[-+]?\\d+")) return IntTag.valueOf(Integer.parseInt(t));
            if (t.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) return DoubleTag.valueOf(Double.parseDouble(t));
        } catch (NumberFormatException ignored) {
            // falls through to a string
        }
        return StringTag.valueOf(t);
    }
}
