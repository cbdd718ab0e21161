/*
 * Plays the Terrariums mod from a freshly started Host through a text Console: each test types
 * actions such as setblock, give, use, tick, sneak and click, then checks the echoed output and
 * the server's block, entity, habitat and saved state. All tests share the helpers play, click,
 * withTank, block and tank, and most tank tests expect withTank's tank at 0 64 0. click reads what
 * the screen command prints, so the screen it clicks must already be open and drawn, which is why
 * many tests tick after opening a manager. Tests that change config values or system properties
 * put them back in finally blocks, so the next test starts from the defaults.
 */
package com.torlevik.terrariums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;
import com.torlevik.terrariums.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import org.junit.jupiter.api.Test;
import standin.Console;
import standin.Host;

/** Terrariums played from the start by typed actions: tanks, the manager, the tools, commands, handlers, saved data. */
class TerrariumsJobsTest {

    /**
     * Joins the output of every line in order, so one assertion can search the whole exchange; a
     * contains check may therefore match text printed by any earlier line of the same call.
     */
    private static String play(Console c, String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(c.run(line));
        return out.toString();
    }

    /** Reads the open screen and clicks on the (first) text drawn with this label, as a person would. */
    static String click(Console c, String label) {
        // Takes a fresh dump of the open screen on each call, so the position reflects what is
        // drawn now, after earlier clicks.
        String shown = c.run("screen");
        // The label is quoted, so characters such as brackets or the triangle glyph match
        // literally; with an empty label only text drawn as "" matches, which is how the preset
        // name field is reached.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("text \"" + java.util.regex.Pattern.quote(label) + "\" at (\\d+),(\\d+)").matcher(shown);
        // A missing label fails the test with the whole screen dump as the message, which shows
        // what was drawn instead.
        assertTrue(m.find(), label + " not on screen:\n" + shown);
        // Clicks 3 pixels right and down of where the text starts, inside its glyphs rather than
        // on the corner: text "Done" at 200,150 becomes click 203 153.
        return c.run("click " + (Integer.parseInt(m.group(1)) + 3) + " " + (Integer.parseInt(m.group(2)) + 3));
    }

    /** A fresh world: a stone block at 0 63 0, the player south of it, a tank of the kind placed on it at 0 64 0. */
    private static Console withTank(String kind) {
        // Standing at 0.5 64 5.5 keeps the player within reach of the stone and out of the tank's
        // spot, and using the stone's up face puts the tank at 0 64 0.
        Console c = Console.open(Host.start());
        play(c, "setblock 0 63 0 minecraft:stone", "tp 0.5 64 5.5", "give terrariums:" + kind, "use 0 63 0 up");
        return c;
    }

    private static String block(Console c, int x, int y, int z) {
        // Returns the registry key of the block there, for example "minecraft:air" after a tank
        // has been lifted away.
        return BuiltInRegistries.BLOCK.getKey(c.world.level.getBlockState(new BlockPos(x, y, z)).getBlock()).toString();
    }

    private static TerrariumBlockEntity tank(Console c) {
        // Fails the test rather than returning null when no tank block entity stands at 0 64 0.
        return assertInstanceOf(TerrariumBlockEntity.class, c.world.level.getBlockEntity(new BlockPos(0, 64, 0)));
    }

    // ---- placing ----

    @Test
    void everyTankKindPlaces() {
        Console c = Console.open(Host.start());
        // The array order matters: index 3, aquarium_cylinder, lands at x = 12, the tank whose
        // habitat is checked below.
        String[] kinds = {"terrarium", "aquarium", "terrarium_beam", "aquarium_cylinder", "terrarium_hourglass", "nano_terrarium",
                "tank_light", "glass_panel", "amber_glass_arch"};
        for (int i = 0; i < kinds.length; i++) {
            // Each kind goes 4 blocks further along x on its own stone, so no two tanks touch and
            // join, and the player is moved beside each spot first to stay within reach.
            play(c, "tp " + (4 * i + 0.5) + " 64 4.5", "setblock " + 4 * i + " 63 0 minecraft:stone", "give terrariums:" + kinds[i], "use " + 4 * i + " 63 0 up");
            assertEquals("terrariums:" + kinds[i], block(c, 4 * i, 64, 0));
        }
        // A few ticks let the placed tanks build their habitats before the habitat dimension is
        // searched.
        play(c, "tick 3");
        // the round tank's habitat is walled with habitat glass in the habitat dimension
        TerrariumBlockEntity cylinder = assertInstanceOf(TerrariumBlockEntity.class, c.world.level.getBlockEntity(new BlockPos(12, 64, 0)));
        ServerLevel habitat = c.world.server.getLevel(TerrariumsMod.HABITAT_DIM);
        BlockPos o = com.torlevik.terrariums.habitat.HabitatManager.originOf(cylinder.habitatId());
        // Searches the 16×16×16 cube from the habitat's origin, because offset 15 is inclusive,
        // for at least one habitat glass block.
        boolean walled = BlockPos.betweenClosedStream(o, o.offset(15, 15, 15))
                .anyMatch(p -> habitat.getBlockState(p).is(ModBlocks.HABITAT_GLASS.get()));
        assertTrue(walled);
    }

