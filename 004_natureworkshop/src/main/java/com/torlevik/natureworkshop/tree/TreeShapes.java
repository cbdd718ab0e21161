package com.torlevik.natureworkshop.tree;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2470;
import net.minecraft.class_2680;
import net.minecraft.class_2944;
import net.minecraft.class_2960;
import net.minecraft.class_2975;
import net.minecraft.class_3031;
import net.minecraft.class_3218;
import net.minecraft.class_3481;
import net.minecraft.class_4625;
import net.minecraft.class_4780;
import net.minecraft.class_4781;
import net.minecraft.class_5819;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

/**
 * Generates tree shapes without touching the real world.
 *
 * The feature is run against a capture world that records every block it
 * places; the recorded blocks, relative to the base, make up the shape.
 */
public final class TreeShapes {
  /** Upper bound on the blocks kept from one generated tree. */
  static final int MAX_BLOCKS = 32_768;

  private TreeShapes() {}

  /** A generated tree, relative to its base, before any rotation. */
  public record Shape(List<class_2338> offsets, List<class_2680> states) {
    boolean isEmpty() {
      return offsets.isEmpty();
    }
  }

  static boolean isTree(class_3031<?> feature) {
    if (feature instanceof class_2944 || feature instanceof class_4625
        || feature instanceof class_4781) {
      return true;
    }
    // Other features count as trees when their class name says so.
    String name = feature.getClass().getSimpleName().toLowerCase(Locale.ROOT);
    // Name match for unlisted features, e.g. "fallen" and "street" names are rejected even though
    // they contain "tree".
    return name.contains("tree") && !name.contains("fallen") && !name.contains("street");
  }

  /**
   * Null when the id names no configured feature or the feature is not a tree.
   */
  @Nullable
  public static Shape grow(class_3218 level, class_2960 tree, long seed) {
    class_2378<class_2975<?, ?>> features =
        level.method_30349().method_30530(class_7924.field_41239);
    class_2975<?, ?> feature = features.method_10223(tree);
    if (feature == null || !isTree(feature.comp_332())) {
      return null;
    }
    // The base sits at least 8 above the world's bottom and never below y 70, so a bottom of -64
    // gives max(-56, 70) = 70. Offsets are measured from this point.
    class_2338 base = new class_2338(0, Math.max(level.method_31607() + 8, 70), 0);
    CaptureWorld world = CaptureWorld.at(level, base.method_10264(), groundFor(feature));
    try {
      // The random is built from the seed, so the same tree id and seed are meant to repeat the
      // same shape.
      feature.method_12862(world.level(), level.method_14178().method_12129(),
          class_5819.method_43049(seed), base);
    } catch (Throwable failed) {
      // A feature that fails part way still leaves what it placed.
    }
    List<class_2338> offsets = new ArrayList<>();
    List<class_2680> states = new ArrayList<>();
    // Entries are taken in the map's own order, which decides which blocks survive the cap.
    for (Map.Entry<class_2338, class_2680> entry : world.placed.entrySet()) {
      // Only non-air blocks at or above the base are kept.
      if (entry.getValue().method_26215() || entry.getKey().method_10264() < base.method_10264()) {
        continue;
      }
      // Past the cap the rest are dropped, and offsets and states always stay the same length.
      if (offsets.size() >= MAX_BLOCKS) {
        break;
      }
      offsets.add(entry.getKey().method_10059(base));
      states.add(entry.getValue());
    }
    return new Shape(offsets, states);
  }

  /** The shape rotated clockwise in quarter turns about its base. */
  public static Shape turned(Shape shape, int turn, boolean mega) {
    // floorMod keeps negative turns in range: -1 becomes 3 and 5 becomes 1.
    turn = Math.floorMod(turn, 4);
    if (turn == 0) {
      // No turn returns the same instance, not a copy.
      return shape;
    }
    class_2470 rotation =
        switch (turn) {
          case 1 -> class_2470.field_11463;
          case 2 -> class_2470.field_11464;
          default -> class_2470.field_11465;
        };
    List<class_2338> offsets = new ArrayList<>(shape.offsets.size());
    List<class_2680> states = new ArrayList<>(shape.states.size());
    for (int i = 0; i < shape.offsets.size(); i++) {
      class_2338 p = shape.offsets.get(i);
      // Mega trunks are 2x2, so they turn about the centre of that square.
      int x = p.method_10263();
      int z = p.method_10260();
      // Each step maps (x, z) to (c - z, x), with c = 1 for mega and 0 otherwise. For mega, (0,0)
      // goes to (1,0), then (1,1), then (0,1), so the 2x2 trunk maps onto itself. For a single
      // trunk, (1,0) goes to (0,1).
      for (int k = 0; k < turn; k++) {
        int nx = (mega ? 1 : 0) - z;
        z = x;
        x = nx;
      }
      offsets.add(new class_2338(x, p.method_10264(), z));
      // The state rotation comes from the same turn count, so directional blocks follow the
      // offsets.
      states.add(shape.states.get(i).method_26186(rotation));
    }
    return new Shape(offsets, states);
  }

