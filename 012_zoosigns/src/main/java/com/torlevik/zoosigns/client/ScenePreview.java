package com.torlevik.zoosigns.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Live preview of a scene in the GUI, rendered to its own texture as a picture-in-picture.
 */
public final class ScenePreview {

	private ScenePreview() {
	}

	/**
	 * x0..y1 are whole screen pixels from submit. The scissor area and bounds may be null.
	 */
	public record State(
		int x0, int y0, int x1, int y1, float scale, @Nullable ScreenRectangle scissorArea, @Nullable ScreenRectangle bounds, BiConsumer<PoseStack, MultiBufferSource> draw
	) implements PictureInPictureRenderState {
		@Override
		public @Nullable ScreenRectangle scissorArea() {
			return this.scissorArea;
		}

		@Override
		public @Nullable ScreenRectangle bounds() {
			return this.bounds;
		}
	}

	/**
	 * Renders the preview with flat item lighting. The drawable goes through {@link FrameBuffers},
	 * which submits to the collector.
	 */
	public static final class Renderer extends PictureInPictureRenderer<State> {
		@Override
		public Class<State> getRenderStateClass() {
			return State.class;
		}

		@Override
		protected void renderToTexture(State state, PoseStack pose, SubmitNodeCollector nodes) {
			// Set on every render so the preview always uses flat item lighting.
			Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.ITEMS_FLAT);
			// Flip depth so the side facing the GUI is the one drawn.
			pose.scale(1, 1, -1);
			FrameBuffers buffers = new FrameBuffers(nodes, new CameraRenderState());
			state.draw().accept(pose, buffers);
			// The drawable only writes to the buffers; nothing reaches the collector until this
			// call.
			buffers.submit(nodes);
		}

		/** Centres the drawable vertically in the texture. */
		@Override
		protected float getTranslateY(int height, int guiScale) {
			// Puts the drawable's origin halfway down the texture, so draw code works relative to
			// the centre.
			return height / 2.0F;
		}

		@Override
		protected String getTextureLabel() {
			return "zoosigns_scene_preview";
		}
	}

	/**
	 * Submits a preview covering the given corners in the current GUI pose. The corners are
	 * transformed to screen space and the scale is taken from the length of the pose's first
	 * column, so it holds under rotation too.
	 */
	public static void submit(Gfx gfx, float x0, float y0, float x1, float y1, BiConsumer<PoseStack, MultiBufferSource> draw) {
		Matrix3x2fStack matrix = gfx.raw().pose();
		Vector2f a = matrix.transformPosition(new Vector2f(x0, y0));
		Vector2f b = matrix.transformPosition(new Vector2f(x1, y1));
		// Length of the first column. A pose scaled by 2 and turned 90° has m00 = 0 and m01 = 2,
		// which gives zoom 2.
		float zoom = (float) Math.sqrt(matrix.m00() * matrix.m00() + matrix.m01() * matrix.m01());
		// min/max make corner order and mirroring irrelevant. floor/ceil widen the box so
		// fractional corners stay inside it.
		int gx0 = (int) Math.floor(Math.min(a.x, b.x));
		int gy0 = (int) Math.floor(Math.min(a.y, b.y));
		int gx1 = (int) Math.ceil(Math.max(a.x, b.x));
		int gy1 = (int) Math.ceil(Math.max(a.y, b.y));
		// Captured at submit time, so the preview is clipped like the GUI around it.
		ScreenRectangle scissor = gfx.raw().scissorStack.peek();
		gfx.raw().guiRenderState.addPicturesInPictureState(new State(
			gx0,
			gy0,
			gx1,
			gy1,
			zoom,
			scissor,
			PictureInPictureRenderState.getBounds(gx0, gy0, gx1, gy1, scissor),
			draw
		));
	}
}
