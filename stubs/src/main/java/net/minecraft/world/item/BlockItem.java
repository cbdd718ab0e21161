// Stand-in for Minecraft's BlockItem (not served here): an item that places its block where the player clicks.
package net.minecraft.world.item;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        Block.ITEM_BY_BLOCK.put(block, this);
    }

    public Block getBlock() { return block; }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    /** Puts the block's placement state at the context's position, runs the placed hooks and uses up one item. */
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        BlockPlaceContext ctx = updatePlacementContext(context);
        if (ctx == null) return InteractionResult.FAIL;
        BlockState state = getPlacementState(ctx);
        if (state == null) return InteractionResult.FAIL;
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        if (!level.setBlock(pos, state, Block.UPDATE_ALL_IMMEDIATE)) return InteractionResult.FAIL;
        ItemStack stack = ctx.getItemInHand();
        Player player = ctx.getPlayer();
        BlockState placed = level.getBlockState(pos);
        // Unlike Minecraft, this stub does not apply the stack's block-state properties or other
        // components to the placed block, and sends no placement game event.
        if (placed.is(state.getBlock())) {
            updateCustomBlockEntityTag(level, player, pos, stack);
            placed.getBlock().setPlacedBy(level, pos, placed, player, stack);
        }
        net.minecraft.world.level.block.SoundType sound = placed.getSoundType();
        level.playSound(player, pos, sound.getPlaceSound(), net.minecraft.sounds.SoundSource.BLOCKS,
                (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        stack.consume(1, player);
        return InteractionResult.SUCCESS;
    }

    @Nullable
    public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) { return context; }

    @Nullable
    protected BlockState getPlacementState(BlockPlaceContext context) {
        BlockState state = block.getStateForPlacement(context);
        return state != null && canPlace(context, state) ? state : null;
    }

    protected boolean canPlace(BlockPlaceContext context, BlockState state) {
        return state.canSurvive(context.getLevel(), context.getClickedPos());
    }

    /** Loads the stack's BLOCK_ENTITY_DATA into the placed block entity. */
    protected boolean updateCustomBlockEntityTag(Level level, @Nullable Player player, BlockPos pos, ItemStack stack) {
        var data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (data == null) return false;
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) return false;
        // Runs on either side here and skips Minecraft's checks that the data names this block
        // entity's type and that operator-only types need an operator.
        data.loadInto(be, level.registryAccess());
        be.setChanged();
        return true;
    }

    @Override
    public String getDescriptionId() { return super.getDescriptionId(); }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip,
                                TooltipFlag flag) {
    }
}
