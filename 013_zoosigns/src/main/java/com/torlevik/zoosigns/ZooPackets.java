/*
 * Defines the mod's custom network payloads and registers a handler for each. There are three
 * flows. The sign editor sends EditSign, which the server applies only after distance, spectator
 * and permission checks. A client asks for a species with WantSample and gets back a Sample built
 * by Zoo.sample. Photos go up as PhotoUpload chunks that Photos reassembles, and come back down as
 * PhotoData in answer to WantPhoto. Each record pairs a Type id with a StreamCodec whose writer
 * and reader must keep the same field order and length limits.
 */
package com.torlevik.zoosigns;

import com.torlevik.zoosigns.client.PhotoCache;
import com.torlevik.zoosigns.client.ZooClient;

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
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

/**
 * The mod's networking: sign edits, species samples, and photo upload and
 * delivery.
 */
public final class ZooPackets {

    private ZooPackets() {
    }

    static void register(RegisterPayloadHandlersEvent event) {
        // The "1" is the version of this whole payload set, so any change to a codec's field order
        // or limits changes the wire format that this version names.
        PayloadRegistrar r = event.registrar("1");
        // playToServer handlers run for packets a client sends, and playToClient handlers run for
        // packets the server sends. Each handler is bound to the Type and codec of its own record.
        r.playToServer(EditSign.TYPE, EditSign.STREAM_CODEC,
                (msg, ctx) -> EditSign.handle(msg, ctx));
        r.playToServer(WantSample.TYPE, WantSample.STREAM_CODEC,
                (msg, ctx) -> WantSample.handle(msg, ctx));
        r.playToClient(Sample.TYPE, Sample.STREAM_CODEC,
                (msg, ctx) -> Sample.handle(msg, ctx));
        r.playToServer(PhotoUpload.TYPE, PhotoUpload.STREAM_CODEC,
                (msg, ctx) -> PhotoUpload.handle(msg, ctx));
        r.playToServer(WantPhoto.TYPE, WantPhoto.STREAM_CODEC,
                (msg, ctx) -> WantPhoto.handle(msg, ctx));
        r.playToClient(PhotoData.TYPE, PhotoData.STREAM_CODEC,
                (msg, ctx) -> PhotoData.handle(msg, ctx));
    }

    // ---- photos: client → server → client -------------------------------------

    /** Largest chunk of a photo upload, in bytes. */
    private static final int CHUNK_BYTES = 30_000;

    /**
     * One chunk of a photo upload, numbered by index out of count; the server
     * puts the chunks back together.
     */
    public record PhotoUpload(int upload, int index, int count, int kind,
            String mob, byte[] data) implements CustomPacketPayload {
        public static final Type<PhotoUpload> TYPE =
                new Type<>(ZooSigns.id("photo_upload"));
        public static final StreamCodec<RegistryFriendlyByteBuf, PhotoUpload> STREAM_CODEC =
                StreamCodec.of((buf, m) -> {
                    buf.writeVarInt(m.upload());
                    buf.writeVarInt(m.index());
                    buf.writeVarInt(m.count());
                    buf.writeVarInt(m.kind());
                    // The mob string is capped at 128 characters, and readUtf(128) on the other
                    // side uses the same cap.
                    buf.writeUtf(m.mob(), 128);
                    buf.writeByteArray(m.data());
                }, buf -> new PhotoUpload(buf.readVarInt(), buf.readVarInt(),
                        buf.readVarInt(), buf.readVarInt(), buf.readUtf(128),
                        buf.readByteArray(CHUNK_BYTES)));
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Only a server-side player is accepted. Photos.receive matches chunks by the upload
         * number and uses index and count to tell when all pieces are in.
         */
        public static void handle(PhotoUpload msg, IPayloadContext ctx) {
            if (ctx.player() instanceof ServerPlayer player) {
                Photos.receive(player, msg.upload(), msg.index(), msg.count(),
                        msg.kind(), msg.mob(), msg.data());
            }
        }
    }

