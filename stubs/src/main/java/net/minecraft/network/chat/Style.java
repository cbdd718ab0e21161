// Stand-in for Minecraft's Style (not served here): immutable text style (colour, bold, italic, ..., font); null fields mean "inherit".
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

/**
 * Unlike Minecraft's Style, this one has no click or hover event, so those are never kept,
 * compared or serialized.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null, null);

    private final TextColor color;
    private final Integer shadowColor;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final String insertion;
    private final FontDescription font;

    private Style(TextColor color, Integer shadowColor, Boolean bold, Boolean italic, Boolean underlined,
                  Boolean strikethrough, Boolean obfuscated, String insertion, FontDescription font) {
        this.color = color;
        this.shadowColor = shadowColor;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.insertion = insertion;
        this.font = font;
    }

    public TextColor getColor() { return color; }
    public Integer getShadowColor() { return shadowColor; }
    public boolean isBold() { return bold == Boolean.TRUE; }
    public boolean isItalic() { return italic == Boolean.TRUE; }
    public boolean isUnderlined() { return underlined == Boolean.TRUE; }
    public boolean isStrikethrough() { return strikethrough == Boolean.TRUE; }
    public boolean isObfuscated() { return obfuscated == Boolean.TRUE; }
    public boolean isEmpty() { return this.equals(EMPTY); }
    public String getInsertion() { return insertion; }
    public FontDescription getFont() { return font == null ? FontDescription.DEFAULT : font; }

    public Style withColor(TextColor c) { return new Style(c, shadowColor, bold, italic, underlined, strikethrough, obfuscated, insertion, font); }
    public Style withColor(ChatFormatting f) { return withColor(f == null ? null : TextColor.fromLegacyFormat(f)); }
    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }
    public Style withShadowColor(int argb) { return new Style(color, argb, bold, italic, underlined, strikethrough, obfuscated, insertion, font); }
    public Style withoutShadow() { return withShadowColor(0); }
    public Style withBold(Boolean v) { return new Style(color, shadowColor, v, italic, underlined, strikethrough, obfuscated, insertion, font); }
    public Style withItalic(Boolean v) { return new Style(color, shadowColor, bold, v, underlined, strikethrough, obfuscated, insertion, font); }
    public Style withUnderlined(Boolean v) { return new Style(color, shadowColor, bold, italic, v, strikethrough, obfuscated, insertion, font); }
    public Style withStrikethrough(Boolean v) { return new Style(color, shadowColor, bold, italic, underlined, v, obfuscated, insertion, font); }
    public Style withObfuscated(Boolean v) { return new Style(color, shadowColor, bold, italic, underlined, strikethrough, v, insertion, font); }
    public Style withInsertion(String v) { return new Style(color, shadowColor, bold, italic, underlined, strikethrough, obfuscated, v, font); }
    public Style withFont(FontDescription v) { return new Style(color, shadowColor, bold, italic, underlined, strikethrough, obfuscated, insertion, v); }

    /** Colour codes replace the colour; format codes switch their flag on; RESET clears everything. */
    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case OBFUSCATED -> withObfuscated(true);
            case BOLD -> withBold(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case UNDERLINE -> withUnderlined(true);
            case ITALIC -> withItalic(true);
            case RESET -> EMPTY;
            default -> withColor(f);
        };
    }

    public Style applyLegacyFormat(ChatFormatting f) {
        return f.isColor() ? EMPTY.withColor(f) : applyFormat(f);
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style s = this;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return s;
    }

    /** This style with unset fields taken from parent. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(color != null ? color : parent.color, shadowColor != null ? shadowColor : parent.shadowColor,
                bold != null ? bold : parent.bold, italic != null ? italic : parent.italic,
                underlined != null ? underlined : parent.underlined, strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated, insertion != null ? insertion : parent.insertion,
                font != null ? font : parent.font);
    }

    Boolean boldRaw() { return bold; }
    Boolean italicRaw() { return italic; }
    Boolean underlinedRaw() { return underlined; }
    Boolean strikethroughRaw() { return strikethrough; }
    Boolean obfuscatedRaw() { return obfuscated; }
    FontDescription fontRaw() { return font; }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(shadowColor, s.shadowColor)
                && Objects.equals(bold, s.bold) && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
                && Objects.equals(insertion, s.insertion) && Objects.equals(font, s.font));
    }

    @Override
    public int hashCode() { return Objects.hash(color, shadowColor, bold, italic, underlined, strikethrough, obfuscated, insertion, font); }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + ", font=" + font + "}";
    }
}
