// Stand-in for Minecraft's BeaconRenderer (not served here): the beam texture and the beam-column submit (custom geometry; drawn by no one).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public final class BeaconRenderer {
    public static final Identifier BEAM_LOCATION = Identifier.withDefaultNamespace("textures/entity/beacon_beam.png");

    private BeaconRenderer() {}

    /** Submits one beam section as custom geometry (a square column of the beam texture). */
    public static void submitBeaconBeam(PoseStack pose, SubmitNodeCollector collector, Identifier texture, float textureScale,
            float animation, int yOffset, int height, int colour, float beamRadius, float glowRadius) {
        RenderType type = RenderTypes.entityTranslucent(texture);
        // Ignores animation and glowRadius: Minecraft also scrolls the beam texture and draws an
        // outer glow.
        collector.submitCustomGeometry(pose, type, (p, out) -> {
            float r = beamRadius, y0 = yOffset, y1 = yOffset + height;
            float[][] sides = {{-r, -r, r, -r}, {r, -r, r, r}, {r, r, -r, r}, {-r, r, -r, -r}};
            for (float[] s : sides) {
                out.addVertex(p, 0.5F + s[0], y0, 0.5F + s[1]).setColor(colour).setUv(0, y1 * textureScale);
                out.addVertex(p, 0.5F + s[0], y1, 0.5F + s[1]).setColor(colour).setUv(0, y0 * textureScale);
                out.addVertex(p, 0.5F + s[2], y1, 0.5F + s[3]).setColor(colour).setUv(1, y0 * textureScale);
                out.addVertex(p, 0.5F + s[2], y0, 0.5F + s[3]).setColor(colour).setUv(1, y1 * textureScale);
            }
        });
    }
}
