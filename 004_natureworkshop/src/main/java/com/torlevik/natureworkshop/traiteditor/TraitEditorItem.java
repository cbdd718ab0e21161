/*
 * On the server, an editor item used on a non-player mob checks the player's permission, freezes
 * the mob and sends its saved NBT to that player so the editor screen opens. On the client it only
 * reports the result.
 */
package com.torlevik.natureworkshop.traiteditor;

import com.torlevik.natureworkshop.net.NWNetwork;
import com.torlevik.terrariums.Notices;
import com.torlevik.terrariums.platform.PacketDistributor;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/** Inspect a mob: freezes it and sends its saved NBT to the player's editor screen. */
public class TraitEditorItem extends class_1792 {
	public TraitEditorItem(class_1792.class_1793 properties) {
		super(properties);
	}

	@Override
	public class_1269 method_7847(class_1799 stack, class_1657 player, class_1309 target, class_1268 hand) {
		// Players are never edited; returning here lets other handlers deal with the click.
		if (target instanceof class_1657) {
			return class_1269.field_5811;
		}
		if (player instanceof class_3222 server) {
			if (!TraitEditorServer.allowed(server)) {
				Notices.tell(server, class_2561.method_43471("message.natureworkshop.trait_editor.creative_only"), true);
				return class_1269.field_5814;
			}
			// Freezing comes before the NBT is taken, so the snapshot matches the state the mob is
			// held in.
			TraitEditorServer.freeze(server, target);
			class_2487 nbt = target.method_5647(new class_2487());
			NWNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> server),
					new TraitEditorPackets.Open(target.method_5628(), nbt));
		}
		// The result depends on whether the level is client side, so both sides end the use the
		// same way.
		return class_1269.method_29236(player.method_37908().field_9236);
	}
}
