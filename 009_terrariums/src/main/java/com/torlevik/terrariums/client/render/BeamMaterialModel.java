package com.torlevik.terrariums.client.render;

import com.torlevik.terrariums.block.ShapedTankBlock;
import com.torlevik.terrariums.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.DelegateBlockStateModel;

/**
 * The shaped tank's material face swap.
 *
 * <p>The material id rides in the model data under
 * {@link ShapedTankBlock#MODEL_MATERIAL}; for ids above 0 the rim and glass
 * sprites are swapped to that material's textures. Swapped parts are built
 * once per {@code (part, material)} and cached.</p>
 */
public class BeamMaterialModel extends DelegateBlockStateModel {
	/** Path prefix of the framed rim textures. */
	private static final String FRAME = "block/rim/framed/";
	/** Styled glass textures of material 0: group 1 is the tank kind, group 2 the face suffix. */
	private static final Pattern GLASS = Pattern.compile("block/styled/(terrarium|aquarium)_0_cc_(\\w+)");

	/**
	 * The map is concurrent so that parallel collectParts calls can share it. It holds one swapped
	 * part per original part and material.
	 */
	private final Map<ModelParts.Key, BlockStateModelPart> cache = new ConcurrentHashMap<>();

	public BeamMaterialModel(BlockStateModel base) {
		super(base);
	}

	@Override
	public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state,
							 RandomSource random, List<BlockStateModelPart> parts) {
		// A missing id, a zero or negative id, or an id past the MATERIALS table renders the base
		// model unchanged.
		Integer mat = level.getModelData(pos).get(ShapedTankBlock.MODEL_MATERIAL);
		if (mat == null || mat <= 0 || mat >= ModBlocks.MATERIALS.length) {
			super.collectParts(level, pos, state, random, parts);
			return;
		}
		// The base parts go into a side list so that each one can be replaced by its cached
		// swapped copy.
		List<BlockStateModelPart> base = new ArrayList<>();
		super.collectParts(level, pos, state, random, base);
		for (BlockStateModelPart part : base) {
			parts.add(cache.computeIfAbsent(new ModelParts.Key(part, mat),
					k -> ModelParts.mapped(part, q -> {
						TextureAtlasSprite to = swap(q.materialInfo().sprite(), mat);
						// Quads whose sprite has no swap keep their original sprite.
						return to == null ? q : QuadKit.reskin(q, to);
					})));
		}
	}

	/**
	 * The sprite {@code sprite} becomes for material {@code mat}: the framed
	 * steel rim maps to the material's rim, material-0 styled glass to the
	 * same glass with the material's id. {@code null} means keep the sprite.
	 */
	@Nullable
	private static TextureAtlasSprite swap(TextureAtlasSprite sprite, int mat) {
		Identifier name = sprite.contents().name();
		// Sprites from other namespaces are never swapped.
		if (!"terrariums".equals(name.getNamespace())) return null;
		String path = name.getPath();
		final String want;
		if (path.equals(FRAME + "steel")) {
			want = FRAME + ModBlocks.MATERIALS[mat];
		} else {
			Matcher m = GLASS.matcher(path);
			if (!m.matches()) return null;
			// With mat 3, "block/styled/aquarium_0_cc_side" becomes
			// "block/styled/aquarium_3_cc_side".
			want = "block/styled/" + m.group(1) + "_" + mat + "_cc_" + m.group(2);
		}
		TextureAtlasSprite to = Sprites.block(Identifier.fromNamespaceAndPath("terrariums", want));
		// Absent textures fall through to the missing texture — never keep a
		// swap that would render it.
		return to.contents().name().getPath().equals(want) ? to : null;
	}
}
