package com.torlevik.natureworkshop.keeper;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1675;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1839;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2392;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3966;

/**
 * A net gun. Hold to draw, release to fire a net along the line of sight; the first living
 * non-player mob in reach is netted. Each shot costs one string outside creative mode.
 */
public class NetGunItem extends class_1792 {
    /** How far the net reaches, in blocks. */
    private static final double RANGE = 20.0;

    /** Held for at least this many ticks counts as a shot; quicker than that is just a tap. */
    public static final int DRAW = 8;

    public NetGunItem(class_1792.class_1793 properties) {
        super(properties);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        class_1799 gun = player.method_5998(hand);
        // No string, no shot; and the click says so instead of staying silent.
        if (!player.method_31549().field_7477
                && player.method_31548().method_7395(new class_1799(class_1802.field_8276)) < 0) {
            // The refusal sound is played from one side only, but the click fails on both.
            if (!level.field_9236) {
                level.method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                        class_3417.field_14701, class_3419.field_15248, 0.6F, 1.4F);
            }
            return class_1271.method_22431(gun);
        }
        player.method_6019(hand);
        return class_1271.method_22428(gun);
    }

    @Override
    public class_1839 method_7853(class_1799 stack) {
        return class_1839.field_8953;
    }

    @Override
    public int method_7881(class_1799 stack) {
        // This must match the 72000 in method_7840, where ticks held = 72000 - timeLeft. A
        // timeLeft of 71990 means 10 ticks, which is past DRAW.
        return 72000;
    }

    @Override
    public void method_7840(class_1799 gun, class_1937 level, class_1309 user, int timeLeft) {
        if (!(user instanceof class_1657 player)) return;
        if (72000 - timeLeft < DRAW) return; // a tap, not a shot

        // Only the server level fires, so the string and the cooldown are spent once, not once per
        // side.
        if (level instanceof class_3218) {
            fire(gun, level, player);
        }
    }

    /** Fire the net to the aimed-at point (or onto the mob the aim line finds), spending a string. */
    private void fire(class_1799 gun, class_1937 level, class_1657 player) {
        class_3218 server = (class_3218) level;

        boolean infinite = player.method_31549().field_7477;
        int slot = infinite ? -1
                : player.method_31548().method_7395(new class_1799(class_1802.field_8276));
        // string ran out while holding
        if (!infinite && slot < 0) return;

        // The aim line: a ray from the eye that the net flies down.
        class_243 eye = player.method_33571();
        class_243 look = player.method_5828(1.0F);
        class_243 end = eye.method_1019(look.method_1021(RANGE));

        // ...until it meets a wall, which it can't pass.
        class_239 wall = level.method_17742(new class_3959(eye, end,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));
        // A miss keeps the full 20-block end point.
        if (wall.method_17783() != class_239.class_240.field_1333) end = wall.method_17784();

        // A mob standing in that stretch is what it lands on; otherwise it just reaches the point.
        class_238 box = player.method_5829()
                .method_18804(look.method_1021(RANGE)).method_1014(1.0);
        // The box sweeps the whole 20-block reach, grown by one block. The last argument limits
        // the search to the eye-to-end stretch, so a mob behind the wall is not caught.
        class_3966 mob = class_1675.method_18075(player, eye, end, box,
                e -> e instanceof class_1309 && !(e instanceof class_1657)
                        && e.method_5805() && e.method_5863(), eye.method_1025(end));
        class_243 landing = mob != null ? mob.method_17784() : end;

        // The line itself: item particles from the eye to the landing spot.
        class_2392 thread = new class_2392(class_2398.field_11218, new class_1799(class_1802.field_8786));
        double dist = eye.method_1022(landing);
        // Particles start one block from the eye and sit 0.6 apart, 0.15 below the line. A
        // 10-block shot draws 15 of them, at 1.0 to 9.4.
        for (double d = 1.0; d < dist; d += 0.6) {
            class_243 p = eye.method_1019(look.method_1021(d));
            server.method_14199(thread, p.field_1352, p.field_1351 - 0.15, p.field_1350, 1, 0.05, 0.05, 0.05, 0.0);
        }

        // The shot goes out whether or not it found anything to catch.
        level.method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                class_3417.field_15187, class_3419.field_15248, 0.8F, 0.7F);

        if (mob != null) {
            class_1297 hit = mob.method_17782();
            Netting.net((class_1309) hit);
            level.method_43128(null, hit.method_23317(), hit.method_23318(), hit.method_23321(),
                    class_3417.field_15226, class_3419.field_15248, 1.0F, 0.8F);
            server.method_14199(thread, hit.method_23317(), hit.method_23318() + hit.method_17682() * 0.6,
                    hit.method_23321(), 16, hit.method_17681() * 0.4, hit.method_17682() * 0.3,
                    hit.method_17681() * 0.4, 0.02);
        }

        if (!infinite) {
            player.method_31548().method_5434(slot, 1);
        }
        // A 20-tick cooldown follows every shot, hit or miss.
        player.method_7357().method_7906(this, 20);
    }
}
