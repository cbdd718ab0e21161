package com.torlevik.natureworkshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;
import standin.Console;
import standin.Host;

/** Nature Workshop's jobs, played from the start by typed actions. */
class NatureWorkshopJobsTest {

    /** Plays the lines in order; returns everything they printed. */
    private static String play(Console c, String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(c.run(line));
        return out.toString();
    }

    private static List<Entity> mobs(Console c) {
        return c.world.level.getAllEntities().stream().filter(e -> !(e instanceof Player)).toList();
    }

    private static CompoundTag held(Console c) {
        return c.world.player.getMainHandItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    @Test
    void traitEditorFreezesAppliesScaleAndReleases() {
        Console c = Console.open(Host.start());
        String out = play(c, "give natureworkshop:trait_editor", "spawn minecraft:pig 2 64 2", "useentity 0");
        assertTrue(out.contains("TraitEditorScreen"), out);
        Mob pig = (Mob) mobs(c).get(0);
        assertTrue(pig.isNoAi(), "frozen while edited");
        for (int i = 0; i < 12 && !out.contains("1.00x"); i++) out = c.run("screen"); // the editor studies the mob
        assertTrue(out.contains("1.00x"), out);
        assertTrue(play(c, "click 444 110", "screen").contains("2.00x")); // the size slider, at 2x
        out = c.run("click 180 275"); // Apply
        assertTrue(out.contains("Applied"), out);
        assertEquals(2.0, pig.getAttribute(Attributes.SCALE).getBaseValue(), 1e-6);
        assertFalse(pig.isNoAi(), "released when the editor closes");
    }
    @Test
    void mobMuterSilencesOneOrTheSameTypeInRangeAndMarksThem() {
        Console c = Console.open(Host.start());
        play(c, "give natureworkshop:mob_muter", "spawn minecraft:pig 2 64 2", "spawn minecraft:pig 5 64 2",
                "spawn minecraft:pig 40 64 2", "spawn minecraft:cow 3 64 3");
        List<Entity> m = mobs(c);
        String out = play(c, "sneak on", "useentity 0", "sneak off");
        assertTrue(out.contains("Muted 2"), out);
        assertEquals(List.of(true, true, false, false), m.stream().map(Entity::isSilent).toList()); // pigs within 16 blocks
        c.run("tick 5"); // held muter: silenced mobs near the player get the muted mark
        assertEquals(2, c.world.mc.particleEngine.particles().stream()
                .filter(p -> p instanceof com.torlevik.natureworkshop.zoo.client.MutedParticle).count());
        out = c.run("useentity 0");
        assertTrue(out.contains("Unmuted"), out);
        assertFalse(m.get(0).isSilent());
        assertTrue(m.get(1).isSilent());
    }

    @Test
    void wavecasterPaintsWaterAndItsScreenSetsTheDepth() {
        Console c = Console.open(Host.start());
        play(c, "give natureworkshop:wavecaster", "setblock 0 63 0 minecraft:water", "setblock 1 63 0 minecraft:water",
                "setblock 5 63 5 minecraft:stone", "look 5 63 5");
        assertTrue(c.run("use").contains("Aim at water"), "stone is not water");
        String out = play(c, "sneak on", "use", "tick 10");
        assertTrue(out.contains("WaterShaperScreen"), out);
        out = play(c, "click 227 187", "key enter", "sneak off"); // depth 8 pixels, then Done
        assertEquals(8, held(c).getCompoundOrEmpty("Shaper").getIntOr("DepthPx", 0), out);
        out = play(c, "look 0 63 0", "use");
        assertTrue(out.contains("Shaped 2 water blocks"), out);
        assertEquals("minecraft:water[level=3]", play(c, "show 1 63 0").lines().findFirst().orElse("").replaceAll(".*: | \\(.*", ""));
    }

    @Test
    void trowelLowersABlockKeepingItsStateAndTrims() {
        Console c = Console.open(Host.start());
        play(c, "give natureworkshop:trowel", "setblock 0 63 0 minecraft:stone");
        String out = play(c, "use 0 63 0 up", "show 0 63 0");
        assertTrue(out.contains("natureworkshop:lowered_block"), out);
        assertTrue(out.contains("Original:{Name:\"minecraft:stone\"}") && out.contains("Trims:[0b,1b"), out);
    }
    @Test
    void treeBlueprintShowsTheSaplingsTreesAndGrowsTheChosenOneForBoneMeal() {
        Console c = Console.open(Host.start());
        play(c, "give natureworkshop:tree_blueprint", "give minecraft:bone_meal 2", "setblock 0 63 0 minecraft:grass_block",
                "setblock 0 64 0 minecraft:oak_sapling", "setblock 3 64 3 minecraft:stone");
        assertTrue(c.run("use 3 64 3").contains("That is not a sapling"), "stone grows no tree");
        String out = play(c, "use 0 64 0", "tick 20", "screen");
        assertTrue(out.contains("TreeBlueprintScreen") && out.contains("\"Oak\""), out);
        out = play(c, "click 200 128", "click 250 202", "screen"); // the style list, its second entry
        assertTrue(out.contains("\"Fancy Oak\""), out);
        out = c.run("click 225 237"); // Grow
        assertTrue(out.contains("Grew Fancy Oak"), out);
        for (int y = 64; y < 70; y++) assertTrue(play(c, "show 0 " + y + " 0").contains("minecraft:oak_log"), "trunk at " + y);
        assertEquals(1, c.world.player.getInventory().getItem(1).getCount(), "one bone meal spent");
    }

    @Test
    void plantClippersStopAndRestartAColumnsGrowth() {
        Console c = Console.open(Host.start());
        play(c, "give natureworkshop:plant_clippers", "setblock 0 64 0 minecraft:sugar_cane", "setblock 0 65 0 minecraft:sugar_cane",
                "setblock 4 64 0 minecraft:sugar_cane", "setblock 4 65 0 minecraft:sugar_cane", "setblock 8 64 8 minecraft:stone");
        assertTrue(c.run("use 8 64 8").contains("Nothing here grows"), "stone does not grow");
        assertTrue(c.run("use 0 64 0").contains("The plant stops growing"));
        c.run("tick 40000"); // random ticks: the unclipped cane grows a third block, the clipped one does not
        assertTrue(c.run("show 4 66 0").contains("minecraft:sugar_cane"));
        assertTrue(c.run("show 0 66 0").contains("minecraft:air"));
        assertTrue(c.run("use 0 65 0").contains("The plant grows again"));
        assertFalse(com.torlevik.natureworkshop.clippers.ClippedPlants.of(c.world.level).has(new net.minecraft.core.BlockPos(0, 64, 0)));
    }
    @Test
    void zooCatalogueTicksMobsAndAsksTheServerForHabitats() {
        Console c = Console.open(Host.start());
        String out = play(c, "give natureworkshop:zoo_catalogue", "spawn minecraft:pig 2 64 2", "useentity 0", "tick 20", "screen");
        assertTrue(out.contains("CatalogueScreen") && out.contains("minecraft  ·  minecraft:pig"), out); // opened at the pig
        c.run("click 157 272"); // the pig's tick box
        assertEquals("[\"minecraft:pig\"]", held(c).getListOrEmpty("Checked").toString());
        out = play(c, "click 458 72", "click 200 170", "screen"); // the Habitat tab, then Iron Golem
        assertTrue(out.contains("\"Golems\""), out); // the server's answer to want_habitat
        out = play(c, "click 200 40", "type zzz", "screen"); // a search that finds nothing
        assertFalse(out.contains("at 165,"), out);
    }
}
