package com.torlevik.terrariums.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;

import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * A render queue for tanks. It currently takes no tanks and draws nothing.
 */
public final class TankDrawQueue {
  /** Set through the system property "terrariums.noDrawQueue". */
  static final boolean DISABLED = Boolean.getBoolean("terrariums.noDrawQueue");

  private TankDrawQueue() {}

  /** Hand a tank to the queue; returns whether the queue took it. */
  static boolean offer(TerrariumRenderer renderer, TerrariumBlockEntity be,
      float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
    // Always refuses, so every caller has to draw the tank itself.
    return false;
  }

  /** Draw the queued tanks. */
  public static void flush(SubmitCustomGeometryEvent event) {}
}
