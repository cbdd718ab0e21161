// Stand-in for Minecraft's Weighted (not served here): a value with a weight.
package net.minecraft.util.random;

public record Weighted<T>(T value, int weight) {
}
