// Stand-in for Minecraft's LevelChunkSection (not served here): 16x16x16 block states (storage made on first non-air write).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private BlockState[] states;
    private int nonEmpty;

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    public BlockState getBlockState(int x, int y, int z) {
        BlockState s = states == null ? null : states[index(x, y, z)];
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return setBlockState(x, y, z, state, true);
    }

    /**
     * useLocks is ignored, so no locking happens.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        BlockState old = getBlockState(x, y, z);
        if (states == null) {
            if (state.isAir()) return old;
            states = new BlockState[4096];
        }
        states[index(x, y, z)] = state.isAir() ? null : state;
        if (!old.isAir()) nonEmpty--;
        if (!state.isAir()) nonEmpty++;
        return old;
    }

    public boolean hasOnlyAir() {
        return nonEmpty == 0;
    }

    /**
     * Any non-air block counts here, whereas Minecraft counts only blocks or fluids that tick
     * randomly.
     */
    public boolean isRandomlyTicking() {
        return !hasOnlyAir();
    }

    public FluidStateView fluidView() {
        return (x, y, z) -> getBlockState(x, y, z).getFluidState();
    }

    @FunctionalInterface
    public interface FluidStateView {
        net.minecraft.world.level.material.FluidState get(int x, int y, int z);
    }
}
