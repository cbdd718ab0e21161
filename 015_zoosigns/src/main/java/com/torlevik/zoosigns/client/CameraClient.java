package com.torlevik.zoosigns.client;

import com.torlevik.zoosigns.CameraItem;
import com.torlevik.zoosigns.ZooPackets;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.class_1011;
import net.minecraft.class_1109;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1675;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_3966;

import org.jetbrains.annotations.Nullable;

/**
 * Everything the camera needs on the client side: the zoom while the camera
 * is raised, the two-frame delay before a photo (with the HUD hidden
 * meanwhile), the viewfinder overlay, and the upload of shots to the server
 * in chunks. Portrait shots are taken at once, without the frame delay.
 */
public final class CameraClient {
  private CameraClient() {
  }

  /** How far a portrait looks for its subject. */
  private static final double REACH = 48.0D;

  /** 1 = no zoom, smaller = closer. */
  private static float zoom = 1.0F;
  /** Frames until a pending capture fires (0 = idle). */
  private static int pending;
  /** The user's HUD preference, remembered while we hide it for a clean frame. */
  private static boolean hudWas;
  /** Remaining flash frames after a shot. */
  private static int flash;
  /**
   * Seeded from the clock within 0..65535, so a new run does not start numbering its uploads at
   * the same value each time.
   */
  private static int uploads = (int) (System.nanoTime() & 0xFFFF);

  private static boolean raised() {
    class_1657 player = class_310.method_1551().field_1724;
    return player != null && player.method_6115() && player.method_6030().method_7909() instanceof CameraItem;
  }

  /** Zoomed field of view while the camera is raised or a shot is pending. */
  public static float fov(float modifier) {
    // The zoom still applies while a shot is pending, so the captured frame keeps it even if the
    // camera was lowered during the delay.
    return raised() || pending > 0 ? modifier * zoom : modifier;
  }

  /** Whether to hide the hand: while the camera is raised or a shot is pending. */
  public static boolean hideHand() {
    return raised() || pending > 0;
  }

  /** Scroll to zoom while sighting; true if it consumed the wheel. */
  public static boolean onScroll(double dy) {
    if (!raised()) {
      return false;
    }
    // Each notch multiplies or divides by 0.85. The result is clamped to 0.12..1, which the
    // viewfinder shows as x1.0 up to x8.3.
    zoom = class_3532.method_15363(zoom * (dy > 0 ? 0.85F : 1.0F / 0.85F), 0.12F, 1.0F);
    return true;
  }

  /** Resets the zoom once the camera is down and ticks the photo cache. */
  static void onTick() {
    if (!raised() && pending == 0) {
      // The zoom is kept while a shot is pending, for the same reason as in fov.
      zoom = 1.0F;
    }
    PhotoCache.tick();
  }

  /**
   * The player snapped. Photo: arm the two-frame delay (hide the HUD meanwhile).
   * Portrait: capture this instant, find and read the subject.
   */
  public static void snap(class_1309 user, boolean portrait) {
    class_310 mc = class_310.method_1551();
    // Only the local player can snap, and only one shot can be in flight at a time.
    if (user != mc.field_1724 || mc.field_1724 == null || pending > 0) {
      return;
    }
    // No paper: no shot at all, no click, no flash, no delay.
    if (!mc.field_1724.method_31549().field_7477
        && mc.field_1724.method_31548().method_18861(class_1802.field_8407) <= 0) {
      mc.field_1724.method_7353(
          class_2561.method_43471("message.zoosigns.camera.no_paper"), true);
      return;
    }
    if (portrait) {
      class_1309 target = aimedAt(mc.field_1724);
      if (target == null) {
        mc.field_1724.method_7353(
            class_2561.method_43471("message.zoosigns.camera.no_animal"), true);
        return;
      }
      byte[] png = portrait(mc.field_1724, target);
      if (png != null) {
        shutter(mc);
        // Kind 1 is a portrait and carries the subject's type id. Plain photos send kind 0 with an
        // empty mob.
        upload(1,
            class_1299.method_5890(target.method_5864()).toString(), png);
      }
      return;
    }
    // The HUD flag is saved before it is forced, so onFrame can restore the user's own choice.
    hudWas = mc.field_1690.field_1842;
    mc.field_1690.field_1842 = true;
    // The capture fires on the second onFrame call from now, giving a frame rendered without the
    // HUD.
    pending = 2;
  }

