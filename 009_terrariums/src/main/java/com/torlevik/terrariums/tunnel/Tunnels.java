/*
 * Builds one arch block and its block item for every glass name in ModBlocks.PANEL_GLASS, and
 * records both in insertion-ordered maps under a shared id. Dome blocks and items follow the same
 * path, but only when DOMES_ON is true. The static block runs when the class is initialised, which
 * happens before the body of init, so the maps are filled by the time init attaches both deferred
 * registers to the mod event bus. panelOf maps a placed arch or dome back to the glass pane named
 * by that block's glass field.
 */
package com.torlevik.terrariums.tunnel;

import com.torlevik.terrariums.registry.ModBlocks;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registry for the tunnel blocks built from glass panes.
 */
public final class Tunnels {

	/**
	 * Entries in these registers resolve through get() only after init has attached them to the
	 * bus and block and item registration has run.
	 */
	public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "terrariums");
	public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "terrariums");

	/** Arch id → arch block, one per glass pane. */
	public static final Map<String, DeferredHolder<Block, GlassArchBlock>> ARCHES = new LinkedHashMap<>();
	/** Arch id → its arch's BlockItem. */
	public static final Map<String, DeferredHolder<Item, BlockItem>> ARCH_ITEMS = new LinkedHashMap<>();

	/** Dome blocks; only registered when {@link #DOMES_ON} is set. */
	public static final Map<String, DeferredHolder<Block, GlassDomeBlock>> DOMES = new LinkedHashMap<>();
	/**
	 * Keyed by the same dome id as DOMES.
	 */
	public static final Map<String, DeferredHolder<Item, BlockItem>> DOME_ITEMS = new LinkedHashMap<>();

	/**
	 * Whether dome blocks and items are registered. While off, {@link #DOMES} and
	 * {@link #DOME_ITEMS} stay empty.
	 */
	public static final boolean DOMES_ON = false;

	private Tunnels() {}

	/**
	 * The glass pane block this arch or dome is made from, or null for any other block.
	 */
	public static Block panelOf(Block piece) {
		// Arches and domes both carry their glass name; any other block yields null, and so does a
		// null argument.
		String glass = piece instanceof GlassArchBlock arch ? arch.glass : piece instanceof GlassDomeBlock dome ? dome.glass : null;
		return glass == null ? null : ModBlocks.GLASS_PANELS.get(glass).get();
	}

	static {
		for (String g : ModBlocks.PANEL_GLASS) {
			// Every occurrence of "_panel" is replaced, so "a_panel" becomes "a_arch".
			String archId = g.replace("_panel", "_arch");
			// The factory runs later, at registration. It passes g as the arch's glass name, which
			// panelOf and TunnelClient read back. The shell never occludes and is forced solid,
			// yet blocks spawns, redstone, view and suffocation.
			DeferredHolder<Block, GlassArchBlock> blk = BLOCKS.register(archId,
					k -> new GlassArchBlock(BlockBehaviour.Properties.of()
							.setId(ResourceKey.create(Registries.BLOCK, k))
							.strength(0.3f).sound(SoundType.GLASS).noOcclusion().forceSolidOn()
							.isValidSpawn((s, l, p, t) -> false).isRedstoneConductor((s, l, p) -> false)
							.isViewBlocking((s, l, p) -> false).isSuffocating((s, l, p) -> false), g));
			ARCHES.put(archId, blk);
			// The item factory calls blk.get(), which resolves because block registration precedes
			// item registration; block and item share one id.
			ARCH_ITEMS.put(archId, ITEMS.register(archId, k -> new BlockItem(blk.get(), itemProps(k))));
			// With DOMES_ON false, no dome ids are registered and both dome maps stay empty.
			if (DOMES_ON) {
				String domeId = g.replace("_panel", "_dome");
				DeferredHolder<Block, GlassDomeBlock> dom = BLOCKS.register(domeId,
						k -> new GlassDomeBlock(BlockBehaviour.Properties.of()
								.setId(ResourceKey.create(Registries.BLOCK, k))
								.strength(0.3f).sound(SoundType.GLASS).noOcclusion().forceSolidOn()
								.isValidSpawn((s, l, p, t) -> false).isRedstoneConductor((s, l, p) -> false)
								.isViewBlocking((s, l, p) -> false).isSuffocating((s, l, p) -> false), g));
				DOMES.put(domeId, dom);
				DOME_ITEMS.put(domeId, ITEMS.register(domeId, k -> new BlockItem(dom.get(), itemProps(k))));
			}
		}
	}

	private static Item.Properties itemProps(Identifier key) {
		// useBlockDescriptionPrefix gives the item the block's description key.
		return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, key)).useBlockDescriptionPrefix();
	}

	public static void init(IEventBus bus) {
		// Both registers must be attached for any holder in the maps to resolve.
		BLOCKS.register(bus);
		ITEMS.register(bus);
	}
}
