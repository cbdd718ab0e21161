package com.torlevik.terrariums.block;

import com.torlevik.terrariums.block.entity.NanoTankBlockEntity;
import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;
import com.torlevik.terrariums.habitat.HabitatGroups;
import com.torlevik.terrariums.habitat.TankForm;
import com.torlevik.terrariums.item.NamePlateItem;
import com.torlevik.terrariums.registry.ModBlockEntities;
import com.torlevik.terrariums.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The desktop nanotank: one to three small tanks in a single block. Each tank
 * has its own tank entity, habitat and wet/dry state.
 */
public class NanoTankBlock extends FormTankBlock {
    /** 1-3: how many tanks the block holds. */
    public static final IntegerProperty COUNT = IntegerProperty.create("count", 1, 3);

    /**
     * Pixels the tanks stand above the ground. With the extra half pixel in the shape's top, it
     * gives one pixel of headroom over each tank.
     */
    public static final float BASE = 0.5f;

    /** [minX, minZ, size] per tank, in pixels, for each count. */
    private static final float[][][] SLOTS = {
            {{ 4.5f,  4.5f,  7}},
            {{ 8.5f,  7.5f,  7}, { 1.75f, 2,     14}},
            {{ 9,     1,     6.5f}, { 1,     1,    14}, { 1,     9.75f, 14}},
    };

    /** [minX, minZ, maxX, maxZ, height] per tank as drawn, built from {@link #SLOTS}. */
    private static final float[][][] SEEN = new float[3][][];

    static {
        // SEEN and SLOTS are indexed by count - 1. Each row holds exactly count tanks.
        for (int count = 1; count <= 3; count++) {
            SEEN[count - 1] = new float[count][];
            for (int i = 0; i < count; i++) {
                float[] s = SLOTS[count - 1][i];
                // Tank 1 is slim in both directions, tank 2 only in depth.
                float w = i == 1 ? s[2] * 3 / 8 : s[2];
                float d = i == 0 ? s[2] : s[2] * 3 / 8;
                // Tank 2 is half height.
                float h = i == 2 ? s[2] / 2 : s[2];
                // For example, count 2, tank 1 has slot {1.75, 2, 14}, so w = d = 5.25 and it is
                // drawn from 1.75..7 by 2..7.25 with height 14.
                SEEN[count - 1][i] = new float[] { s[0], s[1], s[0] + w, s[1] + d, h };
            }
        }
    }

    private static final VoxelShape[] SHAPES = new VoxelShape[3];
    static {
        for (int count = 1; count <= 3; count++) {
            VoxelShape s = Shapes.empty();
            for (float[] d : SEEN[count - 1]) {
                // Each tank's footprint padded by a quarter pixel, from the ground up to
                // its height plus a pixel, capped at the block top.
                float top = Math.min(16, BASE + d[4] + 0.5f);
                // For example, count 1, tank 0 is drawn at 4.5..11.5 with height 7. Its box is
                // 4.25..11.75 on x and z, and the top is min(16, 0.5 + 7 + 0.5) = 8.
                s = Shapes.or(s, Block.box(d[0] - 0.25f, 0, d[1] - 0.25f, d[2] + 0.25f, top, d[3] + 0.25f));
            }
            SHAPES[count - 1] = s;
        }
    }

    public NanoTankBlock(BlockBehaviour.Properties p, TankForm crafting) {
        super(p, crafting);
        registerDefaultState(defaultBlockState().setValue(COUNT, 1));
    }

    public static int count(BlockState state) {
        // States without COUNT read as a single tank.
        return state.hasProperty(COUNT) ? state.getValue(COUNT) : 1;
    }

    /** The footprint [minX, minZ, size] of one tank for the given count. */
    public static float[] slot(int count, int index) {
        // The count is clamped to 1..3, but the index is not checked. It must be below the clamped
        // count, or the array access throws.
        return SLOTS[Math.max(1, Math.min(3, count)) - 1][index];
    }

    public static boolean isNano(ItemStack stack) {
        return stack.getItem() instanceof BlockItem b && b.getBlock() instanceof NanoTankBlock;
    }

