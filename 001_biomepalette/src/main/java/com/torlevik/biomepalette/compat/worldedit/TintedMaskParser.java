package com.torlevik.biomepalette.compat.worldedit;

import com.google.common.base.CharMatcher;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Parses tint-aware masks. `#tinted` matches any tinted block; `#tinted[<biome>]` matches one
 * biome. A comma-separated block list may pair blocks with a biome as `<block>@<biome>`, which
 * matches that block only when it is tinted with that biome.
 */
public class TintedMaskParser extends InputParser<Mask> {
	private static final String TINTED = "#tinted";

	public TintedMaskParser(WorldEdit worldEdit) {
		super(worldEdit);
	}

	@Override
	public @Nullable Mask parseFromInput(String input, ParserContext context) throws InputParseException {
		// Any input starting with "#tinted" is claimed, so "#tintedx" errors in parseAnyTinted
		// instead of falling through to other parsers.
		if (input.toLowerCase(Locale.ROOT).startsWith(TINTED)) {
			return parseAnyTinted(input.substring(TINTED.length()), context);
		}
		// Only a list containing an '@' pairs a block with a biome.
		return input.indexOf('@') < 0 ? null : parseBlockList(input, context);
	}

	/** Parses the part after `#tinted`: nothing for any biome, or a bracketed biome. */
	private Mask parseAnyTinted(String argument, ParserContext context) throws InputParseException {
		if (argument.isEmpty()) {
			// A null biome matches a tint of any biome.
			return new TintedMask(context.requireExtent(), null);
		}
		if (argument.startsWith("[") && argument.endsWith("]")) {
			// The biome text comes from the original input, keeping its case.
			return new TintedMask(context.requireExtent(), requireBiome(argument.substring(1, argument.length() - 1)));
		}
		throw new InputParseException("Use #tinted or #tinted[<biome>].");
	}

	/**
	 * Parses a comma-separated block list, optionally pairing each block with a biome. Commas
	 * inside brackets do not split, and the `@` is sought per token.
	 */
	private Mask parseBlockList(String input, ParserContext context) throws InputParseException {
		Extent extent = context.requireExtent();
		List<Mask> terms = new ArrayList<>();
		// Splitting outside brackets keeps state lists such as "stone[a=b,c=d]" whole.
		for (String token : StringUtil.splitOutsideBrackets(input, CharMatcher.is(','))) {
			int split = token.indexOf('@');
			// A token without an '@' is a plain block term, so "stone,grass_block@swamp" matches
			// any stone or swamp-tinted grass block.
			if (split < 0) {
				terms.add(blockMask(token, extent, context));
				continue;
			}
			String blockPart = token.substring(0, split);
			if (blockPart.isEmpty()) {
				throw new InputParseException("Missing a block before '@' in '" + token + "'.");
			}
			// Both must hold: the block matches and it is tinted with that biome.
			terms.add(new MaskIntersection(List.of(
				blockMask(blockPart, extent, context),
				new TintedMask(extent, requireBiome(token.substring(split + 1)))
			)));
		}
		// A single term is returned bare rather than wrapped in a one-element union.
		return terms.size() == 1 ? terms.get(0) : new MaskUnion(terms);
	}

	/** Parses one block term through the block factory into a block mask. */
	private Mask blockMask(String blockInput, Extent extent, ParserContext context) throws InputParseException {
		// Parse unrestricted, with unspecified states matching any value.
		ParserContext matching = new ParserContext(context);
		matching.setRestricted(false);
		matching.setPreferringWildcard(true);
		Set<BaseBlock> blocks = worldEdit.getBlockFactory().parseFromListInput(blockInput, matching);
		// An empty set would give a mask that never matches, so it is rejected.
		if (blocks.isEmpty()) {
			throw new InputParseException("Unknown block '" + blockInput + "'.");
		}
		return new BlockMask(extent, blocks);
	}

	private static Identifier requireBiome(String biomeInput) throws InputParseException {
		Identifier biome = WorldEditBiomes.resolve(biomeInput);
		if (biome == null) {
			throw new InputParseException("Unknown biome '" + biomeInput + "'. Use a full id such as " +
				"minecraft:swamp if the name is shared by more than one mod.");
		}
		return biome;
	}

	@Override
	public Stream<String> getSuggestions(String input) {
		// The last '@' is used so that in a list only the final term gets biome suggestions. For
		// example, "stone@swamp,dirt@pl" keeps "stone@swamp,dirt@" and completes "pl".
		int split = input.lastIndexOf('@');
		if (split >= 0) {
			String blockPart = input.substring(0, split + 1);
			return WorldEditBiomes.suggest(input.substring(split + 1)).map(b -> blockPart + b);
		}
		String lower = input.toLowerCase(Locale.ROOT);
		// Empty input or a partial keyword such as "#tin" offers both forms.
		if (input.isEmpty() || TINTED.startsWith(lower)) {
			return Stream.of(TINTED, TINTED + "[");
		}
		if (!lower.startsWith(TINTED)) {
			return Stream.empty();
		}
		String bracket = input.substring(TINTED.length());
		if (bracket.isEmpty()) {
			// Exactly "#tinted" offers both the bare mask and the bracket form.
			return Stream.of(TINTED, TINTED + "[");
		}
		// Anything other than an open bracket, or a bracket already closed, gets no suggestions.
		if (!bracket.startsWith("[") || bracket.endsWith("]")) {
			return Stream.empty();
		}
		return WorldEditBiomes.suggest(bracket.substring(1)).map(b -> TINTED + "[" + b + "]");
	}

	/** Matches tinted blocks, limited to one biome unless the biome is null. */
	private record TintedMask(Extent extent, @Nullable Identifier biome) implements Mask {
		@Override
		public boolean test(BlockVector3 vector) {
			Identifier tint = TintTag.read(extent.getFullBlock(vector));
			// Untagged blocks never match, and a null biome accepts any tint.
			return tint != null && (biome == null || biome.equals(tint));
		}

		@Override
		public @Nullable Mask2D toMask2D() {
			// The test needs the full block at a 3D position, so no 2D form is offered.
			return null;
		}
	}
}
