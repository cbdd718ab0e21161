/*
 * Defines the tank block, which joins neighboring tanks of the same block through six boolean side
 * flags, cycles OPEN with an axe, and hands player clicks on to the block entity. Side flags are
 * set at placement and kept current through updateShape, and mayJoin stops a standalone tank
 * joining anything but another standalone tank with the same habitat id. refreshJoins reruns
 * updateShape on a tank and its neighbors after its standalone mark changes. Placement and removal
 * regroup habitats on the server, except removals recorded beforehand in the shared static LIFTED
 * set through removing(pos, true).
 */
package com.torlevik.terrariums.block;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.torlevik.terrariums.Notices;
import com.torlevik.terrariums.TankRims;
import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;
import com.torlevik.terrariums.habitat.HabitatGroups;
import com.torlevik.terrariums.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The tank block. Joins neighboring tanks into one formation and toggles
 * open with the axe.
 */
public class TerrariumBlock extends BaseEntityBlock {
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    /**
     * The upper bound comes from TankRims.materialCount() when the class loads. STYLE is not set
     * in the constructor's default state, so it keeps the value stateDefinition.any() supplies.
     */
    public static final IntegerProperty STYLE =
            IntegerProperty.create("style", 0, TankRims.materialCount() - 1);
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final BooleanProperty DOWN = BlockStateProperties.DOWN;

    /**
     * The switch covers all six Direction constants, so it needs no default branch.
     */
    protected static BooleanProperty prop(Direction dir) {
        return switch (dir) {
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
            case EAST -> EAST;
            case WEST -> WEST;
            case UP -> UP;
            case DOWN -> DOWN;
        };
    }

    /**
     * Stored per block instance, written and read by CODEC, and exposed through isAquarium.
     */
    private final boolean aquarium;

