/*
 * Declares the zoo's network messages as records, each with static encode, decode and handle
 * methods, and registers all eight on NWNetwork.CHANNEL. Requests go client to server
 * (SetSoundboard, WantSample, SetPerch, KeeperEdit, WantHabitat), and Sample, KeeperOpen and
 * Habitat go server to client. Server handlers that take entity type strings drop any that are
 * null after parsing or absent from class_7923.field_41177. Client handlers act only when Fabric
 * reports a client environment.
 */
package com.torlevik.natureworkshop.zoo;

import com.torlevik.natureworkshop.keeper.Keepers;
import com.torlevik.natureworkshop.keeper.client.KeeperClient;
import com.torlevik.natureworkshop.net.NWNetwork;
import com.torlevik.natureworkshop.perch.PerchEvents;
import com.torlevik.natureworkshop.zoo.client.ZooClient;
import com.torlevik.terrariums.Notices;
import com.torlevik.terrariums.platform.NetworkDirection;
import com.torlevik.terrariums.platform.NetworkEvent;
import com.torlevik.terrariums.platform.PacketDistributor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Network packets for the zoo: soundboards, samples, perches, keeper cards and habitats.
 */
public final class ZooPackets {
  private ZooPackets() {}

  /**
   * Ids come from post-increment in the order below, so eight consecutive ids are taken and the
   * next free one is returned: for first = 10, SetSoundboard gets 10, Habitat gets 17 and 18 is
   * returned. Reordering entries changes every later id.
   */
  public static int register(int first) {
    int i = first;
    NWNetwork.CHANNEL
        .messageBuilder(SetSoundboard.class, i++, NetworkDirection.PLAY_TO_SERVER)
        .encoder(SetSoundboard::encode)
        .decoder(SetSoundboard::decode)
        .consumerMainThread(SetSoundboard::handle)
        .add();
    NWNetwork.CHANNEL
        .messageBuilder(WantSample.class, i++, NetworkDirection.PLAY_TO_SERVER)
        .encoder(WantSample::encode)
        .decoder(WantSample::decode)
        .consumerMainThread(WantSample::handle)
        .add();
    NWNetwork.CHANNEL
        .messageBuilder(Sample.class, i++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(Sample::encode)
        .decoder(Sample::decode)
        .consumerMainThread(Sample::handle)
        .add();
    NWNetwork.CHANNEL
        .messageBuilder(SetPerch.class, i++, NetworkDirection.PLAY_TO_SERVER)
        .encoder(SetPerch::encode)
        .decoder(SetPerch::decode)
        .consumerMainThread(SetPerch::handle)
        .add();
    NWNetwork.CHANNEL
        .messageBuilder(KeeperEdit.class, i++, NetworkDirection.PLAY_TO_SERVER)
        .encoder(KeeperEdit::encode)
        .decoder(KeeperEdit::decode)
        .consumerMainThread(KeeperEdit::handle)
        .add();
    NWNetwork.CHANNEL
        .messageBuilder(KeeperOpen.class, i++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(KeeperOpen::encode)
        .decoder(KeeperOpen::decode)
        .consumerMainThread(KeeperOpen::handle)
        .add();
    NWNetwork.CHANNEL
        .messageBuilder(WantHabitat.class, i++, NetworkDirection.PLAY_TO_SERVER)
        .encoder(WantHabitat::encode)
        .decoder(WantHabitat::decode)
        .consumerMainThread(WantHabitat::handle)
        .add();
    NWNetwork.CHANNEL
        .messageBuilder(Habitat.class, i++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(Habitat::encode)
        .decoder(Habitat::decode)
        .consumerMainThread(Habitat::handle)
        .add();
    return i;
  }

  /** Server → client: biomes an entity type shows up in. */
  public record Habitat(String kind, List<String> biomes) {
    public static void encode(Habitat m, class_2540 buf) {
      // Each string goes out with the same 256 that decode passes to method_10800 for it.
      buf.method_10788(m.kind, 256);
      buf.method_10804(m.biomes.size());
      for (String b : m.biomes) buf.method_10788(b, 256);
    }

    public static Habitat decode(class_2540 buf) {
      String kind = buf.method_10800(256);
      // The count read is clamped to 2048, so for a count of 3000 only 2048 strings are read into
      // the list.
      int n = Math.min(2048, buf.method_10816());
      List<String> biomes = new ArrayList<>();
      for (int i = 0; i < n; i++) biomes.add(buf.method_10800(256));
      return new Habitat(kind, biomes);
    }

    public static void handle(Habitat msg, Supplier<NetworkEvent.Context> ctx) {
      ctx.get()
          .enqueueWork(
              () -> {
                // Keeps the client-only ZooClient call from running in a server environment.
                if (FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT) {
                  ZooClient.habitat(msg.kind, msg.biomes);
                }
              });
      ctx.get().setPacketHandled(true);
    }
  }

  /** Client → server: ask for the biomes an entity type lives in. */
  public record WantHabitat(String kind) {
    public static void encode(WantHabitat m, class_2540 buf) {
      buf.method_10788(m.kind, 256);
    }

    public static WantHabitat decode(class_2540 buf) {
      return new WantHabitat(buf.method_10800(256));
    }

    public static void handle(WantHabitat msg, Supplier<NetworkEvent.Context> ctx) {
      class_3222 player = ctx.get().getSender();
      ctx.get()
          .enqueueWork(
              () -> {
                // The sender was captured before enqueueWork; with no sender the queued task does
                // nothing.
                if (player == null) return;
                // A null id or one missing from field_41177 ends the task without sending any
                // reply.
                class_2960 id = class_2960.method_12829(msg.kind);
                if (id == null || !class_7923.field_41177.method_10250(id)) return;
                // The reply goes only to the requesting player and echoes the request's kind
                // string.
                NWNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new Habitat(
                        msg.kind,
                        Zoo.habitats(
                            player.field_13995, class_7923.field_41177.method_10223(id))));
              });
      ctx.get().setPacketHandled(true);
    }
  }

  /** Client → server: edit a keeper card. */
  public record KeeperEdit(class_2487 data) {
    public static void encode(KeeperEdit m, class_2540 buf) {
      buf.method_10794(m.data);
    }

    public static KeeperEdit decode(class_2540 buf) {
      return new KeeperEdit(buf.method_10798());
    }

    public static void handle(KeeperEdit msg, Supplier<NetworkEvent.Context> ctx) {
      class_3222 player = ctx.get().getSender();
      // Apply the edit on the main thread.
      ctx.get()
          .enqueueWork(
              () -> {
                // Both a null sender and null data skip the edit.
                if (player != null && msg.data != null) Keepers.edit(player, msg.data);
              });
      ctx.get().setPacketHandled(true);
    }
  }

  /** Server → client: open the keeper card for this data. */
  public record KeeperOpen(class_2487 data) {
    public static void encode(KeeperOpen m, class_2540 buf) {
      buf.method_10794(m.data);
    }

    public static KeeperOpen decode(class_2540 buf) {
      return new KeeperOpen(buf.method_10798());
    }

    public static void handle(KeeperOpen msg, Supplier<NetworkEvent.Context> ctx) {
      ctx.get()
          .enqueueWork(
              () -> {
                // KeeperClient.opened runs only with a client environment and non-null data.
                if (FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT
                    && msg.data != null) {
                  KeeperClient.opened(msg.data);
                }
              });
      ctx.get().setPacketHandled(true);
    }
  }

  /** Client → server: ask for one creature's sample nbt. */
  public record WantSample(String kind) {
    public static void encode(WantSample m, class_2540 buf) {
      buf.method_10788(m.kind, 256);
    }

    public static WantSample decode(class_2540 buf) {
      return new WantSample(buf.method_10800(256));
    }

    public static void handle(WantSample msg, Supplier<NetworkEvent.Context> ctx) {
      class_3222 player = ctx.get().getSender();
      // Sampling happens directly in handle; nothing is sent when the sender is null or sampleFor
      // returns null.
      if (player != null) {
        class_2487 look = sampleFor(player, msg.kind);
        if (look != null) {
          NWNetwork.CHANNEL.send(
              PacketDistributor.PLAYER.with(() -> player), new Sample(msg.kind, look));
        }
      }
      ctx.get().setPacketHandled(true);
    }
  }

  /** Samples the given entity type at the player's position; null for unknown types. */
  static @Nullable class_2487 sampleFor(class_3222 player, String typeId) {
    // Unparseable and unregistered ids both return null before Zoo.sample is called; otherwise
    // Zoo.sample's result is returned as is.
    class_2960 id = class_2960.method_12829(typeId);
    if (id == null || !class_7923.field_41177.method_10250(id)) return null;
    return Zoo.sample(player.method_51469(), class_7923.field_41177.method_10223(id), player.method_24515());
  }

  /** Server → client: a sampled creature's look. */
  public record Sample(String kind, class_2487 look) {
    public static void encode(Sample m, class_2540 buf) {
      buf.method_10788(m.kind, 256);
      // Kind is written before look, the same order decode reads them in.
      buf.method_10794(m.look);
    }

    public static Sample decode(class_2540 buf) {
      return new Sample(buf.method_10800(256), buf.method_10798());
    }

    public static void handle(Sample msg, Supplier<NetworkEvent.Context> ctx) {
      ctx.get()
          .enqueueWork(
              () -> {
                if (FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT) {
                  ZooClient.sampled(msg.kind, msg.look);
                }
              });
      ctx.get().setPacketHandled(true);
    }
  }

  /** Client → server: configure a perch. */
  public record SetPerch(
      class_2338 pos, List<String> who, int range, int stayMin, int stayMax) {
    public static void encode(SetPerch m, class_2540 buf) {
      buf.method_10807(m.pos);
      // The list is cut to its first 512 names on write, and decode clamps the count to 512 too;
      // with 600 names, 512 are sent and 88 are dropped.
      buf.method_10804(Math.min(512, m.who.size()));
      for (int i = 0; i < Math.min(512, m.who.size()); i++) buf.method_10788(m.who.get(i), 256);
      buf.method_10804(m.range);
      buf.method_10804(m.stayMin);
      buf.method_10804(m.stayMax);
    }

    public static SetPerch decode(class_2540 buf) {
      class_2338 pos = buf.method_10811();
      int n = Math.min(512, buf.method_10816());
      List<String> who = new ArrayList<>(n);
      for (int i = 0; i < n; i++) who.add(buf.method_10800(256));
      // Java evaluates constructor arguments left to right, so the three reads fill range, stayMin
      // and stayMax in the order encode wrote them.
      return new SetPerch(pos, who, buf.method_10816(), buf.method_10816(), buf.method_10816());
    }

    public static void handle(SetPerch msg, Supplier<NetworkEvent.Context> ctx) {
      class_3222 player = ctx.get().getSender();
      if (player == null) return;
      // A LinkedHashSet drops duplicate names while keeping first-seen order; names that are null
      // after parsing or not in field_41177 are skipped, so an all-invalid list reaches
      // PerchEvents.apply as an empty set.
      Set<class_2960> ids = new LinkedHashSet<>();
      for (String s : msg.who) {
        class_2960 id = class_2960.method_12829(s);
        if (id != null && class_7923.field_41177.method_10250(id)) ids.add(id);
      }
      PerchEvents.apply(
          player, msg.pos, ids, msg.range, msg.stayMin, msg.stayMax);
    }
  }

  /** Client → server: set a soundboard's sound. */
  public record SetSoundboard(class_2338 pos, String mob, String sound, float pitch) {
    public static void encode(SetSoundboard m, class_2540 buf) {
      buf.method_10807(m.pos);
      buf.method_10788(m.mob, 256);
      buf.method_10788(m.sound, 256);
      // Pitch is written last and read last in decode.
      buf.writeFloat(m.pitch);
    }

    public static SetSoundboard decode(class_2540 buf) {
      return new SetSoundboard(
          buf.method_10811(), buf.method_10800(256), buf.method_10800(256), buf.readFloat());
    }

    public static void handle(SetSoundboard msg, Supplier<NetworkEvent.Context> ctx) {
      class_3222 player = ctx.get().getSender();
      if (player != null) setBoard(player, msg.pos, msg.mob, msg.sound, msg.pitch);
      ctx.get().setPacketHandled(true);
    }
  }

  /**
   * Returns without a change or a message when either id parses to null, or when method_5707
   * between the player and class_243.method_24953 of pos is above 100.0.
   */
  static void setBoard(
      class_3222 player, class_2338 pos, String mobId, String soundId, float pitch) {
    class_2960 mob = class_2960.method_12829(mobId);
    class_2960 sound = class_2960.method_12829(soundId);
    if (mob == null || sound == null) return;
    if (player.method_5707(class_243.method_24953(pos)) > 100.0D) return;
    // The block entity is looked up in the player's own level; anything other than a
    // SoundboardBlockEntity at pos is ignored, and the player is told only after a successful set.
    if (player.method_37908().method_8321(pos) instanceof SoundboardBlockEntity board) {
      board.set(mob, sound, pitch);
      told(player, mob, sound, "message.natureworkshop.soundboard.set");
    }
  }

  /**
   * The shown name is the registered type's method_5897 when mob is in field_41177, and otherwise
   * the id's own text, so an unknown mob id still yields a message. It is passed with
   * MobSounds.label(sound, mob) as the two arguments of the translated key, and the final true
   * goes through to Notices.tell.
   */
  static void told(class_1657 player, class_2960 mob, class_2960 sound, String key) {
    class_2561 who =
        class_7923.field_41177.method_10250(mob)
            ? class_7923.field_41177.method_10223(mob).method_5897()
            : class_2561.method_43470(mob.toString());
    Notices.tell(
        player,
        class_2561.method_43469(
            key, who, MobSounds.label(sound, mob)),
        true);
  }
}
