// Stand-in for WorldEdit's World (not served here): a world WorldEdit edits, seen as an extent.
package com.sk89q.worldedit.world;

import com.sk89q.worldedit.extent.Extent;

public interface World extends Extent {
}
