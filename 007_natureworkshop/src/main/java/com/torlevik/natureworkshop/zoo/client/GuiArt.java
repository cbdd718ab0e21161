package com.torlevik.natureworkshop.zoo.client;

import com.torlevik.terrariums.client.render.Sprites;
import com.torlevik.terrariums.client.screen.Gfx;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

/**
 * Shared pixel-art brushes for the zoo GUIs. Layout stays with the caller; this only turns a texture atlas sprite into a picture.
 */
public final class GuiArt {
	private GuiArt() {}

	/** @param id a block model texture, e.g. {@code "minecraft:block/oak_planks"} */
	public static TextureAtlasSprite sprite(String id) {
		Identifier key = Identifier.tryParse(id);
		return Sprites.block(key == null ? Identifier.tryParse("minecraft:missingno") : key);
	}

	/** Fill {@code dx0,dy0..dx1,dy1} with {@code sprite}, each sprite texel drawn {@code scale} screen pixels wide. */
	public static void tile(Gfx gfx, TextureAtlasSprite sprite, int dx0, int dy0, int dx1, int dy1, int scale) {
		// Each tile covers 16 sprite texels, so at scale 2 one tile spans 32 screen pixels.
		int step = 16 * scale;
		for (int y = dy0; y < dy1; y += step) {
			for (int x = dx0; x < dx1; x += step) {
				// The last column and row are clipped rather than squashed: 10 pixels left at
				// scale 2 draws only 5 texels.
				int w = Math.min(step, dx1 - x);
				int h = Math.min(step, dy1 - y);
				part(gfx, sprite, x, y, w, h, 0, 0, w / (float) scale, h / (float) scale);
			}
		}
	}

	/** Same tile, recolored by an ARGB multiply, while keeping the texture's detail. */
	public static void tile(Gfx gfx, TextureAtlasSprite sprite, int dx0, int dy0, int dx1, int dy1, int scale, int tint) {
		// Alpha uses an unsigned shift so a tint like 0xFF... gives 1.0 rather than a negative
		// value.
		gfx.setColor(((tint >> 16) & 255) / 255f, ((tint >> 8) & 255) / 255f, (tint & 255) / 255f, (tint >>> 24) / 255f);
		tile(gfx, sprite, dx0, dy0, dx1, dy1, scale);
		// Reset to white so later draws on this Gfx are not tinted.
		gfx.setColor(1, 1, 1, 1);
	}

	/**
	 * Draw a {@code uw x vh}-texel region of {@code sprite}, starting {@code u,v} texels into it, at {@code dx,dy}. The blit wants atlas
	 * pixels, while the sprite's U/V is in atlas units (0-1), so it is converted with the atlas size derived from the sprite's size and
	 * its U/V span.
	 */
	public static void part(Gfx gfx, TextureAtlasSprite sprite, int dx, int dy, int dw, int dh, float u, float v, float uw, float vh) {
		int w = sprite.contents().width();
		int h = sprite.contents().height();
		// The atlas size is the sprite's pixel width over its U span: a 16 px sprite spanning
		// 0.0625 of the atlas gives 256.
		int atlasW = Math.round(w / (sprite.getU1() - sprite.getU0()));
		int atlasH = Math.round(h / (sprite.getV1() - sprite.getV0()));
		// Offsets are in sixteenths of the sprite, so a 32 px sprite gives 2 atlas pixels per
		// texel.
		float px = w / 16f, py = h / 16f;
		// The source region is kept at least 1 atlas pixel wide and high.
		gfx.blit(sprite.atlasLocation(), dx, dy, dw, dh,
				sprite.getU0() * atlasW + u * px, sprite.getV0() * atlasH + v * py,
				Math.max(1, Math.round(uw * px)), Math.max(1, Math.round(vh * py)), atlasW, atlasH);
	}

	/** A 1px outlined board covered by a tiled texture, with a bevel that reads like lit wood. */
	public static void board(Gfx gfx, TextureAtlasSprite sprite, int x0, int y0, int x1, int y1, int outline) {
		gfx.fill(x0, y0, x1, y1, outline);
		// Inset by 1 so the outline fill stays visible as a border.
		tile(gfx, sprite, x0 + 1, y0 + 1, x1 - 1, y1 - 1, 1);
		// Light the top and left edges and shade the bottom one to give the bevel.
		gfx.fill(x0 + 1, y0 + 1, x1 - 1, y0 + 2, 0x30FFFFFF);
		gfx.fill(x0 + 1, y0 + 1, x0 + 2, y1 - 1, 0x20FFFFFF);
		gfx.fill(x0 + 1, y1 - 2, x1 - 1, y1 - 1, 0x40000000);
	}

	/** A button with a shadowed, centered label; darkened unless {@code hot}. */
	public static void button(Gfx gfx, Font font, TextureAtlasSprite sprite, int x0, int y0, int x1, int y1,
			String label, boolean hot, int ink) {
		board(gfx, sprite, x0, y0, x1, y1, 0xFF1E140A);
		if (!hot) gfx.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0x30000000);
		int w = font.width(label);
		// The shadow sits 1 px right of and below the label.
		gfx.drawString(font, label, (x0 + x1 - w) / 2 + 1, (y0 + y1) / 2 - 3, 0x80000000, false);
		gfx.drawString(font, label, (x0 + x1 - w) / 2, (y0 + y1) / 2 - 4, ink, false);
	}
}
