package com.torlevik.zoosigns;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1299;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * The mod's network messages. Every payload is a {@link Msg} record (typed,
 * encodable, decodable in one place):
 * <ul>
 * <li>{@link EditSign}: client &rarr; server; apply an edit to an exhibit sign
 * within reach.</li>
 * <li>{@link WantSample}/{@link Sample}: ask the server for a fresh sample of
 * an entity type; the server answers with it.</li>
 * <li>{@link PhotoUpload}: one chunk of a camera shot, client &rarr; server.</li>
 * <li>{@link WantPhoto}/{@link PhotoData}: fetch a stored photo file.</li>
 * </ul>
 */
public final class ZooPackets {
  private ZooPackets() {
  }

  /** A packet with a channel and a fixed encoding. */
  public interface Msg {
    class_2960 channel();
    void write(class_2540 buf);

    default class_2540 buf() {
      class_2540 buf = PacketByteBufs.create();
      write(buf);
      return buf;
    }
  }

  /**
   * Every channel is namespaced under the mod id. The client must listen on exactly these ids for
   * the two server-to-client messages.
   */
  public static final class_2960 EDIT_SIGN = ZooSigns.id("edit_exhibit_sign");
  public static final class_2960 WANT_SAMPLE = ZooSigns.id("want_sample");
  public static final class_2960 SAMPLE = ZooSigns.id("sample");
  public static final class_2960 PHOTO_UPLOAD = ZooSigns.id("photo_upload");
  public static final class_2960 WANT_PHOTO = ZooSigns.id("want_photo");
  public static final class_2960 PHOTO_DATA = ZooSigns.id("photo_data");

  static void register() {
    // Each receiver decodes before handing off to the server thread. The buffer is only valid
    // inside the callback, and the decoded record is what crosses threads.
    ServerPlayNetworking.registerGlobalReceiver(EDIT_SIGN, (server, player, handler, buf, reply) -> {
      EditSign msg = EditSign.decode(buf);
      server.execute(() -> edit(player, msg));
    });
    ServerPlayNetworking.registerGlobalReceiver(WANT_SAMPLE, (server, player, handler, buf, reply) -> {
      WantSample msg = WantSample.decode(buf);
      server.execute(() -> WantSample.handle(msg, player));
    });
    ServerPlayNetworking.registerGlobalReceiver(PHOTO_UPLOAD, (server, player, handler, buf, reply) -> {
      PhotoUpload msg = PhotoUpload.decode(buf);
      // The record is unpacked here, so Photos never sees the message type.
      server.execute(() -> Photos.receive(player, msg.upload, msg.index, msg.count, msg.kind, msg.mob, msg.data));
    });
    ServerPlayNetworking.registerGlobalReceiver(WANT_PHOTO, (server, player, handler, buf, reply) -> {
      WantPhoto msg = WantPhoto.decode(buf);
      server.execute(() -> WantPhoto.handle(msg, player));
    });
  }

  /** Sends any message to one player. */
  static void send(class_3222 player, Msg msg) {
    // A fresh buffer is written per send, so a message object can be sent again or to several
    // players.
    ServerPlayNetworking.send(player, msg.channel(), msg.buf());
  }

  // EDIT SIGN: NBT payload, applied to the sign on the server when the player is within 10 blocks.

  public record EditSign(class_2338 pos, class_2487 look) implements Msg {
    @Override
    public class_2960 channel() {
      return EDIT_SIGN;
    }

    @Override
    public void write(class_2540 buf) {
      encode(this, buf);
    }

    public static void encode(EditSign m, class_2540 buf) {
      // The field order here must match decode below exactly.
      buf.method_10807(m.pos);
      buf.method_10794(m.look);
    }

    public static EditSign decode(class_2540 buf) {
      return new EditSign(buf.method_10811(), buf.method_10798());
    }
  }

  static void edit(class_3222 player, EditSign msg) {
    // A null tag is rejected, as is a player more than 10 blocks away. The limit is 100 because it
    // is the square of that 10-block reach. Both cases are dropped without a reply.
    if (msg.look() == null || player.method_5707(class_243.method_24953(msg.pos())) > 100.0D) {
      return;
    }
    // Anything other than an exhibit sign at that position is ignored, including an empty or
    // unloaded spot.
    if (player.method_37908().method_8321(msg.pos()) instanceof ExhibitSignBlockEntity sign) {
      sign.applyEdit(msg.look());
    }
  }

  // WANT SAMPLE: ask the server for a fresh sample of one entity type.

