package com.torlevik.natureworkshop.tree;

import com.torlevik.natureworkshop.zoo.Zoo;
import com.torlevik.terrariums.Notices;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1836;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Right-click a planted sapling with this item to preview a tree shape it can grow at that spot.
 * Using the item in the air reopens the chooser for the remembered sapling, and the chosen shape
 * can then be grown with bone meal.
 *
 * <p>The blueprint keeps its choices in its own stack data.</p>
 */
public class TreeBlueprintItem extends class_1792 {

    public TreeBlueprintItem(class_1792.class_1793 properties) {
        super(properties);
    }

    @Override
    public class_1269 method_7884(class_1838 context) {
        class_1657 player = context.method_8036();
        // Without a player there is nothing to remember or show, so the click is not handled here.
        if (player == null) return class_1269.field_5811;

        // All work happens on the server player. The client side returns a different result and
        // changes nothing.
        if (!(player instanceof class_3222 server)) return class_1269.field_5812;

        class_1799 stack = context.method_8041();
        class_2338 clicked = context.method_8037();
        SaplingTrees.Styles styles = SaplingTrees.of(server.method_51469(), clicked);
        if (styles == null) {
            Notices.tell(player,
                    class_2561.method_43471("message.natureworkshop.tree_blueprint.not_sapling"), true);
            return class_1269.field_21466;
        }
        // A sapling that reports needsSquare offers no shape yet, so the player is told and
        // nothing is stored.
        if (styles.needsSquare()) {
            Notices.tell(player, class_2561.method_43469(
                    "message.natureworkshop.tree_blueprint.square", styles.sapling().method_9518()), true);
            return class_1269.field_21466;
        }

        class_2487 data = Zoo.data(stack);
        class_2960 tree = class_2960.method_12829(data.method_10558("Tree"));
        long seed = data.method_10537("Seed");
        int turn = data.method_10550("Turn");

        // Only keep the player's choices if the blueprint is already for this exact sapling.
        boolean sameSapling = styles.base().equals(base(data))
                && class_7923.field_41175.method_10221(styles.sapling()).toString().equals(data.method_10558("Sapling"));
        // Start again from the first offered shape, seed 0 and turn 0 when the blueprint was set
        // up elsewhere, on another sapling, or on a shape this site no longer offers.
        if (!sameSapling || tree == null || !styles.trees().contains(tree)) {
            tree = styles.trees().get(0);
            seed = 0L;
            turn = 0;
        }

        remember(stack, styles, tree, seed, turn);
        // Clicking a sapling always opens the UI, unlike choose, which only confirms.
        preview(server, styles, tree, seed, turn, true);
        return class_1269.field_21466;
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        if (player instanceof class_3222 server) open(server, stack);
        return class_1271.method_29237(stack, level.field_9236);
    }

    /**
     * Bring up the blueprint UI for the held blueprint that is already set up on this planted sapling.
     */
    private static void open(class_3222 player, class_1799 stack) {
        class_2487 data = Zoo.data(stack);
        SaplingTrees.Styles styles = current(player, data);
        if (styles == null) {
            Notices.tell(player, class_2561.method_43471("message.natureworkshop.tree_blueprint.first"), true);
            return;
        }
        class_2960 tree = chosen(styles, data);
        // Masking keeps the turn in 0–3 even if the stored value is larger.
        TreePackets.send(player, new TreePackets.Styles(
                class_7923.field_41175.method_10221(styles.sapling()), styles.base(), styles.mega(),
                styles.trees(), tree, data.method_10537("Seed"), data.method_10550("Turn") & 3, true));
    }

    /**
     * The blueprint's remembered sapling, but only while the player is within 64 blocks of it and that
     * same sapling still stands there with shapes to offer; otherwise null.
     */
    @Nullable
    private static SaplingTrees.Styles current(class_3222 player, class_2487 data) {
        class_2338 base = base(data);
        // 4096 is 64 squared, so the player must be within 64 blocks of the centre of the base
        // block's bottom face.
        if (base == null || player.method_5649(base.method_10263() + 0.5, base.method_10264(), base.method_10260() + 0.5) > 4096) return null;
        SaplingTrees.Styles styles = SaplingTrees.of(player.method_51469(), base);
        if (styles == null || styles.needsSquare() || styles.trees().isEmpty()) return null;
        // The saved sapling id must still match. Another sapling planted on the same spot does not
        // inherit the old choices.
        if (!class_7923.field_41175.method_10221(styles.sapling()).toString().equals(data.method_10558("Sapling"))) return null;
        return styles;
    }

    /** The shape to grow: the remembered choice if it is still offered, otherwise the first one. */
    private static class_2960 chosen(SaplingTrees.Styles styles, class_2487 data) {
        class_2960 tree = class_2960.method_12829(data.method_10558("Tree"));
        return tree != null && styles.trees().contains(tree) ? tree : styles.trees().get(0);
    }

    /** The saved base, or null when none is saved. */
    @Nullable
    static class_2338 base(class_2487 data) {
        // The base is stored as one packed long and read back with the matching call.
        return data.method_10545("Base") ? class_2338.method_10092(data.method_10537("Base")) : null;
    }

    private static void remember(class_1799 stack, SaplingTrees.Styles styles,
            class_2960 tree, long seed, int turn) {
        class_2487 data = Zoo.data(stack);
        data.method_10582("Sapling", class_7923.field_41175.method_10221(styles.sapling()).toString());
        data.method_10544("Base", styles.base().method_10063());
        data.method_10582("Tree", tree.toString());
        data.method_10544("Seed", seed);
        // Only 0–3 is ever stored, whatever turn the caller passes.
        data.method_10569("Turn", turn & 3);
        Zoo.setData(stack, data);
    }

