/*
 * Builds WorldEdit patterns that tint blocks with a biome and an optional blend mode, or remove
 * the tint. Parsing resolves the biome, reads the mode through BlendParsers.mode and records the
 * caller's id. The resulting TintPattern checks each block against that id when it is applied, so
 * blocks that cannot take a tint are left as they are. Autocompletion follows the same syntax,
 * offering biomes inside the bracket and mode keywords after the comma.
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

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Parses the `#tint[<biome>]`, `#tint[<biome>,<mode>]` and `#untint` WorldEdit patterns. The actor
 * is captured when the pattern is parsed, and each block's tintability is checked against it.
 */
public class TintPatternParser extends InputParser<Pattern> {
	private static final String TINT = "#tint";
	private static final String UNTINT = "#untint";

	public TintPatternParser(WorldEdit worldEdit) {
		super(worldEdit);
	}

	@Override
	public Pattern parseFromInput(String input, ParserContext context) throws InputParseException {
		String lower = input.toLowerCase(Locale.ROOT);
		if (lower.equals(UNTINT)) {
			// Untint carries no biome, which makes TintPattern strip the tag instead of attaching
			// one.
			return new TintPattern(context.requireExtent(), null, null, 0);
		}
		if (!lower.startsWith(TINT)) {
			return null;
		}
		// Slicing the original input rather than the lowercased copy keeps the biome text as
		// typed. Once the prefix matches, a bad remainder is an error rather than null.
		String bracket = input.substring(TINT.length());
		if (!bracket.startsWith("[") || !bracket.endsWith("]")) {
			throw new InputParseException("Use #tint[<biome>], for example #tint[swamp].");
		}
		String args = bracket.substring(1, bracket.length() - 1);
		// A limit of -1 keeps trailing empty parts, so "#tint[swamp,]" gives two parts and
		// BlendParsers.mode rejects the empty mode.
		String[] parts = args.split(",", -1);
		if (parts.length > 2) {
			throw new InputParseException("Use #tint[biome] or #tint[biome,mode].");
		}
		String biomePart = parts[0];
		// Without a mode, the blend defaults to 0, off.
		int blend = parts.length == 2 ? BlendParsers.mode(parts[1]) : 0;
		Identifier biome = WorldEditBiomes.resolve(biomePart);
		if (biome == null) {
			throw new InputParseException("Unknown biome '" + biomePart + "'. Use a full id such as " +
				"minecraft:swamp if the name is shared by more than one mod.");
		}
		return new TintPattern(context.requireExtent(), biome, Tintability.actorOf(context), blend);
	}

	@Override
	public Stream<String> getSuggestions(String input) {
		if (input.isEmpty()) {
			return Stream.of(TINT + "[", UNTINT);
		}
		String lower = input.toLowerCase(Locale.ROOT);
		if (UNTINT.startsWith(lower)) {
			return Stream.of(UNTINT);
		}
		if (lower.startsWith(TINT)) {
			String bracket = input.substring(TINT.length());
			if (!bracket.startsWith("[")) {
				return bracket.isEmpty() ? Stream.of(TINT + "[") : Stream.empty();
			}
			String rest = bracket.substring(1);
			if (rest.endsWith("]")) {
				return Stream.empty();
			}
			// Past the comma, offer the blend-mode keywords instead of biomes.
			int comma = rest.indexOf(',');
			if (comma >= 0) {
				// For "#tint[swamp,pa" the prefix is "#tint[swamp," and modePart is "pa", giving
				// "#tint[swamp,painted]".
				String prefix = TINT + "[" + rest.substring(0, comma + 1);
				String modePart = rest.substring(comma + 1).toLowerCase(Locale.ROOT);
				return Stream.of("off", "painted", "natural")
					.filter(mode -> mode.startsWith(modePart))
					.map(mode -> prefix + mode + "]");
			}
			return WorldEditBiomes.suggest(rest).map(b -> TINT + "[" + b + "]");
		}
		return TINT.startsWith(lower) ? Stream.of(TINT + "[") : Stream.empty();
	}

	/** Tints tintable blocks with the biome, or strips the tint when the biome is null. */
	private record TintPattern(Extent extent, @Nullable Identifier biome, @Nullable UUID actor, int blend)
		implements Pattern {
		@Override
		public BaseBlock applyBlock(BlockVector3 position) {
			BaseBlock block = extent.getFullBlock(position);
			if (biome == null) {
				return TintTag.strip(block);
			}
			// Blocks that cannot be tinted are returned as read, so a mixed region changes only
			// its tintable blocks.
			return Tintability.canTint(block, actor) ? TintTag.attach(block, biome, blend) : block;
		}
	}
}
