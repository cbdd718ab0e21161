// Stand-in for Minecraft's FeatureRenderDispatcher (not served here): owns the submit storage; rendering the features replays custom geometry into a discarding buffer, then clears.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeStorage;

public class FeatureRenderDispatcher {
    private final SubmitNodeStorage storage = new SubmitNodeStorage();

    public SubmitNodeStorage getSubmitNodeStorage() { return storage; }

    public void renderAllFeatures() {
        MultiBufferSource.Discard sink = new MultiBufferSource.Discard();
        // Vertices are discarded here; Minecraft draws them.
        for (SubmitNodeStorage.Geometry g : storage.geometry()) g.renderer().render(g.pose(), sink);
        storage.clear();
    }
}
