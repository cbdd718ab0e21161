/*
 * Hooks zoo behaviour into three common game events, all installed by register: entity joins are
 * refused while Zoo.sampling is set, entity use goes to onInteract, and block use goes to
 * onUseBlock and then soundboard. Each handler returns class_1269.field_5811 when it does not act,
 * so other listeners still see the event.
 */
package com.torlevik.natureworkshop.zoo;

import com.torlevik.natureworkshop.platform.EntityJoins;
import com.torlevik.natureworkshop.zoo.client.ZooClient;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;

/** Common-side game events for the zoo subsystem. */
public final class ZooEvents {
  private ZooEvents() {}

  public static void register() {
    // Refuse entity joins while a sample is being taken.
    EntityJoins.allow((entity, level) -> !Zoo.sampling);

    UseEntityCallback.EVENT.register(
        (player, level, hand, entity, hit) -> onInteract(player, hand, entity));
    UseBlockCallback.EVENT.register((player, level, hand, hit) -> onUseBlock(player, level, hand, hit.method_17777()));
  }

  /** Lets the mob muter act on any living, non-player entity it is used on. */
  private static class_1269 onInteract(
      class_1657 player, class_1268 hand, class_1297 clicked) {
    class_1799 held = player.method_5998(hand);
    class_1792 item = held.method_7909();

    // The held item is checked before the target, so any item other than a MobMuterItem passes the
    // event through untouched.
    if (!(item instanceof MobMuterItem)) return class_1269.field_5811;
    if (clicked instanceof class_1309 target && !(clicked instanceof class_1657)) {
      // The item's own method_7847 decides the outcome, and its result is returned unchanged for
      // living, non-player targets.
      return item.method_7847(held, player, target, hand);
    }

    return class_1269.field_5811;
  }

  private static class_1269 onUseBlock(
      class_1657 player, class_1937 level, class_1268 hand, class_2338 pos) {
    if (level.method_8321(pos) instanceof SoundboardBlockEntity soundboard) {
      return soundboard(player, hand, level, pos, soundboard);
    }
    return class_1269.field_5811;
  }

  /** Sneak-right-click a soundboard with a free hand to open its chooser (handled client-side). */
  private static class_1269 soundboard(
      class_1657 player,
      class_1268 hand,
      class_1937 level,
      class_2338 pos,
      SoundboardBlockEntity board) {
    class_1799 held = player.method_5998(hand);
    if (player.method_5715() && held.method_7960()) {
      // The chooser opens only when level.field_9236 is set, but field_5812 is returned in both
      // cases, so each side reports the same result for the click.
      if (level.field_9236) ZooClient.openSoundboard(pos);
      return class_1269.field_5812;
    }
    return class_1269.field_5811;
  }
}
