/*
 * Carries the zoo, soundboard, perch and keeper traffic between client and server and routes each
 * message to the code that acts on it. Requests from the client carry entity ids or a block
 * position; their handlers act only for a server player, parse the ids and check them against the
 * entity registry, and ignore anything that fails. Sample and habitat requests are answered with a
 * reply to the same player that repeats the asked-for kind, so the client can match the answer to
 * its question. Soundboard changes go through setBoard and end in a chat notice from told.
 * Client-bound payloads are handed straight to the client-side classes.
 */
package com.torlevik.natureworkshop.zoo;

import com.torlevik.natureworkshop.NatureWorkshop;
import com.torlevik.natureworkshop.keeper.Keepers;
import com.torlevik.natureworkshop.keeper.client.KeeperClient;
import com.torlevik.natureworkshop.perch.PerchEvents;
import com.torlevik.natureworkshop.zoo.client.ZooClient;
import com.torlevik.terrariums.Notices;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

/** Network payloads for the zoo, soundboard, perch and keeper screens. */
public final class ZooPackets {

  private ZooPackets() {}

  /**
   * Each payload must be registered in the direction it travels: playToServer for what the client
   * sends and playToClient for the server's replies. A payload sent the other way has no handler
   * on the receiving side.
   */
  public static void register(PayloadRegistrar r) {
    r.playToServer(SetSoundboard.TYPE, SetSoundboard.STREAM_CODEC, SetSoundboard::handle);
    r.playToServer(WantSample.TYPE, WantSample.STREAM_CODEC, WantSample::handle);
    r.playToServer(WantHabitat.TYPE, WantHabitat.STREAM_CODEC, WantHabitat::handle);
    r.playToServer(KeeperEdit.TYPE, KeeperEdit.STREAM_CODEC, KeeperEdit::handle);
    r.playToClient(KeeperOpen.TYPE, KeeperOpen.STREAM_CODEC, KeeperOpen::handle);
    r.playToClient(Habitat.TYPE, Habitat.STREAM_CODEC, Habitat::handle);
    r.playToClient(Sample.TYPE, Sample.STREAM_CODEC, Sample::handle);
    r.playToServer(SetPerch.TYPE, SetPerch.STREAM_CODEC, SetPerch::handle);
  }

