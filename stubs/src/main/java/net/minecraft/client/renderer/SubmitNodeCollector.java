// Stand-in for Minecraft's SubmitNodeCollector (not served here): where renderers submit what to draw (custom geometry, text, ...); every kind defaults to ignoring it.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface SubmitNodeCollector {
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }

    default void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {}

    default void submitShapeOutline(PoseStack pose, VoxelShape shape, RenderType type, int colour, float width, boolean flag) {}

    default void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
            Font.DisplayMode mode, int light, int colour, int background, int outline) {}
}
