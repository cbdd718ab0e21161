package com.torlevik.zoosigns;

import net.neoforged.neoforge.common.ModConfigSpec;

/** General settings. Each read falls back to its default while the config is not loaded yet. */
public final class ZooSignsConfig {

    public static final ModConfigSpec SPEC;

    /** Silence every message the mod shows a player. */
    public static final ModConfigSpec.BooleanValue DISABLE_MESSAGES;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Every push needs its pop before build. The one key ends up at general.disableMessages.
        builder.comment("Zoo Signs").push("general");
        DISABLE_MESSAGES = builder.comment(
                "Silence every message the mod shows a player - the action bar lines about",
                "cameras, paper and photos that cannot be read.")
                .define("disableMessages", false);
        builder.pop();
        SPEC = builder.build();
    }

    private ZooSignsConfig() {}

    public static boolean messagesDisabled() {
        // get() throws IllegalStateException until the config loads. Until then messages show, as
        // with the default false.
        try {
            return DISABLE_MESSAGES.get();
        } catch (IllegalStateException notLoadedYet) {
            return false;
        }
    }
}