    @Test
    void liftedGroupIsCarriedWholeShiftUseTogglesAloneAndNoRoomIsRefused() {
        Console c = withTank("terrarium");
        // The second tank goes on the first one's east face, at 1 64 0; its WEST property then
        // reads true, which shows the two joined.
        play(c, "give terrariums:terrarium", "use 0 64 0 east");
        assertTrue(c.world.level.getBlockState(new BlockPos(1, 64, 0)).getValue(
                com.torlevik.terrariums.block.TerrariumBlock.WEST)); // joined
        // With the hand now empty, using the tank opens the manager; after 20 ticks the screen is
        // drawn, Lift takes both tanks, and hand prints the lifted item's data, whose Shape may
        // list the pair in either order.
        String out = play(c, "use 0 64 0 south", "tick 20") + click(c, "Lift") + play(c, "hand");
        assertTrue(out.contains("actionbar: Lifted the tank"), out);
        assertTrue(out.contains("Shape:[I;0,0,0,1,0,0]") || out.contains("Shape:[I;1,0,0,0,0,0]"), out);
        assertEquals("minecraft:air", block(c, 0, 64, 0));

        // Each sneaking use of the held group flips how tanks are placed, so two toggles return to
        // joining neighbours.
        out = play(c, "close", "sneak on", "use", "sneak off");
        assertTrue(out.contains("actionbar: Tanks now place alone"), out);
        out = play(c, "sneak on", "use", "sneak off");
        assertTrue(out.contains("actionbar: Tanks now join their neighbours"), out);

        play(c, "setblock 10 63 0 minecraft:stone", "tp 10.5 64 5.5");
        // Rings the spot 10 64 0 with stone on all eight neighbours at the same height, leaving no
        // room beside it for the second tank of the lifted pair.
        for (int[] d : new int[][]{{-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1}}) {
            play(c, "setblock " + (10 + d[0]) + " 64 " + d[1] + " minecraft:stone");
        }
        out = play(c, "use 10 63 0 up");
        assertTrue(out.contains("actionbar: Not enough room for the tanks here"), out);
        // At x = 20 there is room, and the 5×5 square round the spot must hold exactly the two
        // tanks of the group.
        play(c, "setblock 20 63 0 minecraft:stone", "tp 20.5 64 5.5");
        out = play(c, "use 20 63 0 up");
        assertEquals(2, BlockPos.betweenClosedStream(new BlockPos(18, 64, -2), new BlockPos(22, 64, 2))
                .filter(p -> c.world.level.getBlockEntity(p) instanceof TerrariumBlockEntity).count(), out);
    }

    @Test
    void aRowOfSeventeenTanksIsCutAtFifteenAndKeepsOutOfTheNextHabitat() {
        Console c = Console.open(Host.start());
        // A stone strip from x = 0 to 20 and 18 tanks: 17 for the row and one kept apart at x =
        // 20.
        play(c, "fill 0 63 0 20 63 0 minecraft:stone", "give terrariums:terrarium 18");
        // The player moves beside each spot before placing, so every tank is within reach and
        // joins the previous one.
        for (int x = 0; x <= 16; x++) play(c, "tp " + x + ".5 64 3.5", "use " + x + " 63 0 up");
        // The separate tank at 20 64 0 gets a bat; then the manager of tank 8 in the row is opened
        // and the data of tank 16 is shown.
        String out = play(c, "use 20 63 0 up", "tp 20.5 64 3.5", "give minecraft:bat_spawn_egg", "use 20 64 0 south",
                "tp 8.5 64 3.5", "use 8 64 0 south", "tick 20", "screen", "close", "show 16 64 0");
        // Residents (0) shows the separate tank's bat is not counted, and OffX:1 on tank 16 shows
        // it is second in a new group, because the row was cut after fifteen tanks (x = 0 to 14).
        assertTrue(out.contains("text \"Residents (0)\"") && out.contains("OffX:1,"), out); // the other tank's bat is not the row's
        // Entering from tank 16 must place the player in that tank's own habitat, found by
        // habitatId, not in the habitat next to it.
        out = play(c, "tp 16.5 64 3.5", "sneak on", "use 16 64 0 south", "sneak off");
        long last = ((TerrariumBlockEntity) c.world.level.getBlockEntity(new BlockPos(16, 64, 0))).habitatId();
        assertEquals(last, com.torlevik.terrariums.habitat.HabitatManager.idAt(c.world.player.blockPosition()), out);
    }

