package com.torlevik.natureworkshop;

import com.torlevik.terrariums.platform.ModConfigSpec;

/** The Nature Workshop's settings. */
public final class NatureWorkshopConfig {

    public static final ModConfigSpec SPEC;

    /** Whether the Trait Editor is limited to creative mode and operators; off by default. */
    public static final ModConfigSpec.BooleanValue TRAIT_EDITOR_CREATIVE_ONLY;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // The setting sits under the "general" section. The pop below must match this push before
        // build().
        b.comment("Nature Workshop").push("general");
        TRAIT_EDITOR_CREATIVE_ONLY = b
                .comment("Limit the Trait Editor to players in creative mode and operators.",
                        "",
                        "Off (the default), anyone can restyle a mob's variant and colour.")
                .define("traitEditorCreativeOnly", false);
        b.pop();
        SPEC = b.build();
    }

    private NatureWorkshopConfig() {
    }

    /** Read defensively; the config is not necessarily loaded yet. */
    public static boolean traitEditorCreativeOnly() {
        try {
            // get() throws IllegalStateException before the config is loaded. Falling back to
            // false matches the default, so the result is the same as an untouched config.
            return TRAIT_EDITOR_CREATIVE_ONLY.get();
        } catch (IllegalStateException notLoadedYet) {
            return false;
        }
    }
}
