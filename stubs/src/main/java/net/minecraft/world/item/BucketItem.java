// Stand-in for Minecraft's BucketItem (not served here): picks up a fluid source or empties its fluid where the player looks.
package net.minecraft.world.item;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Properties properties) {
        super(properties);
        this.content = content;
    }

    public Fluid getContent() { return content; }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        HitResult hit = player.pick(player.blockInteractionRange(), 1.0F, content == Fluids.EMPTY);
        if (!(hit instanceof BlockHitResult bhr) || hit.getType() != HitResult.Type.BLOCK) return InteractionResult.PASS;
        BlockPos pos = bhr.getBlockPos();
        if (content == Fluids.EMPTY) {
            FluidState fluid = level.getFluidState(pos);
            if (!fluid.isSource() || fluid.getType().getBucket() == Items.AIR) return InteractionResult.FAIL;
            ItemStack filled = new ItemStack(fluid.getType().getBucket());
            // Sets air outright, whereas Minecraft asks the block to give up its fluid, so a
            // waterlogged block stays and only loses its water.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL_IMMEDIATE);
            return InteractionResult.SUCCESS.heldItemTransformedTo(exchange(stack, player, filled));
        }
        BlockState at = level.getBlockState(pos);
        BlockPos target = at.canBeReplaced() ? pos : pos.relative(bhr.getDirection());
        if (!emptyContents(player, level, target, bhr, stack)) return InteractionResult.FAIL;
        return InteractionResult.SUCCESS.heldItemTransformedTo(
                player.getAbilities().instabuild ? stack : new ItemStack(Items.BUCKET));
    }

    private static ItemStack exchange(ItemStack held, Player player, ItemStack result) {
        if (player.getAbilities().instabuild) {
            if (!player.getInventory().contains(result)) player.getInventory().add(result);
            return held;
        }
        held.shrink(1);
        if (held.isEmpty()) return result;
        if (!player.getInventory().add(result)) player.drop(result, false);
        return held;
    }

    /** Places this bucket's fluid at {@code pos} when the block there can be replaced. */
    public boolean emptyContents(@Nullable LivingEntity user, Level level, BlockPos pos, @Nullable BlockHitResult hit,
                                 @Nullable ItemStack container) {
        if (content == Fluids.EMPTY) return false;
        BlockState here = level.getBlockState(pos);
        // Minecraft's version also makes water evaporate in ultrawarm dimensions and fills
        // waterloggable blocks; this stub only replaces air or replaceable blocks.
        if (!here.isAir() && !here.canBeReplaced()) return false;
        return level.setBlock(pos, content.defaultFluidState().createLegacyBlock(), Block.UPDATE_ALL_IMMEDIATE);
    }

    public void checkExtraContent(@Nullable LivingEntity user, Level level, ItemStack container, BlockPos pos) { }
}
