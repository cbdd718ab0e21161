/*
 * Mod entry point: the constructor attaches the item and tab registers to the mod event bus, calls
 * each subsystem's init with that bus, then adds "terrariums:" aliases to every listed register.
 * It also hands LoweredBlock::asOriginal to BlockStandIn, passes Netting::free and
 * TraitEditorServer::thaw to StoredMob.beforeSave, registers the common config and, only on a
 * client, sets up the config screen. id builds identifiers in this mod's namespace.
 */
package com.torlevik.natureworkshop;

import com.torlevik.biomepalette.api.BlockStandIn;
import com.torlevik.natureworkshop.client.NatureWorkshopClient;
import com.torlevik.natureworkshop.registry.NWItems;
import com.torlevik.natureworkshop.registry.NWTab;
import com.torlevik.terrariums.compat.StoredMob;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(NatureWorkshop.MODID)
public class NatureWorkshop {

	public static final String MODID = "natureworkshop";

	@SuppressWarnings({"unchecked", "rawtypes"})
	public NatureWorkshop(IEventBus bus, ModContainer container) {
		NWItems.ITEMS.register(bus);
		NWTab.TABS.register(bus);
		com.torlevik.natureworkshop.zoo.Zoo.init(bus);
		com.torlevik.natureworkshop.trowel.Trowel.init(bus);
		com.torlevik.natureworkshop.perch.Perches.init(bus);
		com.torlevik.natureworkshop.keeper.Keepers.init(bus);
		com.torlevik.natureworkshop.rock.Rocks.init(bus);
		com.torlevik.natureworkshop.net.NWNetwork.init(bus);

		// Ids saved under the old "terrariums:" namespace are aliased to
		// their current ids, so older worlds still find these entries.
		for (var register : List.of(
				NWItems.ITEMS,
				com.torlevik.natureworkshop.zoo.Zoo.PARTICLES,
				com.torlevik.natureworkshop.zoo.Zoo.BLOCKS,
				com.torlevik.natureworkshop.zoo.Zoo.ITEMS,
				com.torlevik.natureworkshop.zoo.Zoo.BLOCK_ENTITIES,
				com.torlevik.natureworkshop.trowel.Trowel.BLOCKS,
				com.torlevik.natureworkshop.trowel.Trowel.ITEMS,
				com.torlevik.natureworkshop.trowel.Trowel.BLOCK_ENTITIES,
				com.torlevik.natureworkshop.perch.Perches.BLOCKS,
				com.torlevik.natureworkshop.perch.Perches.ITEMS,
				com.torlevik.natureworkshop.perch.Perches.BLOCK_ENTITIES,
				com.torlevik.natureworkshop.keeper.Keepers.BLOCKS,
				com.torlevik.natureworkshop.keeper.Keepers.ITEMS,
				com.torlevik.natureworkshop.keeper.Keepers.BLOCK_ENTITIES,
				com.torlevik.natureworkshop.rock.Rocks.BLOCKS,
				com.torlevik.natureworkshop.rock.Rocks.ITEMS,
				com.torlevik.natureworkshop.rock.Rocks.BLOCK_ENTITIES)) {
			// This runs after every init call because getEntries only sees entries already added
			// to a register, so an entry added after this loop would get no alias.
			oldNames(register);
		}

		BlockStandIn.register(com.torlevik.natureworkshop.trowel.LoweredBlock::asOriginal);
		StoredMob.beforeSave(com.torlevik.natureworkshop.keeper.Netting::free);
		StoredMob.beforeSave(com.torlevik.natureworkshop.traiteditor.TraitEditorServer::thaw);
		container.registerConfig(ModConfig.Type.COMMON, NatureWorkshopConfig.SPEC);
		// The dist check keeps NatureWorkshopClient.config, which reaches client screen classes,
		// from running on a dedicated server.
		if (FMLEnvironment.getDist().isClient()) {
			NatureWorkshopClient.config(container);
		}
	}

	/**
	 * Each entry keeps its path and only the namespace changes: an entry with id ns:some_path gets
	 * the alias terrariums:some_path pointing back at it.
	 */
	private static <T> void oldNames(DeferredRegister<T> register) {
		for (var entry : register.getEntries()) {
			register.addAlias(Identifier.fromNamespaceAndPath("terrariums", entry.getId().getPath()), entry.getId());
		}
	}

	/**
	 * For example, id("zoo") returns natureworkshop:zoo.
	 */
	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(MODID, path);
	}
}
