// Stand-in host code (no Minecraft/NeoForge counterpart): a small TOML reader/writer for neoforge.mods.toml and config files.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads tables, arrays of tables, strings, booleans, numbers and (multi-line) arrays; enough for mods.toml and configs. */
public final class Toml {
    private final String src;
    private int pos;
    private int line = 1;

    private Toml(String src) {
        this.src = src;
    }

    public static Map<String, Object> parse(String text) {
        return new Toml(text).document();
    }

    private Map<String, Object> document() {
        Map<String, Object> root = new LinkedHashMap<>();
        Map<String, Object> current = root;
        while (true) {
            skipSpaceAndComments(true);
            if (pos >= src.length()) return root;
            char c = src.charAt(pos);
            if (c == '[') {
                boolean array = src.startsWith("[[", pos);
                pos += array ? 2 : 1;
                List<String> path = keyPath();
                expect(array ? "]]" : "]");
                current = table(root, path, array);
            } else {
                List<String> path = keyPath();
                expect("=");
                Object value = value();
                Map<String, Object> into = path.size() == 1 ? current : table(current, path.subList(0, path.size() - 1), false);
                // A repeated key silently overwrites the earlier value here, and so does a
                // repeated [table] header. The TOML standard makes both an error.
                into.put(path.get(path.size() - 1), value);
            }
            skipSpaceAndComments(false);
            if (pos < src.length() && src.charAt(pos) != '\n' && src.charAt(pos) != '\r') throw error("expected end of line");
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> table(Map<String, Object> root, List<String> path, boolean arrayOfTables) {
        Map<String, Object> t = root;
        for (int i = 0; i < path.size(); i++) {
            boolean last = i == path.size() - 1;
            Object next = t.get(path.get(i));
            if (last && arrayOfTables) {
                List<Object> list = next instanceof List<?> l ? (List<Object>) l : new ArrayList<>();
                t.put(path.get(i), list);
                Map<String, Object> fresh = new LinkedHashMap<>();
                list.add(fresh);
                return fresh;
            }
            if (next instanceof List<?> l && !l.isEmpty() && l.get(l.size() - 1) instanceof Map<?, ?> m) {
                t = (Map<String, Object>) m;
            } else if (next instanceof Map<?, ?> m) {
                t = (Map<String, Object>) m;
            } else {
                Map<String, Object> fresh = new LinkedHashMap<>();
                t.put(path.get(i), fresh);
                t = fresh;
            }
        }
        return t;
    }

    private List<String> keyPath() {
        List<String> parts = new ArrayList<>();
        while (true) {
            skipBlanks();
            char c = src.charAt(pos);
            if (c == '"' || c == '\'') {
                parts.add((String) string());
            } else {
                int start = pos;
                while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '_' || src.charAt(pos) == '-')) pos++;
                if (start == pos) throw error("expected a key");
                parts.add(src.substring(start, pos));
            }
            skipBlanks();
            if (pos < src.length() && src.charAt(pos) == '.') {
                pos++;
            } else {
                return parts;
            }
        }
    }

    private Object value() {
        skipBlanks();
        char c = src.charAt(pos);
        if (c == '"' || c == '\'') return string();
        if (c == '[') {
            pos++;
            List<Object> list = new ArrayList<>();
            while (true) {
                skipSpaceAndComments(true);
                if (src.charAt(pos) == ']') {
                    pos++;
                    return list;
                }
                list.add(value());
                skipSpaceAndComments(true);
                if (src.charAt(pos) == ',') pos++;
            }
        }
        if (c == '{') {
            pos++;
            Map<String, Object> map = new LinkedHashMap<>();
            while (true) {
                skipBlanks();
                if (src.charAt(pos) == '}') {
                    pos++;
                    return map;
                }
                List<String> path = keyPath();
                expect("=");
                // Dotted keys in an inline table become one flat key such as "a.b". TOML nests
                // them as table a with key b.
                map.put(String.join(".", path), value());
                skipBlanks();
                if (src.charAt(pos) == ',') pos++;
            }
        }
        int start = pos;
        while (pos < src.length() && "\n\r,]}#".indexOf(src.charAt(pos)) < 0) pos++;
        String word = src.substring(start, pos).trim();
        if (word.equals("true")) return Boolean.TRUE;
        if (word.equals("false")) return Boolean.FALSE;
        String digits = word.replace("_", "");
        try {
            // Only decimal numbers parse here, so hex, octal, binary, inf and nan from the TOML
            // standard all end in "bad value". Dates are not supported either.
            if (digits.matches("[+-]?\\d+")) return Long.parseLong(digits);
            return Double.parseDouble(digits);
        } catch (NumberFormatException e) {
            throw error("bad value '" + word + "'");
        }
    }

    private Object string() {
        char q = src.charAt(pos);
        String triple = String.valueOf(q).repeat(3);
        boolean multi = src.startsWith(triple, pos);
        pos += multi ? 3 : 1;
        if (multi && pos < src.length() && src.charAt(pos) == '\n') pos++;
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= src.length()) throw error("unterminated string");
            if (multi ? src.startsWith(triple, pos) : src.charAt(pos) == q) {
                pos += multi ? 3 : 1;
                return sb.toString();
            }
            char c = src.charAt(pos++);
            if (c == '\n') line++;
            // A backslash at the end of a line in a multi-line basic string keeps the newline
            // here. TOML removes the newline and the leading whitespace of the next line.
            if (c == '\\' && q == '"') {
                char e = src.charAt(pos++);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'u' -> {
                        sb.append((char) Integer.parseInt(src.substring(pos, pos + 4), 16));
                        pos += 4;
                    }
                    default -> sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
    }

    private void expect(String s) {
        skipBlanks();
        if (!src.startsWith(s, pos)) throw error("expected '" + s + "'");
        pos += s.length();
    }

    private void skipBlanks() {
        while (pos < src.length() && (src.charAt(pos) == ' ' || src.charAt(pos) == '\t')) pos++;
    }

    private void skipSpaceAndComments(boolean newlines) {
        while (pos < src.length()) {
            char c = src.charAt(pos);
            if (c == ' ' || c == '\t') {
                pos++;
            } else if (c == '#') {
                while (pos < src.length() && src.charAt(pos) != '\n') pos++;
            } else if (newlines && (c == '\n' || c == '\r')) {
                if (c == '\n') line++;
                pos++;
            } else {
                return;
            }
        }
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("TOML line " + line + ": " + what);
    }

    /** Writes one value in TOML form. */
    public static String format(Object value) {
        if (value instanceof String s) {
            return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
        }
        if (value instanceof Enum<?> e) return format(e.name());
        if (value instanceof List<?> list) {
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append(format(list.get(i)));
            }
            return sb.append(']').toString();
        }
        return String.valueOf(value);
    }
}
