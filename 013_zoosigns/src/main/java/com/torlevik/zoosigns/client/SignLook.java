package com.torlevik.zoosigns.client;

import com.torlevik.zoosigns.ExhibitSignBlockEntity;
import com.torlevik.terrariums.block.PlateFinish;
import com.torlevik.zoosigns.SignStyles;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

/**
 * How the painted face looks: the backdrops, the rim and status colours, the text inks and styles, and the
 * layout of picture, lines and status chips on the sign.
 */
final class SignLook
{
    private SignLook() {}

    /** The selectable backdrops: {@code plain:*} are flat colours, the rest are block ids. */
    static final String[] BACKDROPS = {
            "plain:sky", "plain:sea", "plain:forest", "plain:sunset", "plain:night", "plain:parchment",
            "plain:snow", "plain:desert",
            "minecraft:oak_leaves", "minecraft:jungle_leaves",
            "minecraft:grass_block", "minecraft:moss_block", "minecraft:sand", "minecraft:red_sand",
            "minecraft:snow_block", "minecraft:packed_ice", "minecraft:prismarine",
            "minecraft:stone", "minecraft:mud", "minecraft:dirt"};

    /** The two flat colours of a {@code plain:*} backdrop, or null when it is not a plain one. */
    static int[] plain(String backdrop)
    {
        // A missing or empty backdrop counts as sky, the same default backdropName uses.
        if (backdrop == null || backdrop.isEmpty()) backdrop = "plain:sky";
        return switch (backdrop)
        {
            case "plain:sky" -> new int[]{0xFF7DB4E6, 0xFFD2E8F6};
            case "plain:sea" -> new int[]{0xFF1B4A6B, 0xFF4495B8};
            case "plain:forest" -> new int[]{0xFF2E5530, 0xFF7FA35C};
            case "plain:sunset" -> new int[]{0xFFE9875A, 0xFFF8DCA2};
            case "plain:night" -> new int[]{0xFF10142A, 0xFF33406A};
            case "plain:parchment" -> new int[]{0xFFEDE3C8, 0xFFE2D4B0};
            case "plain:snow" -> new int[]{0xFFC8D8E8, 0xFFF6FAFC};
            case "plain:desert" -> new int[]{0xFF8FC2E8, 0xFFEBCF94};
            default ->
                    backdrop.startsWith("plain:") ? new int[]{0xFF7DB4E6, 0xFFD2E8F6} : null; // unknown plain ones fall back to sky
        };
    }

    /** The default state of a backdrop's block, or null when it is unknown, air, or not drawn as a model. */
    static BlockState backdropState(String backdrop)
    {
        var id = Identifier.tryParse(backdrop == null ? "" : backdrop);
        if (id == null) return null;
        var block = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        if (block == null) return null;
        var state = block.defaultBlockState();
        // Null covers blocks with nothing to draw as a model, as well as unknown ids.
        return state.isAir() || state.getRenderShape() != RenderShape.MODEL
                ? null : state;
    }

    /** The backdrop's display name: a translated one for plain backdrops, the block's own, or the raw id. */
    static Component backdropName(String backdrop)
    {
        if (backdrop == null || backdrop.isEmpty()) backdrop = "plain:sky";
        if (plain(backdrop) != null)
        {
            // Any plain:* name gets a key from its suffix, so plain:foo asks for the key ending in
            // plain.foo even though it paints as sky.
            return Component.translatable(
                    "screen.zoosigns.exhibit_sign.plain." + backdrop.substring("plain:".length()));
        }
        var id = Identifier.tryParse(backdrop);
        // Checked first so an unregistered id falls through to the raw text instead of the
        // registry's default block.
        if (id != null && BuiltInRegistries.BLOCK.containsKey(id))
        {
            return BuiltInRegistries.BLOCK.getValue(id).getName();
        }
        return Component.literal(backdrop);
    }

    /** Packed ARGB light rim colours, one per frame style. */
    static final int[] RIM_LIGHT = {
            0xFFFAE296, 0xFFFAE69C, 0xFFFCFCFE, 0xFFFCC49C, 0xFFE8EAEE, 0xFFFFFAEC, 0xFFE8C488, 0xFFC4ECD6};

    /** Packed ARGB dark rim colours, matching {@link #RIM_LIGHT}. */
    static final int[] RIM_DARK = {
            0xFF966C24, 0xFF7C5A1E, 0xFF767A84, 0xFF7E3E24, 0xFF686A70, 0xFFA89C84, 0xFF70502E, 0xFF346050};

    /** The status values in chip order, left to right. */
    static final int[] STATUS_ORDER = {7, 6, 5, 4, 3, 2, 1};

