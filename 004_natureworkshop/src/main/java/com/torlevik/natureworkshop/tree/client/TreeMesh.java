/*
 * Turns parallel arrays of block offsets and states into quads written to a vertex consumer,
 * drawing nothing for air and leaving out faces that a neighbour in the same arrays covers. draw
 * rebuilds everything on each call, moving the pose to each block, taking tints from a level when
 * one is given, and applying the requested alpha. drawPlain instead caches per-block face lists,
 * built by faces with default tints, under a caller's key and replays them opaque. Both paths
 * share hidden for culling and quad for writing vertices, and both reseed the random with the same
 * value before each side.
 */
package com.torlevik.natureworkshop.tree.client;

import com.torlevik.terrariums.platform.ModelData;
import com.torlevik.terrariums.platform.Models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1087;
import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2382;
import net.minecraft.class_2680;
import net.minecraft.class_2682;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_5819;
import net.minecraft.class_777;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Draws block models as plain geometry, skipping faces hidden by neighbours in
 * the same shape.
 */
final class TreeMesh {
  private TreeMesh() {}

  private static final class_2350[] SIDES = class_2350.values();

  /**
   * One quad ready to replay: the integer block offset it belongs to, the baked quad, and its tint
   * already split into 0..1 channels.
   */
  private record Face(int x, int y, int z, class_777 quad,
      float r, float g, float b) {}

  /** Cached face lists for drawPlain, held weakly by the caller's key. */
  private static final Map<Object, List<Face>> PAPER = Collections.synchronizedMap(new WeakHashMap<>());

  /** Draws a shape from its cached faces, opaque, with tints baked in. */
  static void drawPlain(Object key, class_4587 pose, class_4588 out, class_2338[] at,
      class_2680[] states, int light) {
    // Faces are built only the first time a key is seen, so later calls with the same key replay
    // the cached list and ignore the at and states passed in; the weak map lets an entry go once
    // nothing else references its key.
    List<Face> faces = PAPER.computeIfAbsent(key, (Object k) -> faces(at, states));
    // Integer.MIN_VALUE marks that no block translation is pushed yet; ly and lz are only compared
    // once lx holds a real value.
    int lx = Integer.MIN_VALUE;
    int ly = 0;
    int lz = 0;
    class_4587.class_4665 last = pose.method_23760();
    for (Face f : faces) {
      // faces adds all quads of one block in a row, so this pushes once per block: two blocks with
      // three faces each give two push and pop pairs, not six.
      if (f.x != lx || f.y != ly || f.z != lz) {
        // The previous block's translation is popped before the next push, keeping the stack one
        // level above the caller's at most.
        if (lx != Integer.MIN_VALUE) {
          pose.method_22909();
        }
        pose.method_22903();
        pose.method_46416(f.x, f.y, f.z);
        last = pose.method_23760();
        lx = f.x;
        ly = f.y;
        lz = f.z;
      }
      quad(out, last, f.quad, f.r, f.g, f.b, 1f, light, class_4608.field_21444);
    }
    // Closes the last push; an empty face list pushed nothing, so nothing is popped.
    if (lx != Integer.MIN_VALUE) {
      pose.method_22909();
    }
  }

  /**
   * Collects the visible faces of a shape, each with its block position and its
   * default tint.
   */
  private static List<Face> faces(class_2338[] at, class_2680[] states) {
    // Neighbour lookup for culling; if an offset repeats, the later state wins.
    Map<class_2338, class_2680> by = new HashMap<>();
    for (int i = 0; i < at.length; i++) {
      by.put(at[i], states[i]);
    }
    class_310 mc = class_310.method_1551();
    class_5819 random = class_5819.method_43047();
    List<Face> out = new ArrayList<>();
    for (int i = 0; i < at.length; i++) {
      class_2680 state = states[i];
      if (state.method_26215()) {
        continue;
      }
      class_1087 model = mc.method_1541().method_3349(state);
      for (int s = -1; s < SIDES.length; s++) {
        class_2350 side = s < 0 ? null : SIDES[s];
        if (side != null && hidden(state, by.get(at[i].method_10093(side)))) {
          continue;
        }
        // Reseeded per side with the same value draw uses, so cached faces pick the same model
        // variants as the live ghost.
        random.method_43052(42L);
        for (class_777 quad : Models.quads(model, state, side, random, ModelData.EMPTY, null)) {
          float r = 1f;
          float g = 1f;
          float b = 1f;
          if (quad.method_3360()) {
            // With no level or position the colour provider falls back to the state's default
            // tint.
            int c = mc.method_1505().method_1697(state, null, null, quad.method_3359());
            // Each channel is one byte of the packed RGB, so c = 0x48B518 gives r = 72/255 ≈ 0.28,
            // g = 181/255 ≈ 0.71, b = 24/255 ≈ 0.09.
            r = ((c >> 16) & 0xFF) / 255f;
            g = ((c >> 8) & 0xFF) / 255f;
            b = (c & 0xFF) / 255f;
          }
          out.add(new Face(at[i].method_10263(), at[i].method_10264(), at[i].method_10260(), quad, r, g, b));
        }
      }
    }
    return out;
  }

