/*
 * Records, per entity type id, the biome ids where that type has spawned naturally, by chunk
 * generation, in a structure or by a patrol. onSpawn filters each finalized spawn by reason, reads
 * the biome at its position and queues a task. That task fetches the one instance kept with the
 * overworld, adds the biome and marks it dirty. load and save map between the in-memory sets and a
 * compound tag holding one string list per entity id, and of reads one species' set.
 */
package com.torlevik.natureworkshop.zoo;

import com.torlevik.terrariums.world.LegacySavedData;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

/**
 * The biomes each species has been seen spawning in on this server.
 *
 * <p>Natural, chunk-generation, structure and patrol spawns are recorded per
 * entity type id as they are finalized, and kept in the overworld's saved
 * data.
 */
@EventBusSubscriber(modid = "natureworkshop")
public class Sightings extends SavedData {

    private static final String NAME = "terrariums_sightings";

    /** Most biomes kept per species. */
    private static final int MOST = 48;

    /**
     * Keys are entity type ids such as "minecraft:cow". The LinkedHashSet values keep biomes in
     * first-seen order, which save and load preserve.
     */
    private final Map<String, Set<String>> seen = new HashMap<>();

    private static final SavedDataType<Sightings> TYPE = LegacySavedData.type(
            "sightings",
            Sightings::new, Sightings::load,
            (data, registries) -> data.save(new CompoundTag(), registries));

    /**
     * Kept on the overworld, so spawns in every dimension feed one record per server.
     */
    public static Sightings get(MinecraftServer server) {
        return LegacySavedData.get(server.overworld(), TYPE, NAME, Sightings::load);
    }

    public static Sightings load(CompoundTag tag, HolderLookup.Provider registries) {
        Sightings result = new Sightings();
        for (String entity : tag.keySet()) {
            ListTag list = tag.getListOrEmpty(entity);
            Set<String> biomes = new LinkedHashSet<>();
            for (int i = 0; i < list.size(); i++) biomes.add(list.getStringOr(i, ""));
            result.seen.put(entity, biomes);
        }
        return result;
    }

    public CompoundTag save(CompoundTag result, HolderLookup.Provider registries) {
        for (Map.Entry<String, Set<String>> entry : seen.entrySet()) {
            ListTag list = new ListTag();
            for (String biome : entry.getValue()) list.add(StringTag.valueOf(biome));
            result.put(entry.getKey(), list);
        }
        return result;
    }

    /**
     * Returns the stored set itself, or an immutable empty set for a species never recorded.
     */
    public Set<String> of(String entity) {
        return seen.getOrDefault(entity, Set.of());
    }

    @SubscribeEvent
    public static void onSpawn(FinalizeSpawnEvent event) {
        // Samples built by Zoo.sample use SPAWN_ITEM_USE, so this check drops them too.
        EntitySpawnReason how = event.getSpawnType();
        // Eggs, caging and commands are not where a species lives.
        if (how != EntitySpawnReason.NATURAL
                && how != EntitySpawnReason.CHUNK_GENERATION
                && how != EntitySpawnReason.STRUCTURE
                && how != EntitySpawnReason.PATROL) return;

        ServerLevel level = event.getLevel().getLevel();
        String entity = BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType()).toString();
        // BlockPos.containing floors each coordinate, so a spawn at (10.7, 64.0, -3.2) reads the
        // biome at (10, 64, -4).
        event.getLevel().getBiome(BlockPos.containing(event.getX(), event.getY(), event.getZ())).unwrapKey()
                .ifPresent(key -> {
                    String biome = key.identifier().toString();
                    // The map change runs later as a server task, on the server thread.
                    level.getServer().execute(() -> {
                        Sightings sightings = get(level.getServer());
                        Set<String> biomes = sightings.seen.computeIfAbsent(entity, k -> new LinkedHashSet<>());
                        // At 48 biomes a species takes no more. setDirty runs only when a new
                        // biome is actually added, so repeat spawns trigger no save.
                        if (biomes.size() < MOST && biomes.add(biome)) sightings.setDirty();
                    });
                });
    }
}
