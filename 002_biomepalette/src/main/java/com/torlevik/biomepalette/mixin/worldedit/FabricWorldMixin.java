/*
 * Hooks the return of WorldEdit's getFullBlock. When the server tint store has a biome at the read
 * position, it replaces the returned block with the result of TintTag.attach, which carries that
 * biome and the blend mode stored there. The stored state itself is not changed.
 */
package com.torlevik.biomepalette.mixin.worldedit;

import com.torlevik.biomepalette.compat.worldedit.TintTag;
import com.torlevik.biomepalette.tint.ServerTintStore;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockStateHolder;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Attaches a painted block's biome and blend mode to the full block WorldEdit reads.
 */
@Pseudo
@Mixin(targets = "com/sk89q/worldedit/fabric/FabricWorld", remap = false)
public abstract class FabricWorldMixin {

    @Shadow
    public abstract class_1937 getWorld();

    @Inject(method = "getFullBlock", at = @At("RETURN"), cancellable = true, remap = false)
    private void biomepalette$attachTint(BlockVector3 position, CallbackInfoReturnable<BaseBlock> cir) {
        // Only server-level worlds have a ServerTintStore, so blocks read from any other world
        // pass through untouched.
        if (!((Object) getWorld() instanceof class_3218 level)) {
            return;
        }
        ServerTintStore store = ServerTintStore.get(level);
        // An empty store skips building a position for every block WorldEdit reads.
        if (store.isEmpty()) {
            return;
        }
        // Converts WorldEdit's vector to the game's position type using its block coordinates.
        class_2338 pos = new class_2338(position.getBlockX(), position.getBlockY(), position.getBlockZ());
        class_2960 biome = store.get(pos);
        if (biome != null) {
            cir.setReturnValue(TintTag.attach((BlockStateHolder) cir.getReturnValue(), biome, store.blendAt(pos)));
        }
    }
}
