// Stand-in for Minecraft's Font (not served here): a fixed-pitch font, 6 px a character and 9 px a line, that really measures, cuts and wraps text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    /** The plain characters of a formatted sequence. */
    public static String plain(FormattedCharSequence seq) {
        StringBuilder b = new StringBuilder();
        seq.accept((index, style, codepoint) -> {
            b.appendCodePoint(codepoint);
            return true;
        });
        return b.toString();
    }

    public int width(String text) {
        // Every code point counts as 6 px here, unlike Minecraft's Font, which adds up each
        // glyph's own advance from the loaded font.
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int n = Math.max(0, Math.min(text.length(), maxWidth / CHAR_WIDTH));
        return text.substring(0, n);
    }

    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        if (!tail) return plainSubstrByWidth(text, maxWidth);
        int n = Math.max(0, Math.min(text.length(), maxWidth / CHAR_WIDTH));
        return text.substring(text.length() - n);
    }

    public int wordWrapHeight(FormattedText text, int maxWidth) {
        return splitLines(text.getString(), maxWidth).size() * lineHeight;
    }

    /** Word-wraps the text at maxWidth pixels (explicit newlines break too). */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        // Each line comes back with Style.EMPTY, so the source text's colours and formatting are
        // lost, unlike Minecraft, which keeps each run's style.
        for (String line : splitLines(text.getString(), maxWidth))
            out.add(FormattedCharSequence.forward(line, Style.EMPTY));
        return out;
    }

    public static List<String> splitLines(String text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<String> lines = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                while (word.length() > perLine) { // a word longer than a line is cut
                    if (line.length() > 0) { lines.add(line.toString()); line.setLength(0); }
                    lines.add(word.substring(0, perLine));
                    word = word.substring(perLine);
                }
                int need = line.length() == 0 ? word.length() : line.length() + 1 + word.length();
                if (need > perLine && line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
