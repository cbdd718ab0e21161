// Stand-in for Mojang's Window (not served here): a fixed-size window with a GUI scale; no real window is opened.
package com.mojang.blaze3d.platform;

public class Window {
    private final int width;
    private final int height;
    private int guiScale;

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    public void setGuiScale(int scale) { guiScale = scale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / (double) guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / (double) guiScale); }
    public long handle() { return 0L; }
}
