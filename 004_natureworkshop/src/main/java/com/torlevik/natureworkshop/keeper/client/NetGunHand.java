package com.torlevik.natureworkshop.keeper.client;

import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_746;
import net.minecraft.class_7833;

public final class NetGunHand {
	private NetGunHand() {}

    /**
        The Net Gun's first-person grip while this stack is being used: the arm eases into place
        over 8 ticks, then shakes slightly. Returns false when the stack is not in use.
     */
    public static boolean transform(class_4587 pose, class_746 player, class_1306 arm, class_1799 stack, float partialTick, float equipProgress) {
        // Identity comparison: the stack in use must be this same instance, not an equal copy.
        if (!player.method_6115() || player.method_6030() != stack || player.method_6014() <= 0) return false;
        // The sign mirrors every sideways offset and rotation for the opposite arm.
        int side = arm == class_1306.field_6183 ? 1 : -1;
        float used = player.method_6048() + partialTick;
        // f reaches 1 at 8 ticks. e is the smoothstep 3f² − 2f³, so f = 0.25 gives e ≈ 0.156.
        float f = Math.min(1.0f, used / 8.0f);
        float e = f * f * (3.0f - 2.0f * f);
        // base position of the held arm, lowered by the equip progress
        pose.method_46416(side * 0.56f, -0.52f + equipProgress * -0.6f, -0.72f);
        // ease toward the centre and tilt as the draw progresses
        pose.method_46416(-side * 0.26f * e, 0.11f * e, 0.18f * e);
        pose.method_22907(class_7833.field_40716.rotationDegrees(side * 7f * e));
        if (f >= 1.0f) {
            float held = used - 8f;
            // The shake fades in over about 6.7 ticks (1 / 0.15) after easing ends, to at most
            // 0.005.
            float snap = Math.min(1.0f, held * 0.15f);
            pose.method_46416(0.0f, class_3532.method_15374(held * 1.3f) * 0.005f * snap, 0.0f);
        }
        return true;
    }
}
