package com.torlevik.terrariums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;
import com.torlevik.terrariums.client.render.GhostLevel;
import com.torlevik.terrariums.habitat.HabitatManager;
import com.torlevik.terrariums.world.ShapedWater;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;
import standin.Console;
import standin.Host;

/** Terrariums played from the start: handlers, config, saved data, and Biome Palette's paint in a tank. */
class TerrariumsHandlerJobsTest {

    /**
     * Runs each typed line in order and joins every output into one searchable string.
     */
    private static String play(Console c, String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(c.run(line));
        return out.toString();
    }

    /** A fresh world with a terrarium at 0 64 0 (habitat 0: its slice starts at 0 16 0, grass floor at y 16-17). */
    private static Console withTank() {
        Console c = Console.open(Host.start());
        // The terrarium goes on top of the stone at 0 63 0, and a few ticks pass before any test
        // touches it.
        play(c, "setblock 0 63 0 minecraft:stone", "tp 0.5 64 5.5", "give terrariums:terrarium", "use 0 63 0 up", "tick 3");
        return c;
    }

    // ---- Biome Palette's paint inside a tank ----

    @Test
    void paintedTintShowsInTheTank() {
        Console c = withTank();
        String out = play(c, "sneak on", "use 0 64 0 south", "sneak off", "tp 5.5 18 8.5",
                "give biomepalette:biome_brush", "sneak on", "use", "sneak off", "type des", "click 180 116", "key enter",
                "use 5 17 5 up", "sneak on", "tick 45", "sneak off", "tick 3");
        assertTrue(out.contains("actionbar: Left the habitat"), out);
        // the client's tank got the paint of slice cell (5, 1, 5); the tank's ghost world tints it desert, its neighbour plains
        TerrariumBlockEntity tank = assertInstanceOf(TerrariumBlockEntity.class, c.world.clientLevel.getBlockEntity(new BlockPos(0, 64, 0)));
        // The paint index is x + z*16 + y*16*16; for cell (5, 1, 5) that is 5 + 80 + 256 = 341.
        assertEquals(Identifier.parse("minecraft:desert"), tank.clientPaint.get(5 + 5 * 16 + 16 * 16), out);
        GhostLevel ghost = GhostLevel.create(c.world.mc);
        ghost.setSlice(tank.clientBlocks, tank.size());
        ghost.setPaint(tank.clientPaint, tank.clientBlends);
        // The mask drops the top byte, so only the RGB part of the colour is compared.
        assertEquals(0xBFB755, BiomeColors.getAverageGrassColor(ghost, new BlockPos(5, 1, 5)) & 0xFFFFFF);
        assertEquals(0x91BD59, BiomeColors.getAverageGrassColor(ghost, new BlockPos(6, 1, 5)) & 0xFFFFFF);
    }

    // ---- terrariums:shaped_water survives a save and load ----

    @Test
    void shapedWaterSurvivesASaveAndComesBackWithItsChunk() throws Exception {
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("terr-shaped");
        // A temporary world directory lets the saved world outlive quit and be read by the second
        // Host.start; the finally clears it so later tests start fresh.
        System.setProperty("standin.worldDir", dir.toString());
        try {
            Console c = Console.open(Host.start());
            String out = play(c, "give natureworkshop:wavecaster", "setblock 0 63 0 minecraft:water", "setblock 2 63 0 minecraft:stone",
                    "sneak on", "use", "tick 10", "click 227 187", "key enter", "sneak off", "look 0 63 0", "use", "quit");
            // An empty VIEW after quit shows the client dropped its shaped water, so the value
            // read after reopening came from the save.
            assertTrue(out.contains("Shaped 1 water blocks") && ShapedWater.VIEW.isEmpty(), out); // the client's level unloaded
            // the world opened again: the server read the shaped block back and sent it with its chunk
            Console again = Console.open(Host.start());
            assertTrue(ShapedWater.of(again.world.level).has(new BlockPos(0, 63, 0)));
            assertEquals(8, ShapedWater.pixelsAt(new BlockPos(0, 63, 0).asLong()));
        } finally {
            System.clearProperty("standin.worldDir");
        }
    }

    // ---- handlers: the glass outline, stale block entities in the habitat ----

