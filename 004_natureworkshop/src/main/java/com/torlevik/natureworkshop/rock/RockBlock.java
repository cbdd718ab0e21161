/*
 * The shape and hit resolution come from the RockBlockEntity that this block creates. Hit points
 * are turned into block-local pixel coordinates, 0 to 16 on each axis, and RockBlockEntity.at
 * matches them to the nearest rock. The block is removed when its last rock is lifted. It is also
 * removed when a break finds one rock or none; in that case the normal break path runs and
 * method_9556 drops whatever rocks remain.
 */
package com.torlevik.natureworkshop.rock;

import com.torlevik.terrariums.platform.PlayerDestroyHook;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3610;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4970;

import org.jetbrains.annotations.Nullable;

/** A spot that landscaped rocks occupy. Empty-hand right-click turns the nearest
 * rock; sneak right-click lifts it; breaking takes one rock at a time. */
public class RockBlock extends class_2248 implements class_2343, PlayerDestroyHook {
    public RockBlock(class_4970.class_2251 properties) {
        super(properties);
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 ctx) {
        // Without a rock entity, this falls back to a 4x2x4-pixel box at the centre, the same box
        // the entity uses when it is empty.
        if (level.method_8321(pos) instanceof RockBlockEntity rocks) return rocks.shape();
        return class_2248.method_9541(6, 0, 6, 10, 2, 10);
    }

    @Override
    public class_1269 method_9534(class_2680 state, class_1937 level, class_2338 pos, class_1657 player,
                                 class_1268 hand, class_3965 hit) {
        // Only an empty main hand interacts; any held item passes, so that item's own use still
        // runs.
        if (!player.method_6047().method_7960()) return class_1269.field_5811;
        if (!(level.method_8321(pos) instanceof RockBlockEntity rocks) || rocks.rocks().isEmpty()) {
            return class_1269.field_5811;
        }
        if (!level.field_9236) {
            // The hit point minus the block origin, times 16. For example, a hit at (10.25,
            // 64.0625, 3.5) in block (10, 64, 3) becomes (4, 1, 8) pixels.
            class_243 at = hit.method_17784().method_1023(pos.method_10263(), pos.method_10264(), pos.method_10260())
                    .method_1021(16);
            int i = rocks.at(at.field_1352, at.field_1351, at.field_1350);
            if (i < 0) return class_1269.field_5811;
            RockShapes.Rock rock = rocks.rocks().get(i);
            if (player.method_5715()) {
                rocks.remove(i);
                // Drops a stack that carries the rock's stone, size and shape, unless the player's
                // field_7477 ability flag is set.
                if (!player.method_31549().field_7477) method_9577(level, pos, RockItem.of(rock));
                level.method_8396(null, pos, class_3417.field_15026, class_3419.field_15245, 0.6F, 1.4F);
                // Lifting the last rock clears the block, so no empty rock space is left.
                if (rocks.rocks().isEmpty()) level.method_8650(pos, false);
            } else {
                // Turning rebuilds the rock with its yaw raised by 45 degrees and keeps every
                // other field.
                rocks.replace(i, new RockShapes.Rock(rock.x(), rock.y(), rock.z(), rock.size(),
                        rock.yaw() + 45, rock.shape(), rock.stone()));
                level.method_8396(null, pos, class_3417.field_14658, class_3419.field_15245, 0.6F, 1.2F);
            }
        }
        // Both sides return the same kind of result, but only the server changes state.
        return class_1269.method_29236(level.field_9236);
    }

    @Override
    public boolean onDestroyedByPlayer(class_2680 state, class_1937 level, class_2338 pos, class_1657 player,
                                       boolean willHarvest, class_3610 fluid) {
        // With one rock or none, the break falls through to the default hook.
        if (!(level.method_8321(pos) instanceof RockBlockEntity rocks) || rocks.rocks().size() <= 1) {
            return PlayerDestroyHook.super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
        }

        if (!level.field_9236) {
            // Casts the player's look again with a reach of 5 or 4.5, plus one block. It uses the
            // hit point only when the ray lands on this block, and otherwise uses a fallback point
            // derived from pos.
            class_239 look = player.method_5745((player.method_31549().field_7477 ? 5.0D : 4.5D) + 1.0D, 1.0F, false);
            class_243 aim = look instanceof class_3965 bhr && bhr.method_17777().equals(pos)
                    ? look.method_17784()
                    : class_243.method_24953(pos);
            class_243 at = aim.method_1023(pos.method_10263(), pos.method_10264(), pos.method_10260()).method_1021(16);
            int i = rocks.at(at.field_1352, at.field_1351, at.field_1350);
            if (i >= 0) {
                RockShapes.Rock rock = rocks.remove(i);
                if (!player.method_31549().field_7477) method_9577(level, pos, RockItem.of(rock));
                // World event 2001 is keyed by the rock's stone block state, so the break effects
                // match that stone.
                level.method_20290(2001, pos, class_2248.method_9507(Rocks.stoneBlock(rock.stone()).method_9564()));
            }
        }
        // Returning false keeps the block in place while other rocks remain; this happens on both
        // sides.
        return false;
    }

    @Override
    public void method_9556(class_1937 level, class_1657 player, class_2338 pos, class_2680 state,
                            @Nullable class_2586 be, class_1799 tool) {
        super.method_9556(level, player, pos, state, be, tool);
        // Drops one stack for every rock still stored when the block really breaks.
        if (be instanceof RockBlockEntity rocks) {
            for (RockShapes.Rock rock : rocks.rocks()) method_9577(level, pos, RockItem.of(rock));
        }
    }

    @Nullable
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new RockBlockEntity(pos, state);
    }

}
