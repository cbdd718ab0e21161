/*
 * Per-entity after-tick hook: listeners are kept in the order they were added, and ticked passes
 * the entity to each one in turn.
 */
package com.torlevik.natureworkshop.platform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.class_1297;

/**
 * Minimal per-entity tick hook. Listeners fire once per entity after its tick.
 */
public final class EntityTicks {
    private EntityTicks() {}

    /**
     * Because this is a copy-on-write list, a listener that is added while ticked is running is
     * only called from the next call onward.
     */
    private static final List<Consumer<class_1297>> AFTER = new CopyOnWriteArrayList<>();

    public static void afterTick(Consumer<class_1297> listener) {
        AFTER.add(listener);
    }

    public static void ticked(class_1297 entity) {
        for (Consumer<class_1297> listener : AFTER) listener.accept(entity);
    }
}
