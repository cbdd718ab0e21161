/*
 * A child screen that chooses a tank rim and always returns to the screen that opened it. It holds
 * a pending rim index and a custom block id. Clicking a grid swatch picks an index and clears the
 * custom block; the block-texture button opens another picker whose callback sets the custom
 * block. Every frame draws the grid, the name of the current choice and a spinning TankPreview
 * that tries on both values. Confirm sends both in a SetRimStyle packet; Cancel and close leave
 * without sending.
 */
package com.torlevik.terrariums.client.screen;

import com.torlevik.terrariums.TankRims;
import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;
import com.torlevik.terrariums.client.ClientTanks;
import com.torlevik.terrariums.client.render.BlockTextureResolver;
import com.torlevik.terrariums.client.render.Sprites;
import com.torlevik.terrariums.client.render.TankPreview;
import com.torlevik.terrariums.net.TerrariumsNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Picks a tank's rim from the materials and shapes in {@link TankRims}, or a custom block texture. */
public final class RimPickerScreen extends FixedScaleScreen {
	private static final int PANEL_W = 360;
	private static final int PANEL_H = 232;
	private static final int SWATCH = 24;
	private static final int COLS = 6;

	private final Screen parent;
	private final BlockPos pos;
	/**
	 * The chosen index into TankRims; the constructor passes the incoming value through
	 * TankRims.clamp.
	 */
	private int pending;
	/**
	 * The custom block id, where empty means none; the constructor turns a null into an empty
	 * string.
	 */
	private String customBlock;
	/**
	 * The preview's rotation, added to every frame and never reset while the screen is open.
	 */
	private float spin;

	private RimPickerScreen(Screen parent, BlockPos pos, int current, String customBlock) {
		super(Component.translatable("screen.terrariums.rim_title"));
		this.parent = parent;
		this.pos = pos;
		this.pending = TankRims.clamp(current);
		this.customBlock = customBlock == null ? "" : customBlock;
	}

	public static void open(Screen parent, BlockPos pos, int current) {
		Minecraft mc = Minecraft.getInstance();
		String custom = "";
		if (mc.level != null && ClientTanks.at(mc.level, pos) instanceof TerrariumBlockEntity be) {
			custom = be.rimBlockId();
		}
		mc.gui.setScreen(new RimPickerScreen(parent, pos, current, custom));
	}

	private int left() {
		return (vw() - PANEL_W) / 2;
	}

	private int top() {
		return (vh() - PANEL_H) / 2;
	}

	private int gridX() {
		return left() + 12;
	}

	private int gridY() {
		return top() + 34;
	}

