package com.torlevik.terrariums.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.torlevik.terrariums.TankRims;

import java.util.function.Predicate;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;

/**
 * Draws a decorative rim along the outer edges of a tank. Each of the twelve block edges gets a
 * band when it is framed by exposed faces, decided from which neighbouring blocks are the same tank.
 */
public final class RimRenderer {
  private RimRenderer() {
  }

  /** Thickness of a rim band. */
  private static final float T = 0.09375f;

  private static final float TRAY = 0.1875f;

  /** Overshoot past the block edge, so neighbouring rims meet with no gap. */
  private static final float OVER = 0.008f;

  private static final float TRAY_SHADE = 0.82f;

  /**
   * Draw the rim around {@code pos}. Neighbours whose state is {@code tank} count as connected.
   */
  public static void render(BlockGetter level, BlockPos pos, Block tank, int style, PoseStack pose, VertexConsumer buf, int light) {
    // Any state of the tank block counts as connected, because only the block is compared.
    Predicate<BlockPos> isTank = p -> level.getBlockState(p).is(tank);
    TextureAtlasSprite sprite = Sprites.block(TankRims.texture(style));
    PoseStack.Pose entry = pose.last();

    // The array is indexed by Direction ordinal, and an entry is true where the neighbour is not
    // the tank.
    boolean[] open = new boolean[6];
    for (Direction d : Direction.values()) {
      open[d.ordinal()] = !isTank.test(pos.relative(d));
    }

    // Vertical corner posts, one per framed side edge.
    boolean[][] post = new boolean[2][2]; // [west/east][north/south]
    // Indices 0 and 1 are the x faces and 2 and 3 the z faces. The post array and the loops below
    // rely on this order.
    Direction[] xz = { Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH };
    for (int a = 0; a < 2; a++) {
      for (int b = 0; b < 2; b++) {
        Direction faceA = xz[a];
        Direction faceB = xz[2 + b];
        // Posts are decided before the horizontal edges because those edges read this array to
        // trim their ends.
        post[a][b] = framed(isTank, pos, open, faceA, faceB);
        if (post[a][b]) {
          edgeBox(buf, entry, sprite, light, Direction.Axis.Y, faceA, faceB, 0, 0);
        }
      }
    }

    // Bottom/top edges, trimmed at ends already covered by a corner post.
    for (int v = 0; v < 2; v++) {
      Direction vertical = v == 0 ? Direction.DOWN : Direction.UP;
      for (int a = 0; a < 2; a++) {
        Direction faceB = xz[2 + a];
        if (framed(isTank, pos, open, vertical, faceB)) {
          // X-axis edges end at the west (lo) and east (hi) posts on the same north/south side.
          edgeBox(buf, entry, sprite, light, Direction.Axis.X, vertical, faceB, post[0][a] ? T : 0, post[1][a] ? T : 0);
        }
      }
      for (int a = 0; a < 2; a++) {
        Direction faceA = xz[a];
        if (framed(isTank, pos, open, vertical, faceA)) {
          // Z-axis edges end at the north (lo) and south (hi) posts on the same west/east side.
          edgeBox(buf, entry, sprite, light, Direction.Axis.Z, vertical, faceA, post[a][0] ? T : 0, post[a][1] ? T : 0);
        }
      }
    }
  }

  /**
   * Whether edge (faceA, faceB) gets a band: both faces exposed, or one face exposed while the tank
   * wraps around past the other.
   */
  private static boolean framed(Predicate<BlockPos> isTank, BlockPos pos, boolean[] open, Direction faceA, Direction faceB) {
    boolean o1 = open[faceA.ordinal()], o2 = open[faceB.ordinal()];
    if (o1 && o2) return true;
    if (o1 && caps(isTank, pos, faceA, faceB)) return true;
    return o2 && caps(isTank, pos, faceB, faceA);
  }

  private static boolean caps(Predicate<BlockPos> isTank, BlockPos pos, Direction face, Direction along) {
    BlockPos side = pos.relative(along);
    return isTank.test(side) && isTank.test(side.relative(face));
  }

  /** The four directions on the two axes perpendicular to {@code axis}, negative before positive. */
  private static Direction[] perpendicular(Direction.Axis axis) {
    return switch (axis) {
      case X -> new Direction[] { Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH };
      case Y -> new Direction[] { Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST };
      case Z -> new Direction[] { Direction.DOWN, Direction.UP, Direction.WEST, Direction.EAST };
    };
  }