    // ---- the tank ----

    @Test
    void axeOpensManagerShowsShiftClickEntersAndHeldSneakLeaves() {
        Console c = withTank("terrarium");
        // Using the axe on the tank switches its OPEN state on, which the assertion reads from the
        // block state.
        String out = play(c, "give minecraft:iron_axe", "use 0 64 0 south");
        assertTrue(c.world.level.getBlockState(new BlockPos(0, 64, 0)).getValue(com.torlevik.terrariums.block.TerrariumBlock.OPEN), out);
        // After switching to hotbar slot 1, a plain use no longer toggles the tank and opens the
        // manager instead.
        play(c, "slot 1");
        out = play(c, "use 0 64 0 south", "close");
        assertTrue(out.contains("screen opened: com.torlevik.terrariums.client.screen.ManagerScreen \"Habitat Manager\""), out);
        out = play(c, "sneak on", "use 0 64 0 south");
        assertTrue(out.contains("message: Entered the habitat: hold sneak to leave"), out);
        assertEquals(TerrariumsMod.HABITAT_DIM, c.world.player.level().dimension());
        // Holding sneak for 45 ticks shows the keep-holding prompt first and then takes the player
        // out to the overworld.
        out = play(c, "tick 45", "sneak off");
        assertTrue(out.contains("actionbar: Keep holding sneak to leave…") && out.contains("actionbar: Left the habitat"), out);
        assertEquals(net.minecraft.world.level.Level.OVERWORLD, c.world.player.level().dimension());
    }

    // ---- the manager ----

    @Test
    void managerPickersSendPayloadsTheServerAppliesAndManagerDataComesBack() {
        Console c = withTank("terrarium");
        // The 20 ticks let the manager screen arrive and draw before click reads it.
        play(c, "use 0 64 0 south", "tick 20");
        // Typing "des" filters the biome list so that minecraft:desert is drawn and can be
        // clicked.
        String out = click(c, "Biome: plains") + play(c, "type des") + click(c, "minecraft:desert") + play(c, "screen");
        assertEquals("minecraft:desert", tank(c).biomeId(), out);
        assertTrue(out.contains("text \"Biome: desert\""), out); // ManagerData came back into the open manager
        out = click(c, "Weather") + click(c, "Rain") + click(c, "Apply");
        assertEquals("terrariums:rain", tank(c).weatherId(), out);
        out = click(c, "Options") + click(c, "Mob Air: On") + click(c, "Done");
        // With Mob Air switched off the care value stored for this habitat reads 6.
        assertEquals(6, com.torlevik.terrariums.habitat.HabitatManager.get(c.world.server).careOf(tank(c).habitatId()), out);
        // The chosen glass setting reaches the tank's saved data, seen as GlassTop:1b in the show
        // output.
        out = click(c, "Looks") + click(c, "Glass") + click(c, "Top: Clear") + click(c, "Apply") + play(c, "show 0 64 0");
        assertTrue(out.contains("GlassTop:1b"), out);
        // Either result is accepted, because the test never sets the game mode.
        out = click(c, "Add Mob") + play(c, "screen");
        assertTrue(out.contains("MobPickerScreen") || out.contains("Only in creative mode"), out);
    }

    @Test
    void shrinkingATankKeepsItsResidentsInside() {
        Console c = withTank("terrarium");
        // Three uses while holding eggs add three bats, and the fourth, with the eggs gone, opens
        // the manager.
        play(c, "give minecraft:bat_spawn_egg 3", "use 0 64 0 south", "use 0 64 0 south", "use 0 64 0 south", "use 0 64 0 south", "tick 20");
        // Clicking Size: 16 steps the interior down to 8, and the three bats must still be counted
        // as residents afterwards.
        String out = click(c, "Habitat") + click(c, "Size: 16") + play(c, "tick 20", "screen");
        assertTrue(out.contains("text \"Size: 8\"") && out.contains("text \"Residents (3)\""), out); // counted in the 8-block interior
    }

