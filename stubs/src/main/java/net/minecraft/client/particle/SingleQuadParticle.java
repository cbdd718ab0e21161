// Stand-in for Minecraft's SingleQuadParticle (not served here): a particle drawn as one camera-facing sprite quad (not drawn here).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class SingleQuadParticle extends Particle {
    public enum Layer { OPAQUE, TRANSLUCENT }

    protected TextureAtlasSprite sprite;
    protected float quadSize = 0.1F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz,
            TextureAtlasSprite sprite) {
        super(level, x, y, z, dx, dy, dz);
        this.sprite = sprite;
    }

    protected abstract Layer getLayer();

    protected int getLightColor(float partialTick) { return 0xF000F0; }

    public void setSprite(TextureAtlasSprite sprite) { this.sprite = sprite; }

    public void pickSprite(SpriteSet sprites) { setSprite(sprites.get(level.getRandom())); }

    public void setSpriteFromAge(SpriteSet sprites) { setSprite(sprites.get(age, lifetime)); }

    public float getQuadSize(float partialTick) { return quadSize; }
}
