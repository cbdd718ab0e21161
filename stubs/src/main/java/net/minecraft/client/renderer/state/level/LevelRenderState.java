// Stand-in for Minecraft's LevelRenderState (not served here): what a level frame is drawn from; the camera part is what mods read.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public long gameTime;
}
