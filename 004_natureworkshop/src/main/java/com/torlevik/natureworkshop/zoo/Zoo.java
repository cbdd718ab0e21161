/*
 * Sets up the workshop's particle, catalogue item, soundboard block, block item and block entity
 * type through four deferred registers, and gathers what the zoo catalogue shows about a mob type.
 * sample builds a temporary mob and hands it to look, which cuts its saved tag down to appearance,
 * while data and setData move such tags on and off item stacks. habitats joins biome spawn
 * settings, ModSpawnRules, structure spawn overrides, a fixed note table and Sightings into one
 * ordered list of labelled strings.
 */
package com.torlevik.natureworkshop.zoo;

import com.torlevik.terrariums.platform.DeferredRegister;
import com.torlevik.terrariums.platform.RegistryObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1959;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2396;
import net.minecraft.class_2400;
import net.minecraft.class_2487;
import net.minecraft.class_2498;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3619;
import net.minecraft.class_3620;
import net.minecraft.class_3730;
import net.minecraft.class_4970;
import net.minecraft.class_5483;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class Zoo {

    private Zoo() {
    }

    public static final DeferredRegister<class_2396<?>> PARTICLES =
            DeferredRegister.create(class_7924.field_41210, "natureworkshop");
    public static final RegistryObject<class_2400> MUTED =
            PARTICLES.register("muted", () -> FabricParticleTypes.simple(true));

    public static final DeferredRegister<class_2248> BLOCKS =
            DeferredRegister.create(class_7924.field_41254, "natureworkshop");
    public static final DeferredRegister<class_1792> ITEMS =
            DeferredRegister.create(class_7924.field_41197, "natureworkshop");
    public static final DeferredRegister<class_2591<?>> BLOCK_ENTITIES =
            DeferredRegister.create(class_7924.field_41255, "natureworkshop");

    public static final RegistryObject<CatalogueItem> CATALOGUE =
            ITEMS.register("zoo_catalogue", () -> new CatalogueItem(new class_1792.class_1793().method_7889(1)));

    public static final RegistryObject<SoundboardBlock> SOUNDBOARD =
            BLOCKS.register("soundboard", () -> new SoundboardBlock(class_4970.class_2251
                    .method_9637().method_31710(class_3620.field_16005).method_9634().method_9632(0.5F)
                    .method_9626(class_2498.field_11533).method_50012(class_3619.field_15971)));
    /**
     * SOUNDBOARD_ITEM and SOUNDBOARD_ENTITY build their values from SOUNDBOARD.get(), and
     * SoundboardBlockEntity's constructor reads SOUNDBOARD_ENTITY.get(), so these entries depend
     * on one another in that order.
     */
    public static final RegistryObject<class_1747> SOUNDBOARD_ITEM =
            ITEMS.register("soundboard", () -> new class_1747(SOUNDBOARD.get(), new class_1792.class_1793()));
    public static final RegistryObject<class_2591<SoundboardBlockEntity>> SOUNDBOARD_ENTITY =
            BLOCK_ENTITIES.register("soundboard", () -> class_2591.class_2592
                    .method_20528(SoundboardBlockEntity::new, SOUNDBOARD.get()).method_11034(null));

    /**
     * Calls register(null) on each register, BLOCKS ahead of ITEMS and BLOCK_ENTITIES, whose
     * suppliers refer to the soundboard block.
     */
    public static void init() {
        PARTICLES.register(null);
        BLOCKS.register(null);
        ITEMS.register(null);
        BLOCK_ENTITIES.register(null);
    }

    // MARK: Samples

    /** Set while {@link #sample} finalizes the spawn of its throwaway mob. */
    static boolean sampling;

    /**
     * Creates a throwaway living mob of the type at the position, just for its saved state, and
     * returns its {@link #look} tag. It is never added to the world. Null if the type will not
     * make a living entity.
     */
    @Nullable
    public static class_2487 sample(class_3218 level, class_1299<?> type, class_2338 at) {
        class_1297 made;
        // Creating the entity may throw for some types; any RuntimeException gives a null sample
        // instead of failing the caller, and so does a result that is not a class_1309.
        try {
            made = type.method_5883(level);
        } catch (RuntimeException broken) {
            return null;
        }
        if (!(made instanceof class_1309 living)) {
            return null;
        }
        // Places the mob at the block's horizontal centre on its bottom face, with both rotations
        // zero; for (10, 64, -3) it stands at (10.5, 64, -2.5).
        made.method_5808(at.method_10263() + 0.5, at.method_10264(), at.method_10260() + 0.5, 0.0f, 0.0f);
        if (made instanceof class_1308 mob) {
            // sampling is set only around method_5943 and cleared in finally, so it is false again
            // even when the setup throws.
            sampling = true;
            try {
                mob.method_5943(level, level.method_8404(at), class_3730.field_16465, null, null);
            } catch (RuntimeException ignored) {
                // A failed spawn setup still leaves a usable sample.
            } finally {
                sampling = false;
            }
            // Drop any vehicle or passengers the spawn setup created.
            if (mob.method_5854() != null) {
                mob.method_5854().method_31472();
            }
            mob.method_5685().forEach(class_1297::method_31472);
        }
        // living is the same object as made, read after the spawn setup so whatever method_5943
        // put on it is part of the sample.
        class_2487 look = look(living);
        // Only the saved state was wanted.
        made.method_31472();
        return look;
    }

    // Position, motion, inventories, AI memory, trades, effects, attributes, status and
    // ownership: everything that is not part of how the mob looks.
    private static final String[] DROP = {"Pos", "Motion", "Rotation", "Passengers", "Leash", "Brain",
            "Inventory", "Items", "Offers", "Gossips", "ActiveEffects", "active_effects",
            "Attributes", "attributes", "FallDistance", "Fire", "Air", "OnGround", "PortalCooldown",
            "HurtTime", "HurtByTimestamp", "DeathTime", "AbsorptionAmount", "Health", "SleepingX",
            "SleepingY", "SleepingZ", "HomePos", "Owner", "LoveCause", "InLove", "Age"};

    /** A mob scrubbed back to what you would see standing in front of it. */
    public static class_2487 look(class_1309 entity) {
        // method_5647 fills a new tag with the entity's saved state, then each DROP key is
        // removed, including both spellings listed for effects and attributes.
        class_2487 tag = entity.method_5647(new class_2487());
        for (String key : DROP) {
            tag.method_10551(key);
        }
        // id is written last, so it holds the type's registry id whatever the saved state
        // contained, and the tag always names its mob type.
        tag.method_10582("id", class_1299.method_5890(entity.method_5864()).toString());
        return tag;
    }

    public static class_2487 data(class_1799 stack) {
        // Never null: a stack without a tag gives a new empty tag, and otherwise the result of
        // method_10553 on its tag.
        return stack.method_7969() == null ? new class_2487() : stack.method_7969().method_10553();
    }

    public static void setData(class_1799 stack, class_2487 tag) {
        // When method_33133 is true for the tag, null is stored on the stack in place of the tag.
        stack.method_7980(tag.method_33133() ? null : tag);
    }

    // MARK: Habitats

    /**
     * Every biome a species can spawn in, then the structures whose spawns include it, then a
     * special note and the biomes where it has been seen spawning.
     */
    public static List<String> habitats(MinecraftServer server, class_1299<?> type) {
        // Biomes come first, from each registry entry whose spawn settings list this exact type in
        // any category.
        List<String> out = new ArrayList<>();
        class_2378<class_1959> biomes = server.method_30611().method_30530(class_7924.field_41236);
        for (var entry : biomes.method_29722()) {
            if (spawns(entry.getValue().method_30966(), type)) {
                out.add(entry.getKey().method_29177().toString());
            }
        }
        // Add the biomes from data-driven spawn files, skipping any already listed.
        for (String b : ModSpawnRules.biomes(server, type)) {
            // out.contains stops a biome found by both sources from appearing twice, and the sort
            // after it puts both sources into a single id order.
            if (!out.contains(b)) out.add(b);
        }
        Collections.sort(out);
        // Then the structures whose spawn overrides include it.
        List<String> structures = new ArrayList<>();
        class_2378<class_3195> all = server.method_30611().method_30530(class_7924.field_41246);
        // A structure is listed once even if several of its overrides include the type, since the
        // loop breaks on the first override that does; structure entries are sorted apart so they
        // all follow the biomes.
        for (var entry : all.method_29722()) {
            for (var override : entry.getValue().method_41615().values()) {
                boolean found = false;
                for (class_5483.class_1964 data : override.comp_515().method_34994()) {
                    found |= data.field_9389 == type;
                }
                if (found) {
                    structures.add("structure:" + entry.getKey().method_29177());
                    break;
                }
            }
        }
        Collections.sort(structures);
        out.addAll(structures);
        // Then a fixed note for mobs that are obtained some other way.
        String id = class_7923.field_41177.method_10221(type).toString();
        String special = SPECIAL.get(id);
        // SPECIAL is consulted first, and only types with no entry there are tried as revived,
        // which gives "fossils"; "minecraft:bee" yields "special:nests" whatever revived would
        // return.
        if (special == null && revived(class_7923.field_41177.method_10221(type))) {
            special = "fossils";
        }
        if (special != null) {
            out.add("special:" + special);
        }
        // And where it has actually been seen spawning.
        for (String b : Sightings.get(server).of(id)) {
            out.add("seen:" + b);
        }
        return out;
    }

    // Mobs that come from somewhere the spawn tables do not show, keyed by entity id.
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
            Map.entry("spawn:booby", "islands"));

    /**
     * Tests every category in class_1311.values(), compares types by identity, and stops at the
     * first match; if no category lists the type, the result is false.
     */
    private static boolean spawns(class_5483 settings, class_1299<?> type) {
        for (class_1311 category : class_1311.values()) {
            for (class_5483.class_1964 data : settings.method_31004(category).method_34994()) {
                if (data.field_9389 == type) {
                    return true;
                }
            }
        }
        return false;
    }

    // Whether the mob's namespace has an item it is revived from: a skull, an egg or DNA.
    private static boolean revived(class_2960 id) {
        // Checks four item ids in the mob's own namespace: for "foo:rex" these are
        // foo:bone_skull_rex, foo:egg_item_rex, foo:rex_dna and foo:rex_skull, and the first one
        // present in the registry makes the result true.
        for (String item : new String[] {"bone_skull_" + id.method_12832(), "egg_item_" + id.method_12832(),
                id.method_12832() + "_dna", id.method_12832() + "_skull"}) {
            if (class_7923.field_41178.method_10250(class_2960.method_43902(id.method_12836(), item))) {
                return true;
            }
        }
        return false;
    }

}
