/*
 * Panel that edits the settings of the shaper held in one hand. It reads them on open, lets clicks
 * change depth, direction with speed, reach and the Shape/Reset mode, and sends them to the server
 * on Done or Enter. The draw methods read the same fields that clicked changes. tick eases
 * shownLevel, shownAngle and shownStill toward targets, so the glass level, pond rotation and
 * still-to-flow fade animate. The inherited age drives the rising-sea opening, waves, bubbles and
 * ripples, and clicks are swallowed until the sea has mostly risen. Boxes from mode, button,
 * speedChip, wayAt and the keep methods serve both drawing and hit tests.
 */
package com.torlevik.natureworkshop.wavecaster.client;

import com.torlevik.natureworkshop.net.NWNetwork;
import com.torlevik.natureworkshop.registry.NWItems;
import com.torlevik.natureworkshop.wavecaster.WaterShaperItem;
import com.torlevik.terrariums.client.render.Sprites;
import com.torlevik.terrariums.client.render.WaterSpeeds;
import com.torlevik.terrariums.client.screen.FittedScreen;
import com.torlevik.terrariums.client.screen.Gfx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The shaper's settings panel, in the terrariums {@link FittedScreen} idiom.
 *
 * <p>Three controls — depth, flow direction with its speed, and reach — plus
 * a Shape/Reset mode switch. While <em>Reset</em> is on, depth and direction
 * are drawn dimmed and ignore clicks; reach stays live. The water in the
 * controls is drawn from {@code block/water_still} and {@code block/water_flow}
 * through {@link WaterSpeeds}.</p>
 *
 * <p>Escape or <em>Cancel</em> closes without sending; Enter or <em>Done</em>
 * sends the settings to the server.</p>
 */
public class WaterShaperScreen extends FittedScreen {
  /**
   * Panel size in screen pixels, passed to FittedScreen.
   */
  private static final int W = 320;
  private static final int H = 214;

  // Frame and sea palette.
  private static final int WOOD_LIGHT = 0xFFC9BCA2;
  private static final int WOOD = 0xFF9C8D74;
  private static final int WOOD_DARK = 0xFF6B5E4A;
  private static final int WOOD_EDGE = 0xFF3E352A;
  private static final int GOLD = 0xFFE8B84A;
  private static final int GOLD_DARK = 0xFF9A6E22;
  private static final int SEA_TOP = 0xFF0E3556;
  private static final int SEA_BOTTOM = 0xFF07192C;
  private static final int FOAM = 0xFFE8F8FF;
  private static final int TEXT = 0xFFDDF3FF;
  private static final int TEXT_SOFT = 0xFF8FB4CC;

  // Glass and pond colours.
  private static final int GLASS = 0x66CDEFFF;
  private static final int GLASS_EDGE = 0xFFB9E6F7;
  private static final int STONE = 0xFF7C878B;
  private static final int STONE_DARK = 0xFF4E575B;
  private static final int STONE_LIGHT = 0xFFA9B3B6;
  private static final int SAND = 0xFFD8C690;

  /**
   * Depth runs 1..16; 0 is reserved for Keep.
   */
  private static final int LEVELS = 16;

