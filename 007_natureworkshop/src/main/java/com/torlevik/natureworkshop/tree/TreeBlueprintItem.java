package com.torlevik.natureworkshop.tree;

import com.torlevik.natureworkshop.zoo.Zoo;
import com.torlevik.terrariums.Notices;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A blueprint for growing a tree from a sapling.
 *
 * <p>Using it on a sapling previews the chosen tree over it; using it in the
 * air opens the plan for the remembered sapling, from which the tree can be
 * grown for a bone meal (free in creative).
 */
public class TreeBlueprintItem extends Item {
    public TreeBlueprintItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null) return InteractionResult.PASS;
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;

        ItemStack stack = context.getItemInHand();
        BlockPos pos = context.getClickedPos();
        SaplingTrees.Styles styles = SaplingTrees.of(sp.level(), pos);
        if (styles == null) {
            Notices.tell(player, Component.translatable(
                "message.natureworkshop.tree_blueprint.not_sapling"), true);
            return InteractionResult.CONSUME;
        }
        if (styles.needsSquare()) {
            Notices.tell(player, Component.translatable(
                "message.natureworkshop.tree_blueprint.square",
                styles.sapling().getName()), true);
            return InteractionResult.CONSUME;
        }

        // Keep the stored choice only if it belongs to this same sapling and base.
        CompoundTag data = Zoo.data(stack);
        Identifier tree = Identifier.tryParse(data.getStringOr("Tree", ""));
        long seed = data.getLongOr("Seed", 0);
        int turn = data.getIntOr("Turn", 0);
        boolean same = styles.base().equals(base(data))
            && BuiltInRegistries.BLOCK.getKey(styles.sapling())
                .toString().equals(data.getStringOr("Sapling", ""));
        // Otherwise reset tree, seed and rotation.
        if (!same || tree == null || !styles.trees().contains(tree)) {
            tree = styles.trees().get(0);
            seed = 0;
            turn = 0;
        }
        remember(stack, styles, tree, seed, turn);
        preview(sp, styles, tree, seed, turn, true);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer sp) open(sp, stack);
        return InteractionResult.SUCCESS;
    }

    /** Opens the plan view for the remembered sapling, if it is still valid. */
    private static void open(ServerPlayer player, ItemStack stack) {
        CompoundTag data = Zoo.data(stack);
        SaplingTrees.Styles styles = current(player, data);
        if (styles == null) {
            Notices.tell(player, Component.translatable(
                "message.natureworkshop.tree_blueprint.first"), true);
            return;
        }
        Identifier tree = chosen(styles, data);
        TreePackets.send(player, new TreePackets.Styles(
            BuiltInRegistries.BLOCK.getKey(styles.sapling()), styles.base(),
            styles.mega(), styles.trees(), tree, data.getLongOr("Seed", 0),
            data.getIntOr("Turn", 0) & 3, true));
    }

    /** The sapling the plan was made for: in reach, still a plantable sapling, and the same block. */
    @Nullable
    static SaplingTrees.Styles current(ServerPlayer player, CompoundTag data) {
        BlockPos base = base(data);
        if (base == null) return null;
        // Reach: within 64 blocks of the base.
        if (player.distanceToSqr(base.getX() + 0.5, base.getY(), base.getZ() + 0.5) > 64 * 64) return null;
        SaplingTrees.Styles styles = SaplingTrees.of(player.level(), base);
        if (styles == null || styles.needsSquare() || styles.trees().isEmpty()) return null;
        // Never show (or grow) for a different sapling block.
        if (!BuiltInRegistries.BLOCK.getKey(styles.sapling())
            .toString().equals(data.getStringOr("Sapling", ""))) return null;
        return styles;
    }

    /** The stored tree if the sapling still offers it, otherwise the first one offered. */
    private static Identifier chosen(SaplingTrees.Styles styles, CompoundTag data) {
        Identifier tree = Identifier.tryParse(data.getStringOr("Tree", ""));
        return tree != null && styles.trees().contains(tree) ? tree : styles.trees().get(0);
    }

    /** The stored tree base, if the blueprint has one. */
    @Nullable
    static BlockPos base(CompoundTag data) {
        return data.contains("Base") ? BlockPos.of(data.getLongOr("Base", 0)) : null;
    }

    /** Stores the sapling, base, tree, seed and rotation on the stack. */
    private static void remember(ItemStack stack, SaplingTrees.Styles styles, Identifier tree, long seed, int turn) {
        CompoundTag data = Zoo.data(stack);
        data.putString("Sapling", BuiltInRegistries.BLOCK.getKey(styles.sapling()).toString());
        data.putLong("Base", styles.base().asLong());
        data.putString("Tree", tree.toString());
        data.putLong("Seed", seed);
        data.putInt("Turn", turn & 3);   // 0-3 quarter turns
        Zoo.setData(stack, data);
    }

    /**
     * Grow-tests a tree and sends the plan view to the player, then the shape
     * with the cells that would be blocked. A blocked tree's message is gold;
     * a tree that grows nothing gets a notice instead of a shape.
     */
    static void preview(ServerPlayer player, SaplingTrees.Styles styles,
                        Identifier tree, long seed, int turn, boolean open) {
        ServerLevel level = player.level();
        TreeShapes.Shape shape = TreeShapes.grow(level, tree, seed);
        TreePackets.send(player, new TreePackets.Styles(
            BuiltInRegistries.BLOCK.getKey(styles.sapling()), styles.base(),
            styles.mega(), styles.trees(), tree, seed, turn & 3, open));
        if (shape == null || shape.isEmpty()) {
            Notices.tell(player, Component.translatable(
                "message.natureworkshop.tree_blueprint.none", TreeShapes.name(tree)), true);
            return;
        }
        shape = TreeShapes.turned(shape, turn, styles.mega());
        boolean[] hits = TreeShapes.collisions(level, shape, styles.base(), styles.saplings());
        int hit = 0;
        for (boolean cell : hits) if (cell) hit++;
        TreePackets.send(player, TreePackets.TreeShape.of(tree, seed, styles.base(), shape, hits));
        Component name = Component.literal(TreeShapes.name(tree));
        Notices.tell(player, hit == 0
            ? Component.translatable("message.natureworkshop.tree_blueprint.fits",
                name, seed + 1)
            : Component.translatable("message.natureworkshop.tree_blueprint.blocked",
                name, seed + 1, hit).withStyle(ChatFormatting.GOLD), true);
    }

    static ItemStack held(Player player) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.getItem() instanceof TreeBlueprintItem) return stack;
        }
        return ItemStack.EMPTY;
    }

    /** Sets the tree, seed and rotation chosen in the plan view and previews it. */
    static void choose(ServerPlayer player, Identifier tree, long seed, int turn) {
        ItemStack stack = held(player);
        if (stack.isEmpty()) return;
        SaplingTrees.Styles styles = current(player, Zoo.data(stack));
        if (styles == null || !styles.trees().contains(tree)) return;
        seed = Math.max(0, seed);
        remember(stack, styles, tree, seed, turn);
        preview(player, styles, tree, seed, turn, false);
    }

    static void grow(ServerPlayer player) {
        ItemStack stack = held(player);
        if (stack.isEmpty()) return;
        CompoundTag data = Zoo.data(stack);
        SaplingTrees.Styles styles = current(player, data);
        if (styles == null) return;

        Identifier tree = chosen(styles, data);
        // Survival players pay one bone meal; creative grows for free.
        if (!player.getAbilities().instabuild && !pay(player)) {
            Notices.tell(player, Component.translatable(
                "message.natureworkshop.tree_blueprint.bone_meal"), true);
            return;
        }
        ServerLevel level = player.level();
        int placed = TreeShapes.plant(level, tree, data.getLongOr("Seed", 0), data.getIntOr("Turn", 0), styles);
        if (placed > 0) {
            level.playSound(null, styles.base(), SoundEvents.BONE_MEAL_USE, SoundSource.BLOCKS, 1f, 1f);
            Notices.tell(player, Component.translatable(
                "message.natureworkshop.tree_blueprint.planted", TreeShapes.name(tree)), true);
            // The sapling has grown: forget the base and clear the client's preview.
            data.remove("Base");
            Zoo.setData(stack, data);
            TreePackets.send(player, new TreePackets.TreeShape(
                tree, data.getLongOr("Seed", 0), styles.base(), new int[0], new int[0], new boolean[0]));
        } else {
            Notices.tell(player, Component.translatable(
                "message.natureworkshop.tree_blueprint.failed", TreeShapes.name(tree)), true);
        }
    }

    private static boolean pay(Player player) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.is(Items.BONE_MEAL)) {
                stack.shrink(1);
                return true;
            }
        }
        return false;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tip, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, tip, flag);
        CompoundTag data = Zoo.data(stack);
        Identifier tree = Identifier.tryParse(data.getStringOr("Tree", ""));
        if (data.contains("Base") && tree != null && !data.getStringOr("Tree", "").isEmpty()) {
            tip.accept(Component.translatable(
                "item.natureworkshop.tree_blueprint.showing",
                TreeShapes.name(tree), data.getLongOr("Seed", 0) + 1)
                .withStyle(ChatFormatting.DARK_GREEN));
        }
        tip.accept(Component.translatable("item.natureworkshop.tree_blueprint.hint")
            .withStyle(ChatFormatting.GRAY));
    }
}