    /** Ask the server for a photo's pixels (the answer comes back as PhotoData). */
    public record WantPhoto(String id) implements CustomPacketPayload {
        public static final Type<WantPhoto> TYPE =
                new Type<>(ZooSigns.id("want_photo"));
        public static final StreamCodec<RegistryFriendlyByteBuf, WantPhoto> STREAM_CODEC =
                StreamCodec.of((buf, m) -> buf.writeUtf(m.id(), 64),
                        buf -> new WantPhoto(buf.readUtf(64)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(WantPhoto msg, IPayloadContext ctx) {
            // The id is checked with Photos.validId before anything is read from the server.
            if (ctx.player() instanceof ServerPlayer player && Photos.validId(msg.id())) {
                // Photos.read can return null. In that case a zero-length array is sent, so the
                // client still gets an answer for every valid request.
                byte[] png = Photos.read(player.level().getServer(), msg.id());
                // an empty answer means the server has no such photo
                ctx.reply(new PhotoData(msg.id(), png != null ? png : new byte[0]));
            }
        }
    }

    /** The pixels of a shared photo, the server's answer to a WantPhoto. */
    public record PhotoData(String id, byte[] data) implements CustomPacketPayload {
        public static final Type<PhotoData> TYPE =
                new Type<>(ZooSigns.id("photo_data"));
        /**
         * The client reads at most CHUNK_BYTES * 20 = 600,000 bytes, so a stored photo larger than
         * that fails to decode on arrival.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PhotoData> STREAM_CODEC =
                StreamCodec.of((buf, m) -> { buf.writeUtf(m.id(), 64); buf.writeByteArray(m.data()); },
                        buf -> new PhotoData(buf.readUtf(64), buf.readByteArray(CHUNK_BYTES * 20)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(PhotoData msg, IPayloadContext ctx) {
            // Hands the bytes to the client cache. A zero-length array here is the server's way of
            // saying it has no such photo.
            PhotoCache.arrived(msg.id(), msg.data());
        }
    }

    // ---- the sign's data -----------------------------------------------------

    /**
     * A finished edit from the sign editor: the data to apply to the sign at
     * {@code pos}.
     */
    public record EditSign(BlockPos pos, CompoundTag look) implements CustomPacketPayload {

        public static final Type<EditSign> TYPE = new Type<>(ZooSigns.id("edit_exhibit_sign"));

        /**
         * The look goes over the wire as NBT. readNbt can yield null, which edit checks before
         * doing anything.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EditSign> STREAM_CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeBlockPos(m.pos());
                    buf.writeNbt(m.look());
                },
                buf -> new EditSign(buf.readBlockPos(), buf.readNbt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Packets whose context player is not a ServerPlayer are dropped.
         */
        public static void handle(EditSign msg, IPayloadContext ctx) {
            if (ctx.player() instanceof ServerPlayer player) {
                edit(player, msg);
            }
        }
    }

    /** Apply an editor's choices to a sign within ten blocks of the player. */
    static void edit(ServerPlayer player, EditSign msg) {
        // 100.0 is ten blocks squared, measured to the block's center. A player 8 blocks away (64)
        // passes, and one 11 blocks away (121) is refused. A null look is refused here too.
        if (msg.look() == null || player.distanceToSqr(Vec3.atCenterOf(msg.pos())) > 100.0) return;
        // Spectators are refused, as is anyone the level won't let modify that position.
        if (player.isSpectator() || !player.level().mayInteract(player, msg.pos())) return;
        // If the block at pos is no longer an exhibit sign, the edit is silently dropped.
        if (player.level().getBlockEntity(msg.pos()) instanceof ExhibitSignBlockEntity sign) {
            sign.applyEdit(msg.look());
        }
    }

    // ---- species samples ------------------------------------------------------

    /**
     * Ask the server what a species looks like; answered with a {@link Sample}.
     */
    public record WantSample(String kind) implements CustomPacketPayload {

        public static final Type<WantSample> TYPE = new Type<>(ZooSigns.id("want_sample"));

        /**
         * The species id is capped at 256 characters in both directions.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, WantSample> STREAM_CODEC = StreamCodec.of(
                (buf, m) -> buf.writeUtf(m.kind(), 256),
                buf -> new WantSample(buf.readUtf(256)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(WantSample msg, IPayloadContext ctx) {
            if (ctx.player() instanceof ServerPlayer player) {
                // The sample is taken on the server at the requesting player's position.
                CompoundTag look = sampleFor(player, msg.kind());
                // When sampling yields null, nothing is sent back, so the client gets no answer
                // for unknown or non-living types.
                if (look != null) PacketDistributor.sendToPlayer(player,
                        new Sample(msg.kind(), look));
            }
        }
    }

    /** Sample the requested species at the player's position (see {@link Zoo#sample}); null for unknown ids. */
    @Nullable
    static CompoundTag sampleFor(ServerPlayer player, String typeId) {
        // tryParse gives null for a malformed string. The containsKey check then makes sure only a
        // registered entity type is looked up and sampled.
        Identifier id = Identifier.tryParse(typeId);
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return null;
        // The species is sampled at the player's block position, and Zoo.sample keeps the conjured
        // mob out of the world.
        return Zoo.sample(player.level(), (EntityType<?>) BuiltInRegistries.ENTITY_TYPE.getValue(id),
                player.blockPosition());
    }

    /** The answer to {@link WantSample}: the sampled data for the species. */
    public record Sample(String kind, CompoundTag look) implements CustomPacketPayload {

        public static final Type<Sample> TYPE = new Type<>(ZooSigns.id("sample"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Sample> STREAM_CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeUtf(m.kind(), 256);
                    // The look is never null here, because WantSample.handle only builds a Sample
                    // from a non-null result.
                    buf.writeNbt(m.look());
                },
                buf -> new Sample(buf.readUtf(256), buf.readNbt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Sample msg, IPayloadContext ctx) {
            // Passes the species id and its sampled data to the client code that asked for it.
            ZooClient.sampled(msg.kind(), msg.look());
        }
    }
}
