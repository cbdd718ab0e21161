package com.torlevik.natureworkshop.trowel;

import com.torlevik.terrariums.world.ShapedWaterNews;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_181;
import net.minecraft.class_1922;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2350;
import net.minecraft.class_2464;
import net.minecraft.class_2498;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2746;
import net.minecraft.class_2758;
import net.minecraft.class_3218;
import net.minecraft.class_3610;
import net.minecraft.class_3611;
import net.minecraft.class_3612;
import net.minecraft.class_3726;
import net.minecraft.class_3737;
import net.minecraft.class_4538;
import net.minecraft.class_4970;
import net.minecraft.class_8567;

import org.jetbrains.annotations.Nullable;

public class LoweredBlock extends class_2248 implements class_2343, class_3737 {

    /**
     * Older form of the top trim, stored in the block state; legacyTrims reads it as 16 minus this
     * value.
     */
    public static final class_2758 HEIGHT = class_2758.method_11867("height", 1, 15);
    public static final class_2746 WATERLOGGED = class_2741.field_12508;
    /**
     * Puddle depth in pixels above the trimmed top, used by puddleTop; filling or draining resets
     * it to 1.
     */
    public static final class_2758 DEPTH = class_2758.method_11867("depth", 1, 15);

    /**
     * A client-side guess of a just-lowered block, kept until the server's block entity data
     * arrives.
     */
    public record Predicted(class_2680 original, int trims) {}

    /**
     * Keyed by the packed block position; TrowelItem fills it on the client and
     * LoweredBlockEntity.read removes the entry once server data is read.
     */
    public static final Map<Long, Predicted> PREDICTED = new ConcurrentHashMap<>();

    /**
     * Cache of outline shapes keyed by packed trims, so each trim combination builds its box once.
     */
    private static final Map<Integer, class_265> SHAPES = new ConcurrentHashMap<>();

    /**
     * Gives the remembered original when the state is a lowered block with its block entity
     * present; otherwise the state passed in is returned.
     */
    public static class_2680 asOriginal(class_1922 level, class_2338 pos, class_2680 state) {
        if (state.method_26204() instanceof LoweredBlock && level.method_8321(pos) instanceof LoweredBlockEntity entity) {
            return entity.original();
        }
        return state;
    }

    // Each face's trim takes four bits, placed by the face's index.
    public static int trimOf(int trims, class_2350 side) {
        return (trims >> (side.method_10146() * 4)) & 0xF;
    }

    /**
     * Clears the face's four bits, then writes the low four bits of pixels; for a face with index
     * 2 the shift is 8, so withTrim(0, side, 3) gives 0x300.
     */
    public static int withTrim(int trims, class_2350 side, int pixels) {
        int shift = side.method_10146() * 4;
        return (trims & ~(0xF << shift)) | ((pixels & 0xF) << shift);
    }

    /**
     * Derives the top trim from HEIGHT: HEIGHT 15 gives a top trim of 1, and HEIGHT 12 gives 4.
     */
    public static int legacyTrims(class_2680 state) {
        return withTrim(0, class_2350.field_11036, 16 - state.method_11654(HEIGHT));
    }

    /**
     * Data the entity has loaded wins; before that, a pending client prediction is used, and with
     * neither the HEIGHT property decides.
     */
    public static int trimsAt(class_1922 level, class_2338 pos, class_2680 state) {
        if (level.method_8321(pos) instanceof LoweredBlockEntity entity) {
            if (entity.heard()) {
                return entity.packedTrims();
            }
            Predicted guess = PREDICTED.get(pos.method_10063());
            if (guess != null) {
                return guess.trims();
            }
        }
        return legacyTrims(state);
    }

