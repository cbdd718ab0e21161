// Stand-in for Minecraft's KeyboardHandler (not served here): keeps the clipboard text.
package net.minecraft.client;

public class KeyboardHandler {
    /**
     * Held in memory here; the game reads and writes the system clipboard.
     */
    private String clipboard = "";

    public String getClipboard() { return clipboard; }
    public void setClipboard(String text) { clipboard = text == null ? "" : text; }
}
