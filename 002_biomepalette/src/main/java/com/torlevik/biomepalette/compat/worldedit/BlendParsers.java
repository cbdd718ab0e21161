/*
 * Maps the blend words to modes 0, 1 and 2 and builds two WorldEdit inputs on them. The
 * #blend[...] pattern changes only the blend mode of blocks that already carry a tint tag. The
 * #flat and #blended masks match tinted blocks by mode. Both read each block's full state, with
 * its NBT, from the parser context's extent and use TintTag for the tag, so nothing here adds a
 * tint to an untinted block.
 */
package com.torlevik.biomepalette.compat.worldedit;

import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.mask.Mask2D;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.internal.registry.InputParser;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BaseBlock;

import java.util.Locale;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * Shared blend vocabulary: the {@code #blend} pattern and the {@code #blended} mask both accept
 * the same words.
 */
public final class BlendParsers {

    private BlendParsers() {
    }

    /** "off"/"flat" -> 0, "painted" -> 1, "natural"/"surroundings" -> 2. */
    public static int mode(String input) throws InputParseException {
        // Lowercasing with Locale.ROOT keeps matching independent of the default locale. Any other
        // word, including the empty text from "#blend[]", throws.
        return switch (input.toLowerCase(Locale.ROOT)) {
            case "off", "flat" -> 0;
            case "painted" -> 1;
            case "natural", "surroundings" -> 2;
            default -> throw new InputParseException("Blend mode must be off, painted, or natural.");
        };
    }

    /** {@code #blend[painted]} - sets a new blend mode on blocks that already carry a tint. */
    public static final class Patterns extends InputParser<Pattern> {

        public Patterns(final WorldEdit worldEdit) {
            super(worldEdit);
        }

        @Override
        public @Nullable Pattern parseFromInput(final String rawInput, final ParserContext context)
                throws InputParseException {
            final var input = rawInput.toLowerCase(Locale.ROOT);
            // Null when the input is neither bare #blend nor a #blend[ prefix, so "#blendx" is
            // left to other parsers. Bare "#blend" passes this check and reaches the error below.
            if (!input.equals("#blend") && !input.startsWith("#blend[")) {
                return null;
            }
            if (!input.startsWith("#blend[") || !input.endsWith("]")) {
                throw new InputParseException("Use #blend[off], #blend[painted], or #blend[natural].");
            }
            // The mode is the text between "#blend[" and the final "]": "#blend[Natural]"
            // lowercases to "#blend[natural]", slices to "natural" and gives 2.
            final var mode = mode(input.substring("#blend[".length(), input.length() - 1));
            final var extent = context.requireExtent();
            return new Pattern() {
                @Override
                public BaseBlock applyBlock(BlockVector3 position) {
                    final var current = extent.getFullBlock(position);
                    final var tint = TintTag.read(current);
                    // Untinted blocks come back unchanged. Tinted ones keep their biome and other
                    // NBT, and TintTag.attach rewrites only the mode.
                    return tint == null ? current : TintTag.attach(current, tint, mode);
                }
            };
        }

        @Override
        public Stream<String> getSuggestions(final String input) {
            // The lowercased input is a prefix filter, so "#BLEND[p" offers only
            // "#blend[painted]".
            return Stream.of("#blend[off]", "#blend[painted]", "#blend[natural]")
                    .filter(s -> s.startsWith(input.toLowerCase(Locale.ROOT)));
        }
    }

    /** {@code #flat}, {@code #blended} / {@code #blended[painted]} - tests the applied blend mode. */
    public static final class Masks extends InputParser<Mask> {

        public Masks(final WorldEdit worldEdit) {
            super(worldEdit);
        }

        @Override
        public @Nullable Mask parseFromInput(final String rawInput, final ParserContext context)
                throws InputParseException {
            final var input = rawInput.toLowerCase(Locale.ROOT);
            // Here -1 stands for any nonzero mode. Since #flat is mode 0, #blended[off] matches
            // the same blocks as #flat.
            int mode;
            if (input.equals("#flat")) {
                mode = 0;
            } else if (input.equals("#blended")) {
                mode = -1; // any
            } else if (input.startsWith("#blended[")) {
                if (!input.endsWith("]")) {
                    throw new InputParseException("Use #blended[painted] or #blended[natural].");
                }
                mode = mode(input.substring("#blended[".length(), input.length() - 1));
            } else {
                return null;
            }
            final var extent = context.requireExtent();
            final var wanted = mode;
            return new Mask() {
                @Override
                public boolean test(BlockVector3 position) {
                    final var current = extent.getFullBlock(position);
                    // Untinted blocks never match, even for #flat, although TintTag.blend would
                    // report 0 for them.
                    if (TintTag.read(current) == null) {
                        return false;
                    }
                    // TintTag.blend clamps the stored mode to 0..2. A tinted block with no blend
                    // key counts as 0, so it matches #flat but not #blended.
                    return wanted < 0
                            ? TintTag.blend(current) > 0
                            : TintTag.blend(current) == wanted;
                }

                @Override
                public @Nullable Mask2D toMask2D() {
                    // Returns null, so no 2D form is offered; the match depends on each block's
                    // own NBT.
                    return null;
                }
            };
        }

        @Override
        public Stream<String> getSuggestions(final String input) {
            return Stream.of("#flat", "#blended", "#blended[painted]", "#blended[natural]")
                    .filter(s -> s.startsWith(input.toLowerCase(Locale.ROOT)));
        }
    }
}
