// Stand-in for Minecraft's References (not served here): names of data kinds for the data fixer.
package net.minecraft.util.datafix.fixes;

import com.mojang.datafixers.DSL;

public final class References {
    public static final DSL.TypeReference BLOCK_STATE = () -> "block_state";
    public static final DSL.TypeReference ENTITY = () -> "entity";
    public static final DSL.TypeReference BLOCK_ENTITY = () -> "block_entity";
    public static final DSL.TypeReference ITEM_STACK = () -> "item_stack";
    public static final DSL.TypeReference CHUNK = () -> "chunk";

    private References() {
    }
}
