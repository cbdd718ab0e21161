package com.torlevik.biomepalette.mixin;

import com.torlevik.biomepalette.BPDebug;
import com.torlevik.biomepalette.tint.ServerTintStore;
import com.torlevik.biomepalette.tint.TintableBlocks;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2756;
import net.minecraft.class_2960;
import net.minecraft.class_3218;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets blocks in {@link TintableBlocks#INHERITS_TINT} take a tint when they are set: from the
 * tinted block below, or from a nearby tinted block of the same type; both halves of a double
 * plant share it. Also drops a tint from positions a fluid leaves.
 */
@Mixin(class_1937.class)
public abstract class LevelMixin {

    @Inject(method = "method_30092(Lnet/minecraft/class_2338;Lnet/minecraft/class_2680;II)Z",
            at = @At("HEAD"))
    private void biomepalette$releaseTintWhenFluidLeaves(class_2338 pos, class_2680 state, int flags,
            int recursionLeft, CallbackInfoReturnable<Boolean> cir) {
        // This runs at HEAD so the state about to be replaced can still be read, since after the
        // set it is gone.
        if ((Object) this instanceof class_3218 level) {
            ServerTintStore store = ServerTintStore.get(level);
            // Only positions that already hold a tint matter, and the empty check skips even that
            // lookup.
            if (store.isEmpty() || !store.has(pos)) {
                return;
            }

            // A fluid leaving this position takes its tint with it.
            boolean wasFluid = !level.method_8320(pos).method_26227().method_15769();
            boolean becomesFluid = !state.method_26227().method_15769();
            // Fluid replaced by fluid, or a tinted block gaining a fluid, keeps its tint.
            if (wasFluid && !becomesFluid) {
                store.set(pos, null);
            }
        }
    }

    @Inject(method = "method_30092(Lnet/minecraft/class_2338;Lnet/minecraft/class_2680;II)Z",
            at = @At("RETURN"))
    private void biomepalette$inheritTintOnGrowth(class_2338 pos, class_2680 state, int flags,
            int recursionLeft, CallbackInfoReturnable<Boolean> cir) {
        // Only a successful set of a block in INHERITS_TINT may take a tint.
        if (!cir.getReturnValueZ() || !state.method_26164(TintableBlocks.INHERITS_TINT)) {
            return;
        }

        if ((Object) this instanceof class_3218 level) {
            ServerTintStore store = ServerTintStore.get(level);
            if (store.isEmpty()) {
                return; // no tints anywhere: nothing to inherit
            }

            if (state.method_28498(class_2741.field_12533)) {
                BPDebug.trace("double-plant", "place %s at %s ground=%s existing=%s",
                        state.method_11654(class_2741.field_12533), pos, store.get(pos.method_10074()), store.get(pos));
            }

            // Already tinted: keep it.
            if (store.get(pos) != null) {
                return;
            }

            // Inherit the tint of the block below.
            class_2960 ground = store.get(pos.method_10074());
            // The ground check comes before the upper-half rule, so an upper half standing on its
            // tinted lower half still inherits here. The blend comes from the block below as well.
            if (ground != null) {
                store.set(pos, ground, store.blendAt(pos.method_10074()));
                biomepalette$syncDoublePlant(level, store, pos, state, ground);
                return;
            }

            // An upper half only inherits from the half below it.
            if (state.method_28498(class_2741.field_12533)
                    && state.method_11654(class_2741.field_12533) == class_2756.field_12609) {
                return;
            }

            // Otherwise any nearby tinted block of the same type hands over its tint.
            class_2338 source = biomepalette$findSourceTint(level, store, pos, state);
            // With no source found the block stays untinted.
            class_2960 spread = source == null ? null : store.get(source);
            if (spread != null) {
                store.set(pos, spread, store.blendAt(source));
                biomepalette$syncDoublePlant(level, store, pos, state, spread);
            }
        }
    }

    /** Position of a nearby tinted block of the same type — null if there is none. */
    @Nullable
    private static class_2338 biomepalette$findSourceTint(class_3218 level, ServerTintStore store, class_2338 pos, class_2680 state) {
        // Direct neighbours first...
        for (class_2350 direction : class_2350.values()) {
            // The first match in the order of class_2350.values() wins.
            class_2338 neighbour = pos.method_10093(direction);
            class_2960 biome = store.get(neighbour);
            if (biome != null && level.method_8320(neighbour).method_27852(state.method_26204())) {
                return neighbour;
            }
        }

        // ...then the surrounding box, from one block below to three above.
        class_2338.class_2339 cursor = new class_2338.class_2339();
        // The box is 3 wide, 5 tall (dy -1 to 3) and 3 deep: 45 positions minus the centre leaves
        // 44 checked. The direct neighbours come up again here but fail the same test.
        for (int dy = -1; dy <= 3; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // The OR is zero only when all three offsets are zero, so only the centre is
                    // skipped.
                    if ((dx | dy | dz) == 0) continue;
                    cursor.method_10103(pos.method_10263() + dx, pos.method_10264() + dy, pos.method_10260() + dz);
                    class_2960 biome = store.get(cursor);
                    if (biome != null && level.method_8320(cursor).method_27852(state.method_26204())) {
                        // The cursor is reused for every position, so the match is returned
                        // through method_10062 and not as the cursor itself.
                        return cursor.method_10062();
                    }
                }
            }
        }

        return null;
    }

    /**
     * If the new double-plant half matches the block on its sibling's side, the pair
     * shares the colour. Only blocks of this exact type count.
     */
    private static void biomepalette$syncDoublePlant(class_3218 level, ServerTintStore store,
                                                     class_2338 pos, class_2680 state, class_2960 biome) {
        if (!state.method_28498(class_2741.field_12533)) {
            return;
        }

        // The sibling is the adjacent half: above when this half equals field_12607, below
        // otherwise.
        class_2338 sibling = state.method_11654(class_2741.field_12533) == class_2756.field_12607
                ? pos.method_10084() : pos.method_10074();

        // Only a sibling of the exact same block gets the tint. Its blend comes from pos, which
        // was set just before this call.
        if (level.method_8320(sibling).method_27852(state.method_26204())) {
            store.set(sibling, biome, store.blendAt(pos));
            BPDebug.trace("double-plant", "matched %s to %s (%s)", sibling, pos, biome);
        }
    }

}
