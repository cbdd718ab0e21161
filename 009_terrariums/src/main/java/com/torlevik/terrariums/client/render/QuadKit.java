package com.torlevik.terrariums.client.render;

import com.mojang.math.Quadrant;

import javax.annotation.Nullable;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.dispatch.BlockModelRotation;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.cuboid.CuboidFace;
import net.minecraft.client.resources.model.cuboid.FaceBakery;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.client.model.ExtraFaceData;
import net.neoforged.neoforge.client.model.quad.BakedColors;
import net.neoforged.neoforge.client.model.quad.BakedNormals;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Thin wrappers over {@link FaceBakery} and {@link BakedQuad} for baking quads by face, unpacking
 * them into flat vertex arrays, rebuilding them and reskinning them onto another sprite.
 */
public final class QuadKit {
  private QuadKit() {
  }

  /** Interner that returns its inputs unchanged. */
  public static final ModelBaker.Interner INTERNER = new ModelBaker.Interner() {
    @Override
    public Vector3fc vector(Vector3fc vector) {
      return vector;
    }

    @Override
    public BakedQuad.MaterialInfo materialInfo(BakedQuad.MaterialInfo materialInfo) {
      return materialInfo;
    }
  };

  /** Pick the render-type bucket that matches a sprite's transparency. */
  public static ChunkSectionLayer layerOf(TextureAtlasSprite sprite) {
    return ChunkSectionLayer.byTransparency(sprite.transparency());
  }

  /**
   * A material record pointing at {@code sprite}. When {@code shadeFromFace} is false the shade
   * direction is overridden to {@link Direction#UP}; a null {@code layer} is derived from the sprite.
   */
  public static BakedQuad.MaterialInfo material(TextureAtlasSprite sprite, int tintIndex, boolean shadeFromFace, int lightEmission, @Nullable ChunkSectionLayer layer) {
    // A null layer is chosen from the sprite's transparency, so the sheets below always follow a
    // non-null layer.
    ChunkSectionLayer resolved = layer != null ? layer : layerOf(sprite);
    // Translucent layers get the translucent item, glint and special-glint sheets, and every other
    // layer gets the cutout ones.
    boolean translucent = resolved.translucent();
    return new BakedQuad.MaterialInfo(
      sprite,
      resolved,
      translucent ? Sheets.translucentBlockItemSheet() : Sheets.cutoutBlockItemSheet(),
      translucent ? Sheets.translucentBlockItemGlintSheet() : Sheets.cutoutBlockItemGlintSheet(),
      translucent ? Sheets.translucentBlockItemGlintSpecialSheet() : Sheets.cutoutBlockItemGlintSpecialSheet(),
      tintIndex,
      shadeFromFace ? null : Direction.UP,
      lightEmission,
      lightEmission == 0
    );
  }

  /** Swap the sprite on an existing material, keeping everything else (tint/shade/emission/layer). */
  public static BakedQuad.MaterialInfo withSprite(BakedQuad.MaterialInfo m, TextureAtlasSprite sprite) {
    // A null shade override maps back to shading from the face. Any non-null override comes back
    // as UP. The layer is passed through, so it is not re-derived from the new sprite's
    // transparency.
    return material(sprite, m.tintIndex(), m.shadeDirectionOverride() == null, m.lightEmission(), m.layer());
  }

  /** Bake a face onto {@code sprite} using {@code uv} = {u0, v0, u1, v1}. */
  public static BakedQuad bake(Vector3fc from, Vector3fc to, Direction face, TextureAtlasSprite sprite, float[] uv, int tintIndex, boolean shadeFromFace, int lightEmission) {
    // The uv array must hold at least four entries. Quadrant.R0 and the identity rotation leave
    // UVs and positions as given.
    return FaceBakery.bakeQuad(
      INTERNER,
      from,
      to,
      new CuboidFace.UVs(uv[0], uv[1], uv[2], uv[3]),
      Quadrant.R0,
      material(sprite, tintIndex, shadeFromFace, lightEmission, null),
      face,
      BlockModelRotation.IDENTITY,
      null,
      lightEmission > 0 ? new ExtraFaceData(-1, lightEmission, false) : ExtraFaceData.DEFAULT
    );
  }

  /** Number of ints per unpacked vertex (x, y, z, color, u, v, overlay, normal). */
  public static final int STRIDE = 8;

