// Stand-in for WorldEdit's Mask2D (not served here): the column form of a mask; nothing here asks one anything.
package com.sk89q.worldedit.function.mask;

public interface Mask2D {
}
