/*
 * Turns "<block>@<biome>" into one block carrying a tint tag. WorldEdit's own block factory parses
 * the block part, and the biome is resolved by name. The block must then pass the same tintability
 * check as the #tint pattern before the tag is attached with blend mode 0.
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

import net.minecraft.resources.Identifier;

/**
 * Parses the `<block>@<biome>` pattern, for example `grass_block@swamp`. The input is split at the
 * first `@`.
 */
public class TintedBlockParser extends InputParser<BaseBlock> {
	public TintedBlockParser(WorldEdit worldEdit) {
		super(worldEdit);
	}

	@Override
	public BaseBlock parseFromInput(String input, ParserContext context) throws InputParseException {
		// Splits at the first '@': "grass_block@swamp" gives "grass_block" and "swamp". Without an
		// '@', the input is left to other parsers.
		int split = input.indexOf('@');
		if (split < 0) {
			return null;
		}
		String blockPart = input.substring(0, split);
		String biomePart = input.substring(split + 1);
		if (blockPart.isEmpty()) {
			throw new InputParseException("Missing a block before '@' in '" + input + "'.");
		}
		if (biomePart.isEmpty()) {
			throw new InputParseException("Missing a biome after '@' in '" + input + "'. " +
				"Try grass_block@swamp.");
		}

		BaseBlock block = worldEdit.getBlockFactory().parseFromInput(blockPart, context);
		Identifier biome = WorldEditBiomes.resolve(biomePart);
		if (biome == null) {
			throw new InputParseException("Unknown biome '" + biomePart + "'. Use a full id such as " +
				"minecraft:swamp if the name is shared by more than one mod.");
		}
		// This check runs after both parts resolve, so an unknown block or biome is reported
		// first.
		if (!Tintability.canTint(block, Tintability.actorOf(context))) {
			throw new InputParseException(blockPart + " does not change colour with the biome, " +
				"so it cannot be tinted.");
		}
		return TintTag.attach(block, biome);
	}

	@Override
	public Stream<String> getSuggestions(String input) {
		int split = input.indexOf('@');
		if (split < 0) {
			// Offer the '@' only once the input names a known block type.
			return BlockTypes.get(input.toLowerCase(Locale.ROOT)) == null
				? Stream.empty()
				: Stream.of(input + "@");
		}
		// Keeps everything up to and including the '@' and appends each biome suggestion, so
		// "grass_block@sw" completes to "grass_block@" followed by each match.
		String blockPart = input.substring(0, split + 1);
		return WorldEditBiomes.suggest(input.substring(split + 1)).map(b -> blockPart + b);
	}
}
