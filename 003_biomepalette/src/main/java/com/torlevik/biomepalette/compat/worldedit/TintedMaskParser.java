/*
 * Turns WorldEdit mask input into masks over tinted blocks. Input starting with #tinted, in any
 * case, becomes one TintedMask. Input containing '@' is split into comma entries, each a block
 * mask, optionally intersected with a biome-filtered TintedMask, and the entries are unioned.
 * Other input returns null so other parsers can try it. Biomes are resolved through
 * WorldEditBiomes while parsing, each block's tint is read through TintTag when the mask is
 * tested, and getSuggestions offers completions for the same two forms.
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
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockStateHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Masks that select blocks by grass tint, written as {@code #tinted} (any tint),
 * {@code #tinted[minecraft:swamp]}, or {@code block@biome} entries in a comma list.
 */
public class TintedMaskParser extends InputParser<Mask> {

    private static final String TINTED = "#tinted";

    public TintedMaskParser(WorldEdit worldEdit) {
        super(worldEdit);
    }

    @Override
    public Mask parseFromInput(String input, ParserContext context) throws InputParseException {
        // Lowercasing is only for the prefix test; the argument is cut from the original input, so
        // "#TINTED[Swamp]" passes "[Swamp]" on with its case unchanged.
        String lower = input.toLowerCase(Locale.ROOT);
        if (lower.startsWith(TINTED)) {
            return parseAnyTinted(input.substring(TINTED.length()), context);
        }

        // The #tinted check runs first, so "#tinted[...]" input never reaches the block list even
        // if it contains '@'.
        if (input.indexOf('@') < 0) {
            // Not ours; leave it to the other mask parsers.
            return null;
        }

        return parseBlockList(input, context);
    }

    /**
     * {@code #tinted} or {@code #tinted[biome]}.
     */
    private Mask parseAnyTinted(String argument, ParserContext context) throws InputParseException {
        // A null biome makes the mask accept a block with any tint.
        if (argument.isEmpty()) {
            return new TintedMask(context.requireExtent(), null);
        }
        // Strips the brackets, so "[minecraft:swamp]" gives "minecraft:swamp"; "[]" passes an
        // empty name to requireBiome.
        if (argument.startsWith("[") && argument.endsWith("]")) {
            return new TintedMask(context.requireExtent(), requireBiome(argument.substring(1, argument.length() - 1)));
        }
        throw new InputParseException("Use #tinted or #tinted[<biome>].");
    }

    private Mask parseBlockList(String input, ParserContext context) throws InputParseException {
        Extent extent = context.requireExtent();
        List<Mask> terms = new ArrayList<>();
        // The -1 limit keeps trailing empty entries, and parseListInQuotes rejoins pieces between
        // '[' and ']' so a block state containing commas stays one entry.
        for (String token : StringUtil.parseListInQuotes(input.split(",", -1), ',', '[', ']', true)) {
            // The first '@' splits the entry: "stone@minecraft:swamp" gives block "stone" and
            // biome "minecraft:swamp".
            int at = token.indexOf('@');
            if (at < 0) {
                // A plain block entry becomes an ordinary block mask.
                terms.add(blockMask(token, extent, context));
                continue;
            }

            String blockInput = token.substring(0, at);
            if (blockInput.isEmpty()) {
                throw new InputParseException("Missing a block before '@' in '" + token + "'.");
            }
            // A block matches this entry only if it is one of the parsed blocks and its tint
            // equals the biome.
            terms.add(new MaskIntersection(
                blockMask(blockInput, extent, context),
                new TintedMask(extent, requireBiome(token.substring(at + 1)))
            ));
        }

        // A single entry such as "grass_block@swamp" is returned as is instead of being wrapped in
        // a one-element union.
        return terms.size() == 1 ? terms.get(0) : new MaskUnion(terms);
    }

    private Mask blockMask(String blockInput, Extent extent, ParserContext context) throws InputParseException {
        // The flags are set on a copy so the caller's context keeps its own settings.
        ParserContext matching = new ParserContext(context);
        matching.setRestricted(false);
        matching.setPreferringWildcard(true);

        Set<BaseBlock> blocks = worldEdit.getBlockFactory().parseFromListInput(blockInput, matching);
        // An empty result is turned into a parse error rather than a mask that matches nothing.
        if (blocks.isEmpty()) {
            throw new InputParseException("Unknown block '" + blockInput + "'.");
        }
        return new BlockMask(extent, blocks);
    }

    /**
     * Resolves the biome now, so a misspelled biome fails the parse instead of
     * producing a mask that selects nothing.
     */
    private static Identifier requireBiome(String biomeInput) throws InputParseException {
        // A null result means the name could not be resolved to a single biome.
        Identifier biome = WorldEditBiomes.resolve(biomeInput);
        if (biome == null) {
            throw new InputParseException("Unknown biome '" + biomeInput
                + "'. Use a full id such as minecraft:swamp if the name is shared by more than one mod.");
        }
        return biome;
    }

    @Override
    public Stream<String> getSuggestions(String input) {
        // Uses the last '@', so "stone@swamp,dirt@sw" completes "sw" and keeps "stone@swamp,dirt@"
        // in front of each suggestion.
        int at = input.lastIndexOf('@');
        if (at >= 0) {
            // Completes the biome after the last '@', keeping everything before it.
            String prefix = input.substring(0, at + 1);
            return WorldEditBiomes.suggest(input.substring(at + 1)).map(biome -> prefix + biome);
        }

        String lower = input.toLowerCase(Locale.ROOT);
        // Empty input or a prefix of #tinted such as "#ti" falls through to offering both forms;
        // longer input must start with #tinted to get any suggestion.
        if (!input.isEmpty() && !TINTED.startsWith(lower)) {
            if (!lower.startsWith(TINTED)) {
                return Stream.empty();
            }
            String argument = input.substring(TINTED.length());
            if (argument.isEmpty()) {
                return Stream.of(TINTED, TINTED + "[");
            }
            // Only an open bracket with no closing one gets biome completions, e.g. "#tinted[sw"
            // completes "sw"; "#tinted[swamp]" gets nothing.
            if (!argument.startsWith("[") || argument.endsWith("]")) {
                return Stream.empty();
            }
            return WorldEditBiomes.suggest(argument.substring(1)).map(biome -> "#tinted[" + biome + "]");
        }
        return Stream.of(TINTED, TINTED + "[");
    }

    /**
     * Matches tinted blocks, optionally only those tinted with the given biome.
     * It has no 2-D form, since the tint is read per block.
     */
    private record TintedMask(Extent extent, @Nullable Identifier biome) implements Mask {

        @Override
        public boolean test(BlockVector3 vector) {
            // TintTag reads the tint from the full block; a null result means the block carries no
            // tint.
            Identifier tint = TintTag.read(extent.getFullBlock(vector));
            // Untinted blocks never match, whatever biome the mask was given.
            return tint != null && (biome == null || biome.equals(tint));
        }

        @Override
        public @Nullable Mask2D toMask2D() {
            return null;
        }

        public @Nullable Identifier biome() {
            return biome;
        }
    }
}