    /**
     * Rebuilds the block from its properties plus the boolean field "aquarium", using the
     * two-argument constructor.
     */
    public static final MapCodec<TerrariumBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            propertiesCodec(),
            Codec.BOOL.fieldOf("aquarium").forGetter(block -> block.aquarium)
    ).apply(i, TerrariumBlock::new));

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    public TerrariumBlock(BlockBehaviour.Properties properties, boolean aquarium) {
        super(properties);
        this.aquarium = aquarium;
        // Every side flag and OPEN start false; getStateForPlacement and updateShape work out the
        // real side flags.
        registerDefaultState(stateDefinition.any()
                .setValue(OPEN, false)
                .setValue(NORTH, false)
                .setValue(SOUTH, false)
                .setValue(EAST, false)
                .setValue(WEST, false)
                .setValue(UP, false)
                .setValue(DOWN, false));
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        BlockState state = defaultBlockState();
        // When the held stack places a standalone tank, every side flag stays false whatever the
        // neighbors are.
        boolean placingAlone = com.torlevik.terrariums.item.TankItem
                .placesAlone(ctx.getItemInHand());
        for (Direction dir : Direction.values()) {
            BlockPos n = ctx.getClickedPos().relative(dir);
            // Only the neighbor's standalone mark is checked here, because the new tank has no
            // block entity yet. Example: a normal tank placed beside a standalone one gets false
            // on that side, and true toward an ordinary neighboring tank.
            state = state.setValue(prop(dir), joinsToward(dir)
                    && !placingAlone // placed to stand on its own
                    && ctx.getLevel().getBlockState(n).is(this)
                    && !alone(ctx.getLevel(), n) // alone tank is no wall
            );
        }
        return state;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level,
            net.minecraft.world.level.ScheduledTickAccess ticks, BlockPos pos, Direction dir,
            BlockPos neighborPos,
            BlockState neighbor, RandomSource random) {
        // Runs when a neighbor changes. Unlike placement, this uses mayJoin, which reads both
        // block entities, so two standalone tanks sharing a habitat can join here.
        return state.setValue(prop(dir), joinsToward(dir) && neighbor.is(this)
                && mayJoin(level, pos, neighborPos));
    }

    /** True when the block runs a tank that stands on its own. */
    public static boolean alone(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        // A position without a tank block entity counts as not standalone.
        return level.getBlockEntity(pos)
                        instanceof TerrariumBlockEntity t && t.alone();
    }

    /**
     * Whether two adjacent tanks form one big tank. An alone tank only joins
     * another alone tank of the same habitat.
     */
    public static boolean mayJoin(net.minecraft.world.level.BlockGetter level,
            BlockPos a, BlockPos b) {
        // A missing or foreign block entity becomes null, and null counts as not standalone below.
        TerrariumBlockEntity tankA = level.getBlockEntity(a) instanceof TerrariumBlockEntity t ? t : null;
        TerrariumBlockEntity tankB = level.getBlockEntity(b) instanceof TerrariumBlockEntity t ? t : null;
        boolean aloneA = tankA != null && tankA.alone();
        boolean aloneB = tankB != null && tankB.alone();
        // Ordinary tanks always join each other, including when a block entity is missing.
        if (!aloneA && !aloneB) return true;
        // Both sides must be standalone and A must have a habitat. B's hasHabitat is not checked;
        // only its habitat id is compared. Example: a standalone A beside an ordinary B gives
        // false.
        return aloneA && aloneB && tankA.hasHabitat()
                && tankA.habitatId() == tankB.habitatId();
    }

    /**
     * Recomputes join flags for the tank at {@code pos} and its six neighbors.
     */
    public static void refreshJoins(Level level, BlockPos pos) {
        // i = -1 stands for pos itself, and 0 to 5 index Direction.values(), so seven positions
        // are visited.
        for (int i = -1; i < 6; i++) {
            BlockPos at = i < 0 ? pos : pos.relative(Direction.values()[i]);
            BlockState was = level.getBlockState(at);
            // Positions holding other blocks are skipped; their flags do not exist.
            if (!(was.getBlock() instanceof TerrariumBlock)) continue;
            BlockState now = was;
            for (Direction dir : Direction.values()) {
                // Runs updateShape for each of the six sides, so every flag is recomputed from the
                // current neighbor block and the standalone marks.
                now = now.updateShape(level, level, at, dir, at.relative(dir),
                        level.getBlockState(at.relative(dir)), level.getRandom());
            }
            // BlockState instances are shared per property combination, so identity shows whether
            // any flag changed. UPDATE_CLIENTS sends the change to clients without firing neighbor
            // updates.
            if (now != was) level.setBlock(at, now, Block.UPDATE_CLIENTS);
        }
    }

    /** Whether this block may join a neighboring tank on the given side. */
    public boolean joinsToward(Direction dir) {
        // Returns true for every side here. Both placement and updateShape consult it, so
        // overriding it blocks joins on chosen sides.
        return true;
    }

    public boolean isAquarium() {
        return aquarium;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(OPEN, STYLE, NORTH, SOUTH, EAST, WEST, UP, DOWN);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /**
     * Like vanilla glass: faces against another block of this kind are not
     * drawn.
     */
    @Override
    public boolean skipRendering(BlockState state, BlockState adjacent, Direction direction) {
        // Faces touching another block of this same kind are culled; other faces follow the
        // parent's rule.
        return adjacent.is(this) || super.skipRendering(state, adjacent, direction);
    }

    @Override
    protected int getLightDampening(BlockState state) {
        // With zero dampening and skylight passing down, the tank leaves light unchanged.
        return 0;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        return true;
    }

    // ---- interaction: axe opens, clicks enter ------------------------

    @Override
    protected InteractionResult useItemOn(ItemStack held, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Without a tank block entity, the click falls through to the empty-hand path.
        if (level.getBlockEntity(pos) instanceof TerrariumBlockEntity terrarium) {
            return useItemOnTank(terrarium, held, state, level, pos, player, hand, hit);
        }
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    protected InteractionResult useItemOnTank(TerrariumBlockEntity terrarium, ItemStack held,
            BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        // The axe toggles OPEN on the server with UPDATE_ALL, and both sides report SUCCESS.
        if (held.is(net.minecraft.tags.ItemTags.AXES)) {
            if (!level.isClientSide()) {
                level.setBlock(pos, state.cycle(OPEN), Block.UPDATE_ALL);
            }
            return InteractionResult.SUCCESS;
        }
        // A name plate on the trim.
        if (held.getItem() instanceof com.torlevik.terrariums.item.NamePlateItem) {
            // A side hit puts the plate on that face. A top or bottom hit uses the face turned
            // toward the player, the opposite of the player's facing.
            Direction face = hit.getDirection().getAxis().isHorizontal()
                    ? hit.getDirection()
                    : player.getDirection().getOpposite();
            // The client opens plate editing while the server places the plate.
            if (level.isClientSide()) {
                com.torlevik.terrariums.PlateEditing.open(pos);
            } else {
                boolean had = terrarium.hasPlate();
                terrarium.putPlate(face);
                level.playSound(null, pos, net.minecraft.sounds.SoundEvents.CHAIN_PLACE,
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 1.4f);
                // One plate is used only when the tank had none before and the player is not in
                // creative, so moving an existing plate to another face is free.
                if (!had && !player.getAbilities().instabuild) held.shrink(1);
            }
            return InteractionResult.SUCCESS;
        }
        // Shears take the plate back.
        if (held.getItem() instanceof net.minecraft.world.item.ShearsItem
                && terrarium.hasPlate()) {
            // Shears are handled only when a plate exists; otherwise they fall through to the
            // source checks below.
            if (!level.isClientSide()) {
                terrarium.removePlate();
                level.playSound(null, pos,
                        net.minecraft.sounds.SoundEvents.ITEM_FRAME_REMOVE_ITEM,
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.8f, 1.2f);
                ItemStack back = new ItemStack(
                        com.torlevik.terrariums.registry.ModItems.NAME_PLATE.get());
                // Creative players get nothing back. A full inventory drops the plate at the
                // player instead.
                if (!player.getAbilities().instabuild
                        && !player.getInventory().add(back)) {
                    player.drop(back, false,
                            net.minecraft.util.Prediction.SERVER_ONLY);
                }
            }
            return InteractionResult.SUCCESS;
        }
        // Null when the held stack is not a mob source.
        var source = com.torlevik.terrariums.compat.MobSources.from(held);
        boolean cell = held.getItem() instanceof com.torlevik.terrariums.cryo.CryoCellItem
                || held.getItem() instanceof com.torlevik.terrariums.item.CritterNetItem;
        // No cell, no source: let the normal flow have it.
        if (!cell && source == null) {
            // An empty hand returns TRY_WITH_EMPTY_HAND so useWithoutItem runs; any other item
            // returns PASS.
            return held.isEmpty()
                    ? InteractionResult.TRY_WITH_EMPTY_HAND
                    : InteractionResult.PASS;
        }
        if (!level.isClientSide()) {
            // Regrouping first gives the tank a habitat before a mob is inserted.
            prepare(terrarium, level, pos);
            // This branch runs only on the server, where the player is a ServerPlayer.
            ServerPlayer sp = (ServerPlayer) player;
            if (cell) {
                // A cell holding no mob only sends the hint notice.
                if (com.torlevik.terrariums.compat.StoredMob.has(held)) {
                    terrarium.insertFromCell(held, sp);
                } else {
                    Notices.tell(sp,
                            Component.translatable("message.terrariums.cell_empty_hint"),
                            true);
                }
            } else if (terrarium.addByType(source.type(), source.data(), sp)) {
                // Creative keeps the source.
                if (!player.getAbilities().instabuild) {
                    // The remainder is read before shrink, because shrinking a one-item stack
                    // leaves it empty.
                    ItemStack remainder = com.torlevik.terrariums.compat.MobSources
                            .remainderFor(held);
                    held.shrink(1);
                    if (!remainder.isEmpty() && !player.getInventory().add(remainder)) {
                        player.drop(remainder, false,
                                net.minecraft.util.Prediction.SERVER_ONLY);
                    }
                }
            }
        }
        // SUCCESS is also returned when addByType refuses the mob.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        if (level.getBlockEntity(pos) instanceof TerrariumBlockEntity terrarium) {
            // Passing the hit lets a click on the name plate be detected.
            return useOnTank(terrarium, level, pos, player, hit);
        }
        return InteractionResult.PASS;
    }

    /**
     * Click without a hit location: opens the manager, or enters on
     * shift-click.
     */
    protected InteractionResult useOnTank(TerrariumBlockEntity terrarium, Level level,
            BlockPos pos, Player player) {
        // With a null hit the plate check is skipped, so this goes straight to manager or entry.
        return useOnTank(terrarium, level, pos, player, null);
    }

    protected InteractionResult useOnTank(TerrariumBlockEntity terrarium, Level level,
            BlockPos pos, Player player, @Nullable BlockHitResult hit) {
        // A non-sneaking click on the plate opens editing on the client, and the server does
        // nothing.
        if (hit != null && !player.isShiftKeyDown()
                && PlatePlacement.clicked(
                        terrarium, pos, hit.getLocation())) {
            if (level.isClientSide()) {
                com.torlevik.terrariums.PlateEditing.open(pos);
            }
            return InteractionResult.SUCCESS;
        }
        if (!level.isClientSide()) {
            prepare(terrarium, level, pos);
            ServerPlayer sp = (ServerPlayer) player;
            // Sneaking, or a disabled manager, enters the tank; otherwise the manager screen
            // opens.
            if (player.isShiftKeyDown() || com.torlevik.terrariums.TerrariumsConfig.managerDisabled()) {
                terrarium.enter(sp);
            } else {
                com.torlevik.terrariums.net.TerrariumsNetwork.openManager(sp, terrarium);
            }
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Casts to ServerLevel, so it must run server-side only; both callers check isClientSide
     * first.
     */
    protected void prepare(TerrariumBlockEntity terrarium, Level level, BlockPos pos) {
        // Tanks that already have a habitat skip the regroup.
        if (!terrarium.hasHabitat()) {
            HabitatGroups.regroupFrom((ServerLevel) level, pos);
        }
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The block entity exists only after placement, so the standalone mark is stored here
        // rather than in getStateForPlacement.
        if (com.torlevik.terrariums.item.TankItem.placesAlone(stack)
                && level.getBlockEntity(pos) instanceof TerrariumBlockEntity t) {
            t.setAlone(true);
            refreshJoins(level, pos); // neighbors drop their joins to this tank
        }
        // Every placement on the server regroups habitats starting from the new tank.
        if (level instanceof ServerLevel serverLevel) {
            HabitatGroups.regroupFrom(serverLevel, pos);
        }
    }

    /**
     * Positions being lifted away; their removal does not regroup the
     * neighbors.
     */
    public static final java.util.Set<BlockPos> LIFTED =
            new java.util.HashSet<>();

    /**
     * Must be called before the block is removed so affectNeighborsAfterRemoval sees the mark. The
     * position is stored immutable because the caller may pass a mutable BlockPos.
     */
    public static void removing(BlockPos pos, boolean lifting) {
        if (lifting) LIFTED.add(pos.immutable());
        else LIFTED.remove(pos);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel serverLevel,
            BlockPos pos, boolean moved) {
        super.affectNeighborsAfterRemoval(state, serverLevel, pos, moved);
        // The removal also clears the mark, so each mark skips exactly one regroup. The set is
        // static and shared across all levels.
        boolean lifting = LIFTED.remove(pos);
        if (!lifting) {
            HabitatGroups.regroupNeighbors(serverLevel, pos);
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each tank block gets its own TerrariumBlockEntity.
        return new TerrariumBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Only the server ticks tanks; the client gets no ticker, and types other than TERRARIUM
        // get none from createTickerHelper.
        return level.isClientSide() ? null
                : createTickerHelper(type, ModBlockEntities.TERRARIUM.get(),
                        (tickLevel, tickPos, tickState, tank) ->
                                TerrariumBlockEntity.serverTick(
                                        tickLevel, tickPos, tickState, tank));
    }
}
