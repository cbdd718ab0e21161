// Stand-in for Minecraft's BlockModelLighter (not served here): per-quad lighting for meshing: works out whether a quad lies on the block's face (cubic); light is full.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelLighter {
    protected boolean faceCubic;

    /** Sets faceCubic when every corner of the quad lies on the block face it points out of. */
    public void prepareQuadShape(BlockAndTintGetter level, BlockState state, BlockPos pos, BakedQuad quad,
            boolean ambientOcclusion) {
        Direction d = quad.direction();
        boolean on = true;
        for (int i = 0; i < 4; i++) {
            var p = quad.position(i);
            float c = switch (d.getAxis()) { case X -> p.x(); case Y -> p.y(); case Z -> p.z(); };
            float edge = d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1.0F : 0.0F;
            on &= Math.abs(c - edge) < 1.0E-4F;
        }
        faceCubic = on;
    }

    public boolean faceCubic() { return faceCubic; }

    public int lightCoords() { return 0xF000F0; }
}
