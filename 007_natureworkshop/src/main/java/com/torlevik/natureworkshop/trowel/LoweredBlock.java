package com.torlevik.natureworkshop.trowel;

import com.torlevik.biomepalette.tint.TintPlacements;
import com.torlevik.terrariums.world.ShapedWaterNews;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A block cut down by the trowel. The original block state and the per-face trims live in
 * {@link LoweredBlockEntity}; the shape is built from the trims, and mining speed, sound, drops and
 * pick-block answer as the original. A lowered block whose sides are cut can hold a puddle of water.
 */
public class LoweredBlock extends Block implements EntityBlock, SimpleWaterloggedBlock {

    /**
     * Legacy height. legacyTrims cuts 16 - HEIGHT pixels from the top, so 15 cuts 1 pixel and 1
     * cuts 15.
     */
    public static final IntegerProperty HEIGHT = IntegerProperty.create("height", 1, 15);
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    /**
     * Extra pixels the puddle surface sits above the cut top. Each fill or pickup resets it to 1.
     */
    public static final IntegerProperty DEPTH = IntegerProperty.create("depth", 1, 15);

    /**
     * Client-side guesses of a lowered block's original and trims, keyed by position, used until
     * the block entity has heard from the server.
     */
    public record Predicted(BlockState original, int trims) {}
    /**
     * Keyed by BlockPos.asLong(). LoweredBlockEntity removes an entry when server data arrives on
     * the client.
     */
    public static final Map<Long, Predicted> PREDICTED = new ConcurrentHashMap<>();

    /** Shapes cached by packed trims. */
    private static final Map<Integer, VoxelShape> SHAPES = new ConcurrentHashMap<>();

    /** The original block state for a lowered block, otherwise the given state. */
    public static BlockState asOriginal(BlockGetter level, BlockPos pos, BlockState state) {
        return state.getBlock() instanceof LoweredBlock
                && level.getBlockEntity(pos) instanceof LoweredBlockEntity be
                ? be.original()
                : state;
    }

    /** One face's trim in pixels, four bits a face. */
    public static int trimOf(int trims, Direction face) {
        // Shift happens before the mask. DOWN..EAST have data values 0..5, so the trims use bits
        // 0..23. UP's trim, for example, sits in bits 4..7.
        return trims >> (face.get3DDataValue() * 4) & 0xF;
    }

    public static int withTrim(int trims, Direction face, int pixels) {
        int shift = face.get3DDataValue() * 4;
        // Clears the face's nibble, then writes the low four bits of pixels. A value of 16
        // therefore stores 0.
        return trims & ~(0xF << shift) | (pixels & 0xF) << shift;
    }

    /** Trims implied by the HEIGHT property alone: only the top face is cut. */
    public static int legacyTrims(BlockState state) {
        // HEIGHT 12 gives an UP trim of 4, which packs to 0x40.
        return withTrim(0, Direction.UP, 16 - state.getValue(HEIGHT));
    }

    /**
     * The entity's own trims are used once heard. Before that comes the client prediction, and
     * last the HEIGHT property. The prediction is consulted only when a lowered block entity
     * exists.
     */
    public static int trimsAt(BlockGetter level, BlockPos pos, BlockState state) {
        if (level.getBlockEntity(pos) instanceof LoweredBlockEntity be) {
            if (be.heard()) return be.packedTrims();
            var guess = PREDICTED.get(pos.asLong());
            if (guess != null) return guess.trims();
        }
        return legacyTrims(state);
    }

    /** The box left after the trims; empty when opposite trims meet or cross. */
    public static VoxelShape shapeOf(int trims) {
        // At most 2^24 keys. An UP trim of 4 alone gives the box 0,0,0 to 16,12,16.
        return SHAPES.computeIfAbsent(trims, t -> {
            double x0 = trimOf(t, Direction.WEST), x1 = 16 - trimOf(t, Direction.EAST);
            double y0 = trimOf(t, Direction.DOWN), y1 = 16 - trimOf(t, Direction.UP);
            double z0 = trimOf(t, Direction.NORTH), z1 = 16 - trimOf(t, Direction.SOUTH);
            // WEST 8 with EAST 8 gives x0 = x1 = 8, which is empty.
            return x1 <= x0 || y1 <= y0 || z1 <= z0
                    ? Shapes.empty()
                    : Block.box(x0, y0, z0, x1, y1, z1);
        });
    }

    /** Whether any face other than the bottom is cut; the bottom never counts. */
    public static boolean holdsWater(int trims) {
        for (Direction face : Direction.values()) {
            if (face != Direction.DOWN && trimOf(trims, face) > 0) return true;
        }
        return false;
    }

    public LoweredBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default HEIGHT of 15 reads as a one-pixel top cut until block entity data says
        // otherwise.
        registerDefaultState(this.stateDefinition.any()
                .setValue(HEIGHT, 15)
                .setValue(WATERLOGGED, false)
                .setValue(DEPTH, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HEIGHT, WATERLOGGED, DEPTH);
    }

    /** Top of the cut plus DEPTH, capped at 15.75 pixels. */
    public static float puddleTop(BlockState state, int trims) {
        // The puddle may sit above the cut. An UP trim of 4 with DEPTH 1 gives 13. An UP trim of 1
        // with DEPTH 1 would give 16, which is capped to 15.75.
        return Math.min(16 - trimOf(trims, Direction.UP) + state.getValue(DEPTH), 15.75f);
    }

