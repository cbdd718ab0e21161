/*
 * Wraps a block-and-tint getter for rendering. Every tint query is answered from one fixed biome.
 * Reads of block state, fluid state and block entity at the anchor position are replaced by the
 * mimic state, with no block entity. All other reads, and the light and height queries, pass
 * unchanged to the wrapped getter.
 */
package com.torlevik.biomepalette.tint;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

/**
 * A {@link BlockAndTintGetter} view that colors everything with one biome and
 * shows a mimic block state at a single anchor position — everything else
 * delegates to the real level.
 */
public final class BiomeOverrideGetter implements BlockAndTintGetter {

	private final BlockAndTintGetter delegate;
	private final Holder<Biome> biome;
	private final BlockPos anchor;
	private final BlockState mimic;

	public BiomeOverrideGetter(BlockAndTintGetter delegate, Holder<Biome> biome, BlockPos anchor, BlockState mimic) {
		this.delegate = delegate;
		this.biome = biome;
		// Stored as an immutable copy, so a mutable position that the caller keeps moving cannot
		// shift the anchor later.
		this.anchor = anchor.immutable();
		this.mimic = mimic;
	}

	public int getBlockTint(BlockPos pos, ColorResolver resolver) {
		// The fixed biome is used at every position. Only x and z reach the resolver, so y never
		// affects the color.
		return resolver.getColor(biome.value(), pos.getX(), pos.getZ());
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		return anchor.equals(pos) ? mimic : delegate.getBlockState(pos);
	}

	@Override
	public FluidState getFluidState(BlockPos pos) {
		return anchor.equals(pos) ? mimic.getFluidState() : delegate.getFluidState(pos);
	}

	@Nullable
	@Override
	public BlockEntity getBlockEntity(BlockPos pos) {
		// The mimic has no block entity, so any real one at the anchor is hidden.
		return anchor.equals(pos) ? null : delegate.getBlockEntity(pos);
	}

	@Override
	public CardinalLighting cardinalLighting() {
		return delegate.cardinalLighting();
	}

	@Override
	public LevelLightEngine getLightEngine() {
		return delegate.getLightEngine();
	}

	@Override
	public int getHeight() {
		return delegate.getHeight();
	}

	@Override
	public int getMinY() {
		return delegate.getMinY();
	}

	public static int heightOf(LevelHeightAccessor accessor) {
		return accessor.getHeight();
	}
}
