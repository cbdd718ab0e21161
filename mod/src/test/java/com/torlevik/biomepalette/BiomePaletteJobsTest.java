/*
 * Drives Biome Palette from a freshly started Host through a Console, typing the commands a player
 * would and checking both the printed text and the tint stores directly. Each test gets its own
 * console from open and ends it with quit in leave. run joins the output of every line, so one
 * contains check can cover a whole sequence. The helpers table and brushGrass wrap multi-step
 * screen sessions. tint reads the server store and clientTint the client store, so a test can tell
 * a change made only on the server from one already sent to the client.
 */
package com.torlevik.biomepalette;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlevik.biomepalette.client.ClientTintStore;
import com.torlevik.biomepalette.tint.ServerTintStore;
import com.torlevik.biomepalette.tint.TintableBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Console;
import standin.Host;

/** Biome Palette's jobs, played from the start by typed actions. */
class BiomePaletteJobsTest {
    /**
     * The biome the brush and bucket tests paint with; it is an Identifier because ServerTintStore
     * hands back Identifiers, not strings.
     */
    private static final Identifier SWAMP = Identifier.parse("minecraft:swamp");
    /**
     * Replaced before every test by open, so no console state carries from one test to the next
     * through this field.
     */
    private Console c;

    @BeforeEach
    void open() {
        // Every test begins here, in a new world with nothing given yet.
        c = Console.open(Host.start());
    }

    @AfterEach
    void leave() {
        // Leaves the world after each test; the joining test has already typed quit itself, and
        // this still runs after it.
        c.run("quit");
    }

    private String run(String... lines) {
        // Outputs are joined with nothing between them, so a contains check can match text from
        // any of the lines; no lines gives an empty string.
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(c.run(line));
        return out.toString();
    }

    private Identifier tint(int x, int y, int z) {
        // Reads the store, not the block, so a tint left on a block that is now air still shows
        // here until the chunk is pruned; null where nothing is stored.
        return ServerTintStore.get(c.world.level).get(new BlockPos(x, y, z));
    }

    private static String clientTint(int x, int y, int z) {
        // null when the client store has nothing there; orElseThrow makes a biome holder without a
        // registry key fail the test instead of reading as untinted.
        Holder<Biome> biome = ClientTintStore.biomeAt(new BlockPos(x, y, z));
        return biome == null ? null : biome.unwrapKey().orElseThrow().identifier().toString();
    }

    /** The main hand's item through the tinting table (at 0 64 0), tinted with the first biome the search shows. */
    private String table(String search) {
        // Always places the table at 0 64 0, replacing what is there, so repeated calls reuse the
        // same spot. The closing hand line makes the returned text end with what the main hand
        // holds once the screen is closed, which the callers check.
        return run("setblock 0 64 0 biomepalette:tinting_table", "use 0 64 0", "click 240 268", "click 227 100",
                "click 260 90", "type " + search, "tick", "click 253 104", "click 227 146", "click 240 268", "close", "hand");
    }

    /** A biome brush set to swamp through its paint screen, then used on grass at 0 64 0. */
    private String brushGrass() {
        // Paints the one grass block at 0 64 0 with swamp and does not tick, so the tint is in the
        // server store but not yet on the client; callers add a tick when they need the client
        // side.
        return run("give biomepalette:biome_brush", "sneak on", "use", "type swamp", "click 205 116", "click 440 272",
                "sneak off", "setblock 0 64 0 minecraft:grass_block", "tp 0 65 3", "use 0 64 0");
    }

