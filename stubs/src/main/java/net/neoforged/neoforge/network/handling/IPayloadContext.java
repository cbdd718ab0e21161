// Stand-in for NeoForge's IPayloadContext, written for this build: the receiving side of one payload (its player, a reply channel, main-thread work).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The client's own player on the client side; the sending player on the server side. */
    Player player();

    /** Sends a payload back to the other side. */
    void reply(CustomPacketPayload payload);

    /** The stand-in runs handlers on the game thread already, so queued work runs at once. */
    default CompletableFuture<Void> enqueueWork(Runnable task) {
        task.run();
        return CompletableFuture.completedFuture(null);
    }

    default <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
        return CompletableFuture.completedFuture(task.get());
    }
}
