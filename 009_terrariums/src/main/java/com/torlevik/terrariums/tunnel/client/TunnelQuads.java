package com.torlevik.terrariums.tunnel.client;

import com.torlevik.terrariums.client.render.QuadKit;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.client.model.quad.BakedColors;
import net.neoforged.neoforge.client.model.quad.BakedNormals;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Shared quad assembly for the arch and dome shells. */
public final class TunnelQuads {

	private TunnelQuads() {}

	/** Builds one shell quad from four corners, wound to face along the given normal. */
	public static BakedQuad quad(float[][] p, float[] n, float[][] u, TextureAtlasSprite sprite, int tint, int colour, ChunkSectionLayer layer) {
		return quad(p, n, u, sprite, tint, colour, null, layer);
	}

	/**
	 * Builds one shell quad from four corners, wound to face along the given normal;
	 * {@code lean}, when present, is a per-corner normal that overrides the flat one
	 * for shading and vertex normals.
	 */
	public static BakedQuad quad(float[][] p, float[] n, float[][] u, TextureAtlasSprite sprite, int tint, int colour, float @Nullable [][] lean, ChunkSectionLayer layer) {
		// Reverse the corner order when the winding disagrees with the given normal.
		float[][] q = p, t = u, ln = lean;
		// The cross product of the edges from corner 0 to corners 1 and 2 is the normal implied by
		// the winding. A negative dot product with n means the corners run the other way.
		float ux = p[1][0]-p[0][0], uy = p[1][1]-p[0][1], uz = p[1][2]-p[0][2];
		float vx = p[2][0]-p[0][0], vy = p[2][1]-p[0][1], vz = p[2][2]-p[0][2];
		float cx = uy*vz - uz*vy, cy = uz*vx - ux*vz, cz = ux*vy - uy*vx;
		if (cx*n[0] + cy*n[1] + cz*n[2] < 0) {
			// UVs and lean normals are reversed with the corners so each corner keeps its own
			// data.
			q = new float[][] { p[3], p[2], p[1], p[0] };
			t = new float[][] { u[3], u[2], u[1], u[0] };
			if (lean != null) ln = new float[][] { lean[3], lean[2], lean[1], lean[0] };
		}
		// n may have any nonzero length, e.g. (0, 2, 0) becomes (0, 1, 0).
		float nl = (float) Math.sqrt(n[0]*n[0] + n[1]*n[1] + n[2]*n[2]);
		float nx = n[0]/nl, ny = n[1]/nl, nz = n[2]/nl;
		Vector3fc[] pos = new Vector3fc[4];
		long[] tex = new long[4];
		int[] col = new int[4];
		int[] nrm = new int[4];
		for (int i = 0; i < 4; i++) {
			// Each corner uses its own lean normal when one is given.
			float cxn = nx, cyn = ny, czn = nz;
			if (ln != null) {
				float l = (float) Math.sqrt(ln[i][0]*ln[i][0] + ln[i][1]*ln[i][1] + ln[i][2]*ln[i][2]);
				// A near-zero lean vector falls back to the flat normal rather than dividing by
				// almost nothing.
				if (l > 1.0e-5f) {
					cxn = ln[i][0]/l; cyn = ln[i][1]/l; czn = ln[i][2]/l;
				}
			}
			// Corners are given in pixels, 16 per block, e.g. 8 becomes 0.5.
			pos[i] = new Vector3f(q[i][0]/16f, q[i][1]/16f, q[i][2]/16f);
			col[i] = shade(colour, cxn, cyn, czn);
			// Pixel UVs map into the sprite's atlas span, e.g. 8 lands midway between U0 and U1.
			// Clamping keeps sampling inside the sprite.
			tex[i] = UVPair.pack(sprite.getU0() + (sprite.getU1()-sprite.getU0()) * clamp(t[i][0])/16f,
					sprite.getV0() + (sprite.getV1()-sprite.getV0()) * clamp(t[i][1])/16f);
			nrm[i] = BakedNormals.pack(cxn, cyn, czn);
		}
		// The face direction always comes from the flat normal, even when lean normals are given.
		return new BakedQuad(pos[0], pos[1], pos[2], pos[3], tex[0], tex[1], tex[2], tex[3],
				Direction.getApproximateNearest(nx, ny, nz), QuadKit.material(sprite, tint, false, 0, layer),
				BakedNormals.of(nrm[0], nrm[1], nrm[2], nrm[3]), BakedColors.of(col[0], col[1], col[2], col[3]));
	}

	/** Keeps texture coordinates within [0, 16] pixels. */
	private static float clamp(float px) {
		return Math.max(0f, Math.min(16f, px));
	}

	/** Vanilla-style directional shading of the colour's RGB by normal, keeping alpha. */
	private static int shade(int colour, float nx, float ny, float nz) {
		// Unit normals give 1.0 facing up, 0.5 down, 0.6 on x and 0.8 on z. Tilted ones blend by
		// squared parts, e.g. (0.707, 0.707, 0) gives 0.5*0.6 + 0.5*1.0 = 0.8.
		float c = nx*nx*0.6f + nz*nz*0.8f + ny*ny*(ny > 0 ? 1.0f : 0.5f);
		int r = Math.round(((colour >> 16) & 0xFF) * c);
		int g = Math.round(((colour >> 8) & 0xFF) * c);
		int b = Math.round((colour & 0xFF) * c);
		return (colour & 0xFF000000) | (r << 16) | (g << 8) | b;
	}
}
