package com.torlevik.zoosigns.client;

import com.torlevik.zoosigns.ExhibitSignBlockEntity;
import com.torlevik.zoosigns.PlateFinish;
import com.torlevik.zoosigns.SignStyles;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2248;
import net.minecraft.class_2464;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_5250;
import net.minecraft.class_5251;
import net.minecraft.class_5481;
import net.minecraft.class_7923;

/**
 * Colours, text styling and layout for exhibit signs.
 */
final class SignLook {

    private SignLook() {}

    // --- backdrops ---------------------------------------------------------

    /**
     * The backdrop choices: flat gradients first, then blocks whose model is
     * drawn behind the picture.
     */
    static final String[] BACKDROPS = {
        "plain:sky", "plain:sea", "plain:forest", "plain:sunset",
        "plain:night", "plain:parchment", "plain:snow", "plain:desert",
        "minecraft:oak_leaves", "minecraft:jungle_leaves", "minecraft:grass_block", "minecraft:moss_block",
        "minecraft:sand", "minecraft:red_sand", "minecraft:snow_block", "minecraft:packed_ice",
        "minecraft:prismarine", "minecraft:stone", "minecraft:mud", "minecraft:dirt"
    };

    /** A flat gradient (its close colour, then its far colour), or null. */
    static int[] plain(String backdrop) {
        // A null or empty backdrop counts as sky, so a sign with no backdrop set still gets a
        // gradient instead of falling through to the block lookup.
        if (backdrop == null || backdrop.isEmpty()) {
            backdrop = "plain:sky";
        }
        return switch (backdrop) {
            case "plain:sky" -> new int[]{0xFF7DB4E6, 0xFFD2E8F6};
            case "plain:sea" -> new int[]{0xFF1B4A6B, 0xFF4495B8};
            case "plain:forest" -> new int[]{0xFF2E5530, 0xFF7FA35C};
            case "plain:sunset" -> new int[]{0xFFE9875A, 0xFFF8DCA2};
            case "plain:night" -> new int[]{0xFF10142A, 0xFF33406A};
            case "plain:parchment" -> new int[]{0xFFEDE3C8, 0xFFE2D4B0};
            case "plain:snow" -> new int[]{0xFFC8D8E8, 0xFFF6FAFC};
            case "plain:desert" -> new int[]{0xFF8FC2E8, 0xFFEBCF94};
            // An unlisted "plain:" id also gets the sky pair, so this returns null only for ids
            // outside the "plain:" prefix; backdropName relies on that to choose a translation key
            // over a block name.
            default -> backdrop.startsWith("plain:") ? new int[]{0xFF7DB4E6, 0xFFD2E8F6} : null;
        };
    }

    /**
     * The default state of the named block, or null for unknown ids, air and
     * anything not rendered as a plain model.
     */
    static class_2680 backdropState(String backdrop) {
        // A null backdrop is parsed as an empty string so the parser never sees null; whatever
        // fails to parse yields null here.
        class_2960 id = class_2960.method_12829(backdrop == null ? "" : backdrop);
        if (id == null) {
            return null;
        }
        class_2248 block = class_7923.field_41175.method_17966(id).orElse(null);
        if (block == null) {
            return null;
        }
        class_2680 state = block.method_9564();
        if (state.method_26215() || state.method_26217() != class_2464.field_11458) {
            return null;
        }
        return state;
    }

    /** What the authoring panel calls a backdrop in its own words. */
    static class_2561 backdropName(String backdrop) {
        if (plain(backdrop) != null) {
            // Normalise the key exactly as plain() does: a null backdrop would throw on substring,
            // and an empty one is shorter than the prefix.
            String key = backdrop == null || backdrop.isEmpty() ? "plain:sky" : backdrop;
            return class_2561.method_43471("screen.zoosigns.exhibit_sign.plain."
                    + key.substring("plain:".length()));
        }
        // Here the backdrop is never null, because plain(null) is non-null. Registered blocks show
        // their own name; anything else shows the raw id.
        class_2960 id = class_2960.method_12829(backdrop);
        return id != null && class_7923.field_41175.method_10250(id)
                ? class_7923.field_41175.method_10223(id).method_9518()
                : class_2561.method_43470(backdrop);
    }