  /** Every neighbour, clockwise from due north. */
  private static final int[][] WAYS = {
      {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};

  /** How many ticks the sea takes to rise into the frame. */
  private static final float FILL = 14f;

  // The depth glass.
  private static final int GX0 = 30, GX1 = 64, GY0 = 70, GY1 = 154;

  // The flow pond.
  private static final int PX0 = 122, PX1 = 198, PY0 = 64, PY1 = 140;

  // Speed: one row of chips under the pond, with the speeds they name.
  private static final int SPEED_Y = 144, SPEED_W = 19;
  /**
   * Indexed by the speed value, so speed 0 reads "1×" and speed 3 reads "2×".
   */
  private static final String[] SPEED_NAMES = {"1×", "½×", "¼×", "2×"};
  /** The speed each chip stands for, left to right. */
  private static final int[] SPEED_ORDER = {2, 1, 0, 3};

  // The reach swatches, one per option.
  private static final int RX0 = 230, RX1 = 302, RY0 = 66, RH = 22;

  private static final int BUTTON_Y = 186;

  /**
   * The hand whose item is edited; done sends it as 0 for main hand and 1 for off hand.
   */
  private final InteractionHand hand;

  /**
   * 0 means Keep and is shown as "?"; otherwise 1..LEVELS.
   */
  private int depth;
  /**
   * -1 means Keep, 0 means still, and 1..8 index WAYS shifted by one.
   */
  private int look;
  /**
   * Reach option 0..3, matching the four swatches.
   */
  private int brush;
  /**
   * -1 means no speed; otherwise an index into SPEED_NAMES.
   */
  private int speed;
  private boolean reset;

  /**
   * Set on the first draw so the opening sound plays once.
   */
  private boolean splashed;
  /**
   * Values drawn this frame, eased toward targetLevel, targetAngle and targetStill in tick.
   */
  private float shownLevel;
  private float shownAngle;
  private float shownStill = 1f;

  /**
   * Each ripple is {x, y, age at birth}; drawRipples ages them out.
   */
  private final List<float[]> ripples = new ArrayList<>();

  public WaterShaperScreen(InteractionHand hand) {
    super(Component.translatable("screen.natureworkshop.shaper"), W, H, "wavecaster");
    this.hand = hand;
    // Without a player, the empty stack yields whatever WaterShaperItem.read gives for no data.
    ItemStack stack = Minecraft.getInstance().player == null
        ? ItemStack.EMPTY
        : Minecraft.getInstance().player.getItemInHand(hand);
    WaterShaperItem.Settings s = WaterShaperItem.read(stack);
    this.depth = s.depth();
    this.look = s.look();
    this.brush = s.brush();
    this.reset = s.reset();
    // A direction stored without a speed opens on the first speed chip.
    this.speed = s.speed() < 0 && s.look() >= 0 ? 0 : s.speed();
    // Starting at the targets means nothing animates on the first frames.
    this.shownLevel = targetLevel();
    this.shownAngle = targetAngle();
    this.shownStill = targetStill();
  }

  /** Opens the panel for the shaper held in the given hand. */
  public static void open(InteractionHand hand) {
    Minecraft.getInstance().gui.setScreen(new WaterShaperScreen(hand));
  }

  /**
   * All panel strings live under the screen.natureworkshop key prefix.
   */
  private String say(String key, Object... args) {
    return Component.translatable("screen.natureworkshop." + key, args).getString();
  }

  /**
   * An empty glass in Reset, half full (8) for Keep, else the chosen depth.
   */
  private float targetLevel() {
    return reset ? 0f : depth == 0 ? LEVELS / 2f : depth; // ? shows the default
  }

  /**
   * Keep and still return the current angle, so the pond does not spin when flow goes away. For
   * example, north (0, -1) gives 180 degrees and east (1, 0) gives -90.
   */
  private float targetAngle() {
    if (look <= 0) {
      return shownAngle;
    }
    int[] w = WAYS[look - 1];
    return (float) Math.toDegrees(Math.atan2(-w[0], w[1]));
  }

  /**
   * 1 shows only still water, and 0 shows the flowing layer fully.
   */
  private float targetStill() {
    return reset || look <= 0 ? 1f : 0f;
  }

  // --- the water it is showing -----------------------------------------

  private static TextureAtlasSprite water(String name) {
    return Sprites.block(Identifier.fromNamespaceAndPath("minecraft", "block/" + name));
  }

  /**
   * Outside a world there is no biome to sample, so a fixed colour is used.
   */
  private static int waterColour() {
    var mc = Minecraft.getInstance();
    return mc.level == null || mc.player == null
        ? 0x3F76E4
        : BiomeColors.getAverageWaterColor(mc.level, mc.player.blockPosition());
  }

  /**
   * Stamped with the current age so drawRipples can time it.
   */
  private void ripple(double x, double y) {
    ripples.add(new float[] {(float) x, (float) y, age});
  }

  @Override
  protected void draw(Gfx gfx, int mx, int my, float partialTick) {
    final float time = age + partialTick;
    if (!splashed) {
      splashed = true;
      Minecraft.getInstance().getSoundManager()
          .play(SimpleSoundInstance.forUI(SoundEvents.BUCKET_EMPTY, 1.15f, 0.6f));
    }

    drawFrame(gfx);

    // Quadratic ease-out over FILL ticks. At age 7, t = 0.5, eased = 0.75 and the sea top sits at
    // round(206 - 198 * 0.75) = 58.
    final float t = Mth.clamp(time / FILL, 0f, 1f);
    final float eased = 1f - (1f - t) * (1f - t);
    final int seaTop = 8;
    final int seaBottom = H - 8;
    final int top = Math.round(seaBottom - (seaBottom - seaTop) * eased);
    // Controls are clipped to the risen part of the sea, so they appear as the water passes them.
    scissor(gfx, seaTop, top, W - seaTop, seaBottom);
    drawSea(gfx, time);
    drawTitle(gfx);
    drawModes(gfx, mx, my);
    drawGlass(gfx, mx, my, time);
    drawPond(gfx, mx, my, time);
    drawReach(gfx, mx, my, time);
    drawButtons(gfx, mx, my);
    drawRipples(gfx, time);
    gfx.disableScissor();

    // A foam line rides the rising edge until the sea fills the frame.
    if (t < 1f) {
      for (int x = seaTop; x < W - seaTop; x++) {
        int y = top + Math.round(1.5f * Mth.sin(x * 0.25f + time * 0.9f));
        gfx.fill(x, y - 1, x + 1, y + 1, FOAM);
      }
    }
  }

  private void drawFrame(Gfx gfx) {
    // Drop shadow offset by two pixels.
    gfx.fill(2, 2, W + 2, H + 2, 0x60000000);
    gfx.fill(0, 0, W, H, WOOD_EDGE);
    gfx.fill(1, 1, W - 1, H - 1, WOOD);
    for (int x = 1; x < W - 1; x++) {
      for (int band : new int[]{2, 4, H - 5, H - 3}) {
        // The grain pattern depends only on coordinates, so it stays the same from frame to frame.
        if ((x * 7 + band * 3) % 23 < 9) {
          gfx.fill(x, band, x + 1, band + 1, (x + band) % 3 == 0 ? WOOD_DARK : WOOD_LIGHT);
        }
      }
    }
    for (int y = 1; y < H - 1; y++) {
      for (int band : new int[]{2, 4, W - 5, W - 3}) {
        if ((y * 5 + band) % 19 < 7) {
          gfx.fill(band, y, band + 1, y + 1, (y + band) % 3 == 0 ? WOOD_DARK : WOOD_LIGHT);
        }
      }
    }
    gfx.fill(1, 1, W - 1, 2, WOOD_LIGHT);
    gfx.fill(1, 1, 2, H - 1, WOOD_LIGHT);
    gfx.fill(7, 7, W - 7, 8, WOOD_EDGE);
    gfx.fill(7, H - 8, W - 7, H - 7, WOOD_EDGE);
    gfx.fill(7, 7, 8, H - 7, WOOD_EDGE);
    gfx.fill(W - 8, 7, W - 7, H - 7, WOOD_EDGE);
    // Gold studs in the four corners.
    for (int[] c : new int[][]{{3, 3}, {W - 6, 3}, {3, H - 6}, {W - 6, H - 6}}) {
      gfx.fill(c[0], c[1], c[0] + 3, c[1] + 3, GOLD_DARK);
      gfx.fill(c[0], c[1], c[0] + 2, c[1] + 2, GOLD);
    }
  }

  /** The sea behind the controls, with drifting wave lines. */
  private void drawSea(Gfx gfx, float time) {
    gfx.fillGradient(8, 8, W - 8, H - 8, SEA_TOP, SEA_BOTTOM);
    for (int band = 0; band < 6; band++) {
      float phase = time * 0.035f + band * 1.7f;
      for (int x = 8; x < W - 8; x += 2) {
        int y = 14 + band * 34
            + Math.round(5f * Mth.sin(x * 0.045f + phase) + 3f * Mth.sin(x * 0.11f - phase * 1.3f));
        // Wave pixels that would touch the frame border are skipped.
        if (y > 8 && y < H - 9) {
          gfx.fill(x, y, x + 2, y + 1, 0x14BFE9FF);
        }
      }
    }
  }

  private void drawTitle(Gfx gfx) {
    String title = this.title.getString().toUpperCase(Locale.ROOT);
    // Extra width leaves room for the 16 px item icon and padding around the text.
    int tw = font.width(title) + 34;
    int x0 = (W - tw) / 2;
    rounded(gfx, x0, 12, x0 + tw, 28, 2, GOLD_DARK);
    rounded(gfx, x0 + 1, 13, x0 + tw - 1, 27, 2, GOLD);
    gfx.fill(x0 + 3, 14, x0 + tw - 3, 15, 0x60FFFFFF);
    gfx.raw().item(new ItemStack(NWItems.WATER_SHAPER.get()), x0 + 3, 12);
    gfx.drawString(font, title, x0 + 23, 16, 0xFF1C2A40, false);
  }

  // --- modes -------------------------------------------------------------

  private void drawModes(Gfx gfx, int mx, int my) {
    for (int i = 0; i < 2; i++) {
      int[] b = mode(i);
      // Shape is lit when reset is off, and Reset when it is on.
      boolean on = (i == 1) == reset;
      boolean hot = in(mx, my, b[0], b[1], b[2], b[3]);
      pill(gfx, b, on, hot, say(i == 0 ? "shaper_mode_shape" : "shaper_mode_reset"));
    }
  }

  private int[] mode(int i) {
    return i == 0 ? new int[] {44, 34, 156, 48} : new int[] {164, 34, 276, 48};
  }

  private void pill(Gfx gfx, int[] b, boolean on, boolean hot, String text) {
    rounded(gfx, b[0], b[1], b[2], b[3], 3, on ? GOLD : hot ? 0xFF5B8FB0 : 0xFF2A4F6C);
    rounded(gfx, b[0] + 1, b[1] + 1, b[2] - 1, b[3] - 1, 3, on ? 0xFF2F86C4 : hot ? 0xFF1E5579 : 0xFF143A57);
    gfx.fill(b[0] + 3, b[1] + 2, b[2] - 3, b[1] + 3, 0x40FFFFFF);
    fitted(gfx, text, (b[0] + b[2]) / 2.0f, (b[1] + b[3]) / 2.0f + 0.5f, b[2] - b[0] - 8, on ? 0xFFFFFFFF : TEXT_SOFT);
  }

  /**
   * Labels are drawn at 0.75 scale around cx, and dimmed when the control ignores clicks.
   */
  private void label(Gfx gfx, String text, int cx, int y, boolean live) {
    String s = text.toUpperCase(Locale.ROOT);
    gfx.pose().pushPose();
    gfx.pose().translate(cx, y, 0);
    gfx.pose().scale(0.75f, 0.75f, 1f);
    gfx.drawString(font, s, -font.width(s) / 2, 0, live ? TEXT_SOFT : 0xFF4F6A7E, false);
    gfx.pose().popPose();
  }

  // --- depth --------------------------------------------------------------

  private void drawGlass(Gfx gfx, int mx, int my, float time) {
    boolean live = !reset;
    label(gfx, say("shaper_depth"), (GX0 + GX1) / 2 + 6, 58, live);

    final int ix0 = GX0 + 2, ix1 = GX1 - 2, iy1 = GY1 - 2;
    // room is 80 px, so each level is 5 px. Level 8 puts the surface 40 px above the bottom, at y
    // = 112.
    final int room = iy1 - (GY0 + 2);
    int surface = iy1 - Math.round(room * shownLevel / (float) LEVELS);

    if (surface < iy1) {
      int c = waterColour();
      TextureAtlasSprite still = water("water_still");
      // Tiled still water, tinted with the local water colour.
      scissor(gfx, ix0, surface - 2, ix1, iy1);
      // Tiles stack upward from the bottom until one reaches past the surface, and the scissor
      // trims them 2 px above it.
      for (int y = iy1 - 16; y > surface - 18; y -= 16) {
        for (int x = ix0; x < ix1; x += 16) {
          gfx.raw().blitSprite(RenderPipelines.GUI_TEXTURED, still, x, y, 16, 16,
              ARGB.colorFromFloat(0.9f, ((c >> 16) & 255) / 255f, ((c >> 8) & 255) / 255f, (c & 255) / 255f));
        }
      }
      gfx.disableScissor();
      // A breathing surface rather than a stripe.
      for (int x = ix0; x < ix1; x++) {
        int w = Math.round(Mth.sin(x * 0.5f + time * 0.3f) * 0.8f);
        gfx.fill(x, surface + w - 1, x + 1, surface + w, 0xCCFFFFFF);
        if (w < 0) {
          gfx.fill(x, surface + w, x + 1, surface, 0x66FFFFFF);
        }
      }
      // A few rising bubbles.
      for (int k = 0; k < 4; k++) {
        // Each bubble loops over the water height plus 6, with its own speed and phase.
        float rise = (time * (0.45f + k * 0.13f) + k * 23f) % (iy1 - surface + 6);
        int by = Math.round(iy1 - rise);
        int bx = ix0 + 5 + k * 7 + Math.round(Mth.sin(time * 0.2f + k) * 1.5f);
        // Bubbles at or above the surface are hidden.
        if (by > surface + 1) {
          gfx.fill(bx, by, bx + 2, by + 2, 0x88E6F8FF);
          gfx.fill(bx, by, bx + 1, by + 1, 0xCCFFFFFF);
        }
      }
    }

    // The glass around the water: walls, foot, lip, a glint and a faint pane.
    gfx.fill(GX0, GY0, GX0 + 1, GY1, GLASS_EDGE);
    gfx.fill(GX1 - 1, GY0, GX1, GY1, GLASS_EDGE);
    gfx.fill(GX0, GY1 - 1, GX1, GY1, GLASS_EDGE);
    gfx.fill(GX0 - 2, GY0, GX1 + 2, GY0 + 1, GLASS_EDGE);
    gfx.fill(GX0 + 3, GY0 + 4, GX0 + 4, GY1 - 6, 0x55FFFFFF);
    gfx.fill(GX0 + 1, GY0 + 1, GX1 - 1, GY1 - 1, 0x18CDEFFF);

    // Markers: a tick for every level, longer at even ones and the chosen one;
    // numbers at the even levels and the chosen one.
    boolean hot = live && in(mx, my, GX0, GY0, GX1 + 22, GY1);
    for (int d = 1; d <= LEVELS; d++) {
      int y = iy1 - Math.round(room * d / (float) LEVELS);
      boolean chosen = live && d == depth;
      // Odd unchosen levels get a 3 px tick, and even and chosen levels a 6 px one.
      gfx.fill(d % 2 != 0 && !chosen ? GX1 - 4 : GX1 - 7, y, GX1 - 1,
          y + 1, chosen ? GOLD : 0x99E6F8FF);
      // The even numbers beside a chosen odd level are hidden to avoid overlap. For example, depth
      // 5 hides 4 and 6 and shows 5 in gold.
      boolean crowded = live && depth % 2 == 1 && Math.abs(d - depth) == 1;
      if (d % 2 == 0 && !crowded || chosen) {
        String n = Integer.toString(d);
        gfx.pose().pushPose();
        gfx.pose().translate(GX1 + 3, y - 3, 0);
        gfx.pose().scale(0.75f, 0.75f, 1f);
        gfx.drawString(font, n, 0, 0, chosen ? GOLD : hot ? TEXT : TEXT_SOFT, false);
        gfx.pose().popPose();
      }
    }

    if (live && depth == 0) {
      String q = "?";
      centered(gfx, q, (GX0 + GX1) / 2, (GY0 + GY1) / 2 - 4, TEXT);
    }

    // "Keep" beneath the glass.
    int[] keep = keepDepth();
    // The Keep chip is lit while depth is 0; in Reset it is drawn dimmed.
    chip(gfx, keep, live && depth == 0, live && in(mx, my, keep[0], keep[1], keep[2], keep[3]), live);
  }

  // Each "Keep" chip sits beneath the control it belongs to.
  private int[] keepDepth() {
    return new int[] {GX0 - 10, 161, GX0 + 52, 175};
  }

  private int[] keepLook() {
    return new int[] {PX0 + 2, 161, PX0 + 74, 175};
  }

  private void chip(Gfx gfx, int[] b, boolean on, boolean hot, boolean live) {
    rounded(gfx, b[0], b[1], b[2], b[3], 2, on ? GOLD : hot ? 0xFF5B8FB0 : 0xFF2A4F6C);
    rounded(gfx, b[0] + 1, b[1] + 1, b[2] - 1, b[3] - 1, 2, on ? 0xFF2F86C4 : 0xFF143A57);
    fitted(gfx, say("shaper_keep"), (b[0] + b[2]) / 2.0f, (b[1] + b[3]) / 2.0f + 0.5f,
        b[2] - b[0] - 6, live ? (on ? 0xFFFFFFFF : TEXT_SOFT) : 0xFF4F6A7E);
  }

  // --- direction ------------------------------------------------------------

  private void drawPond(Gfx gfx, int mx, int my, float time) {
    boolean live = !reset;
    label(gfx, say("shaper_flow"), (PX0 + PX1) / 2, 58, live);

    int cx = (PX0 + PX1) / 2, cy = (PY0 + PY1) / 2;

    // Stone rim around a sand bed.
    rounded(gfx, PX0, PY0, PX1, PY1, 6, STONE_DARK);
    rounded(gfx, PX0 + 1, PY0 + 1, PX1 - 1, PY1 - 1, 6, STONE);
    int ix0 = PX0 + 5, iy0 = PY0 + 5, ix1 = PX1 - 5, iy1 = PY1 - 5;
    gfx.fill(ix0, iy0, ix1, iy1, SAND);

    int c = waterColour();
    float r = ((c >> 16) & 255) / 255f, g = ((c >> 8) & 255) / 255f, b = (c & 255) / 255f;
    // Water fades in Reset to show that direction is not applied.
    float a = reset ? 0.35f : 0.92f;

    // Still water at the chosen speed, with flowing water rotated to the
    // chosen way fading in over it.
    scissor(gfx, ix0, iy0, ix1, iy1);
    // No speed is shown at speed 0.
    int shownSpeed = Math.max(0, speed);
    TextureAtlasSprite still = WaterSpeeds.sprite("water_still", shownSpeed);
    for (int y = iy0; y < iy1; y += 16) {
      for (int x = ix0; x < ix1; x += 16) {
        gfx.raw().blitSprite(RenderPipelines.GUI_TEXTURED, still, x, y, 16, 16,
            ARGB.colorFromFloat(a, r, g, b));
      }
    }
    // The flowing layer is skipped once it has almost faded out.
    if (shownStill < 0.99f) {
      TextureAtlasSprite flow = WaterSpeeds.sprite("water_flow", shownSpeed);
      gfx.pose().pushPose();
      gfx.pose().translate(cx, cy, 0);
      gfx.raw().pose().rotate((float) Math.toRadians(shownAngle));
      // A 128 px square of 32 px tiles around the centre. The inner bed is 66 px wide, and its
      // half-diagonal (about 47) stays inside the 64 px half-size at any angle.
      for (int y = -64; y < 64; y += 32) {
        for (int x = -64; x < 64; x += 32) {
          gfx.raw().blitSprite(RenderPipelines.GUI_TEXTURED, flow, x, y, 32, 32,
              ARGB.colorFromFloat(a * (1f - shownStill), r, g, b));
        }
      }
      gfx.pose().popPose();
    }
    gfx.disableScissor();

    // A ring of pebbles around the shore.
    for (int k = 0; k < 24; k++) {
      float ang = k / 24f * 6.2831855f;
      int px = cx + Math.round(Mth.cos(ang) * 37f);
      int py = cy + Math.round(Mth.sin(ang) * 37f);
      // Pebbles are kept inside the rim box.
      px = Mth.clamp(px, PX0 + 1, PX1 - 3);
      py = Mth.clamp(py, PY0 + 1, PY1 - 3);
      gfx.fill(px, py, px + 2, py + 2, k % 3 == 0 ? STONE_LIGHT : STONE_DARK);
    }

    // Nine choices: still in the centre, the eight ways around it.
    for (int l = 0; l <= 8; l++) {
      int[] p = wayAt(l);
      boolean chosen = live && look == l;
      boolean hot = live && in(mx, my, p[0] - 7, p[1] - 7, p[0] + 7, p[1] + 7);
      int col = chosen ? GOLD : hot ? 0xFFFFFFFF : 0xCCE6F8FF;
      if (l == 0) {
        ring(gfx, p[0], p[1], 4.5f, col);
        ring(gfx, p[0], p[1], 2f, col);
      } else {
        arrow(gfx, p[0], p[1], WAYS[l - 1], col, chosen || hot);
      }
    }
    // A "?" shows while the direction is Keep.
    if (live && look < 0) {
      centered(gfx, "?", cx, cy - 16, TEXT);
    }

    // Speed: one row of chips under the compass, dimmed while no direction
    // is chosen.
    boolean speedLive = live && look >= 0;
    for (int i = 0; i < 4; i++) {
      int[] b2 = speedChip(i);
      int sp = SPEED_ORDER[i];
      boolean on = speedLive && speed == sp;
      boolean hot = speedLive && in(mx, my, b2[0], b2[1], b2[2], b2[3]);
      rounded(gfx, b2[0], b2[1], b2[2], b2[3], 2, on ? GOLD : hot ? 0xFF5B8FB0 : 0xFF2A4F6C);
      rounded(gfx, b2[0] + 1, b2[1] + 1, b2[2] - 1, b2[3] - 1, 2, on ? 0xFF2F86C4 : 0xFF143A57);
      // Left to right the chips read ¼×, ½×, 1× and 2×, because each shows
      // SPEED_NAMES[SPEED_ORDER[i]].
      fitted(gfx, SPEED_NAMES[sp], (b2[0] + b2[2]) / 2.0f, (b2[1] + b2[3]) / 2.0f + 0.5f,
          SPEED_W - 4, speedLive ? (on ? 0xFFFFFFFF : TEXT_SOFT) : 0xFF4F6A7E);
    }

    // "Keep" for the direction.
    int[] keep = keepLook();
    chip(gfx, keep, live && look == -1, live && in(mx, my, keep[0], keep[1], keep[2], keep[3]), live);
  }

  /** A speed chip's box, in the row centred under the pond. */
  private int[] speedChip(int i) {
    // total is 82 and the centre is 160, so chip i starts at x = 119 + 21i, and the four chips end
    // at x = 201.
    int total = PX1 - PX0 + 6;
    int x0 = (PX0 + PX1) / 2 - total / 2 + i * (SPEED_W + 2);
    return new int[] {x0, SPEED_Y, x0 + SPEED_W, SPEED_Y + 13};
  }

  /** Where a compass direction sits in the pond. */
  private int[] wayAt(int look) {
    int cx = (PX0 + PX1) / 2, cy = (PY0 + PY1) / 2;
    if (look == 0) {
      return new int[] {cx, cy};
    }
    int[] w = WAYS[look - 1];
    // Cardinals sit 28 px out; diagonals sit round(28 * 0.7071) = 20 px out on each axis.
    float n = (w[0] == 0 || w[1] == 0) ? 1f : 0.7071f; // keep diagonals inside
    return new int[] {cx + Math.round(w[0] * n * 28), cy + Math.round(w[1] * n * 28)};
  }

  private void ring(Gfx gfx, int cx, int cy, float radius, int col) {
    // Larger rings get a dot every 6 degrees, smaller ones every 15.
    for (int a = 0; a < 360; a += radius > 6 ? 6 : 15) {
      int x = cx + Math.round(Mth.cos(a * 0.017453292f) * radius);
      int y = cy + Math.round(Mth.sin(a * 0.017453292f) * radius);
      gfx.fill(x, y, x + 1, y + 1, col);
    }
  }

  /**
   * A water arrow pointing one of the eight ways, drawn pixel by pixel so the
   * diagonals match the cardinals.
   */
  private void arrow(Gfx gfx, int cx, int cy, int[] way, int col, boolean bold) {
    float len = 5f;
    float dx = way[0], dy = way[1];
    // The way is normalised, so diagonal arrows have the same length as cardinal ones.
    float n = (float) Math.sqrt(dx * dx + dy * dy);
    dx /= n;
    dy /= n;
    // A dark outline pass, then the colour: shaft and two barbs as short strokes.
    for (int pass = 0; pass < 2; pass++) {
      int c = pass == 0 ? 0xC0102030 : col;
      // The first pass draws each pixel grown by one on every side, which forms the outline under
      // the coloured pass.
      int o = pass == 0 ? 1 : 0;
      for (float s = -len; s <= len; s += 0.5f) {
        int x = Math.round(cx + dx * s);
        int y = Math.round(cy + dy * s);
        gfx.fill(x - o, y - o, x + 1 + o, y + 1 + o, c);
      }
      for (int side = -1; side <= 1; side += 2) {
        for (float s = 0; s <= 3f; s += 0.5f) {
          // Each barb runs back from the tip along the shaft and sideways by the same amount, so
          // it leaves at 45 degrees.
          float bx = cx + dx * len - dx * s + (-dy * side) * s;
          float by = cy + dy * len - dy * s + (dx * side) * s;
          int x = Math.round(bx), y = Math.round(by);
          gfx.fill(x - o, y - o, x + 1 + o, y + 1 + o, c);
        }
      }
    }
  }

  // --- reach ------------------------------------------------------------------

  private void drawReach(Gfx gfx, int mx, int my, float time) {
    // Reach applies in both modes, so its label is never dimmed.
    label(gfx, say("shaper_reach"), 266, 58, true);
    int c = waterColour();
    for (int i = 0; i < 4; i++) {
      int y0 = RY0 + i * (RH + 4);
      boolean chosen = brush == i;
      boolean hot = in(mx, my, RX0, y0, RX1, y0 + RH);
      rounded(gfx, RX0, y0, RX1, y0 + RH, 3, chosen ? GOLD : hot ? 0xFF5B8FB0 : 0xFF2A4F6C);
      rounded(gfx, RX0 + 1, y0 + 1, RX1 - 1, y0 + RH - 1, 3, chosen ? 0xFF1F5E8C : 0xFF143A57);

      // A swatch of the area each reach covers.
      int n = i == 0 ? 1 : i == 1 ? 3 : 5;
      int cell = i == 3 ? 3 : 15 / n;
      int gx = RX0 + 4, gy = y0 + 3;
      if (i < 3) {
        for (int u = 0; u < n; u++) {
          for (int v = 0; v < n; v++) {
            // Hovering makes the shade ripple diagonally across the cells.
            float wob = hot ? 0.25f * Mth.sin(time * 0.6f - (u + v) * 0.9f) : 0f;
            int x = gx + (16 - n * cell) / 2 + u * cell;
            int y = gy + (16 - n * cell) / 2 + v * cell;
            gfx.fill(x, y, x + cell - 1, y + cell - 1, 0xFF000000 | shade(c, 0.85f + wob));
          }
        }
      } else {
        // The last reach is drawn as an irregular blob.
        int[][] blob = {{1, 0, 4}, {0, 1, 5}, {0, 2, 5}, {1, 3, 4}, {2, 4, 2}};
        for (int[] row : blob) {
          float wob = hot ? 0.25f * Mth.sin(time * 0.6f - row[1] * 0.9f) : 0f;
          gfx.fill(gx + row[0] * 3, gy + row[1] * 3, gx + (row[0] + row[2]) * 3,
              gy + row[1] * 3 + 3, 0xFF000000 | shade(c, 0.85f + wob));
        }
      }
      fitted(gfx, say("shaper_brush_" + i), 277f, y0 + RH / 2f + 0.5f, 46,
          chosen ? 0xFFFFFFFF : TEXT_SOFT);
    }
  }

  /**
   * Scales each colour channel, clamped to 0..255; callers add the opaque alpha.
   */
  private static int shade(int c, float f) {
    int r = Mth.clamp(Math.round(((c >> 16) & 255) * f), 0, 255);
    int g = Mth.clamp(Math.round(((c >> 8) & 255) * f), 0, 255);
    int b = Mth.clamp(Math.round((c & 255) * f), 0, 255);
    return (r << 16) | (g << 8) | b;
  }

  // --- controls -----------------------------------------------------------------

  private void drawButtons(Gfx gfx, int mx, int my) {
    for (int i = 0; i < 2; i++) {
      int[] b = button(i);
      boolean hot = in(mx, my, b[0], b[1], b[2], b[3]);
      rounded(gfx, b[0], b[1], b[2], b[3], 2, WOOD_EDGE);
      rounded(gfx, b[0] + 1, b[1] + 1, b[2] - 1, b[3] - 1, 2, hot ? WOOD_LIGHT : WOOD);
      gfx.fill(b[0] + 2, b[1] + 2, b[2] - 2, b[1] + 3, 0x50FFFFFF);
      // Done gets two gold studs to mark it as the confirming button.
      if (i == 0) {
        gfx.fill(b[0] + 3, b[1] + 3, b[0] + 5, b[1] + 5, GOLD);
        gfx.fill(b[2] - 5, b[1] + 3, b[2] - 3, b[1] + 5, GOLD);
      }
      fitted(gfx, Component.translatable(i == 0 ? "gui.done" : "gui.cancel").getString(),
          (b[0] + b[2]) / 2.0f, (b[1] + b[3]) / 2.0f + 0.5f, b[2] - b[0] - 8, 0xFF2A2218);
    }
  }

  private int[] button(int i) {
    return i == 0 ? new int[] {68, BUTTON_Y, 154, BUTTON_Y + 18} : new int[] {166, BUTTON_Y, 252, BUTTON_Y + 18};
  }

  private void drawRipples(Gfx gfx, float time) {
    // A ripple lives 14 ticks.
    ripples.removeIf(r -> time - r[2] > 14f);
    for (float[] r : ripples) {
      float t = (time - r[2]) / 14f;
      int alpha = Math.round(200f * (1f - t));
      // The radius grows from 2 to 16 while alpha falls from 200 to 0; after a quarter of its
      // life, a second fainter ring follows inside.
      ring(gfx, Math.round(r[0]), Math.round(r[1]), 2f + t * 14f, (alpha << 24) | 0xE6F8FF);
      if (t > 0.25f) {
        ring(gfx, Math.round(r[0]), Math.round(r[1]), 2f + (t - 0.25f) * 10f, ((alpha / 2) << 24) | 0xE6F8FF);
      }
    }
  }

  // --- input --------------------------------------------------------------------

  @Override
  protected boolean clicked(double mx, double my, int button) {
    // Clicks are swallowed while the sea rises; at age 8.4, eased is 0.84, so most of the panel is
    // showing.
    if (age < 8.400001f) {
      return true;
    }
    for (int i = 0; i < 2; i++) {
      int[] b = mode(i);
      if (in(mx, my, b[0], b[1], b[2], b[3])) {
        // Shape comes back from wherever it was turned off, so flipping to Reset
        // and back loses nothing.
        reset = i == 1;
        ripple(mx, my);
        return true;
      }
    }
    for (int i = 0; i < 2; i++) {
      int[] b = button(i);
      if (in(mx, my, b[0], b[1], b[2], b[3])) {
        if (i == 0) {
          done();
        } else {
          onClose();
        }
        return true;
      }
    }
    // Reach can be picked in either mode.
    for (int i = 0; i < 4; i++) {
      int y0 = RY0 + i * (RH + 4);
      if (in(mx, my, RX0, y0, RX1, y0 + RH)) {
        brush = i;
        ripple(RX0 + 12, y0 + RH / 2.0);
        return true;
      }
    }
    // Clicks in Reset past this point would land on dimmed controls, so they are not handled.
    if (reset) {
      return false;
    }

    // Keep clears the depth, or the direction together with its speed.
    int[] kd = keepDepth();
    int[] kl = keepLook();
    // Keep for depth clears only depth; the direction's Keep also clears speed.
    if (in(mx, my, kd[0], kd[1], kd[2], kd[3])) {
      depth = 0;
      ripple(mx, my);
      return true;
    }
    if (in(mx, my, kl[0], kl[1], kl[2], kl[3])) {
      look = -1;
      speed = -1;
      ripple(mx, my);
      return true;
    }
    // Picks the nearest level by y. Levels sit at y = 152 - 5d, so a click at y = 112 picks 8.
    if (in(mx, my, GX0, GY0, GX1 + 22, GY1)) {
      // Nearest marker to where it was pressed.
      int iy1 = GY1 - 2, room = iy1 - (GY0 + 2), best = 1;
      double bestGap = Double.MAX_VALUE;
      for (int d = 1; d <= LEVELS; d++) {
        double gap = Math.abs(my - (iy1 - room * d / (double) LEVELS));
        if (gap < bestGap) {
          bestGap = gap;
          best = d;
        }
      }
      depth = best;
      ripple(GX0 + 17, iy1 - room * best / (double) LEVELS);
      return true;
    }
    // Speed chips only react once a direction or still is chosen.
    if (look >= 0) {
      for (int i = 0; i < 4; i++) {
        int[] sb = speedChip(i);
        if (in(mx, my, sb[0], sb[1], sb[2], sb[3])) {
          speed = SPEED_ORDER[i];
          ripple(mx, my);
          return true;
        }
      }
    }
    for (int l = 0; l <= 8; l++) {
      int[] p = wayAt(l);
      if (in(mx, my, p[0] - 7, p[1] - 7, p[0] + 7, p[1] + 7)) {
        // A way picked without a speed starts at the first speed.
        if (speed < 0) {
          speed = 0;
        }
        look = l;
        ripple(p[0], p[1]);
        return true;
      }
    }
    return false;
  }

  private void done() {
    // Off hand is sent as 1 and main hand as 0, followed by the current settings.
    ClientPacketDistributor.sendToServer(
        new NWNetwork.SetShaperSettings(hand == InteractionHand.OFF_HAND ? 1 : 0,
            depth, look, brush, reset, speed));
    Minecraft.getInstance().getSoundManager()
        .play(SimpleSoundInstance.forUI(SoundEvents.BUCKET_FILL, 1.2f, 0.5f));
    onClose();
  }

  @Override
  public boolean keyPressed(KeyEvent event) {
    int key = event.key();
    // Enter or keypad Enter confirms.
    if (key == 257 || key == 335) {
      done();
      return true;
    }
    return super.keyPressed(event);
  }

  @Override
  public void tick() {
    super.tick();
    // Each tick closes 30% of the remaining gap; a jump from 0 to 8 shows 2.4, then 4.08, and so
    // on.
    shownLevel += (targetLevel() - shownLevel) * 0.3f;
    float target = targetAngle();
    // The shortest turn is used: from 170 to -170, the diff wraps to 20 instead of -340.
    float diff = Mth.wrapDegrees(target - shownAngle);
    shownAngle += diff * 0.25f;
    shownStill += (targetStill() - shownStill) * 0.25f;
  }

  @Override
  protected int gripLight() {
    return WOOD_LIGHT;
  }

  @Override
  protected int gripDark() {
    return WOOD_EDGE;
  }
}
