// Stand-in for NeoForge's ClientPacketDistributor (not served here): hands client-to-server payloads to the sender the host installs (held until one is installed).
package net.neoforged.neoforge.client.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPacketDistributor {
    private static Consumer<CustomPacketPayload> sender;
    private static final List<CustomPacketPayload> waiting = new ArrayList<>();

    private ClientPacketDistributor() {}

    /** The host installs the route to the server side (encode with the payload's StreamCodec, then handle). */
    public static void setSender(Consumer<CustomPacketPayload> route) {
        sender = route;
        List<CustomPacketPayload> held = new ArrayList<>(waiting);
        waiting.clear();
        held.forEach(route);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        send(payload);
        for (CustomPacketPayload p : more) send(p);
    }

    private static void send(CustomPacketPayload payload) {
        if (sender != null) sender.accept(payload);
        else waiting.add(payload);
    }
}
