// Stand-in host code (no Minecraft/NeoForge counterpart): NeoForge's capture of the blocks an item places on the server,
// reported by EntityPlaceEvent (EntityMultiPlaceEvent for several); a cancelled event puts the replaced blocks back.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class Placing {
    private Placing() {
    }

    public static InteractionResult useOn(ItemStack stack, UseOnContext context) {
        Level level = context.getLevel();
        Map<BlockPos, BlockState> replaced = new LinkedHashMap<>();
        Level.BlockChangeListener capture = (l, pos, oldState, newState, flags) -> {
            if (oldState != newState) replaced.putIfAbsent(pos.immutable(), oldState);
        };
        ItemStack before = stack.copy();
        level.addBlockChangeListener(capture);
        InteractionResult result;
        try {
            result = stack.getItem().useOn(context);
        } finally {
            level.removeBlockChangeListener(capture);
        }
        if (replaced.isEmpty() || !result.consumesAction() || context.getPlayer() == null) return result;

        List<BlockSnapshot> snapshots = new ArrayList<>();
        replaced.forEach((pos, old) -> snapshots.add(BlockSnapshot.create(level, pos, old)));
        // the clicked block, or the one behind it when the placement replaced the clicked block itself
        BlockPos against = context.getClickedPos();
        if (replaced.containsKey(against)) against = against.relative(context.getClickedFace().getOpposite());
        BlockState placedAgainst = level.getBlockState(against);
        BlockEvent.EntityPlaceEvent event = snapshots.size() > 1
                ? new BlockEvent.EntityMultiPlaceEvent(snapshots, placedAgainst, context.getPlayer())
                : new BlockEvent.EntityPlaceEvent(snapshots.get(0), placedAgainst, context.getPlayer());
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            // put back what was replaced and the item that was used up
            for (BlockSnapshot s : snapshots) level.setBlock(s.getPos(), s.getState(), Block.UPDATE_ALL);
            context.getPlayer().setItemInHand(context.getHand(), before);
            return InteractionResult.FAIL;
        }
        return result;
    }
}
