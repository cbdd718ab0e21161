package com.torlevik.natureworkshop.keeper;

import com.torlevik.natureworkshop.zoo.Zoo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2398;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Paints invisible enclosures onto the ground and erases them again, with a
 * brush size and a paint or erase mode kept on the stack.
 *
 * <p>Clicking an animal inside an enclosure ties it to that enclosure;
 * clicking an animal that is tied to the enclosure it stands in, or that
 * stands outside every enclosure, unties it. Using the item in the air opens
 * the enclosure screen.
 */
public class InvisibleFenceItem extends class_1792 {
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The loop walks a copy of the player list, so changes to the list during the loop do
            // not disturb it.
            for (class_3222 player : List.copyOf(
                    server.method_3760().method_14571())) {
                onPlayerTick(player);
            }
        });
    }

    public InvisibleFenceItem(class_1792.class_1793 properties) {
        super(properties);
    }
    public static int brush(class_1799 stack) {
        // A missing value reads 0. The radius stays between 0 and 2, so the brush covers from 1x1
        // up to 5x5 columns.
        return Math.max(0, Math.min(2, Zoo.data(stack).method_10550("Brush")));
    }

    public static int mode(class_1799 stack) {
        // Mode 1 means erase; any other stored value is clamped into 0 or 1.
        return Math.max(0, Math.min(1, Zoo.data(stack).method_10550("Mode")));
    }

    static void settings(class_1799 stack, int brush, int mode) {
        class_2487 tag = Zoo.data(stack).method_10553();
        tag.method_10569("Brush", Math.max(0, Math.min(2, brush)));
        tag.method_10569("Mode", Math.max(0, Math.min(2, mode)));
        Zoo.setData(stack, tag);
    }

    static class_1799 held(class_1657 player) {
        // The main hand wins when both hands hold the item; with neither, the result is the empty
        // stack.
        if (player.method_6047().method_7909() instanceof InvisibleFenceItem) {
            return player.method_6047();
        }
        if (player.method_6079().method_7909() instanceof InvisibleFenceItem) {
            return player.method_6079();
        }
        return class_1799.field_8037;
    }

    // ---- the painter -----------------------------------------------------

    public class_1269 method_7884(class_1838 ctx) {
        class_1937 level = ctx.method_8045();
        // Painting is only done on the server.
        if (level.field_9236) return class_1269.field_5812;
        class_3218 server = (class_3218) level;
        // Clicking a top face paints that block's column. On any other face it uses the block
        // beside that face, one step down.
        class_2338 ground = ctx.method_8038() == class_2350.field_11036
                ? ctx.method_8037()
                : ctx.method_8037().method_10093(ctx.method_8038()).method_10074();
        int r = brush(ctx.method_8041());
        int mode = mode(ctx.method_8041());
        // one standing height per column
        Map<Long, Integer> cells = new HashMap<>();
        // The brush covers (2r+1)^2 columns; r = 2 gives 25.
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                Integer top = top(server, ground.method_10263() + dx, ground.method_10264(),
                        ground.method_10260() + dz);
                if (top != null) {
                    // Keyed by column, so each column holds exactly one standing height.
                    cells.put(Enclosures.col(ground.method_10263() + dx, ground.method_10260() + dz), top);
                }
            }
        }
        if (cells.isEmpty()) return class_1269.field_5814;             // nothing standable to paint
        class_1657 player = ctx.method_8036();
        Enclosures all = Enclosures.get(server);
        // Sneaking or erase mode erases; without a player, only the mode decides.
        if (player != null && player.method_5715() || mode == 1) {
            all.erase(cells.keySet());
            sound(level, ground, class_3417.field_14983, 1.2f);
        } else if (all.paint(cells) == null) {
            return class_1269.field_5814;
        } else {
            sound(level, ground, class_3417.field_15226, 1.4f);
        }
        if (player instanceof class_3222 sp) {
            // After a change, the player gets the nearby enclosures again.
            Keepers.open(sp, Enclosures.near(sp));
        }
        return class_1269.field_21466;
    }

    /**
     * The standing height of the column near y: above the highest solid or
     * fluid block between y + 3 and y - 4 that has free space over it, or
     * null when there is none.
     */
    private static Integer top(class_3218 level, int x, int y, int z) {
        class_2338.class_2339 at = new class_2338.class_2339();
        // This checks 8 heights from y+3 down to y-4, and the highest match wins. For ground at 64
        // whose top block is 64, the result is 65.
        for (int dy = 3; dy >= -4; dy--) {
            at.method_10103(x, y + dy, z);
            class_2680 here = level.method_8320(at);
            // A block counts if it is not air and has either a collision shape or a fluid.
            if (!here.method_26215() && (!here.method_26220(level, at).method_1110()
                    || !here.method_26227().method_15769())) {
                class_2680 over = level.method_8320(at.method_10084());
                // The spot above must have an empty collision shape to give room to stand.
                if (over.method_26220(level, at.method_10084()).method_1110()) {
                    return y + dy + 1;
                }
            }
        }
        return null;
    }

    // ---- the collar --------------------------------------------------------

    @Override
    public class_1269 method_7847(class_1799 stack,
                                  class_1657 player, class_1309 target, class_1268 hand) {
        // Players and anything that is not a mob are passed on untouched.
        if (!Keepers.animal(target)) return class_1269.field_5811;

        if (player.method_37908() instanceof class_3218 server) {
            Enclosures.Enclosure on = Enclosures.get(server).at(target.method_23317(), target.method_23321());
            int tied = Enclosures.tiedTo(target);
            // A tie id of 0 or less means untied, matching the 0 written on untie below.
            if (on == null && tied <= 0) {
                // not in an enclosure and not tied: nothing to tie or untie
                sound(server, target.method_24515(),
                        class_3417.field_15008, 1.0f);
                return class_1269.field_21466;
            }
            // tied to the enclosure it stands in, or standing outside every
            // enclosure: untie it; otherwise tie it to the enclosure it is in
            boolean untie = tied > 0 && (on == null || Enclosures.get(server).get(tied) == on);
            Enclosures.tie(target, untie ? 0 : on.id());
            if (untie) {
                // The untie puff appears 0.3 above the top of the mob's head.
                server.method_14199(class_2398.field_11251,
                        target.method_23317(), target.method_23318() + target.method_17682() + 0.3,
                        target.method_23321(), 6, 0.3, 0.2, 0.3, 0);
            } else {
                collar(server, target);
            }
            sound(server, target.method_24515(), untie
                            ? class_3417.field_15184 : class_3417.field_15062,
                    untie ? 0.8f : 1.3f);
        }
        return class_1269.method_29236(player.method_37908().field_9236);
    }

    static void collar(class_3218 server, class_1297 animal) {
        // The ring radius is 0.6 of the width, but never below 0.35. It sits at 72% of the height.
        double r = Math.max(0.35, animal.method_17681() * 0.6);
        double y = animal.method_23318() + animal.method_17682() * 0.72;
        // The ring has 18 points, 20 degrees apart.
        for (int i = 0; i < 18; i++) {
            double a = i * Math.PI * 2 / 18;
            double dx = Math.cos(a);
            double dz = Math.sin(a);
            server.method_14199(class_2398.field_29644,
                    animal.method_23317() + dx * r, y, animal.method_23321() + dz * r,
                    0, dx, 0.05, dz, 0.08);
        }
    }

    // ---- vision ------------------------------------------------------------

    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player,
                                              class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        if (player instanceof class_3222 sp) {
            Keepers.open(sp, Enclosures.screen(sp));
        }
        return class_1271.method_29237(stack, level.field_9236);
    }

    private static void sound(class_1937 level, class_2338 at, class_3414 sound, float pitch) {
        level.method_8396(null, at, sound, class_3419.field_15248, 0.7f, pitch);
    }

    // ---- the refresh ---------------------------------------------------------

    /** Once a second, send nearby enclosures to a player holding the item. */
    private static void onPlayerTick(class_3222 player) {
        // This runs once every 20 ticks, one second.
        if (player.field_6012 % 20 != 0) return;
        // The item may be in either hand.
        if (!(player.method_6047().method_7909() instanceof InvisibleFenceItem)
                && !(player.method_6079().method_7909() instanceof InvisibleFenceItem)) {
            return;
        }
        Keepers.open(player, Enclosures.near(player));
    }
}
