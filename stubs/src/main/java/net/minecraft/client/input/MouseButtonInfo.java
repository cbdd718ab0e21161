// Stand-in for Minecraft's MouseButtonInfo (not served here): which mouse button and the modifier bits held.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
