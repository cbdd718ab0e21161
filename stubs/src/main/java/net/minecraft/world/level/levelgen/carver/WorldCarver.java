// Stand-in for Minecraft's WorldCarver (not served here): a cave/canyon carver kind (nothing is carved here).
package net.minecraft.world.level.levelgen.carver;

public abstract class WorldCarver<C> {
}
