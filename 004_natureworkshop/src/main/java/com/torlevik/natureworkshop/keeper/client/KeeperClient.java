/*
 * Routes data received on the client by its "Kind" string: fence data opens or refreshes the fence
 * screen, clip and breeding data open their screens, and netted and enclosures data go to their
 * views. Edits go to the server wrapped in KeeperEdit packets.
 */
package com.torlevik.natureworkshop.keeper.client;

import com.torlevik.natureworkshop.net.NWNetwork;
import com.torlevik.natureworkshop.zoo.ZooPackets;

import net.minecraft.class_2487;
import net.minecraft.class_310;

public final class KeeperClient {
	private KeeperClient() {}

	public static void opened(class_2487 data) {
		class_310 mc = class_310.method_1551();
		switch (data.method_10558("Kind")) {
			case "fence" -> {
				// update the open fence screen instead of replacing it
				if (mc.field_1755 instanceof FenceScreen open) open.read(data);
				else mc.method_1507(new FenceScreen(data));
			}
			case "netted" -> NetView.netted(data);
			// Reads the Entity, Free, Y and Ground fields from the same data.
			case "clip" -> mc.method_1507(new WingClipperScreen(data.method_10550("Entity"), data.method_10577("Free"),
					data.method_10550("Y"), data.method_10550("Ground")));
			case "breeding" -> mc.method_1507(new BreedingChartScreen(data.method_10550("Entity"),
					data.method_10577("Breeds"), data.method_10577("Lays")));
			// Replaces every enclosure shown by FenceView with the received list.
			case "enclosures" -> FenceView.enclosures(data);
			// Unrecognised kinds are ignored.
			default -> {
			}
		}
	}

	/**
	 * The message carries only a Kind of "release".
	 */
	public static void release() {
        class_2487 data = new class_2487();
        data.method_10582("Kind", "release");
        send(data);
    }

	public static void send(class_2487 data) {
        NWNetwork.CHANNEL.sendToServer(new ZooPackets.KeeperEdit(data));
    }
}
