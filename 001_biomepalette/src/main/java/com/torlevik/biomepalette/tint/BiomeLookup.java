package com.torlevik.biomepalette.tint;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves a biome {@link Identifier} to a {@link Holder} through the given
 * registry access, looking it up by {@link ResourceKey} in the biome registry.
 */
public final class BiomeLookup {

	private BiomeLookup() {}

	/** Returns the holder for {@code id}, or {@code null} if the biome registry or the biome is missing. */
	@Nullable
	public static Holder<Biome> resolve(RegistryAccess access, Identifier id) {
		// Both lookups give null instead of throwing, so an id that is not registered here
		// resolves to nothing and callers must handle a null holder.
		Registry<Biome> registry = access.lookup(Registries.BIOME).orElse(null);
		if (registry == null) return null;
		return registry.get(ResourceKey.create(Registries.BIOME, id)).orElse(null);
	}
}
