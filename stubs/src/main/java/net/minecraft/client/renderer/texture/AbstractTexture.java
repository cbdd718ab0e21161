// Stand-in for Minecraft's AbstractTexture (not served here): a texture the texture manager can hold; no GPU upload.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    /**
     * Closing frees nothing in this stub; Minecraft's releases the GPU texture.
     */
    @Override
    public void close() {}
}
