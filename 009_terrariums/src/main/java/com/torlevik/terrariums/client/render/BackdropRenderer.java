package com.torlevik.terrariums.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.torlevik.terrariums.TankShapes;
import com.torlevik.terrariums.block.TerrariumBlock;
import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.joml.Matrix4f;

/**
 * Paints a block backdrop on the selected interior walls (and ceiling) of a
 * square tank: one textured panel per enabled wall, skipped where the tank is
 * joined to a neighbour on that side.
 */
public final class BackdropRenderer {
	/** How far each panel sits inside the interior inset, so it never shares a plane with the glass. */
	private static final float GAP = 0.0015f;
	/** Wall bit of the ceiling panel. */
	public static final int TOP = 16;

	private BackdropRenderer() {
	}

	public static void render(TerrariumBlockEntity be, BlockState bs,
			PoseStack pose, MultiBufferSource buffers, int light, Minecraft mc) {
		// No walls selected, round tanks and formed tanks get no backdrop.
		int walls = be.backdropWalls();
		if (walls == 0 || be.isRound() || be.form() != null) return;
		BlockState block = BlockTextureResolver.state(be.backdropBlock());
		// A backdrop block that cannot be resolved draws nothing at all.
		if (block == null) return;

		// Interior bounds, pushed out to the block edge on joined sides.
		TankShapes.Aperture in = TankShapes.interiorInset(bs);
		// Insets are in sixteenths of a block, so a side inset of 2 gives 0.125.
		float eSide = in.side() / 16f, eTop = in.top() / 16f, eTray = in.tray() / 16f,
				eSideZ = in.sideZ() / 16f;
		boolean joinW = joined(bs, TerrariumBlock.WEST);
		boolean joinE = joined(bs, TerrariumBlock.EAST);
		boolean joinN = joined(bs, TerrariumBlock.NORTH);
		boolean joinS = joined(bs, TerrariumBlock.SOUTH);
		boolean joinD = joined(bs, TerrariumBlock.DOWN);
		boolean joinU = joined(bs, TerrariumBlock.UP);
		// On a joined side the bound runs to the block edge, so the panels of neighbouring tanks
		// meet without a seam.
		float x0 = joinW ? 0f : eSide, x1 = joinE ? 1f : 1f - eSide;
		float y0 = joinD ? 0f : eTray;
		float y1 = joinU ? 1f : (1f - eTop);
		float z0 = joinN ? 0f : eSideZ, z1 = joinS ? 1f : 1f - eSideZ;

		VertexConsumer buf = buffers.getBuffer(Layers.cutoutBlockSheet());
		Matrix4f m = pose.last().pose();
		PoseStack.Pose n = pose.last();

		// Each panel is drawn only while the camera is on its inner side.
		double ex = mc.gameRenderer.mainCamera().position().x - be.getBlockPos().getX();
		double ey = mc.gameRenderer.mainCamera().position().y - be.getBlockPos().getY();
		double ez = mc.gameRenderer.mainCamera().position().z - be.getBlockPos().getZ();
		// Wall planes sit GAP inside the inset. With a side inset of 2, px0 = 0.125 + 0.0015 =
		// 0.1265.
		float px0 = eSide + GAP, px1 = 1f - eSide - GAP;
		float pz0 = eSideZ + GAP, pz1 = 1f - eSideZ - GAP;
		float top = joinU ? 1f : (1f - eTop - GAP);
		// Wall panels span from the floor bound to the top bound and use no GAP vertically.
		float high = y1;

		for (Direction d : new Direction[]{Direction.NORTH, Direction.SOUTH,
				Direction.WEST, Direction.EAST, Direction.UP}) {
			// The ceiling uses TOP (16), and the side walls use the bits from bit(d).
			int bit = d == Direction.UP ? TOP : bit(d);
			if ((walls & bit) == 0) continue;
			if (d == Direction.WEST && joinW || d == Direction.EAST && joinE
					|| d == Direction.NORTH && joinN || d == Direction.SOUTH && joinS
					|| d == Direction.UP && joinU) continue; // joined side: no wall there
			// A panel on the north wall faces south, into the tank, so it shows the block's face
			// toward the opposite side.
			Face face = face(mc, block, d.getOpposite(), be);
			// The tint is packed as 0xRRGGBB and each channel is scaled to 0..1, so 0x80 gives
			// about 0.502.
			float r = ((face.colour >> 16) & 0xFF) / 255f;
			float g = ((face.colour >> 8) & 0xFF) / 255f;
			float b = (face.colour & 0xFF) / 255f;
			TextureAtlasSprite s = face.sprite;
			float u0 = s.getU0(), u1 = s.getU1(), v0 = s.getV0(), v1 = s.getV1();
			switch (d) {
				// The normal points into the tank. The panel is drawn only while the camera's z is
				// past its plane on the interior side.
				case NORTH -> { if (ez > pz0)
					screen(buf, m, n, light, r, g, b, x0, y0, pz0, x1, y0, pz0, x1, high, pz0, x0, high, pz0,
							u0, u1, v0, v1, 0, 0, 1); }
				case SOUTH -> { if (ez < pz1)
					screen(buf, m, n, light, r, g, b, x1, y0, pz1, x0, y0, pz1, x0, high, pz1, x1, high, pz1,
							u0, u1, v0, v1, 0, 0, -1); }
				case WEST -> { if (ex > px0)
					screen(buf, m, n, light, r, g, b, px0, y0, z1, px0, y0, z0, px0, high, z0, px0, high, z1,
							u0, u1, v0, v1, 1, 0, 0); }
				case EAST -> { if (ex < px1)
					screen(buf, m, n, light, r, g, b, px1, y0, z0, px1, y0, z1, px1, high, z1, px1, high, z0,
							u0, u1, v0, v1, -1, 0, 0); }
				// Only UP reaches here, so this is the ceiling, seen only from below its plane.
				default -> { if (ey < top)
					screen(buf, m, n, light, r, g, b, x0, top, z0, x1, top, z0, x1, top, z1, x0, top, z1,
							u0, u1, v0, v1, 0, -1, 0); }
			}
		}
	}

