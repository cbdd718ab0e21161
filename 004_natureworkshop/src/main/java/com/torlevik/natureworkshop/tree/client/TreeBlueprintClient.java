package com.torlevik.natureworkshop.tree.client;

import com.torlevik.natureworkshop.tree.TreeBlueprintItem;
import com.torlevik.natureworkshop.tree.TreePackets;
import com.torlevik.terrariums.platform.RenderLevelStageEvent;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1268;
import net.minecraft.class_1921;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4722;
import net.minecraft.class_5321;
import net.minecraft.class_761;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of the tree blueprint: caches shapes sent by the server, opens the
 * blueprint screen and draws the planting ghost in the world.
 */
public final class TreeBlueprintClient {
  private TreeBlueprintClient() {}

  public static void register() {
    RenderLevelStageEvent.listen(TreeBlueprintClient::onRender);
  }

  /** Generated shapes for the grid, keyed by tree and seed. */
  private static final Map<String, TreePackets.TreeShape> SHAPES = new HashMap<>();

  /** The planting ghost, drawn in the world while the blueprint is held. */
  private static TreePackets.TreeShape ghost;
  private static class_5321<class_1937> ghostLevel;
  /** The ghost unpacked into positions and states, ready to draw. */
  private static class_2338[] ghostAt;
  private static class_2680[] ghostStates;
  private static class_4597.class_4598 buffers;

  /**
   * Opens the blueprint screen, or, when the message does not ask to open it,
   * updates the screen that is already open.
   */
  public static void styles(TreePackets.Styles msg) {
    // Stored before opening the screen so styles() already returns this message.
    styles = msg;
    if (msg.open()) {
      class_310.method_1551().method_1507(new TreeBlueprintScreen(msg));
    } else if (class_310.method_1551().field_1755 instanceof TreeBlueprintScreen screen) {
      screen.update(msg);
    }
  }

  /** The last styles the server sent. */
  @Nullable
  private static TreePackets.Styles styles;

  @Nullable
  static TreePackets.Styles styles() {
    return styles;
  }

  @Nullable
  static TreePackets.TreeShape cached(class_2960 tree, long seed) {
    return SHAPES.get(tree + "#" + seed);
  }

  /**
   * Caches a shape without a base for the grid; a shape with a base becomes the
   * planting ghost.
   */
  public static void shape(TreePackets.TreeShape shape) {
    // Without a base the shape is for the grid, and it leaves the ghost untouched.
    if (shape.base() == null) {
      SHAPES.put(shape.tree() + "#" + shape.seed(), shape);
      return;
    }
    class_310 mc = class_310.method_1551();
    if (shape.offsets().length == 0) {
      ghost = null; // an empty shape clears the ghost
      return;
    }
    ghost = shape;
    // The ghost is only drawn in the level it arrived in. With no level loaded this is null, and
    // the equals check in onRender never passes.
    ghostLevel = mc.field_1687 == null ? null : mc.field_1687.method_27983();
    ghostAt = new class_2338[shape.offsets().length];
    ghostStates = new class_2680[shape.offsets().length];
    for (int i = 0; i < ghostAt.length; i++) {
      // Offsets arrive packed and are unpacked once here, not every frame.
      ghostAt[i] = TreePackets.TreeShape.unpack(shape.offsets()[i]);
      // States travel as raw state ids.
      ghostStates[i] = class_2248.method_9531(shape.states()[i]);
    }
  }

  /** How many ghost blocks are blocked; -1 when the ghost is for another tree or seed. */
  static int ghostHits(class_2960 tree, long seed) {
    // -1 tells "no matching ghost" apart from a ghost with zero blocked blocks.
    if (ghost == null || !ghost.tree().equals(tree) || ghost.seed() != seed) {
      return -1;
    }
    int hits = 0;
    for (boolean blocked : ghost.blocked()) {
      if (blocked) {
        hits++;
      }
    }
    return hits;
  }

  private static boolean holding(class_310 mc) {
    if (mc.field_1724 == null) {
      return false;
    }
    for (class_1268 hand : class_1268.values()) {
      if (mc.field_1724.method_5998(hand).method_7909() instanceof TreeBlueprintItem) {
        return true;
      }
    }
    return false;
  }

  /** True while the selected sapling still stands at the ghost's base. */
  private static boolean saplingStands(class_310 mc) {
    // This is only reached after onRender has checked that ghost is non-null. The ghost is shown
    // only when the styles base matches the ghost base.
    if (styles == null || !styles.base().equals(ghost.base())) {
      return false;
    }
    class_2248 sapling = (class_2248) class_7923.field_41175.method_10223(styles.sapling());
    return mc.field_1687.method_8320(ghost.base()).method_27852(sapling);
  }

  private static void onRender(RenderLevelStageEvent event) {
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
      return;
    }
    class_310 mc = class_310.method_1551();
    if (ghost == null || mc.field_1687 == null || !mc.field_1687.method_27983().equals(ghostLevel)
        || !holding(mc) || !saplingStands(mc)) {
      return;
    }
    if (buffers == null) {
      // Created once and reused every frame, starting from a 262,144-byte buffer.
      buffers = class_4597.method_22991(new class_287(262_144));
    }

    class_4587 pose = event.getPoseStack();
    class_243 cam = event.getCamera().method_19326();
    class_2338 base = ghost.base();
    pose.method_22903();
    // The pose is moved to the base relative to the camera, so ghost offsets are drawn as local
    // coordinates.
    pose.method_22904(base.method_10263() - cam.field_1352, base.method_10264() - cam.field_1351,
        base.method_10260() - cam.field_1350);

    // The ghost is drawn translucent at full brightness.
    class_4588 glass = buffers.getBuffer(class_4722.method_24076());
    TreeMesh.draw(
        pose, glass, ghostAt, ghostStates, mc.field_1687, base, 15728880, 0.7f);
    // Flushed before the pop, while the base translation still applies.
    buffers.method_22994(class_4722.method_24076());
    pose.method_22909();

    // Outline the blocks the server found blocked.
    boolean[] blocked = ghost.blocked();
    class_4588 lines = buffers.getBuffer(class_1921.method_23594());
    boolean any = false;
    // Bound by both lengths so a blocked array of a different size cannot overrun.
    for (int i = 0; i < ghostAt.length && i < blocked.length; i++) {
      if (blocked[i]) {
        any = true;
        class_2338 at = base.method_10081(ghostAt[i]);
        // Boxes are in world coordinates shifted by the camera, because the pose no longer holds
        // the base translation. They are grown by 0.015 on each side so the lines sit just outside
        // the block faces.
        class_238 box = new class_238(at).method_1014(0.015)
            .method_989(-cam.field_1352, -cam.field_1351, -cam.field_1350);
        class_761.method_22982(pose, lines, box, 1f, 0.15f, 0.1f, 1f);
      }
    }
    // Only flushed when at least one outline was added.
    if (any) {
      buffers.method_22994(class_1921.method_23594());
    }
  }
}