  /** Called every frame; captures the screen once the delay runs out. */
  public static void onFrame() {
    if (pending == 0) {
      return;
    }
    // The counter is decremented first, so 2 waits one frame and captures on the next.
    if (--pending > 0) {
      return;
    }
    class_310 mc = class_310.method_1551();
    try {
      // Screenshot of the main framebuffer.
      try (class_1011 frame = class_318.method_1663(mc.method_1522())) {
        byte[] png = cut(frame, 384, 256);
        // A shot over 600_000 bytes is redone at 288x192 instead, the same size limit the photo
        // reply decodes with.
        if (png.length > 600_000) {
          png = cut(frame, 288, 192);
        }
        shutter(mc);
        upload(0, "", png);
      }
    } catch (Exception ignored) {
    } finally {
      // The HUD is restored even when the capture or encoding throws.
      mc.field_1690.field_1842 = hudWas;
    }
  }

  /**
   * One frame to one image: the center crop at the requested aspect (never
   * stretching), scaled to w×h and encoded as PNG.
   */
  private static byte[] cut(class_1011 frame, int w, int h) throws IOException {
    int fw = frame.method_4307();
    int fh = frame.method_4323();
    float aspect = (float) w / h;
    // Example: a 1920x1080 frame at 3:2 gives 1620x1080, cropped from x=150. A frame narrower than
    // 3:2 keeps its full width and crops height instead.
    int cw = (float) fw / fh > aspect ? Math.round(fh * aspect) : fw;
    int ch = (float) fw / fh > aspect ? fh : Math.round(fw / aspect);
    try (class_1011 out = new class_1011(w, h, false)) {
      frame.method_4300((fw - cw) / 2, (fh - ch) / 2, cw, ch, out);
      return out.method_24036();
    }
  }

  // PORTRAIT

  /** The living thing in the reticle: exact hit first, cone pick otherwise. */
  @Nullable
  private static class_1309 aimedAt(class_1657 player) {
    class_243 eye = player.method_33571();
    class_243 look = player.method_5828(1.0F);
    class_243 end = eye.method_1019(look.method_1021(REACH));
    // The swept box is grown by 4, so entities just off the ray are found by both the exact pick
    // and the cone search.
    class_238 box = player.method_5829().method_18804(look.method_1021(REACH)).method_1014(4.0D);
    // Players, dead entities and anything failing the other check are never chosen.
    Predicate<class_1297> animal =
        e -> e instanceof class_1309 && !(e instanceof class_1657)
            && !e.method_7325() && e.method_5805();
    class_3966 hit = class_1675.method_18075(
        player, eye, end, box, animal, REACH * REACH);
    if (hit != null && hit.method_17782() instanceof class_1309 living) {
      return living;
    }
    class_1309 best = null;
    double bestMiss = Math.toRadians(6.0D);
    for (class_1297 e : player.method_37908().method_8333(player, box, animal)) {
      class_243 to = e.method_5829().method_1005().method_1020(eye);
      double distance = to.method_1033();
      // Entities under 0.5 from the eye are skipped, as are those beyond REACH. The box corners
      // reach past REACH.
      if (distance < 0.5D || distance > REACH) {
        continue;
      }
      // The dot product is clamped because rounding can push it just outside [-1, 1], where acos
      // gives NaN.
      double angle = Math.acos(class_3532.method_15350(to.method_1029().method_1026(look), -1.0, 1.0));
      // The subject's angular half-width plus 0.25 is subtracted, so wide mobs count from their
      // edge. Example: width 1 at distance 10 allows about 4.3 degrees. Only misses under 6
      // degrees qualify.
      double miss = angle - Math.atan2(e.method_17681() / 2.0D + 0.25D, distance);
      if (miss < bestMiss) {
        bestMiss = miss;
        best = (class_1309) e;
      }
    }
    return best;
  }

  /**
   * Renders the subject once to find its framing, then again framed at 256,
   * and returns that as PNG; null if either render or the encoding fails.
   */
  @Nullable
  private static byte[] portrait(class_1657 player, class_1309 target) {
    float yaw = class_3532.method_15393(target.field_6283 - player.method_36454());
    class_1011 first = LookProbe.render(target, LookProbe.Framing.NONE, yaw);
    if (first == null) {
      return null;
    }
    LookProbe.Framing framing = LookProbe.Framing.of(first);
    // The probe image is closed before the second render, so only one image is held at a time.
    first.close();
    class_1011 image = LookProbe.render(target, framing, yaw, 256);
    if (image == null) {
      return null;
    }
    try {
      return image.method_24036();
    } catch (IOException broken) {
      return null;
    } finally {
      // The final image is always closed, whether encoding succeeds or not.
      image.close();
    }
  }

  /** The shot feedback: click + white flash. */
  private static void shutter(class_310 mc) {
    // The flash lasts six overlay draws. See onGui.
    flash = 6;
    mc.method_1483().method_4873(
        class_1109.method_4757(class_3417.field_17484, 1.6F, 0.9F));
  }

