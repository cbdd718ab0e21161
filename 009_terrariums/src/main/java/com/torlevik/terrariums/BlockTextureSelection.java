/*
 * Decides which blocks may texture a tank and canonicalises a typed block id. normalize parses the
 * id and looks it up in the block registry, then defers to selectable, which checks the block's
 * item, render shape and collision shape.
 */
package com.torlevik.terrariums;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

/** Shared picker rules for tank block textures. */
public final class BlockTextureSelection {
    private BlockTextureSelection() {}

    public static boolean selectable(Block block) {
        // Null blocks are rejected, and so are blocks whose item form is air.
        if (block == null || block.asItem() == Items.AIR) return false;
        BlockState state = block.defaultBlockState();
        // Only model-rendered blocks whose collision shape is a full cube qualify.
        if (state.getRenderShape() != RenderShape.MODEL) return false;
        try {
            // The shape is judged in an empty world at the origin, and a shape query that throws
            // counts as unselectable.
            return state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    @Nullable
    public static String normalize(String raw) {
        // Blank input yields an empty string, while unparseable or unregistered ids yield null.
        if (raw == null || raw.isBlank()) return "";
        Identifier id = Identifier.tryParse(raw);
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) return null;
        Block block = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        // Returns the full form of the id, so "stone" comes back as "minecraft:stone".
        return selectable(block) ? id.toString() : null;
    }
}
