/*
 * Forwards every post-phase client tick to TraitEditorClient.tick, which acts only while its guard
 * count is above zero, a player exists and no screen is open, undoing sudden view jumps.
 */
package com.torlevik.natureworkshop.traiteditor.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Runs {@link TraitEditorClient#tick()} after every client tick.
 */
@EventBusSubscriber(modid = "natureworkshop", value = Dist.CLIENT)
public final class TraitEditorClientTicks {
    private TraitEditorClientTicks() {
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        TraitEditorClient.tick();
    }
}
