// Stand-in for WorldEdit's BlockTypes (not served here): looks block types up by id in the platform's (Minecraft's) block registry.
package com.sk89q.worldedit.world.block;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class BlockTypes {
    private BlockTypes() {
    }

    /** The type for an id ("stone" means "minecraft:stone"), or null when no such block is registered. */
    public static BlockType get(String id) {
        String full = id.toLowerCase(Locale.ROOT);
        if (full.indexOf(':') < 0) {
            full = "minecraft:" + full;
        }
        Identifier key = Identifier.tryParse(full);
        return key != null && BuiltInRegistries.BLOCK.containsKey(key) ? new BlockType(key.toString()) : null;
    }
}