    /**
     * Each trim moves one side of the 16-pixel cube inward; a top trim of 4 alone gives a box from
     * y 0 to y 12.
     */
    public static class_265 shapeOf(int trims) {
        return SHAPES.computeIfAbsent(trims, t -> {
            double x0 = trimOf(t, class_2350.field_11039);
            double x1 = 16 - trimOf(t, class_2350.field_11034);
            double y0 = trimOf(t, class_2350.field_11033);
            double y1 = 16 - trimOf(t, class_2350.field_11036);
            double z0 = trimOf(t, class_2350.field_11043);
            double z1 = 16 - trimOf(t, class_2350.field_11035);
            // Opposite trims that meet or cross, such as 8 and 8, leave no volume, so the shape is
            // empty.
            if (x1 <= x0 || y1 <= y0 || z1 <= z0) {
                return class_259.method_1073();
            }
            return class_2248.method_9541(x0, y0, z0, x1, y1, z1);
        });
    }

    /**
     * Any trimmed face other than the bottom counts; a block trimmed only from below cannot take
     * water.
     */
    public static boolean holdsWater(int trims) {
        for (class_2350 side : class_2350.values()) {
            if (side != class_2350.field_11033 && trimOf(trims, side) > 0) {
                return true;
            }
        }
        return false;
    }

    public LoweredBlock(class_4970.class_2251 properties) {
        super(properties);
        // Default is the untrimmed-looking HEIGHT 15, dry, with depth 1.
        this.method_9590(this.field_10647.method_11664().method_11657(HEIGHT, 15).method_11657(WATERLOGGED, false).method_11657(DEPTH, 1));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(HEIGHT, WATERLOGGED, DEPTH);
    }

    /**
     * Top of the trimmed block plus DEPTH, capped at 15.75; a top trim of 3 with DEPTH 2 gives 13
     * + 2 = 15.
     */
    public static float puddleTop(class_2680 state, int trims) {
        return Math.min((16 - trimOf(trims, class_2350.field_11036)) + state.method_11654(DEPTH), 15.75F);
    }

    /**
     * With an untrimmed top, the water level is fixed at 15.5 instead of the puddle height.
     */
    public static float waterLevel(class_2680 state, int trims) {
        return trimOf(trims, class_2350.field_11036) > 0 ? puddleTop(state, trims) : 15.5F;
    }

    public static boolean isPuddle(class_2680 state) {
        return state.method_26204() instanceof LoweredBlock && state.method_11654(WATERLOGGED);
    }

    /**
     * Refuses air, blocks that are already lowered, blocks with a block entity, blocks not using
     * the standard model render type, blocks holding fluid, unbreakable blocks (negative
     * hardness), and blocks whose outline is not a full cube.
     */
    public static boolean canLower(class_1937 level, class_2338 pos, class_2680 state) {
        if (state.method_26215() || state.method_26204() instanceof LoweredBlock || state.method_31709()) {
            return false;
        }
        if (state.method_26217() != class_2464.field_11458 || !state.method_26227().method_15769()) {
            return false;
        }
        if (state.method_26214(level, pos) < 0.0F) {
            return false;
        }
        return state.method_26234(level, pos) && class_2248.method_9614(state.method_26218(level, pos));
    }

    /**
     * Placing the state first creates the block entity, which is then given the original and a
     * one-pixel trim on the clicked side; setOriginal also marks the entity as heard.
     */
    public static void lower(class_1937 level, class_2338 pos, class_2680 original, class_2350 side) {
        level.method_8652(pos, Trowel.LOWERED_BLOCK.get().method_9564(), 3);
        if (level.method_8321(pos) instanceof LoweredBlockEntity entity) {
            entity.setOriginal(original);
            entity.setTrim(side, 1);
        }
    }

    /**
     * Nothing happens without a block entity holding an original; on the server, the
     * ShapedWaterNews entry for the position is dropped before the original is placed back.
     */
    public static void restore(class_1937 level, class_2338 pos) {
        class_2680 original = level.method_8321(pos) instanceof LoweredBlockEntity entity ? entity.original() : null;
        if (original == null) {
            return;
        }
        if (level instanceof class_3218 server) {
            ShapedWaterNews.forget(server, pos);
        }
        level.method_8652(pos, original, 3);
    }

