package com.torlevik.terrariums.item;

import com.torlevik.terrariums.Notices;
import com.torlevik.terrariums.block.FormTankBlock;
import com.torlevik.terrariums.block.TerrariumBlock;
import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;
import com.torlevik.terrariums.habitat.HabitatManager;
import com.torlevik.terrariums.habitat.TerrainRotate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A tank that can carry a stored region. It places the carried region as its whole shape, so joined
 * tanks are carried and set down together. Shift-use toggles whether this one rejoins neighbours
 * when placed.
 */
public class TankItem extends BlockItem {

    /**
     * This key is written only when true and removed otherwise, so its absence means the tank
     * joins its neighbours.
     */
    private static final String ALONE = "TerrariumsAlone";

    public TankItem(Block block, Properties props) {
        super(block, props);
    }

    /** Whether this stack places alone, never touching its neighbours. */
    public static boolean placesAlone(ItemStack stack) {
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        return data.copyTag().getBooleanOr(ALONE, false);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Plain use, and tanks whose block never joins in any direction, keep the normal
        // block-item behaviour.
        if (!player.isShiftKeyDown() || !joins()) return super.use(level, player, hand);
        // This is the new setting, the opposite of the stored one.
        boolean alone = !placesAlone(stack);
        if (!level.isClientSide()) {
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
                if (alone) tag.putBoolean(ALONE, true);
                else tag.remove(ALONE);
            });
            // An emptied custom-data component is dropped, so a stack toggled back compares equal
            // to an untouched one and stacks with it again.
            if (stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).isEmpty()) {
                stack.remove(DataComponents.CUSTOM_DATA);
            }
            Notices.tell(player, Component.translatable(alone
                    ? "message.terrariums.place_alone"
                    : "message.terrariums.place_join"), true);
        }
        // Both sides report success. Only the server writes the flag.
        return InteractionResult.SUCCESS;
    }

    /** True when this tank's block joins its neighbours. */
    private boolean joins() {
        return getBlock() instanceof TerrariumBlock tank
                && java.util.Arrays.stream(Direction.values()).anyMatch(tank::joinsToward);
    }

    /** The carried loop tag, or an empty one. */
    private static CompoundTag carriedTag(ItemStack stack) {
        TypedEntityData<BlockEntityType<?>> data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        return data == null ? new CompoundTag() : data.copyTagWithoutId();
    }

    /** The carried shape, or null for a stack with nothing on board. */
    @Nullable
    private static int[] shapeOf(ItemStack stack) {
        CompoundTag tag = carriedTag(stack);
        if (!tag.contains("Shape")) return null;
        // Only whole coordinate triples count as a shape.
        int[] shape = tag.getIntArray("Shape").orElse(new int[0]);
        // A length of 6 gives two cells. Lengths 4 or 0 are treated as nothing carried.
        return (shape.length < 3 || shape.length % 3 != 0) ? null : shape;
    }

    /** The cells this stack places, relative to origin. */
    public static List<Vec3i> offsets(ItemStack stack) {
        int[] shape = shapeOf(stack);
        List<Vec3i> out = new ArrayList<>();
        if (shape == null) {
            // An empty shell places a single cell at the origin.
            out.add(Vec3i.ZERO);
            return out;
        }
        for (int i = 0; i < shape.length; i += 3) {
            out.add(new Vec3i(shape[i], shape[i + 1], shape[i + 2]));
        }
        return out;
    }

    /** Quarter turns to redraw a stored group that faced a different way before it was stored.
     *  Zero when there is no stored facing or no facing given. */
    public static int turnsFor(ItemStack stack, @Nullable Direction facing) {
        CompoundTag tag = carriedTag(stack);
        if (!tag.contains("Facing") || facing == null) return 0;
        // Quarter turns to take the stored facing onto the new one.
        return Math.floorMod(facing.get2DDataValue() - tag.getByteOr("Facing", (byte) 0), 4);
    }

    /** Cell offsets turned to face the placing player. */
    public static List<Vec3i> offsets(ItemStack stack, int turns) {
        return TerrainRotate.rotateOffsets(offsets(stack), turns);
    }

    /** Where cell (0,0) goes when the stack's footprint is set down facing a given way. */
    public static BlockPos anchorFor(ItemStack stack, BlockPos clicked,
            @Nullable Direction facing, int turns) {
        List<Vec3i> offs = offsets(stack, turns);
        // Spans start at 1 and grow to the largest offset plus one. The offsets are taken to be
        // non-negative.
        int spanX = 1, spanZ = 1;
        for (Vec3i o : offs) {
            spanX = Math.max(spanX, o.getX() + 1);
            spanZ = Math.max(spanZ, o.getZ() + 1);
        }
        if (facing == null) return clicked;
        return switch (facing) {
            // For example, with spanX 3 and spanZ 2, SOUTH shifts x by -1 to centre the footprint
            // across the view, and it extends in +z from the click. NORTH shifts by (-1, 0, -1),
            // so the footprint ends on the clicked row.
            case SOUTH -> clicked.offset(-(spanX / 2), 0, 0);
            case NORTH -> clicked.offset(-(spanX / 2), 0, -(spanZ - 1));
            case EAST -> clicked.offset(0, 0, -(spanZ / 2));
            case WEST -> clicked.offset(-(spanX - 1), 0, -(spanZ / 2));
            default -> clicked;
        };
    }

    /** Every world cell the stack would occupy if cell (0,0) sits at anchor, after its own
     *  quarter turn. */
    public static List<BlockPos> footprint(ItemStack stack, BlockPos anchor, int turns) {
        List<BlockPos> out = new ArrayList<>();
        for (Vec3i off : offsets(stack, turns)) out.add(anchor.offset(off));
        return out;
    }

    /** True when every footprint cell is free to place into. */
    public static boolean fits(Level level, ItemStack stack, BlockPos anchor, int turns) {
        for (BlockPos p : footprint(stack, anchor, turns)) {
            // Every cell must be replaceable and inside the build height. One blocked cell refuses
            // the whole group.
            if (!level.getBlockState(p).canBeReplaced()) return false;
            if (!level.isInWorldBounds(p)) return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- item plumbing

    @Override
    public int getMaxStackSize(ItemStack stack) {
        // Tanks carrying a shape never stack. Empty shells stack to 64.
        return shapeOf(stack) == null ? 64 : 1;
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        ItemStack stack = context.getItemInHand();
        int[] shape = shapeOf(stack);
        if (shape == null) return super.place(context);           // empty shell: normal placement
        if (!context.canPlace()) return InteractionResult.FAIL;

        Level level = context.getLevel();
        // The same turn count feeds the anchor, the fit check and the redraw, so all three agree
        // on the footprint.
        int turns = turnsFor(stack, context.getHorizontalDirection());
        BlockPos anchor = anchorFor(stack, context.getClickedPos(), context.getHorizontalDirection(), turns);
        if (!fits(level, stack, anchor, turns)) {
            if (context.getPlayer() != null) {
                Notices.tell(context.getPlayer(), Component.translatable("message.terrariums.no_room"), true);
            }
            return InteractionResult.FAIL;
        }

        // The client stops once the fit check passes. Blocks, block entities and the habitat are
        // changed only on the server.
        if (!(level instanceof ServerLevel sl)) return InteractionResult.SUCCESS;

        CompoundTag carried = carriedTag(stack);
        if (carried.isEmpty()) return super.place(context);
        long habitatId = carried.getLongOr("HabitatId", 0L);
        // Size is clamped to 4..16. A missing size reads as 0 and becomes 4.
        int size = Math.max(4, Math.min(16, carried.getIntOr("Size", 0)));

        // Force the carried region in the habitat level, then redraw it at the new heading.
        ServerLevel habitat = HabitatManager.habitatLevel(sl.getServer());
        BlockPos regionOrigin = HabitatManager.originOf(habitatId);
        // The first force uses the unrotated offsets, which are the layout TerrainRotate reads
        // from the habitat.
        HabitatManager.forceRegion(habitat, regionOrigin,
                new HashSet<>(offsets(stack)), size, true);
        List<Vec3i> original = offsets(stack);
        List<Vec3i> offs = TerrainRotate.rotate(
                habitat, regionOrigin, original, size, turns);
        Set<Vec3i> offsetSet = new HashSet<>(offs);
        BlockState state = getBlock().defaultBlockState();
        // All blocks go down before any are wired, so every cell of the group exists when the
        // second pass runs.
        for (Vec3i off : offs) sl.setBlock(anchor.offset(off), state, Block.UPDATE_ALL);
        // Every piece of the group names the anchor as its master.
        BlockPos master = anchor;
        for (Vec3i off : offs) {
            BlockPos here = anchor.offset(off);
            if (sl.getBlockEntity(here) instanceof TerrariumBlockEntity be) {
                // Every cell receives the same carried tag.
                be.restoreCarried(carried);                       // this cell's own carried state
                be.wireGroup(habitatId, master, off, offsetSet, null, size);
            }
        }

        // Force the region again with the rotated shape.
        HabitatManager.forceRegion(
                habitat, regionOrigin, offsetSet, size, true);

        SoundType sound = state.getSoundType(level, anchor, context.getPlayer());
        // Volume is (v + 1) / 2 and pitch is 0.8 times the sound's pitch. A volume of 1.0 stays
        // 1.0.
        level.playSound(null, anchor, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0f) / 2.0f, sound.getPitch() * 0.8f);
        // The item is spent only after the whole group is placed and wired.
        stack.shrink(1);
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
            Consumer<Component> lines, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, lines, flag);
        if (joins()) {
            if (placesAlone(stack)) {
                lines.accept(Component.translatable("item.terrariums.tank_alone").withStyle(ChatFormatting.AQUA));
            }
            lines.accept(Component.translatable("item.terrariums.tank_alone_hint").withStyle(ChatFormatting.DARK_GRAY));
        }
        // A negative shakesAbove means no snow globe hint.
        if (getBlock() instanceof FormTankBlock form && form.form().shakesAbove() >= 0) {
            lines.accept(Component.translatable("item.terrariums.snow_globe.hint").withStyle(ChatFormatting.DARK_GRAY));
        }
        int[] shape = shapeOf(stack);
        if (shape == null) return;
        // The cell count is the shape length over three, so 9 ints show 3.
        lines.accept(Component.translatable("item.terrariums.carried", shape.length / 3)
                .withStyle(ChatFormatting.GRAY));
        lines.accept(Component.translatable("item.terrariums.carried_frozen").withStyle(ChatFormatting.DARK_GRAY));
    }
}
