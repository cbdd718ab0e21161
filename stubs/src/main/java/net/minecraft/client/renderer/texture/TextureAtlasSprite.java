// Stand-in for Minecraft's TextureAtlasSprite (not served here): a sprite's place in its atlas (UV box) and its contents.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureAtlasSprite {
    private final Identifier atlasLocation;
    private final SpriteContents contents;
    private final float u0, u1, v0, v1;

    public TextureAtlasSprite(Identifier atlasLocation, SpriteContents contents, int atlasWidth, int atlasHeight,
            int x, int y) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.u0 = x / (float) atlasWidth;
        this.u1 = (x + contents.width()) / (float) atlasWidth;
        this.v0 = y / (float) atlasHeight;
        this.v1 = (y + contents.height()) / (float) atlasHeight;
    }

    public Identifier atlasLocation() { return atlasLocation; }
    public SpriteContents contents() { return contents; }
    public float getU0() { return u0; }
    public float getU1() { return u1; }
    public float getV0() { return v0; }
    public float getV1() { return v1; }

    /** u at a fraction 0..1 across the sprite. */
    public float getU(float f) { return u0 + (u1 - u0) * f; }
    public float getV(float f) { return v0 + (v1 - v0) * f; }
    public float getUOffset(float u) { return (u - u0) / (u1 - u0); }
    public float getVOffset(float v) { return (v - v0) / (v1 - v0); }

    public Transparency transparency() { return contents.transparency(); }

    @Override
    public String toString() { return "TextureAtlasSprite{" + contents.name() + "}"; }
}