    @Test
    void nudgingAShapedAquariumsTerrainKeepsItsWater() {
        Console c = withTank("aquarium_bowfront");
        play(c, "use 0 64 0 south", "tick 20");
        ServerLevel habitat = c.world.server.getLevel(TerrariumsMod.HABITAT_DIM);
        BlockPos o = com.torlevik.terrariums.habitat.HabitatManager.originOf(tank(c).habitatId());
        // Counts the water blocks in the habitat's 16-block cube; it is read once before the nudge
        // and once after it.
        java.util.function.LongSupplier water = () -> BlockPos.betweenClosedStream(o, o.offset(15, 15, 15))
                .filter(p -> habitat.getBlockState(p).is(net.minecraft.world.level.block.Blocks.WATER)).count();
        long before = water.getAsLong();
        // The upward-triangle button nudges the terrain, and one tick lets the change land.
        String out = click(c, "\u25B2") + play(c, "tick");
        // The check passes if there was water and more than half of it remains: 400 blocks before
        // needs more than 200 after, since the halving is integer division.
        assertTrue(before > 0 && water.getAsLong() > before / 2, before + " -> " + water.getAsLong() + "\n" + out);
    }

    @Test
    void snowGlobeAndTankLightScreens() {
        Console c = withTank("terrarium_snow_globe");
        // Using the base's down face opens the snow globe screen rather than the manager.
        String out = play(c, "use 0 64 0 down", "tick 20"); // the globe's base
        assertTrue(out.contains("screen opened: com.torlevik.terrariums.client.screen.SnowGlobeScreen \"Snow Globe\""), out);
        // After clicking the toggle drawn as Off and then Done, the tank's weather id reads
        // terrariums:snow.
        out = click(c, "Off") + click(c, "Done");
        assertEquals("terrariums:snow", tank(c).weatherId(), out);
        // A tank light is placed on the stone at 1 63 2; using the light at 1 64 2 opens its own
        // picker screen.
        out = play(c, "setblock 1 63 2 minecraft:stone", "give terrariums:tank_light", "use 1 63 2 up", "use 1 64 2 south");
        assertTrue(out.contains("screen opened: com.torlevik.terrariums.client.screen.LightPickerScreen \"Tank Light\""), out);
    }

    // ---- habitat rules ----

    @Test
    void careFlagsClockAndAirInTheHabitat() {
        Console c = withTank("terrarium");
        // Two eggs give two bats, so the list read next must hold exactly two residents.
        play(c, "give minecraft:bat_spawn_egg 2", "use 0 64 0 south", "use 0 64 0 south", "tick 20");
        ServerLevel habitat = c.world.server.getLevel(TerrariumsMod.HABITAT_DIM);
        java.util.List<net.minecraft.world.entity.LivingEntity> bats = tank(c).residents();
        assertEquals(2, bats.size());
        var bat = (net.minecraft.world.entity.Mob) bats.get(0);
        // care on (the default): no drowning, no harm from mobs, no mob targets another mob
        assertTrue(!bat.hurtServer(habitat, habitat.damageSources().drown(), 4) && bat.getHealth() == bat.getMaxHealth());
        bat.setTarget(bats.get(1));
        assertEquals(null, bat.getTarget());
        // the manager's options turn water care off: now it drowns
        play(c, "use 0 64 0 south", "tick 20");
        click(c, "Options");
        click(c, "Mob Air: On");
        click(c, "Done");
        assertTrue(bat.hurtServer(habitat, habitat.damageSources().drown(), 4) && bat.getHealth() < bat.getMaxHealth());

        // the clock is held at noon, paused
        var clock = habitat.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.WORLD_CLOCK)
                .get(net.minecraft.resources.Identifier.fromNamespaceAndPath("terrariums", "habitat")).orElseThrow();
        var now = c.world.server.clockManager().getInstance(clock);
        assertTrue(now.totalTicks() == 6000L && now.isPaused());

