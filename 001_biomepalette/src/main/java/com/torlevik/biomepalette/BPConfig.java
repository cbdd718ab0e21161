/*
 * Builds the mod's config spec once, in a static initializer, from a private constructor that
 * declares three sections: painting (bucket radius), general (auto-detection, blacklist, block
 * entities) and water (flow tinting). CONFIG holds the typed value handles and SPEC the spec to
 * register, and both come from the same builder pass, so every handle belongs to that spec.
 */
package com.torlevik.biomepalette;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class BPConfig {
    public static final ModConfigSpec SPEC;
    public static final BPConfig CONFIG;

    static {
        // configure runs the constructor against the builder and returns the instance paired with
        // the finished spec, so every value must be defined inside the constructor to be part of
        // SPEC.
        var pair = new ModConfigSpec.Builder().configure(BPConfig::new);
        CONFIG = pair.getLeft();
        SPEC = pair.getRight();
    }

    public final ModConfigSpec.BooleanValue autoDetectTintedBlocks;
    public final ModConfigSpec.ConfigValue<List<? extends String>> blacklist;
    public final ModConfigSpec.BooleanValue allowBlockEntities;
    public final ModConfigSpec.BooleanValue tintFlowingWater;
    public final ModConfigSpec.IntValue maxPaintRadius;

    private BPConfig(ModConfigSpec.Builder builder) {
        builder.push("painting");
        // The default of 8 is also the upper bound of the allowed range 2 to 8.
        maxPaintRadius = builder
                .comment("Maximum bucket radius: blocks use a sphere; water extends through connected vertical columns.")
                .defineInRange("maxPaintRadius", 8, 2, 8);
        // Each push must be matched by a pop before the next section starts, or the following keys
        // would nest inside this section.
        builder.pop();

        builder.comment("Biome Palette configuration").push("general");
        autoDetectTintedBlocks = builder.comment(
                        "Automatically allow any block that actually has biome-dependent colouring.",
                        "Colour handlers only exist on the client, so clients report their detected set",
                        "to the server on join. Turn this off to restrict tinting to the",
                        "#biomepalette:tintable block tag only.")
                .define("autoDetectTintedBlocks", true);
        blacklist = builder.comment("Block IDs that can never be tinted. Accepts exact IDs, e.g. \"minecraft:water\".")
                .defineList("blacklist", List.of(), o -> o instanceof String);
        allowBlockEntities = builder.comment("Allow tinting blocks that have a block entity.")
                .define("allowBlockEntities", true);
        builder.pop();

        builder.comment("Tinted water").push("water");
        tintFlowingWater = builder
                .comment("Carry a water tint downstream as the water flows.",
                        "Only water that actually spreads from a tinted block inherits the colour, so",
                        "water that was already there is never recoloured. Turn this off to colour",
                        "nothing but the exact blocks you place.")
                .define("tintFlowingWater", true);
        builder.pop();
    }
}
