// Stand-in for WorldEdit's StringUtil (not served here): splits input at separators that are not inside brackets.
package com.sk89q.util;

import com.google.common.base.CharMatcher;

import java.util.ArrayList;
import java.util.List;

public final class StringUtil {
    private StringUtil() {
    }

    /** Splits at every separator character found outside [ ] brackets. */
    public static List<String> splitOutsideBrackets(String input, CharMatcher separator) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']' && depth > 0) {
                depth--;
            } else if (depth == 0 && separator.matches(c)) {
                parts.add(input.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(input.substring(start));
        return parts;
    }
}
