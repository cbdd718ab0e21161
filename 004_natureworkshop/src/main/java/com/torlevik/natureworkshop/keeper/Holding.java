package com.torlevik.natureworkshop.keeper;

import com.torlevik.natureworkshop.traiteditor.TraitEditorServer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.class_1309;
import net.minecraft.class_3222;

/**
 * Holding an animal for the trait editor: the keeper freezes it and later
 * releases it again.
 */
public final class Holding {
    private Holding() {}

    /**
     * Holding only routes keeper calls; the freezing itself lives in TraitEditorServer.
     */
    public static void register() {
        // an animal that loads while still frozen from an earlier hold is
        // thawed if that hold is stale
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) ->
                TraitEditorServer.thawIfStale(entity));
    }

    /** Freeze the animal for this keeper. */
    public static void hold(class_3222 keeper, class_1309 animal) {
        TraitEditorServer.freeze(keeper, animal);
    }

    /** Let go of whatever this keeper is holding. */
    public static void release(class_3222 keeper) {
        // This is also reached from the "release" kind in Keepers.edit.
        TraitEditorServer.release(keeper);
    }

}
