/*
 * Declares the general switches and the assembly size cap, all built once in a static initializer
 * under one general section. TerrariumsMod registers SPEC at construction. Other code asks through
 * the small getters rather than the value fields; Notices.tell, for one, checks messagesDisabled
 * before sending. The four booleans go through a shared reader, while the integer cap has its own
 * getter with the same not-loaded fallback.
 */
package com.torlevik.terrariums;

import net.neoforged.neoforge.common.ModConfigSpec;

/** General settings. Each read falls back to its default while the config
 *  is not loaded yet. */
public final class TerrariumsConfig {

    /**
     * TerrariumsMod registers this as the LOCAL config; the value fields below hold real settings
     * only once it has been loaded.
     */
    public static final ModConfigSpec SPEC;

    /** Turn the tank customization screen off - the manager and every action
     *  it offers. */
    public static final ModConfigSpec.BooleanValue DISABLE_MANAGER_SCREEN;

    /** Stop players leaving a habitat by holding sneak. */
    public static final ModConfigSpec.BooleanValue DISABLE_SNEAK_TO_LEAVE;

    /** Silence every message the mod shows a player. */
    public static final ModConfigSpec.BooleanValue DISABLE_MESSAGES;

    /** Disable Generate Terrain and loading saved terrain presets. */
    public static final ModConfigSpec.BooleanValue DISABLE_TERRAIN_GENERATION;

    /** How many tanks may merge into one assembly. */
    public static final ModConfigSpec.IntValue MAX_TANK_MEMBERS;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Opens the general section, and every value defined before pop() nests under it.
        builder.comment("Terrariums & Aquariums").push("general");
        DISABLE_MANAGER_SCREEN = builder.comment(
                "Turn the tank customization screen off completely.",
                "",
                "Right-clicking a tank with an empty hand takes you inside it instead of",
                "opening the manager, and the server refuses every action the manager",
                "offers - biome, weather, size, scale, presets, textures and pick-up.",
                "",
                "Critter nets, spawn eggs, mob buckets and the axe lid toggle keep working,",
                "and so does stepping into a tank and building in it.")
                .define("disableManagerScreen", false);

        // Allows 1 to 3375 members, with a default of 64; 3375 is 15 cubed, the most tanks a
        // 15-block span holds in every direction.
        MAX_TANK_MEMBERS = builder.comment(
                "How many tanks may merge into one assembly.",
                "",
                "Every tank in an assembly holds a 16x16x16 slice of the habitat",
                "dimension loaded, so a large one is a real cost in memory and chunk",
                "tickets: the default of 64 already keeps up to 64 slices open. Raise",
                "it only if you know your server can carry it.",
                "",
                "The 15-block span limit is NOT configurable and still applies:",
                "habitats sit 256 blocks apart in their own dimension and a 15-block",
                "assembly already spans 240, so a wider one would run into its",
                "neighbour's space.")
                .defineInRange("maxTankMembers", 64, 1, 3375);

        // Defaults to false and is read through terrainGenerationDisabled().
        DISABLE_TERRAIN_GENERATION = builder.comment(
                "Disable Generate Terrain and loading saved terrain presets.",
                "",
                "Set this on the server to prevent players from repeatedly creating",
                "terrain blocks for free resources. Preset loading is also blocked",
                "because it copies saved blocks and would bypass this restriction.",
                "",
                "The manager, biome/weather selection, manual building and existing",
                "terrain keep working. Presets can still be saved, listed and deleted.",
                "This does not remove existing blocks or change their drops, and does",
                "not restrict water controls, mob tools or other resource mechanics.",
                "Restart the server after changing this option; a generation request",
                "already accepted before a live config reload can still finish.")
                .define("disableTerrainGeneration", false);

        // Defaults to false, so sneaking out of a habitat works unless a pack turns this on.
        DISABLE_SNEAK_TO_LEAVE = builder.comment(
                "Stop players leaving a habitat by holding sneak.",
                "",
                "Intended for map-style packs, where walking out of a tank at will would",
                "let a player escape whatever the tank was built to put them in.",
                "",
                "WARNING: with this on, nothing inside a habitat lets an ordinary player",
                "out on their own. Give them a way back - a command block running",
                "'/terrariums leave @p' is the simplest. The command needs permission",
                "level 2, so command blocks and operators can run it and players cannot,",
                "which is what keeps the restriction meaningful.")
                .define("disableSneakToLeave", false);

        // Defaults to false; Notices.tell obeys it, while Notices.show ignores it.
        DISABLE_MESSAGES = builder.comment(
                "Silence every message the mod shows a player - the action bar lines and",
                "chat notices for entering and leaving, catching and homing creatures,",
                "picking a tank up, sweeping items and so on.",
                "",
                "For map packs that narrate everything themselves and do not want a mod",
                "talking over them.",
                "",
                "Two things are deliberately not silenced. Terrain generation feedback",
                "only appears from the manager's Generate Terrain button, which a pack",
                "silencing messages has almost certainly switched off already. And the",
                "'/terrariums debug' read-out stays, because it is a developer tool behind",
                "permission level 2 that would look broken if it printed nothing.")
                .define("disableMessages", false);
        builder.pop();
        // build() completes the spec. Every static final value field has been assigned above,
        // which Java requires before the initializer ends.
        SPEC = builder.build();
    }

    private TerrariumsConfig() {}

    /**
     * Each boolean getter passes its field to read(), so a call made before loading answers false.
     */
    public static boolean managerDisabled() {
        return read(DISABLE_MANAGER_SCREEN);
    }

    public static boolean terrainGenerationDisabled() {
        return read(DISABLE_TERRAIN_GENERATION);
    }

    public static boolean sneakToLeaveDisabled() {
        return read(DISABLE_SNEAK_TO_LEAVE);
    }

    public static boolean messagesDisabled() {
        return read(DISABLE_MESSAGES);
    }

    /**
     * Kept apart from read() because it returns an int; the fallback of 64 mirrors the default
     * given to defineInRange.
     */
    public static int maxTankMembers() {
        try {
            return MAX_TANK_MEMBERS.get();
        } catch (IllegalStateException notLoadedYet) {
            return 64;
        }
    }

    /**
     * Catches only IllegalStateException, which ModConfigSpec values throw when read before their
     * config is loaded. Returning false equals the defined default of all four switches, so an
     * unloaded config behaves like a fresh config file.
     */
    private static boolean read(net.neoforged.neoforge.common.ModConfigSpec.BooleanValue value) {
        try {
            return value.get();
        } catch (IllegalStateException notLoadedYet) {
            return false;
        }
    }
}
