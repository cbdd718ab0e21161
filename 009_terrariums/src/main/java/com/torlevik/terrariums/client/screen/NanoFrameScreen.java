/*
 * Shows a grid of frame-material swatches for one nano tank, COLS to a row. Clicking a swatch, or
 * pressing the default button, sets only the local pending choice. Done sends pending with the
 * tank's position to the server in a SetNanoFrame packet and returns to the parent screen. Cancel
 * and close return without sending anything. The panel and grid positions come fresh from vw() and
 * vh() on every call, so init, click handling and drawing always agree on the layout.
 */
package com.torlevik.terrariums.client.screen;

import com.torlevik.terrariums.block.entity.NanoTankBlockEntity;
import com.torlevik.terrariums.client.render.Sprites;
import com.torlevik.terrariums.net.TerrariumsNetwork;
import com.torlevik.terrariums.registry.ModBlocks;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Picks the frame material of one nano tank: one of the tank materials, or the slot's default
 * frame ({@link NanoTankBlockEntity#DEFAULT_FRAMES}).
 */
public final class NanoFrameScreen extends FixedScaleScreen {
	private static final int PANEL_W = 252;
	private static final int PANEL_H = 176;
	private static final int SWATCH = 24;
	private static final int COLS = 8;

	private final Screen parent;
	private final BlockPos pos;
	/** -1 for the default frame, else a material index. */
	private int pending;

	public NanoFrameScreen(Screen parent, BlockPos pos, int current) {
		super(Component.translatable("screen.terrariums.nano_frame_title"));
		this.parent = parent;
		this.pos = pos;
		// A current value outside the material range is shown as the default frame (-1).
		this.pending = current < 0 || current >= ModBlocks.MATERIALS.length ? -1 : current;
	}

	private int left() {
		// The panel is centred in the virtual width and height that FixedScaleScreen provides.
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
		addRenderableWidget(Button.builder(Component.translatable("screen.terrariums.nano_frame_default"), b -> pending = -1)
			.bounds(x + 12, y + PANEL_H - 28, 72, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> {
			// The packet goes out before the screen switches back, and it carries -1 when the
			// default frame was chosen.
			ClientPacketDistributor.sendToServer(new TerrariumsNetwork.SetNanoFrame(pos, pending));
			minecraft.gui.setScreen(parent);
		}).bounds(x + PANEL_W - 176, y + PANEL_H - 28, 80, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
			.bounds(x + PANEL_W - 92, y + PANEL_H - 28, 80, 20).build());
	}

	@Override
	protected boolean uiMouseClicked(double mx, double my, int button) {
		int gx = gridX(), gy = gridY();
		for (int i = 0; i < ModBlocks.MATERIALS.length; i++) {
			// Each swatch sits on a 28-pixel pitch (24 plus a 4-pixel gap). For example, i = 9
			// with 8 columns falls in column 1, row 1, at gx + 28, gy + 28.
			int sx = gx + (i % COLS) * (SWATCH + 4);
			int sy = gy + (i / COLS) * (SWATCH + 4);
			// The hit test uses the same half-open bounds as the drawn swatch. Clicks in the gaps
			// fall through to the parent handler.
			if (mx >= sx && mx < sx + SWATCH && my >= sy && my < sy + SWATCH) {
				pending = i;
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

		int gx = gridX(), gy = gridY();
		for (int i = 0; i < ModBlocks.MATERIALS.length; i++) {
			int sx = gx + (i % COLS) * (SWATCH + 4);
			int sy = gy + (i / COLS) * (SWATCH + 4);
			boolean hover = mouseX >= sx && mouseX < sx + SWATCH && mouseY >= sy && mouseY < sy + SWATCH;
			TextureAtlasSprite sprite = Sprites.block(
				Identifier.fromNamespaceAndPath("terrariums", "block/rim/framed/" + ModBlocks.MATERIALS[i]));
			gfx.blit(sx, sy, 0, SWATCH, SWATCH, sprite);
			// The border colour goes by priority: the selected swatch is green even under the
			// cursor, a hovered swatch is light, and the rest are dim.
			int border = i == pending ? ink(0xFF7CD46A) : hover ? ink(0xFFDDE4EA) : ink(0x66000000);
			// Four 1-pixel fills draw a frame just outside the swatch's 24-pixel square.
			gfx.fill(sx - 1, sy - 1, sx + SWATCH + 1, sy, border);
			gfx.fill(sx - 1, sy + SWATCH, sx + SWATCH + 1, sy + SWATCH + 1, border);
			gfx.fill(sx - 1, sy, sx, sy + SWATCH, border);
			gfx.fill(sx + SWATCH, sy, sx + SWATCH + 1, sy + SWATCH, border);
		}

		Component chosen = pending < 0
			? Component.translatable("screen.terrariums.nano_frame_default")
			: Component.translatable("rim.terrariums." + ModBlocks.MATERIALS[pending]);
		// The chosen name sits 8 pixels below the second row of swatches.
		write(gfx, font, chosen, x + 12, gy + 2 * (SWATCH + 4) + 8, ink(0xA0C8E0));
	}

	@Override
	public void onClose() {
		// No packet is sent here, so Cancel and Escape both discard the pending choice.
		minecraft.gui.setScreen(parent);
	}
}
