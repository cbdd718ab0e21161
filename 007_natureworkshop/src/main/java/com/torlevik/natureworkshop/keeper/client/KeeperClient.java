/*
 * Sends keeper payloads from the server to screens or client views according to their "Kind"
 * string, and sends edits back wrapped as ZooPackets.KeeperEdit. Screens send their results
 * through send and report closing through release.
 */
package com.torlevik.natureworkshop.keeper.client;

import com.torlevik.natureworkshop.zoo.ZooPackets;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Client-side dispatch for keeper payloads.
 */
public final class KeeperClient {
    private KeeperClient() {
    }

    public static void opened(CompoundTag data) {
        Minecraft mc = Minecraft.getInstance();
        // A missing Kind reads as the empty string and, like any unknown kind, falls to the empty
        // default and is ignored. Missing numbers and flags default to 0 and false.
        switch (data.getStringOr("Kind", "")) {
            case "fence" -> {
                // Refresh an open fence screen instead of replacing it.
                if (mc.screen instanceof FenceScreen open) {
                    open.read(data);
                } else {
                    mc.setScreen(new FenceScreen(data));
                }
            }
            case "clip" -> mc.setScreen(new WingClipperScreen(
                    data.getIntOr("Entity", 0), data.getBooleanOr("Free", false),
                    data.getIntOr("Y", 0), data.getIntOr("Ground", 0)));
            case "breeding" -> mc.setScreen(new BreedingChartScreen(
                    data.getIntOr("Entity", 0), data.getBooleanOr("Breeds", false),
                    data.getBooleanOr("Lays", false)));
            // Carries the Entity and Ticks fields that Netting builds on the server, where 0 ticks
            // means freed.
            case "netted" -> NetView.netted(data);
            case "enclosures" -> FenceView.enclosures(data);
            default -> {
            }
        }
    }

    /** Tells the server that the keeper screen was closed. */
    public static void release() {
        CompoundTag data = new CompoundTag();
        data.putString("Kind", "release");
        send(data);
    }

    public static void send(CompoundTag data) {
        ClientPacketDistributor.sendToServer(new ZooPackets.KeeperEdit(data));
    }
}
