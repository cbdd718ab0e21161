/*
 * Keeps a rock's stone, size and shape in the stack's data compound through Zoo.data and
 * Zoo.setData. It applies the same clamps that RockBlockEntity uses when it loads. A sneaking use
 * on a block copies that block's registry id into the stone. A plain use places a new rock in the
 * space in front of the clicked face and creates a RockBlock there when needed.
 */
package com.torlevik.natureworkshop.rock;

import com.torlevik.natureworkshop.rock.client.RockClient;
import com.torlevik.natureworkshop.zoo.Zoo;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_7923;

/** Landscaping rock in hand. Using it on a block places a rock there; using it in
 * the air opens the tray; sneak-using it on a usable block takes that block's stone. */
public class RockItem extends class_1792 {
    public RockItem(class_1792.class_1793 properties) {
        super(properties);
    }

    public static String stone(class_1799 stack) {
        return Rocks.stone(Zoo.data(stack).method_10558("Stone"));
    }

    public static int size(class_1799 stack) {
        class_2487 t = Zoo.data(stack);
        // A missing Size means 3; stored values are clamped to 2..16.
        return t.method_10545("Size") ? Math.max(2, Math.min(16, t.method_10550("Size"))) : 3;
    }

    public static int shape(class_1799 stack) {
        // floorMod keeps any stored number, including a negative one, inside NAMES.
        return Math.floorMod(Zoo.data(stack).method_10550("Shape"), RockShapes.NAMES.length);
    }

    public static class_1799 of(RockShapes.Rock rock) {
        class_1799 stack = new class_1799(Rocks.ROCK_ITEM.get());
        set(stack, rock.stone(), rock.size(), rock.shape());
        return stack;
    }

    public static void set(class_1799 stack, String stone, int size, int shape) {
        // Writes a new compound that holds only these three keys, each normalised the same way the
        // getters normalise it.
        class_2487 t = new class_2487();
        t.method_10582("Stone", Rocks.stone(stone));
        t.method_10569("Size", Math.max(2, Math.min(16, size)));
        t.method_10569("Shape", Math.floorMod(shape, RockShapes.NAMES.length));
        Zoo.setData(stack, t);
    }

    @Override
    public class_2561 method_7864(class_1799 stack) {
        class_2248 block = Rocks.stoneBlock(stone(stack));
        return class_2561.method_43469("item.natureworkshop.rockwork.of", block.method_9518(),
                class_2561.method_43471("item.natureworkshop.rockwork.shape." + RockShapes.NAMES[shape(stack)]));
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        // Only the client opens the tray; the flag tells it whether the main hand holds the item.
        if (level.field_9236) RockClient.openTray(hand == class_1268.field_5808);
        return class_1271.method_29237(player.method_5998(hand), level.field_9236);
    }

    @Override
    public class_1269 method_7884(class_1838 ctx) {
        class_1937 level = ctx.method_8045();
        class_1657 player = ctx.method_8036();

        if (player != null && player.method_5715()) {
            class_2680 sample = level.method_8320(ctx.method_8037());
            // If Rocks.usable rejects the block, the use passes and the stack is left unchanged.
            if (!Rocks.usable(sample.method_26204())) return class_1269.field_5814;

            if (!level.field_9236) {
                // The stone becomes the block's registry id, and the size and shape are kept.
                class_1799 stack = ctx.method_8041();
                set(stack, class_7923.field_41175.method_10221(sample.method_26204()).toString(),
                        size(stack), shape(stack));
                level.method_8396(null, ctx.method_8037(), class_3417.field_14658, class_3419.field_15248, 0.7F,
                        1.4F);
            }
            return class_1269.method_29236(level.field_9236);
        }

        class_2350 face = ctx.method_8038();
        // Moving the hit point 0.002 along the face normal puts it in the space in front of the
        // face; clicking a top face lands it in the block above.
        class_243 p = ctx.method_17698().method_1031(face.method_10148() * 0.002D, face.method_10164() * 0.002D,
                face.method_10165() * 0.002D);
        class_2338 space = class_2338.method_49638(p);
        class_2680 there = level.method_8320(space);
        boolean rocks = there.method_26204() instanceof RockBlock;
        // Placement needs an existing rock space or a replaceable block.
        if (!rocks && !there.method_45474()) return class_1269.field_5814;
        // The client stops here, and the server does all the placing.
        if (level.field_9236) return class_1269.field_5812;

        // Local x and z in pixels, rounded and kept within 1..15.
        float x = class_3532.method_15363((float) Math.round((p.field_1352 - space.method_10263()) * 16), 1, 15);
        float z = class_3532.method_15363((float) Math.round((p.field_1350 - space.method_10260()) * 16), 1, 15);
        // Height counts only for top-face clicks. For example, clicking the top of a slab at y
        // 64.5 gives p.y = 64.502 in space 64, so y = 8.03, which is later rounded to the nearest
        // half pixel, 8.0.
        float y = face == class_2350.field_11036 ? Math.max(0, (float) (p.field_1351 - space.method_10264()) * 16) : 0;

        RockBlockEntity holder = null;
        if (rocks && level.method_8321(space) instanceof RockBlockEntity found) {
            holder = found;
            // A side click into existing rocks stacks the new rock on the tallest rock under that
            // column.
            y = Math.max(y, face == class_2350.field_11036 ? 0 : found.top(x, z));
        }
        if (holder == null) {
            // A new space is refused only when the block below has no solid full top face, is not
            // a rock block and is replaceable, so placing over air fails.
            if (!level.method_8320(space.method_10074()).method_26206(level, space.method_10074(), class_2350.field_11036)
                    && !(level.method_8320(space.method_10074()).method_26204() instanceof RockBlock)
                    && level.method_8320(space.method_10074()).method_45474()) {
                return class_1269.field_5814;
            }
            level.method_8652(space, Rocks.ROCK.get().method_9564(), 3);
            if (!(level.method_8321(space) instanceof RockBlockEntity placed)) return class_1269.field_5814;
            holder = placed;
        }

        class_1799 stack = ctx.method_8041();
        float facing = player == null ? 0 : player.method_36454();
        // The yaw follows the player's facing, spread by up to 15 degrees either way.
        float yaw = facing + (level.field_9229.method_43057() - 0.5F) * 30;
        if (!holder.add(new RockShapes.Rock(x, Math.round(y * 2) / 2.0F, z, size(stack), yaw, shape(stack), stone(stack)))) {
            return class_1269.field_5814;
        }
        // When there is no player, one item is always used.
        if (player == null || !player.method_31549().field_7477) stack.method_7934(1);
        // The pitch rises as rocks get smaller: size 3 gives 1.39, and size 16 gives 1.0.
        level.method_8396(null, space, class_3417.field_14574, class_3419.field_15245, 0.8F,
                1 + (16 - size(stack)) * 0.03F);
        return class_1269.field_21466;
    }
}