  /**
   * One edge band: a box {@link #T} thick against {@code faceA} and {@code faceB}, running along
   * {@code axis} and shortened by {@code trimLo}/{@code trimHi} at its ends when those are non-zero.
   */
  private static void edgeBox(VertexConsumer buf, PoseStack.Pose entry, TextureAtlasSprite sprite, int light, Direction.Axis axis, Direction faceA, Direction faceB, float trimLo, float trimHi) {
    // The band starts as the unit cube and is narrowed to T on each of the two framed faces.
    float[] lo = new float[] { 0, 0, 0 };
    float[] hi = new float[] { 1, 1, 1 };
    for (Direction d : new Direction[] { faceA, faceB }) {
      int i = index(d.getAxis());
      if (d.getAxisDirection() == Direction.AxisDirection.POSITIVE) {
        // On a positive face the slab runs from 1 - T out past the block by OVER. A negative face
        // mirrors this.
        lo[i] = 1 - T; hi[i] = 1 + OVER;
      } else {
        lo[i] = -OVER; hi[i] = T;
      }
    }
    int ai = index(axis);
    // A trimmed end replaces the overshoot and stops at the post's inner side. With both ends
    // trimmed the band spans 0.09375 to 0.90625.
    lo[ai] = trimLo > 0 ? trimLo : -OVER;
    hi[ai] = trimHi > 0 ? 1 - trimHi : 1 + OVER;
    box(buf, entry, sprite, light, 1.0f, lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]);
  }

  private static int index(Direction.Axis axis) {
    return switch (axis) {
      case X -> 0;
      case Y -> 1;
      case Z -> 2;
    };
  }

  /**
   * Axis-aligned box with per-face shade: 0.8x on the z faces, 0.6x on the x faces, full on the top
   * and 0.5x on the bottom.
   */
  private static void box(VertexConsumer buf, PoseStack.Pose entry, TextureAtlasSprite sprite, int light, float shade, float x0, float y0, float z0, float x1, float y1, float z1) {
    // Each face takes its UVs from its own box coordinates, so adjacent bands show matching parts
    // of the sprite.
    face(buf, entry, sprite, light, shade * 0.80f, 0, 0, -1, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, x0, x1, y0, y1);
    face(buf, entry, sprite, light, shade * 0.80f, 0, 0, 1, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, x1, y0, y1);
    face(buf, entry, sprite, light, shade * 0.60f, -1, 0, 0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, z0, z1, y0, y1);
    face(buf, entry, sprite, light, shade * 0.60f, 1, 0, 0, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, z0, z1, y0, y1);
    face(buf, entry, sprite, light, shade, 0, 1, 0, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, x0, x1, z0, z1);
    face(buf, entry, sprite, light, shade * 0.50f, 0, -1, 0, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, x0, x1, z0, z1);
  }

  private static void face(VertexConsumer buf, PoseStack.Pose entry, TextureAtlasSprite sprite, int light, float brightness, float nx, float ny, float nz, float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz, float u0, float u1, float v0, float v1) {
    // UVs come from the box coordinates, clamped into the sprite.
    float su0 = sprite.getU(clamp01(u0));
    float su1 = sprite.getU(clamp01(u1));
    float sv0 = sprite.getV(clamp01(v0));
    float sv1 = sprite.getV(clamp01(v1));
    // The first two vertices lie at the low v coordinate but take sv1, because sprite V grows
    // downward.
    vert(buf, entry, light, brightness, ax, ay, az, su0, sv1, nx, ny, nz);
    vert(buf, entry, light, brightness, bx, by, bz, su1, sv1, nx, ny, nz);
    vert(buf, entry, light, brightness, cx, cy, cz, su1, sv0, nx, ny, nz);
    vert(buf, entry, light, brightness, dx, dy, dz, su0, sv0, nx, ny, nz);
  }

  private static float clamp01(float v) {
    // OVER pushes coordinates slightly outside 0..1, and clamping keeps them on the sprite's edge
    // texels.
    return Math.max(0.0f, Math.min(1.0f, v));
  }

  private static void vert(VertexConsumer buf, PoseStack.Pose entry, int light, float brightness, float x, float y, float z, float u, float v, float nx, float ny, float nz) {
    // Position and normal are both transformed by the pose. Brightness is applied as a grey vertex
    // color with full alpha.
    buf.addVertex(entry, x, y, z)
      .setColor(brightness, brightness, brightness, 1.0f)
      .setUv(u, v)
      .setOverlay(OverlayTexture.NO_OVERLAY)
      .setLight(light)
      .setNormal(entry, nx, ny, nz);
  }
}