  public record WantSample(String kind) implements Msg {
    @Override
    public class_2960 channel() {
      return WANT_SAMPLE;
    }

    @Override
    public void write(class_2540 buf) {
      encode(this, buf);
    }

    public static void encode(WantSample m, class_2540 buf) {
      // The 256 limit must match the one in decode, or a long id would write fine but fail to
      // read.
      buf.method_10788(m.kind, 256);
    }

    public static WantSample decode(class_2540 buf) {
      return new WantSample(buf.method_10800(256));
    }

    static void handle(WantSample msg, class_3222 player) {
      class_2487 look = sampleFor(player, msg.kind);
      // Unknown type ids get no answer at all, so a client waiting for a Sample must not count on
      // one arriving.
      if (look != null) {
        ZooPackets.send(player, new Sample(msg.kind, look));
      }
    }
  }

  /** The fresh sample for a type id, or null if the id isn't a known type. */
  @Nullable
  static class_2487 sampleFor(class_3222 player, String typeId) {
    class_2960 id = class_2960.method_12829(typeId);
    // An unparsable string and a well-formed id with no registered type both end in null.
    if (id == null || !class_7923.field_41177.method_10250(id)) {
      return null;
    }
    class_1299<?> type = (class_1299<?>) class_7923.field_41177.method_10223(id);
    // The sample is made in the player's own world at the player's position.
    return Zoo.sample(player.method_51469(), type, player.method_24515());
  }

  public record Sample(String kind, class_2487 look) implements Msg {
    @Override
    public class_2960 channel() {
      return SAMPLE;
    }

    @Override
    public void write(class_2540 buf) {
      encode(this, buf);
    }

    public static void encode(Sample m, class_2540 buf) {
      buf.method_10788(m.kind, 256);
      buf.method_10794(m.look);
    }

    public static Sample decode(class_2540 buf) {
      return new Sample(buf.method_10800(256), buf.method_10798());
    }

  }

  public record PhotoUpload(int upload, int index, int count, int kind, String mob, byte[] data) implements Msg {
    @Override
    public class_2960 channel() {
      return PHOTO_UPLOAD;
    }

    @Override
    public void write(class_2540 buf) {
      encode(this, buf);
    }

    public static void encode(PhotoUpload m, class_2540 buf) {
      buf.method_10804(m.upload);
      buf.method_10804(m.index);
      buf.method_10804(m.count);
      buf.method_10804(m.kind);
      // The 128 and 30000 limits must stay equal to those in decode. 30000 is also the chunk size
      // the camera client splits uploads into.
      buf.method_10788(m.mob, 128);
      buf.method_10813(m.data);
    }

    public static PhotoUpload decode(class_2540 buf) {
      // Arguments are read in the same order encode wrote them: upload, index, count, kind, mob,
      // then the bytes.
      return new PhotoUpload(buf.method_10816(), buf.method_10816(), buf.method_10816(), buf.method_10816(),
          buf.method_10800(128), buf.method_10803(30000));
    }
  }

  // WANT PHOTO / PHOTO DATA: pull a stored photo's bytes for a client to show.

  public record WantPhoto(String id) implements Msg {
    @Override
    public class_2960 channel() {
      return WANT_PHOTO;
    }

    @Override
    public void write(class_2540 buf) {
      encode(this, buf);
    }

    public static void encode(WantPhoto m, class_2540 buf) {
      buf.method_10788(m.id, 64);
    }

    public static WantPhoto decode(class_2540 buf) {
      return new WantPhoto(buf.method_10800(64));
    }

    static void handle(WantPhoto msg, class_3222 player) {
      // Ids that fail validation get no reply, and nothing is read from disk for them.
      if (!Photos.validId(msg.id)) {
        return;
      }
      byte[] png = Photos.read(player.field_13995, msg.id);
      // A missing or unreadable photo is still answered, with zero bytes, so the client always
      // hears back for a valid id.
      ZooPackets.send(player, new PhotoData(msg.id, png == null ? new byte[0] : png));
    }
  }

  public record PhotoData(String id, byte[] data) implements Msg {
    @Override
    public class_2960 channel() {
      return PHOTO_DATA;
    }

    @Override
    public void write(class_2540 buf) {
      encode(this, buf);
    }

    public static void encode(PhotoData m, class_2540 buf) {
      buf.method_10788(m.id, 64);
      buf.method_10813(m.data);
    }

    public static PhotoData decode(class_2540 buf) {
      // The 600_000 cap matches the size at which the camera falls back to its smaller capture.
      return new PhotoData(buf.method_10800(64), buf.method_10803(600_000));
    }
  }
}
