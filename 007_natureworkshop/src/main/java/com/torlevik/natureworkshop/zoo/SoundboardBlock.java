package com.torlevik.natureworkshop.zoo;

import com.torlevik.terrariums.Notices;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A wooden button that plays the sound stored in its block entity when it is pressed or
 * when it receives a rising redstone signal.
 */
public class SoundboardBlock extends ButtonBlock implements EntityBlock {

    public SoundboardBlock(BlockBehaviour.Properties properties) {
        // Oak button sounds, and a press stays down for 30 ticks before it releases.
        super(BlockSetType.OAK, 30, properties);
    }

    // Shapes per attach face and facing, each unpressed then pressed.
    private static final VoxelShape[] SHAPES = {
            Block.box(2, 0, 2, 14, 3, 14),      // floor, off
            Block.box(2, 0, 2, 14, 2, 14),      // floor, pressed
            Block.box(2, 13, 2, 14, 16, 14),    // ceiling, off
            Block.box(2, 14, 2, 14, 16, 14),    // ceiling, pressed
            Block.box(2, 2, 13, 14, 14, 16),    // wall, north, off
            Block.box(2, 2, 14, 14, 14, 16),    // wall, north, pressed
            Block.box(2, 2, 0, 14, 14, 3),      // wall, south, off
            Block.box(2, 2, 0, 14, 14, 2),      // wall, south, pressed
            Block.box(13, 2, 2, 16, 14, 14),    // wall, west, off
            Block.box(14, 2, 2, 16, 14, 14),    // wall, west, pressed
            Block.box(0, 2, 2, 3, 14, 14),      // wall, east, off
            Block.box(0, 2, 2, 2, 14, 14),      // wall, east, pressed
    };

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Each pair in SHAPES is unpressed then pressed, so 0 or 1 picks within the pair.
        int pressed = state.getValue(POWERED) ? 1 : 0;
        return switch (state.getValue(FACE)) {
            case CEILING -> SHAPES[2 + pressed];
            case FLOOR -> SHAPES[pressed];
            default -> switch (state.getValue(FACING)) {
                case WEST -> SHAPES[8 + pressed];
                case NORTH -> SHAPES[4 + pressed];
                case SOUTH -> SHAPES[6 + pressed];
                // Only EAST is left here for a wall button.
                default -> SHAPES[10 + pressed];
            };
        };
    }

    @Override
    protected void playSound(@Nullable Player player, LevelAccessor level, BlockPos pos, boolean active) {
        // Only the press is handled, not the release, and only on the server side.
        if (active && level instanceof Level real && !real.isClientSide()
                && real.getBlockEntity(pos) instanceof SoundboardBlockEntity board) {
            // Counts the press as a high signal. neighborChanged then plays again only after the
            // signal has gone low and risen once more.
            board.wasPowered = true;
            if (board.sound() == null) {
                // An empty board still goes through call() below; the presser only gets a notice
                // as well.
                Notices.tell(player, Component.translatable("message.natureworkshop.soundboard.empty"), true);
            }
            board.call(real);
        }
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, @Nullable Orientation from, boolean moving) {
        // The button's own neighbour handling runs first, whether or not anything is played.
        super.neighborChanged(state, level, pos, neighbor, from, moving);
        // While the button is not pressed, a rising redstone signal plays the sound once.
        if (level.isClientSide() || state.getValue(POWERED)) {
            // While pressed, wasPowered is left as playSound set it.
            return;
        }
        if (level.getBlockEntity(pos) instanceof SoundboardBlockEntity board) {
            boolean powered = level.hasNeighborSignal(pos);
            if (powered && !board.wasPowered) {
                board.call(level);
            }
            // Stored on every update, so a signal that stays high plays only once.
            board.wasPowered = powered;
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SoundboardBlockEntity(pos, state);
    }
}
