package com.torlevik.natureworkshop.keeper.client;

import com.torlevik.natureworkshop.zoo.ZooPackets;
import com.torlevik.terrariums.platform.ClientPacketDistributor;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;

/** The client's side of the keeper handshake. */
public final class KeeperClient {

	private KeeperClient() { }

	/** The server asked for an editor; {@code Kind} picks which one. */
	public static void opened(CompoundTag data) {
		Minecraft mc = Minecraft.getInstance();
		// A missing Kind reads as an empty string and lands in the default branch.
		switch (data.getStringOr("Kind", "")) {
			case "netted" -> NetView.netted(data);
			case "fence" -> {
				// If the fence editor is already open, refresh it in place instead of reopening.
				if (mc.gui.screen() instanceof FenceScreen open) {
					open.read(data);
				} else {
					mc.gui.setScreen(new FenceScreen(data));
				}
			}
			case "enclosures" -> FenceView.enclosures(data);
			// Absent fields fall back to 0 or false rather than failing.
			case "clip" -> mc.gui.setScreen(new WingClipperScreen(
					data.getIntOr("Entity", 0), data.getBooleanOr("Free", false),
					data.getIntOr("Y", 0), data.getIntOr("Ground", 0)));
			case "breeding" -> mc.gui.setScreen(new BreedingChartScreen(
					data.getIntOr("Entity", 0), data.getBooleanOr("Breeds", false),
					data.getBooleanOr("Lays", false)));
			default -> { } // A kind this client does not know is ignored, not crashed on.
		}
	}

	/**
	 * A release message carries only its Kind.
	 */
	public static void release() {
		CompoundTag data = new CompoundTag();
		data.putString("Kind", "release");
		send(data);
	}

	/**
	 * Every keeper edit goes to the server in the same KeeperEdit packet, told apart by its Kind.
	 */
	public static void send(CompoundTag data) {
		ClientPacketDistributor.sendToServer(new ZooPackets.KeeperEdit(data));
	}
}
