/*
 * Draws the frame of a shaped terrarium tank for its block entity in two passes. The first draws a
 * box two sixteenths thick along each cube edge where the tank turns an inside corner. The second
 * redraws the block model's own frame quads with the chosen rim block's textures. render drives
 * both passes: box splits an edge into six faces through quad, retexture copies baked vertices,
 * and every vertex goes through vertex with the same pose, light and white colour. Round tanks and
 * tanks with a form get neither pass, and the second pass also needs a resolved rim block.
 */
package com.torlevik.terrariums.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.torlevik.terrariums.block.ShapedTankBlock;
import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;
import com.torlevik.terrariums.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

/**
 * A shaped tank's frame.
 *
 * <p>Draws a frame edge wherever the tank joins the same block on both sides of
 * that edge but not on the diagonal between them, and redraws the block model's
 * frame quads in the picked rim block's textures.
 */
public final class ShapeFrameRenderer {
  private ShapeFrameRenderer() {}

  private static final float EDGE_THICKNESS = 2f;
  /**
   * Distance in block units that retexture pushes each copied vertex out along its face normal, so
   * the copy sits just in front of the model's quad instead of sharing its depth.
   */
  private static final float LIFT = 0.0015f;
  private static final RandomSource RAND = RandomSource.create();

  /**
   * One edge strip: dirA and dirB are the two neighbours it needs, and the corners give an
   * axis-aligned box in sixteenths, minimum corner first.
   */
  private record Edge(Direction dirA, Direction dirB,
      float x0, float y0, float z0, float x1, float y1, float z1) {}

  /** The twelve cube edges, each with the two sides it lies between, in 16ths. */
  private static final Edge[] EDGES = {
      // Vertical corners.
      new Edge(Direction.WEST, Direction.NORTH, 0, 0, 0, 2, 16, 2),
      new Edge(Direction.EAST, Direction.NORTH, 14, 0, 0, 16, 16, 2),
      new Edge(Direction.WEST, Direction.SOUTH, 0, 0, 14, 2, 16, 16),
      new Edge(Direction.EAST, Direction.SOUTH, 14, 0, 14, 16, 16, 16),
      // Horizontal rims.
      new Edge(Direction.UP, Direction.NORTH, 0, 14, 0, 16, 16, 2),
      new Edge(Direction.UP, Direction.SOUTH, 0, 14, 14, 16, 16, 16),
      new Edge(Direction.UP, Direction.WEST, 0, 14, 0, 2, 16, 16),
      new Edge(Direction.UP, Direction.EAST, 14, 14, 0, 16, 16, 16),
      new Edge(Direction.DOWN, Direction.NORTH, 0, 0, 0, 16, 2, 2),
      new Edge(Direction.DOWN, Direction.SOUTH, 0, 0, 14, 16, 2, 16),
      new Edge(Direction.DOWN, Direction.WEST, 0, 0, 0, 2, 2, 16),
      new Edge(Direction.DOWN, Direction.EAST, 14, 0, 0, 16, 2, 16),
  };