    /** The status colours, indexed by status; 0 is none. */
    static final int[] STATUS_COLOUR = {
            0x00000000, 0xFF60C659, 0xFFCCE226, 0xFFF9E814, 0xFFFC7F3F, 0xFFD81E05, 0xFF542344, 0xFF101010};

    /** The ink and its shine: the plate's own unless a text colour is chosen. */
    static int[] inks(PlateFinish finish, int textColour)
    {
        return inks(finish.ink(), finish.shine(), textColour);
    }

    /** Same, from a board's finish rather than a plate. */
    static int[] inks(SignBoard.Finish finish, int textColour)
    {
        return inks(finish.ink(), finish.shine(), textColour);
    }

    private static int[] inks(int ownInk, int ownShine, int textColour)
    {
        // floorMod wraps any index, negatives included, into the table; a table entry of 0 means
        // no chosen colour.
        int colour = ExhibitSignBlockEntity.TEXT_COLOURS[
                Math.floorMod(textColour, ExhibitSignBlockEntity.TEXT_COLOURS.length)];
        if (colour == 0) return new int[]{ownInk, ownShine};

        // Chosen colour: shine is darkened for light colours and lightened for dark ones, by luminance.
        float lum = (0.3f * ((colour >> 16) & 255) + 0.59f * ((colour >> 8) & 255) + 0.11f * (colour & 255)) / 255f;
        return new int[]{colour, (lum > 0.5f ? mix(colour, 0xFF000000, 0.65f) : mix(colour, 0xFFFFFFFF, 0.6f))};
    }

    /**
     * Each channel moves linearly from from to to by t and is truncated; callers pass t between 0
     * and 1 so channels stay within 0..255. The result is always opaque, whatever the inputs'
     * alpha.
     */
    static int mix(int from, int to, float t)
    {
        int r = (int) (((from >> 16) & 255) + (((to >> 16) & 255) - ((from >> 16) & 255)) * t);
        int g = (int) (((from >> 8) & 255) + (((to >> 8) & 255) - ((from >> 8) & 255)) * t);
        int b = (int) ((from & 255) + ((to & 255) - (from & 255)) * t);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /** The border width for a sign height. */
    static float border(int h)
    {
        // Height 1 gives 0.075, height 3 gives 0.125.
        return 0.075f + 0.025f * (h - 1);
    }

    /** One laid-out line: the coloured text and its colourless twin, where it goes and how big. */
    record Line(FormattedCharSequence text, FormattedCharSequence shape,
                float scale, float left, float top, int ink, int lip) {}

    /**
     * The string with {@code &} or {@code §} formatting codes parsed, as two components: one with colours and
     * one with the same styles but no colour.  A code character not followed by a valid code stays literal.
     */
    static Component[] styled(String text, int flags)
    {
        return styled(text, flags, 0);
    }

    /** As {@link #styled(String, int)}, in the given font. */
    static Component[] styled(String text, int flags, int font)
    {
        var out = Component.empty();
        var shape = Component.empty();
        var base = style(flags, font);
        var style = base;
        var run = new StringBuilder();
        // text must not be null. A code character as the last character stays literal.
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            ChatFormatting f;
            if ((c == '&' || c == '§') && i + 1 < text.length()
                    && (f = ChatFormatting.getByCode(Character.toLowerCase(text.charAt(i + 1)))) != null)
            {
                if (run.length() > 0)
                {
                    out.append(Component.literal(run.toString()).withStyle(style));
                    // The shape twin keeps bold, italic and the rest but drops colour.
                    shape.append(Component.literal(run.toString()).withStyle(style.withColor((TextColor) null)));
                    run.setLength(0);
                }
                // a colour code resets to the base style, a format code adds to the current one
                style = f == ChatFormatting.RESET ? base
                        : TextColor.fromLegacyFormat(f) != null
                        ? base.withColor(f) : style.applyFormat(f);
                // Skip the code letter as well as the code character.
                i++;
            }
            else run.append(c);
        }
        if (run.length() > 0)
        {
            out.append(Component.literal(run.toString()).withStyle(style));
            shape.append(Component.literal(run.toString()).withStyle(style.withColor((TextColor) null)));
        }
        return new Component[]{out, shape};
    }

    /** One status chip: where it sits, which status, and whether it is the sign's current one. */
    record Chip(float x0, float y0, float x1, float y1, int status, boolean chosen) {}

    /** The sign face's geometry: picture window and picture box, lines, divider, chips and rivet size. */
    record Layout(float[] window, float[] picture, List<Line> lines,
                  float[] divider, List<Chip> chips, float rivet) {}

    /** The style for the given style bits: bold, italic, underlined, strikethrough, obfuscated. */
    static Style style(int flags)
    {
        return style(flags, 0);
    }

