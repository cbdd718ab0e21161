/*
 * Lets a player use the clipboard on a living entity. If Keepers.animal accepts the target, the
 * server side holds it and opens its breeding chart; any other target returns field_5811 with
 * nothing done.
 */
package com.torlevik.natureworkshop.keeper;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

/**
 * The vet's clipboard. Right-click an animal to hold it and open its breeding chart.
 */
public class VetClipboardItem extends class_1792 {
    public VetClipboardItem(class_1792.class_1793 properties) {
        super(properties);
    }

    @Override
    public class_1269 method_7847(class_1799 stack, class_1657 player, class_1309 target,
                                  class_1268 hand) {
        if (!Keepers.animal(target)) return class_1269.field_5811;
        // Only the server-side player is acted on. The client skips both calls and returns what
        // method_29236 gives for its field_9236 flag.
        if (player instanceof class_3222 sp) {
            Holding.hold(sp, target);
            Breeding.openChart(sp, target);
        }
        return class_1269.method_29236(player.method_37908().field_9236);
    }
}
