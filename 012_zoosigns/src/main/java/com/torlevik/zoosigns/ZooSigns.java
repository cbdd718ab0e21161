package com.torlevik.zoosigns;

import net.fabricmc.api.ModInitializer;
import net.minecraft.resources.Identifier;

/** Mod entry point and the shared id helper for the whole mod. */
public class ZooSigns implements ModInitializer {

    public static final String MODID = "zoosigns";

    /** The mod's previous id. */
    public static final String OLD_MODID = "terrariums";

    @Override
    public void onInitialize() {
        // The config loads before Zoo, the packets and the events are set up.
        ZooSignsConfig.load();
        Zoo.init();
        ZooPackets.register();
        ZooEvents.register();
    }

    /**
     * Every payload id goes through here, so all of them share the MODID namespace. OLD_MODID is
     * never used by this helper.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MODID, path);
    }
}
