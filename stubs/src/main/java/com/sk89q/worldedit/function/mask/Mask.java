// Stand-in for WorldEdit's Mask (not served here): a test of positions.
package com.sk89q.worldedit.function.mask;

import com.sk89q.worldedit.math.BlockVector3;

public interface Mask {
    boolean test(BlockVector3 position);

    /** The 2D form of the mask, or null when it has none. */
    Mask2D toMask2D();
}
