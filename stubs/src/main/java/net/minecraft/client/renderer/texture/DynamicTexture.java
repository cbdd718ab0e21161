// Stand-in for Minecraft's DynamicTexture (not served here): a texture made from a NativeImage in memory; upload does nothing.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * Unlike Minecraft's DynamicTexture, this stub never creates or fills a GPU texture; it only owns
 * the NativeImage.
 */
public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public DynamicTexture(Supplier<String> label, int width, int height, boolean calloc) {
        this(label, new NativeImage(width, height, calloc));
    }

    public NativeImage getPixels() { return pixels; }

    public void setPixels(NativeImage image) {
        if (pixels != null) pixels.close();
        pixels = image;
    }

    /**
     * Does nothing in this stub; Minecraft's upload copies the pixels to the GPU texture.
     */
    public void upload() {}

    public String label() { return label.get(); }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }
}
