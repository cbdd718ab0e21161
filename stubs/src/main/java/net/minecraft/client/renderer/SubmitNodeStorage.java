// Stand-in for Minecraft's SubmitNodeStorage (not served here): keeps what was submitted until the features are rendered (then dropped; nothing is drawn).
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;

public class SubmitNodeStorage implements SubmitNodeCollector {
    public record Geometry(PoseStack.Pose pose, RenderType type, CustomGeometryRenderer renderer) {}

    public record Text(PoseStack.Pose pose, float x, float y, String text, int colour) {}

    private final List<Geometry> geometry = new ArrayList<>();
    private final List<Text> texts = new ArrayList<>();

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
        geometry.add(new Geometry(pose.last().copy(), type, renderer));
    }

    @Override
    public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
            Font.DisplayMode mode, int light, int colour, int background, int outline) {
        texts.add(new Text(pose.last().copy(), x, y, Font.plain(text), colour));
    }

    public List<Geometry> geometry() { return geometry; }
    public List<Text> texts() { return texts; }

    public void clear() {
        geometry.clear();
        texts.clear();
    }
}