    @Test
    void tintingTableTintsBlocksAndBucketsAndStripsWithOriginal() {
        // Five blocks, so the stack count can be checked as it passes through the table twice: it
        // stays 5 while the item becomes a tinted block and back.
        run("give minecraft:grass_block 5");
        String out = table("desert");
        assertTrue(out.contains("screen opened: com.torlevik.biomepalette.client.screen.TintingTableScreen \"Tinting Table\""), out);
        assertTrue(out.contains("main hand: 5 biomepalette:tinted_block \"Desert block.minecraft.grass_block\""), out);
        // a tinted block back in, "Original" (the first entry) strips the tint
        out = table("original");
        assertTrue(out.contains("main hand: 5 minecraft:grass_block"), out);
        run("offhand", "give minecraft:water_bucket");
        // The expected name shows that the first result for the search swamp is Mangrove Swamp,
        // not Swamp, and that a water bucket comes back as a tinted bucket, one of them.
        assertTrue(table("swamp").contains("main hand: 1 biomepalette:tinted_bucket \"Mangrove Swamp Water Bucket\""));
    }

    @Test
    void biomeBrushPaintsThroughItsScreenAndTheTintReachesTheClientOnTick() {
        // Searching zzz first leaves the list empty, so the screen's no-match text can be checked
        // before a real search is typed.
        String out = run("give biomepalette:biome_brush", "sneak on", "use", "type zzz", "screen");
        assertTrue(out.contains("screen opened: com.torlevik.biomepalette.client.screen.BiomePaintScreen"), out);
        assertTrue(out.contains("No biome matches your"), out); // the empty search
        // Three backspaces remove the three letters of zzz, so swamp is typed into an empty search
        // field.
        out = run("key backspace", "key backspace", "key backspace", "type swamp", "click 205 116", "click 400 249", "screen");
        assertTrue(out.contains("text \"Swamp\"") && out.contains("Blend: painted"), out);
        out = run("click 440 272", "hand");
        // The brush's settings read back from its item: biome swamp, radius 0 and Blend 1, the
        // same blend the server store later reports from blendAt.
        assertTrue(out.contains("BiomePaint:{Configured:1b,Biome:\"minecraft:swamp\",Radius:0,Target:0,Blend:1}"), out); // via paint_tool
        run("sneak off", "setblock 0 64 0 minecraft:grass_block", "tp 0 65 3", "use 0 64 0");
        // Using the brush writes both the tint and the blend to the server store at once, with no
        // tick between.
        assertEquals(SWAMP, tint(0, 64, 0));
        assertEquals(1, ServerTintStore.get(c.world.level).blendAt(new BlockPos(0, 64, 0)));
        assertNull(clientTint(0, 64, 0)); // the level tick flushes the changed chunk (chunk_tint)
        run("tick");
        assertEquals("minecraft:swamp", clientTint(0, 64, 0));
        // show prints the colour of each tint layer; layer 0 is checked once the tick has sent the
        // tint to the client.
        assertTrue(run("show 0 64 0").contains("tint layer 0: 6A7039"));
    }

