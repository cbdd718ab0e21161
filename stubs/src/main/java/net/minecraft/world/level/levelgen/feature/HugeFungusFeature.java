// Stand-in for Minecraft's HugeFungusFeature (not served here): the huge fungus feature kind (places nothing here).
package net.minecraft.world.level.levelgen.feature;

public class HugeFungusFeature extends Feature<HugeFungusConfiguration> {
}
