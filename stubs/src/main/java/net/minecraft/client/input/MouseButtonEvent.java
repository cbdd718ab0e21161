// Stand-in for Minecraft's MouseButtonEvent (not served here): a click position and its button.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) implements InputWithModifiers {
    public MouseButtonEvent(double x, double y, int button) { this(x, y, new MouseButtonInfo(button, 0)); }
    public int button() { return buttonInfo.button(); }
    public int modifiers() { return buttonInfo.modifiers(); }
}
