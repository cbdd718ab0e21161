package com.torlevik.natureworkshop.tree.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.torlevik.natureworkshop.tree.TreeBlueprintItem;
import com.torlevik.natureworkshop.tree.TreePackets;
import com.torlevik.terrariums.client.render.FrameBuffers;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShapeRenderer;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of the tree blueprint: caches shapes sent by the server, opens the
 * blueprint screen and draws the planting ghost in the world.
 */
@EventBusSubscriber(modid = "natureworkshop", value = Dist.CLIENT)
public final class TreeBlueprintClient {
  private TreeBlueprintClient() {}

  /** Generated shapes for the grid, keyed by tree and seed. */
  private static final Map<String, TreePackets.TreeShape> SHAPES = new HashMap<>();

  /** The planting ghost, drawn in the world while the blueprint is held. */
  private static TreePackets.TreeShape ghost;
  private static ResourceKey<Level> ghostLevel;
  /** The ghost unpacked into positions and states, ready to draw. */
  private static BlockPos[] ghostAt;
  private static BlockState[] ghostStates;

  /**
   * Opens the blueprint screen, or, when the message does not ask to open it,
   * updates the screen that is already open.
   */
  public static void styles(TreePackets.Styles msg) {
    // Kept even when no screen is open, so styles() and saplingStands see the latest message.
    styles = msg;
    if (msg.open()) {
      Minecraft.getInstance().setScreen(new TreeBlueprintScreen(msg));
    } else if (Minecraft.getInstance().screen instanceof TreeBlueprintScreen screen) {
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
  static TreePackets.TreeShape cached(Identifier tree, long seed) {
    return SHAPES.get(tree + "#" + seed);
  }

  /**
   * Caches a shape without a base for the grid; a shape with a base becomes the
   * planting ghost.
   */
  public static void shape(TreePackets.TreeShape shape) {
    if (shape.base() == null) {
      // Same key format as cached(); a second shape for the same tree and seed replaces the first.
      SHAPES.put(shape.tree() + "#" + shape.seed(), shape);
      return;
    }
    Minecraft mc = Minecraft.getInstance();
    if (shape.offsets().length == 0) {
      // The unpacked arrays are left as they are; onRender tests ghost first, so they are never
      // drawn.
      ghost = null; // an empty shape clears the ghost
      return;
    }
    ghost = shape;
    ghostLevel = mc.level == null ? null : mc.level.dimension();
    ghostAt = new BlockPos[shape.offsets().length];
    ghostStates = new BlockState[shape.offsets().length];
    for (int i = 0; i < ghostAt.length; i++) {
      ghostAt[i] = TreePackets.TreeShape.unpack(shape.offsets()[i]);
      // States travel as raw state ids.
      ghostStates[i] = Block.stateById(shape.states()[i]);
    }
  }

  /** How many ghost blocks are blocked; -1 when the ghost is for another tree or seed. */
  static int ghostHits(Identifier tree, long seed) {
    // Both the tree and the seed must match the ghost; a stored ghost with zero blocked entries
    // returns 0, not -1.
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

  private static boolean holding(Minecraft mc) {
    if (mc.player == null) {
      return false;
    }
    // Either hand counts.
    for (InteractionHand hand : InteractionHand.values()) {
      if (mc.player.getItemInHand(hand).getItem() instanceof TreeBlueprintItem) {
        return true;
      }
    }
    return false;
  }

  /** True while the selected sapling still stands at the ghost's base. */
  private static boolean saplingStands(Minecraft mc) {
    // Called only when ghost is non-null. The ghost is hidden once the server's last styles name
    // another base.
    if (styles == null || !styles.base().equals(ghost.base())) {
      return false;
    }
    Block sapling = BuiltInRegistries.BLOCK.getValue(styles.sapling());
    return mc.level.getBlockState(ghost.base()).is(sapling);
  }

  @SubscribeEvent
  public static void onRender(SubmitCustomGeometryEvent event) {
    Minecraft mc = Minecraft.getInstance();
    // Keep this order: saplingStands reads ghost and mc.level without checks, so it must run after
    // the null tests. A ghost received with no level loaded has a null ghostLevel and is never
    // drawn.
    if (ghost == null || mc.level == null || !mc.level.dimension().equals(ghostLevel)
        || !holding(mc) || !saplingStands(mc)) {
      return;
    }
    FrameBuffers buffers = new FrameBuffers();

    PoseStack pose = new PoseStack();
    Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
    BlockPos base = ghost.base();
    pose.pushPose();
    // ghostAt holds offsets from the base, so only the base is moved relative to the camera.
    pose.translate(base.getX() - cam.x, base.getY() - cam.y,
        base.getZ() - cam.z);

    // The ghost is drawn translucent at full brightness.
    VertexConsumer glass = buffers.getBuffer(Sheets.translucentBlockItemSheet());
    TreeMesh.draw(
        pose, glass, ghostAt, ghostStates, mc.level, base, 15728880, 0.7f);
    pose.popPose();

    // Outline the blocks the server found blocked.
    boolean[] blocked = ghost.blocked();
    VertexConsumer lines = buffers.getBuffer(RenderTypes.lines());
    // Bounded by both arrays so a blocked list of another length cannot overrun either one.
    for (int i = 0; i < ghostAt.length && i < blocked.length; i++) {
      if (blocked[i]) {
        BlockPos at = base.offset(ghostAt[i]);
        // The pose was popped above, so the box is moved into camera space itself. The small
        // inflate keeps the outline just outside the ghost's faces.
        AABB box = new AABB(at).inflate(0.015)
            .move(-cam.x, -cam.y, -cam.z);
        ShapeRenderer.renderLineBox(pose.last(), lines, box, 1f, 0.15f, 0.1f, 1f);
      }
    }
    buffers.submit(event.getSubmitNodeCollector());
  }
}