    @Test
    void glassOutlineHiddenWhenConfiguredAndStaleHabitatBlockEntitiesCleared() {
        Console c = withTank();
        String out = play(c, "setblock 2 64 0 minecraft:glass", "look 2 64 0", "screen");
        assertTrue(out.contains("outline hidden on minecraft:glass"), out);
        // The finally puts the default back even when an assertion fails; otherwise the saved
        // config would leak into later tests.
        try {
            play(c, "config terrariums", "click 320 126"); // "Glass Outline: OFF" -> ON
            out = play(c, "close", "screen");
            assertTrue(!TerrariumsClientConfig.hideGlassOutline() && out.contains("outline round minecraft:glass"), out);
        } finally {
            TerrariumsClientConfig.HIDE_GLASS_OUTLINE.set(true);
            TerrariumsClientConfig.SPEC.save(); // closing the screen wrote the file: the default back
        }

        // in the habitat, a tank light's block entity left on a stone block (as an old save may hold): gone when its chunk loads again
        play(c, "sneak on", "use 0 64 0 south", "sneak off", "setblock 3 17 3 terrariums:tank_light");
        ServerLevel habitat = c.world.server.getLevel(TerrariumsMod.HABITAT_DIM);
        BlockPos at = new BlockPos(3, 17, 3);
        var stale = habitat.getBlockEntity(at);
        play(c, "setblock 3 17 3 minecraft:stone");
        // Putting the old block entity back on plain stone bypasses setblock, leaving a block
        // entity that no longer matches its block.
        habitat.setBlockEntity(stale);
        // Going far away and back unloads the habitat chunk and loads it again, which is when the
        // stale entity must be dropped.
        out = play(c, "tp 3000 20 3000", "tp 5.5 18 8.5");
        assertEquals(null, habitat.getBlockEntity(at), out);
    }

    // ---- [display] tankInteriorDistance ----

    @Test
    void interiorDistanceDecidesWhetherAFarTankKeepsSendingItsInterior() {
        Console c = withTank();
        TerrariumBlockEntity client = assertInstanceOf(TerrariumBlockEntity.class, c.world.clientLevel.getBlockEntity(new BlockPos(0, 64, 0)));
        // Thirty ticks out of range let the snapshots stop before the client's game time is read.
        play(c, "tp 100.5 64 0.5", "tick 30");
        long before = client.clientGameTime;
        play(c, "tick 20");
        assertEquals(before, client.clientGameTime); // 100 blocks off, past the default 40 (64 on the server): no snapshots
        try {
            String out = play(c, "config terrariums", "click 428 104", "close", "tick 25");
            assertEquals(128, TerrariumsClientConfig.interiorDistance(), out);
            assertTrue(client.clientGameTime > before, out); // the server was told 128: the tank's interior comes again
        } finally {
            // The default is restored in the finally so later tests see the usual distance.
            TerrariumsClientConfig.INTERIOR_DISTANCE.set(TerrariumsClientConfig.DEFAULT_INTERIOR_DISTANCE);
            TerrariumsClientConfig.SPEC.save();
        }
    }

    // ---- chunk tickets released at server start ----

    @Test
    void habitatChunkTicketsKeptWithTheWorldAreReleasedWhenTheServerStarts() throws Exception {
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("terr-tickets");
        // A temporary world directory keeps the saved tickets across quit and the second start.
        System.setProperty("standin.worldDir", dir.toString());
        try {
            Console c = withTank();
            play(c, "tick 25");
            BlockPos origin = HabitatManager.originOf(0);
            // the watched tank forced its habitat's chunks (adding its ticket again changes nothing)
            assertTrue(!HabitatManager.CHUNK_TICKETS.forceChunk(c.world.server.getLevel(TerrariumsMod.HABITAT_DIM), origin, 0, 0, true, true));
            play(c, "quit");
            Console again = Console.open(Host.start());
            // After the restart the same call returns true, so the saved ticket was released when
            // the server started.
            assertTrue(HabitatManager.CHUNK_TICKETS.forceChunk(again.world.server.getLevel(TerrariumsMod.HABITAT_DIM), origin, 0, 0, true, true));
        } finally {
            System.clearProperty("standin.worldDir");
        }
    }

    // ---- weather re-sent on login ----

