// Stand-in for Minecraft's LevelChunk (not served here): a chunk of a Level; setBlockState swaps the state, keeps block entities in step and runs onPlace / removal hooks.
package net.minecraft.world.level.chunk;

import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block changes here update no heightmaps and no light engine, unlike Minecraft's chunk, which
 * updates both inside setBlockState.
 */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /** Returns the old state, or null when nothing changed. */
    @Nullable
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        int i = getSectionIndex(pos.getY());
        if (i < 0 || i >= sections.length) return null;
        BlockState old = sections[i].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        if (old == state) return null;
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        boolean blockChanged = !old.is(state.getBlock());
        if (old.hasBlockEntity() && (blockChanged || !state.hasBlockEntity())) {
            BlockEntity be = blockEntities.get(pos);
            if (be != null) {
                if (!level.isClientSide() && !moved && (flags & Block.UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS) == 0) be.preRemoveSideEffects(pos, old);
                removeBlockEntity(pos);
            }
        }
        if (blockChanged && level instanceof ServerLevel server) {
            old.affectNeighborsAfterRemoval(server, pos, moved);
        }
        if (!level.isClientSide() && (flags & Block.UPDATE_SKIP_ON_PLACE) == 0) {
            state.onPlace(level, pos, old, moved);
        }
        if (state.hasBlockEntity() && sections[i].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15) == state) {
            BlockEntity be = blockEntities.get(pos);
            if (be == null || !be.getType().isValid(state)) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (be != null) addAndRegisterBlockEntity(be);
            } else {
                be.setBlockState(state);
            }
        }
        markUnsaved();
        return old;
    }

    /** Adds a block entity to this chunk, gives it the level and runs its onLoad. */
    public void addAndRegisterBlockEntity(BlockEntity be) {
        // Registers no ticker and no game event listener for the block entity, unlike Minecraft's
        // version.
        BlockEntity prev = blockEntities.get(be.getBlockPos());
        if (prev != null && prev != be) prev.setRemoved();
        be.setLevel(level);
        be.clearRemoved();
        blockEntities.put(be.getBlockPos(), be);
        be.onLoad();
    }

    @Override
    public void setBlockEntity(BlockEntity be) {
        addAndRegisterBlockEntity(be);
    }
}
