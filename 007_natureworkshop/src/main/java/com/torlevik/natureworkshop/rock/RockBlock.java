package com.torlevik.natureworkshop.rock;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/// The block that holds a scatter: one block per cell, holding every rock in
/// that cell in its block entity.
public class RockBlock extends Block implements EntityBlock {

    public RockBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }


    /// The shape built from the cell's rocks, or a small slab when there is no
    /// rock block entity here.
    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The fallback slab runs 6 to 10 on x and z and 0 to 2 in height, the same box
        // RockBlockEntity.shape() falls back to.
        return level.getBlockEntity(pos) instanceof RockBlockEntity rocks
                ? rocks.shape() : Block.box(6, 0, 6, 10, 2, 10);
    }

    /**
     * Empty-hand use turns the rock nearest the hit point or, while sneaking, lifts it out.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {

        // Only an empty main hand turns or lifts rocks.
        if (!player.getMainHandItem().isEmpty()) return InteractionResult.PASS;

        // PASS lets other handling run when there is no rock cell or it holds nothing.
        if (!(level.getBlockEntity(pos) instanceof RockBlockEntity rocks) || rocks.rocks().isEmpty()) {
            return InteractionResult.PASS;
        }

        // Only the server edits the cell; changed() sends the result to clients.
        if (!level.isClientSide()) {
            // Touching a rock turns the one nearest the hit point by 45 degrees;
            // sneak-touching lifts it out of the cell instead.
            Vec3 at = hit.getLocation().subtract(pos.getX(), pos.getY(), pos.getZ()).scale(16.0);
            // The hit is now in the cell's sixteenths, as at() expects: a hit at world x 10.25 on
            // the block at x 10 becomes 4.0.
            int i = rocks.at(at.x, at.y, at.z);
            if (i < 0) return InteractionResult.PASS;
            RockShapes.Rock rock = rocks.rocks().get(i);

            if (player.isShiftKeyDown()) {
                rocks.remove(i);
                // Creative players lift the rock without getting an item.
                if (!player.getAbilities().instabuild) {
                    popResource(level, pos, RockItem.of(rock));
                }
                level.playSound(null, pos, SoundEvents.STONE_BREAK, SoundSource.BLOCKS, 0.6F, 1.4F);
                // Lifting the last rock removes the block, so no empty cell is left behind.
                if (rocks.rocks().isEmpty()) level.removeBlock(pos, false);
            } else {
                // Replaced, not edited: a new record goes through the cell's
                // change handling.
                rocks.replace(i, new RockShapes.Rock(rock.x(), rock.y(), rock.z(), rock.size(),
                        rock.yaw() + 45, rock.shape(), rock.stone()));
                level.playSound(null, pos, SoundEvents.STONE_HIT, SoundSource.BLOCKS, 0.6F, 1.2F);
            }
        }
        // SUCCESS on both sides, including the client, which changes nothing itself.
        return InteractionResult.SUCCESS;
    }


    /// Breaking a cell that holds more than one rock removes only a single rock
    /// from the scatter instead of breaking the entire block, since every pile is
    /// different and the block alone can't describe it.
    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, ItemStack tool, boolean willHarvest, FluidState fluid) {

        // With one rock or none, the break goes through as usual, and playerDestroy drops whatever
        // rock there was.
        if (!(level.getBlockEntity(pos) instanceof RockBlockEntity rocks) || rocks.rocks().size() <= 1) {
            return super.onDestroyedByPlayer(state, level, pos, player, tool, willHarvest, fluid);
        }

        if (!level.isClientSide()) {
            // The rock nearest the point the player is looking at comes off; when
            // the look doesn't hit this block, the one nearest its centre does.
            HitResult look = player.pick(player.blockInteractionRange() + 1, 1.0F, false);
            // The look ray reaches one block past the interaction range.
            Vec3 at = (look instanceof BlockHitResult hit && hit.getBlockPos().equals(pos))
                    ? look.getLocation() : Vec3.atCenterOf(pos);
            // Local sixteenths again; the centre fallback becomes (8, 8, 8).
            at = at.subtract(pos.getX(), pos.getY(), pos.getZ()).scale(16.0);

            int i = rocks.at(at.x, at.y, at.z);

            if (i >= 0) {
                RockShapes.Rock rock = rocks.remove(i);
                if (!player.getAbilities().instabuild) {
                    popResource(level, pos, RockItem.of(rock));
                }
                // The break particles use the removed rock's stone, not this block's own.
                level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos,
                        Block.getId(Rocks.stoneBlock(rock.stone()).defaultBlockState()));
            }
        }
        // Returning false keeps the block in place, so playerDestroy's drop-everything path
        // doesn't run for the rocks still in the pile.
        return false;
    }


    @Override
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity be,
                              ItemStack tool) {
        // The block entity arrives as a parameter because the level no longer holds it here. Each
        // rock drops as its own item, after the block's usual drops.
        super.playerDestroy(level, player, pos, state, be, tool);
        if (be instanceof RockBlockEntity rocks) {
            for (RockShapes.Rock rock : rocks.rocks()) {
                popResource(level, pos, RockItem.of(rock));
            }
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RockBlockEntity(pos, state);
    }

}
