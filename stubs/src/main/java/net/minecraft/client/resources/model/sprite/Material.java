// Stand-in for Minecraft's Material (not served here): a sprite named in an atlas; Baked is the resolved sprite.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

public record Material(Identifier atlasLocation, Identifier texture) {
    public TextureAtlasSprite sprite() {
        return Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(atlasLocation).getSprite(texture);
    }

    public record Baked(TextureAtlasSprite sprite, boolean forceTranslucent) {
    }
}
