/*
 * Keeps a branch's state and shape. FACING points at the block that holds it, and six boolean arm
 * properties mark the sides where another branch sits. Placement and every neighbour update
 * recompute the arms, and the branch turns to air once its holder is air. After a server-side
 * placement, its PerchBlockEntity copies a parent or neighbouring branch's entity, or else takes
 * its look from the holder.
 */
package com.torlevik.natureworkshop.perch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1309;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2350;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2746;
import net.minecraft.class_2753;
import net.minecraft.class_3726;
import net.minecraft.class_4538;
import net.minecraft.class_4970;

import org.jetbrains.annotations.Nullable;

/**
 * A thin branch held by the block it faces (the block it was placed against). Other branches
 * beside it attach as arms, so a chain of branches reads as a branching tree. It breaks if the
 * block it faces turns to air.
 *
 * Each branch carries a {@link PerchBlockEntity} with the mimicked trunk and leaves: copied
 * from the branch it hangs off or from a neighbouring branch, otherwise read from the trunk.
 */
public class BranchBlock extends class_2248 implements class_2343 {

    public static final class_2753 FACING = class_2741.field_12525;
    public static final class_2746 NORTH = class_2741.field_12489;
    public static final class_2746 EAST = class_2741.field_12487;
    public static final class_2746 SOUTH = class_2741.field_12540;
    public static final class_2746 WEST = class_2741.field_12527;
    public static final class_2746 UP = class_2741.field_12519;
    public static final class_2746 DOWN = class_2741.field_12546;

    /**
     * Holds the arm property for each direction, indexed by method_10146, so arm(d) is a single
     * array lookup; the static block fills all six slots.
     */
    private static final class_2746[] ARMS = new class_2746[6];

    static {
        ARMS[class_2350.field_11043.method_10146()] = NORTH;
        ARMS[class_2350.field_11034.method_10146()] = EAST;
        ARMS[class_2350.field_11035.method_10146()] = SOUTH;
        ARMS[class_2350.field_11039.method_10146()] = WEST;
        ARMS[class_2350.field_11036.method_10146()] = UP;
        ARMS[class_2350.field_11033.method_10146()] = DOWN;
    }

    public static final double SEAT = 10.0 / 16.0;
    public static final double KNOT = 2.0;
    public static final double ARM = 2.0;

    /**
     * Stores one shape per state, built by shapeOf on first request; the concurrent map lets
     * lookups from several threads fill it.
     */
    private static final Map<class_2680, class_265> SHAPES = new ConcurrentHashMap<>();

    public BranchBlock(class_4970.class_2251 props) {
        super(props);
        // The default state is held from below, with FACING down and no arms.
        class_2680 s = this.field_10647.method_11664().method_11657(FACING, class_2350.field_11033);
        for (class_2746 arm : ARMS) s = s.method_11657(arm, false);
        this.method_9590(s);
    }

    public static class_2746 arm(class_2350 d) {
        return ARMS[d.method_10146()];
    }

    /** Does this branch reach out on the given side, toward its holder or an arm? */
    public static boolean reaches(class_2680 state, class_2350 side) {
        // The FACING side counts here because joined and method_9559 keep its arm flag false.
        return state.method_11654(FACING) == side || state.method_11654(arm(side));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(FACING, NORTH, EAST, SOUTH, WEST, UP, DOWN);
    }

    @Override
    public class_2680 method_9605(class_1750 ctx) {
        // FACING is the opposite of the clicked face, so it points back at the clicked block:
        // clicking a block's top face gives a branch above it that faces down.
        class_2680 s = this.method_9564()
            .method_11657(FACING, ctx.method_8038().method_10153());
        return joined(s, ctx.method_8045(), ctx.method_8037());
    }

    /**
     * Each arm is set only where the neighbour is a BranchBlock and that side is not FACING, so
     * the holder never doubles as an arm.
     */
    private static class_2680 joined(class_2680 s, class_1922 level, class_2338 pos) {
        for (class_2350 d : class_2350.values()) {
            s = s.method_11657(arm(d),
                d != s.method_11654(FACING)
                    && level.method_8320(pos.method_10093(d)).method_26204() instanceof BranchBlock);
        }
        return s;
    }

