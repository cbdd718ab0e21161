package com.torlevik.biomepalette;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.item.ItemEntity;
import org.junit.jupiter.api.Test;
import standin.Console;
import standin.Host;

/** Biome Palette played from the start by typed actions: the brush, the tinting table, a break. */
class BiomePaletteConsoleTest {

    private static String play(Console c, String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(c.run(line));
        return out.toString();
    }

    @Test
    void brushPaintsABlockAndItsDropKeepsTheTint() {
        Console c = Console.open(Host.start());
        String out = play(c,
                "give biomepalette:biome_brush",
                "setblock 0 63 2 minecraft:grass_block",
                "sneak on", "use", "sneak off");
        assertTrue(out.contains("screen opened: com.torlevik.biomepalette.client.screen.BiomePaintScreen"), out);
        // search "des", dab the first match, confirm: the brush is configured through the payload to the server
        out = play(c, "type des", "click 180 116", "key enter", "hand");
        assertTrue(out.contains("Biome:\"minecraft:desert\""), out);

        out = play(c, "use 0 63 2 up", "tick", "show 0 63 2");
        assertTrue(out.contains("main hand used on block: client SUCCESS, server SUCCESS"), out);
        assertTrue(out.contains("client tint: grass BFB755"), out); // desert grass, synced to the client

        out = play(c, "break 0 63 2", "entities");
        assertTrue(out.contains("sound: minecraft:block.grass.break"), out);
        ItemEntity drop = (ItemEntity) c.world.level.getAllEntities().stream().filter(e -> e instanceof ItemEntity).findFirst().orElseThrow();
        assertEquals("biomepalette:tinted_block", net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(drop.getItem().getItem()).toString(), out);
    }

    @Test
    void tintingTableOpensItsScreenAndTakesABlock() {
        Console c = Console.open(Host.start());
        String out = play(c,
                "give minecraft:grass_block 4",
                "setblock 1 63 3 biomepalette:tinting_table",
                "use 1 63 3 up");
        assertTrue(out.contains("screen opened: com.torlevik.biomepalette.client.screen.TintingTableScreen"), out);
        // the hotbar's first slot, then the input slot: the stack moves on client and server alike
        out = play(c, "click 241 269", "click 228 101", "screen");
        assertTrue(out.contains("item 4 minecraft:grass_block at 226,99"), out);
        assertTrue(c.world.player.containerMenu.getSlot(0).getItem().getCount() == 4, out);
        out = play(c, "close", "hand");
        assertTrue(out.contains("screen closed"), out);
        assertTrue(out.contains("main hand: 4 minecraft:grass_block"), out);
    }
}