    /** As {@link #style(int)}, in the given font. */
    static Style style(int flags, int font)
    {
        // The font index is clamped into the table; "default" leaves the font unset.
        String name = SignStyles.FONTS[SignStyles.clamp(font, SignStyles.FONTS.length)];
        return Style.EMPTY
                .withFont(name.equals("default") ? null
                        : new FontDescription.Resource(
                                Identifier.fromNamespaceAndPath("minecraft", name)))
                .withBold((flags & 1) != 0 ? Boolean.TRUE : null)
                .withItalic((flags & 2) != 0 ? Boolean.TRUE : null)
                .withUnderlined((flags & 4) != 0 ? Boolean.TRUE : null)
                .withStrikethrough((flags & 8) != 0 ? Boolean.TRUE : null)
                .withObfuscated((flags & 16) != 0 ? Boolean.TRUE : null);
    }

    /** Extra layout settings: inset, font, text share, rule, picture zoom, alignment and aspect. */
    record Extras(float[] inset, int font, int words, boolean rule, int zoom, int align, float aspect)
    {
        /**
         * No inset, the first font, the normal text share, a rule, the first zoom, centred, and a
         * square picture.
         */
        static final Extras PLAIN = new Extras(new float[4], 0, 0, true, 0, 0, 1f);
    }

    static Layout layout(Font font, String title, String line1, String line2, int status, int[][] inks, int[] styles,
                         int w, int h)
    {
        return layout(font, title, line1, line2, status, inks, styles, w, h, Extras.PLAIN);
    }