  /** Ships the shot to the server in 30000-byte pieces. */
  private static void upload(int kind, String mob, byte[] png) {
    int id = ++uploads;
    // This rounds up. Example: 65000 bytes gives 3 pieces of 30000, 30000 and 5000. An empty array
    // sends nothing.
    int count = (png.length + 30000 - 1) / 30000;
    for (int i = 0; i < count; i++) {
      byte[] piece = Arrays.copyOfRange(png, i * 30000,
          Math.min(png.length, (i + 1) * 30000));
      ZooClient.send(new ZooPackets.PhotoUpload(id, i, count, kind, mob, piece));
    }
  }

  // OVERLAY

  /** Flash + viewfinder, drawn at HUD layer while the camera is raised. */
  static void onGui(class_332 gfx) {
    class_310 mc = class_310.method_1551();
    int sw = gfx.method_51421();
    int sh = gfx.method_51443();

    if (flash > 0) {
      // The alpha is flash*40, so 240 down to 40 over the six draws before it stops.
      gfx.method_25294(0, 0, sw, sh, (flash * 40) << 24 | 0xFFFFFF);
      flash--;
    }

    if (!raised() || mc.field_1724 == null) {
      return;
    }
    boolean portrait = CameraItem.portrait(mc.field_1724.method_6030());
    // The frame center-crops to 3:2 like the capture. Portrait also
    // squares it: one third of the shorter side, centered.
    float aspect = 1.5F;
    // Example on a 480x270 GUI: the frame is 405x270 with corners at (49,12) and (430,258). In
    // portrait, half = min(381,246)/3 = 82, a 164-pixel square.
    int fw = (float) sw / sh > aspect ? Math.round(sh * aspect) : sw;
    int fh = (float) sw / sh > aspect ? sh : Math.round(sw / aspect);
    int x0 = (sw - fw) / 2 + 12;
    int y0 = (sh - fh) / 2 + 12;
    int x1 = (sw + fw) / 2 - 12;
    int y1 = (sh + fh) / 2 - 12;
    if (portrait) {
      int half = Math.min(x1 - x0, y1 - y0) / 3;
      x0 = sw / 2 - half;
      x1 = sw / 2 + half;
      y0 = sh / 2 - half;
      y1 = sh / 2 + half;
    }
    int ink = 0xDDFFFFFF;
    // The corner arms are a tenth of the frame width, but never under 8 pixels.
    int arm = Math.max(8, (x1 - x0) / 10);
    for (int[] c : new int[][] {{x0, y0, 1, 1}, {x1, y0, -1, 1}, {x0, y1, 1, -1}, {x1, y1, -1, -1}}) {
      gfx.method_25294(Math.min(c[0], c[0] + c[2] * arm), c[1] - 1,
          Math.max(c[0], c[0] + c[2] * arm), c[1] + 1, ink);
      gfx.method_25294(c[0] - 1, Math.min(c[1], c[1] + c[3] * arm),
          c[0] + 1, Math.max(c[1], c[1] + c[3] * arm), ink);
    }
    // Center reticle.
    gfx.method_25294(sw / 2 - 5, sh / 2, sw / 2 + 6, sh / 2 + 1, ink);
    gfx.method_25294(sw / 2, sh / 2 - 5, sw / 2 + 1, sh / 2 + 6, ink);
    // Recording dot and status line.
    if ((mc.field_1724.field_6012 / 10) % 2 == 0) {
      gfx.method_25294(x0 + 6, y0 + 6, x0 + 11, y0 + 11, 0xFFE03030);
    }
    String mode = class_2561.method_43471(portrait
        ? "screen.zoosigns.camera.portrait" : "screen.zoosigns.camera.photo").getString();
    gfx.method_51433(mc.field_1772, mode, x0 + 15, y0 + 5, ink, true);
    String times = "x" + String.format(Locale.ROOT, "%.1f", 1.0F / zoom);
    gfx.method_51433(mc.field_1772, times,
        x1 - 6 - mc.field_1772.method_1727(times), y1 - 13, ink, true);
    // Portrait: name the subject in the reticle.
    if (portrait) {
      class_1309 target = aimedAt(mc.field_1724);
      if (target != null) {
        String name = target.method_5477().getString();
        gfx.method_51433(mc.field_1772, name, sw / 2 - mc.field_1772.method_1727(name) / 2, y1 + 6, 0xFFFFE080, true);
      }
    }
    // No paper: say so in pink.
    boolean paper = mc.field_1724.method_31549().field_7477
        || mc.field_1724.method_31548().method_18861(class_1802.field_8407) > 0;
    if (!paper) {
      String none = class_2561.method_43471(
          "message.zoosigns.camera.no_paper").getString();
      gfx.method_51433(mc.field_1772, none,
          sw / 2 - mc.field_1772.method_1727(none) / 2, y0 + 5, 0xFFFF8080, true);
    }
  }
}
