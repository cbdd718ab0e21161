/*
 * Keeps a crevice that can be placed only by clicking a block's bottom face. It stays while the
 * block above has a sturdy downward face and turns to air when an update from above shows that
 * face is gone. Its shape is a thin slab, its collision shape is empty, and its PerchBlockEntity
 * treats it as a bat spot.
 */
package com.torlevik.natureworkshop.perch;

import net.minecraft.class_1750;
import net.minecraft.class_1922;
import net.minecraft.class_1936;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2350;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3726;
import net.minecraft.class_4538;
import net.minecraft.class_4970;

import org.jetbrains.annotations.Nullable;

/**
 * A thin ledge hanging under the sturdy underside of a block, where bats roost. It can only be
 * placed against the bottom face of a block and breaks when that block no longer holds it.
 */
public class CreviceBlock extends class_2248 implements class_2343 {

    public static final int ROOM = 4;

    /**
     * The slab fills the top two pixels of the block space, y 14 to 16, so it sits flush under its
     * holder.
     */
    private static final class_265 LAYER = class_2248.method_9541(0, 14, 0, 16, 16, 16);

    public CreviceBlock(class_4970.class_2251 props) {
        super(props);
    }

    @Nullable
    @Override
    public class_2680 method_9605(class_1750 ctx) {
        // Returning null refuses placement, both for any clicked face but the bottom one and for a
        // holder without a sturdy underside.
        if (ctx.method_8038() != class_2350.field_11033) return null;
        class_2680 state = this.method_9564();
        return state.method_26184(ctx.method_8045(), ctx.method_8037()) ? state : null;
    }

    @Override
    public boolean method_9558(class_2680 state, class_4538 level, class_2338 pos) {
        class_2338 above = pos.method_10084();
        return level.method_8320(above).method_26206(level, above, class_2350.field_11033);
    }

    @Override
    public class_2680 method_9559(class_2680 state, class_2350 dir, class_2680 neighbor,
                                  class_1936 level, class_2338 pos, class_2338 neighborPos) {
        // Only updates from above re-check survival; updates from other sides go to the default
        // handling.
        return dir == class_2350.field_11036 && !state.method_26184(level, pos)
            ? class_2246.field_10124.method_9564()
            : super.method_9559(state, dir, neighbor, level, pos, neighborPos);
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 ctx) {
        return LAYER;
    }

    // Passable: it's a roost point, not a stand point.
    @Override
    public class_265 method_9549(class_2680 state, class_1922 level, class_2338 pos, class_3726 ctx) {
        return class_259.method_1073();
    }

    @Nullable
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        // The entity's forBats() check sees this block, so a new crevice starts with a bat as its
        // species.
        return new PerchBlockEntity(pos, state);
    }
}
