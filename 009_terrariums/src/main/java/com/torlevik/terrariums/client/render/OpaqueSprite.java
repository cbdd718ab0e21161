/*
 * Builds one atlas sprite from the texture named by resource, registered under the sprite id. run
 * looks the texture file up at once but reads the pixels later, in the loader it hands to the
 * atlas output, forcing each pixel's alpha to either full or zero. The codec reads the two ids
 * from the fields "resource" and "sprite", and ID is the name this source type is registered
 * under.
 */
package com.torlevik.terrariums.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

/**
 * A sprite built from a texture with its alpha made binary: pixels with alpha of at least 26 become fully
 * opaque, the rest fully transparent.
 */
public record OpaqueSprite(Identifier resource, Identifier sprite) implements SpriteSource {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final Identifier ID = Identifier.fromNamespaceAndPath("terrariums", "opaque");

    public static final MapCodec<OpaqueSprite> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("resource").forGetter(OpaqueSprite::resource),
            Identifier.CODEC.fieldOf("sprite").forGetter(OpaqueSprite::sprite)
    ).apply(i, OpaqueSprite::new));

    @Override
    public void run(ResourceManager resourceManager, SpriteSource.Output output) {
        // SpriteSource's texture converter maps the texture id to the path of its image file.
        Identifier file = TEXTURE_ID_CONVERTER.idToFile(resource);
        Optional<Resource> found = resourceManager.getResource(file);
        if (found.isEmpty()) {
            // A missing texture only skips this sprite; the rest of the atlas still loads.
            LOGGER.warn("Terrariums: no texture {} to make {} from", file, sprite);
            return;
        }

        Resource source = found.get();
        // The lambda captures the resource found now; the image is opened and read only when the
        // atlas calls the loader.
        output.add(sprite, loader -> {
            try (InputStream in = source.open()) {
                NativeImage image = NativeImage.read(in);
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        int argb = image.getPixel(x, y);
                        // The unsigned shift isolates alpha as 0..255, so 0x80 becomes 0xFF and
                        // 0x10 becomes 0; the low 24 colour bits are kept as they were.
                        int alpha = (argb >>> 24) >= 0x1A ? 0xFF000000 : 0x00000000;
                        image.setPixel(x, y, alpha | (argb & 0x00FFFFFF));
                    }
                }
                // The frame size is the whole image, so the sprite has exactly one frame.
                return new SpriteContents(sprite, new FrameSize(image.getWidth(), image.getHeight()), image);
            } catch (IOException e) {
                // Log and return nothing rather than failing the whole atlas.
                LOGGER.error("Terrariums: could not make {} from {}", sprite, file, e);
                return null;
            }
        });
    }

    @Override
    public MapCodec<OpaqueSprite> codec() {
        return CODEC;
    }
}
