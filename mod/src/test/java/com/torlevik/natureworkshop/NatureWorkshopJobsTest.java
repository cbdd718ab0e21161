/*
 * Drives each Nature Workshop tool through scripted game sessions. Every test gets a Console from
 * fresh, feeds it typed command lines through play or run, and checks two things: the text those
 * commands print, and live objects reached through c.world (level, player, client screen, particle
 * engine). Clicks are given as screen coordinates, so many asserts depend on each screen's exact
 * layout. Worlds from earlier tests can leave state behind: fresh closes a leftover screen, and
 * the trait editor test restores the config option it turns off.
 */
package com.torlevik.natureworkshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.world.entity.Entity;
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
        // Outputs are joined in order, so a contains check on the result passes if any one of the
        // lines printed the text, not just the last.
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(c.run(line));
        return out.toString();
    }

    /** A fresh world; a screen an earlier test left open is closed first. */
    private static Console fresh() {
        // A screen left open would swallow the first clicks and keys of the next test, so it is
        // closed before the Console is handed out.
        Console c = Console.open(Host.start());
        if (c.world.mc.screen != null) c.run("close");
        return c;
    }

    /**
     * Every non-player entity, in the level's iteration order. Tests index into it as if index 0
     * were the first thing spawned, and it also holds dropped item entities, which the rockwork
     * and vet tests count.
     */
    private static List<Entity> mobs(Console c) {
        return c.world.level.getAllEntities().stream().filter(e -> !(e instanceof Player)).toList();
    }

    /**
     * Reading through getOrDefault gives an empty tag when the held item has no custom data, so
     * the getIntOr and getCompoundOrEmpty defaults in the asserts apply instead of a null.
     */
    private static CompoundTag held(Console c) {
        return c.world.player.getMainHandItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    @Test
    void traitEditorFreezesAppliesScaleAndReleases() {
        Console c = fresh();
        // Using the editor on the pig must both open the screen and switch off the pig's AI before
        // any screen input is given.
        String out = play(c, "give natureworkshop:trait_editor", "spawn minecraft:pig 2 64 2", "useentity 0");
        assertTrue(out.contains("TraitEditorScreen"), out);
        Mob pig = (Mob) mobs(c).get(0);
        assertTrue(pig.isNoAi(), "frozen while edited");
        // The readout is not in the first dump, so the loop re-dumps the screen at most 12 times
        // and stops as soon as "1.00x" appears.
        for (int i = 0; i < 12 && !out.contains("1.00x"); i++) out = c.run("screen"); // the editor studies the mob
        assertTrue(out.contains("1.00x"), out);
        assertTrue(play(c, "click 444 110", "screen").contains("2.00x")); // the size slider, at 2x
        out = c.run("click 180 275"); // Apply
        assertTrue(out.contains("Applied"), out);
        // The 2.00x shown on the slider must land on the pig's SCALE attribute as a base value of
        // exactly 2.0 once Apply is clicked.
        assertEquals(2.0, pig.getAttribute(Attributes.SCALE).getBaseValue(), 1e-6);
        assertFalse(pig.isNoAi(), "released once applied");
        // Opening the editor again freezes the pig again, which sets up the check that closing
        // without Apply also releases it.
        c.run("useentity 0");
        assertTrue(pig.isNoAi());
        c.run("close"); // closed without applying
        assertFalse(pig.isNoAi(), "released when the editor closes");
        // the option "Trait Editor for Everyone" off: a survival player who is no operator is refused, creative is not
        play(c, "/deop @s", "config natureworkshop", "click 320 252", "click 320 300");
        // After the option is turned off and the player is deopped, a survival player is refused,
        // and the refusal must not leave the pig frozen.
        assertTrue(c.run("useentity 0").contains("The Trait Editor is for creative mode only"));
        assertFalse(pig.isNoAi(), "not frozen when refused");
        assertTrue(play(c, "/gamemode creative", "useentity 0").contains("TraitEditorScreen"));
        play(c, "close", "config natureworkshop", "click 320 252", "click 320 300"); // the option back on
    }
    @Test
    void mobMuterSilencesOneOrTheSameTypeInRangeAndMarksThem() {
        Console c = fresh();
        play(c, "give natureworkshop:mob_muter", "spawn minecraft:pig 2 64 2", "spawn minecraft:pig 5 64 2",
                "spawn minecraft:pig 40 64 2", "spawn minecraft:cow 3 64 3");
        List<Entity> m = mobs(c);
        // A sneaking use mutes every pig within range of the target: the pigs at x 2 and 5 count
        // as two, while the pig at x 40 and the cow are left alone.
        String out = play(c, "sneak on", "useentity 0", "sneak off");
        assertTrue(out.contains("Muted 2"), out);
        assertEquals(List.of(true, true, false, false), m.stream().map(Entity::isSilent).toList()); // pigs within 16 blocks
        c.run("tick 5"); // held muter: silenced mobs near the player get the muted mark
        // Exactly two MutedParticle instances are expected, one per muted pig; a third would mean
        // an unmuted mob was marked.
        assertEquals(2, c.world.mc.particleEngine.particles().stream()
                .filter(p -> p instanceof com.torlevik.natureworkshop.zoo.client.MutedParticle).count());
        out = c.run("tick 400"); // pigs grunt now and then: only the far, unmuted one is heard
        assertTrue(out.contains("entity.pig.ambient (neutral) at 40.0") && !out.contains("pig.ambient (neutral) at 2.0")
                && !out.contains("pig.ambient (neutral) at 5.0"), out);
        // A use without sneaking toggles only the pig it is aimed at: pig 0 becomes audible again
        // while pig 1 stays silent.
        out = c.run("useentity 0");
        assertTrue(out.contains("Unmuted"), out);
        assertFalse(m.get(0).isSilent());
        assertTrue(m.get(1).isSilent());
        out = c.run("tick 400");
        assertTrue(out.contains("pig.ambient (neutral) at 2.0") && !out.contains("pig.ambient (neutral) at 5.0"), out);
    }

    @Test
    void wavecasterPaintsWaterAndItsScreenSetsTheDepth() {
        Console c = fresh();
        play(c, "give natureworkshop:wavecaster", "setblock 0 63 0 minecraft:water", "setblock 1 63 0 minecraft:water",
                "setblock 5 63 5 minecraft:stone", "look 5 63 5");
        // Aiming at stone must print the refusal rather than open the shaper.
        assertTrue(c.run("use").contains("Aim at water"), "stone is not water");
        String out = play(c, "sneak on", "use", "tick 10");
        assertTrue(out.contains("WaterShaperScreen"), out);
        out = play(c, "click 227 187", "key enter", "sneak off"); // depth 8 pixels, then Done
        // The Done key writes the chosen depth into the held item's Shaper compound; the default
        // of 0 makes a missing value fail the assert.
        assertEquals(8, held(c).getCompoundOrEmpty("Shaper").getIntOr("DepthPx", 0), out);
        out = play(c, "look 0 63 0", "use");
        // Both water blocks set at y 63 are reshaped by one use aimed at the first.
        assertTrue(out.contains("Shaped 2 water blocks"), out);
        // The regex strips the text up to ": " and any trailing " (...)" from the first line of
        // the show output, leaving only the block state string to compare.
        assertEquals("minecraft:water[level=3]", play(c, "show 1 63 0").lines().findFirst().orElse("").replaceAll(".*: | \\(.*", ""));
    }

    @Test
    void trowelTrimsFacesIntoALoweredBlockKeepingTheStateAndTrims() {
        Console c = fresh();
        play(c, "give natureworkshop:trowel", "setblock 0 63 0 minecraft:oak_log[axis=x]");
        // Each use on the up face trims one pixel, so two uses give 16 - 2 = 14; this matches
        // trim(UP) reading 2 below.
        assertTrue(play(c, "use 0 63 0 up", "use 0 63 0 up").contains("Height 14"));
        c.run("use 0 63 0 north");
        var lowered = (com.torlevik.natureworkshop.trowel.LoweredBlockEntity) c.world.level.getBlockEntity(new net.minecraft.core.BlockPos(0, 63, 0));
        assertTrue(c.run("show 0 63 0").contains("natureworkshop:lowered_block"));
        // The lowered block still records the log together with its axis, not just the log block.
        assertEquals("minecraft:oak_log[axis=x]", lowered.original().toString().replace("Block{", "").replace("}", ""));
        assertEquals(List.of(2, 1), List.of(lowered.trim(net.minecraft.core.Direction.UP), lowered.trim(net.minecraft.core.Direction.NORTH)));
    }

    @Test
    void treeBlueprintShowsTheSaplingsTreesAndGrowsTheChosenOneForBoneMeal() {
        Console c = fresh();
        play(c, "give natureworkshop:tree_blueprint", "give minecraft:bone_meal 2", "setblock 0 63 0 minecraft:grass_block",
                "setblock 0 64 0 minecraft:oak_sapling", "setblock 3 64 3 minecraft:stone");
        // Stone must be refused before any screen opens.
        assertTrue(c.run("use 3 64 3").contains("That is not a sapling"), "stone grows no tree");
        String out = play(c, "use 0 64 0", "tick 20", "screen");
        assertTrue(out.contains("TreeBlueprintScreen") && out.contains("\"Oak\""), out);
        play(c, "slot 2", "click 200 198", "click 350 140", "tick 5"); // the blueprint put away, shape 2: the server sends none
        String paper = ((com.torlevik.natureworkshop.tree.client.TreeBlueprintScreen) c.world.mc.screen).debugState();
        // Switching to slot 2 puts the blueprint away, so the screen must report shape 2 as not
        // drawn yet instead of getting an answer from the server.
        assertTrue(paper.endsWith("shape 2 turn 0 (not drawn yet)"), paper);
        c.run("slot 0");
        out = play(c, "click 200 128", "click 250 202", "screen"); // the style list, its second entry
        assertTrue(out.contains("\"Fancy Oak\""), out);
        out = c.run("click 225 237"); // Grow
        assertTrue(out.contains("Grew Fancy Oak"), out);
        // A trunk of oak log from y 64 up to 69, six blocks, shows the Fancy Oak really grew at
        // the sapling.
        for (int y = 64; y < 70; y++) assertTrue(play(c, "show 0 " + y + " 0").contains("minecraft:oak_log"), "trunk at " + y);
        // Slot 1 held the two bone meal given at the start; growing must leave exactly one.
        assertEquals(1, c.world.player.getInventory().getItem(1).getCount(), "one bone meal spent");
    }

    @Test
    void plantClippersStopAndRestartAColumnsGrowth() {
        Console c = fresh();
        play(c, "give natureworkshop:plant_clippers", "setblock 0 64 0 minecraft:sugar_cane", "setblock 0 65 0 minecraft:sugar_cane",
                "setblock 4 64 0 minecraft:sugar_cane", "setblock 4 65 0 minecraft:sugar_cane", "setblock 8 64 8 minecraft:stone");
        assertTrue(c.run("use 8 64 8").contains("Nothing here grows"), "stone does not grow");
        // Clicking the lower cane block clips the whole column; the long tick run below checks
        // that growth really stops.
        assertTrue(c.run("use 0 64 0").contains("The plant stops growing"));
        c.run("tick 40000"); // random ticks: the unclipped cane grows a third block, the clipped one does not
        assertTrue(c.run("show 4 66 0").contains("minecraft:sugar_cane"));
        assertTrue(c.run("show 0 66 0").contains("minecraft:air"));
        assertTrue(c.run("use 0 65 0").contains("The plant grows again"));
        // The column was clipped through y 64 and released through y 65, yet no record stays at y
        // 64, so either block of the column reaches the same entry.
        assertFalse(com.torlevik.natureworkshop.clippers.ClippedPlants.of(c.world.level).has(new net.minecraft.core.BlockPos(0, 64, 0)));
    }
    @Test
    void zooCatalogueTicksMobsAndAsksTheServerForHabitats() {
        Console c = fresh();
        String out = play(c, "give natureworkshop:zoo_catalogue", "spawn minecraft:pig 2 64 2", "useentity 0", "tick 20", "screen");
        assertTrue(out.contains("CatalogueScreen") && out.contains("minecraft  ·  minecraft:pig"), out); // opened at the pig
        c.run("click 157 272"); // the pig's tick box
        // Ticking the pig's box records its id in the held catalogue's Checked list.
        assertEquals("[\"minecraft:pig\"]", held(c).getListOrEmpty("Checked").toString());
        out = play(c, "click 458 72", "click 200 170", "screen"); // the Habitat tab, then Iron Golem
        assertTrue(out.contains("\"Golems\""), out); // the server's answer to want_habitat
        out = play(c, "click 200 40", "type zzz", "screen"); // a search that finds nothing
        // A search that matches nothing must leave no entry printed at x 165 in the dump.
        assertFalse(out.contains("at 165,"), out);
        // a creature spawns naturally on a grassy plain; the catalogue shows the biome it was seen in
        play(c, "close", "fill 32 63 0 47 63 15 minecraft:grass_block", "tick 400");
        // Index 0 is the test's own pig, so index 1 is taken as the naturally spawned creature.
        Entity wild = mobs(c).get(1);
        // The player is moved two blocks beside the wild creature so that useentity 1 reaches it.
        out = play(c, "tp " + wild.getBlockX() + " 64 " + (wild.getBlockZ() + 2), "useentity 1", "tick 20", "click 458 72",
                "scroll 400 250 -20", "screen"); // its Habitat page, scrolled to the end
        // Plains must appear after the Seen heading, not just anywhere in the dump.
        int seen = out.indexOf("\"Seen\"");
        assertTrue(seen > 0 && out.indexOf("\"Plains\"", seen) > 0, out);
    }
    @Test
    void wingClippersSetAFlightCeilingTheMobKeepsUnder() {
        Console c = fresh();
        String out = play(c, "give natureworkshop:wing_clippers", "spawn minecraft:parrot 2 64 2", "useentity 0", "tick 10", "screen");
        assertTrue(out.contains("WingClipperScreen") && out.contains("Flies freely"), out);
        play(c, "click 209 255", "type 70", "click 415 255"); // the Y field, then Done
        Mob bird = (Mob) mobs(c).get(0);
        // The 70 typed into the Y field becomes the parrot's flight ceiling.
        assertEquals(70, com.torlevik.natureworkshop.keeper.Clipping.limit(bird));
        bird.getMoveControl().setWantedPosition(2, 90, 2, 1.0); // it wants to fly up high
        c.run("tick");
        // A wanted height of 90 is pulled down to 69.5, half a block under the ceiling of 70, on
        // the next tick.
        assertEquals(69.5, bird.getMoveControl().getWantedY(), 1e-6);
    }

    @Test
    void netGunNetsTheAimedMobForStringAndHoldsIt() {
        Console c = fresh();
        play(c, "give natureworkshop:bird_perch", "setblock 0 63 8 minecraft:stone", "use 0 63 8 up", // a perch to fly to
                "give natureworkshop:net_gun", "setblock 4 63 4 minecraft:stone", "spawn minecraft:parrot 4 64 4", "look 4 64.5 4");
        // With no string in the inventory the gun fails with the dispenser sound and fires
        // nothing.
        assertTrue(c.run("use").contains("dispenser.fail"), "no string, no shot");
        String out = play(c, "give minecraft:string 3", "use", "tick 10", "release");
        assertTrue(out.contains("crossbow.shoot"), out);
        Entity bird = mobs(c).get(0);
        assertTrue(com.torlevik.natureworkshop.keeper.Netting.netted(bird));
        // Slot 1 held the three string; one shot leaves two.
        assertEquals(2, c.world.player.getInventory().getItem(1).getCount(), "a shot costs one string");
        // After 300 ticks the netted parrot has not moved from its spawn point.
        assertTrue(play(c, "tick 300", "entities").contains("parrot at 4.00 64.00 4.00"), "a netted mob does not move");
        c.run("tick 300");
        // By 600 ticks in all the net has let go.
        assertFalse(com.torlevik.natureworkshop.keeper.Netting.netted(bird));
        // Once free, the parrot flies to the perch placed at the start on the stone at 0 63 8.
        assertTrue(play(c, "tick 300", "entities").contains("parrot at 0.50 64.63 8.50"), "freed, it flies to the perch");
    }
    @Test
    void vetClipboardSwitchesBreedingAndLayingAndTheAnimalsFollow() {
        Console c = fresh();
        play(c, "give natureworkshop:vet_clipboard", "spawn minecraft:cow 2 64 2", "spawn minecraft:cow 3 64 2",
                "spawn minecraft:cow 30 64 2", "spawn minecraft:cow 31 64 2", "spawn minecraft:chicken 4 64 6",
                "spawn minecraft:chicken 40 64 40");
        String out = play(c, "useentity 0", "tick 10", "screen");
        assertTrue(out.contains("BreedingChartScreen") && out.contains("May breed"), out);
        play(c, "click 384 182", "click 388 261"); // the may-breed stamp to No, then File
        play(c, "useentity 4", "tick 10", "click 384 218", "click 388 261"); // the first chicken: may-lay to No
        List<Entity> m = mobs(c);
        assertFalse(com.torlevik.natureworkshop.keeper.Breeding.breeds(m.get(0)));
        assertFalse(com.torlevik.natureworkshop.keeper.Breeding.lays(m.get(4)));
        // Slot 1 holds the wheat, and all four cows are fed: cow 0 may not breed, cow 1 has no
        // partner near it, and cows 2 and 3 at x 30 and 31 are the free pair.
        play(c, "give minecraft:wheat 4", "slot 1", "useentity 0", "useentity 1", "useentity 2", "useentity 3");
        assertFalse(((net.minecraft.world.entity.animal.Animal) m.get(0)).isInLove(), "no love mode for a cow that may not breed");
        c.run("tick 12000");
        List<Entity> now = mobs(c);
        // One baby in total means only cows 2 and 3 bred.
        assertEquals(1, now.stream().filter(e -> e instanceof net.minecraft.world.entity.AgeableMob a && a.isBaby()).count(), "only the free pair bred");
        List<Entity> eggs = now.stream().filter(e -> e instanceof net.minecraft.world.entity.item.ItemEntity).toList();
        // Every egg lies past x 30, so only the chicken at x 40 laid; the list must also not be
        // empty.
        assertTrue(eggs.stream().allMatch(e -> e.getX() > 30) && !eggs.isEmpty(), "only the free chicken laid");
    }
    @Test
    void invisibleFencePaintsAnEnclosureTiesAnimalsAndItsScreenEditsIt() {
        Console c = fresh();
        play(c, "give natureworkshop:invisible_fence", "setblock 0 63 4 minecraft:stone", "setblock 1 63 4 minecraft:stone",
                "setblock 0 63 5 minecraft:stone", "setblock 1 63 5 minecraft:stone", "spawn minecraft:pig 0.5 64 4.5",
                "spawn minecraft:pig 6 64 6");
        // Using the fence on the four stone tops paints one 2 by 2 enclosure.
        play(c, "use 0 63 4 up", "use 1 63 4 up", "use 0 63 5 up", "use 1 63 5 up");
        var pens = com.torlevik.natureworkshop.keeper.Enclosures.get(c.world.level);
        assertEquals(1, pens.all().size());
        assertTrue(c.run("useentity 0").contains("lead.tied"));
        assertTrue(c.run("useentity 1").contains("villager.no"), "a pig outside every pen is not tied");
        // The tied pig carries the id of the one enclosure.
        assertEquals(pens.all().iterator().next().id(), com.torlevik.natureworkshop.keeper.Enclosures.tiedTo(mobs(c).get(0)));
        String out = play(c, "use", "tick 10", "screen");
        // The screen reports the area, its four blocks and the one tied animal.
        assertTrue(out.contains("Area 1") && out.contains("4 Blocks") && out.contains("1 ANIMALS"), out);
        play(c, "tp 300 64 300", "click 455 198"); // Delete, from far away
        assertEquals(1, pens.all().size(), "a pen out of reach is kept");
        // Back in reach, the same Delete click removes the pen.
        play(c, "tp 0 64 0", "close", "use", "tick 10", "click 455 198");
        assertTrue(pens.all().isEmpty());
    }
    @Test
    void rockworkPlacesRocksItsTraySetsTheNextAndSingleRocksTurnLiftAndBreak() {
        Console c = fresh();
        // Two uses on the same stone top stack two rocks into one cell at y 64.
        play(c, "give natureworkshop:rockwork 3", "setblock 0 63 2 minecraft:stone", "use 0 63 2 up", "use 0 63 2 up");
        var cell = (com.torlevik.natureworkshop.rock.RockBlockEntity) c.world.level.getBlockEntity(new net.minecraft.core.BlockPos(0, 64, 2));
        assertEquals(2, cell.rocks().size());
        String out = play(c, "use", "tick 10", "screen");
        assertTrue(out.contains("RockCaseScreen"), out);
        play(c, "click 391 204", "click 423 230", "click 438 259"); // pillar, size 12, Done
        // The tray writes Shape and Size at the top level of the held item's custom data.
        assertEquals(2, held(c).getIntOr("Shape", -1));
        assertEquals(12, held(c).getIntOr("Size", -1));
        c.run("use 0 63 2 up");
        // Only the rock placed after the tray change gets shape 2; the first two keep shape 0.
        assertEquals(List.of(0, 0, 2), cell.rocks().stream().map(r -> r.shape()).toList());
        double yaws = cell.rocks().stream().mapToDouble(r -> r.yaw()).sum();
        play(c, "slot 1", "use 0 64 2 up"); // an empty hand turns the nearest rock by 45 degrees
        assertEquals(yaws + 45, cell.rocks().stream().mapToDouble(r -> r.yaw()).sum(), 1e-3);
        assertTrue(c.run("break 0 64 2").contains("broke"));
        // Breaking the cell removes one rock of the three, leaving two.
        assertEquals(2, cell.rocks().size(), "breaking takes one rock of a pile");
        play(c, "sneak on", "use 0 64 2 up"); // sneaking lifts one out
        assertEquals(1, cell.rocks().size());
        // Two item entities lie around: one from the break and one from the rock lifted out.
        assertEquals(2, mobs(c).stream().filter(e -> e instanceof net.minecraft.world.entity.item.ItemEntity).count());
    }
    @Test
    void soundboardScreenSetsAMobSoundAndPitchThatTheButtonAndRedstonePlay() {
        Console c = fresh();
        play(c, "give natureworkshop:soundboard 2", "setblock 0 63 0 minecraft:stone", "setblock 3 63 0 minecraft:stone",
                "use 0 63 0 up", "use 3 63 0 up", "slot 1");
        // A soundboard with no sound set reports that rather than playing anything.
        assertTrue(c.run("use 3 64 0").contains("The soundboard has no sound yet"));
        // Sneaking opens the board's screen; typing sheep filters the list before the click picks
        // an entry.
        String out = play(c, "sneak on", "use 0 64 0", "tick 30", "type sheep", "screen", "click 200 121", "screen");
        assertTrue(out.contains("SoundboardScreen") && out.contains("\"Ambient\"") && out.contains("\"Shear\""), out);
        out = play(c, "click 400 206", "scroll 183 277 1", "scroll 183 277 1", "scroll 183 277 1", "click 368 277", "close");
        // Close saves the choice: the shear sound is played in the ui category, and the board's
        // label names Sheep and Shear.
        assertTrue(out.contains("sound: minecraft:entity.sheep.shear (ui)") && out.contains("Soundboard: Sheep, Shear"), out);
        var board = (com.torlevik.natureworkshop.zoo.SoundboardBlockEntity) c.world.level.getBlockEntity(new net.minecraft.core.BlockPos(0, 64, 0));
        // Three scroll notches on the pitch control leave the stored pitch at about 1.19.
        assertEquals(1.19f, board.pitch(), 0.01f);
        play(c, "sneak off", "tick 40"); // the button pops back up
        assertTrue(c.run("setblock 1 64 0 minecraft:redstone_block").contains("sound: minecraft:entity.sheep.shear (blocks)"), "a rising redstone signal");
        c.run("setblock 1 64 0 minecraft:air");
        // A press with no sneaking plays the sound in the blocks category.
        assertTrue(c.run("use 0 64 0").contains("sound: minecraft:entity.sheep.shear (blocks)"), "the button");
        c.run("tick 40");
        assertTrue(c.run("setblock 1 64 0 minecraft:redstone_block").contains("sound: minecraft:entity.sheep.shear (blocks)"), "the first pulse after a press");
    }
    @Test
    void perchScreenTicksTheUsualBirdsAndSetsTheStayAndBarkReDressesTheBranch() {
        Console c = fresh(); // who, range, roosting and leaves: NatureWorkshopKeeperJobsTest
        play(c, "give natureworkshop:bird_perch", "setblock 0 63 3 minecraft:stone", "use 0 63 3 up");
        String out = play(c, "slot 1", "use 0 64 3", "tick 10", "screen");
        assertTrue(out.contains("PerchScreen") && out.contains("Stay 1m-3m"), out);
        out = play(c, "click 360 254", "click 360 216", "screen"); // Usual birds (the perching_birds tag), stay from 30s
        assertTrue(out.contains("Stay 30s-3m"), out);
        c.run("click 470 272"); // Done
        var perch = (com.torlevik.natureworkshop.perch.PerchBlockEntity) c.world.level.getBlockEntity(new net.minecraft.core.BlockPos(0, 64, 3));
        // The usual birds option fills the perch's list with parrot then chicken, in that order.
        assertEquals("[minecraft:parrot, minecraft:chicken]", perch.who().toString());
        assertEquals(30, perch.stayMin());
        // Using an oak log on the perch dresses it with that log's bark, which the show output
        // reveals as the Bark tag.
        play(c, "give minecraft:oak_log", "slot 1", "use 0 64 3");
        assertTrue(c.run("show 0 64 3").contains("Bark:{Name:\"minecraft:oak_log\""));
    }
}
