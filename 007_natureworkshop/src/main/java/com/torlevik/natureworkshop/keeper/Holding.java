/*
 * Hands holding and releasing an animal to the trait editor's server-side freeze and release. Each
 * server-side entity join asks it to thaw that entity if its freeze is stale.
 */
package com.torlevik.natureworkshop.keeper;

import com.torlevik.natureworkshop.traiteditor.TraitEditorServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "natureworkshop")
public final class Holding {


    private Holding() {}

    public static void hold(ServerPlayer keeper, LivingEntity animal) {
        TraitEditorServer.freeze(keeper, animal);
    }

    public static void release(ServerPlayer keeper) {
        TraitEditorServer.release(keeper);
    }

    @SubscribeEvent
    public static void onJoin(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide()) TraitEditorServer.thawIfStale(event.getEntity());
    }
}
