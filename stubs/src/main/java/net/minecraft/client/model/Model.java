// Stand-in for Minecraft's Model (not served here): a model posed from a render state, then drawn into a vertex consumer; draws nothing.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public abstract class Model<S> {
    public void setupAnim(S state) {}

    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int colour) {}
}
