// Stand-in for Minecraft's ConfiguredWorldCarver (not served here): a cave/canyon carver with its settings (nothing is carved here).
package net.minecraft.world.level.levelgen.carver;

public record ConfiguredWorldCarver<C>(C config) {
}
