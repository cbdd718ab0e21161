// Stand-in for Minecraft's CharacterEvent (not served here): one typed character as a record of codepoint and modifiers.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) implements InputWithModifiers {
    public CharacterEvent(int codepoint) { this(codepoint, 0); }
    public String codepointAsString() { return Character.toString(codepoint); }
}