  public static void render(TerrariumBlockEntity be, BlockState state,
      PoseStack pose, MultiBufferSource buffers, int light) {
    // Only shaped tank blocks get a frame here; any other state draws nothing.
    if (!(state.getBlock() instanceof ShapedTankBlock shaped)) return;
    Level level = be.getLevel();
    if (level == null) return;
    Minecraft mc = Minecraft.getInstance();
    // The frame sprite is looked up by the entity's beam material index into ModBlocks.MATERIALS.
    // It is also the marker that picks out frame quads in the second pass.
    TextureAtlasSprite frame = Sprites.block(Identifier.fromNamespaceAndPath(
        "terrariums", "block/rim/framed/" + ModBlocks.MATERIALS[be.beamMaterial()]));
    // May be null when no rim block resolves; edges then fall back to the frame sprite, and the
    // retexture pass is skipped.
    BlockState picked = BlockTextureResolver.state(be.rimBlockId());
    VertexConsumer buf = buffers.getBuffer(RenderTypes.entityCutout(
        net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS));
    var mat = pose.last().pose();
    var nrm = pose.last();
    BlockPos pos = be.getBlockPos();

    // Round tanks and tanks with a form loop over an empty array, so they draw no edges.
    Edge[] edges = (be.isRound() || be.form() != null) ? new Edge[0] : EDGES;
    for (Edge edge : edges) {
      // Both side neighbours must be the same block. Example: the WEST/NORTH vertical edge is
      // drawn when the west and north blocks are tank and the north-west diagonal is not, which is
      // the inside corner of an L.
      if (!joined(level, pos, state, edge.dirA)
          || !joined(level, pos, state, edge.dirB)) {
        continue;
      }
      // No edge when the diagonal block is part of the tank as well.
      BlockPos diagonal = pos.relative(edge.dirA).relative(edge.dirB);
      if (level.getBlockState(diagonal).is(state.getBlock())) continue;
      box(buf, mat, nrm, light, frame, picked, edge);
    }

    // Redraw the block model's frame quads with the picked block's texture
    // for each side.
    if (picked != null && !be.isRound() && be.form() == null) {
      List<BakedQuad> quads = new ArrayList<>();
      // Collects the model quads that have no cull face, since getQuads is called with null.
      for (BlockStateModelPart part : BlockDraw.parts((BlockAndTintGetter) be.getLevel(),
          be.getBlockPos(), state, 42L)) {
        quads.addAll(part.getQuads(null));
      }
      for (BakedQuad quad : quads) {
        // Reference comparison: only quads drawn with exactly this frame sprite are copied, and
        // every other quad is not redrawn here.
        if (quad.materialInfo().sprite() != frame) continue;
        // Each quad takes the picked block's sprite for its own facing, so the top, bottom and
        // sides can show different textures.
        retexture(buf, mat, nrm, light, quad, frame,
            BlockTextureResolver.sprite(picked, quad.direction()));
      }
    }
  }

  /** Whether the neighbour on that side is the same block. */
  private static boolean joined(Level level, BlockPos pos, BlockState state, Direction dir) {
    return level.getBlockState(pos.relative(dir)).is(state.getBlock());
  }

  /**
   * Re-emits a quad lifted slightly along its normal, with its texture
   * coordinates moved from one sprite to another.
   */
  private static void retexture(VertexConsumer buf, Matrix4f mat, PoseStack.Pose nrm,
      int light, BakedQuad quad, TextureAtlasSprite from, TextureAtlasSprite to) {
    // The packed ints hold four vertices of equal stride. Each vertex has its position floats at
    // offsets 0 to 2 and its UV at 4 and 5, read back with intBitsToFloat.
    int[] data = QuadKit.vertices(quad);
    int stride = data.length / 4;
    Direction dir = quad.direction();
    float nx = dir.getStepX(), ny = dir.getStepY(), nz = dir.getStepZ();
    for (int i = 0; i < 4; i++) {
      int o = i * stride;
      float x = Float.intBitsToFloat(data[o]) + nx * LIFT;
      float y = Float.intBitsToFloat(data[o + 1]) + ny * LIFT;
      float z = Float.intBitsToFloat(data[o + 2]) + nz * LIFT;
      // U and V are each moved from the frame sprite's atlas rectangle into the target sprite's,
      // which keeps the quad's place within the texture.
      float u = remap(Float.intBitsToFloat(data[o + 4]),
          from.getU0(), from.getU1(), to.getU0(), to.getU1());
      float v = remap(Float.intBitsToFloat(data[o + 5]),
          from.getV0(), from.getV1(), to.getV0(), to.getV1());
      vertex(buf, mat, nrm, light, x, y, z, u, v, nx, ny, nz);
    }
  }

  /** Move a texture coordinate between atlas rectangles. */
  private static float remap(float value, float a0, float a1, float b0, float b1) {
    // Linear map, where t is the fraction of the way through a0..a1. Example: a0=0.25, a1=0.5 and
    // value=0.3125 give t=0.25, which returns b0 plus a quarter of the target span. A zero-width
    // source span returns b0 instead of dividing by zero.
    float span = a1 - a0;
    float t = span == 0 ? 0 : (value - a0) / span;
    return b0 + t * (b1 - b0);
  }

