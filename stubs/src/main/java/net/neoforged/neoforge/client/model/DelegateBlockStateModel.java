// Stand-in for NeoForge's DelegateBlockStateModel (not served here): a block model that answers everything from the model it wraps.
package net.neoforged.neoforge.client.model;

import java.util.List;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public abstract class DelegateBlockStateModel implements BlockStateModel {
    protected final BlockStateModel delegate;

    protected DelegateBlockStateModel(BlockStateModel delegate) { this.delegate = delegate; }

    @Override
    public void collectParts(RandomSource random, List<BlockStateModelPart> out) {
        delegate.collectParts(random, out);
    }

    @Override
    public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random,
            List<BlockStateModelPart> out) {
        delegate.collectParts(level, pos, state, random, out);
    }

    @Override
    public Material.Baked particleMaterial() { return delegate.particleMaterial(); }

    @Override
    public int materialFlags() { return delegate.materialFlags(); }

    public BlockStateModel getDelegate() { return delegate; }
}
