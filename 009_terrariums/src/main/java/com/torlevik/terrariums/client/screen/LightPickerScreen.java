/*
 * Lets the player pick a Tank Light's housing from the TankRims materials or a custom block
 * texture, and its bulb colour from a fixed palette. Starting values come from the
 * TankLightBlockEntity at pos, with built-in defaults when none is found. A single click handler
 * tests the material grid first, then the colour grid. Both grids share an 8-column layout on a 31
 * px pitch, and the drawing repeats the same maths. Nothing is sent until Confirm, which sends
 * style, colour and custom block in one SetLightStyle packet and closes.
 */
package com.torlevik.terrariums.client.screen;

import com.torlevik.terrariums.TankRims;
import com.torlevik.terrariums.block.entity.TankLightBlockEntity;
import com.torlevik.terrariums.client.render.BlockTextureResolver;
import com.torlevik.terrariums.client.render.Sprites;
import com.torlevik.terrariums.net.TerrariumsNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Picks a Tank Light's housing material and bulb colour. */
public final class LightPickerScreen extends FixedScaleScreen {
	private static final int PANEL_W = 300;
	private static final int PANEL_H = 242;
	private static final int SWATCH = 28;
	/**
	 * With 8 columns, the 16 palette colours fill exactly two rows.
	 */
	private static final int COLS = 8;

	/** The bulb colours offered in the palette. */
	private static final int[] COLOURS = {
		0xFFF3D0, 0xFFD9A0, 0xFFB870, 0xFF8A4C, 0xFF5C5C, 0xFF7BC2,
		0xC77BFF, 0x8A7BFF, 0x6FA8FF, 0x6FE3FF, 0x6FFFC2, 0x86FF7B,
		0xD6FF7B, 0xFFF27B, 0xFFFFFF, 0x9AA6B2,
	};

	private final BlockPos pos;
	private int style;
	/**
	 * Holds an RGB value. It is usually a palette entry, but it can be whatever the block entity
	 * reported.
	 */
	private int colour;
	private String customBlock;

	private LightPickerScreen(BlockPos pos, int style, int colour, String customBlock) {
		super(Component.translatable("screen.terrariums.light_title"));
		this.pos = pos;
		this.style = TankRims.clamp(style);
		this.colour = colour;
		this.customBlock = customBlock == null ? "" : customBlock;
	}

	/**
	 * With no level or no light block entity at pos, the defaults are style 0, the first palette
	 * colour and no custom block.
	 */
	public static void open(BlockPos pos) {
		Minecraft mc = Minecraft.getInstance();
		int style = 0;
		int colour = 0xFFF3D0;
		String custom = "";
		if (mc.level != null && mc.level.getBlockEntity(pos) instanceof TankLightBlockEntity be) {
			style = be.rimStyle();
			colour = be.colour();
			custom = be.housingBlockId();
		}
		mc.gui.setScreen(new LightPickerScreen(pos, style, colour, custom));
	}

	private int left() {
		return (vw() - PANEL_W) / 2;
	}

	private int top() {
		return (vh() - PANEL_H) / 2;
	}

	/**
	 * The material grid starts 34 px below the panel top, and the colour grid starts 140 px below
	 * it. The block-texture button and the custom sprite sit between the two.
	 */
	private int matY() {
		return top() + 34;
	}

	private int colY() {
		return top() + 140;
	}

