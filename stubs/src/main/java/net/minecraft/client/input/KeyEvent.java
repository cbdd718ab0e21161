// Stand-in for Minecraft's KeyEvent (not served here): a key press as a record of GLFW key, scancode and modifier bits.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public boolean hasShiftDown() { return (modifiers & 1) != 0; }
    public boolean hasControlDown() { return (modifiers & 2) != 0; }
    public boolean hasAltDown() { return (modifiers & 4) != 0; }
    public boolean isEscape() { return key == 256; }
    public int input() { return key; }
}
