/*
 * Builds the client display spec once, in a static initializer, under a single display section
 * holding two draw distances and a glass-outline switch. TerrariumsMod registers SPEC as the
 * client config. The getters read the live values and fall back to the built-in defaults while the
 * spec is not loaded.
 */
package com.torlevik.terrariums;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client-only display settings. */
public final class TerrariumsClientConfig {

    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.IntValue INTERIOR_DISTANCE;
    public static final ModConfigSpec.IntValue TERRAIN_DISTANCE;
    public static final ModConfigSpec.BooleanValue HIDE_GLASS_OUTLINE;

    public static final int MIN_INTERIOR_DISTANCE = 8;
    public static final int MAX_INTERIOR_DISTANCE = 128;
    public static final int DEFAULT_INTERIOR_DISTANCE = 40;
    public static final int DEFAULT_TERRAIN_DISTANCE = 18;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.comment("Terrariums & Aquariums - display").push("display");
        INTERIOR_DISTANCE = builder
                .comment("How far away, in blocks, a tank's interior is still drawn. Past it a",
                          "tank shows only its frame and glass.",
                          "",
                          "Further costs frame rate in a room full of tanks, and past 64 the",
                          "server keeps sending a tank's creatures out to this distance too.")
                .defineInRange("tankInteriorDistance", DEFAULT_INTERIOR_DISTANCE,
                               MIN_INTERIOR_DISTANCE, MAX_INTERIOR_DISTANCE);
        // Bounded by the interior-distance constants, so both distances share the 8 to 128 block
        // range; nothing here ties this value to the interior distance.
        TERRAIN_DISTANCE = builder
                .comment("How far away, in blocks, the ground, plants and blocks inside a tank are",
                          "still drawn. Past it a tank shows only its water and creatures, out to",
                          "tankInteriorDistance. Further costs frame rate in a room full of tanks.")
                .defineInRange("tankTerrainDistance", DEFAULT_TERRAIN_DISTANCE,
                               MIN_INTERIOR_DISTANCE, MAX_INTERIOR_DISTANCE);
        HIDE_GLASS_OUTLINE = builder
                .comment("Leave out the black outline round the block you look at when it is glass: the",
                          "glass panels and arches, and any glass block or pane (the game's or a mod's).")
                .define("hideGlassOutline", true);
        // pop() closes the section opened by push("display"), so all three values nest under
        // display.
        builder.pop();
        SPEC = builder.build();
    }

    private TerrariumsClientConfig() {}

    public static int terrainDistance() {
        // ConfigValue.get() throws IllegalStateException before the config is loaded; the catch
        // then returns the compiled-in default of 18.
        try {
            return TERRAIN_DISTANCE.get();
        } catch (IllegalStateException notLoaded) {
            return DEFAULT_TERRAIN_DISTANCE;
        }
    }

    public static boolean hideGlassOutline() {
        try {
            return HIDE_GLASS_OUTLINE.get();
        } catch (IllegalStateException notLoaded) {
            // Matches the defined default of true, so the outline stays hidden before loading as
            // well.
            return true;
        }
    }

    public static int interiorDistance() {
        try {
            return INTERIOR_DISTANCE.get();
        } catch (IllegalStateException notLoaded) {
            // Falls back to 40, the same default the spec defines.
            return DEFAULT_INTERIOR_DISTANCE;
        }
    }
}