  /** The ground the feature grows on: a fungus's own base block, grass otherwise. */
  private static class_2680 groundFor(class_2975<?, ?> feature) {
    if (feature.comp_333() instanceof class_4780 fungus) {
      return fungus.field_22435;
    }
    return class_2246.field_10219.method_9564();
  }

  /**
   * Which shape blocks would land on something already in the world. Sapling
   * positions never count; air, replaceable blocks, leaves and saplings do not block.
   */
  public static boolean[] collisions(
      class_3218 level, Shape shape, class_2338 base, List<class_2338> saplings) {
    // Index i matches shape.offsets index i.
    boolean[] out = new boolean[shape.offsets.size()];
    for (int i = 0; i < out.length; i++) {
      class_2338 at = base.method_10081(shape.offsets.get(i));
      class_2680 there = level.method_8320(at);
      // The saplings are removed before planting, so they never block.
      if (saplings.contains(at)) {
        continue;
      }
      // A block counts as blocked only when it is not air, not replaceable and in neither tag.
      out[i] = !there.method_26215() && !there.method_45474() && !there.method_26164(class_3481.field_15503)
          && !there.method_26164(class_3481.field_15462);
    }
    return out;
  }

  /**
   * Grows the tree at the sapling: the saplings are removed first, then every
   * block that is not blocked is set. Returns how many blocks were set.
   */
  public static int plant(class_3218 level, class_2960 tree, long seed, int turn,
      SaplingTrees.Styles sapling) {
    Shape shape = grow(level, tree, seed);
    // A null or empty shape sets nothing and leaves the saplings standing.
    if (shape == null || shape.isEmpty()) {
      return 0;
    }
    shape = turned(shape, turn, sapling.mega());
    class_2338 base = sapling.base();
    // Collisions are checked while the saplings still stand; their positions are skipped inside
    // collisions.
    boolean[] blocked = collisions(level, shape, base, sapling.saplings());
    // Flags 18: notify clients, skip neighbour shape updates.
    for (class_2338 p : sapling.saplings()) {
      // The saplings are cleared before planting so tree blocks can take their positions.
      level.method_8652(p, class_2246.field_10124.method_9564(), 18);
    }
    int set = 0;
    for (int i = 0; i < shape.offsets.size(); i++) {
      if (blocked[i]) {
        continue;
      }
      class_2338 at = base.method_10081(shape.offsets.get(i));
      // A block is counted only when both checks pass and the set call reports success.
      if (level.method_24794(at)
          && level.method_8652(at, shape.states.get(i), 18)) {
        set++;
      }
    }
    return set;
  }

  /** The name a blueprint is printed with: the tree, minus common boilerplate. */
  public static String name(class_2960 id) {
    String path = id.method_12832();
    // Only the text after the last '/' is used; with no '/', lastIndexOf gives -1 and the whole
    // path is kept.
    path = path.substring(path.lastIndexOf('/') + 1);
    // Bee variants: the base tree's name plus the nest chance.
    Matcher bees = Pattern.compile(
        "(.*)_bees(?:_(\\d+))?").matcher(path);
    if (bees.matches()) {
      String chance = bees.group(2);
      String pct = chance == null ? "" : " "
          + new BigDecimal("0." + chance).movePointRight(2).stripTrailingZeros()
              .toPlainString() + "%";
      return name(new class_2960(id.method_12836(), bees.group(1))) + ", bee nest" + pct;
    }
    String[] words = Arrays.stream(path.split("_"))
        .filter(w -> !w.equals("tree") && !w.equals("trees"))
        .toArray(String[]::new);
    // A path made only of "tree" or "trees" falls back to the single word "tree".
    if (words.length == 0) {
      words = new String[] {"tree"};
    }
    // Drop trailing filler words, keeping at least one word.
    int end = words.length;
    // e.g. "oak_planted" becomes "Oak"; "configured_feature" stops at one word and becomes
    // "Configured".
    while (end > 1 && Set.of("tree", "planted", "feature", "configured", "grown")
        .contains(words[end - 1])) {
      end--;
    }
    StringBuilder out = new StringBuilder();
    for (String w : Arrays.copyOf(words, end)) {
      // Leading or doubled underscores leave empty words, and those are skipped.
      if (w.isEmpty()) {
        continue;
      }
      if (out.length() > 0) {
        out.append(' ');
      }
      out.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
    }
    return out.toString();
  }
}
