// Stand-in for Minecraft's SpriteResourceLoader (not served here): reads a sprite's PNG from a resource and builds its contents (square frames).
package net.minecraft.client.renderer.texture.atlas;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

public class SpriteResourceLoader {
    @FunctionalInterface
    public interface SpriteContentsConstructor {
        SpriteContents create(Identifier id, FrameSize frameSize, NativeImage image,
                Optional<AnimationMetadataSection> animation, List<?> additionalMetadata, Optional<?> textureMetadata);
    }

    public SpriteContents loadSprite(Identifier id, Resource resource, SpriteContentsConstructor constructor) {
        try (InputStream in = resource.open()) {
            NativeImage image = NativeImage.read(in);
            int side = Math.min(image.getWidth(), image.getHeight());
            // Frames are always square, with the shorter image edge as their side, and no
            // animation is read; Minecraft takes the frame size and frames from the .mcmeta
            // animation section.
            return constructor.create(id, new FrameSize(side, side), image, Optional.empty(), List.of(), Optional.empty());
        } catch (IOException e) {
            return null;
        }
    }

    public SpriteContents loadSprite(Identifier id, Resource resource) {
        return loadSprite(id, resource, SpriteContents::new);
    }
}
