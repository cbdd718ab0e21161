package com.torlevik.natureworkshop.traiteditor;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Wiring for the editor: thaws an entity when it joins a world, tells the server side when a
 * player logs out, and opens the editor when the Trait Editor is used on a mob.
 */
@EventBusSubscriber(modid = "natureworkshop")
public final class TraitEditorEvents {

    private TraitEditorEvents() {}

    // A saved entity must not load frozen (every join is a load: creation, a chunk coming in,
    // resync).
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only the server copy is thawed; a join on the client side does nothing here.
        if (!event.getLevel().isClientSide()) TraitEditorServer.thaw(event.getEntity());
    }

    @SubscribeEvent
    public static void onLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) TraitEditorServer.playerLeft(player);
    }

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Only when the held stack is the Trait Editor; any other item falls through to normal
        // handling.
        if (!(event.getItemStack().getItem() instanceof TraitEditorItem the)) return;
        // Non-living targets and players keep their vanilla interaction.
        if (!(event.getTarget() instanceof LivingEntity target) || target instanceof Player) return;
        InteractionResult result = the.interactLivingEntity(event.getItemStack(), event.getEntity(), target,
                event.getHand());
        // Stand the vanilla interaction down, or the same click would also open the mob's own
        // GUI (a villager's trades) on top of the editor.
        event.setCanceled(true);
        // The item's own result is passed on. A refused player still cancels vanilla and reports
        // FAIL.
        event.setCancellationResult(result);
    }
}