    /** Nano tank drops come back as aquariums for wet tanks and terrariums for dry ones. */
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        List<ItemStack> drops = super.getDrops(state, params);
        if (!(params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof NanoTankBlockEntity nano)) {
            return drops;
        }
        int nanos = count(state), dropCount = 0;
        for (ItemStack d : drops) if (isNano(d)) dropCount += d.getCount();
        // Only rework the drops when the loot table dropped exactly one item per tank.
        if (dropCount != nanos) return drops;
        int wet = 0;
        // Only slots 0..count-1 are asked, so stale flags in higher slots never affect drops.
        for (int i = 0; i < nanos; i++) if (nano.wet(i)) wet++;
        List<ItemStack> out = new ArrayList<>();
        // Drops that are not nano tanks pass through unchanged, ahead of the reworked tank items.
        for (ItemStack d : drops) if (!isNano(d)) out.add(d);
        if (wet > 0) out.add(new ItemStack(ModBlocks.NANO_AQUARIUM.get(), wet));
        if (nanos - wet > 0) out.add(new ItemStack(ModBlocks.NANO_TERRARIUM.get(), nanos - wet));
        return out;
    }

    /** The tank under a hit point — the selection math the use handlers share. */
    public static int slotAt(BlockState state, BlockPos pos, Vec3 at) {
        int count = count(state);
        // Local pixel coordinates of the hit. Height is ignored, so only the x/z distance to each
        // drawn tank's centre decides.
        double lx = (at.x - pos.getX()) * 16, lz = (at.z - pos.getZ()) * 16;
        int best = 0;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            float[] s = SEEN[Math.max(1, Math.min(3, count)) - 1][i];
            double dx = lx - (s[0] + s[2]) / 2, dz = lz - (s[1] + s[3]) / 2;
            // Strict less-than: on a tie the lower index wins.
            if (dx * dx + dz * dz < bd) { bd = dx * dx + dz * dz; best = i; }
        }
        return best;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(COUNT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // count() always yields 1..3 here, because the property's range is 1..3 and a missing
        // property reads as 1.
        return SHAPES[count(state) - 1];
    }

    /** Placing into an existing nano tank adds one more tank, up to three. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        BlockState existing = ctx.getLevel().getBlockState(ctx.getClickedPos());
        if (existing.getBlock() instanceof NanoTankBlock) {
            // At three tanks this returns the same state. canBeReplaced stops offering the merge
            // at that point anyway.
            return existing.setValue(COUNT, Math.min(3, count(existing) + 1));
        }
        BlockState state = super.getStateForPlacement(ctx);
        // A fresh nano tank always faces north, whatever the placer's facing.
        return state == null ? null : state.setValue(COUNT, 1).setValue(FACING, Direction.NORTH);
    }

    @Override
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext ctx) {
        // Sneaking skips the merge, so the item is placed as a normal block instead.
        if (!ctx.isSecondaryUseActive() && isNano(ctx.getItemInHand()) && count(state) < 3) {
            return true;
        }
        return super.canBeReplaced(state, ctx);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        TerrariumBlockEntity tank = tankAt(level, pos, state, hit);
        return tank == null ? InteractionResult.PASS : useOnTank(tank, level, pos, player);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Nano tank items and name plates are left to their own handling.
        if (isNano(stack) || stack.getItem() instanceof NamePlateItem) {
            return InteractionResult.PASS;
        }
        TerrariumBlockEntity tank = tankAt(level, pos, state, hit);
        // The empty-hand path then finds no tank either and passes.
        if (tank == null) return InteractionResult.TRY_WITH_EMPTY_HAND;
        return useItemOnTank(tank, stack, state, level, pos, player, hand, hit);
    }

    @Nullable
    private static TerrariumBlockEntity tankAt(Level level, BlockPos pos, BlockState state, BlockHitResult hit) {
        // Null when the block entity is missing or of another type.
        return level.getBlockEntity(pos) instanceof NanoTankBlockEntity nano
                ? nano.tank(slotAt(state, pos, hit.getLocation())) : null;
    }

    @Override
    protected void prepare(TerrariumBlockEntity terrarium, Level level, BlockPos pos) {
        // Each tank sets up a habitat of its own, apart from any group.
        if (!terrarium.hasHabitat()) {
            HabitatGroups.setUpAlone((ServerLevel) level, pos, terrarium);
        }
    }

    /** The newly added tank takes wet or dry from the placed item. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level instanceof ServerLevel server
                && level.getBlockEntity(pos) instanceof NanoTankBlockEntity nano) {
            if (stack.getItem() instanceof BlockItem b && b.getBlock() instanceof TerrariumBlock t) {
                // The newly added tank is always the last slot. For example, placing a third tank
                // sets slot 2.
                int slot = count(state) - 1;
                // Only writes when the flag differs from the placed item.
                if (nano.wet(slot) != t.isAquarium()) nano.setWet(slot, t.isAquarium());
            }
            // Runs after the wet flag is set, on every placement, including merges into an
            // existing block.
            nano.setUp(server);
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NanoTankBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Tanks tick only on the server. The client gets no ticker.
        if (level.isClientSide()) return null;
        // createTickerHelper gives null when the type is not the nano tank entity type.
        return createTickerHelper(type, ModBlockEntities.NANO_TANK.get(),
                (lvl, p, st, be) -> NanoTankBlockEntity.serverTick(lvl, p, st, (NanoTankBlockEntity) be));
    }
}
