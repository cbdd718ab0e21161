// Stand-in host code (no Minecraft/NeoForge counterpart): the player's clicks routed as Minecraft routes them: the client's
// game mode first (NeoForge's events, then the block's and the item's hooks on the client level), then what the packet does
// on the server (ServerPlayerGameMode, Player.interactOn), then the client is brought in step.
package standin;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

final class Interactions {
    private final World w;

    Interactions(World w) {
        this.w = w;
    }

    /** Both players turn to look at a point (the console's `look`, and clicks on a block, which need the crosshair on it). */
    void lookAt(Vec3 target) {
        for (Player p : new Player[]{w.player, w.localPlayer}) {
            Vec3 eye = p.getEyePosition();
            double dx = target.x - eye.x, dy = target.y - eye.y, dz = target.z - eye.z;
            float yRot = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            float xRot = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
            p.setYRot(yRot);
            p.setXRot(xRot);
            p.setYHeadRot(yRot);
        }
    }

    /** Right-click on a block face: per hand, the block use; if nothing consumed it, the item's use in the air (as startUseItem does). */
    String useOnBlock(BlockPos pos, Direction face) {
        Vec3 at = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        lookAt(at);
        BlockHitResult hit = new BlockHitResult(at, face, pos, false);
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult client = clientUseItemOn(hand, hit);
            InteractionResult server = w.player.gameMode.useItemOn(w.player, w.player.level(), w.player.getItemInHand(hand), hand, hit);
            after();
            if (client.consumesAction() || client instanceof InteractionResult.Fail) return describe(hand, "block", client, server);
            if (!w.localPlayer.getItemInHand(hand).isEmpty() || !w.player.getItemInHand(hand).isEmpty()) {
                InteractionResult clientItem = clientUseItem(hand);
                InteractionResult serverItem = serverUseItem(hand);
                after();
                if (clientItem.consumesAction() || clientItem instanceof InteractionResult.Fail) return describe(hand, "item", clientItem, serverItem);
            }
        }
        return "nothing happened";
    }

    /** Right-click in the air: per hand, the item's use. */
    String useInAir() {
        for (InteractionHand hand : InteractionHand.values()) {
            if (w.localPlayer.getItemInHand(hand).isEmpty()) continue;
            InteractionResult client = clientUseItem(hand);
            InteractionResult server = serverUseItem(hand);
            after();
            if (client.consumesAction() || client instanceof InteractionResult.Fail) return describe(hand, "item", client, server);
        }
        return "nothing happened";
    }

    /** Right-click on an entity: per hand, NeoForge's EntityInteract, then the entity's interact and the item's interactLivingEntity. */
    String useOnEntity(Entity serverTarget) {
        Entity clientTarget = w.clientEntity(serverTarget);
        lookAt(serverTarget.getBoundingBox().getCenter());
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult client = clientTarget == null ? InteractionResult.PASS : interactOn(w.localPlayer, clientTarget, hand);
            InteractionResult server = interactOn(w.player, serverTarget, hand);
            after();
            if (client.consumesAction() || server.consumesAction()) return describe(hand, "entity", client, server);
            // nothing took the click: the held item is used as in the air (startUseItem goes on to useItem)
            if (!w.localPlayer.getItemInHand(hand).isEmpty() || !w.player.getItemInHand(hand).isEmpty()) {
                InteractionResult clientItem = clientUseItem(hand);
                InteractionResult serverItem = serverUseItem(hand);
                after();
                if (clientItem.consumesAction() || clientItem instanceof InteractionResult.Fail) return describe(hand, "item", clientItem, serverItem);
            }
        }
        return "nothing happened";
    }

    /** Breaks a block: the block's attack, the client's prediction (destroy hooks), then the server's destroyBlock (event, drops). */
    String breakBlock(BlockPos pos) {
        lookAt(Vec3.atCenterOf(pos));
        ClientLevel level = w.clientLevel;
        LocalPlayer p = w.localPlayer;
        BlockState clientState = level.getBlockState(pos);
        // No LeftClickBlock event is posted and no mining progress is kept: the block goes in this
        // one call whatever its hardness, while the game's client posts the event and, in
        // survival, mines over ticks.
        if (!clientState.isAir()) clientState.attack(level, pos, p);
        BlockState serverState = w.player.level().getBlockState(pos);
        if (!serverState.isAir()) serverState.attack(w.player.level(), pos, w.player);
        if (!clientState.isAir() && p.getMainHandItem().getItem().canDestroyBlock(p.getMainHandItem(), clientState, level, pos, p)) {
            FluidState fluid = level.getFluidState(pos);
            if (clientState.getBlock().onDestroyedByPlayer(clientState, level, pos, p, p.getMainHandItem(), false, fluid)) {
                clientState.getBlock().destroy(level, pos, clientState);
            }
        }
        boolean broken = w.player.gameMode.destroyBlock(pos);
        after();
        return broken ? "broke " + Console.describe(serverState) : "not broken (" + Console.describe(w.player.level().getBlockState(pos)) + " stays)";
    }

    // ---- the client's game mode ----

    private InteractionResult clientUseItemOn(InteractionHand hand, BlockHitResult hit) {
        LocalPlayer p = w.localPlayer;
        ClientLevel level = w.clientLevel;
        BlockPos pos = hit.getBlockPos();
        if (!level.getWorldBorder().isWithinBounds(pos)) return InteractionResult.FAIL;
        ItemStack stack = p.getItemInHand(hand);
        // Only cancellation is read from this event; its use-block and use-item settings, which
        // NeoForge's game mode honours, have no effect here.
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, hand, pos));
        if (event.isCanceled()) return event.getCancellationResult();
        boolean handsBusy = !p.getMainHandItem().isEmpty() || !p.getOffhandItem().isEmpty();
        // Unlike NeoForge's game mode, the item's onItemUseFirst hook is not called before the
        // block use, and sneaking is not let through for held items that bypass it.
        if (!(p.isSecondaryUseActive() && handsBusy)) {
            BlockState state = level.getBlockState(pos);
            InteractionResult r = state.useItemOn(stack, level, p, hand, hit);
            if (r.consumesAction()) return r;
            if (r instanceof InteractionResult.TryEmptyHandInteraction && hand == InteractionHand.MAIN_HAND) {
                InteractionResult empty = state.useWithoutItem(level, p, hit);
                if (empty.consumesAction()) return empty;
            }
        }
        if (stack.isEmpty() || p.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
        UseOnContext context = new UseOnContext(p, hand, hit);
        if (p.isCreative()) {
            return stack.copy().useOn(context);
        }
        return stack.useOn(context);
    }

    private InteractionResult clientUseItem(InteractionHand hand) {
        return useItem(w.localPlayer, hand);
    }

    private InteractionResult serverUseItem(InteractionHand hand) {
        return useItem(w.player, hand);
    }

    /** The use of a held item in the air: the server's game mode; on the client the same steps (RightClickItem, cooldown, Item.use, the held stack it turned into). */
    private InteractionResult useItem(Player p, InteractionHand hand) {
        ItemStack stack = p.getItemInHand(hand);
        if (stack.isEmpty()) return InteractionResult.PASS;
        if (p instanceof ServerPlayer sp) return sp.gameMode.useItem(sp, sp.level(), stack, hand);
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p, hand));
        if (event.isCanceled()) return event.getCancellationResult();
        if (p.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
        InteractionResult r = stack.use(p.level(), p, hand);
        if (r instanceof InteractionResult.Success s && s.itemContext().heldItemTransformedTo() != null
                && s.itemContext().heldItemTransformedTo() != p.getItemInHand(hand)) {
            p.setItemInHand(hand, s.itemContext().heldItemTransformedTo());
        }
        return r;
    }

    /** Either side's entity interaction: NeoForge's EntityInteract, then Player.interactOn (the entity, then the item). */
    private static InteractionResult interactOn(Player p, Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, hand, target));
        if (event.isCanceled()) return event.getCancellationResult();
        return p.interactOn(target, hand);
    }

    /** What the server does between packets: queued tasks run; then the client gets the changes. */
    private void after() {
        w.server.runAllTasks();
        w.sync();
    }

    private static String describe(InteractionHand hand, String what, InteractionResult client, InteractionResult server) {
        return (hand == InteractionHand.MAIN_HAND ? "main hand" : "off hand") + " used on " + what + ": client " + name(client) + ", server " + name(server);
    }

    static String name(InteractionResult r) {
        return switch (r) {
            case InteractionResult.Success s -> s.swingSource() == InteractionResult.SwingSource.SERVER ? "SUCCESS_SERVER"
                    : s.swingSource() == InteractionResult.SwingSource.NONE ? "CONSUME" : "SUCCESS";
            case InteractionResult.Fail f -> "FAIL";
            case InteractionResult.Pass p -> "PASS";
            case InteractionResult.TryEmptyHandInteraction t -> "TRY_WITH_EMPTY_HAND";
        };
    }
}
