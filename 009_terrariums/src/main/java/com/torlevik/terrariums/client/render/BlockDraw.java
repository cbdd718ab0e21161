package com.torlevik.terrariums.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.ARGB;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Baked-model rendering helpers.
 */
public final class BlockDraw {
	/** The unculled slot followed by every cull face. */
	private static final Direction[] FACES_AND_NONE = {null, Direction.DOWN, Direction.UP,
			Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

	private BlockDraw() {
	}

	public static BlockStateModel model(BlockState state) {
		// The model is looked up from the client's current model set on every call.
		return Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state);
	}

	/** One face's quads across all of the model's parts, in a new list on every call. */
	public static List<BakedQuad> quads(BlockStateModel model, @Nullable Direction side, RandomSource random) {
		// Parts are collected without a level or position, so position-dependent model data is not
		// seen.
		List<BlockStateModelPart> parts = new ArrayList<>();
		model.collectParts(random, parts);
		List<BakedQuad> out = new ArrayList<>();
		for (BlockStateModelPart p : parts) out.addAll(p.getQuads(side));
		return out;
	}

	/** Whether the block's model carries the translucent material flag. */
	public static boolean isTranslucent(BlockState state) {
		return model(state).hasMaterialFlag(1);
	}

	/** See {@link #quads(BlockStateModel, Direction, RandomSource)}. */
	public static List<BakedQuad> quads(BlockState state, @Nullable Direction side, long seed) {
		return quads(model(state), side, RandomSource.create(seed));
	}

	/** The model parts of {@code state} at {@code pos}. */
	public static List<BlockStateModelPart> parts(BlockAndTintGetter level, BlockPos pos, BlockState state, long seed) {
		List<BlockStateModelPart> parts = new ArrayList<>();
		model(state).collectParts(level, pos, state, RandomSource.create(seed), parts);
		return parts;
	}

	/**
	 * The colour of tint layer {@code tintIndex} for {@code state}, sampled in
	 * the world when both {@code level} and {@code pos} are given; {@code -1}
	 * when that layer has no tint source.
	 */
	public static int tint(BlockState state, @Nullable BlockAndTintGetter level, @Nullable BlockPos pos, int tintIndex) {
		List<BlockTintSource> layers = Minecraft.getInstance().getBlockColors().getTintSources(state);
		// A negative index (an untinted quad), an index past the tint layers, or a null layer all
		// give -1.
		if (tintIndex < 0 || tintIndex >= layers.size() || layers.get(tintIndex) == null) return -1;
		// The world is sampled only when both level and pos are given; otherwise the colour
		// depends on the state alone.
		return level != null && pos != null
				? layers.get(tintIndex).colorInWorld(state, level, pos)
				: layers.get(tintIndex).color(state);
	}

	/** Render every quad of {@code state}'s model, untransformed, into {@code buffers}. */
	public static void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers,
										 int light, int overlay) {
		renderModel(state, model(state), pose, buffers, light, overlay, null);
	}

	/**
	 * Render every quad of {@code model}, tinted by {@code state}'s tint
	 * sources, into the quad's item render type or into {@code forced} when
	 * given.
	 */
	public static void renderModel(BlockState state, BlockStateModel model, PoseStack pose, MultiBufferSource buffers,
								   int light, int overlay, @Nullable RenderType forced) {
		List<BlockStateModelPart> parts = new ArrayList<>();
		// The fixed seed 42 matches the backdrop's sprite lookup, so both pick the same variant.
		model.collectParts(RandomSource.create(42), parts);
		List<BlockTintSource> layers = Minecraft.getInstance().getBlockColors().getTintSources(state);
		// One instance reused for every quad; its colour is reset per quad.
		QuadInstance quadInstance = new QuadInstance();
		for (BlockStateModelPart part : parts) {
			// The unculled slot comes first and then every face, so all quads are drawn and
			// nothing is culled here.
			for (Direction dir : FACES_AND_NONE) {
				for (BakedQuad quad : part.getQuads(dir)) {
					// The colour is reset to opaque white for each quad. Without this, one quad's
					// tint would multiply into the next quad on the shared instance.
					quadInstance.setColor(0xFFFFFFFF);
					int tintIndex = quad.materialInfo().tintIndex();
					if (tintIndex >= 0 && tintIndex < layers.size() && layers.get(tintIndex) != null) {
						// ARGB.opaque forces full alpha, so the tint changes only the colour and
						// never the transparency.
						quadInstance.multiplyColor(ARGB.opaque(layers.get(tintIndex).color(state)));
					}
					quadInstance.setLightCoords(light);
					quadInstance.setOverlayCoords(overlay);
					// A forced render type overrides every quad's own item render type.
					RenderType type = forced != null ? forced : quad.materialInfo().itemRenderType();
					buffers.getBuffer(type).putBakedQuad(pose.last(), quad, quadInstance);
				}
			}
		}
	}

	/** Tesselate {@code state}'s model at {@code pos}, sending every quad to {@code sink}. */
	public static void tesselate(BlockAndTintGetter level, BlockState state, BlockPos pos,
								 PoseStack pose, VertexConsumer sink, boolean occlusion, long seed) {
		// Every layer goes to the single sink, so the quads' layer split is lost.
		tesselate(level, state, model(state), pos, pose, type -> sink, occlusion, seed);
	}

	/**
	 * Tesselate {@code model} through vanilla's block renderer; each quad is
	 * translated to its offset and written to the buffer of its layer.
	 */
	public static void tesselate(BlockAndTintGetter level, BlockState state, BlockStateModel model,
								 BlockPos pos, PoseStack pose, MultiBufferSource buffers, boolean occlusion, long seed) {
		// A new renderer is made on each call, and the occlusion flag is passed through unchanged.
		ModelBlockRenderer renderer = new ModelBlockRenderer(
				false, occlusion, Minecraft.getInstance().getBlockColors());
		renderer.tesselateBlock((x, y, z, quad, instance) -> {
			// The push and pop keep each quad's offset from piling up on the caller's pose.
			pose.pushPose();
			pose.translate(x, y, z);
			buffers.getBuffer(Layers.of(quad.materialInfo().layer())).putBakedQuad(pose.last(), quad, instance);
			pose.popPose();
		}, 0f, 0f, 0f, level, pos, state, model, seed);
	}

	/** Tesselate {@code fluidState} at {@code pos} into {@code output}. */
	public static void renderFluid(BlockAndTintGetter level, BlockPos pos, VertexConsumer output,
								   BlockState blockState, FluidState fluidState) {
		FluidRenderer renderer = new FluidRenderer(Minecraft.getInstance().getModelManager().getFluidStateModelSet());
		// Every fluid layer is written to the one output.
		renderer.tesselate(level, pos, layer -> output, blockState, fluidState);
	}
}