	@Override
	protected void init() {
		int x = left();
		int y = top();
		addRenderableWidget(Button.builder(Component.translatable("screen.terrariums.rim_confirm"), b -> {
			ClientPacketDistributor.sendToServer(new TerrariumsNetwork.SetRimStyle(pos, pending, customBlock));
			minecraft.gui.setScreen(parent);
		}).bounds(x + PANEL_W - 176, y + PANEL_H - 28, 80, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
			.bounds(x + PANEL_W - 92, y + PANEL_H - 28, 80, 20).build());
		// The texture picker gets this screen as its parent, and its callback writes the chosen id
		// into customBlock for the preview and for Confirm.
		addRenderableWidget(Button.builder(Component.translatable("screen.terrariums.block_texture"),
			b -> BlockTexturePickerScreen.open(this, customBlock, chosen -> customBlock = chosen))
			.bounds(x + PANEL_W - 148, y + PANEL_H - 46, 132, 16).build());
	}

	@Override
	protected boolean uiMouseClicked(double mx, double my, int button) {
		int gx = gridX(), gy = gridY();
		for (int i = 0; i < TankRims.count(); i++) {
			// Six columns at a 28 px pitch: swatch 7 sits in column 1, row 1, at gx + 28, gy + 28.
			// drawContent uses the same layout.
			int sx = gx + (i % COLS) * (SWATCH + 4);
			int sy = gy + (i / COLS) * (SWATCH + 4);
			if (mx >= sx && mx < sx + SWATCH && my >= sy && my < sy + SWATCH) {
				pending = i;
				// Clearing the custom block lets the grid choice take effect; otherwise a
				// resolvable custom block would still win in the name and the preview.
				customBlock = "";
				return true;
			}
		}
		return super.uiMouseClicked(mx, my, button);
	}

	@Override
	protected void drawContent(Gfx gfx, int mouseX, int mouseY, float partialTick) {
		int x = left();
		int y = top();
		panel(gfx, x, y, PANEL_W, PANEL_H);
		write(gfx, font, title, x + 12, y + 12, ink(0xFFFFFF));

		// The angle grows by 0.55 × partialTick for each drawn frame.
		spin += partialTick * 0.55F;

		int gx = gridX(), gy = gridY();
		for (int i = 0; i < TankRims.count(); i++) {
			int sx = gx + (i % COLS) * (SWATCH + 4);
			int sy = gy + (i / COLS) * (SWATCH + 4);
			boolean hover = mouseX >= sx && mouseX < sx + SWATCH && mouseY >= sy && mouseY < sy + SWATCH;
			// Adding the row number to the index flips the parity on each row, so with six columns
			// the backgrounds form a checkerboard.
			gfx.fill(sx, sy, sx + SWATCH, sy + SWATCH, ((i + i / COLS) & 1) == 0 ? ink(0xFF20313B) : ink(0xFF18262E));
			TextureAtlasSprite sprite = Sprites.block(TankRims.texture(i));
			gfx.blit(sx, sy, 0, SWATCH, SWATCH, sprite);
			// Shapes are marked with a corner notch, apart from the plain materials.
			if (TankRims.isShape(i)) gfx.fill(sx + SWATCH - 5, sy, sx + SWATCH, sy + 5, ink(0xFFE8C46A));
			// The green border marks the pending index only when no custom block is set.
			int border = i == pending && customBlock.isEmpty() ? ink(0xFF7CD46A) : hover ? ink(0xFFDDE4EA) : ink(0x66000000);
			// The border is drawn as four 1 px strips, because a full fill would be covered by the
			// sprite blitted over the square.
			gfx.fill(sx - 1, sy - 1, sx + SWATCH + 1, sy, border);
			gfx.fill(sx - 1, sy + SWATCH, sx + SWATCH + 1, sy + SWATCH + 1, border);
			gfx.fill(sx - 1, sy, sx, sy + SWATCH, border);
			gfx.fill(sx + SWATCH, sy, sx + SWATCH + 1, sy + SWATCH, border);
		}

		write(gfx, font, font.plainSubstrByWidth(selectedName().getString(), 160), x + 12, y + PANEL_H - 24, ink(0xA0C8E0));
		renderPreview(gfx, x + PANEL_W - 148, y + 34, 132, 128, partialTick);
	}

	/** A spinning tank preview wearing the pending rim. */
	private void renderPreview(Gfx gfx, int px, int py, int w, int h, float partialTick) {
		gfx.fill(px, py, px + w, py + h, ink(0xFF141A20));
		// The scissor clips the 3D preview to its dark box; it is turned off again right after
		// drawing.
		uiScissor(gfx, px, py, px + w, py + h);
		// TryOn carries only the pending rim and custom block; its other three values are null.
		TankPreview.draw(gfx, pos, px + 4, py + 4, px + w - 4, py + h - 4, spin, 24F, 1F, partialTick,
			new TerrariumBlockEntity.TryOn(pending, customBlock, null, null, null));
		gfx.disableScissor();
	}

	private Component selectedName() {
		// When the custom id resolves to a block state, that block's name is shown; otherwise the
		// name of the pending rim is shown.
		BlockState material = BlockTextureResolver.state(customBlock);
		return material == null
			? Component.translatable(TankRims.key(pending))
			: Component.translatable("screen.terrariums.block_texture_selected", material.getBlock().getName());
	}

	@Override
	public void onClose() {
		minecraft.gui.setScreen(parent);
	}
}
