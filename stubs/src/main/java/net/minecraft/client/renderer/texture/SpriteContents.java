// Stand-in for Minecraft's SpriteContents (not served here): a sprite's name, frame size, pixels and animation data.
package net.minecraft.client.renderer.texture;

import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;

public class SpriteContents implements AutoCloseable {
    private final Identifier name;
    private final FrameSize frameSize;
    private final NativeImage image;
    private final Optional<AnimationMetadataSection> animation;

    public SpriteContents(Identifier name, FrameSize frameSize, NativeImage image) {
        this(name, frameSize, image, Optional.empty(), List.of(), Optional.empty());
    }

    /**
     * additionalMetadata and textureMetadata are accepted but not kept in this stub, unlike
     * Minecraft, which stores them with the sprite.
     */
    public SpriteContents(Identifier name, FrameSize frameSize, NativeImage image,
            Optional<AnimationMetadataSection> animation, List<?> additionalMetadata, Optional<?> textureMetadata) {
        this.name = name;
        this.frameSize = frameSize;
        this.image = image;
        this.animation = animation;
    }

    public Identifier name() { return name; }
    public int width() { return frameSize.width(); }
    public int height() { return frameSize.height(); }
    public NativeImage getOriginalImage() { return image; }
    public Optional<AnimationMetadataSection> animation() { return animation; }

    /** Whether the pixel at frame coordinates is fully transparent. */
    public boolean isTransparent(int frame, int x, int y) {
        // The frame argument is ignored in this stub, so every frame reads the top-left tile;
        // Minecraft offsets x and y by the frame's place in the animation strip.
        return (image.getPixel(x, y) >>> 24) == 0;
    }

    /** Scans the pixels: none see-through, some fully clear, or some partly clear. */
    public Transparency transparency() {
        boolean clear = false;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) {
                int a = image.getPixel(x, y) >>> 24;
                if (a != 0 && a != 255) return Transparency.TRANSLUCENT;
                if (a == 0) clear = true;
            }
        return clear ? Transparency.TRANSPARENT : Transparency.NONE;
    }

    @Override
    public void close() { image.close(); }
}
