// Stand-in for WorldEdit's MaskIntersection (not served here): matches where every mask matches.
package com.sk89q.worldedit.function.mask;

import com.sk89q.worldedit.math.BlockVector3;

import java.util.Collection;
import java.util.List;

public class MaskIntersection implements Mask {
    protected final List<Mask> masks;

    public MaskIntersection(Collection<Mask> masks) {
        this.masks = List.copyOf(masks);
    }

    @Override
    public boolean test(BlockVector3 position) {
        for (Mask mask : masks) {
            if (!mask.test(position)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Mask2D toMask2D() {
        // Always null; WorldEdit combines the masks' 2D forms when all exist.
        return null;
    }
}
