/*
 * Declares three editor messages on the shared channel: Open goes from server to client, and Apply
 * and Close go from client to server. Each message type pairs an encoder and a decoder that must
 * read the same fields in the same order. Every handler queues its work on the main thread and
 * then marks the packet as handled. Server handlers act only when the sending player is known.
 */
package com.torlevik.natureworkshop.traiteditor;

import com.torlevik.natureworkshop.net.NWNetwork;
import com.torlevik.natureworkshop.traiteditor.client.TraitEditorClient;
import com.torlevik.terrariums.platform.NetworkDirection;
import com.torlevik.terrariums.platform.NetworkEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_3222;

/** Editor packets. */
public final class TraitEditorPackets {
	private TraitEditorPackets() {}

	/** Register messages. Returns the next free message id. */
	public static int register(int next) {
		// Ids are handed out in the fixed order Open, Apply, Close, and both sides must register
		// in that order to agree. Starting at next = 5 gives 5, 6 and 7 and returns 8.
		int id = next;
		NWNetwork.CHANNEL.messageBuilder(Open.class, id++, NetworkDirection.PLAY_TO_CLIENT)
				.encoder(Open::encode).decoder(Open::decode).consumerMainThread(Open::handle).add();
		NWNetwork.CHANNEL.messageBuilder(Apply.class, id++, NetworkDirection.PLAY_TO_SERVER)
				.encoder(Apply::encode).decoder(Apply::decode).consumerMainThread(Apply::handle).add();
		NWNetwork.CHANNEL.messageBuilder(Close.class, id++, NetworkDirection.PLAY_TO_SERVER)
				.encoder(Close::encode).decoder(Close::decode).consumerMainThread(Close::handle).add();
		return id;
	}

	/** A server to client request to open the editor UI for a specific mob. */
	public record Open(int entityId, class_2487 nbt) {
		public static void encode(Open m, class_2540 buf) {
			buf.method_10804(m.entityId);
			buf.method_10794(m.nbt);
		}

		public static Open decode(class_2540 buf) {
			return new Open(buf.method_10816(), buf.method_10798());
		}

		public static void handle(Open msg, Supplier<NetworkEvent.Context> ctx) {
			ctx.get().enqueueWork(() -> {
				// Skips opening the screen when not running on a client, where TraitEditorClient
				// has nothing to show.
				if (FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT) {
					TraitEditorClient.open(msg.entityId, msg.nbt);
				}
			});
			ctx.get().setPacketHandled(true);
		}
	}

	/** One edit: a data entry id, its kind and its new value. */
	public record Change(int dataId, int kind, double number, String key, String value) {
		/**
		 * Kind codes for a Change; other kind values are interpreted by TraitEditorServer.apply.
		 */
		public static final int SAVED = 6;
		public static final int IDENTITY = 7;

		/**
		 * Convenience form for changes that carry no text value; it stores an empty string because
		 * the encoder always writes value.
		 */
		public Change(int dataId, int kind, double number, String key) {
			this(dataId, kind, number, key, "");
		}
	}

	/** Edits for a mob, sent to the server to apply. */
	public record Apply(int entityId, List<Change> changes) {
		public static void encode(Apply m, class_2540 buf) {
			buf.method_10804(m.entityId);
			// The count goes first so that decode knows how many five-field records follow.
			buf.method_10804(m.changes.size());
			for (Change change : m.changes) {
				buf.method_10804(change.dataId);
				buf.method_10804(change.kind);
				buf.writeDouble(change.number);
				buf.method_10814(change.key);
				buf.method_10814(change.value);
			}
		}

		public static Apply decode(class_2540 buf) {
			int id = buf.method_10816();
			// At most 256 changes are read. If a sender declares more, the extra records are left
			// unread and dropped.
			int count = Math.min(buf.method_10816(), 256);
			List<Change> changes = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				// Arguments are evaluated left to right, matching the write order; each string is
				// limited to 1024 characters.
				changes.add(new Change(buf.method_10816(), buf.method_10816(), buf.readDouble(),
						buf.method_10800(1024), buf.method_10800(1024)));
			}
			return new Apply(id, changes);
		}

		public static void handle(Apply msg, Supplier<NetworkEvent.Context> ctx) {
			ctx.get().enqueueWork(() -> {
				class_3222 player = ctx.get().getSender();
				if (player != null) TraitEditorServer.apply(player, msg);
			});
			ctx.get().setPacketHandled(true);
		}
	}

	/** The editor says it is closing, so thaw the mob. */
	public record Close(int entityId) {
		public static void encode(Close m, class_2540 buf) {
			buf.method_10804(m.entityId);
		}

		public static Close decode(class_2540 buf) {
			return new Close(buf.method_10816());
		}

		public static void handle(Close msg, Supplier<NetworkEvent.Context> ctx) {
			ctx.get().enqueueWork(() -> {
				class_3222 player = ctx.get().getSender();
				// Looks up the id in the level obtained from the sender, so the mob is found only
				// there.
				if (player != null) TraitEditorServer.thaw(player.method_51469(), msg.entityId);
			});
			ctx.get().setPacketHandled(true);
		}
	}
}
