package com.torlevik.terrariums.platform;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * A trimmed-down stand-in for Forge's network event, exposing only what Terrariums'
 * packet handlers use.
 */
public final class NetworkEvent {
    private NetworkEvent() {
    }

    public static final class Context {
        private final NetworkDirection direction;
        /**
         * Null for messages received on the client; only a server-side receipt supplies a player.
         */
        @Nullable
        private final class_3222 sender;

        Context(NetworkDirection direction, @Nullable class_3222 sender) {
            this.direction = direction;
            this.sender = sender;
        }

        @Nullable
        public class_3222 getSender() {
            return this.sender;
        }

        public NetworkDirection getDirection() {
            return this.direction;
        }

        /**
         * Runs the handler on this packet. SimpleChannel already hands the message to the
         * consumer on the game thread, so there is nothing to enqueue here.
         */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            // Runs synchronously, so the returned future is already complete and any exception
            // from work reaches the caller directly.
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        /**
         * Has no effect here.
         */
        public void setPacketHandled(boolean handled) {
        }
    }
}
