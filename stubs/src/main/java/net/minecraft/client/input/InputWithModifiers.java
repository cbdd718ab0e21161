// Stand-in for Minecraft's InputWithModifiers (not served here): a key or mouse input with its modifier bits.
package net.minecraft.client.input;

public interface InputWithModifiers {
    int modifiers();
}
