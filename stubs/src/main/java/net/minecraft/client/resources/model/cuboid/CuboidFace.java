// Stand-in for Minecraft's CuboidFace (not served here): a model element face; UVs is its texture box in pixels (0..16).
package net.minecraft.client.resources.model.cuboid;

import net.minecraft.core.Direction;

public record CuboidFace(Direction cullForDirection, int tintIndex, String texture, UVs uvs) {
    public record UVs(float minU, float minV, float maxU, float maxV) {
        public float getVertexU(int corner) { return corner == 0 || corner == 1 ? minU : maxU; }
        public float getVertexV(int corner) { return corner == 0 || corner == 3 ? minV : maxV; }
    }
}