	@Override
	protected void init() {
		int x = left();
		int y = top();
		// Sends all three values together, then closes. Cancel closes without sending.
		addRenderableWidget(Button.builder(Component.translatable("screen.terrariums.rim_confirm"), b -> {
			ClientPacketDistributor.sendToServer(
				new TerrariumsNetwork.SetLightStyle(pos, style, colour, customBlock));
			onClose();
		}).bounds(x + PANEL_W - 176, y + PANEL_H - 28, 80, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
			.bounds(x + PANEL_W - 92, y + PANEL_H - 28, 80, 20).build());
		// Opens the block texture sub-picker with this screen as its parent. Its callback
		// overwrites customBlock.
		addRenderableWidget(Button.builder(Component.translatable("screen.terrariums.block_texture"),
			b -> BlockTexturePickerScreen.open(this, customBlock, chosen -> customBlock = chosen))
			.bounds(x + 12, y + 98, 168, 18).build());
	}

	@Override
	protected boolean uiMouseClicked(double mx, double my, int button) {
		// The material grid is checked before the palette. A hit in either one consumes the click,
		// so at most one field changes per click.
		int x = left() + 12;
		for (int i = 0; i < TankRims.materialCount(); i++) {
			int sx = x + (i % COLS) * (SWATCH + 3);
			int sy = matY() + (i / COLS) * (SWATCH + 3);
			if (mx >= sx && mx < sx + SWATCH && my >= sy && my < sy + SWATCH) {
				style = i;
				// Choosing a listed material also drops any custom block picked earlier, so the
				// two choices do not both stay set.
				customBlock = "";
				return true;
			}
		}
		for (int i = 0; i < COLOURS.length; i++) {
			// For example, palette index 9 sits in column 1 and row 1, at (x + 31, colY() + 31).
			// Clicking it sets colour to 0x6FE3FF.
			int sx = x + (i % COLS) * (SWATCH + 3);
			int sy = colY() + (i / COLS) * (SWATCH + 3);
			if (mx >= sx && mx < sx + SWATCH && my >= sy && my < sy + SWATCH) {
				colour = COLOURS[i];
				return true;
			}
		}
		return super.uiMouseClicked(mx, my, button);
	}

	@Override
	protected void drawContent(Gfx gfx, int mouseX, int mouseY, float partialTick) {
		int x = left();
		int y = top();
		// The panel is a translucent fill edged by four 1 px lines.
		gfx.fill(x, y, x + PANEL_W, y + PANEL_H, 0xE0101418);
		gfx.fill(x, y, x + PANEL_W, y + 1, 0xFF3C6E8F);
		gfx.fill(x, y + PANEL_H - 1, x + PANEL_W, y + PANEL_H, 0xFF3C6E8F);
		gfx.fill(x, y, x + 1, y + PANEL_H, 0xFF3C6E8F);
		gfx.fill(x + PANEL_W - 1, y, x + PANEL_W, y + PANEL_H, 0xFF3C6E8F);
		gfx.drawString(font, title, x + 12, y + 12, 0xFFFFFF);
		gfx.drawString(font, Component.translatable("screen.terrariums.light_housing"), x + 12, y + 24, 0xA0C8E0);

		int gx = x + 12;
		for (int i = 0; i < TankRims.materialCount(); i++) {
			int sx = gx + (i % COLS) * (SWATCH + 3);
			int sy = matY() + (i / COLS) * (SWATCH + 3);
			TextureAtlasSprite sprite = Sprites.block(TankRims.texture(i));
			gfx.blit(sx, sy, 0, SWATCH, SWATCH, sprite);
			outline(gfx, sx, sy, i == style, mouseX, mouseY);
		}
		BlockState custom = BlockTextureResolver.state(customBlock);
		// A resolved custom block shows its top-face sprite as a 22 px tile beside the texture
		// button. It is always outlined as picked.
		if (custom != null) {
			TextureAtlasSprite sprite = BlockTextureResolver.sprite(custom, Direction.UP);
			gfx.blit(x + PANEL_W - 112, y + 96, 0, 22, 22, sprite);
			outline(gfx, x + PANEL_W - 112, y + 96, true, mouseX, mouseY, 22);
		}

		gfx.drawString(font, Component.translatable("screen.terrariums.light_colour"), x + 12, colY() - 10, 0xA0C8E0);
		for (int i = 0; i < COLOURS.length; i++) {
			int sx = gx + (i % COLS) * (SWATCH + 3);
			int sy = colY() + (i / COLS) * (SWATCH + 3);
			gfx.fill(sx, sy, sx + SWATCH, sy + SWATCH, 0xFF000000 | COLOURS[i]);
			// The highlight is chosen by value, so a colour not in the palette highlights no
			// swatch.
			outline(gfx, sx, sy, COLOURS[i] == colour, mouseX, mouseY);
		}

		// Bar showing the chosen colour, with the housing's name above it.
		int bar = x + PANEL_W - 268;
		// The bar starts 32 px in from the panel's left edge (300 - 268) and is filled with the
		// chosen colour made opaque.
		gfx.fill(bar, y + PANEL_H - 26, bar + 84, y + PANEL_H - 10, 0xFF000000 | colour);
		Component materialName = custom == null
			? Component.translatable(TankRims.key(style))
			: Component.translatable("screen.terrariums.block_texture_selected", custom.getBlock().getName());
		// The housing name is cut to fit 108 px.
		gfx.drawString(font, font.plainSubstrByWidth(materialName.getString(), 108),
			bar, y + PANEL_H - 38, 0xA0C8E0);
	}

	private void outline(Gfx gfx, int sx, int sy, boolean picked, int mx, int my) {
		outline(gfx, sx, sy, picked, mx, my, SWATCH);
	}

	private void outline(Gfx gfx, int sx, int sy, boolean picked, int mx, int my, int size) {
		boolean hover = mx >= sx && mx < sx + size && my >= sy && my < sy + size;
		// Picked takes priority over hover, and everything else gets a faint dark edge.
		int c = picked ? 0xFF7CD46A : hover ? 0xFFDDE4EA : 0x66000000;
		gfx.fill(sx - 1, sy - 1, sx + size + 1, sy, c);
		gfx.fill(sx - 1, sy + size, sx + size + 1, sy + size + 1, c);
		gfx.fill(sx - 1, sy, sx, sy + size, c);
		gfx.fill(sx + size, sy, sx + size + 1, sy + size, c);
	}
}
