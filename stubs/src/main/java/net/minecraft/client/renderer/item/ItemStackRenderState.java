// Stand-in for Minecraft's ItemStackRenderState (not served here): the layers an item model fills in, and the identity of what was drawn.
package net.minecraft.client.renderer.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;

/**
 * Collects the layers an item model fills, reusing layer objects across clears and doubling the
 * array when full, alongside the model identity elements.
 */
public class ItemStackRenderState {
    public ItemDisplayContext displayContext = ItemDisplayContext.NONE;
    private int activeLayerCount;
    private LayerRenderState[] layers = new LayerRenderState[]{new LayerRenderState()};
    private final List<Object> modelIdentity = new ArrayList<>();

    public void clear() {
        modelIdentity.clear();
        for (int i = 0; i < activeLayerCount; i++) layers[i].clear();
        activeLayerCount = 0;
    }

    public void appendModelIdentityElement(Object element) { modelIdentity.add(element); }
    public List<Object> modelIdentity() { return modelIdentity; }

    public LayerRenderState newLayer() {
        if (activeLayerCount == layers.length) {
            LayerRenderState[] grown = java.util.Arrays.copyOf(layers, layers.length * 2);
            for (int i = layers.length; i < grown.length; i++) grown[i] = new LayerRenderState();
            layers = grown;
        }
        return layers[activeLayerCount++];
    }

    public int layerCount() { return activeLayerCount; }
    public LayerRenderState layer(int i) { return layers[i]; }
    public boolean isEmpty() { return activeLayerCount == 0; }

    public static class LayerRenderState {
        private final IntList tintLayers = new IntArrayList();
        private Supplier<Vector3fc[]> extents = () -> new Vector3fc[0];
        private Matrix4fc localTransform;
        private ItemQuads quads = ItemQuads.EMPTY;

        void clear() {
            tintLayers.clear();
            localTransform = null;
            quads = ItemQuads.EMPTY;
        }

        public IntList tintLayers() { return tintLayers; }
        public void setExtents(Supplier<Vector3fc[]> extents) { this.extents = extents; }
        public void setLocalTransform(Matrix4fc transform) { this.localTransform = transform; }
        public void setQuads(ItemQuads quads) { this.quads = quads; }
        public ItemQuads quads() { return quads; }
        public Matrix4fc localTransform() { return localTransform; }
        public Supplier<Vector3fc[]> extents() { return extents; }
    }
}
