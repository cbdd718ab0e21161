// Stand-in for WorldEdit's BlockMask (not served here): matches positions whose block is one of a set (unset properties match any value).
package com.sk89q.worldedit.function.mask;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BaseBlock;

import java.util.Collection;
import java.util.List;

public class BlockMask implements Mask {
    private final Extent extent;
    private final List<BaseBlock> blocks;

    public BlockMask(Extent extent, Collection<BaseBlock> blocks) {
        this.extent = extent;
        this.blocks = List.copyOf(blocks);
    }

    @Override
    public boolean test(BlockVector3 position) {
        BaseBlock here = extent.getFullBlock(position);
        for (BaseBlock block : blocks) {
            if (block.toImmutableState().equalsFuzzy(here.toImmutableState())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Mask2D toMask2D() {
        return null;
    }
}
