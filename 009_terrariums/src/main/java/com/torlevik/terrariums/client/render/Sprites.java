package com.torlevik.terrariums.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;

/**
 * The atlases we draw from.
 */
public final class Sprites {
  private Sprites() {}

  /** The block texture atlas. */
  public static TextureAtlas blockAtlas() {
    // Throws if the block atlas is not registered, so this is only usable once atlases have
    // loaded.
    return Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
  }

  /** A sprite from the block atlas. */
  public static TextureAtlasSprite block(Identifier id) {
    return blockAtlas().getSprite(id);
  }
}
