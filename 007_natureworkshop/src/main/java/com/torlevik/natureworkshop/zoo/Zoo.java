/*
 * Registers the zoo's particle type, catalogue item, soundboard block, its block item and its
 * block entity type through deferred registers, which init attaches to the mod event bus. sample
 * builds a throwaway living mob, runs spawn finalization on it and returns a tag that look has
 * stripped of per-individual state, so the tag describes how the species looks. habitats lists
 * where a species comes from: biome ids from spawn tables and ModSpawnRules, structure spawn
 * overrides, one named special source, and Sightings records. data and setData read and write an
 * item stack's custom data tag.
 */
package com.torlevik.natureworkshop.zoo;

import com.torlevik.terrariums.block.entity.LegacyTags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.random.Weighted;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSpawnOverride;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/**
 * Registrations and helpers for the zoo: the catalogue, the soundboard,
 * sampling a mob's tag and looking up where a species lives.
 */
public final class Zoo {
    private Zoo() {}

    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "natureworkshop");
    /**
     * The particle is registered under "muted", and the holder resolves only after init attaches
     * PARTICLES.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> MUTED =
            PARTICLES.register("muted", () -> new SimpleParticleType(true));
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.BLOCK, "natureworkshop");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "natureworkshop");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "natureworkshop");
    /**
     * Each item and block here takes its id from the registry key handed to its supplier, and a
     * stack of catalogues holds one item.
     */
    public static final DeferredHolder<Item, CatalogueItem> CATALOGUE =
            ITEMS.register("zoo_catalogue", key -> new CatalogueItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, key)).stacksTo(1)));
    /**
     * The block has no collision and a break strength of 0.5, and PushReaction.DESTROY makes a
     * piston break it instead of moving it.
     */
    public static final DeferredHolder<Block, SoundboardBlock> SOUNDBOARD =
            BLOCKS.register("soundboard", key -> new SoundboardBlock(BlockBehaviour.Properties.of()
                    .setId(ResourceKey.create(Registries.BLOCK, key))
                    .mapColor(MapColor.METAL).noCollision().strength(0.5f)
                    .sound(SoundType.METAL).pushReaction(PushReaction.DESTROY)));
    /**
     * The supplier calls SOUNDBOARD.get(), which works because blocks are registered before items.
     */
    public static final DeferredHolder<Item, BlockItem> SOUNDBOARD_ITEM =
            ITEMS.register("soundboard", key -> new BlockItem(SOUNDBOARD.get(), new Item.Properties()
                    .setId(ResourceKey.create(Registries.ITEM, key)).useBlockDescriptionPrefix()));

    /**
     * The type is valid only for the soundboard block and builds its entities through
     * SoundboardBlockEntity's constructor.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SoundboardBlockEntity>> SOUNDBOARD_ENTITY =
            BLOCK_ENTITIES.register("soundboard", () -> new BlockEntityType<>(SoundboardBlockEntity::new, SOUNDBOARD.get()));

    /**
     * Must be called with the mod event bus before registration; until then every DeferredHolder
     * here is unbound and get() fails.
     */
    public static void init(IEventBus bus) {
        PARTICLES.register(bus);
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
    }

    /**
     * Set while {@link #sample} finalizes a mob, so that spawn listeners can
     * tell a sample apart from a real spawn.
     */
    static boolean sampling;

    /**
     * Builds a mob of the given type at a position, finalizes it, takes its
     * {@link #look} tag and discards it.
     *
     * @return its tag, or null when the type cannot be built or is not living
     */
    @Nullable
    public static CompoundTag sample(ServerLevel level, EntityType<?> type, BlockPos at) {
        Entity made;
        try {
            made = LegacyTags.create(type, level, EntitySpawnReason.SPAWN_ITEM_USE);
        } catch (RuntimeException broken) {
            return null; // this entity type cannot be built here
        }
        // Entities that are not living, such as boats or dropped items, cannot be sampled and give
        // null.
        if (!(made instanceof LivingEntity living)) return null;
        // Centred on the block horizontally at its floor height with zero yaw and pitch, so a
        // sample at (3, 70, -8) stands at (3.5, 70, -7.5).
        made.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        if (made instanceof Mob mob) {
            // The flag covers only finalization, and the finally block clears it even when
            // finalization throws.
            sampling = true;
            try {
                // Finalization runs with no group data, as on a real spawn. Its reason,
                // SPAWN_ITEM_USE, is one that Sightings.onSpawn ignores, so samples never count as
                // sightings.
                EventHooks.finalizeMobSpawn(
                        mob, level, level.getCurrentDifficultyAt(at),
                        EntitySpawnReason.SPAWN_ITEM_USE, null);
            } catch (RuntimeException broken) {
                // A failed finalize still leaves a usable sample.
            } finally {
                sampling = false;
            }
            // A finalizer may have added a vehicle or riders; they are not
            // the sampled mob.
            if (mob.getVehicle() != null) mob.getVehicle().discard();
            mob.getPassengers().forEach(Entity::discard);
        }
        // The tag is taken before discard, so it reflects the finalized mob.
        CompoundTag tag = look(living);
        made.discard();
        return tag;
    }

    /**
     * Per-individual state removed from a sampled tag: position, motion,
     * health, effects, memory, inventory, ownership and the like.
     */
    private static final String[] DROP = {
            "Pos", "Motion", "Rotation", "Passengers", "Leash", "Brain",
            "Inventory", "Items", "Offers", "Gossips",
            "ActiveEffects", "active_effects", "Attributes", "attributes",
            "FallDistance", "Fire", "Air", "OnGround", "PortalCooldown",
            "HurtTime", "HurtByTimestamp", "DeathTime", "AbsorptionAmount",
            "Health", "SleepingX", "SleepingY", "SleepingZ", "HomePos",
            "Owner", "LoveCause", "InLove", "Age",
    };

    /**
     * remove skips any DROP key a given mob lacks. "id" is written last, so the tag always names
     * the type (for example "minecraft:cow") whatever saveEntity stored there.
     */
    public static CompoundTag look(LivingEntity mob) {
        CompoundTag tag = LegacyTags.saveEntity(mob);
        for (String key : DROP) tag.remove(key);
        tag.putString("id", EntityType.getKey(mob.getType()).toString());
        return tag;
    }

    public static CompoundTag data(ItemStack stack) {
        // copyTag returns a copy, so changes to the returned tag reach the stack only through
        // setData. A stack with no custom data gives an empty tag.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    public static void setData(ItemStack stack, CompoundTag tag) {
        // Replaces the stack's custom data with the given tag.
        CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
    }

    /**
     * Biome ids this species spawns in, sorted, then sorted
     * {@code structure:} entries, an optional {@code special:} entry and
     * {@code seen:} entries.
     */
    public static List<String> habitats(MinecraftServer server, EntityType<?> type) {
        // found holds plain biome ids first; every entry added after the sort carries a prefix.
        List<String> found = new ArrayList<>();
        Registry<Biome> biomes = server.registryAccess().lookupOrThrow(Registries.BIOME);
        for (Map.Entry<ResourceKey<Biome>, Biome> entry : biomes.entrySet()) {
            // spawns checks every mob category, so any spawn table entry for the type counts.
            if (spawns(entry.getValue().getMobSettings(), type))
                found.add(entry.getKey().identifier().toString());
        }
        // Add the biomes the mob's own mod lists for it.
        for (String biome : ModSpawnRules.biomes(server, type)) {
            // The contains check stops a biome that both sources list from appearing twice.
            if (!found.contains(biome)) found.add(biome);
        }
        // Sorting by the full id string orders by namespace, then path, so "minecraft:desert"
        // comes before "minecraft:plains", which comes before "othermod:bog".
        Collections.sort(found);
        List<String> raw = new ArrayList<>();
        Registry<Structure> structures = server.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        for (Map.Entry<ResourceKey<Structure>, Structure> entry : structures.entrySet()) {
            // The label lets one matching override end the search for the whole structure, so each
            // structure appears at most once even when several categories' overrides list the
            // type.
            spawning:
            for (StructureSpawnOverride override : entry.getValue().spawnOverrides().values()) {
                boolean hit = false;
                // Every weighted spawner entry of the override is scanned, and one matching type
                // is enough.
                for (Weighted<MobSpawnSettings.SpawnerData> pick : override.spawns().unwrap())
                    hit |= pick.value().type() == type;
                if (hit) {
                    raw.add("structure:" + entry.getKey().identifier());
                    break spawning;
                }
            }
        }
        // Structure entries are sorted on their own and appended after all biomes, so the two
        // groups never interleave.
        Collections.sort(raw);
        found.addAll(raw);
        // Species that come from events, items or other mobs rather than
        // spawn tables get a named source.
        String of = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
        String tagged = SPECIAL.get(of);
        // The fossil check runs only for types with no SPECIAL entry, so a mapped name always
        // wins.
        if (tagged == null && revived(BuiltInRegistries.ENTITY_TYPE.getKey(type)))
            tagged = "fossils"; // revived from fossil items
        // At most one special entry is added, and it follows the structures.
        if (tagged != null) found.add("special:" + tagged);
        // Then the biomes this world has actually seen it spawn in.
        for (String biome : Sightings.get(server).of(of)) found.add("seen:" + biome);
        // Seen entries keep the order Sightings recorded and may repeat biomes already listed
        // without a prefix. For a cow the list might run "minecraft:plains", and so on, then
        // "seen:minecraft:plains".
        return found;
    }

    /** Named sources for species that do not come from the spawn tables. */
    private static final Map<String, String> SPECIAL = Map.ofEntries(
            Map.entry("minecraft:pillager", "patrols"),
            Map.entry("minecraft:phantom", "phantoms"),
            Map.entry("minecraft:wandering_trader", "trader"),
            Map.entry("minecraft:trader_llama", "trader"),
            Map.entry("minecraft:cat", "villages"),
            Map.entry("minecraft:iron_golem", "golems"),
            Map.entry("minecraft:villager", "villages"),
            Map.entry("minecraft:skeleton_horse", "thunder"),
            Map.entry("minecraft:elder_guardian", "monument"),
            Map.entry("minecraft:ender_dragon", "end"),
            Map.entry("minecraft:wither", "summoned"),
            Map.entry("minecraft:snow_golem", "summoned"),
            Map.entry("minecraft:warden", "shrieker"),
            Map.entry("minecraft:allay", "cages"),
            Map.entry("minecraft:zombie_villager", "villages"),
            Map.entry("minecraft:vindicator", "mansion"),
            Map.entry("minecraft:evoker", "mansion"),
            Map.entry("minecraft:shulker", "end_city"),
            Map.entry("minecraft:piglin_brute", "bastion"),
            Map.entry("minecraft:sniffer", "eggs"),
            Map.entry("minecraft:bee", "nests"),
            Map.entry("minecraft:endermite", "pearls"),
            Map.entry("minecraft:mule", "mule"),
            Map.entry("minecraft:ravager", "raids"),
            Map.entry("minecraft:silverfish", "infested"),
            Map.entry("minecraft:tadpole", "frogspawn"),
            Map.entry("minecraft:vex", "evokers"),
            Map.entry("minecraft:zoglin", "zoglin"),
            Map.entry("minecraft:zombie_horse", "commands"),
            Map.entry("minecraft:giant", "commands"),
            Map.entry("minecraft:creaking", "creaking"),
            Map.entry("minecraft:happy_ghast", "dried_ghast"),
            Map.entry("mocreatures:liger", "crossbred"),
            Map.entry("mocreatures:leoger", "crossbred"),
            Map.entry("mocreatures:liard", "crossbred"),
            Map.entry("mocreatures:lither", "crossbred"),
            Map.entry("mocreatures:panthard", "crossbred"),
            Map.entry("mocreatures:panthger", "crossbred"),
            Map.entry("mocreatures:manticorepet", "hatched"),
            Map.entry("mocreatures:petscorpion", "hatched"),
            Map.entry("alexsmobs:leafcutter_ant", "anthill"),
            Map.entry("alexsmobs:void_worm", "summoned"),
            Map.entry("spawn:dodo", "islands"),
            Map.entry("spawn:iguana", "islands"),
            Map.entry("spawn:marine_iguana", "islands"),
            Map.entry("spawn:booby", "islands")
    );

    /**
     * Whether the mob's namespace registers a skull, egg or DNA item named
     * after it, as fossil-revival mods do.
     */
    private static boolean revived(Identifier mob) {
        // For "mymod:raptor" this checks mymod:bone_skull_raptor, mymod:egg_item_raptor,
        // mymod:raptor_dna and mymod:raptor_skull; any one registered item is enough.
        for (String item : new String[]{"bone_skull_" + mob.getPath(),
                "egg_item_" + mob.getPath(), mob.getPath() + "_dna", mob.getPath() + "_skull"}) {
            if (BuiltInRegistries.ITEM.containsKey(
                    Identifier.tryBuild(mob.getNamespace(), item))) return true;
        }
        return false;
    }

    /**
     * Returns true at the first matching entry in any category; neither the category nor the
     * weight matters.
     */
    private static boolean spawns(MobSpawnSettings settings, EntityType<?> type) {
        for (MobCategory category : MobCategory.values()) {
            for (Weighted<MobSpawnSettings.SpawnerData> entry : settings.getMobs(category).unwrap()) {
                if (entry.value().type() == type) return true;
            }
        }
        return false;
    }
}
