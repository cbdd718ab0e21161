package com.torlevik.natureworkshop.zoo;

import com.torlevik.natureworkshop.zoo.client.ZooClient;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Game event hooks for the zoo: sampling, the mob muter and soundboards. */
@EventBusSubscriber(modid = "natureworkshop")
public final class ZooEvents {

  private ZooEvents() {}

  /** While a sample is being taken, no entity may join a server level. */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onJoin(EntityJoinLevelEvent event) {
    // Registered at highest priority so the cancel is set before other join listeners run. Only
    // server levels are blocked, so client entities still load.
    if (Zoo.sampling && !event.getLevel().isClientSide()) event.setCanceled(true);
  }

  @SubscribeEvent
  public static void onInteract(PlayerInteractEvent.EntityInteract event) {
    var item = event.getItemStack().getItem();
    if (!(item instanceof MobMuterItem)) return;
    // Players are excluded, so the muter acts on other living entities only.
    if (!(event.getTarget() instanceof LivingEntity living)
      || living instanceof net.minecraft.world.entity.player.Player) return;

    // Let the muter handle non-player mobs itself and cancel the event unless it passed.
    var result = item.interactLivingEntity(event.getItemStack(), event.getEntity(), living, event.getHand());
    // PASS leaves the event uncancelled, so normal entity interaction goes on.
    if (result == InteractionResult.PASS) return;
    event.setCanceled(true);
    event.setCancellationResult(result);
  }

  @SubscribeEvent
  public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
    var level = event.getLevel();
    var pos = event.getPos();
    if (!(level.getBlockEntity(pos) instanceof SoundboardBlockEntity board)) return;
    soundboard(event, level, pos, board);
  }

  /** Sneaking with an empty hand opens the soundboard screen on the client. */
  private static void soundboard(PlayerInteractEvent.RightClickBlock event,
    net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
    SoundboardBlockEntity board) {
    var player = event.getEntity();
    var held = event.getItemStack();
    if (!player.isShiftKeyDown() || !held.isEmpty()) return;
    // The screen opens only on the client, but both sides cancel, so neither runs the block's own
    // use action.
    if (level.isClientSide()) ZooClient.openSoundboard(pos);
    event.setCanceled(true);
    event.setCancellationResult(InteractionResult.SUCCESS);
  }
}
