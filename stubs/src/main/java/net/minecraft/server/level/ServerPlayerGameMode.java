// Stand-in for Minecraft's ServerPlayerGameMode (not served here): the server side of a player's block use and
// block breaking, with NeoForge's RightClickBlock and BreakBlockEvent hooks.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public boolean isCreative() {
        return player.isCreative();
    }

    /** Right-click on a block: the event, then the block with the item, the block with an empty hand, then the item. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos));
        if (event.isCanceled()) return event.getCancellationResult();
        boolean bypass = player.isSecondaryUseActive() && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
        if (!bypass) {
            InteractionResult r = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (r.consumesAction()) return r;
            if (r instanceof InteractionResult.TryEmptyHandInteraction && hand == InteractionHand.MAIN_HAND) {
                InteractionResult empty = state.useWithoutItem(level, player, hit);
                if (empty.consumesAction()) return empty;
            }
        }
        if (!stack.isEmpty()) {
            ItemStack used = player.isCreative() ? stack.copy() : stack;
            InteractionResult r = used.useOn(new UseOnContext(player, hand, hit));
            if (player.isCreative()) player.setItemInHand(hand, stack);
            return r;
        }
        return InteractionResult.PASS;
    }

    /** Right-click in the air with an item. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (event.isCanceled()) return event.getCancellationResult();
        InteractionResult result = stack.use(level, player, hand);
        // the use may turn the held stack into another (a filled bucket...)
        if (result instanceof InteractionResult.Success s && s.itemContext().heldItemTransformedTo() != null
                && s.itemContext().heldItemTransformedTo() != player.getItemInHand(hand)) {
            player.setItemInHand(hand, s.itemContext().heldItemTransformedTo());
        }
        return result;
    }

    /** Breaks a block as the player: the event, the block's destroy hooks, then drops when harvested. */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        if (NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, state, player)).isCanceled()) return false;
        BlockEntity be = level.getBlockEntity(pos);
        Block block = state.getBlock();
        ItemStack tool = player.getMainHandItem();
        ItemStack toolCopy = tool.copy();
        // Unlike Minecraft, which asks whether the held tool is correct for the block, this stub
        // lets any non-empty main-hand item harvest a block that needs a tool.
        boolean canHarvest = !state.requiresCorrectToolForDrops() || !tool.isEmpty();
        // Unlike Minecraft, this stub never calls mineBlock on the held tool, so breaking a block
        // costs the tool no durability.
        boolean removed = block.onDestroyedByPlayer(state, level, pos, player, tool, canHarvest, level.getFluidState(pos));
        if (removed) block.destroy(level, pos, state);
        if (removed && canHarvest && !player.isCreative()) block.playerDestroy(level, player, pos, state, be, toolCopy);
        return true;
    }
}
