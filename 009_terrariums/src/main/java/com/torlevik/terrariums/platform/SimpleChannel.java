/*
 * Routes typed messages over one Fabric networking id. MessageBuilder collects an index,
 * direction, encoder, decoder and handler, and add stores the result under both its class and its
 * index. Sending looks the message up by class and writes its index as one byte, then its payload.
 * Receiving reads that byte back, checks the direction, decodes and runs the handler through an
 * executor. Server receivers are registered during add. Client receivers wait for
 * registerClientReceivers, which covers only channels that exist when it is called.
 */
package com.torlevik.terrariums.platform;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * A {@code SimpleImpl} channel, rebuilt on Fabric networking.
 *
 * <p>Messages are declared the same way they were with Forge, and routed by a one-byte
 * index written ahead of their payload.
 */
public final class SimpleChannel {
    /**
     * Every constructed channel is kept here so registerClientReceivers can register all of them
     * in one pass.
     */
    private static final List<SimpleChannel> CHANNELS = new ArrayList<>();

    final class_2960 id;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    final Map<Integer, Message<?>> byIndex = new HashMap<>();

    /**
     * Set on the first PLAY_TO_SERVER message and never cleared, so the server receiver is
     * registered at most once per channel.
     */
    private boolean serverReceiver;

    SimpleChannel(class_2960 id) {
        this.id = id;
        CHANNELS.add(this);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, index, direction);
    }

    private <M> void add(Message<M> message) {
        this.byType.put(message.type(), message);
        this.byIndex.put(message.index(), message);

        // One global server receiver per channel id serves every server-bound message;
        // client-bound messages register nothing on this path.
        if (message.direction() == NetworkDirection.PLAY_TO_SERVER && !this.serverReceiver) {
            this.serverReceiver = true;

            ServerPlayNetworking.registerGlobalReceiver(this.id, (server, player, handler, buf, responseSender) -> {
                // The leading byte is read unsigned, so indices from 0 to 255 round-trip. An
                // unknown index, or a client-bound message arriving here, is dropped without any
                // error.
                Message<?> received = this.byIndex.get((int) buf.readUnsignedByte());
                if (received != null && received.direction() == NetworkDirection.PLAY_TO_SERVER) {
                    received.handle(buf, player, server);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    class_2540 encode(Object message) {
        // The lookup uses the exact runtime class, so an instance of a subclass of a registered
        // type counts as unregistered and throws.
        Message<Object> registered = (Message<Object>) byType.get(message.getClass());
        if (registered == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass());
        }

        class_2540 buf = new class_2540(Unpooled.buffer());
        // The index byte must come first, because both receivers consume it with readUnsignedByte
        // before the decoder sees the buffer.
        buf.writeByte(registered.index());
        registered.encoder().accept(message, buf);
        return buf;
    }

    public void sendToServer(Object message) {
        ClientSide.send(this.id, encode(message));
    }

    public void send(PacketDistributor.PacketTarget target, Object message) {
        // Encoding is handed to the target as a supplier rather than done before the call.
        target.send(this.id, () -> encode(message));
    }

    public static void registerClientReceivers() {
        for (SimpleChannel channel : CHANNELS) {
            ClientSide.receive(channel);
        }
    }

    record Message<M>(int index,
                      Class<M> type,
                      NetworkDirection direction,
                      BiConsumer<M, class_2540> encoder,
                      Function<class_2540, M> decoder,
                      BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {

        /**
         * Decoding runs at once in the calling thread, while the buffer is in hand. Only the
         * consumer is passed to gameThread, with a Context fixed to this message's direction and
         * sender.
         */
        void handle(class_2540 buf, class_3222 sender, Executor gameThread) {
            M message = this.decoder.apply(buf);
            NetworkEvent.Context context = new NetworkEvent.Context(this.direction, sender);
            gameThread.execute(() -> this.consumer.accept(message, () -> context));
        }
    }

    public static final class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int index;
        private final NetworkDirection direction;

        private BiConsumer<M, class_2540> encoder;
        private Function<class_2540, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int index, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, class_2540> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<class_2540, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        /**
         * No part is checked for null before storing. A second add with the same class or the same
         * index replaces the earlier entry in that map.
         */
        public void add() {
            this.channel.add(new Message<>(this.index, this.type, this.direction, this.encoder, this.decoder, this.consumer));
        }
    }

    /**
     * Client-only networking calls.
     */
    private static final class ClientSide {
        static void send(class_2960 id, class_2540 buf) {
            ClientPlayNetworking.send(id, buf);
        }

        static void receive(SimpleChannel channel) {
            ClientPlayNetworking.registerGlobalReceiver(channel.id, (client, handler, buf, responseSender) -> {
                Message<?> received = channel.byIndex.get((int) buf.readUnsignedByte());
                if (received != null && received.direction() == NetworkDirection.PLAY_TO_CLIENT) {
                    // Client-bound messages get a null sender, so getSender on their Context
                    // returns null.
                    received.handle(buf, null, client);
                }
            });
        }
    }
}
