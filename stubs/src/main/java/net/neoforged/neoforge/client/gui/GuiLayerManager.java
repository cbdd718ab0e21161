// Stand-in for NeoForge's GuiLayerManager (not served here): HUD layers in order (vanilla ids as anchors); render draws them all.
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public class GuiLayerManager {
    public record NamedLayer(Identifier name, GuiLayer layer) {}

    private final List<NamedLayer> layers = new ArrayList<>();

    public GuiLayerManager() {
        // Each vanilla id gets an empty layer, so render draws none of the vanilla HUD, unlike
        // NeoForge.
        for (Identifier id : VanillaGuiLayers.ALL) layers.add(new NamedLayer(id, (g, d) -> {}));
    }

    public void add(Identifier anchor, Identifier id, GuiLayer layer, boolean above) {
        int at = above ? layers.size() : 0;
        for (int i = 0; anchor != null && i < layers.size(); i++)
            if (layers.get(i).name().equals(anchor)) at = above ? i + 1 : i;
        layers.add(at, new NamedLayer(id, layer));
    }

    public List<NamedLayer> layers() { return layers; }

    public void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        for (NamedLayer l : layers) l.layer().render(graphics, delta);
    }
}
