/*
 * Registers the Trait Editor's three payloads and sends each to its handler. The server sends Open
 * with an entity id and its saved NBT, and the client editor opens. The client then sends Apply
 * batches of Change records and a Close when it is done. The two server-bound handlers act only
 * when the sender is a ServerPlayer, and they pass the work to TraitEditorServer, while Open goes
 * straight to TraitEditorClient. Each codec reads its fields in the same order it writes them, so
 * the order of the writer and reader steps must stay matched.
 */
package com.torlevik.natureworkshop.traiteditor;

import com.torlevik.natureworkshop.NatureWorkshop;
import com.torlevik.natureworkshop.traiteditor.client.TraitEditorClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Traffic for the Trait Editor. Opening sends the target's id and saved NBT; applying is a batch
 * of changes from the client, handed to the server side; closing unfreezes the target.
 */
public final class TraitEditorPackets {

    private TraitEditorPackets() {}

    /**
     * Open is registered as server-to-client, and Apply and Close as client-to-server.
     */
    public static void register(PayloadRegistrar r) {
        r.playToClient(Open.TYPE, Open.STREAM_CODEC, Open::handle);
        r.playToServer(Apply.TYPE, Apply.STREAM_CODEC, Apply::handle);
        r.playToServer(Close.TYPE, Close.STREAM_CODEC, Close::handle);
    }

    /** Sent when the editor closes, so the selected entity unfreezes. */
    public record Close(int entityId) implements CustomPacketPayload {
        public static final Type<Close> TYPE = new Type<>(NatureWorkshop.id("trait_editor_close"));
        /**
         * The entity id is the only field, written as a VarInt, so small ids take fewer bytes on
         * the wire.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Close> STREAM_CODEC =
                StreamCodec.of((buf, m) -> buf.writeVarInt(m.entityId),
                        buf -> new Close(buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Close msg, IPayloadContext ctx) {
            // A context without a server player is ignored, and the id is looked up in the
            // sender's own level.
            if (ctx.player() instanceof ServerPlayer sp)
                TraitEditorServer.thaw(sp.level(), msg.entityId);
        }
    }

    /** Opens the editor: the target's id and its full saved NBT. */
    public record Open(int entityId, CompoundTag nbt) implements CustomPacketPayload {
        public static final Type<Open> TYPE = new Type<>(NatureWorkshop.id("trait_editor_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Open> STREAM_CODEC =
                StreamCodec.of(
                        (buf, m) -> {
                            buf.writeVarInt(m.entityId);
                            // The NBT follows the id, and the reader reads them back in the same
                            // order: readVarInt first, then readNbt.
                            buf.writeNbt(m.nbt);
                        },
                        buf -> new Open(buf.readVarInt(), buf.readNbt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Open msg, IPayloadContext ctx) {
            TraitEditorClient.open(msg.entityId, msg.nbt);
        }
    }

    /** One change, as text or a number depending on its kind. */
    public record Change(int dataId, int kind, double number, String key, String value) {
        /** Special change kinds. */
        public static final int SAVED = 6;
        public static final int IDENTITY = 7;

        /**
         * Fills value with an empty string, so the codec always has a string to pass to writeUtf.
         */
        public Change(int dataId, int kind, double number, String key) {
            this(dataId, kind, number, key, "");
        }

    }

    /** The edits for the live entity, plus the scale. */
    public record Apply(int entityId, List<Change> changes, float scale) implements CustomPacketPayload {
        public static final Type<Apply> TYPE = new Type<>(NatureWorkshop.id("trait_editor_apply"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Apply> STREAM_CODEC =
                StreamCodec.of(
                        (buf, m) -> {
                            buf.writeVarInt(m.entityId);
                            // The change count comes before the changes, so the reader knows how
                            // many five-field entries to read.
                            buf.writeVarInt(m.changes.size());
                            for (Change c : m.changes) {
                                buf.writeVarInt(c.dataId);
                                buf.writeVarInt(c.kind);
                                buf.writeDouble(c.number);
                                buf.writeUtf(c.key);
                                buf.writeUtf(c.value);
                            }
                            buf.writeFloat(m.scale);
                        },
                        buf -> {
                            int id = buf.readVarInt();
                            // A declared count above 256 is read as 256, so a count of 1000 gives
                            // a list of 256 changes; readUtf limits each key and value to 1024
                            // characters.
                            int n = Math.min(buf.readVarInt(), 256);
                            List<Change> changes = new ArrayList<>(n);
                            for (int i = 0; i < n; i++)
                                changes.add(new Change(buf.readVarInt(), buf.readVarInt(),
                                        buf.readDouble(), buf.readUtf(1024), buf.readUtf(1024)));
                            // Scale is read after the loop, matching its write after the last
                            // change.
                            return new Apply(id, changes, buf.readFloat());
                        });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Apply msg, IPayloadContext ctx) {
            // The whole message goes to TraitEditorServer.apply, which applies the changes and the
            // scale to the entity with that id.
            if (ctx.player() instanceof ServerPlayer sp) TraitEditorServer.apply(sp, msg);
        }
    }
}
