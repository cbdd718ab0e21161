// Stand-in for Minecraft's TextureAtlas (not served here): sprites by name; a sprite not stitched yet is made on first ask (16x16, from the resource pack's PNG when one is readable, else clear).
package net.minecraft.client.renderer.texture;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;

public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    public static final Identifier LOCATION_ITEMS = Identifier.withDefaultNamespace("textures/atlas/items.png");
    public static final Identifier LOCATION_PARTICLES = Identifier.withDefaultNamespace("textures/atlas/particles.png");

    private static final int SLOTS = 64; // sprites per row, 16 px each
    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new LinkedHashMap<>();

    public TextureAtlas(Identifier location) { this.location = location; }

    public Identifier location() { return location; }

    /**
     * Minecraft returns the missing-texture sprite for a name that was never stitched; this stub
     * makes, stores and returns a new sprite instead.
     */
    public TextureAtlasSprite getSprite(Identifier name) {
        return sprites.computeIfAbsent(name, this::make);
    }

    public void add(SpriteContents contents) {
        sprites.put(contents.name(), place(contents));
    }

    /**
     * Unlike Minecraft's size-packing stitcher, slots follow insertion order on a fixed 1024-pixel
     * grid, so index 65 gets x 16, y 16.
     */
    private TextureAtlasSprite place(SpriteContents contents) {
        int index = sprites.size();
        int w = SLOTS * 16;
        return new TextureAtlasSprite(location, contents, w, w, index % SLOTS * 16, index / SLOTS * 16);
    }

    private TextureAtlasSprite make(Identifier name) {
        NativeImage image = null;
        var resources = Minecraft.getInstance().getResourceManager();
        if (resources != null) {
            Identifier file = Identifier.fromNamespaceAndPath(name.getNamespace(), "textures/" + name.getPath() + ".png");
            try (InputStream in = resources.open(file)) {
                image = NativeImage.read(in);
            } catch (Exception missing) {
                image = null;
            }
        }
        if (image == null) image = new NativeImage(16, 16, true);
        int side = Math.min(image.getWidth(), image.getHeight());
        return place(new SpriteContents(name, new FrameSize(side, side), image));
    }

    public Map<Identifier, TextureAtlasSprite> getTextures() { return sprites; }
}
