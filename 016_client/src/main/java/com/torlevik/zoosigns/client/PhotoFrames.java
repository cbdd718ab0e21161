/*
 * Draws a photo card inside an item frame that holds a photo item, in two steps. note runs on the
 * frame entity and stores the item's data tag under a render-state key, but only when the photo id
 * is valid. draw later reads that tag from the same state. If a tag is present, it draws a card,
 * an optional backing, and the cached photo image, all in the frame's rotated pose.
 */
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
 * Draws a photo card inside an item frame that holds a photo item.
 */
public final class PhotoFrames {

	private PhotoFrames() {}

	/** Off-white card colour (#F6F4EE), tinted onto the white sprite for the mount. */
	private static final int CARD = 0xFFF6F4EE;
	/**
	 * Tint used for the backing behind the photo when the tag's Kind is 1.
	 */
	private static final int PORTRAIT_GROUND = 0xFFC9D0D6;

	/**
	 * Key that note uses to hand the tag to draw.
	 */
	private static final RenderStateDataKey<CompoundTag> PHOTO = RenderStateDataKey.create(() -> "zoosigns:photo");

	/** Notes whether this item frame carries a card worth drawing; reads the stack's data. */
	public static void note(ItemFrame frame, ItemFrameRenderState state) {
		boolean isPhoto = frame.getItem().getItem() instanceof PhotoItem;
		CompoundTag data = isPhoto ? Zoo.data(frame.getItem()) : null;
		// When the item is not a photo or its id is invalid, null is stored, so draw returns
		// false.
		state.setData(PHOTO, data != null && Photos.validId(data.getStringOr("Photo", "")) ? data : null);
	}

	/** Draws a photo frame card; {@code true} if it drew. */
	public static boolean draw(ItemFrameRenderState frame, PoseStack pose, SubmitNodeCollector collector) {
		CompoundTag data = frame.getData(PHOTO);
		if (data == null) {
			return false;
		}
		int light = frame.lightCoords;
		FrameBuffers buffers = new FrameBuffers(collector, new CameraRenderState());
		boolean portrait = data.getIntOr("Kind", 0) == 1;

		pose.pushPose();
		// The frame's rotation, then the card's orientation.
		pose.mulPose(Axis.ZP.rotationDegrees(-frame.rotation * 45.0f + frame.rotation % 4 * 90.0f));
		pose.mulPose(Axis.ZP.rotationDegrees(180.0f));

		TextureAtlasSprite white = SignBoard.sprite(ExhibitSignRenderer.WHITE);
		VertexConsumer card = buffers.getBuffer(RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS));
		// The card spans 2*0.4375 = 0.875 units on each side.
		float half = 0.4375f;

		// Mount card.
		quad(card, pose, -half, -half, half, half, -0.005f,
				white.getU0(), white.getV0(), white.getU1(), white.getV1(), CARD, light);
		// Portrait background behind the photo area.
		float inset = 0.04f;
		// The photo area is inset 0.04 on three sides and 0.13 at the top, giving x from -0.3975
		// to 0.3975 and y from -0.3975 to 0.3075.
		float pL = -half + inset, pR = half - inset, pB = -half + inset, pT = half - 0.13f;
		// When this returns null, only the card and any backing are drawn.
		PhotoCache.Shown shown = PhotoCache.get(data.getStringOr("Photo", ""), 0);
		if (portrait) {
			// Each layer's z is 0.005 further along negative z than the one before, so the layers
			// do not share a depth.
			quad(card, pose, pL, pB, pR, pT, -0.010f,
					white.getU0(), white.getV0(), white.getU1(), white.getV1(), PORTRAIT_GROUND, light);
		}
		if (shown != null) {
			// Contain-fit the image inside the photo area, centred.
			float areaW = pR - pL, areaH = pT - pB;
			float aspect = (float) shown.width() / shown.height();
			// Example: the area is 0.795 by 0.705 (ratio about 1.13), and a 200x100 image has
			// aspect 2. The ratio is smaller, so w = 0.795 and h = 0.3975.
			float w = areaW / areaH > aspect ? areaH * aspect : areaW;
			float h = areaW / areaH > aspect ? areaH : areaW / aspect;
			float cx = (pL + pR) / 2f, cy = (pB + pT) / 2f;
			VertexConsumer photo = buffers.getBuffer(RenderTypes.entityCutout(shown.texture()));
			quad(photo, pose, cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f, -0.015f,
					0.0f, 0.0f, 1.0f, 1.0f, 0xFFFFFFFF, light);
		}
		pose.popPose();
		buffers.submit(collector);
		return true;
	}

	/**
	 * Emits corners in the order (x0,y1), (x1,y1), (x1,y0), (x0,y0) with normal (0,0,-1). v1 is
	 * paired with y1.
	 */
	private static void quad(VertexConsumer buf, PoseStack pose, float x0, float y0, float x1, float y1, float z,
			float u0, float v0, float u1, float v1, int color, int light) {
		PoseStack.Pose pose1 = pose.last();
		ExhibitSignRenderer.vertex(buf, pose1, x0, y1, z, u0, v1, color, light, 0.0f, 0.0f, -1.0f);
		ExhibitSignRenderer.vertex(buf, pose1, x1, y1, z, u1, v1, color, light, 0.0f, 0.0f, -1.0f);
		ExhibitSignRenderer.vertex(buf, pose1, x1, y0, z, u1, v0, color, light, 0.0f, 0.0f, -1.0f);
		ExhibitSignRenderer.vertex(buf, pose1, x0, y0, z, u0, v0, color, light, 0.0f, 0.0f, -1.0f);
	}
}
