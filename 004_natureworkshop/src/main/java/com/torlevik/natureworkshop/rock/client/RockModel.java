/*
 * Replaces a block model's own quads with ones built from the rock list carried in the block's
 * model data. Each rock becomes a set of boxes from RockShapes, and each box gets six textured
 * quads using the sprite of that rock's stone block, turned by the rock's yaw. Finished quad lists
 * are cached per rock list and shared across threads through a concurrent map.
 */
package com.torlevik.natureworkshop.rock.client;

import com.torlevik.natureworkshop.rock.RockBlockEntity;
import com.torlevik.natureworkshop.rock.RockShapes;
import com.torlevik.natureworkshop.rock.Rocks;
import com.torlevik.terrariums.platform.BakedModelWrapper;
import com.torlevik.terrariums.platform.ModelData;
import com.torlevik.terrariums.tunnel.client.TunnelQuads;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_1921;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_5819;
import net.minecraft.class_777;

import org.jetbrains.annotations.Nullable;

public final class RockModel extends BakedModelWrapper<class_1087> {
	/**
	 * Corner indices for the six faces of a box, in the same order as NORMALS, so a face index
	 * picks both its corners and its normal.
	 */
	private static final int[][] FACES = {{0, 2, 6, 4}, {1, 3, 7, 5}, {0, 1, 5, 4}, {2, 3, 7, 6}, {0, 2, 3, 1}, {4, 6, 7, 5}};
	private static final float[][] NORMALS = {{-1f, 0, 0}, {1f, 0, 0}, {0, -1f, 0}, {0, 1f, 0}, {0, 0, -1f}, {0, 0, 1f}};
	/**
	 * Cache keyed by list equality, so any rock list equal to a cached one reuses its quads.
	 */
	private final Map<List<RockShapes.Rock>, List<class_777>> made = new ConcurrentHashMap<>();

	public RockModel(class_1087 original) {
		super(original);
	}

	@Override
	public List<class_777> getQuads(@Nullable class_2680 state, @Nullable class_2350 side, class_5819 rand, ModelData data, @Nullable class_1921 renderType) {
		// All quads are returned for the unculled pass; no face is culled against a neighbour.
		if (side != null) return List.of();
		List<RockShapes.Rock> rocks = data.get(RockBlockEntity.ROCKS);
		if (rocks == null || rocks.isEmpty()) return List.of();
		// Wiping the whole map once it passes 4096 entries bounds memory at the cost of rebuilding
		// lists seen before.
		if (made.size() > 4096) made.clear();
		return made.computeIfAbsent(rocks, RockModel::build);
	}

	@Override
	public List<class_777> method_4707(@Nullable class_2680 state, @Nullable class_2350 side, class_5819 rand) {
		// Without model data there are no rocks, so this overload draws nothing.
		return List.of();
	}

	public boolean method_4708() {
		return false;
	}

	public static List<class_777> quads(List<RockShapes.Rock> rocks) {
		return build(rocks);
	}

	private static List<class_777> build(List<RockShapes.Rock> rocks) {
		List<class_777> out = new ArrayList<>();
		for (RockShapes.Rock rock : rocks) {
			class_1058 sprite = class_310.method_1551().method_1541()
					.method_3349(Rocks.stoneBlock(rock.stone()).method_9564()).method_4711();
			double angle = Math.toRadians(rock.yaw());
			float cos = (float) Math.cos(angle);
			float sin = (float) Math.sin(angle);
			for (float[][] box : RockShapes.boxes(rock)) {
				float width = dist(box[0], box[1]);
				float height = dist(box[0], box[2]);
				float depth = dist(box[0], box[4]);
				for (int face = 0; face < 6; face++) {
					// Skip the bottom face of boxes resting on the floor.
					if (face == 2 && box[0][1] < rock.y() + 0.02f && rock.y() < 0.02f) continue;
					int[] indices = FACES[face];
					float[][] corners = {box[indices[0]], box[indices[1]], box[indices[2]], box[indices[3]]};
					float[] base = NORMALS[face];
					// Rotates the axis-aligned normal about the vertical axis by the yaw; the
					// vertical part is unchanged.
					float[] normal = {base[0] * cos - base[2] * sin, base[1], base[0] * sin + base[2] * cos};
					float uw = face < 2 ? depth : width;
					float vh = face == 2 || face == 3 ? depth : height;
					// Offsets vary by position and face so neighbouring rocks and faces show
					// different parts of the texture; e.g. x = 2.5 on face 1 gives (int) 12.5 =
					// 12.
					float ou = Math.floorMod((int) (rock.x() * 3f + face * 5), 16);
					float ov = Math.floorMod((int) (rock.z() * 5f + face * 3), 16);
					// Pulls the offset back so the face stays inside the 16-wide sprite: with a
					// depth of 6, 12 becomes min(12, 10) = 10, covering 10 to 16.
					ou = Math.min(ou, Math.max(0f, 16f - uw));
					ov = Math.min(ov, Math.max(0f, 16f - vh));
					float[][] uv = faceUv(face, ou, ov, uw, vh);
					out.add(TunnelQuads.quad(corners, normal, uv, sprite, -1, -1));
				}
			}
		}
		return out;
	}

	private static float[][] faceUv(int face, float u, float v, float w, float h) {
		// Faces larger than 16 are clamped, so their texture stretches instead of running off the
		// sprite.
		w = Math.min(w, 16f);
		h = Math.min(h, 16f);
		return face == 2 || face == 3
				? new float[][]{{u, v}, {u + w, v}, {u + w, v + h}, {u, v + h}}
				: new float[][]{{u, v + h}, {u, v}, {u + w, v}, {u + w, v + h}};
	}

	private static float dist(float[] a, float[] b) {
		float dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}
}