    @Test
    void whileAPaintedBlockIsColouredTheClientLevelsBiomeThereIsThePaintedOne() {
        brushGrass();
        run("tick");
        BlockPos pos = new BlockPos(0, 64, 0);
        List<String> seen = new ArrayList<>(); // a tint layer that asks the client level for the biome where it colours
        BlockColors colors = new BlockColors();
        // Both methods return -1, so the test looks only at the biome recorded in seen, not at any
        // colour this source gives.
        colors.register(List.of(new BlockTintSource() {
            @Override
            public int color(BlockState state) {
                return -1;
            }

            @Override
            public int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos at) {
                seen.add(c.world.clientLevel.getBiome(at).unwrapKey().orElseThrow().identifier().toString());
                return -1;
            }
        }), Blocks.GRASS_BLOCK);
        // Tint index 0 makes the registered source colour this one position; seen must then hold
        // exactly one entry, the painted biome.
        new ModelBlockRenderer(false, false, colors).computeTintColor(c.world.clientLevel, c.world.clientLevel.getBlockState(pos), pos, 0);
        assertEquals(List.of("minecraft:swamp"), seen);
        assertEquals("minecraft:plains", c.world.clientLevel.getBiome(pos).unwrapKey().orElseThrow().identifier().toString()); // not colouring
    }

    @Test
    void biomeBucketPaintsASphereAndWholeWaterColumnsWithACooldown() {
        // The screen must report radius 2 for the bucket before it is used.
        String out = run("give biomepalette:biome_bucket", "sneak on", "use", "type swamp", "click 176 105", "click 152 245",
                "screen", "click 450 286", "sneak off");
        assertTrue(out.contains("screen opened: com.torlevik.biomepalette.client.screen.BucketScreen") && out.contains("Radius: 2"), out);
        // Around 0 64 0 with radius 2: grass at x 2 is inside and x 3 is not, the stone at x 1 is
        // inside but cannot be tinted, and the water top at -1 66 -1 lies sqrt(1+4+1), about 2.45,
        // away, outside the sphere.
        run("setblock 0 64 0 minecraft:grass_block", "setblock 2 64 0 minecraft:grass_block", "setblock 3 64 0 minecraft:grass_block",
                "setblock 1 64 0 minecraft:stone", "setblock -1 64 -1 minecraft:water", "setblock -1 65 -1 minecraft:water",
                "setblock -1 66 -1 minecraft:water", "tp 0 65 3");
        assertTrue(run("use 0 64 0").contains("server SUCCESS"));
        assertEquals(List.of(SWAMP, SWAMP), List.of(tint(0, 64, 0), tint(2, 64, 0)));
        assertNull(tint(3, 64, 0)); // outside the sphere
        assertNull(tint(1, 64, 0)); // stone does not change colour
        assertEquals(SWAMP, tint(-1, 66, -1)); // outside the sphere, but in the column of water it reached
        // A second use straight away is refused while the cooldown runs; five ticks later the same
        // use succeeds, so the cooldown ends within those five ticks.
        assertTrue(run("use 0 64 0").contains("server FAIL")); // cooldown
        assertTrue(run("tick 5", "use 0 64 0").contains("server SUCCESS"));
    }

    @Test
    void tintedBlockItemPlacesBothHalvesAndTintedBucketPlacesTintedWater() {
        run("give minecraft:tall_grass 2");
        table("badlands");
        // Placing the tinted tall grass on top of the stone at 2 64 0 puts the lower half at 65
        // and the upper half at 66, and both halves must carry the badlands tint.
        String out = run("setblock 2 64 0 minecraft:stone", "use 2 64 0 up", "show 2 66 0");
        assertTrue(out.contains("2 66 0: minecraft:tall_grass[half=upper]") && out.contains("tint layer 0: 90814D"), out);
        assertEquals(List.of("minecraft:badlands", "minecraft:badlands"), List.of(tint(2, 65, 0).toString(), tint(2, 66, 0).toString()));
        run("offhand", "give minecraft:water_bucket");
        table("warm");
        // The search warm gives warm ocean first, as the stored tint then shows; emptying the
        // bucket leaves a plain bucket in the hand.
        out = run("setblock 0 64 3 minecraft:stone", "use 0 64 3 up", "hand", "tick", "show 0 65 3");
        assertTrue(out.contains("main hand: 1 minecraft:bucket") && out.contains("water 43D5EE"), out);
        assertEquals("minecraft:warm_ocean", tint(0, 65, 3).toString());
    }

    @Test
    void breakingATintedBlockDropsATintedCarrierAndClearsTheTint() {
        brushGrass();
        String out = run("break 0 64 0", "entities");
        // The drop is named for its tint, and the server store no longer holds a tint at the
        // broken spot.
        assertTrue(out.contains("holding 1 biomepalette:tinted_block \"Swamp block.minecraft.grass_block\""), out); // tinted_drop
        assertNull(tint(0, 64, 0));
    }

    @Test
    void placingClearsAnInheritedTintUnlessPlacedTinted() {
        brushGrass();
        run("setblock 0 65 0 minecraft:short_grass"); // grows: inherits the ground's tint
        assertEquals(SWAMP, tint(0, 65, 0));
        run("break 0 65 0", "offhand", "give minecraft:short_grass", "use 0 64 0 up"); // placed by hand: cleared
        // Checking the block proves the hand placement happened, so the null tint that follows
        // means placing cleared it, not that nothing was placed.
        assertEquals("minecraft:short_grass", BuiltInRegistries.BLOCK.getKey(c.world.level.getBlockState(new BlockPos(0, 65, 0)).getBlock()).toString());
        assertNull(tint(0, 65, 0));
    }

    @Test
    void watchingAChunkSendsItsTintsAndLoadingItPrunesTintsOnAir() {
        brushGrass();
        // A second painted block and a tick send both tints to the client; the first block is then
        // made air, leaving its tint in the store.
        run("setblock 1 64 0 minecraft:grass_block", "use 1 64 0", "tick", "setblock 0 64 0 minecraft:air");
        assertEquals(SWAMP, tint(0, 64, 0)); // the store still holds the tint of what is now air
        // Going a thousand blocks away and back leaves the origin chunk unwatched, then loaded and
        // watched again, which the next three checks depend on.
        run("tp 1000 65 1000");
        assertNull(clientTint(1, 64, 0)); // unwatched: the client forgot the chunk
        run("tp 0 65 3");
        assertNull(tint(0, 64, 0)); // pruned on load
        assertEquals("minecraft:swamp", clientTint(1, 64, 0)); // sent on watch
    }

    @Test
    void joiningReportsTintableBlocksAndLeavingClearsTheStores() {
        brushGrass();
        run("tick");
        // The blocks this player's client reported as tintable: the glass panel of another mod is
        // among them, plain stone is not.
        var reported = TintableBlocks.reportedFor(c.world.player.getUUID());
        assertTrue(reported.contains(Identifier.parse("minecraft:grass_block")) && reported.contains(Identifier.parse("terrariums:glass_panel")));
        assertFalse(reported.contains(Identifier.parse("minecraft:stone")));
        assertTrue(ClientTintStore.hasAny());
        // After quitting, both the report kept for this player and the client store must be empty.
        assertTrue(run("quit").contains("left the world"));
        assertTrue(TintableBlocks.reportedFor(c.world.player.getUUID()).isEmpty());
        assertFalse(ClientTintStore.hasAny());
    }

    @Test
    void configOptionsChangeWhatGetsTinted() {
        // The config is one shared object, so finally puts every value changed here back, even
        // when an assertion fails: radius 8, no blacklist and the three switches on.
        BPConfig config = BPConfig.CONFIG;
        try {
            config.maxPaintRadius.set(2); // the bucket set to radius 8 paints radius 2
            run("give biomepalette:biome_bucket", "sneak on", "use", "click 314 245", "click 450 286", "sneak off",
                    "setblock 0 64 0 minecraft:grass_block", "setblock 3 64 0 minecraft:grass_block", "tp 0 65 3", "use 0 64 0");
            // The bucket was given no search here and paints plains; with the cap at 2, the block
            // 3 away stays untinted.
            assertEquals(Identifier.parse("minecraft:plains"), tint(0, 64, 0));
            assertNull(tint(3, 64, 0));

            config.blacklist.set(List.of("minecraft:grass_block"));
            // tick 5 waits out the bucket's cooldown from its use above before the blacklisted
            // grass is tried.
            run("tick 5", "setblock 5 64 0 minecraft:grass_block", "tp 5 65 3", "use 5 64 0");
            assertNull(tint(5, 64, 0));
            config.blacklist.set(List.of());

            run("offhand", "tick", "give terrariums:glass_panel"); // reported by the client, not in the tag
            assertTrue(table("swamp").contains("main hand: 1 biomepalette:tinted_block"));
            // With auto-detection off the table refuses the reported block, so Original leaves it
            // a tinted block; switched back on, Original strips it to the panel.
            config.autoDetectTintedBlocks.set(false);
            assertTrue(table("original").contains("main hand: 1 biomepalette:tinted_block")); // refused, so not stripped
            config.autoDetectTintedBlocks.set(true);
            assertTrue(table("original").contains("main hand: 1 terrariums:glass_panel"));

            // a block with a block entity, made tintable as a data pack would
            Block perch = BuiltInRegistries.BLOCK.getValue(Identifier.parse("natureworkshop:bird_perch"));
            // Once the perch is in the TINTABLE tag, the two canTint checks after this differ only
            // by allowBlockEntities, which applies because the perch has a block entity.
            BuiltInRegistries.BLOCK.addToTag(TintableBlocks.TINTABLE, perch.builtInRegistryHolder());
            config.allowBlockEntities.set(false);
            assertFalse(TintableBlocks.canTint(perch.defaultBlockState(), null));
            config.allowBlockEntities.set(true);
            assertTrue(TintableBlocks.canTint(perch.defaultBlockState(), null));

            for (boolean flowing : new boolean[]{true, false}) {
                config.tintFlowingWater.set(flowing);
                // Each pass has its own row, z 10 or z 20, so water from the first pass cannot
                // reach the second; water set at x 0 flows onto the stone at x 1 within the six
                // ticks.
                int z = flowing ? 10 : 20;
                run("setblock 0 64 " + z + " minecraft:stone", "setblock 1 64 " + z + " minecraft:stone",
                        "//pos1 0,65," + z, "//pos2 0,65," + z, "//set water@swamp", "tick 6");
                assertEquals(flowing ? SWAMP : null, tint(1, 65, z), "water flowing from tinted water");
            }
        } finally {
            config.maxPaintRadius.set(8);
            config.blacklist.set(List.of());
            config.autoDetectTintedBlocks.set(true);
            config.allowBlockEntities.set(true);
            config.tintFlowingWater.set(true);
        }
    }

    @Test
    void worldEditSyntaxTintsLevelBlocks() {
        brushGrass();
        // Three blocks are selected: painted grass at 0, fresh grass at 1, stone at 2. Sets that
        // touch only tintable blocks report 2; setting grass everywhere turns the stone too, and
        // reports 3.
        String out = run("setblock 1 64 0 minecraft:grass_block", "setblock 2 64 0 minecraft:stone", "//pos1 0,64,0", "//pos2 2,64,0",
                "//count #tinted", "//count grass_block@swamp", "//set #tint[desert]", "//count #tinted[desert]",
                "//replace #tinted #blend[painted]", "//count #blended[painted]", "//count #flat", "//set grass_block@jungle",
                "//set #untint", "//count #tinted", "//set #tint[nope]", "//set stone@jungle");
        // Each command prints one message; the filter drops the position-set lines and cuts the
        // nine characters of "message: ", so the list lines up with the commands in order.
        assertEquals(List.of("Counted: 1", "Counted: 1", "Operation completed (2 blocks affected).", "Counted: 2",
                "Operation completed (2 blocks affected).", "Counted: 2", "Counted: 0", "Operation completed (3 blocks affected).",
                "Operation completed (3 blocks affected).", "Counted: 0",
                "Unknown biome 'nope'. Use a full id such as minecraft:swamp if the name is shared by more than one mod.",
                "stone does not change colour with the biome, so it cannot be tinted."),
                out.lines().filter(l -> l.startsWith("message: ") && !l.contains("position set")).map(l -> l.substring(9)).toList());
        // Setting jungle grass again and ticking shows the stone at x 2 really became grass, and
        // that its tint reached the client.
        run("//set grass_block@jungle", "tick");
        assertEquals("minecraft:grass_block", BuiltInRegistries.BLOCK.getKey(c.world.level.getBlockState(new BlockPos(2, 64, 0)).getBlock()).toString());
        assertEquals("minecraft:jungle", clientTint(2, 64, 0));
    }

    @Test
    void natureWorkshopsCreativeTabHoldsTheTools() {
        // tabs prints each creative tab with its items in order; the three Biome Palette tools
        // must follow the bat crevice in Nature Workshop's tab.
        String out = run("tabs");
        assertTrue(out.contains("tab natureworkshop:nature_workshop \"Nature Workshop\": ")
                && out.contains("natureworkshop:bat_crevice biomepalette:biome_brush biomepalette:biome_bucket biomepalette:tinting_table"), out);
    }
}
