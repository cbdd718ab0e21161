package com.torlevik.terrariums.block;

import com.mojang.serialization.MapCodec;
import com.torlevik.terrariums.TankRims;
import com.torlevik.terrariums.block.entity.TankLightBlockEntity;
import com.torlevik.terrariums.client.screen.LightPickerScreen;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The tank light: a low hood set on top of a tank that lights the habitat below. It takes the
 * outline of the tank under it; clicking it opens the picker for its housing and bulb colour.
 */
public class TankLightBlock extends BaseEntityBlock {
    /** The hood's rim material, one of the shared tank materials. */
    public static final IntegerProperty STYLE =
            IntegerProperty.create("style", 0, TankRims.materialCount() - 1);

    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 4, 16);

    public static final MapCodec<TankLightBlock> CODEC = simpleCodec(TankLightBlock::new);

    public TankLightBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(STYLE, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(STYLE);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The picker is client-only; the server applies what it sends back.
        if (level.isClientSide()) LightPickerScreen.open(pos);
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TankLightBlockEntity(pos, state);
    }
}
