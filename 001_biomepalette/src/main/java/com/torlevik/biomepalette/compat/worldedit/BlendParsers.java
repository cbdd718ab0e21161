/*
 * Lets WorldEdit commands rewrite and filter the blend mode stored alongside a block's tint. Each
 * parser turns its keyword into a mode number through mode and captures the edit's extent when
 * parsing. When WorldEdit later applies the pattern or mask, it reads the full block at each
 * position. Only blocks whose NBT carries a tint are affected: untinted blocks pass through the
 * pattern unchanged and never match the masks.
 */
package com.torlevik.biomepalette.compat.worldedit;

import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.mask.Mask2D;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.internal.registry.InputParser;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BaseBlock;

import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

/**
 * Parsers for the `#blend[<mode>]` pattern and the `#flat`, `#blended` and `#blended[<mode>]`
 * masks. The pattern rewrites the blend mode of blocks that are already tinted and leaves untinted
 * blocks as they are; the masks match tinted blocks by their blend mode.
 */
public final class BlendParsers {
	private BlendParsers() {
	}

	/** Maps a blend mode keyword or one of its synonyms to its number: 0 off, 1 painted, 2 natural. */
	public static int mode(String text) throws InputParseException {
		// Lowercasing first makes the keywords case-insensitive, so "Natural" and "SURROUNDINGS"
		// both give 2. Any other text, including an empty string, throws.
		return switch (text.toLowerCase(Locale.ROOT)) {
			case "off", "flat" -> 0;
			case "painted" -> 1;
			case "natural", "surroundings" -> 2;
			default -> throw new InputParseException("Blend mode must be off, painted, or natural.");
		};
	}

	public static final class Patterns extends InputParser<Pattern> {
		public Patterns(WorldEdit worldEdit) {
			super(worldEdit);
		}

		@Override
		public Pattern parseFromInput(String input, ParserContext context) throws InputParseException {
			String lower = input.toLowerCase(Locale.ROOT);
			// Returning null leaves the input to WorldEdit's other parsers. Bare "#blend" passes
			// this check but fails the next one, so it is reported as an error instead of falling
			// through.
			if (!lower.equals("#blend") && !lower.startsWith("#blend[")) {
				return null;
			}
			if (!lower.startsWith("#blend[") || !lower.endsWith("]")) {
				throw new InputParseException("Use #blend[off], #blend[painted], or #blend[natural].");
			}
			// Removes the prefix and the closing bracket: "#blend[painted]" leaves "painted",
			// which maps to 1.
			final int mode = mode(lower.substring("#blend[".length(), lower.length() - 1));
			final Extent extent = context.requireExtent();
			return new Pattern() {
				@Override
				public BaseBlock applyBlock(BlockVector3 position) {
					BaseBlock block = extent.getFullBlock(position);
					Identifier biome = TintTag.read(block);
					// Reattaches the block's own biome with the new mode; only the mode changes.
					return biome == null ? block : TintTag.attach(block, biome, mode);
				}
			};
		}

		@Override
		public Stream<String> getSuggestions(String input) {
			// Compares against the lowercased input, so empty input offers all three.
			return Stream.of("#blend[off]", "#blend[painted]", "#blend[natural]")
				.filter(s -> s.startsWith(input.toLowerCase(Locale.ROOT)));
		}
	}

	public static final class Masks extends InputParser<Mask> {
		public Masks(WorldEdit worldEdit) {
			super(worldEdit);
		}

		@Override
		public Mask parseFromInput(String input, ParserContext context) throws InputParseException {
			String lower = input.toLowerCase(Locale.ROOT);
			final int mode;
			if (lower.equals("#flat")) {
				mode = 0;
			} else if (lower.equals("#blended")) {
				// Any mode other than off.
				mode = -1;
			} else if (lower.startsWith("#blended[")) {
				if (!lower.endsWith("]")) {
					throw new InputParseException("Use #blended[painted] or #blended[natural].");
				}
				mode = mode(lower.substring("#blended[".length(), lower.length() - 1));
			} else {
				return null;
			}
			final Extent extent = context.requireExtent();
			return new Mask() {
				@Override
				public boolean test(BlockVector3 position) {
					BaseBlock block = extent.getFullBlock(position);
					// Untinted blocks fail every mask here, #flat included.
					if (TintTag.read(block) == null) {
						return false;
					}
					// A mode of -1 marks plain #blended, where a stored mode of 1 or 2 matches.
					// Otherwise the stored mode, clamped to 0..2 by TintTag.blend, must equal the
					// parsed one.
					return mode < 0 ? TintTag.blend(block) > 0 : TintTag.blend(block) == mode;
				}

				@Override
				public Mask2D toMask2D() {
					return null;
				}
			};
		}

		@Override
		public Stream<String> getSuggestions(String input) {
			return Stream.of("#flat", "#blended", "#blended[painted]", "#blended[natural]")
				.filter(s -> s.startsWith(input.toLowerCase(Locale.ROOT)));
		}
	}
}
