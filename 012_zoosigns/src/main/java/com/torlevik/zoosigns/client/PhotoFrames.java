package com.torlevik.zoosigns.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.torlevik.zoosigns.PhotoItem;
import com.torlevik.zoosigns.Photos;
import com.torlevik.zoosigns.Zoo;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.ItemFrameRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.decoration.ItemFrame;

/**
 * Draws a photo item held in an {@linkplain ItemFrame item frame}: a white card with the photograph
 * fitted onto it.
 */
public final class PhotoFrames {

	private PhotoFrames() {
	}

	/** Carries the photo's data from the frame entity to its render state. */
	private static final RenderStateDataKey<CompoundTag> PHOTO = RenderStateDataKey.create(() -> "zoosigns:photo");

	/** Stores the framed photo's data on the render state, or null when the frame holds no valid photo. */
	public static void note(ItemFrame frame, ItemFrameRenderState state) {
		// Only PhotoItem stacks are read; any other item leaves the state null, so draw returns
		// false and the frame renders as usual.
		CompoundTag data = frame.getItem().getItem() instanceof PhotoItem ? Zoo.data(frame.getItem()) : null;
		// A missing "Photo" id reads as "", and the data is kept only when Photos.validId accepts
		// the id.
		state.setData(PHOTO, data != null && Photos.validId(data.getStringOr("Photo", "")) ? data : null);
	}

	/** Draws the photograph in the frame. Returns {@code true} when this frame holds one, so the caller stops there. */
	public static boolean draw(ItemFrameRenderState frame, PoseStack pose, SubmitNodeCollector node) {
		CompoundTag data = frame.getData(PHOTO);
		if (data == null) {
			return false;
		}
		int light = frame.lightCoords;
		FrameBuffers buffers = new FrameBuffers(node, new CameraRenderState());

		boolean portrait = data.getIntOr("Kind", 0) == 1;

		pose.pushPose();
		// The frame's rotation, reduced to whole quarter turns.
		pose.rotate(Axis.ZP.rotationDegrees(-frame.rotation * 45.0F + (frame.rotation % 4) * 90.0F));
		pose.rotate(Axis.ZP.rotationDegrees(180.0F));

		TextureAtlasSprite white = SignBoard.sprite(ExhibitSignRenderer.WHITE);

		// The backing card, covering the whole frame.
		VertexConsumer card = buffers.getBuffer(RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS));
		// The card spans 2 × 0.4375 = 0.875 of the frame's width and height.
		float half = 0.4375F;
		// Each layer sits 0.005 further along -z than the one before (card -0.005, backing -0.010,
		// image -0.015), so the layers never share a depth.
		quad(card, pose, -half, -half, half, half, -0.005F, white.getU0(), white.getV0(), white.getU1(), white.getV1(),
			0xFFF6F4EE, light);

		// The picture area; the image is fitted inside it at its own aspect ratio.
		float pad = 0.04F;
		float px0 = -half + pad;
		float px1 = half - pad;
		float py0 = -half + pad;
		// The bottom margin (0.13) is wider than the 0.04 pad on the other sides. The picture area
		// runs x -0.3975..0.3975 (0.795 wide) and y -0.3975..0.3075 (0.705 tall).
		float py1 = half - 0.13F;
		// When this returns null, only the card is drawn, and the method still returns true.
		PhotoCache.Shown shown = PhotoCache.get(data.getStringOr("Photo", ""), 0);
		// Portrait photos get a grey backing over the whole picture area, so the margins left by
		// fitting show grey instead of white.
		if (portrait) {
			quad(card, pose, px0, py0, px1, py1, -0.010F, white.getU0(), white.getV0(), white.getU1(), white.getV1(),
				0xFFC9D0D6, light);
		}
		if (shown != null) {
			float paperW = px1 - px0;
			float paperH = py1 - py0;
			float shot = (float) shown.width() / shown.height();
			// This fits the image inside the area. A 16:9 shot (1.778) in the 0.795 × 0.705 area
			// (1.128) fills the width: 0.795 × 0.447.
			float imgW = (paperW / paperH) > shot ? paperH * shot : paperW;
			float imgH = (paperW / paperH) > shot ? paperH : paperW / shot;
			float cx = (px0 + px1) / 2;
			float cy = (py0 + py1) / 2;
			VertexConsumer picture = buffers.getBuffer(RenderTypes.entityCutout(shown.texture()));
			quad(picture, pose, cx - imgW / 2, cy - imgH / 2, cx + imgW / 2, cy + imgH / 2, -0.015F, 0, 0, 1, 1, 0xFFFFFFFF, light);
		}

		pose.popPose();
		// Submitted after popPose, once all quads have been written to the buffers.
		buffers.submit(node);
		return true;
	}

	private static void quad(
		VertexConsumer buf,
		PoseStack pose,
		float x0,
		float y0,
		float x1,
		float y1,
		float z,
		float u0,
		float v0,
		float u1,
		float v1,
		int colour,
		int light
	) {
		PoseStack.Pose p = pose.last();
		float nz = -1.0F; // viewed from the front of the frame
		// The corner order sets the winding. Reversing it flips which side of the quad faces the
		// front.
		ExhibitSignRenderer.vertex(buf, p, x0, y1, z, u0, v1, colour, light, 0, 0, nz);
		ExhibitSignRenderer.vertex(buf, p, x1, y1, z, u1, v1, colour, light, 0, 0, nz);
		ExhibitSignRenderer.vertex(buf, p, x1, y0, z, u1, v0, colour, light, 0, 0, nz);
		ExhibitSignRenderer.vertex(buf, p, x0, y0, z, u0, v0, colour, light, 0, 0, nz);
	}
}
