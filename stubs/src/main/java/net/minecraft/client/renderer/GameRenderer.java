// Stand-in for Minecraft's GameRenderer (not served here): owns the main camera, lighting and feature dispatcher; renders nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Lighting;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final Lighting lighting = new Lighting();
    private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();

    public Camera mainCamera() { return mainCamera; }
    public Camera getMainCamera() { return mainCamera; }
    public Lighting lighting() { return lighting; }
    public Lighting getLighting() { return lighting; }
    public FeatureRenderDispatcher getFeatureRenderDispatcher() { return featureRenderDispatcher; }
}
