// Stand-in for Minecraft's MouseHandler (not served here): the last cursor position, set by the host.
package net.minecraft.client;

public class MouseHandler {
    private double x;
    private double y;

    public double xpos() { return x; }
    public double ypos() { return y; }
    public void setPos(double x, double y) { this.x = x; this.y = y; }
    /**
     * Always false here; the game grabs the mouse during play.
     */
    public boolean isMouseGrabbed() { return false; }
}
