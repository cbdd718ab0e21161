/*
 * Builds masks that match blocks by their biome tint tag. #tinted and #tinted[biome] become a
 * TintedMask on its own. Other input containing '@' is read as a comma list. Each entry is either
 * a plain block mask or a block@biome compound, which intersects a block mask with a TintedMask,
 * and the entries are joined by a union. TintedMask asks TintTag about the full block the
 * context's extent reports, so it sees only the NBT that extent returns.
 */
package com.torlevik.biomepalette.compat.worldedit;

import com.sk89q.util.StringUtil;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.function.mask.BlockMask;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.mask.Mask2D;
import com.sk89q.worldedit.function.mask.MaskIntersection;
import com.sk89q.worldedit.function.mask.MaskUnion;
import com.sk89q.worldedit.internal.registry.InputParser;
import com.sk89q.worldedit.math.BlockVector3;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * Selection masks for blocks that have been tinted: plain {@code #tinted} (any tint at all),
 * {@code #tinted[biome]}, and compounds such as {@code stone@swamp} that match a block together
 * with its tint.
 */
public class TintedMaskParser extends InputParser<Mask> {

    private static final String TINTED = "#tinted";

    public TintedMaskParser(final WorldEdit worldEdit) {
        super(worldEdit);
    }

    @Override
    public @Nullable Mask parseFromInput(final String rawInput, final ParserContext context)
            throws InputParseException {
        final var input = rawInput.toLowerCase(Locale.ROOT);
        // The prefix is matched case-insensitively, but the arguments are sliced from rawInput;
        // resolve lowercases the biome itself.
        if (input.startsWith(TINTED)) {
            return parseAnyTinted(rawInput.substring(TINTED.length()), context);
        }
        if (rawInput.indexOf('@') < 0) {
            return null; // no biome given, not a tinted mask
        }
        return parseBlockList(rawInput, context);
    }

    /** {@code #tinted} / {@code #tinted[biome]}. */
    private Mask parseAnyTinted(final String arguments, final ParserContext context) throws InputParseException {
        if (arguments.isEmpty()) {
            // A null biome makes the mask accept any tint.
            return new TintedMask(context.requireExtent(), null);
        }
        if (arguments.startsWith("[") && arguments.endsWith("]")) {
            return new TintedMask(context.requireExtent(), requireBiome(arguments.substring(1, arguments.length() - 1)));
        }
        // Anything else after the prefix, such as "#tintedx" or an unclosed bracket, is an error
        // rather than null.
        throw new InputParseException("Use #tinted or #tinted[<biome>].");
    }

    /**
     * A comma-separated list of masks, any one of which may carry a {@code block@biome} compound.
     * Commas inside brackets, such as block states, are kept intact by the shared splitter.
     */
    private Mask parseBlockList(final String rawInput, final ParserContext context) throws InputParseException {
        final var extent = context.requireExtent();
        final List<Mask> masks = new ArrayList<>();
        // "stone@swamp,dirt" becomes two entries. The first matches stone that is tinted swamp,
        // the second matches plain dirt, and the union below joins them.
        for (final var entry : StringUtil.parseListInQuotes(rawInput.split(",", -1), ',', '[', ']', true)) {
            final var split = entry.indexOf('@');
            if (split < 0) {
                masks.add(blockMask(entry, extent, context));
                continue;
            }
            final var block = entry.substring(0, split);
            // An empty block is refused here; the biome text after '@' is checked by requireBiome.
            if (block.isEmpty()) {
                throw new InputParseException("Missing a block before '@' in '" + entry + "'.");
            }
            masks.add(new MaskIntersection(
                    blockMask(block, extent, context),
                    new TintedMask(extent, requireBiome(entry.substring(split + 1)))));
        }
        // A single entry is returned as it is rather than wrapped in a one-member union.
        return masks.size() == 1 ? masks.get(0) : new MaskUnion(masks);
    }

    private Mask blockMask(final String input, final Extent extent, final ParserContext context)
            throws InputParseException {
        // Settings are changed on a copy, so the caller's context is left as it was. With
        // wildcards preferred, a block named without states matches it in any state.
        final var blockContext = new ParserContext(context);
        blockContext.setRestricted(false);
        blockContext.setPreferringWildcard(true);
        final var blocks = worldEdit.getBlockFactory().parseFromListInput(input, blockContext);
        // An empty result becomes an error instead of a mask that matches nothing.
        if (blocks.isEmpty()) {
            throw new InputParseException("Unknown block '" + input + "'.");
        }
        return new BlockMask(extent, blocks);
    }

    private static net.minecraft.class_2960 requireBiome(final String raw) throws InputParseException {
        final var id = WorldEditBiomes.resolve(raw);
        if (id == null) {
            throw new InputParseException("Unknown biome '" + raw
                    + "'. Use a full id such as minecraft:swamp if the name is shared by more than one mod.");
        }
        return id;
    }

    @Override
    public Stream<String> getSuggestions(final String input) {
        // Complete the biome after the last '@', so earlier list items are left alone.
        final var split = input.lastIndexOf('@');
        if (split >= 0) {
            // For "stone@swamp,dirt@sw" the kept prefix is "stone@swamp,dirt@", and each biome
            // completion is appended to it.
            final var block = input.substring(0, split + 1);
            return WorldEditBiomes.suggest(input.substring(split + 1)).map(id -> block + id);
        }
        final var lower = input.toLowerCase(Locale.ROOT);
        // Empty input, or any prefix of "#tinted", offers both the bare and the bracketed form.
        if (input.isEmpty() || TINTED.startsWith(lower)) {
            return Stream.of(TINTED, TINTED + "[");
        }
        if (!lower.startsWith(TINTED)) {
            return Stream.empty();
        }
        final var rest = input.substring(TINTED.length());
        if (rest.isEmpty()) {
            return Stream.of(TINTED, TINTED + "[");
        }
        // An open bracket gets biome completions closed with "]"; a closed bracket is complete and
        // gets nothing.
        if (rest.startsWith("[") && !rest.endsWith("]")) {
            return WorldEditBiomes.suggest(rest.substring(1)).map(id -> TINTED + "[" + id + "]");
        }
        return Stream.empty();
    }

    private record TintedMask(Extent extent, @Nullable net.minecraft.class_2960 biome) implements Mask {

        @Override
        public boolean test(final BlockVector3 vector) {
            final var tint = TintTag.read(extent.getFullBlock(vector));
            // The wanted biome was resolved to a full id at parse time, so a mask written with a
            // bare name matches blocks tagged with the id that name resolves to.
            return tint != null && (biome == null || biome.equals(tint));
        }

        @Override
        public @Nullable Mask2D toMask2D() {
            // Returns null, so no 2D form is offered; the match depends on each block's own tag.
            return null;
        }
    }
}
