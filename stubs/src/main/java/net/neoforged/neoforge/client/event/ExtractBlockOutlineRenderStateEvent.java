// Stand-in for NeoForge's ExtractBlockOutlineRenderStateEvent (not served here): posted before the looked-at block's outline is drawn; cancelling hides it.
package net.neoforged.neoforge.client.event;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ExtractBlockOutlineRenderStateEvent extends Event implements ICancellableEvent {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    public ExtractBlockOutlineRenderStateEvent(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public Level getLevel() { return level; }
    public BlockPos getBlockPos() { return pos; }
    public BlockState getBlockState() { return state; }
}
