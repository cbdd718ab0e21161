// Stand-in for Minecraft's sprite transparency kind (not served here): opaque, cut-out or see-through pixels.
package net.minecraft.client.renderer.texture;

public enum Transparency {
    NONE, TRANSPARENT, TRANSLUCENT;

    public boolean hasTransparent() { return this != NONE; }
    public boolean hasTranslucent() { return this == TRANSLUCENT; }
}
