// Stand-in for NeoForge's IPayloadHandler, written for this build: what a registered payload runs on the receiving side.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
