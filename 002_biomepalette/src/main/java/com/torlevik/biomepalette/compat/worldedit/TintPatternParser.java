/*
 * Parses #tint[biome] and #tint[biome,mode] into a pattern that tags tintable blocks with a biome
 * and blend mode, and #untint into one that removes the tag. The biome and mode are resolved once
 * at parse time through WorldEditBiomes and BlendParsers.mode. The TintPattern record then reads
 * each block from the context's extent and passes it to TintTag. Suggestions follow the same shape
 * step by step: prefix, bracket, biome, then mode after a comma.
 */
package com.torlevik.biomepalette.compat.worldedit;

import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.internal.registry.InputParser;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BaseBlock;

import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * The {@code #tint[biome]} and {@code #untint} patterns.
 */
public class TintPatternParser extends InputParser<Pattern> {

    private static final String TINT = "#tint";
    private static final String UNTINT = "#untint";

    public TintPatternParser(final WorldEdit worldEdit) {
        super(worldEdit);
    }

    @Override
    public @Nullable Pattern parseFromInput(final String rawInput, final ParserContext context)
            throws InputParseException {
        // Only the prefix checks use this lowercased copy. The biome text is later sliced from
        // rawInput, and WorldEditBiomes.resolve trims and lowercases it itself.
        final var input = rawInput.toLowerCase(Locale.ROOT);
        if (input.equals(UNTINT)) {
            // Untinting needs no biome and skips the tintability check, so no actor is passed.
            return new TintPattern(context.requireExtent(), null, null, 0);
        }
        if (!input.startsWith(TINT)) {
            return null;
        }

        final var arguments = rawInput.substring(TINT.length());
        if (!arguments.startsWith("[") || !arguments.endsWith("]")) {
            throw new InputParseException("Use #tint[<biome>], for example #tint[swamp].");
        }
        // The -1 limit keeps empty trailing pieces, so "#tint[swamp,]" yields "swamp" and an empty
        // mode that BlendParsers.mode rejects. "#tint[swamp,painted]" gives blend 1, and with no
        // comma the blend is 0.
        final var parts = arguments.substring(1, arguments.length() - 1).split(",", -1);
        if (parts.length > 2) {
            throw new InputParseException("Use #tint[biome] or #tint[biome,mode].");
        }
        final var biome = parts[0];
        final var blend = parts.length == 2 ? BlendParsers.mode(parts[1]) : 0;

        // resolve also returns null when no server registry is available, so that case reports an
        // unknown biome as well.
        final var id = WorldEditBiomes.resolve(biome);
        if (id == null) {
            throw new InputParseException("Unknown biome '" + biome
                    + "'. Use a full id such as minecraft:swamp if the name is shared by more than one mod.");
        }

        // The actor is captured here so that each block's tintability is judged for whoever issued
        // the command.
        return new TintPattern(context.requireExtent(), id, Tintability.actorOf(context), blend);
    }

    @Override
    public Stream<String> getSuggestions(final String rawInput) {
        if (rawInput.isEmpty()) {
            return Stream.of(TINT + "[", UNTINT);
        }
        // Check the shape before slicing: suggestions are asked for any partial input.
        final var input = rawInput.toLowerCase(Locale.ROOT);
        // The #untint prefix is tested first, so input that could still become #untint is
        // completed to that alone.
        if (UNTINT.startsWith(input)) {
            return Stream.of(UNTINT);
        }
        if (!input.startsWith(TINT)) {
            return TINT.startsWith(input) ? Stream.of(TINT + "[") : Stream.empty();
        }

        final var arguments = rawInput.substring(TINT.length());
        if (!arguments.startsWith("[")) {
            // Exactly "#tint" is completed to "#tint[". Other text after the prefix, such as
            // "#tints", gets no completion.
            return arguments.isEmpty() ? Stream.of(TINT + "[") : Stream.empty();
        }
        final var rest = arguments.substring(1);
        if (rest.endsWith("]")) {
            return Stream.empty();
        }

        final var comma = rest.indexOf(',');
        if (comma >= 0) {
            // After a comma only the mode is completed: "#tint[swamp,pa" keeps "#tint[swamp," and
            // offers "#tint[swamp,painted]".
            final var prefix = TINT + "[" + rest.substring(0, comma + 1);
            final var mode = rest.substring(comma + 1).toLowerCase(Locale.ROOT);
            return Stream.of("off", "painted", "natural")
                    .filter(candidate -> candidate.startsWith(mode))
                    .map(candidate -> prefix + candidate + "]");
        }
        // Without a comma the whole rest is a partial biome, and each completion is closed with
        // "]".
        return WorldEditBiomes.suggest(rest).map(id -> TINT + "[" + id + "]");
    }

    /**
     * Applied like any other pattern. The biome is stored as a tag on the block; the block's type
     * is unchanged. Blocks that cannot be tinted for the actor pass through unchanged, and a null
     * biome strips the tag instead.
     */
    private record TintPattern(Extent extent, @Nullable net.minecraft.class_2960 biome, @Nullable UUID actor,
            int blend) implements Pattern {

        @Override
        public BaseBlock applyBlock(final BlockVector3 position) {
            final var current = extent.getFullBlock(position);
            // A null biome comes only from #untint, and it strips the tag without any tintability
            // check.
            if (biome == null) {
                return TintTag.strip(current);
            }
            if (!Tintability.canTint(current, actor)) {
                return current;
            }
            // attach overwrites any earlier tint and blend on the block and keeps its other NBT.
            return TintTag.attach(current, biome, blend);
        }
    }
}
