/*
 * Parses block@biome into one block carrying a biome tint tag at blend mode 0. The left side goes
 * to WorldEdit's block factory and the right side to WorldEditBiomes.resolve. The block must then
 * pass Tintability.canTint for the command's actor. Input without '@' yields null, leaving it to
 * other block parsers.
 */
package com.torlevik.biomepalette.compat.worldedit;

import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.internal.registry.InputParser;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.Locale;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * Parses {@code block@<biome>} into a tinted block. Everything on the left of the {@code @}
 * goes through WorldEdit's own block parser.
 */
public class TintedBlockParser extends InputParser<BaseBlock> {

    public TintedBlockParser(final WorldEdit worldEdit) {
        super(worldEdit);
    }

    @Override
    public @Nullable BaseBlock parseFromInput(final String input, final ParserContext context)
            throws InputParseException {
        // The first '@' splits the input, so everything after it, even another '@', is taken as
        // the biome name.
        final var split = input.indexOf('@');
        if (split < 0) {
            return null;
        }
        final var block = input.substring(0, split);
        final var biome = input.substring(split + 1);
        if (block.isEmpty()) {
            throw new InputParseException("Missing a block before '@' in '" + input + "'.");
        }
        if (biome.isEmpty()) {
            throw new InputParseException("Missing a biome after '@' in '" + input + "'. Try grass_block@swamp.");
        }

        // The block is parsed before the biome is resolved, so a bad block reports the block
        // factory's error first.
        final var base = worldEdit.getBlockFactory().parseFromInput(block, context);
        final var id = WorldEditBiomes.resolve(biome);
        if (id == null) {
            throw new InputParseException("Unknown biome '" + biome
                    + "'. Use a full id such as minecraft:swamp if the name is shared by more than one mod.");
        }
        if (!Tintability.canTint(base, Tintability.actorOf(context))) {
            throw new InputParseException(block + " does not change colour with the biome, so it cannot be tinted.");
        }
        return TintTag.attach(base, id);
    }

    @Override
    public Stream<String> getSuggestions(final String input) {
        final var split = input.indexOf('@');
        if (split < 0) {
            // A bare block extends naturally into the compound form.
            return BlockTypes.get(input.toLowerCase(Locale.ROOT)) == null
                    ? Stream.empty() : Stream.of(input + "@");
        }
        // Everything through the '@' is kept as typed: "grass_block@sw" keeps "grass_block@" and
        // appends each matching biome.
        final var block = input.substring(0, split + 1);
        return WorldEditBiomes.suggest(input.substring(split + 1)).map(id -> block + id);
    }
}
