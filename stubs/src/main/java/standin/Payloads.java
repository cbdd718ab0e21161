// Stand-in host code (no Minecraft/NeoForge counterpart): the payload table; sends encode through the payload's StreamCodec and decode into the other side's handler.
package standin;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class Payloads {
    public enum Direction { TO_SERVER, TO_CLIENT }

    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Direction direction, String version) {
    }

    /** Chunk radius within which a player "tracks" a chunk or entity. */
    public static int viewDistance = 10;

    private static final Map<Identifier, Entry<?>> toServer = new LinkedHashMap<>();
    private static final Map<Identifier, Entry<?>> toClient = new LinkedHashMap<>();
    private static Supplier<? extends Player> clientPlayer = () -> Minecraft.getInstance().player;
    private static Supplier<? extends ServerPlayer> serverPlayer = () -> null;

    private Payloads() {
    }

    public static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Direction direction, String version) {
        Map<Identifier, Entry<?>> table = direction == Direction.TO_SERVER ? toServer : toClient;
        // The version is only stored here and is never compared with the other side. NeoForge
        // checks payload versions when a connection is set up.
        if (table.putIfAbsent(type.id(), new Entry<>(type, codec, handler, direction, version)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " registered twice for " + direction);
        }
    }

    /** All registered payloads (both directions). */
    public static List<Entry<?>> entries() {
        List<Entry<?>> all = new ArrayList<>(toServer.values());
        all.addAll(toClient.values());
        return all;
    }

    /** Host side: who the client player is and which server player stands for it. */
    public static void connect(Supplier<? extends Player> client, Supplier<? extends ServerPlayer> server) {
        pendingToClient.clear(); // a new world: nothing from the last one arrives
        clientPlayer = client;
        serverPlayer = server;
    }

    public static void toClient(ServerPlayer target, CustomPacketPayload payload) {
        Entry<?> entry = toClient.get(payload.type().id());
        if (entry == null) throw new IllegalStateException("No client-bound payload registered as " + payload.type().id());
        // encoded now; the client reads it at the host's next sync, after the step that sent it (as over a connection)
        Runnable handle = decoded(entry, payload, target.level().registryAccess(), new Context(clientPlayer.get(), p -> toServer(p)));
        pendingToClient.add(handle);
    }

    private static final java.util.ArrayDeque<Runnable> pendingToClient = new java.util.ArrayDeque<>();
    private static boolean flushing;

    /** The client handles the payloads the server sent since the last call, in order (World.sync calls this). */
    public static void flushToClient() {
        if (flushing) return;
        flushing = true;
        try {
            Runnable r;
            while ((r = pendingToClient.poll()) != null) r.run();
        } finally {
            flushing = false;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> Runnable decoded(Entry<T> entry, CustomPacketPayload payload, RegistryAccess access, Context context) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        entry.codec().encode(buf, (T) payload);
        T copy = entry.codec().decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + entry.type().id() + " left " + buf.readableBytes() + " bytes unread");
        }
        return () -> entry.handler().handle(copy, context);
    }

    public static void toServer(CustomPacketPayload payload) {
        Entry<?> entry = toServer.get(payload.type().id());
        if (entry == null) throw new IllegalStateException("No server-bound payload registered as " + payload.type().id());
        ServerPlayer sender = serverPlayer.get();
        RegistryAccess access = sender != null ? sender.level().registryAccess() : clientPlayer.get().level().registryAccess();
        // Unlike a real connection, the server handler runs at once, inside this call, on the
        // caller's thread.
        deliver(entry, payload, access, new Context(sender, p -> toClient(sender, p)));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Entry<T> entry, CustomPacketPayload payload, RegistryAccess access, Context context) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = entry.codec();
        codec.encode(buf, (T) payload);
        T copy = codec.decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + entry.type().id() + " left " + buf.readableBytes() + " bytes unread");
        }
        entry.handler().handle(copy, context);
    }

    /**
     * A player counts as tracking when its chunk is at most viewDistance chunks away by chessboard
     * distance. viewDistance is a fixed static field here, not the server's configured view
     * distance, and the chunks actually sent to the player are not consulted.
     */
    public static List<ServerPlayer> playersTracking(ServerLevel level, ChunkPos chunk) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (new ChunkPos(p.blockPosition()).getChessboardDistance(chunk) <= viewDistance) out.add(p);
        }
        return out;
    }

    public static List<ServerPlayer> playersTracking(Entity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return List.of();
        return playersTracking(level, new ChunkPos(entity.blockPosition()));
    }

    private record Context(Player player, java.util.function.Consumer<CustomPacketPayload> replies) implements IPayloadContext {
        @Override
        public void reply(CustomPacketPayload payload) {
            replies.accept(payload);
        }
    }
}
