// Stand-in for Minecraft's Block (not served here): a block type with its state definition, default state, placement/destroy hooks and the global state-id list.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_SKIP_SHAPE_UPDATE_ON_WIRE = 128;
    public static final int UPDATE_SKIP_ON_PLACE = 256;
    public static final int UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS = 512;
    public static final int UPDATE_NONE = UPDATE_INVISIBLE;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;
    public static final int UPDATE_ALL_IMMEDIATE = UPDATE_ALL | UPDATE_IMMEDIATE;

    // every state of every block, in creation order; the index is the state's id
    private static final List<BlockState> STATES = new ArrayList<>();
    private static final Map<BlockState, Integer> STATE_IDS = new IdentityHashMap<>();
    // filled by BlockItem when it is made (Block.asItem / Block.byItem)
    public static final Map<Block, Item> ITEM_BY_BLOCK = new IdentityHashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    @Nullable
    private String descriptionId;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        // States get their ids here, in block construction order; Minecraft instead fills its id
        // list once all blocks are registered.
        synchronized (STATES) {
            for (BlockState s : stateDefinition.getPossibleStates()) {
                STATE_IDS.put(s, STATES.size());
                STATES.add(s);
            }
        }
        registerDefaultState(stateDefinition.any());
    }

    @Override
    protected Block asBlock() {
        return this;
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public static int getId(@Nullable BlockState state) {
        if (state == null) return 0;
        Integer id = STATE_IDS.get(state);
        // Unknown states give -1 here, where Minecraft's Block.getId gives 0.
        return id == null ? -1 : id;
    }

    public static BlockState stateById(int id) {
        BlockState s = id >= 0 && id < STATES.size() ? STATES.get(id) : null;
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    public static Block byItem(@Nullable Item item) {
        return item instanceof net.minecraft.world.item.BlockItem bi ? bi.getBlock() : Blocks.AIR;
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    public static VoxelShape column(double size, double y1, double y2) {
        double h = size / 2.0;
        return box(8 - h, y1, 8 - h, 8 + h, y2, 8 + h);
    }

    public static VoxelShape cube(double size) {
        double h = size / 2.0;
        return box(8 - h, 8 - h, 8 - h, 8 + h, 8 + h, 8 + h);
    }

    public static boolean isShapeFullBlock(VoxelShape shape) {
        return Shapes.isFullBlock(shape);
    }

    public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) {
        BlockState s = state;
        // Walks Direction.values() order; Minecraft updates in its fixed shape-update order (west,
        // east, north, south, down, up).
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
            BlockPos n = pos.relative(d);
            s = s.updateShape(level, level, pos, d, n, level.getBlockState(n), level.getRandom());
        }
        return s;
    }

    public static void updateOrDestroy(BlockState oldState, BlockState newState, LevelAccessor level, BlockPos pos, int flags) {
        if (newState != oldState) {
            if (newState.isAir()) level.destroyBlock(pos, (flags & UPDATE_SUPPRESS_DROPS) == 0);
            else level.setBlock(pos, newState, flags & ~UPDATE_SUPPRESS_DROPS);
        }
    }

    /**
     * Drops the recursion depth, which Minecraft passes on to destroyBlock and setBlock.
     */
    public static void updateOrDestroy(BlockState oldState, BlockState newState, LevelAccessor level, BlockPos pos, int flags, int recursion) {
        updateOrDestroy(oldState, newState, level, pos, flags);
    }

    // ---- placement / destroying ----
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    /**
     * Only sends the break effect, without Minecraft's block-destroy game event or piglin anger
     * for guarded blocks.
     */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        level.levelEvent(player, 2001, pos, getId(state)); // break particles and sound
        return state;
    }

    /**
     * Skips the mined statistic and food exhaustion Minecraft adds before dropping.
     */
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity, ItemStack tool) {
        if (level instanceof ServerLevel) dropResources(state, level, pos, blockEntity, player, tool);
    }

    // NeoForge's hook: removes the block; the caller then calls playerDestroy when it was harvested
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, ItemStack tool,
                                       boolean willHarvest, FluidState fluid) {
        playerWillDestroy(level, pos, state, player);
        return level.setBlock(pos, fluid.createLegacyBlock(), level.isClientSide() ? UPDATE_ALL_IMMEDIATE : UPDATE_ALL);
    }

    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {
    }

    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
    }

    /**
     * Empty here, so landing does no fall damage; Minecraft's default deals fall damage to the
     * entity.
     */
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double fallDistance) {
    }

    public void animateTick(BlockState state, Level level, BlockPos pos, net.minecraft.util.RandomSource random) {
    }

    // ---- drops ----
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity be) {
        return getDrops(state, level, pos, be, null, ItemStack.EMPTY);
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity be,
                                           @Nullable Entity entity, ItemStack tool) {
        LootParams.Builder params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withParameter(LootContextParams.TOOL, tool)
                .withOptionalParameter(LootContextParams.THIS_ENTITY, entity)
                .withOptionalParameter(LootContextParams.BLOCK_ENTITY, be);
        return state.getDrops(params);
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        if (level instanceof ServerLevel sl) {
            for (ItemStack s : getDrops(state, sl, pos, null)) popResource(level, pos, s);
        }
    }

    public static void dropResources(BlockState state, LevelAccessor level, BlockPos pos, @Nullable BlockEntity be) {
        if (level instanceof ServerLevel sl) {
            for (ItemStack s : getDrops(state, sl, pos, be)) popResource(sl, pos, s);
        }
    }

    /**
     * Omits the spawnAfterBreak call Minecraft makes after the drops.
     */
    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity be,
                                     @Nullable Entity entity, ItemStack tool) {
        if (level instanceof ServerLevel sl) {
            for (ItemStack s : getDrops(state, sl, pos, be, entity, tool)) popResource(level, pos, s);
        }
    }

    /**
     * Spawns the stack exactly at the block centre and skips the block-drop game rule and default
     * pickup delay; Minecraft jitters the position, sets that delay and obeys the rule.
     */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (level.isClientSide() || stack.isEmpty()) return;
        ItemEntity item = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        level.addFreshEntity(item);
    }

    // ---- NeoForge extension hooks ----
    public SoundType getSoundType(BlockState state) {
        return soundType;
    }

    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) {
        return getSoundType(state);
    }

    public float getExplosionResistance() {
        return explosionResistance;
    }

    public float getFriction() {
        return properties.friction;
    }

    public boolean hasDynamicShape() {
        return properties.dynamicShape;
    }

    // ---- naming / items ----
    @Override
    public Item asItem() {
        Item item = ITEM_BY_BLOCK.get(this);
        return item == null ? Items.AIR : item;
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            Identifier id = properties.getId() != null ? properties.getId().identifier()
                    : BuiltInRegistries.BLOCK.getResourceKey(this).map(ResourceKey::identifier).orElse(null);
            descriptionId = id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    public Holder<Block> builtInRegistryHolder() {
        return BuiltInRegistries.BLOCK.wrapAsHolder(this);
    }

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.BLOCK.getResourceKey(this).map(ResourceKey::identifier)
                .orElse(properties.getId() != null ? properties.getId().identifier() : null);
        return "Block{" + (id == null ? getClass().getSimpleName() : id.toString()) + "}";
    }
}
