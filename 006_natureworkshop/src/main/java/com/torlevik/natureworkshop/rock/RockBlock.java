/*
 * Keeps a pile of small stones in one block, with the per-stone list held by a RockBlockEntity
 * that this block reads and edits. To pick a stone, the world hit point is turned into block-local
 * pixel coordinates (0 to 16 per axis) and passed to the entity's at method, where a negative
 * result means no stone. Empty-hand use turns or picks up the chosen stone, and those edits run on
 * the server only. A player breaking a pile of two or more takes just one stone and leaves the
 * block, while a single stone falls through to normal destruction. When the block truly breaks,
 * playerDestroy drops one item per remaining stone.
 */
package com.torlevik.natureworkshop.rock;

import com.torlevik.terrariums.platform.PlayerDestroyHook;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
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

/**
 * A pile of loose stones. The stone a player aims at is found from the hit vector: empty-hand use
 * turns it by 45 degrees, sneaking empty-hand use picks it up, and breaking a pile of more than
 * one removes only that stone ({@link #onDestroyedByPlayer}).
 */
public class RockBlock extends Block implements EntityBlock, PlayerDestroyHook {

    public RockBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The shape comes from the entity so that it follows the stones; with no RockBlockEntity
        // at pos, a fixed 4x2x4 pixel box is used.
        return level.getBlockEntity(pos) instanceof RockBlockEntity rocks
            ? rocks.shape()
            : Block.box(6, 0, 6, 10, 2, 10);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The main hand must be empty; PASS leaves the click to other handling.
        if (!player.getMainHandItem().isEmpty()) return InteractionResult.PASS;
        if (!(level.getBlockEntity(pos) instanceof RockBlockEntity rocks) || rocks.rocks().isEmpty()) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide()) {
            // Hit point in block-local pixel coordinates.
            Vec3 at = hit.getLocation().subtract(pos.getX(), pos.getY(), pos.getZ()).scale(16);
            int i = rocks.at(at.x, at.y, at.z);
            if (i < 0) return InteractionResult.PASS;
            RockShapes.Rock r = rocks.rocks().get(i);
            // Sneaking takes the stone: creative players (instabuild) get no drop, and the block
            // is removed once its last stone is gone, so no empty pile is left.
            if (player.isShiftKeyDown()) {
                rocks.remove(i);
                if (!player.getAbilities().instabuild) popResource(level, pos, RockItem.of(r));
                level.playSound(null, pos, SoundEvents.STONE_BREAK, SoundSource.BLOCKS, 0.6f, 1.4f);
                if (rocks.rocks().isEmpty()) level.removeBlock(pos, false);
            } else {
                // A rebuilt record with yaw raised by 45, so eight presses turn a stone through
                // 360 degrees; yaw is never wrapped and keeps growing.
                rocks.replace(i, new RockShapes.Rock(r.x(), r.y(), r.z(), r.size(), r.yaw() + 45f, r.shape(), r.stone()));
                level.playSound(null, pos, SoundEvents.STONE_HIT, SoundSource.BLOCKS, 0.6f, 1.2f);
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
                                       ItemStack tool, boolean willHarvest, FluidState fluid) {
        if (level.getBlockEntity(pos) instanceof RockBlockEntity rocks && rocks.rocks().size() > 1) {
            // A pile loses only the aimed-at stone; the block itself stays.
            if (!level.isClientSide()) {
                // The look ray reaches one block past interaction range; if it does not hit this
                // block, the block centre is used, giving pixel point (8, 8, 8).
                HitResult hit = player.pick(player.blockInteractionRange() + 1, 1f, false);
                Vec3 at = (hit instanceof BlockHitResult bhr && bhr.getBlockPos().equals(pos)
                        ? hit.getLocation()
                        : Vec3.atCenterOf(pos)).subtract(pos.getX(), pos.getY(), pos.getZ()).scale(16);
                int i = rocks.at(at.x, at.y, at.z);
                if (i >= 0) {
                    RockShapes.Rock r = rocks.remove(i);
                    if (!player.getAbilities().instabuild) popResource(level, pos, RockItem.of(r));
                    // Plays the block-break effect using the stone's own block type, so particles
                    // match the stone.
                    level.levelEvent(2001, pos, Block.getId(Rocks.stoneBlock(r.stone()).defaultBlockState()));
                }
            }
            // Also returned on the client, which changes nothing itself.
            return false;
        }
        // Piles of one stone, or a block without the entity, take the default path.
        return PlayerDestroyHook.super.onDestroyedByPlayer(state, level, pos, player, tool, willHarvest, fluid);
    }

    @Override
    public void playerDestroy(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state,
                              @Nullable BlockEntity blockEntity, ItemStack tool) {
        // After the parent handling, the instanceof check also skips a null entity; a pile of
        // three stones drops three separate items.
        super.playerDestroy(level, player, pos, state, blockEntity, tool);
        if (blockEntity instanceof RockBlockEntity rocks) {
            for (RockShapes.Rock r : rocks.rocks()) {
                popResource(level, pos, RockItem.of(r));
            }
        }
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each rock block gets its own entity, which getShape, useWithoutItem and
        // onDestroyedByPlayer all read.
        return new RockBlockEntity(pos, state);
    }
}
