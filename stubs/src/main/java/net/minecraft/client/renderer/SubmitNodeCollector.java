// Stand-in for Minecraft's SubmitNodeCollector (not served here): where renderers submit what to draw (custom geometry, text, models and model parts, ...); every kind defaults to ignoring it.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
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

    default <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int light, int overlay,
            int tint, TextureAtlasSprite sprite, int outline, ModelFeatureRenderer.CrumblingOverlay crumbling) {}

    default void submitModelPart(ModelPart part, PoseStack pose, RenderType type, int light, int overlay,
            TextureAtlasSprite sprite, boolean sheeted, boolean foil, int tint, ModelFeatureRenderer.CrumblingOverlay crumbling,
            int outline) {}
}
