package com.torlevik.natureworkshop.traiteditor;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;

/** Server-side wiring: item use on mobs, thawing frozen entities when they load, and releasing them on disconnect. */
public final class TraitEditorEvents {
	private TraitEditorEvents() {}

	public static void register() {
		// Thaw a mob frozen by the editor when it is loaded into a level.
		ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> TraitEditorServer.thaw(entity));

		// Release the player's frozen mob when they disconnect.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
				TraitEditorServer.playerLeft(handler.field_14140));

		// Any use of an entity is routed here. Only a held TraitEditorItem on a non-player
		// class_1309 changes the result from field_5811.
		UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> onInteract(player, hand, entity));
	}

	private static class_1269 onInteract(class_1657 player, class_1268 hand, class_1297 clicked) {
		class_1799 held = player.method_5998(hand);
		if (!(held.method_7909() instanceof TraitEditorItem item)) {
			return class_1269.field_5811;
		}
		if (clicked instanceof class_1309 target && !(target instanceof class_1657)) {
			// Calls the item directly, which repeats the player check itself.
			return item.method_7847(held, player, target, hand);
		}
		return class_1269.field_5811;
	}
}
