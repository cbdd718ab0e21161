/*
 * Keeps the server tint store in step with block changes through two injections into the
 * four-argument setBlock. Before a change, a tinted position that is losing its fluid loses its
 * tint. After a successful change, a block tagged INHERITS_TINT copies the tint of the ground
 * below or of a nearby block of the same kind, and syncDoublePlant copies it to the other half of
 * a two-block plant. Both injections skip client levels and empty stores.
 */
package com.torlevik.biomepalette.mixin;

import com.torlevik.biomepalette.BPDebug;
import com.torlevik.biomepalette.tint.ServerTintStore;
import com.torlevik.biomepalette.tint.TintableBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class LevelMixin {

    /** When a tinted position stops holding fluid, its tint is removed. */
    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z", at = @At("HEAD"))
    private void biomepalette$releaseTintWhenFluidLeaves(BlockPos pos, BlockState state, int flags, int recursionLeft,
                                                         CallbackInfoReturnable<Boolean> cir) {
        // Only server levels have a tint store to update.
        if (!((Object) this instanceof ServerLevel level)) {
            return;
        }
        ServerTintStore store = ServerTintStore.get(level);
        // The cheap store checks come before reading any block state.
        if (store.isEmpty() || !store.has(pos)) {
            return;
        }
        // At HEAD the world still holds the old state, so this reads what is being replaced while
        // state is the incoming one: water replaced by air clears the tint, water replaced by a
        // waterlogged block keeps it.
        boolean hadFluid = !level.getBlockState(pos).getFluidState().isEmpty();
        boolean keepsFluid = !state.getFluidState().isEmpty();
        if (hadFluid && !keepsFluid) {
            store.set(pos, null);
        }
    }

    /**
     * A tint-inheriting block placed on tinted ground takes the ground's tint; otherwise it takes the
     * tint of a nearby tinted block of the same kind.
     */
    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z", at = @At("RETURN"))
    private void biomepalette$inheritTintOnGrowth(BlockPos pos, BlockState state, int flags, int recursionLeft,
                                                  CallbackInfoReturnable<Boolean> cir) {
        // A false return means setBlock changed nothing, so there is nothing to inherit.
        if (!cir.getReturnValueZ() || !state.is(TintableBlocks.INHERITS_TINT)) {
            return;
        }

        if (!((Object) this instanceof ServerLevel level)) {
            return;
        }

        ServerTintStore store = ServerTintStore.get(level);
        if (store.isEmpty()) {
            return;
        }
        // Only two-half plants are traced.
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            BPDebug.trace("double-plant", "place %s at %s ground=%s existing=%s",
                    state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF), pos, store.get(pos.below()), store.get(pos));
        }
        // This also keeps a tint already given to this half by syncDoublePlant when its other half
        // was placed.
        if (store.get(pos) != null) {
            return; // already tinted
        }

        Identifier ground = store.get(pos.below());
        if (ground != null) {
            // The blend is copied from the ground position, not recomputed for pos.
            store.set(pos, ground, store.blendAt(pos.below()));
            biomepalette$syncDoublePlant(level, store, pos, state, ground);
            return;
        }

        // an upper half without tinted ground is not searched for a nearby source
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
            return;
        }

        // otherwise take the tint of a nearby tinted block of the same kind
        BlockPos source = biomepalette$findSourceTint(level, store, pos, state);
        Identifier spread = source == null ? null : store.get(source);
        if (spread != null) {
            // The blend is taken from the source position along with its biome.
            store.set(pos, spread, store.blendAt(source));
            biomepalette$syncDoublePlant(level, store, pos, state, spread);
        }
    }

    /**
     * A tinted block of the same kind as {@code state}: first a direct neighbour of {@code pos}, then
     * any block in the area from one below to three above it.
     */
    @Nullable
    private static BlockPos biomepalette$findSourceTint(ServerLevel level, ServerTintStore store, BlockPos pos, BlockState state) {
        // The six face neighbours are tried first, in Direction order.
        for (Direction direction : Direction.values()) {
            BlockPos neighbour = pos.relative(direction);
            Identifier biome = store.get(neighbour);
            if (biome != null && level.getBlockState(neighbour).is(state.getBlock())) {
                return neighbour;
            }
        }

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The box is 3 wide, 5 tall (one below to three above) and 3 deep, minus pos itself: 44
        // positions. They are scanned from the bottom layer up, so the first match found wins, and
        // the face neighbours are visited again here.
        for (int dy = -1; dy <= 3; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // The OR of the offsets is zero only when all three are zero, which skips pos
                    // itself.
                    if ((dx | dy | dz) == 0) {
                        continue;
                    }
                    cursor.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
                    Identifier biome = store.get(cursor);
                    if (biome != null && level.getBlockState(cursor).is(state.getBlock())) {
                        // The cursor is reused on every step, so an immutable copy is returned.
                        return cursor.immutable();
                    }
                }
            }
        }
        return null;
    }

    /** Gives the other half of a two-block plant the same tint as {@code pos}. */
    private static void biomepalette$syncDoublePlant(ServerLevel level, ServerTintStore store, BlockPos pos,
                                                     BlockState state, Identifier biome) {
        if (!state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            return;
        }
        // A lower half pairs with the block above, an upper half with the block below.
        BlockPos other = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER
                ? pos.above() : pos.below();
        // When the other half is not placed yet, nothing is set here; that half picks up the tint
        // through the ground check when it is placed.
        if (level.getBlockState(other).is(state.getBlock())) {
            store.set(other, biome, store.blendAt(pos));
            BPDebug.trace("double-plant", "matched %s to %s (%s)", other, pos, biome);
        }
    }
}