    @Nullable
    static class_2680 original(class_1922 level, class_2338 pos) {
        return level.method_8321(pos) instanceof LoweredBlockEntity entity ? entity.original() : null;
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return shapeOf(trimsAt(level, pos, state));
    }

    /**
     * An original that fails method_26225 makes this shape empty; otherwise it matches the trimmed
     * outline.
     */
    @Override
    public class_265 method_9571(class_2680 state, class_1922 level, class_2338 pos) {
        class_2680 original = original(level, pos);
        if (original != null && !original.method_26225()) {
            return class_259.method_1073();
        }
        return shapeOf(trimsAt(level, pos, state));
    }

    @Override
    public boolean method_9526(class_2680 state) {
        return true;
    }

    @Nullable
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new LoweredBlockEntity(pos, state);
    }

    /**
     * Breaking speed follows the original block, falling back to this block's own only when no
     * original is found.
     */
    @Override
    public float method_9594(class_2680 state, class_1657 player, class_1922 level, class_2338 pos) {
        class_2680 original = original(level, pos);
        return original == null ? super.method_9594(state, player, level, pos) : original.method_26165(player, level, pos);
    }

    public class_2498 getSoundType(class_2680 state, class_4538 level, class_2338 pos, @Nullable class_1297 entity) {
        class_2680 original = original(level, pos);
        return original == null ? super.method_9573(state) : original.method_26231();
    }

    /**
     * Drops come from the original state's loot, using the block entity from the loot parameters;
     * without one, nothing drops.
     */
    @Override
    public List<class_1799> method_9560(class_2680 state, class_8567.class_8568 params) {
        class_2586 entity = params.method_51876(class_181.field_1228);
        if (entity instanceof LoweredBlockEntity lowered) {
            return lowered.original().method_26189(params);
        }
        return List.of();
    }

    @Override
    public class_1799 method_9574(class_1922 level, class_2338 pos, class_2680 state) {
        class_2680 original = original(level, pos);
        return original == null ? class_1799.field_8037 : original.method_26204().method_9574(level, pos, original);
    }

    /**
     * Reports the empty fluid for every state, WATERLOGGED or not.
     */
    @Override
    public class_3610 method_9545(class_2680 state) {
        return class_3612.field_15906.method_15785();
    }

    /**
     * Accepts only water, only when dry, and only when some non-bottom face is trimmed.
     */
    @Override
    public boolean method_10310(class_1922 level, class_2338 pos, class_2680 state, class_3611 fluid) {
        return fluid == class_3612.field_15910 && !state.method_11654(WATERLOGGED) && holdsWater(trimsAt(level, pos, state));
    }

    @Override
    public boolean method_10311(class_1936 level, class_2338 pos, class_2680 state, class_3610 fluidState) {
        if (state.method_11654(WATERLOGGED) || fluidState.method_15772() != class_3612.field_15910 || !holdsWater(trimsAt(level, pos, state))) {
            return false;
        }
        // The state change happens only off the client, but true is returned on both sides once
        // the checks pass.
        if (!level.method_8608()) {
            level.method_8652(pos, state.method_11657(WATERLOGGED, true).method_11657(DEPTH, 1), 3);
        }
        return true;
    }

    /**
     * Draining a puddle makes it dry with depth 1, drops the ShapedWaterNews entry on the server,
     * and hands back a water bucket; a dry block gives an empty stack.
     */
    @Override
    public class_1799 method_9700(class_1936 level, class_2338 pos, class_2680 state) {
        if (!state.method_11654(WATERLOGGED)) {
            return class_1799.field_8037;
        }
        level.method_8652(pos, state.method_11657(WATERLOGGED, false).method_11657(DEPTH, 1), 3);
        if (level instanceof class_3218 server) {
            ShapedWaterNews.forget(server, pos);
        }
        return new class_1799(class_1802.field_8705);
    }
}
