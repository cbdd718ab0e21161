// Stand-in for Minecraft's ModelFeatureRenderer (not served here): CrumblingOverlay is a block's break progress for its overlay.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;

public class ModelFeatureRenderer {
    public record CrumblingOverlay(int progress, PoseStack.Pose cameraPose) {}
}
