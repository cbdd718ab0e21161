// Stand-in for Minecraft's level render-state extractor (not served here): counts areas marked for re-meshing; nothing is meshed.
package net.minecraft.client.renderer;

public class LevelExtractor {
    private int dirtyMarks;

    public void setBlocksDirty(int x0, int y0, int z0, int x1, int y1, int z1) { dirtyMarks++; }
    public void setSectionDirty(int x, int y, int z) { dirtyMarks++; }
    public void allChanged() { dirtyMarks++; }
    public int dirtyMarks() { return dirtyMarks; }
}