    /** As {@link #layout}: {@code inks} per line's {ink, shine}, {@code styles} per line's style bits. */
    static Layout layout(Font font, String title, String line1, String line2, int status, int[][] inks, int[] styles,
                         int w, int h, Extras extras)
    {
        float[] inset = extras.inset();
        // y grows upward: inset is {left, bottom, right, top}, base is the lower edge and roof the
        // upper one.
        float left = inset[0], base = inset[1], right = w - inset[2], roof = h - inset[3];
        float iw = right - left, ih = roof - base;
        float b = border(h);

        var small = new ArrayList<String>();
        var smallInks = new ArrayList<int[]>();
        var smallStyles = new ArrayList<Integer>();
        // inks and styles are indexed 0 for the title and 1 and 2 for the lines, so both need at
        // least three entries. Empty lines are dropped, so a lone line2 takes line1's slot.
        if (!line1.isEmpty()) { small.add(line1); smallInks.add(inks[1]); smallStyles.add(styles[1]); }
        if (!line2.isEmpty()) { small.add(line2); smallInks.add(inks[2]); smallStyles.add(styles[2]); }
        int n = small.size();

        // The picture window starts above a text band whose height grows with the line count and chips.
        boolean chips = status > 0;
        // Example: two lines with chips give 0.44, or 0.54 with words 1; the result is then held
        // within 0.16..0.62 of the inner height.
        float share = (n == 0 ? 0.24f : n == 1 ? 0.31f : 0.36f) + (chips ? 0.08f : 0f);
        if (extras.words() == 1) share += 0.10f;
        if (extras.words() == 2) share -= 0.07f;
        float textTop = base + ih * Math.max(0.16f, Math.min(0.62f, share));
        float bottom = base + b * 0.75f;
        float stripH = 0.075f * h;
        float strip = status > 0 ? stripH * 1.6f : 0f;
        // The text band must still hold the chip strip, a border margin and 8% of the height.
        textTop = Math.max(textTop, bottom + strip + b * 0.8f + h * 0.08f);
        // Applied last, so the window keeps at least 0.10 * h of height even when the text band is
        // squeezed.
        textTop = Math.min(textTop, roof - b - 0.10f * h);
        float[] window = {left + b, textTop, right - b, roof - b};

        // The picture fits the window by aspect, or fills it when the aspect is not square.
        float winW = window[2] - window[0], winH = window[3] - window[1];
        // aspect is floored at 0.1 to keep the divisions finite; crop keeps the raw value only to
        // decide fill.
        float aspect = Math.max(0.1f, extras.aspect()), crop = extras.aspect();
        float pw, ph;
        boolean fill = crop != 1f;
        // Not filling, the picture fits inside the window; filling, it covers it. Example: a 2 by
        // 1 window with aspect 1 gives a 1 by 1 picture; with aspect 1.5 and fill it gives 2 by
        // 1.33, overflowing the height.
        if ((winW / winH > aspect) != fill) { pw = winH * aspect; ph = winH; }
        else { pw = winW; ph = winW / aspect; }
        float zoom = SignStyles.ZOOMS[SignStyles.clamp(extras.zoom(), SignStyles.ZOOMS.length)];
        pw *= zoom;
        ph *= zoom;
        float cy = (window[1] + window[3]) / 2f;
        float cx = switch (extras.align())
        {
            case 1 -> window[0] + pw / 2f; // left
            case 2 -> window[2] - pw / 2f; // right
            default -> (window[0] + window[2]) / 2f;
        };
        float[] picture = {cx - pw / 2f, cy - ph / 2f, cx + pw / 2f, cy + ph / 2f};

        float mid = (left + right) / 2f;

        // The chip row sits at the bottom, centred, in a fixed order.
        List<Chip> chipList = new ArrayList<>();
        if (chips)
        {
            // Chips are capped so seven of them take at most 70% of the inner width between
            // borders; 7 matches STATUS_ORDER.
            float cw = Math.min(stripH * 1.5f, (iw - 2 * b) * 0.7f / 7);
            float gap = cw * 0.25f;
            float total = 7 * cw + 6 * gap;
            float x = mid - total / 2f;
            for (int k: STATUS_ORDER)
            {
                boolean chosen = k == status;
                // The current chip grows by 0.22 strip heights on every side.
                float grow = chosen ? stripH * 0.22f : 0f;
                chipList.add(new Chip(x - grow, bottom - grow, x + cw + grow, bottom + stripH + grow, k, chosen));
                x += cw + gap;
            }
            // Lift the text bottom past the chips plus a gap of 0.6 strip heights.
            bottom += stripH + stripH * 0.6f;
        }

        // Lines are sized by height share, then shrunk to fit the width if needed.
        float room = Math.max(0.02f, textTop - b * 0.8f - bottom);
        boolean rule = extras.rule() && n > 0;
        float capTitle = room * (n == 0 ? 0.62f : n == 1 ? 0.42f : 0.34f);
        float capLine = room * (n == 1 ? 0.22f : 0.17f);
        float gap = room * (n == 0 ? 0 : 0.08f), ruleH = rule ? room * 0.10f : 0f;
        float across = iw - 2 * b - 0.04f;

        var lines = new ArrayList<Line>();

        var titleText = styled(title, styles[0], extras.font());
        var titleVisual = titleText[0].getVisualOrderText();
        float sTitle = fit(font.width(titleText[0]), capTitle / 7f, across);
        float tall = (title.isEmpty() ? 0 : 7 * sTitle) + ruleH + n * (gap + capLine);
        // Centre the whole stack in the room; each line's top is its upper edge and the stack runs
        // downward from there.
        float top = bottom + room / 2f + tall / 2f;

        float[] divider = null;
        if (!title.isEmpty())
        {
            lines.add(new Line(titleVisual, titleText[1].getVisualOrderText(), sTitle,
                    mid - font.width(titleText[0]) * sTitle / 2f, top, inks[0][0], inks[0][1]));
            top -= 7 * sTitle;
        }
        if (n > 0)
        {
            if (rule)
            {
                // Half the rule's length: 45% of the title's width, held between 12% and 22% of
                // the inner width.
                float ruleHalf = Math.min(iw * 0.22f, Math.max(font.width(titleText[0]) * sTitle * 0.45f, iw * 0.12f));
                // Holds centre x, centre y, half length, then 30% of the rule band as thickness.
                divider = new float[]{mid, top - gap * 0.5f - ruleH * 0.5f, ruleHalf, ruleH * 0.3f};
            }
            // With the rule off ruleH is 0, so only the gap is taken.
            top -= ruleH + gap;
        }
        for (int i = 0; i < small.size(); i++)
        {
            var parts = styled(small.get(i), smallStyles.get(i), extras.font());
            float sc = fit(font.width(parts[0]), capLine / 7f, across);
            lines.add(new Line(parts[0].getVisualOrderText(), parts[1].getVisualOrderText(), sc,
                    mid - font.width(parts[0]) * sc / 2f, top, smallInks.get(i)[0], smallInks.get(i)[1]));
            top -= capLine + gap;
        }
        // The rivet size is 0.42 of the border.
        return new Layout(window, picture, lines, divider, chipList, b * 0.42f);
    }

    /** {@code scale} unless the width at it would exceed {@code room}. */
    private static float fit(int width, float scale, float room)
    {
        // Example: width 100 at scale 0.2 in room 10 is 20 wide, so the scale becomes 0.1.
        float wide = width * scale;
        return wide > room ? scale * room / wide : scale;
    }

    /** The picture size in pixels for a sign height: 48 for the smallest, 96 otherwise. */
    static int pictureSize(int h)
    {
        return h <= 1 ? 48 : 96;
    }
}
