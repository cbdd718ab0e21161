// Stand-in for Minecraft's LevelRenderer (not served here): renders nothing.
package net.minecraft.client.renderer;

public class LevelRenderer {
    public void allChanged() {}
    public void setBlocksDirty(int x0, int y0, int z0, int x1, int y1, int z1) {}
}
