/*
 * Defines every custom payload that travels between client and server for exhibit signs, and wires
 * the four client-to-server ones to handlers. register() declares each payload type with its codec
 * for one direction, then binds a server receiver that forwards to the record's static handle
 * method. A WantSample goes through sampleFor and is answered with a Sample only when a sample
 * exists, while a WantPhoto is always answered with a PhotoData, empty when the image can't be
 * read. PhotoUpload slices go straight to Photos.receive, and an EditSign must pass the checks in
 * edit before it reaches the sign. Each codec caps its strings, and caps byte arrays on read, so
 * oversized input fails to decode.
 */
package com.torlevik.zoosigns;

import com.torlevik.zoosigns.client.PhotoCache;
import com.torlevik.zoosigns.client.ZooClient;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** The whole wire protocol, in one page. */
public final class ZooPackets {

    private ZooPackets() {}

    // ---- Registration -----------------------------------------------------------

    static void register() {
        // Fabric expects a payload type to be registered for its direction before a receiver is
        // bound to it, so every registration comes ahead of the receivers below.
        PayloadTypeRegistry.serverboundPlay().register(EditSign.TYPE, EditSign.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(WantSample.TYPE, WantSample.STREAM_CODEC);
        // Sample and PhotoData only travel to the client; their handle methods take no player and
        // get no server receiver here.
        PayloadTypeRegistry.clientboundPlay().register(Sample.TYPE, Sample.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PhotoUpload.TYPE, PhotoUpload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(WantPhoto.TYPE, WantPhoto.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PhotoData.TYPE, PhotoData.STREAM_CODEC);
        ServerPlayNetworking.registerGlobalReceiver(EditSign.TYPE,
                (msg, ctx) -> EditSign.handle(msg, ctx.player()));
        ServerPlayNetworking.registerGlobalReceiver(WantSample.TYPE,
                (msg, ctx) -> WantSample.handle(msg, ctx.player()));
        ServerPlayNetworking.registerGlobalReceiver(PhotoUpload.TYPE,
                (msg, ctx) -> PhotoUpload.handle(msg, ctx.player()));
        ServerPlayNetworking.registerGlobalReceiver(WantPhoto.TYPE,
                (msg, ctx) -> WantPhoto.handle(msg, ctx.player()));
    }

    // ---- Server-side logic ------------------------------------------------------

    static void edit(ServerPlayer player, EditSign msg) {
        // Drops the edit for a missing look, a spectator, a position the player may not interact
        // with, or one too far away. The distance is squared: 8 blocks across and 6 up gives 64 +
        // 36 = 100, which is allowed, while 11 blocks gives 121 and is rejected.
        if (msg.look() == null // an edit without a look is noise
                || player.isSpectator() || !player.level().mayInteract(player, msg.pos())
                || player.distanceToSqr(Vec3.atCenterOf(msg.pos())) > 100.0) {
            return;
        }
        // If the block has been broken or replaced since the client opened the editor, the edit is
        // dropped without any reply.
        if (player.level().getBlockEntity(msg.pos()) instanceof ExhibitSignBlockEntity sign) {
            sign.applyEdit(msg.look());
        }
    }

    /**
     * A sample of {@code typeId} made near the player, or null for anything the
     * registry doesn't know.
     */
    @Nullable
    static CompoundTag sampleFor(ServerPlayer player, String typeId) {
        // tryParse yields null for malformed text, and the containsKey check makes an unknown id
        // return null instead of whatever getValue gives for a missing key.
        Identifier id = Identifier.tryParse(typeId);
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            return null;
        }
        // The sample is made at the requesting player's block position, not at any sign;
        // Zoo.sample may still return null.
        return Zoo.sample(player.level(), BuiltInRegistries.ENTITY_TYPE.getValue(id), player.blockPosition());
    }

    // ---- Payloads ---------------------------------------------------------------

    /** Client asks the server for a sample of one mob type. The reply is a {@link Sample}. */
    public record WantSample(String kind) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<WantSample> TYPE =
                new CustomPacketPayload.Type<>(ZooSigns.id("want_sample"));
        /**
         * The 256-character limit applies on both ends, so a longer type id fails when encoded or
         * decoded rather than being cut short.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, WantSample> STREAM_CODEC =
                StreamCodec.of((buf, msg) -> buf.writeUtf(msg.kind, 256), buf -> new WantSample(buf.readUtf(256)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(WantSample msg, ServerPlayer player) {
            CompoundTag look = sampleFor(player, msg.kind);
            // For an unknown type or a missing sample no reply is sent, so the client hears
            // nothing back.
            if (look != null) {
                ServerPlayNetworking.send(player, new Sample(msg.kind, look));
            }
        }
    }

    /** Server's reply to {@link WantSample}. */
    public record Sample(String kind, CompoundTag look) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Sample> TYPE =
                new CustomPacketPayload.Type<>(ZooSigns.id("sample"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Sample> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeUtf(msg.kind, 256);
                    buf.writeNbt(msg.look);
                },
                buf -> new Sample(buf.readUtf(256), buf.readNbt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Sample msg) {
            ZooClient.sampled(msg.kind, msg.look);
        }
    }

    /** Client hands the server one slice of a new photo. */
    public record PhotoUpload(int upload, int index, int count, int kind, String mob, byte[] data)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PhotoUpload> TYPE =
                new CustomPacketPayload.Type<>(ZooSigns.id("photo_upload"));
        /**
         * Fields are read in exactly the order they are written; changing one side without the
         * other corrupts every field after it.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PhotoUpload> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeVarInt(msg.upload);
                    buf.writeVarInt(msg.index);
                    buf.writeVarInt(msg.count);
                    buf.writeVarInt(msg.kind);
                    buf.writeUtf(msg.mob, 128);
                    buf.writeByteArray(msg.data);
                },
                buf -> new PhotoUpload(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                        buf.readUtf(128), buf.readByteArray(30000)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(PhotoUpload msg, ServerPlayer player) {
            // All fields are passed through as received; index, count and upload are not checked
            // here, and matching slices into one photo is left to Photos.receive.
            Photos.receive(player, msg.upload, msg.index, msg.count, msg.kind, msg.mob, msg.data);
        }
    }

    /** Client wants the PNG behind a photo id. */
    public record WantPhoto(String id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<WantPhoto> TYPE =
                new CustomPacketPayload.Type<>(ZooSigns.id("want_photo"));
        public static final StreamCodec<RegistryFriendlyByteBuf, WantPhoto> STREAM_CODEC =
                StreamCodec.of((buf, msg) -> buf.writeUtf(msg.id, 64), buf -> new WantPhoto(buf.readUtf(64)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(WantPhoto msg, ServerPlayer player) {
            // The id is validated before Photos.read is called, and an invalid one gets no reply
            // at all.
            if (!Photos.validId(msg.id)) {
                return;
            }
            byte[] png = Photos.read(player.level().getServer(), msg.id);
            // An unreadable or missing photo is still answered, with an empty array, which the
            // client side treats as missing.
            ServerPlayNetworking.send(player, new PhotoData(msg.id, png == null ? new byte[0] : png));
        }
    }

    /** One whole photo, for the client's cache. Empty = missing. */
    public record PhotoData(String id, byte[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PhotoData> TYPE =
                new CustomPacketPayload.Type<>(ZooSigns.id("photo_data"));
        public static final StreamCodec<RegistryFriendlyByteBuf, PhotoData> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeUtf(msg.id, 64);
                    buf.writeByteArray(msg.data);
                },
                buf -> new PhotoData(buf.readUtf(64), buf.readByteArray(600000)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(PhotoData msg) {
            PhotoCache.arrived(msg.id, msg.data);
        }
    }

    /** Client's edit of a sign, applied to the sign on the server. */
    public record EditSign(BlockPos pos, CompoundTag look) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<EditSign> TYPE =
                new CustomPacketPayload.Type<>(ZooSigns.id("edit_exhibit_sign"));
        public static final StreamCodec<RegistryFriendlyByteBuf, EditSign> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeBlockPos(msg.pos);
                    buf.writeNbt(msg.look);
                },
                buf -> new EditSign(buf.readBlockPos(), buf.readNbt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(EditSign msg, ServerPlayer player) {
            // All permission and distance checks live in edit, so this handler adds none of its
            // own.
            ZooPackets.edit(player, msg);
        }
    }
}