  /** Perch settings from the client; at most 512 entity ids are sent. */
  public record SetPerch(BlockPos pos, List<String> who, int range, int stayMin, int stayMax)
    implements CustomPacketPayload {

    public static final Type<SetPerch> TYPE =
      new Type<>(NatureWorkshop.id("set_perch"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetPerch> STREAM_CODEC =
      StreamCodec.of((buf, m) -> {
        buf.writeBlockPos(m.pos);
        // The count is capped at the same 512 as the loop below, so the written count always
        // matches the strings that follow. With 600 ids, 512 are sent and the rest are dropped.
        buf.writeVarInt(Math.min(512, m.who.size()));
        for (int i = 0; i < Math.min(512, m.who.size()); i++) {
          // Each id may be at most 256 characters; writeUtf throws on a longer string, so the
          // whole packet fails to encode.
          buf.writeUtf(m.who.get(i), 256);
        }
        buf.writeVarInt(m.range);
        buf.writeVarInt(m.stayMin);
        buf.writeVarInt(m.stayMax);
      }, buf -> {
        var pos = buf.readBlockPos();
        // The reader applies the same cap, so a claimed count above 512 reads no more than 512
        // strings.
        var n = Math.min(512, buf.readVarInt());
        List<String> who = new ArrayList<>(n);
        for (int i = 0; i < n; i++) who.add(buf.readUtf(256));
        // Java evaluates arguments left to right, so range, stayMin and stayMax are read back in
        // the order the writer put them.
        return new SetPerch(pos, who, buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
      });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(SetPerch msg, IPayloadContext ctx) {
      if (!(ctx.player() instanceof ServerPlayer player)) return;
      // A linked set drops duplicate ids and keeps them in first-seen order. For
      // ["minecraft:parrot", "bad id!", "minecraft:parrot"], the unparsable entry is skipped and
      // the result is {minecraft:parrot}.
      Set<Identifier> ids = new LinkedHashSet<>();
      for (var s : msg.who) {
        var id = Identifier.tryParse(s);
        if (id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id)) ids.add(id);
      }
      // Only the entity ids are filtered here; the range and stay values reach PerchEvents as they
      // were decoded.
      PerchEvents.apply(player, msg.pos, ids, msg.range, msg.stayMin, msg.stayMax);
    }
  }

  /** Client asks for a sample of an entity type; answered with a {@link Sample}. */
  public record WantSample(String kind) implements CustomPacketPayload {
    public static final Type<WantSample> TYPE =
      new Type<>(NatureWorkshop.id("want_sample"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WantSample> STREAM_CODEC =
      StreamCodec.of((buf, m) -> buf.writeUtf(m.kind, 256),
        buf -> new WantSample(buf.readUtf(256)));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(WantSample msg, IPayloadContext ctx) {
      if (!(ctx.player() instanceof ServerPlayer player)) return;
      var look = sampleFor(player, msg.kind);
      // When the lookup yields null, no Sample is sent and the client gets no answer.
      if (look != null) PacketDistributor.sendToPlayer(player, new Sample(msg.kind, look));
    }
  }

  /** Sample data for a registered entity type at the player's position, or null if unknown. */
  @Nullable
  static CompoundTag sampleFor(ServerPlayer player, String typeId) {
    var id = Identifier.tryParse(typeId);
    // Unparsable or unregistered kinds stop here with null, so only registered entity types reach
    // Zoo.sample. The sample is taken at the player's own block position.
    if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return null;
    return Zoo.sample(player.level(), BuiltInRegistries.ENTITY_TYPE.getValue(id),
      player.blockPosition());
  }

  /** Keeper edits sent from the client. */
  public record KeeperEdit(CompoundTag data) implements CustomPacketPayload {

    public static final Type<KeeperEdit> TYPE =
      new Type<>(NatureWorkshop.id("keeper_edit"));

    public static final StreamCodec<RegistryFriendlyByteBuf, KeeperEdit> STREAM_CODEC =
      StreamCodec.of((buf, m) -> buf.writeNbt(m.data),
        buf -> new KeeperEdit(buf.readNbt()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(KeeperEdit msg, IPayloadContext ctx) {
      // The decoded tag can be null; such an edit is dropped, as is one that does not come from a
      // server player.
      if (ctx.player() instanceof ServerPlayer player && msg.data != null) {
        Keepers.edit(player, msg.data);
      }
    }
  }

  /** Keeper data sent to the client to open the keeper screen. */
  public record KeeperOpen(CompoundTag data) implements CustomPacketPayload {

    public static final Type<KeeperOpen> TYPE =
      new Type<>(NatureWorkshop.id("keeper_open"));

    public static final StreamCodec<RegistryFriendlyByteBuf, KeeperOpen> STREAM_CODEC =
      StreamCodec.of((buf, m) -> buf.writeNbt(m.data),
        buf -> new KeeperOpen(buf.readNbt()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(KeeperOpen msg, IPayloadContext ctx) {
      // A null tag opens nothing on the client.
      if (msg.data != null) KeeperClient.opened(msg.data);
    }
  }

  /** Client asks for the biomes of an entity type; answered with a {@link Habitat}. */
  public record WantHabitat(String kind) implements CustomPacketPayload {
    public static final Type<WantHabitat> TYPE =
      new Type<>(NatureWorkshop.id("want_habitat"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WantHabitat> STREAM_CODEC =
      StreamCodec.of((buf, m) -> buf.writeUtf(m.kind, 256),
        buf -> new WantHabitat(buf.readUtf(256)));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void handle(WantHabitat msg, IPayloadContext ctx) {
      if (!(ctx.player() instanceof ServerPlayer player)) return;
      var id = Identifier.tryParse(msg.kind);
      if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return;
      // The biome list is computed on the server, and the request's kind string is echoed back
      // unchanged. An unknown kind gets no reply at all.
      PacketDistributor.sendToPlayer(player,
        new Habitat(msg.kind, Zoo.habitats(player.level().getServer(),
          BuiltInRegistries.ENTITY_TYPE.getValue(id))));
    }
  }

  public record Habitat(String kind, List<String> biomes) implements CustomPacketPayload {
    public static final Type<Habitat> TYPE =
      new Type<>(NatureWorkshop.id("habitat"));
    public static final StreamCodec<RegistryFriendlyByteBuf, Habitat> STREAM_CODEC =
      StreamCodec.of((buf, m) -> {
        buf.writeUtf(m.kind, 256);
        buf.writeVarInt(m.biomes.size());
        for (var b : m.biomes) buf.writeUtf(b, 256);
      }, buf -> {
        var kind = buf.readUtf(256);
        // At most 2048 biome names are read, whatever count the packet claims.
        var n = Math.min(2048, buf.readVarInt());
        List<String> biomes = new ArrayList<>();
        for (int i = 0; i < n; i++) biomes.add(buf.readUtf(256));
        return new Habitat(kind, biomes);
      });
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void handle(Habitat msg, IPayloadContext ctx) {
      ZooClient.habitat(msg.kind, msg.biomes);
    }
  }

  public record Sample(String kind, CompoundTag look) implements CustomPacketPayload {
    public static final Type<Sample> TYPE =
      new Type<>(NatureWorkshop.id("sample"));
    public static final StreamCodec<RegistryFriendlyByteBuf, Sample> STREAM_CODEC =
      StreamCodec.of((buf, m) -> {
        buf.writeUtf(m.kind, 256);
        buf.writeNbt(m.look);
      }, buf -> new Sample(buf.readUtf(256), buf.readNbt()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    /**
     * Runs on the client and forwards the kind with its tag, which may be null if the decoder
     * produced none.
     */
    public static void handle(Sample msg, IPayloadContext ctx) {
      ZooClient.sampled(msg.kind, msg.look);
    }
  }

  /** Client request to set the mob, sound and pitch of a soundboard. */
  public record SetSoundboard(BlockPos pos, String mob, String sound, float pitch)
    implements CustomPacketPayload {

    public static final Type<SetSoundboard> TYPE =
      new Type<>(NatureWorkshop.id("set_soundboard"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetSoundboard> STREAM_CODEC =
      StreamCodec.of((buf, m) -> {
        buf.writeBlockPos(m.pos);
        buf.writeUtf(m.mob, 256);
        buf.writeUtf(m.sound, 256);
        buf.writeFloat(m.pitch);
      }, buf -> new SetSoundboard(buf.readBlockPos(), buf.readUtf(256),
        buf.readUtf(256), buf.readFloat()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(SetSoundboard msg, IPayloadContext ctx) {
      if (ctx.player() instanceof ServerPlayer player) {
        setBoard(player, msg.pos, msg.mob, msg.sound, msg.pitch);
      }
    }
  }

  /** Applies a soundboard change if the ids parse and the player is within 10 blocks. */
  static void setBoard(ServerPlayer player, BlockPos pos, String mobId, String soundId, float pitch) {
    var mob = Identifier.tryParse(mobId);
    var sound = Identifier.tryParse(soundId);
    if (mob == null || sound == null) return;
    // The limit compares squared distance to the block's centre, so 100 means 10 blocks. A player
    // 6 and 8 blocks away on two axes has 36 + 64 = 100 and is allowed; anything farther is
    // refused.
    if (player.distanceToSqr(Vec3.atCenterOf(pos)) > 100) return;
    // The position must still hold a soundboard block entity; if it has been broken or replaced,
    // nothing changes and no message is sent.
    if (!(player.level().getBlockEntity(pos) instanceof SoundboardBlockEntity board)) return;

    board.set(mob, sound, pitch);
    // The player is told only after the board has been updated, so the notice always reflects a
    // change that was applied.
    told(player, mob, sound, "message.natureworkshop.soundboard.set");
  }

  /**
   * Builds the notice from the translation key, the mob's name and the sound's label. The name is
   * the entity type's description when the id is registered, otherwise the raw id text, so an
   * unknown mob such as "foo:bar" still shows as "foo:bar". The label comes from MobSounds.label
   * for the sound and mob pair.
   */
  static void told(Player player, Identifier mob, Identifier sound, String key) {
    var name = BuiltInRegistries.ENTITY_TYPE.containsKey(mob)
      ? BuiltInRegistries.ENTITY_TYPE.getValue(mob).getDescription()
      : Component.literal(mob.toString());
    Notices.tell(player, Component.translatable(key, name, MobSounds.label(sound, mob)), true);
  }
}
