// Stand-in for Minecraft's CameraRenderState (not served here): the camera as seen by a frame: position and orientation.
package net.minecraft.client.renderer.state.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class CameraRenderState {
    public BlockPos blockPos = BlockPos.ZERO;
    public Vec3 pos = Vec3.ZERO;
    public boolean initialized;
    public Quaternionf orientation = new Quaternionf();
}
