// Stand-in for WorldEdit's MaskUnion (not served here): matches where any mask matches.
package com.sk89q.worldedit.function.mask;

import com.sk89q.worldedit.math.BlockVector3;

import java.util.Collection;

/**
 * Inherits null for the 2D form.
 */
public class MaskUnion extends MaskIntersection {
    public MaskUnion(Collection<Mask> masks) {
        super(masks);
    }

    @Override
    public boolean test(BlockVector3 position) {
        for (Mask mask : masks) {
            if (mask.test(position)) {
                return true;
            }
        }
        return false;
    }
}