    /** The water surface height in pixels; 15.5 when the top face is not cut. */
    public static float waterLevel(BlockState state, int trims) {
        return trimOf(trims, Direction.UP) > 0 ? puddleTop(state, trims) : 15.5f;
    }

    public static boolean isPuddle(BlockState state) {
        return state.getBlock() instanceof LoweredBlock && state.getValue(WATERLOGGED);
    }

    /**
     * What may be lowered: a non-air, breakable, full-cube block rendered by a model, with no fluid
     * and no block entity, that is not already lowered.
     */
    public static boolean canLower(Level level, BlockPos pos, BlockState state) {
        if (state.isAir() || state.getBlock() instanceof LoweredBlock || state.hasBlockEntity()) return false;
        if (state.getRenderShape() != RenderShape.MODEL || !state.getFluidState().isEmpty()) return false;
        // unbreakable blocks are excluded
        if (state.getDestroySpeed(level, pos) < 0) return false;
        // both the collision shape and the outline shape must be full cubes
        return state.isCollisionShapeFullBlock(level, pos)
                && Block.isShapeFullBlock(state.getShape(level, pos));
    }

    /**
     * setBlock creates the block entity before original and trim are written. Each of those writes
     * sends its own block update.
     */
    public static void lower(Level level, BlockPos pos, BlockState original, Direction face) {
        // Marked before setBlock so the tint placement is already flagged when the block changes.
        keepPaint(pos);
        level.setBlock(pos, Trowel.LOWERED_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
        if (level.getBlockEntity(pos) instanceof LoweredBlockEntity be) {
            be.setOriginal(original);
            be.setTrim(face, 1);
        }
    }

    /** Puts the stored original block back; does nothing without a lowered block entity. */
    public static void restore(Level level, BlockPos pos) {
        @Nullable BlockState original = level.getBlockEntity(pos) instanceof LoweredBlockEntity be
                ? be.original() : null;
        if (original == null) return;
        // Server-side shaped water data for the position is dropped before the original returns.
        if (level instanceof ServerLevel server) ShapedWaterNews.forget(server, pos);
        keepPaint(pos);
        level.setBlock(pos, original, Block.UPDATE_ALL);
    }

    /** Marks the position so its tint placement survives the block change. */
    private static void keepPaint(BlockPos pos) {
        TintPlacements.mark(pos);
    }

    /** The block this one stands in for, or null without a lowered block entity. */
    @Nullable
    static BlockState original(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof LoweredBlockEntity be ? be.original() : null;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeOf(trimsAt(level, pos, state));
    }

    @Override
    public boolean useShapeForLightOcclusion(BlockState state) {
        return true; // occlude light by the trimmed shape, not the full cube
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LoweredBlockEntity(pos, state);
    }

    /** Mining speed of the original block, or the default without one. */
    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        var original = original(level, pos);
        return original != null
                ? original.getDestroyProgress(player, level, pos)
                : super.getDestroyProgress(state, player, level, pos);
    }

    /** Sound of the original block, or the default without one. */
    @Override
    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) {
        var original = original(level, pos);
        return original != null
                ? original.getSoundType(level, pos, entity)
                : super.getSoundType(state, level, pos, entity);
    }

    /** Drops of the original block; nothing without a lowered block entity. */
    @Override
    public List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        BlockEntity be = params.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        // Drops come from the block entity in the loot params, not from the level.
        return be instanceof LoweredBlockEntity lowered
                ? lowered.original().getDrops(params)
                : List.of();
    }

    /** Pick-block gives the original block's item. */
    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        var original = original(level, pos);
        return original == null ? ItemStack.EMPTY : original.getCloneItemStack(level, pos, includeData);
    }

    @Override
    public FluidState getFluidState(BlockState state) {
        // Always empty, even when WATERLOGGED. The puddle is tracked by the state properties, not
        // by a fluid state.
        return Fluids.EMPTY.defaultFluidState();
    }

    @Override
    public boolean canPlaceLiquid(@Nullable LivingEntity player, BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
        // Only water, only into a dry block, and only when a side or the top is cut.
        return fluid == Fluids.WATER
                && !state.getValue(WATERLOGGED)
                && holdsWater(trimsAt(level, pos, state));
    }

    @Override
    public boolean placeLiquid(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluid) {
        if (state.getValue(WATERLOGGED) || fluid.getType() != Fluids.WATER
                || !holdsWater(trimsAt(level, pos, state))) {
            return false;
        }
        // The client still returns true but leaves the block change to the server.
        if (!level.isClientSide()) {
            level.setBlock(pos, state.setValue(WATERLOGGED, true).setValue(DEPTH, 1), Block.UPDATE_ALL);
        }
        return true;
    }

    @Override
    public ItemStack pickupBlock(@Nullable LivingEntity player, LevelAccessor level, BlockPos pos, BlockState state) {
        // A dry block gives nothing and is left unchanged.
        if (!state.getValue(WATERLOGGED)) return ItemStack.EMPTY;
        level.setBlock(pos, state.setValue(WATERLOGGED, false).setValue(DEPTH, 1), Block.UPDATE_ALL);
        if (level instanceof ServerLevel server) ShapedWaterNews.forget(server, pos);
        return new ItemStack(Items.WATER_BUCKET);
    }
}
