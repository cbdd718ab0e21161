/*
 * Runs the trait editor's look guard at the end of each client tick.
 */
package com.torlevik.natureworkshop.traiteditor.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public final class TraitEditorClientTicks {
    private TraitEditorClientTicks() {}

    public static void register() {
        // Call once; a second registration would count the guard down twice per tick.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> onTick());
    }

    private static void onTick() {
        TraitEditorClient.tick();
    }
}