    // --- plate colours -----------------------------------------------------

    /** The lit and shadowed rim colour of each plate colour, as ARGB. */
    static final int[] RIM_LIGHT = {
        0xFFFAE296, 0xFFFAE69C, 0xFFFCFCFE, 0xFFFCC49C,
        0xFFE8EAEE, 0xFFFFFAEC, 0xFFE8C488, 0xFFC4ECD6
    };
    /**
     * Parallel to RIM_LIGHT and indexed by the same plate colour, so both tables must keep the
     * same length (8).
     */
    static final int[] RIM_DARK = {
        0xFF966C24, 0xFF7C5A1E, 0xFF767A84, 0xFF7E3E24,
        0xFF686A70, 0xFFA89C84, 0xFF70502E, 0xFF346050
    };

    // --- state colours -----------------------------------------------------

    /** The order the panel's chips are drawn in. */
    static final int[] STATUS_ORDER =
            {7, 6, 5, 4, 3, 2, 1};
    /**
     * The signal colours, for the lit lamp and the chips, as ARGB; status 0
     * has none.
     */
    static final int[] STATUS_COLOUR = {0, 0xFF60C659, 0xFFCCE226, 0xFFF9E814, 0xFFFC7F3F,
        0xFFD81E05, 0xFF542344, 0xFF101010};

    // --- ink ---------------------------------------------------------------

    /**
     * The ink and shine for a plate finish: the finish's own pair, or the
     * authored text colour with a darker or lighter shine.
     */
    static int[] inks(PlateFinish finish, int textColour) {
        return inks(finish.ink(), finish.shine(), textColour);
    }

    /**
     * The ink and shine for a board finish: the finish's own pair, or the
     * authored text colour with a darker or lighter shine.
     */
    static int[] inks(SignBoard.Finish finish, int textColour) {
        return inks(finish.ink(), finish.shine(), textColour);
    }

    private static int[] inks(int ownInk, int ownShine, int textColour) {
        // floorMod keeps any textColour, negatives included, inside the table; -1 picks the last
        // entry. A table entry of 0 means the finish keeps its own pair.
        int colour = ExhibitSignBlockEntity.TEXT_COLOURS[
                Math.floorMod(textColour, ExhibitSignBlockEntity.TEXT_COLOURS.length)];
        if (colour == 0) {
            return new int[]{ownInk, ownShine};
        }
        // Light inks get a darker shine, dark inks a lighter one.
        float lum = (((colour >> 16) & 0xFF) * 0.3f + ((colour >> 8) & 0xFF) * 0.59f
                + (colour & 0xFF) * 0.11f) / 255.0f;
        // The weights sum to 1, so lum runs 0..1. For white, lum is 1, so the shine moves 65%
        // toward black: 255 - 255*0.65 = 89.25, truncated to 89, giving 0xFF595959.
        return new int[]{colour, lum > 0.5F
                ? mix(colour, 0xFF000000, 0.65F) : mix(colour, 0xFFFFFFFF, 0.6F)};
    }

