// Stand-in for Minecraft's StringUtil (not served here): small string helpers.
package net.minecraft.util;

import com.google.common.base.CharMatcher;
import java.util.ArrayList;
import java.util.List;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String s) { return s == null || s.isEmpty(); }

    public static boolean isBlank(String s) { return s == null || s.isBlank(); }

    public static boolean isAllowedChatCharacter(int c) { return c != 167 && c >= 32 && c != 127; }

    /** Drops characters not allowed in chat (section sign, control characters). */
    public static String filterText(String s) { return filterText(s, false); }

    public static String filterText(String s, boolean multiline) {
        StringBuilder b = new StringBuilder();
        s.codePoints().forEach(c -> {
            if (isAllowedChatCharacter(c) || (multiline && c == '\n')) b.appendCodePoint(c);
        });
        return b.toString();
    }

    public static String truncateStringIfNecessary(String s, int max, boolean ellipsis) {
        if (s.length() <= max) return s;
        return ellipsis && max > 3 ? s.substring(0, max - 3) + "..." : s.substring(0, max);
    }

    public static String stripColor(String s) { return s == null ? null : s.replaceAll("(?i)\u00a7[0-9A-FK-OR]", ""); }

    /** Splits at separators that are not inside (), [] or {}. */
    public static List<String> splitOutsideBrackets(String input, CharMatcher separator) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '(' || c == '[' || c == '{') depth++;
            else if (c == ')' || c == ']' || c == '}') depth = Math.max(0, depth - 1);
            else if (depth == 0 && separator.matches(c)) {
                out.add(input.substring(start, i));
                start = i + 1;
            }
        }
        out.add(input.substring(start));
        return out;
    }

    /**
     * Only '\n' ends a line here; Minecraft also counts \r\n and other vertical whitespace such as
     * a lone \r, so "a\rb" gives 1 here and 2 there.
     */
    public static int lineCount(String s) { return s.isEmpty() ? 0 : (int) s.chars().filter(c -> c == '\n').count() + 1; }
}
