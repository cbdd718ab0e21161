package com.torlevik.natureworkshop.platform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

import net.minecraft.class_1297;
import net.minecraft.class_3218;

/**
 * Cancellable entity-join hook. Every rule has to approve for the spawn to
 * go through; rules default to allow when nothing cancels.
 */
public final class EntityJoins {
    private EntityJoins() {}

    /**
     * Copy-on-write, so a rule may be added while allowed() is iterating; each add copies the
     * whole list.
     */
    private static final List<BiPredicate<class_1297, class_3218>> ALLOW = new CopyOnWriteArrayList<>();

    public static void allow(BiPredicate<class_1297, class_3218> rule) {
        ALLOW.add(rule);
    }

    public static boolean allowed(class_1297 entity, class_3218 level) {
        for (BiPredicate<class_1297, class_3218> rule : ALLOW) {
            // The first rule to refuse ends the loop and later rules never run; with no rules
            // every spawn is allowed.
            if (!rule.test(entity, level)) return false;
        }
        return true;
    }
}