    @Override
    public boolean method_9558(class_2680 state, class_4538 level, class_2338 pos) {
        // Any non-air block on the FACING side holds the branch; it does not need a sturdy face.
        return !level.method_8320(pos.method_10093(state.method_11654(FACING))).method_26215();
    }

    @Override
    public class_2680 method_9559(class_2680 state, class_2350 dir, class_2680 neighborState,
                                  class_1936 level, class_2338 pos, class_2338 neighborPos) {
        // A change on the holder's side that leaves it air turns the branch into air.
        if (dir == state.method_11654(FACING) && !state.method_26184(level, pos))
            return class_2246.field_10124.method_9564();
        // Other sides refresh their arm flag from the new neighbour; a holder change that still
        // holds leaves the state as it is.
        return dir == state.method_11654(FACING) ? state : state.method_11657(arm(dir),
            neighborState.method_26204() instanceof BranchBlock);
    }

    @Override
    public void method_9567(class_1937 level, class_2338 pos, class_2680 state,
                            @Nullable class_1309 placer, class_1799 stack) {
        super.method_9567(level, pos, state, placer, stack);
        // Only the server fills in the look, and only when the block entity is a PerchBlockEntity.
        if (level.field_9236 || !(level.method_8321(pos) instanceof PerchBlockEntity mine)) return;
        // Copy the branch this one hangs off, if it is a branch.
        class_2338 trunkPos = pos.method_10093(state.method_11654(FACING));
        class_2680 trunk = level.method_8320(trunkPos);
        // Both the entity and the block must belong to a branch, so another kind of perch on the
        // holder side is not copied.
        if (level.method_8321(trunkPos) instanceof PerchBlockEntity parent
                && trunk.method_26204() instanceof BranchBlock) {
            mine.copyFrom(parent);
            return;
        }
        // Otherwise copy any neighbouring branch, or else mimic the trunk itself.
        for (class_2350 d : class_2350.values())
            if (level.method_8321(pos.method_10093(d)) instanceof PerchBlockEntity near
                    && level.method_8320(pos.method_10093(d)).method_26204() instanceof BranchBlock) {
                // The first match in class_2350.values() order wins; the holder side is checked
                // again, but it already failed above.
                mine.copyFrom(near);
                return;
            }
        // With no branch nearby, the holder's default state becomes the bark only if
        // Perches.goodBark accepts it; otherwise the entity keeps its default bark and no leaves.
        if (Perches.goodBark(trunk)) {
            mine.setBark(trunk.method_26204().method_9564());
            mine.setLeaves(Perches.leavesFor(trunk));
        }
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 ctx) {
        return SHAPES.computeIfAbsent(state, BranchBlock::shapeOf);
    }

    private static class_265 shapeOf(class_2680 state) {
        double lo = 6, hi = 10;
        class_265 shape = class_2248.method_9541(lo, lo, lo, hi, hi, hi);
        for (class_2350 d : class_2350.values()) {
            // The holder side is included, so every branch shows a stub toward what holds it.
            if (reaches(state, d)) shape = class_259.method_1084(shape, armBox(d, lo, hi, 0));
        }
        return shape;
    }

    /**
     * The box for one arm, in its orientation: from the 6..10 core out to the block face,
     * pulled back from that face by {@code spurTrim}.
     */
    static class_265 armBox(class_2350 d, double lo, double hi, double spurTrim) {
        // Coordinates are in pixels. With spurTrim 0, a north arm spans z 0 to 6 and a south arm z
        // 10 to 16; with spurTrim 2 they end at z 2 and z 14. The default case covers UP.
        return switch (d) {
            case field_11043 -> class_2248.method_9541(lo, lo, spurTrim, hi, hi, 6);
            case field_11035 -> class_2248.method_9541(lo, lo, 10, hi, hi, 16 - spurTrim);
            case field_11039 -> class_2248.method_9541(spurTrim, lo, lo, 6, hi, hi);
            case field_11034 -> class_2248.method_9541(10, lo, lo, 16 - spurTrim, hi, hi);
            case field_11033 -> class_2248.method_9541(lo, spurTrim, lo, hi, 6, hi);
            default -> class_2248.method_9541(lo, 10, lo, hi, 16 - spurTrim, hi);
        };
    }

    @Nullable
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new PerchBlockEntity(pos, state);
    }
}