  /**
   * Unpack a quad into a flat list of 4 vertices: {@code x, y, z, argb color, u, v, overlay, normal}.
   * Overlay is left zero; normal is packed from the quad's direction.
   */
  public static int[] vertices(BakedQuad quad) {
    // Four vertices of STRIDE ints each make 32 slots.
    int[] v = new int[4 * STRIDE];
    var n = quad.direction().getUnitVec3f();
    // Each component is scaled to a signed byte and stored x, y, z from the low byte, with the top
    // byte zero. UP (0,1,0) packs to 0x00007F00, and DOWN gives -127 & 0xFF = 0x81, so 0x00008100.
    int normal = (((int) (n.x() * 127.0f)) & 0xFF)
      | ((((int) (n.y() * 127.0f)) & 0xFF) << 8)
      | ((((int) (n.z() * 127.0f)) & 0xFF) << 16);
    for (int i = 0; i < 4; i++) {
      int base = i * STRIDE;
      Vector3fc position = quad.position(i);
      // Raw float bits let positions and UVs round-trip exactly through make.
      v[base] = Float.floatToRawIntBits(position.x());
      v[base + 1] = Float.floatToRawIntBits(position.y());
      v[base + 2] = Float.floatToRawIntBits(position.z());
      // make ignores this slot and resets colors, so per-vertex colors do not survive a rebuild.
      v[base + 3] = quad.bakedColors().color(i);
      long uv = quad.packedUV(i);
      v[base + 4] = Float.floatToRawIntBits(UVPair.unpackU(uv));
      v[base + 5] = Float.floatToRawIntBits(UVPair.unpackV(uv));
      v[base + 6] = 0; // overlay
      v[base + 7] = normal;
    }
    return v;
  }

  /**
   * Rebuild a quad from unpacked vertices with the given face and material. Normals are recomputed
   * from the positions and colors reset to the default.
   */
  public static BakedQuad make(int[] v, Direction face, BakedQuad.MaterialInfo material) {
    // Only the position and UV slots of v are read. Color, overlay and normal are ignored, and v
    // needs at least 32 entries.
    Vector3fc[] positions = new Vector3fc[4];
    long[] uv = new long[4];
    for (int i = 0; i < 4; i++) {
      int base = i * STRIDE;
      positions[i] = new Vector3f(Float.intBitsToFloat(v[base]), Float.intBitsToFloat(v[base + 1]), Float.intBitsToFloat(v[base + 2]));
      uv[i] = UVPair.pack(Float.intBitsToFloat(v[base + 4]), Float.intBitsToFloat(v[base + 5]));
    }
    return new BakedQuad(
      positions[0],
      positions[1],
      positions[2],
      positions[3],
      uv[0],
      uv[1],
      uv[2],
      uv[3],
      face,
      material,
      BakedNormals.of(BakedNormals.computeQuadNormal(positions[0], positions[1], positions[2], positions[3])),
      BakedColors.DEFAULT
    );
  }

  /** Convenience: build directly from a sprite + faceShade flag. */
  public static BakedQuad make(int[] v, int tintIndex, Direction shadeFace, TextureAtlasSprite sprite, boolean faceShade) {
    // Emission is fixed at zero, the layer follows the sprite, and shadeFace becomes the quad's
    // direction.
    return make(v, shadeFace, material(sprite, tintIndex, faceShade, 0, null));
  }

  /** Rebuild keeping the template quad's material except the sprite. */
  public static BakedQuad make(int[] position, Direction direction, TextureAtlasSprite sprite, BakedQuad templateForTint) {
    // Tint, shade, emission and layer come from the template, and only the sprite changes.
    BakedQuad.MaterialInfo m = withSprite(templateForTint.materialInfo(), sprite);
    return make(position, direction, m);
  }

  /**
   * Re-skin an already-baked quad onto {@code to}, remapping each vertex's texel fraction from the
   * quad's own sprite into {@code to}.
   */
  public static BakedQuad reskin(BakedQuad quad, TextureAtlasSprite to) {
    TextureAtlasSprite from = quad.materialInfo().sprite();
    int[] v = vertices(quad);
    for (int i = 0; i < 4; i++) {
      int base = i * STRIDE;
      float u = Float.intBitsToFloat(v[base + 4]);
      float w = Float.intBitsToFloat(v[base + 5]);
      // Each UV becomes a fraction across the old sprite. With U0 0.25, U1 0.5 and u 0.375, fu is
      // 0.5, which maps to the middle of the new sprite.
      float fu = (u - from.getU0()) / (from.getU1() - from.getU0());
      float fv = (w - from.getV0()) / (from.getV1() - from.getV0());
      v[base + 4] = Float.floatToRawIntBits(to.getU(fu));
      v[base + 5] = Float.floatToRawIntBits(to.getV(fv));
    }
    // The rebuild recomputes normals and resets colors to the default.
    return make(v, quad.direction(), withSprite(quad.materialInfo(), to));
  }
}