        // a visitor's air is topped up; the habitat's weather (HabitatWeatherData) thunders round the visitor
        String out = click(c, "Weather") + click(c, "Thunderstorm") + click(c, "Apply")
                + play(c, "close", "sneak on", "use 0 64 0 south", "sneak off");
        // Air is emptied by hand; a single tick later it must be back at the maximum.
        c.world.player.setAirSupply(0);
        out += play(c, "tick");
        assertEquals(c.world.player.getMaxAirSupply(), c.world.player.getAirSupply());
        out += play(c, "tick 700"); // past the bolt of 20-second cycle 1 (game time 719)
        assertTrue(out.contains("sound: minecraft:entity.lightning_bolt.thunder (weather)"), out);
    }

    @Test
    void shapedWaterIsSyncedAndForgottenWhereABlockIsPlaced() {
        Console c = Console.open(Host.start());
        // The stone under 1 63 0 gives a face to place on later, when that water block is
        // replaced.
        String out = play(c, "setblock 0 63 0 minecraft:water", "setblock 1 63 0 minecraft:water", "setblock 1 62 0 minecraft:stone",
                "tp 0.5 64 3.5", "give natureworkshop:wavecaster", "look 0 63 0", "use", "tick");
        assertTrue(out.contains("actionbar: Shaped 2 water blocks"), out);
        var shaped = com.torlevik.terrariums.world.ShapedWater.of(c.world.level);
        BlockPos a = new BlockPos(0, 63, 0), b = new BlockPos(1, 63, 0);
        // VIEW is keyed by the packed BlockPos long, and it must list b as well as the level's own
        // record.
        assertTrue(shaped.has(a) && shaped.has(b) && com.torlevik.terrariums.world.ShapedWater.VIEW.containsKey(b.asLong()), out);
        // Placing stone on the top of 1 62 0 fills 1 63 0, so b must drop out of both records
        // while a stays.
        out = play(c, "give minecraft:stone", "slot 1", "use 1 62 0 up", "tick");
        assertEquals("minecraft:stone", block(c, 1, 63, 0), out);
        assertTrue(shaped.has(a) && !shaped.has(b) && !com.torlevik.terrariums.world.ShapedWater.VIEW.containsKey(b.asLong()), out);
    }

    // ---- config ----

    @Test
    void configScreenRulesChangeWhatTanksDo() throws Exception {
        Console c = withTank("terrarium");
        // Notes whether the local config file existed before the test, so the finally block
        // deletes only files this test created.
        java.nio.file.Path dir = net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get();
        boolean hadFiles = java.nio.file.Files.exists(dir.resolve("terrariums-local.toml"));
        try {
            String out = play(c, "config terrariums");
            assertTrue(out.contains("screen opened: com.torlevik.terrariums.client.screen.TerrariumsConfigScreen"), out);
            // Each click turns one ON setting off, and Done saves them, which the three getters
            // then report.
            out = click(c, "Manager Screen: ON") + click(c, "Sneak to Leave: ON") + click(c, "Terrain Generation: ON")
                    + click(c, "Done");
            assertTrue(TerrariumsConfig.managerDisabled() && TerrariumsConfig.sneakToLeaveDisabled()
                    && TerrariumsConfig.terrainGenerationDisabled(), out);
            // no manager: a plain right-click takes the player in; sneaking does not take them out
            out = play(c, "use 0 64 0 south", "sneak on", "tick 45", "sneak off");
            assertTrue(out.contains("message: Entered the habitat: /terrariums leave takes you out") && !out.contains("Left the habitat"), out);
            assertEquals(TerrariumsMod.HABITAT_DIM, c.world.player.level().dimension());
            // The command reports how many players it took out: here the single player.
            out = play(c, "/terrariums leave");
            assertTrue(out.contains("message: 1 player(s) left the habitat"), out);
            // messages off: the tank no longer talks
            play(c, "config terrariums");
            click(c, "Messages: ON");
            click(c, "Done");
            // With messages off, using an egg prints no action bar line, yet the bat is still
            // added.
            out = play(c, "give minecraft:bat_spawn_egg", "use 0 64 0 south");
            assertTrue(!out.contains("actionbar:") && tank(c).residents().size() == 1, out);
            // one tank a group at most: three tanks side by side are three habitats
            play(c, "config terrariums", "click 211 270"); // the left end of the Max Joined Tanks slider
            out = click(c, "Done") + play(c, "give terrariums:terrarium 2", "use 0 64 0 east", "use 1 64 0 east",
                    "show 0 64 0", "show 1 64 0", "show 2 64 0");
            // The three tanks get habitat ids 0, 1 and 2, and no Members list starting with 0L
            // appears, so none of them joined a group.
            assertTrue(out.contains("HabitatId:1L") && out.contains("HabitatId:2L") && !out.contains("Members:[L;0L,"), out);
        } finally {
            // These assignments run even when an assertion fails, and SPEC.save writes them out,
            // replacing the values the screen's Done stored.
            TerrariumsConfig.DISABLE_MANAGER_SCREEN.set(false);
            TerrariumsConfig.DISABLE_SNEAK_TO_LEAVE.set(false);
            TerrariumsConfig.DISABLE_TERRAIN_GENERATION.set(false);
            TerrariumsConfig.DISABLE_MESSAGES.set(false);
            TerrariumsConfig.MAX_TANK_MEMBERS.set(64);
            TerrariumsClientConfig.HIDE_GLASS_OUTLINE.set(true);
            TerrariumsConfig.SPEC.save(); // the screen's Done wrote the files: put the defaults back
            TerrariumsClientConfig.SPEC.save();
            if (!hadFiles) {
                java.nio.file.Files.deleteIfExists(dir.resolve("terrariums-local.toml"));
                java.nio.file.Files.deleteIfExists(dir.resolve("terrariums-client.toml"));
            }
        }
    }

    // ---- saved data and presets ----

    @Test
    void habitatsSurviveASaveAndPresetsGoToTheConfigFolder() throws Exception {
        // A temporary directory serves as both world and game directory, so the saved habitat and
        // the preset files land there and the second Host.start reads the same world.
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("terr-world");
        System.setProperty("standin.worldDir", dir.toString());
        System.setProperty("standin.gameDir", dir.toString());
        try {
            Console c = withTank("terrarium");
            play(c, "use 0 64 0 south", "tick 20");
            // The empty-label click focuses the preset name field before "desert1" is typed into
            // it.
            String out = click(c, "Options") + click(c, "No Harm: On") + click(c, "Done") + click(c, "Presets") + click(c, "")
                    + play(c, "type desert1") + click(c, "Save") + play(c, "tick 10", "screen");
            assertTrue(out.contains("message: Saved preset desert1") && out.contains("text \"desert1\""), out); // the PresetList came back
            // Presets are written under config/terrariums/presets in the game directory as named
            // .nbt files.
            assertTrue(java.nio.file.Files.exists(dir.resolve("config/terrariums/presets/desert1.nbt")), out);
            out += click(c, "Load");
            assertTrue(out.contains("message: Loaded preset desert1"), out);
            // Quitting saves the world; the next Host.start loads it from the same directory.
            play(c, "close", "quit");

            Console again = Console.open(Host.start());
            var habitats = com.torlevik.terrariums.habitat.HabitatManager.get(again.world.server);
            // One allocated habitat, id 0, whose care value 5 carries the No Harm change made
            // before the save.
            assertEquals(1, habitats.allocatedCount());
            assertEquals(5, habitats.careOf(0));
        } finally {
            System.clearProperty("standin.worldDir");
            System.clearProperty("standin.gameDir");
        }
    }

    // ---- items ----

    @Test
    void critterNetCatchesAndReleasesARefusedMobStays() {
        Console c = withTank("terrarium");
        // The ghast is entity 0 and is refused; the bat spawned next is entity 1.
        String out = play(c, "give terrariums:critter_net", "spawn minecraft:ghast 3 64 3", "useentity 0");
        assertTrue(out.contains("actionbar: That mob can't be caught"), out); // on the cryo_blacklist tag
        out = play(c, "spawn minecraft:bat 2 64 3", "useentity 1", "hand");
        // The net then holds the bat, and hand shows its entity_type in the item data.
        assertTrue(out.contains("actionbar: Caught Bat") && out.contains("entity_type:\"minecraft:bat\""), out);
        // Using the net on the stone's top face releases the bat at the block's centre above it,
        // 1.50 64.00 2.50.
        out = play(c, "setblock 1 63 2 minecraft:stone", "use 1 63 2 up", "entities");
        assertTrue(out.contains("1: minecraft:bat at 1.50 64.00 2.50"), out);
    }

    @Test
    void cryoCellFreezesReleasesIntoWaterAndADroppedFullCellStays() {
        Console c = Console.open(Host.start());
        // The water at 2 63 3 is where the frozen mob is released later.
        String out = play(c, "setblock 2 63 3 minecraft:water", "tp 0.5 64 5.5", "give terrariums:cryo_cell",
                "spawn minecraft:ghast 4 64 1", "useentity 0");
        assertTrue(out.contains("actionbar: This mob can't be frozen"), out);
        out = play(c, "spawn minecraft:squid 5 64 2", "useentity 1", "hand");
        assertTrue(out.contains("main hand: 1 terrariums:cryo_cell \"Cryo Cell (Squid)\""), out);
        // Freezing takes the squid out of the world; its only copy is now the cell in the main
        // hand.
        assertTrue(c.world.level.getAllEntities().stream().noneMatch(e -> e.getType() == net.minecraft.world.entity.EntityType.SQUID), out);
        // dropped (as Q would), the filled cell lives past the 6000 ticks an item lasts
        ItemEntity dropped = c.world.player.drop(c.world.player.getMainHandItem().copy(), false);
        out = play(c, "tick 6001", "entities");
        assertTrue(!dropped.isRemoved() && dropped.isInvulnerable(), out);
        // The dropped cell is removed by hand, so only the held cell's release is counted below.
        dropped.discard();
        out = play(c, "look 2 63 3", "use", "entities");
        // Using the held cell on the water spawns the squid there, at x 2.50 and y 63.
        assertTrue(out.contains("main hand used on item: client SUCCESS, server CONSUME") && out.contains("minecraft:squid at 2.50 63"), out);
    }

    @Test
    void magnifyingGlassReadsTheTankSpawnEggsFillIt() {
        Console c = withTank("terrarium");
        // Two eggs and two uses add two bats; the hand still holds eggs on both uses, so neither
        // use opens the manager.
        String out = play(c, "give minecraft:bat_spawn_egg 2", "use 0 64 0 south", "use 0 64 0 south");
        assertTrue(out.contains("actionbar: Added Bat to the tank"), out);
        // The 40 ticks let the magnifying glass's HUD text draw before the screen is read.
        out = play(c, "give terrariums:magnifying_glass", "look 0 64 0", "use", "tick 40", "screen");
        assertTrue(out.contains("hud text \"Terrarium\"") && out.contains("Bat\" at 12,34"), out); // one line per kind: "Bat" or "2 × Bat"
    }

    @Test
    void namePlateGoesOnIsEditedAndComesOffWithShears() {
        Console c = withTank("terrarium");
        String out = play(c, "give terrariums:name_plate", "use 0 64 0 south");
        assertTrue(out.contains("screen opened: com.torlevik.terrariums.client.screen.PlateScreen \"Name Plate\""), out);
        // Typing goes into the first line because it holds the focus, and Done stores "Hello" as
        // the plaque.
        out = play(c, "type Hello") + click(c, "Done"); // line 1 has the focus
        assertEquals("Hello", tank(c).plaque(), out);
        // Shears take the plate off, and the plate item must be back in the inventory after a
        // tick.
        out = play(c, "give minecraft:shears", "use 0 64 0 south", "tick");
        assertTrue(!tank(c).hasPlate() && c.world.player.getInventory().contains(
                new net.minecraft.world.item.ItemStack(com.torlevik.terrariums.registry.ModItems.NAME_PLATE.get())), out);
    }

    // ---- commands ----

    @Test
    void terrariumsCommands() {
        Console c = Console.open(Host.start());
        // An unknown biome id is answered with a message naming it.
        String out = play(c, "/terrariums terrain minecraft:nowhere");
        assertTrue(out.contains("message: No such biome: minecraft:nowhere"), out);
        out = play(c, "/terrariums terrain minecraft:desert true");
        // Ticks one at a time, up to 10000, until the sample's output mentions sandstone, because
        // the result arrives later.
        for (int i = 0; i < 10000 && !out.contains("sandstone"); i++) out += play(c, "tick"); // the sample is forged off the server thread
        assertTrue(out.contains("site 0, 0 (y~63)  cave") && out.contains("sandstone"), out);
        out = play(c, "/terrariums leave");
        assertTrue(out.contains("message: Nobody was in a habitat"), out);
        // Each debug command is checked only for a phrase from its reply.
        out = play(c, "/terrariums debug", "/terrariums drive", "/terrariums baked", "/terrariums bench");
        assertTrue(out.contains("viewport debug ON") && out.contains("mob driver") && out.contains("tank interiors")
                && out.contains("bench: collecting"), out);
    }
}