    /**
     * Linear blend per channel, truncated toward zero. t is expected in 0..1; outside it a channel
     * can leave 0..255 and spill into its neighbour's bits.
     */
    static int mix(int from, int to, float t) {
        int red = (int) (((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int green = (int) (((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        int blue = (int) ((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        // Alpha is always forced opaque, whatever the inputs' alpha.
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }

    // --- layout ------------------------------------------------------------

    /** The band the plate's edge takes, from the layout's height alone. */
    static float border(int h) {
        // h = 1 gives 0.075, h = 2 gives 0.1, h = 3 gives 0.125.
        return 0.075F + 0.025F * (h - 1);
    }

    /** One coloured run, already measured, already centred. */
    record Line(
            class_5481 text, class_5481 shape,
            float scale, float left, float top, int ink, int lip) {}

    /** A split string: the styled runs, and the same runs without colour
     * (for the lip under the shine). */
    static class_2561[] styled(String text, int flags) {
        return styled(text, flags, 0);
    }

    /** {@code font} indexes {@link SignStyles#FONTS}; "default" keeps the
     * vanilla font, any other name is a font in the minecraft namespace.
     * {@code &} and {@code §} codes in the text change the style. */
    static class_2561[] styled(String text, int flags, int font) {
        class_5250 out = class_2561.method_43473();
        class_5250 shape = class_2561.method_43473();
        class_2583 base = style(flags, font);
        class_2583 style = base;
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            class_124 formatting;
            // A code needs a recognised character after it, matched case-insensitively; a trailing
            // '&' or '§', or one before an unknown character, stays in the text.
            if ((c == '&' || c == '\u00a7') && i + 1 < text.length()
                    && (formatting = class_124.method_544(Character.toLowerCase(text.charAt(i + 1)))) != null) {
                // Flush the run before the style changes so each run keeps the style it was typed
                // under. The shape copy has its colour cleared.
                if (!run.isEmpty()) {
                    out.method_10852(class_2561.method_43470(run.toString()).method_27696(style));
                    shape.method_10852(class_2561.method_43470(run.toString())
                            .method_27696(style.method_27703((class_5251) null)));
                    run.setLength(0);
                }
                // A reset code returns to the base style. A code for which method_543 holds
                // restarts from the base with that code, dropping earlier ones. Any other code
                // stacks on the current style.
                style = formatting == class_124.field_1070 ? base
                        : formatting.method_543() ? base.method_10977(formatting) : style.method_27706(formatting);
                // Skip the code character so it never lands in the text.
                i++;
            } else {
                run.append(c);
            }
        }
        // Flush the last run; an empty text gives two empty components.
        if (!run.isEmpty()) {
            out.method_10852(class_2561.method_43470(run.toString()).method_27696(style));
            shape.method_10852(class_2561.method_43470(run.toString())
                    .method_27696(style.method_27703((class_5251) null)));
        }
        return new class_2561[]{out, shape};
    }

    /** A status chip: where, how big, and which signal it lights. */
    record Chip(float x0, float y0, float x1, float y1, int status, boolean chosen) {}

    /** What the renderer draws: {@code (x0, y0, x1, y1)} of the picture's
     * window and of the picture itself, the lines in reading order, the rule
     * under the title as {@code (x, y, half width, thickness)} (or null), the
     * status chips (empty for 0), and the rivet inset. */
    record Layout(float[] window, float[] picture,
                  List<Line> lines, float[] divider,
                  List<Chip> chips, float rivet) {}

    /** Bit 0 bold, 1 italic, 2 underlined, 3 strikethrough, 4 obfuscated. */
    static class_2583 style(int flags) {
        return style(flags, 0);
    }

    static class_2583 style(int flags, int font) {
        String name = SignStyles.FONTS[SignStyles.clamp(font, SignStyles.FONTS.length)];
        // Clear bits set null rather than FALSE, so an unset attribute is inherited instead of
        // forced off.
        return class_2583.field_24360
                .method_27704(name.equals("default") ? null
                        : new class_2960("minecraft", name))
                .method_10982((flags & 1) != 0 ? Boolean.TRUE : null)
                .method_10978((flags & 2) != 0 ? Boolean.TRUE : null)
                .method_30938((flags & 4) != 0 ? Boolean.TRUE : null)
                .method_36140((flags & 8) != 0 ? Boolean.TRUE : null)
                .method_36141((flags & 16) != 0 ? Boolean.TRUE : null);
    }

    /** Everything the style dial adds to a layout, in one passenger. */
    record Extras(float[] inset, int font, int words, boolean rule, int zoom, int align,
                  float aspect) {
        /**
         * Zero insets, centred, zoom index 0, aspect 1 (fit inside). The inset array is shared by
         * every PLAIN layout, so it must not be written to.
         */
        static final Extras PLAIN = new Extras(new float[4], 0, 0, true, 0, 0, 1F);
    }

    static Layout layout(class_327 font, String title, String line1, String line2, int status, int[][] inks,
                         int[] styles, int w, int h) {
        return layout(font, title, line1, line2, status, inks, styles, w, h, Extras.PLAIN);
    }

    static Layout layout(class_327 font, String title, String line1, String line2, int status, int[][] inks,
                         int[] styles, int w, int h, Extras extras) {
        // Insets are left, bottom, right, top. y grows upward: base is the bottom edge and roof
        // the top.
        float[] inset = extras.inset();
        float left = inset[0], base = inset[1];
        float right = w - inset[2], roof = h - inset[3];
        float iw = right - left, ih = roof - base;
        float margin = border(h);

        List<String> small = new ArrayList<>();
        List<int[]> smallInks = new ArrayList<>();
        List<Integer> smallStyles = new ArrayList<>();
        // Empty lines are dropped, so a lone line2 still takes inks[2] and styles[2]. inks and
        // styles need at least three entries.
        if (!line1.isEmpty()) {
            small.add(line1);
            smallInks.add(inks[1]);
            smallStyles.add(styles[1]);
        }
        if (!line2.isEmpty()) {
            small.add(line2);
            smallInks.add(inks[2]);
            smallStyles.add(styles[2]);
        }
        int n = small.size();

        // The text band's share of the height grows with the number of lines
        // and the chips, and the words setting shifts it.
        boolean chips = status > 0;
        // Example: two lines with chips gives 0.36 + 0.08 = 0.44, and words 1 raises it to 0.54.
        // The result is then clamped to 0.16..0.62.
        float share = (n == 0 ? 0.24f : n == 1 ? 0.31f : 0.36f) + (chips ? 0.08f : 0f);
        share += switch (extras.words()) {
            case 2 -> -0.07f;
            case 1 -> 0.10f;
            default -> 0f;
        };
        float textTop = base + ih * Math.max(0.16f, Math.min(0.62f, share));
        float bottom = base + margin * 0.75f;

        float stripH = 0.075f * h;
        float strip = status > 0 ? stripH * 1.6f : 0;
        // Push the window up far enough for the chip strip and spacing. The cap that follows keeps
        // at least margin + 0.1*h of window and wins if the two conflict.
        textTop = Math.max(textTop, bottom + strip + margin * 0.8f + h * 0.08f);
        textTop = Math.min(textTop, roof - margin - 0.1f * h);

        float[] window = {left + margin, textTop, right - margin, roof - margin};

        // The picture: a rectangle of the chosen aspect in the window.
        float winW = window[2] - window[0], winH = window[3] - window[1];
        // At 1:1 the picture fits inside the window; at any other aspect it
        // fills it and may overflow on one side.
        float aspect = Math.max(0.1f, extras.aspect());
        // Exact comparison: only an aspect of exactly 1 fits inside; anything else fills.
        boolean fill = extras.aspect() != 1f;
        boolean wider = winW / winH > aspect;
        // Window 2x1: at aspect 1 (fit) the picture is 1x1; at aspect 0.5 (fill) it is 2 wide and
        // 4 tall, overflowing vertically.
        float pw = (wider != fill) ? winH * aspect : winW;
        float ph = (wider != fill) ? winH : winW / aspect;
        // The zoom dial then magnifies about the same anchor.
        float zoom = SignStyles.ZOOMS[SignStyles.clamp(extras.zoom(), SignStyles.ZOOMS.length)];
        pw *= zoom;
        ph *= zoom;
        float cy = (window[1] + window[3]) / 2f;
        // Alignment only moves the picture sideways; it is always centred vertically.
        float cx = switch (extras.align()) {
            case 1 -> window[0] + pw / 2f;   // left edge kept in frame
            case 2 -> window[2] - pw / 2f;   // right edge kept in frame
            default -> (window[0] + window[2]) / 2f;
        };
        float[] picture = {cx - pw / 2f, cy - ph / 2f, cx + pw / 2f, cy + ph / 2f};
        float mid = (left + right) / 2f;

        // The status chips fill the strip at the bottom; the current status
        // is drawn a touch larger.
        List<Chip> chipList = new ArrayList<>();
        if (chips) {
            // Chip width is capped by the strip height and by 70% of the inner width shared among
            // seven chips. The row assumes STATUS_ORDER holds seven entries.
            float cw = Math.min(stripH * 1.5f, (iw - margin * 2f) * 0.7f / 7f);
            float gap = cw * 0.25f;
            float x = mid - (7f * cw + 6f * gap) / 2f;
            for (int k : STATUS_ORDER) {
                boolean chosen = k == status;
                // The chosen chip grows on every side and may overlap its neighbours.
                float grow = chosen ? stripH * 0.22f : 0f;
                chipList.add(new Chip(x - grow, bottom - grow,
                        x + cw + grow, bottom + stripH + grow, k, chosen));
                x += cw + gap;
            }
            // Lift the text band's floor above the chip strip plus a spacing of 0.6 strips.
            bottom += stripH + stripH * 0.6f;
        }

        // The text band between the chips and the picture.
        float room = Math.max(0.02f, textTop - margin * 0.8f - bottom);
        boolean rule = extras.rule() && n > 0;
        // Caps are heights. Text counts as 7 units tall at scale 1, so cap / 7 is the scale that
        // makes the text cap tall.
        float capTitle = room * (n == 0 ? 0.62f : n == 1 ? 0.42f : 0.34f);
        float capLine = room * (n == 1 ? 0.22f : 0.17f);
        float gap = room * (n == 0 ? 0f : 0.08f);
        float ruleH = rule ? room * 0.10f : 0f;

        float across = iw - margin * 2f - 0.04f;

        List<Line> lines = new ArrayList<>();
        class_2561[] titleText = styled(title, styles[0], extras.font());
        class_5481 titleSeq = titleText[0].method_30937();
        float sTitle = fit(font.method_27525(titleText[0]), capTitle / 7f, across);
        // Spacing uses capLine even when fit() has shrunk a line, so shrunk lines keep their slot
        // height.
        float tall = (title.isEmpty() ? 0 : 7f * sTitle)
                + ruleH + n * (gap + capLine);
        // Centre the stack of title, rule and lines in the band; top is the first line's top edge.
        float top = bottom + room / 2f + tall / 2f;

        float[] dividerLine = null;
        if (!title.isEmpty()) {
            lines.add(new Line(titleSeq, titleText[1].method_30937(),
                    sTitle, mid - font.method_27525(titleText[0]) * sTitle / 2f, top, inks[0][0], inks[0][1]));
            top -= 7f * sTitle;
        }
        if (n > 0) {
            if (rule) {
                // A rule at the centreline, its half length a share of the
                // title's width, kept between a floor and a cap.
                float half = Math.min(iw * 0.22f,
                        Math.max(font.method_27525(titleText[0]) * sTitle * 0.45f, iw * 0.12f));
                // The rule sits midway through the gap and rule band below the title, 30% of the
                // band thick.
                dividerLine = new float[]{mid, top - gap * 0.5f - ruleH * 0.5f, half, ruleH * 0.3f};
            }
            top -= ruleH + gap;
        }
        for (int i = 0; i < small.size(); i++) {
            class_2561[] parts = styled(small.get(i), smallStyles.get(i), extras.font());
            float lineScale = fit(font.method_27525(parts[0]), capLine / 7f, across);
            lines.add(new Line(parts[0].method_30937(), parts[1].method_30937(),
                    lineScale, mid - font.method_27525(parts[0]) * lineScale / 2f, top,
                    smallInks.get(i)[0], smallInks.get(i)[1]));
            top -= capLine + gap;
        }

        return new Layout(window, picture, lines, dividerLine, chipList, margin * 0.42f);
    }

    private static float fit(int width, float scale, float room) {
        float wide = width * scale;
        // Only shrinks, never enlarges: width 100 at scale 0.05 is 5 wide, and with room 4 the
        // scale becomes 0.04.
        return wide > room ? scale * room / wide : scale;
    }

    /** The picture's side in pixels for a sign of this height. */
    static int pictureSize(int h) {
        return h <= 1 ? 48 : 96;
    }
}
