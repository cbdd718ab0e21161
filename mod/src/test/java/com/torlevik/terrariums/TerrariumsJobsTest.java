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

    private static String play(Console c, String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(c.run(line));
        return out.toString();
    }

    /** A fresh world with a stone floor at y 63 under x 0..6, z 0, the player standing south of it; a tank of the kind at 0 64 0. */
    private static Console withTank(String kind) {
        Console c = Console.open(Host.start());
        play(c, "setblock 0 63 0 minecraft:stone", "tp 0.5 64 5.5", "give terrariums:" + kind, "use 0 63 0 up");
        return c;
    }

    private static String block(Console c, int x, int y, int z) {
        return BuiltInRegistries.BLOCK.getKey(c.world.level.getBlockState(new BlockPos(x, y, z)).getBlock()).toString();
    }

    private static TerrariumBlockEntity tank(Console c) {
        return assertInstanceOf(TerrariumBlockEntity.class, c.world.level.getBlockEntity(new BlockPos(0, 64, 0)));
    }

    // ---- 1. placing ----

    @Test
    void everyTankKindPlaces() {
        Console c = Console.open(Host.start());
        String[] kinds = {"terrarium", "aquarium", "terrarium_beam", "aquarium_cylinder", "terrarium_hourglass", "nano_terrarium",
                "tank_light", "glass_panel", "amber_glass_arch"};
        play(c, "tp 0.5 64 8.5");
        for (int i = 0; i < kinds.length; i++) {
            play(c, "setblock " + 4 * i + " 63 0 minecraft:stone", "give terrariums:" + kinds[i], "use " + 4 * i + " 63 0 up");
            assertEquals("terrariums:" + kinds[i], block(c, 4 * i, 64, 0));
        }
        play(c, "tick 3");
        // the round tank's habitat is walled with habitat glass in the habitat dimension
        TerrariumBlockEntity cylinder = assertInstanceOf(TerrariumBlockEntity.class, c.world.level.getBlockEntity(new BlockPos(12, 64, 0)));
        ServerLevel habitat = c.world.server.getLevel(TerrariumsMod.HABITAT_DIM);
        BlockPos o = com.torlevik.terrariums.habitat.HabitatManager.originOf(cylinder.habitatId());
        boolean walled = BlockPos.betweenClosedStream(o, o.offset(15, 15, 15))
                .anyMatch(p -> habitat.getBlockState(p).is(ModBlocks.HABITAT_GLASS.get()));
        assertTrue(walled);
    }

    @Test
    void liftedGroupIsCarriedWholeShiftUseTogglesAloneAndNoRoomIsRefused() {
        Console c = withTank("terrarium");
        play(c, "give terrariums:terrarium", "use 0 64 0 east");
        assertTrue(c.world.level.getBlockState(new BlockPos(1, 64, 0)).getValue(
                com.torlevik.terrariums.block.TerrariumBlock.WEST)); // joined
        String out = play(c, "use 0 64 0 south", "tick 20", "click 346 281", "hand");
        assertTrue(out.contains("actionbar: Lifted the tank"), out);
        assertTrue(out.contains("Shape:[I;0,0,0,1,0,0]") || out.contains("Shape:[I;1,0,0,0,0,0]"), out);
        assertEquals("minecraft:air", block(c, 0, 64, 0));

        out = play(c, "close", "sneak on", "use", "sneak off");
        assertTrue(out.contains("actionbar: Tanks now place alone"), out);
        out = play(c, "sneak on", "use", "sneak off");
        assertTrue(out.contains("actionbar: Tanks now join their neighbours"), out);

        play(c, "setblock 10 63 0 minecraft:stone", "tp 10.5 64 5.5");
        for (int[] d : new int[][]{{-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1}}) {
            play(c, "setblock " + (10 + d[0]) + " 64 " + d[1] + " minecraft:stone");
        }
        out = play(c, "use 10 63 0 up");
        assertTrue(out.contains("actionbar: Not enough room for the tanks here"), out);
        play(c, "setblock 20 63 0 minecraft:stone", "tp 20.5 64 5.5");
        out = play(c, "use 20 63 0 up");
        assertEquals(2, BlockPos.betweenClosedStream(new BlockPos(18, 64, -2), new BlockPos(22, 64, 2))
                .filter(p -> c.world.level.getBlockEntity(p) instanceof TerrariumBlockEntity).count(), out);
    }

    // ---- 2. the tank ----

    @Test
    void axeOpensManagerShowsShiftClickEntersAndHeldSneakLeaves() {
        Console c = withTank("terrarium");
        String out = play(c, "give minecraft:iron_axe", "use 0 64 0 south");
        assertTrue(c.world.level.getBlockState(new BlockPos(0, 64, 0)).getValue(com.torlevik.terrariums.block.TerrariumBlock.OPEN), out);
        play(c, "slot 1");
        out = play(c, "use 0 64 0 south", "close");
        assertTrue(out.contains("screen opened: com.torlevik.terrariums.client.screen.ManagerScreen \"Habitat Manager\""), out);
        out = play(c, "sneak on", "use 0 64 0 south");
        assertTrue(out.contains("message: Entered the habitat: hold sneak to leave"), out);
        assertEquals(TerrariumsMod.HABITAT_DIM, c.world.player.level().dimension());
        out = play(c, "tick 45", "sneak off");
        assertTrue(out.contains("actionbar: Keep holding sneak to leave…") && out.contains("actionbar: Left the habitat"), out);
        assertEquals(net.minecraft.world.level.Level.OVERWORLD, c.world.player.level().dimension());
    }

    // ---- 4. items ----

    @Test
    void critterNetCatchesAndReleasesARefusedMobStays() {
        Console c = withTank("terrarium");
        String out = play(c, "give terrariums:critter_net", "spawn minecraft:ghast 3 64 3", "useentity 0");
        assertTrue(out.contains("actionbar: That mob can't be caught"), out); // on the cryo_blacklist tag
        out = play(c, "spawn minecraft:bat 2 64 3", "useentity 1", "hand");
        assertTrue(out.contains("actionbar: Caught Bat") && out.contains("entity_type:\"minecraft:bat\""), out);
        out = play(c, "setblock 4 63 0 minecraft:stone", "use 4 63 0 up", "entities");
        assertTrue(out.contains("1: minecraft:bat at 4.50 64.00 0.50"), out);
    }

    @Test
    void cryoCellFreezesReleasesIntoWaterAndADroppedFullCellStays() {
        Console c = Console.open(Host.start());
        String out = play(c, "setblock 2 63 3 minecraft:water", "tp 0.5 64 5.5", "give terrariums:cryo_cell",
                "spawn minecraft:ghast 4 64 1", "useentity 0");
        assertTrue(out.contains("actionbar: This mob can't be frozen"), out);
        out = play(c, "spawn minecraft:squid 5 64 2", "useentity 1", "hand");
        assertTrue(out.contains("main hand: 1 terrariums:cryo_cell \"Cryo Cell (Squid)\""), out);
        assertTrue(c.world.level.getAllEntities().stream().noneMatch(e -> e.getType() == net.minecraft.world.entity.EntityType.SQUID), out);
        // dropped (as Q would), the filled cell lives past the 6000 ticks an item lasts
        ItemEntity dropped = c.world.player.drop(c.world.player.getMainHandItem().copy(), false);
        out = play(c, "tick 6001", "entities");
        assertTrue(!dropped.isRemoved() && dropped.isInvulnerable(), out);
        dropped.discard();
        out = play(c, "look 2 63 3", "use", "entities");
        assertTrue(out.contains("main hand used on item: client SUCCESS, server CONSUME") && out.contains("minecraft:squid at 2.50 63"), out);
    }

    @Test
    void magnifyingGlassReadsTheTankSpawnEggsFillIt() {
        Console c = withTank("terrarium");
        String out = play(c, "give minecraft:bat_spawn_egg 2", "use 0 64 0 south", "use 0 64 0 south");
        assertTrue(out.contains("actionbar: Added Bat to the tank"), out);
        out = play(c, "give terrariums:magnifying_glass", "look 0 64 0", "use", "tick 4", "screen");
        assertTrue(out.contains("hud text \"Terrarium\"") && out.contains("hud text \"2 × Bat\""), out);
    }

    @Test
    void namePlateGoesOnIsEditedAndComesOffWithShears() {
        Console c = withTank("terrarium");
        String out = play(c, "give terrariums:name_plate", "use 0 64 0 south");
        assertTrue(out.contains("screen opened: com.torlevik.terrariums.client.screen.PlateScreen \"Name Plate\""), out);
        play(c, "click 200 170", "type Hello", "click 300 255");
        assertEquals("Hello", tank(c).plaque());
        out = play(c, "give minecraft:shears", "use 0 64 0 south", "tick");
        assertTrue(!tank(c).hasPlate() && c.world.player.getInventory().contains(
                new net.minecraft.world.item.ItemStack(com.torlevik.terrariums.registry.ModItems.NAME_PLATE.get())), out);
    }

    // ---- 5. commands ----

    @Test
    void terrariumsCommands() {
        Console c = Console.open(Host.start());
        String out = play(c, "/terrariums terrain minecraft:nowhere");
        assertTrue(out.contains("message: No such biome: minecraft:nowhere"), out);
        out = play(c, "/terrariums terrain minecraft:desert true", "tick 2");
        assertTrue(out.contains("site 0, 0 (y~63)  cave") && out.contains("sandstone"), out);
        out = play(c, "/terrariums leave");
        assertTrue(out.contains("message: Nobody was in a habitat"), out);
        out = play(c, "/terrariums debug", "/terrariums drive", "/terrariums baked", "/terrariums bench");
        assertTrue(out.contains("viewport debug ON") && out.contains("mob driver") && out.contains("tank interiors")
                && out.contains("bench: collecting"), out);
    }
}
