/*
 * Drives Nature Workshop's keeper items through a Console opened on a fresh Host, where each typed
 * line performs one game action and returns what it printed. The tests then check the state those
 * actions left behind: whether a mob's AI is switched off, its breeding flag, the held item's
 * custom data, a perch block's saved data, and where spawned mobs ended up.
 */
package com.torlevik.natureworkshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.torlevik.natureworkshop.keeper.Breeding;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import org.junit.jupiter.api.Test;
import standin.Console;
import standin.Host;

/** Nature Workshop's keeper jobs, played from the start by typed actions. */
class NatureWorkshopKeeperJobsTest {

    private static String play(Console c, String... lines) {
        StringBuilder out = new StringBuilder();
        // Output is appended in command order, so one assertion can search everything a sequence
        // printed.
        for (String line : lines) out.append(c.run(line));
        return out.toString();
    }

    private static List<Entity> mobs(Console c) {
        // The player is filtered out so that index 0 is the first spawned mob; the tests rely on
        // the entity list following spawn order.
        return c.world.level.getAllEntities().stream().filter(e -> !(e instanceof Player)).toList();
    }

    private static CompoundTag held(Console c) {
        // An item with no custom data yields an empty tag, so getIntOr returns its default instead
        // of failing.
        return c.world.player.getMainHandItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    @Test
    void keeperScreensHoldTheAnimalWhileOpenAndEditsNeedItWithinReach() {
        Console c = Console.open(Host.start());
        String out = play(c, "give natureworkshop:vet_clipboard", "give natureworkshop:invisible_fence",
                "spawn minecraft:pig 2 64 2", "useentity 0");
        assertTrue(out.contains("BreedingChartScreen"), out); // keeper_open
        Mob pig = (Mob) mobs(c).get(0);
        assertTrue(pig.isNoAi(), "held while its chart is open");
        c.run("close"); // keeper_edit "release"
        assertFalse(pig.isNoAi());
        // After the teleport, the pig at 2 64 2 is about 40 blocks away (28 along each of x and z)
        // when the No click is filed.
        play(c, "useentity 0", "click 384 182", "tp 30 64 30", "click 388 261"); // "May breed" to No, filed from afar
        assertTrue(Breeding.breeds(pig), "an edit for an animal out of reach is dropped");
        out = play(c, "tp 0 64 0", "slot 1", "use");
        assertTrue(out.contains("FenceScreen"), out);
        play(c, "click 483 103", "close"); // the widest brush: the fence screen's settings edit
        // The default of 0 means a Brush value that was never written cannot pass as 2.
        assertEquals(2, held(c).getIntOr("Brush", 0));
    }

    @Test
    void perchScreenSetsWhoAndRangeBirdsAndBatsRoostAndLeavesDressABranch() {
        Console c = Console.open(Host.start());
        play(c, "give natureworkshop:bird_perch", "give natureworkshop:bat_crevice", "give minecraft:oak_leaves",
                "setblock 2 63 2 minecraft:stone", "setblock 5 66 5 minecraft:stone", "use 2 63 2 up", "slot 1", "use 5 66 5 down");
        String out = play(c, "slot 0", "use 2 64 2");
        assertTrue(out.contains("PerchScreen"), out);
        play(c, "click 200 187", "click 369 190", "click 468 272"); // tick Bee, range 8, Done
        // The perch's Who list keeps its parrot entry and gains bee.
        assertTrue(c.run("show 2 64 2").contains("Who:[\"minecraft:parrot\",\"minecraft:bee\"],Range:8"));
        play(c, "spawn minecraft:bee 6 66 6", "spawn minecraft:bee 30 64 30", "spawn minecraft:bat 6 64 6",
                "spawn minecraft:bat 4 63 4", "spawn minecraft:bat 6 64 3", "tick 1000");
        List<Entity> m = mobs(c);
        // The expected point is the centre of the perch block in x and z, with a 0.05 tolerance.
        assertEquals(0.0, m.get(0).position().distanceTo(new net.minecraft.world.phys.Vec3(2.5, 64.625, 2.5)), 0.05, "the bee sits on the perch");
        // This bee starts at 30 64 30, well past range 8 from the perch at 2 64 2.
        assertEquals(30.0, m.get(1).getX(), 1e-6, "out of range: stays put");
        // The crevice was placed on the underside of the stone at 5 66 5, so the bat hangs from 5
        // 65 5.
        assertTrue(m.stream().anyMatch(e -> e instanceof Bat bat && bat.isResting()
                && bat.blockPosition().equals(new net.minecraft.core.BlockPos(5, 65, 5))), "a bat hangs in the crevice");
        // Slot 2 holds the oak leaves, the third item given.
        play(c, "slot 2", "use 2 64 2");
        assertTrue(c.run("show 2 64 2").contains("Leaves:{Name:\"minecraft:oak_leaves\""));
    }
}
