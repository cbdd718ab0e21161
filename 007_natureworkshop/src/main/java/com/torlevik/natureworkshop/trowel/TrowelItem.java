/*
 * Turns the clicked face of a block into a lowered block, then trims that face deeper on later
 * uses or backs it out one step while sneaking. useOn reads the block entity's per-face trims and
 * checks their limits. Only on the server does it write the new trim, restore or drain the block,
 * play a hit sound, send particles and report the remaining height through Notices. On the client,
 * a first lowering is recorded in LoweredBlock.PREDICTED. The tooltip gets one gray hint line.
 */
package com.torlevik.natureworkshop.trowel;

import com.torlevik.terrariums.Notices;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

public class TrowelItem extends Item {

    public TrowelItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        BlockState state = level.getBlockState(pos);
        Direction face = context.getClickedFace();
        // Sneaking counts only when there is a player, so a use with no player always trims
        // deeper.
        boolean up = player != null && player.isSecondaryUseActive();

        // Already lowered: trim the clicked face deeper. Sneaking takes one step of trim back.
        if (state.getBlock() instanceof LoweredBlock) {
            if (!(level.getBlockEntity(pos) instanceof LoweredBlockEntity be)) {
                return InteractionResult.FAIL;
            }
            int own = be.trim(face);
            int opposite = be.trim(face.getOpposite());
            // The step is one sixteenth: with own = 3, a plain use gives 4 (height 12), while
            // sneaking gives 2.
            int next = up ? own - 1 : own + 1;

            if (next < 0) {
                // Nothing trimmed on this face to put back.
                if (!level.isClientSide()) {
                    tell(player, Component.translatable("message.natureworkshop.trowel.none"));
                }
                return InteractionResult.FAIL;
            }

            // With opposite = 10 and next = 6, the sum is 16 and the use fails, so opposing faces
            // together always leave at least one sixteenth of the block.
            if (next + opposite > 15) {
                // Opposite trims together may not eat through the whole block.
                if (!level.isClientSide()) {
                    tell(player, Component.translatable("message.natureworkshop.trowel.bottom"));
                }
                return InteractionResult.FAIL;
            }

            if (level instanceof ServerLevel server) {
                // The original state is read before setTrim and restore change the block, so dig
                // still gets the original block's sound and particles.
                BlockState dipped = be.original();
                be.setTrim(face, next);

                if (be.untrimmed()) {
                    // No trim left, so the original block comes back.
                    LoweredBlock.restore(level, pos);
                } else if (state.getValue(LoweredBlock.WATERLOGGED)
                        && !LoweredBlock.holdsWater(be.packedTrims())) {
                    // The new trims can no longer hold water, so the waterlogged flag is cleared;
                    // UPDATE_ALL notifies neighbours and clients.
                    level.setBlock(pos,
                            state.setValue(LoweredBlock.WATERLOGGED, false),
                            Block.UPDATE_ALL);
                }

                // Heights are in sixteenths, so next = 4 gives a reported height of 12.
                dig(server, pos, dipped, 16 - next, face);
                tell(player, Component.translatable(
                        "message.natureworkshop.trowel.height", 16 - next));
            }
            return InteractionResult.SUCCESS;
        }

        // Sneaking only raises a face that is already lowered.
        if (up) {
            return InteractionResult.PASS;
        }

        if (!LoweredBlock.canLower(level, pos, state)) {
            // Both client and server run useOn, so the notice is sent only from the server side to
            // show it once.
            if (!level.isClientSide()) {
                tell(player, Component.translatable(
                        "message.natureworkshop.trowel.cant", state.getBlock().getName()));
            }
            return InteractionResult.FAIL;
        }

        if (level instanceof ServerLevel server) {
            LoweredBlock.lower(level, pos, state, face);
            // A first lowering is always a one-step trim, height 15, matching the withTrim(0,
            // face, 1) the client predicts.
            dig(server, pos, state, 15, face);
            tell(player, Component.translatable("message.natureworkshop.trowel.height", 15));
        } else {
            // Predict a one-step trim on the client until the server's update arrives.
            LoweredBlock.PREDICTED.put(pos.asLong(),
                    new LoweredBlock.Predicted(state, LoweredBlock.withTrim(0, face, 1)));
        }
        return InteractionResult.SUCCESS;
    }

    private static void dig(ServerLevel level, BlockPos pos, BlockState original, int height, Direction face) {
        // The hit sound plays at a quarter of (volume + 1) and 0.9 of the block's pitch.
        SoundType sound = original.getSoundType(level, pos, null);
        level.playSound(null, pos, sound.getHitSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0F) / 4.0F, sound.getPitch() * 0.9F);

        // Spawn the particles at the trimmed face's new surface, flattened along its axis.
        double out = height / 16.0 - 0.48;
        // With height 15, out = 0.9375 − 0.48 = 0.4575, so the particles sit just inside the new
        // face from the centre. The spread is 0.02 along the face's axis and 0.25 across it.
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, original),
                pos.getX() + 0.5 + face.getStepX() * out,
                pos.getY() + 0.5 + face.getStepY() * out,
                pos.getZ() + 0.5 + face.getStepZ() * out, 6,
                face.getAxis() == Direction.Axis.X ? 0.02 : 0.25,
                face.getAxis() == Direction.Axis.Y ? 0.02 : 0.25,
                face.getAxis() == Direction.Axis.Z ? 0.02 : 0.25, 0.05);
    }

    private static void tell(Player player, Component message) {
        // A null player gets no notice, while the trim itself still happens.
        if (player != null) {
            Notices.tell(player, message, true);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        // The hint is added after any lines the base item supplies.
        super.appendHoverText(stack, context, display, lines, flag);
        lines.accept(Component.translatable("item.natureworkshop.trowel.hint")
                .withStyle(ChatFormatting.GRAY));
    }
}