	/**
	 * Side wall bits are north 1, east 2, south 4, west 8. Any other direction gives 0, and a 0
	 * bit never passes the mask test.
	 */
	public static int bit(Direction d) {
		return switch (d) {
			case NORTH -> 1;
			case SOUTH -> 4;
			case WEST -> 8;
			case EAST -> 2;
			default -> 0;
		};
	}

	private record Face(TextureAtlasSprite sprite, int colour) {
	}

	/**
	 * The sprite and RGB tint of the block's face toward {@code side}, falling
	 * back to its unculled quads and then to its particle sprite.
	 */
	private static Face face(Minecraft mc, BlockState block, Direction side,
			TerrariumBlockEntity be) {
		BlockStateModel model = BlockDraw.model(block);
		// The fixed seed 42 keeps the chosen model variant the same from frame to frame.
		List<BakedQuad> quads = BlockDraw.quads(model, side, RandomSource.create(42));
		if (quads.isEmpty()) quads = BlockDraw.quads(model, null, RandomSource.create(42));
		TextureAtlasSprite sprite = quads.isEmpty()
				? model.particleMaterial().sprite()
				: quads.get(0).materialInfo().sprite();
		int colour = 0xFFFFFF;
		if (!quads.isEmpty() && quads.get(0).materialInfo().isTinted()) {
			// tint returns -1 when the layer has no source. Masked with 0xFFFFFF this gives white,
			// and the alpha byte is always dropped.
			colour = BlockDraw.tint(block, be.getLevel() instanceof BlockAndTintGetter g ? g : null,
					be.getBlockPos(), quads.get(0).materialInfo().tintIndex()) & 0xFFFFFF;
		}
		return new Face(sprite, colour);
	}

	/**
	 * One quad. The four corners are in quad order with UVs
	 * (u0,v1) (u1,v1) (u1,v0) (u0,v0).
	 */
	private static void screen(VertexConsumer buf, Matrix4f m, PoseStack.Pose n, int light,
			float r, float g, float b,
			float ax, float ay, float az, float bx, float by, float bz,
			float cx, float cy, float cz, float dx, float dy, float dz,
			float u0, float u1, float v0, float v1, float nx, float ny, float nz) {
		// Corners go out in the a, b, c, d order the caller passes. The callers' winding pairs
		// each quad with its inward normal.
		vertex(buf, m, n, ax, ay, az, u0, v1, light, r, g, b, nx, ny, nz);
		vertex(buf, m, n, bx, by, bz, u1, v1, light, r, g, b, nx, ny, nz);
		vertex(buf, m, n, cx, cy, cz, u1, v0, light, r, g, b, nx, ny, nz);
		vertex(buf, m, n, dx, dy, dz, u0, v0, light, r, g, b, nx, ny, nz);
	}

	private static void vertex(VertexConsumer b, Matrix4f m, PoseStack.Pose pose, float x, float y,
			float z, float u, float v, int light, float r, float g, float blue,
			float nx, float ny, float nz) {
		b.addVertex(m, x, y, z).setColor(r, g, blue, 1f)
				.setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(light)
				.setNormal(pose, nx, ny, nz);
	}

	private static boolean joined(BlockState state, BooleanProperty prop) {
		// A state without the property counts as not joined.
		return state.hasProperty(prop) && state.getValue(prop);
	}
}
