// Stand-in for Minecraft's SpriteSource (not served here): adds sprites to an atlas from resources; Output collects sprite loaders by id.
package net.minecraft.client.renderer.texture.atlas;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public interface SpriteSource {
    FileToIdConverter TEXTURE_ID_CONVERTER = new FileToIdConverter("textures", ".png");

    void run(ResourceManager resourceManager, Output output);

    MapCodec<? extends SpriteSource> codec();

    @FunctionalInterface
    interface DiscardableLoader {
        SpriteContents get(SpriteResourceLoader loader);

        default void discard() {}
    }

    interface Output {
        void add(Identifier id, DiscardableLoader loader);

        default void removeAll(java.util.function.Predicate<Identifier> predicate) {}
    }
}
