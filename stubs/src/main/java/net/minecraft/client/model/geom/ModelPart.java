// Stand-in for Minecraft's ModelPart (not served here): one part of a model, drawn into a vertex consumer; draws nothing.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public class ModelPart {
    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay, int colour) {}
}