    /**
     * Compute the chosen shape for the site, detect blocked cells and send the shape + fit verdict.
     * With {@code open} it also opens the UI.
     */
    static void preview(class_3222 player, SaplingTrees.Styles styles,
            class_2960 tree, long seed, int turn, boolean open) {
        class_3218 level = player.method_51469();
        TreeShapes.Shape shape = TreeShapes.grow(level, tree, seed);
        // The offered list goes out before the shape is checked, so the UI still gets it when this
        // shape grows nothing.
        TreePackets.send(player, new TreePackets.Styles(
                class_7923.field_41175.method_10221(styles.sapling()), styles.base(), styles.mega(),
                styles.trees(), tree, seed, turn & 3, open));
        if (shape == null || shape.isEmpty()) {
            Notices.tell(player,
                    class_2561.method_43469("message.natureworkshop.tree_blueprint.none", TreeShapes.name(tree)), true);
            return;
        }
        // Turn the shape before checking collisions, so the blocked flags match the cells the
        // client draws.
        shape = TreeShapes.turned(shape, turn, styles.mega());
        // One flag per shape cell, in the same order as the shape's offsets.
        boolean[] blocked = TreeShapes.collisions(level, shape, styles.base(), styles.saplings());
        int clash = 0;
        for (boolean hit : blocked) if (hit) clash++;

        TreePackets.send(player, TreePackets.TreeShape.of(tree, seed, styles.base(), shape, blocked));

        class_2561 name = class_2561.method_43470(TreeShapes.name(tree));
        class_2561 verdict;
        if (clash == 0) {
            verdict = class_2561.method_43469(
                    "message.natureworkshop.tree_blueprint.fits", name, seed + 1);
        } else {
            verdict = class_2561.method_43469(
                    "message.natureworkshop.tree_blueprint.blocked", name, seed + 1, clash)
                    .method_27692(class_124.field_1065);
        }
        Notices.tell(player, verdict, true);
    }

    /**
     * Returns the first hand holding a blueprint, or the empty stack when neither hand does.
     */
    private static class_1799 held(class_1657 player) {
        for (class_1268 hand : class_1268.values()) {
            class_1799 stack = player.method_5998(hand);
            if (stack.method_7909() instanceof TreeBlueprintItem) return stack;
        }
        return class_1799.field_8037;
    }

    /** Switch to a different shape from the UI and remember it. */
    static void choose(class_3222 player, class_2960 tree, long seed, int turn) {
        class_1799 stack = held(player);
        if (stack.method_7960()) return;
        SaplingTrees.Styles styles = current(player, Zoo.data(stack));
        // The request comes from the client, so the site and the shape are checked again before
        // anything is stored.
        if (styles == null || !styles.trees().contains(tree)) return;
        // A negative seed becomes 0, so the displayed number is never below 1.
        seed = Math.max(0, seed);
        remember(stack, styles, tree, seed, turn);
        // Confirm the choice in chat without reopening the UI that just asked for it.
        preview(player, styles, tree, seed, turn, false);
    }

    /** Grow the chosen shape, using one bone meal unless the player can build instantly. */
    static void grow(class_3222 player) {
        class_1799 stack = held(player);
        if (stack.method_7960()) return;
        class_2487 data = Zoo.data(stack);
        SaplingTrees.Styles styles = current(player, data);
        if (styles == null) return;
        class_2960 tree = chosen(styles, data);

        // The bone meal is taken before planting and is not given back when nothing is placed.
        if (!player.method_31549().field_7477 && !pay(player)) {
            Notices.tell(player, class_2561.method_43471("message.natureworkshop.tree_blueprint.bone_meal"), true);
            return;
        }
        class_3218 level = player.method_51469();
        // The raw stored turn is passed here, without masking.
        int placed = TreeShapes.plant(level, tree, data.method_10537("Seed"), data.method_10550("Turn"), styles);
        if (placed > 0) {
            level.method_8396(null, styles.base(), class_3417.field_33433, class_3419.field_15245, 1f, 1f);
            Notices.tell(player, class_2561.method_43469(
                    "message.natureworkshop.tree_blueprint.planted", TreeShapes.name(tree)), true);
            // Forget the base so the blueprint waits for the next sapling.
            data.method_10551("Base");
            Zoo.setData(stack, data);
            // Empty arrays tell the client to drop the preview at this base.
            TreePackets.send(player, new TreePackets.TreeShape(
                    tree, data.method_10537("Seed"), styles.base(), new int[0], new int[0], new boolean[0]));
        } else {
            Notices.tell(player, class_2561.method_43469(
                    "message.natureworkshop.tree_blueprint.failed", TreeShapes.name(tree)), true);
        }
    }

    private static boolean pay(class_1657 player) {
        var inventory = player.method_31548();
        // Slots are scanned in order, and one item is taken from the first bone meal stack found.
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (stack.method_31574(class_1802.field_8324)) {
                stack.method_7934(1);
                return true;
            }
        }
        return false;
    }

    @Override
    public void method_7851(class_1799 stack, @Nullable class_1937 level, List<class_2561> lines, class_1836 flag) {
        super.method_7851(stack, level, lines, flag);
        class_2487 data = Zoo.data(stack);
        class_2960 tree = class_2960.method_12829(data.method_10558("Tree"));
        // The line appears only while a base is saved. Growing removes the base, so it disappears
        // after planting.
        if (data.method_10545("Base") && tree != null && !data.method_10558("Tree").isEmpty()) {
            lines.add(class_2561.method_43469("item.natureworkshop.tree_blueprint.showing",
                    TreeShapes.name(tree), data.method_10537("Seed") + 1).method_27692(class_124.field_1077));
        }
        lines.add(class_2561.method_43471("item.natureworkshop.tree_blueprint.hint")
                .method_27692(class_124.field_1080));
    }
}
