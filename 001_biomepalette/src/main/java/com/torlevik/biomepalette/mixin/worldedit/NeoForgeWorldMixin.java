/*
 * Hooks WorldEdit's CoreMcWorld.getFullBlock after it builds its result. When the server tint
 * store has a biome for that position, it replaces the returned block with one that carries the
 * biome and the stored blend, built by TintTag. The store is fetched for the shadowed getWorld
 * level on every call, and positions without a stored biome return WorldEdit's block unchanged.
 */
package com.torlevik.biomepalette.mixin.worldedit;

import com.torlevik.biomepalette.compat.worldedit.TintTag;
import com.torlevik.biomepalette.tint.ServerTintStore;
import com.sk89q.worldedit.coremc.internal.CoreMcWorld;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockStateHolder;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Attaches the stored biome tint and blend of a block to the block WorldEdit
 * reads through {@code CoreMcWorld#getFullBlock}, so the tint travels with
 * copied blocks.
 */
@Pseudo
@Mixin(value = CoreMcWorld.class, remap = false)
public abstract class NeoForgeWorldMixin {
    /**
     * Shadow of CoreMcWorld's accessor, giving this mixin the ServerLevel whose tint store applies
     * to the read.
     */
    @Shadow public abstract ServerLevel getWorld();

    /**
     * Injecting at RETURN lets WorldEdit build the block first; cancellable is needed so
     * setReturnValue can swap it.
     */
    @Inject(method = "getFullBlock", at = @At("RETURN"), cancellable = true, remap = false)
    private void biomepalette$attachTint(
        BlockVector3 position, CallbackInfoReturnable<BaseBlock> cir
    ) {
        ServerTintStore store = ServerTintStore.get(getWorld());
        // The early exit skips the BlockPos allocation and the map lookup for levels with no
        // painted blocks.
        if (store.isEmpty()) return;
        // Converts WorldEdit's BlockVector3 into the vanilla BlockPos that ServerTintStore is
        // queried with.
        BlockPos pos = new BlockPos(position.getBlockX(), position.getBlockY(), position.getBlockZ());
        Identifier biome = store.get(pos);
        if (biome == null) return;
        // The original result is cast to BlockStateHolder to match attach's parameter; the blend
        // is read at the same position as the biome.
        cir.setReturnValue(TintTag.attach((BlockStateHolder) cir.getReturnValue(), biome, store.blendAt(pos)));
    }
}