  /**
   * @param level tint source for blocks at origin + offset; null uses each
   *     block's default tint.
   */
  static void draw(class_4587 pose, class_4588 out, class_2338[] at, class_2680[] states,
      @Nullable class_1920 level, class_2338 origin, int light, float alpha) {
    Map<class_2338, class_2680> by = new HashMap<>();
    for (int i = 0; i < at.length; i++) {
      by.put(at[i], states[i]);
    }
    class_310 mc = class_310.method_1551();
    class_5819 random = class_5819.method_43047();
    for (int i = 0; i < at.length; i++) {
      class_2680 state = states[i];
      if (state.method_26215()) {
        continue;
      }
      class_1087 model = mc.method_1541().method_3349(state);
      // The absolute position is only used to look up the level's tint at that spot.
      class_2338 world = origin.method_10081(at[i]);

      // Pushed and popped per block so one block's translation never adds onto the next.
      pose.method_22903();
      pose.method_46416(at[i].method_10263(), at[i].method_10264(), at[i].method_10260());
      class_4587.class_4665 last = pose.method_23760();

      // side == null first: the unculled quads.
      for (int s = -1; s < SIDES.length; s++) {
        class_2350 side = s < 0 ? null : SIDES[s];
        // Skip sides covered by a neighbour in the same shape.
        if (side != null && hidden(state, by.get(at[i].method_10093(side)))) {
          continue;
        }
        // Fixed seed so random model variants stay stable between frames.
        random.method_43052(42L);
        for (class_777 quad : Models.quads(model, state, side, random, ModelData.EMPTY, null)) {
          float r = 1f;
          float g = 1f;
          float b = 1f;
          if (quad.method_3360()) {
            int c = mc.method_1505()
                .method_1697(state, level, level == null ? null : world, quad.method_3359());
            r = ((c >> 16) & 0xFF) / 255f;
            g = ((c >> 8) & 0xFF) / 255f;
            b = (c & 0xFF) / 255f;
          }
          quad(out, last, quad, r, g, b, alpha, light, class_4608.field_21444);
        }
      }
      pose.method_22909();
    }
  }

  /** Emits one quad through the pose, with its normal transformed by the pose. */
  private static void quad(class_4588 out, class_4587.class_4665 pose,
      class_777 quad, float r, float g, float b,
      float alpha, int light, int overlay) {
    int[] data = quad.method_3357();
    // Vertex data holds four vertices of equal length; here ints 0 to 2 are read as position and 4
    // and 5 as texture coordinates.
    int stride = data.length / 4;
    class_2382 n = quad.method_3358().method_10163();
    Vector3f normal = pose.method_23762()
        .transform(new Vector3f(n.method_10263(), n.method_10264(), n.method_10260()));
    for (int v = 0; v < 4; v++) {
      int o = v * stride;
      Vector4f at = pose.method_23761().transform(new Vector4f(
          Float.intBitsToFloat(data[o]), Float.intBitsToFloat(data[o + 1]),
          Float.intBitsToFloat(data[o + 2]), 1f));
      out.method_23919(at.x(), at.y(), at.z(), r, g, b, alpha,
          Float.intBitsToFloat(data[o + 4]), Float.intBitsToFloat(data[o + 5]),
          overlay, light, normal.x(), normal.y(), normal.z());
    }
  }

  /**
   * A face is drawn when the neighbour lies outside the shape or is air; the same block kind
   * always hides it, otherwise the neighbour state decides against an empty block getter at the
   * origin.
   */
  private static boolean hidden(class_2680 self, @Nullable class_2680 next) {
    if (next == null || next.method_26215()) {
      return false;
    }
    // The face between two blocks of the same kind is never seen.
    if (next.method_26204() == self.method_26204()) {
      return true;
    }
    return next.method_26216(class_2682.field_12294, class_2338.field_10980);
  }
}
