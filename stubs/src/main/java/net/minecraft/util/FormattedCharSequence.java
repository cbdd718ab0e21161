// Stand-in for Minecraft's FormattedCharSequence (not served here): styled text ready to draw, fed code point by code point to a sink.
package net.minecraft.util;

import java.util.List;
import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence codepoint(int cp, Style style) { return sink -> sink.accept(0, style, cp); }

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            int pos = 0;
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                // pos counts code points, so after a surrogate pair it trails Minecraft's, which
                // passes the char index; lone surrogates also pass unchanged here instead of as
                // U+FFFD.
                if (!sink.accept(pos++, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    static FormattedCharSequence backward(String text, Style style) {
        return forward(new StringBuilder(text).reverse().toString(), style);
    }

    static FormattedCharSequence composite(FormattedCharSequence a, FormattedCharSequence b) {
        return sink -> a.accept(sink) && b.accept(sink);
    }

    static FormattedCharSequence composite(FormattedCharSequence... parts) { return composite(List.of(parts)); }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        return sink -> {
            for (FormattedCharSequence p : parts) if (!p.accept(sink)) return false;
            return true;
        };
    }

    /** The plain text (helper for the text screen dump). */
    static String toPlainString(FormattedCharSequence seq) {
        StringBuilder b = new StringBuilder();
        seq.accept((pos, style, cp) -> {
            b.appendCodePoint(cp);
            return true;
        });
        return b.toString();
    }
}
