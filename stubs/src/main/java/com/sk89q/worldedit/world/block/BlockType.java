// Stand-in for WorldEdit's BlockType (not served here): a block type named by its namespaced id.
package com.sk89q.worldedit.world.block;

import java.util.Map;

public record BlockType(String id) {
    public String getId() {
        return id;
    }

    /** The state with no properties set, which matches any state of this type fuzzily. */
    public BlockState getDefaultState() {
        return new BlockState(this, Map.of());
    }
}
