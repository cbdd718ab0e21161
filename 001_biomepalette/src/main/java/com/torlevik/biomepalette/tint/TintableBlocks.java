package com.torlevik.biomepalette.tint;

import com.torlevik.biomepalette.BPConfig;
import com.torlevik.biomepalette.BiomePalette;
import com.torlevik.biomepalette.registry.BPBlocks;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Decides which blocks can be tinted. Two sources, merged:
 *
 * <ul>
 * <li>anything in the {@code #biomepalette:tintable} block tag;</li>
 * <li>with auto-detect enabled in the config, the block ids the player's
 * client reported.</li>
 * </ul>
 *
 * The tinting table itself, blacklisted blocks and (unless the config allows
 * them) block-entity blocks are never accepted.
 */
public final class TintableBlocks {

	public static final TagKey<Block> TINTABLE = TagKey.create(
		Registries.BLOCK, BiomePalette.id("tintable")
	);

	public static final TagKey<Block> INHERITS_TINT = TagKey.create(
		Registries.BLOCK, BiomePalette.id("inherits_tint")
	);

	private static final Map<UUID, Set<Identifier>> REPORTED = new ConcurrentHashMap<>();

	private TintableBlocks() {}

	public static void setReported(UUID player, Set<Identifier> ids) {
		// Set.copyOf makes an immutable snapshot, so later edits to the caller's set have no
		// effect, and null elements throw.
		REPORTED.put(player, Set.copyOf(ids));
	}

	public static void clearReported(UUID player) {
		REPORTED.remove(player);
	}

	public static Set<Identifier> reportedFor(@Nullable UUID player) {
		if (player == null) return Collections.emptySet();
		// A null player or one that never reported gets an empty set, which leaves only the tag.
		return REPORTED.getOrDefault(player, Collections.emptySet());
	}

	public static boolean canTint(BlockState state, @Nullable UUID player) {
		Block block = state.getBlock();
		// Exclusions come before the tag check, so a blacklisted or block-entity block is rejected
		// even when tagged.
		if (block == BPBlocks.TINTING_TABLE.get()) return false;

		Identifier id = BuiltInRegistries.BLOCK.getKey(block);
		// Entries are matched against the id's string form, such as "minecraft:stone".
		if (BPConfig.CONFIG.blacklist.get().contains(id.toString())) return false;

		// Blocks with block entities are only tintable when the config allows it.
		if (block instanceof EntityBlock
				&& !BPConfig.CONFIG.allowBlockEntities.get()) return false;

		if (state.is(TINTABLE)) return true;
		// Reported ids count only while auto-detect is enabled.
		return BPConfig.CONFIG.autoDetectTintedBlocks.get() && reportedFor(player).contains(id);
	}
}
