// Stand-in for Minecraft's SpriteSet (not served here): the sprites of a particle type (one placeholder sprite when no atlas is stitched).
package net.minecraft.client.particle;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

public interface SpriteSet {
    TextureAtlasSprite get(int age, int lifetime);

    TextureAtlasSprite get(RandomSource random);

    TextureAtlasSprite first();

    /** A set holding the sprites it is given (the particle atlas's "generic_0" when empty). */
    final class Simple implements SpriteSet {
        private List<TextureAtlasSprite> sprites = List.of();

        public void rebind(List<TextureAtlasSprite> sprites) { this.sprites = List.copyOf(sprites); }

        private List<TextureAtlasSprite> all() {
            if (sprites.isEmpty())
                sprites = List.of(Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.PARTICLES)
                        .getSprite(Identifier.withDefaultNamespace("generic_0")));
            return sprites;
        }

        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            List<TextureAtlasSprite> s = all();
            return s.get(lifetime <= 0 ? 0 : Math.min(s.size() - 1, age * s.size() / lifetime));
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) { return all().get(random.nextInt(all().size())); }

        @Override
        public TextureAtlasSprite first() { return all().get(0); }
    }
}
