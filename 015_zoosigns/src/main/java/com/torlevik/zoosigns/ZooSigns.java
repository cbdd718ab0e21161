package com.torlevik.zoosigns;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_2960;

/**
 * Common entry point: loads the config and registers the mod's common parts,
 * packets and events.
 */
public class ZooSigns implements ModInitializer {
  public static final String MODID = "zoosigns";
  /** The mod's former id. */
  public static final String OLD_MODID = "terrariums";

  @Override
  public void onInitialize() {
    // Runs once at startup. The config is loaded before any other part is set up or registered.
    ZooSignsConfig.load();
    Zoo.init();
    ZooPackets.register();
    ZooEvents.register();
  }

  public static class_2960 id(String path) {
    // Used for every channel and resource id the mod creates.
    return new class_2960(MODID, path);
  }
}