    @Test
    void habitatWeatherIsSentAgainWhenThePlayerLogsBackInInTheHabitat() throws Exception {
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("terr-login");
        System.setProperty("standin.worldDir", dir.toString());
        try {
            Console c = withTank();
            String out = play(c, "use 0 64 0 south", "tick 20") + TerrariumsJobsTest.click(c, "Weather")
                    + TerrariumsJobsTest.click(c, "Thunderstorm") + TerrariumsJobsTest.click(c, "Apply")
                    + play(c, "close", "sneak on", "use 0 64 0 south", "sneak off", "quit");
            Console again = Console.open(Host.start()); // the player logs in where it left: in the habitat
            out += play(again, "tick 720"); // past the bolt of cycle 1 (game time 719)
            assertEquals(TerrariumsMod.HABITAT_DIM, again.world.player.level().dimension(), out);
            assertTrue(out.contains("sound: minecraft:entity.lightning_bolt.thunder (weather)"), out);
        } finally {
            System.clearProperty("standin.worldDir");
        }
    }

    // ---- weather re-sent on respawn ----

    @Test
    void habitatWeatherIsSentAgainWhenThePlayerRespawnsInTheHabitat() {
        Console c = withTank();
        String out = play(c, "use 0 64 0 south", "tick 20") + TerrariumsJobsTest.click(c, "Weather")
                + TerrariumsJobsTest.click(c, "Thunderstorm") + TerrariumsJobsTest.click(c, "Apply")
                // died in the habitat with no respawn point: back at the world spawn, the client drops the habitat's weather
                + play(c, "close", "sneak on", "use 0 64 0 south", "sneak off", "/kill", "respawn", "tick",
                        "tp 5.5 18 8.5", "/execute in terrariums:habitat run spawnpoint", "/kill");
        out += play(c, "respawn", "tick 720"); // past the bolt of cycle 1 (game time 719)
        assertEquals(TerrariumsMod.HABITAT_DIM, c.world.player.level().dimension(), out);
        assertTrue(out.contains("sound: minecraft:entity.lightning_bolt.thunder (weather)"), out);
    }

    // ---- a mob bucket adds its fish; /terrariums needs operator level 2 ----

    @Test
    void mobBucketAddsItsFishToTheTankAndGivesTheBucketBack() {
        Console c = withTank();
        String out = play(c, "give minecraft:tropical_fish_bucket", "use 0 64 0 south", "hand");
        assertTrue(out.contains("actionbar: Added Tropical Fish to the tank") && out.contains("main hand: 1 minecraft:bucket"), out);
    }

    @Test
    void terrariumsCommandsAreRefusedBelowOperatorLevelTwo() {
        Console c = Console.open(Host.start());
        // Without operator level 2 the command is unknown, and "site 0, 0" must not appear because
        // the command never ran.
        String out = play(c, "/deop Player", "/terrariums terrain minecraft:desert");
        assertTrue(out.contains("message: Made Player no longer a server operator")
                && out.contains("message: Unknown or incomplete command") && !out.contains("site 0, 0"), out);
    }

    // ---- the manager's mob search ----

    @Test
    void backspaceInTheManagersSearchDeletesTheLastLetter() {
        Console c = withTank();
        String out = play(c, "use 0 64 0 south", "tick 20", "type bat", "key backspace", "screen");
        assertTrue(out.contains("text \"ba\"") && !out.contains("text \"bat\""), out);
    }

    // ---- presets ----

    @Test
    void aTypedPresetNameIsKeptWhenTheListScrolls() throws Exception {
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("terr-presets");
        // A temporary game directory keeps the saved presets away from other tests and from
        // earlier runs.
        System.setProperty("standin.gameDir", dir.toString());
        try {
            Console c = withTank();
            String out = play(c, "use 0 64 0 south", "tick 20") + TerrariumsJobsTest.click(c, "Presets");
            for (int i = 1; i <= 7; i++) { // one more than the six rows shown, so the list scrolls
                out += TerrariumsJobsTest.click(c, "") + play(c, "type p" + i) + TerrariumsJobsTest.click(c, "Save") + play(c, "tick 10");
            }
            // "keep" is typed before the list scrolls, so Save must use the text that was typed,
            // not text from a row that scrolled in.
            out += TerrariumsJobsTest.click(c, "") + play(c, "type keep", "scroll 320 200 -1") + TerrariumsJobsTest.click(c, "Save")
                    + play(c, "tick 10");
            assertTrue(out.contains("message: Saved preset keep"), out);
        } finally {
            System.clearProperty("standin.gameDir");
        }
    }
}