  /**
   * The box for one edge, one quad facing each way. Coordinates are in the
   * block's 16ths.
   */
  private static void box(VertexConsumer buf, Matrix4f mat, PoseStack.Pose nrm, int light,
      TextureAtlasSprite frame, @Nullable BlockState picked, Edge edge) {
    float x0 = edge.x0 / 16f, y0 = edge.y0 / 16f, z0 = edge.z0 / 16f;
    float x1 = edge.x1 / 16f, y1 = edge.y1 / 16f, z1 = edge.z1 / 16f;
    for (Direction face : Direction.values()) {
      // Each face uses the picked block's sprite for that side, or the frame sprite when there is
      // no picked block.
      TextureAtlasSprite sprite = picked != null
          ? BlockTextureResolver.sprite(picked, face) : frame;
      switch (face) {
        // Each face's UVs pick the part of a full 16x16 face where the strip sits, so the frame
        // lines up with a whole block's texture. North is seen from -Z, so U runs from 16-x1 to
        // 16-x0, and V is flipped because texture V grows downward. Example: the WEST/NORTH
        // corner, with x 0..2 and y 0..16, samples U 14..16 and V 16..0.
        case NORTH -> quad(buf, mat, nrm, light, sprite, face,
            x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0,
            16 - edge.x1, 16 - edge.y0, 16 - edge.x0, 16 - edge.y1);
        case SOUTH -> quad(buf, mat, nrm, light, sprite, face,
            x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1,
            edge.x0, 16 - edge.y0, edge.x1, 16 - edge.y1);
        case WEST -> quad(buf, mat, nrm, light, sprite, face,
            x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0,
            edge.z0, 16 - edge.y0, edge.z1, 16 - edge.y1);
        case EAST -> quad(buf, mat, nrm, light, sprite, face,
            x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1,
            16 - edge.z1, 16 - edge.y0, 16 - edge.z0, 16 - edge.y1);
        case UP -> quad(buf, mat, nrm, light, sprite, face,
            x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0,
            edge.x0, edge.z1, edge.x1, edge.z0);
        case DOWN -> quad(buf, mat, nrm, light, sprite, face,
            x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1,
            edge.x0, 16 - edge.z0, edge.x1, 16 - edge.z1);
      }
    }
  }

  /** One face. Texture coordinates run through the picked sprite. */
  private static void quad(VertexConsumer buf, Matrix4f mat, PoseStack.Pose nrm, int light,
      TextureAtlasSprite s, Direction face,
      float ax, float ay, float az, float bx, float by, float bz,
      float cx, float cy, float cz, float dx, float dy, float dz,
      float uA, float vA, float uB, float vB) {
    float nx = face.getStepX(), ny = face.getStepY(), nz = face.getStepZ();
    // getU and getV take a 0..1 fraction of the sprite, which is why the sixteenths are divided by
    // 16.
    float u0 = s.getU(uA / 16f), u1 = s.getU(uB / 16f);
    float v0 = s.getV(vA / 16f), v1 = s.getV(vB / 16f);
    // Corners A, B, C and D get (u0,v0), (u1,v0), (u1,v1) and (u0,v1). Callers therefore list
    // corners so that A to B runs along U and B to C runs along V.
    vertex(buf, mat, nrm, light, ax, ay, az, u0, v0, nx, ny, nz);
    vertex(buf, mat, nrm, light, bx, by, bz, u1, v0, nx, ny, nz);
    vertex(buf, mat, nrm, light, cx, cy, cz, u1, v1, nx, ny, nz);
    vertex(buf, mat, nrm, light, dx, dy, dz, u0, v1, nx, ny, nz);
  }

  private static void vertex(VertexConsumer buf, Matrix4f mat, PoseStack.Pose nrm, int light,
      float x, float y, float z, float u, float v, float nx, float ny, float nz) {
    // Every vertex is untinted white with no overlay. The normal goes through the pose's normal
    // matrix, while the position uses mat.
    buf.addVertex(mat, x, y, z)
        .setColor(1f, 1f, 1f, 1f)
        .setUv(u, v)
        .setOverlay(OverlayTexture.NO_OVERLAY)
        .setLight(light)
        .setNormal(nrm, nx, ny, nz);
  }
}
