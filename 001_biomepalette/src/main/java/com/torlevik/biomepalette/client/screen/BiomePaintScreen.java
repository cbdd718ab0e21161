package com.torlevik.biomepalette.client.screen;

import com.torlevik.biomepalette.client.TintBlending;
import com.torlevik.biomepalette.item.BiomePaintItem;
import com.torlevik.biomepalette.item.PaintToolData;
import com.torlevik.biomepalette.net.BPNetwork;
import com.torlevik.biomepalette.net.PaintToolPacket;
import com.torlevik.biomepalette.tint.TintData;
import com.torlevik.biomepalette.tint.TintableBlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/// The brush's screen: one canvas, your search on a piece of tape, the biomes
/// as a grid of dabs — and, for the hovered or picked one, what it dyes.
///
/// When it opens, it takes a look around ([#lookAround]) for which
/// biome-tinted blocks stand nearby, so the preview shows those.
public final class BiomePaintScreen extends FittedScreen {

  private static final int W = 360, H = 240;
  static final int INK = 0xff3b2a1a, FAINT = 0xff7d6449, PENCIL = 0xff4a4642, TAPE = 0xe8eadfbe, WELL = 0x30583a1e;

  /// The default preview materials, in order; used to top up what
  /// [#lookAround] finds.
  private static final Item[] DEFAULTS = {
      Items.WATER_BUCKET, Items.GRASS_BLOCK, Items.SHORT_GRASS, Items.TALL_GRASS,
      Items.FERN, Items.LARGE_FERN, Items.OAK_LEAVES, Items.VINE, Items.SUGAR_CANE
  };
  /// The items previewed for a biome; refilled by [#lookAround].
  static Item[] MATERIALS = DEFAULTS.clone();
  private static final int COLS = 7, ROWS = 5, CELL = 25, GX = 28, GY = 44;
  private static final int RX0 = 218, RX1 = 338, PX = 224, PY = 68, PCELL = 36;
  // The search "label": a strip of masking tape across the canvas's top.
  private static final int TITLE_X = 44, TITLE_Y = 21, SEARCH_X0 = 176, SEARCH_X1 = 326, SEARCH_Y = 17;

  private final InteractionHand hand;
  private final int slot;
  private final List<BiomeChoices.Choice> all;
  private List<BiomeChoices.Choice> shown;
  private final Map<BiomeChoices.Choice, Integer> dabOf = new HashMap<>();
  private final Map<Identifier, ItemStack[]> previews = new HashMap<>();
  private @Nullable Identifier selected;
  private int blend, scroll;
  private String query = "";
  private @Nullable PaletteArt art;
  /// The dab last clicked and when — it plays a short squash animation.
  private @Nullable BiomeChoices.Choice pressed;
  private float pressedAt = -100f, now;

  /// Fills [#MATERIALS]: the water bucket first, then the tintable blocks
  /// most common around the player, topped up from [#DEFAULTS].
  static void lookAround() {
    Minecraft mc = Minecraft.getInstance();
    List<Item> out = new ArrayList<>();
    out.add(Items.WATER_BUCKET);
    if (mc.level != null && mc.player != null) {
      // Only blocks reported as tintable for this player count.
      Set<Identifier> tinted = TintableBlocks.reportedFor(mc.player.getUUID());
      Map<Item, Integer> seen = new HashMap<>();
      BlockPos at = mc.player.blockPosition();
      BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
      // A 25x13x25 box around the player, read once when the screen opens.
      for (int dx = -12; dx <= 12; dx++) for (int dz = -12; dz <= 12; dz++) for (int dy = -6; dy <= 6; dy++) {
        q.set(at.getX() + dx, at.getY() + dy, at.getZ() + dz);
        BlockState state = mc.level.getBlockState(q);
        if (state.isAir()) continue;
        Block block = state.getBlock();
        if (!tinted.contains(BuiltInRegistries.BLOCK.getKey(block))) continue;
        Item item = block.asItem();
        // Tinted blocks with no item form are not counted.
        if (item != Items.AIR) seen.merge(item, 1, Integer::sum);
      }
      // Most frequent first. The limit is one less than DEFAULTS.length because the water bucket
      // already holds the first place. Ties come out in HashMap order.
      seen.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(DEFAULTS.length - 1)
          .forEach(e -> out.add(e.getKey()));
    }
    // DEFAULTS holds nine distinct items and at most nine distinct items precede this loop, so
    // MATERIALS always ends with exactly nine entries, which fill the 3x3 preview grid.
    for (Item d : DEFAULTS) if (out.size() < DEFAULTS.length && !out.contains(d)) out.add(d);
    // open() calls this before building a screen, so that screen's cached previews and MATERIALS
    // have the same length. things[i] in drawPicked depends on that.
    MATERIALS = out.toArray(new Item[0]);
  }

  /// Opens the bucket screen or the brush screen for the paint item in the
  /// given hand.
  public static void open(InteractionHand hand) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.player == null
        || !(mc.player.getItemInHand(hand).getItem() instanceof BiomePaintItem paint)) return;
    lookAround();
    // Area paint items get the bucket screen instead.
    mc.gui.setScreen(paint.isArea() ? new BucketScreen(hand) : new BiomePaintScreen(hand));
  }

  private BiomePaintScreen(InteractionHand hand) {
    super(Component.translatable("screen.biomepalette.paint.title"), W, H, "biome_paint");
    this.hand = hand;
    LocalPlayer player = Minecraft.getInstance().player;
    // The hotbar slot is fixed at open time and sent back in the packet, along with the hand.
    this.slot = player.getInventory().getSelectedSlot();
    ItemStack stack = player.getItemInHand(hand);
    PaintToolData data = PaintToolData.read(stack);
    this.blend = data.blend();
    // An unconfigured brush starts on plains.
    this.selected = PaintToolData.configured(stack) ? data.biome() : Identifier.tryParse("minecraft:plains");
    this.all = BiomeChoices.all();
    this.shown = all;

    List<PaletteArt.Paint> paints = new ArrayList<>();
    for (BiomeChoices.Choice c : all) {
      // A choice's dab index is its position in the full list, and so its tile in the art's dab
      // sheet. It stays fixed while filtering reorders what is shown.
      dabOf.put(c, paints.size());
      paints.add(new PaletteArt.Paint(c.grass(), c.foliage(), c.water()));
    }
    art = new PaletteArt(W, H, paints);
  }

  private void filter() {
    shown = BiomeChoices.matching(all, query);
    // A narrower filter can leave scroll past the last row, so it is clamped back.
    scroll = Mth.clamp(scroll, 0, maxScroll());
  }

  private int maxScroll() {
    // Rows needed minus visible rows. For example, 40 choices need 6 rows, so max is 1. An empty
    // list gives 0.
    return Math.max(0, (shown.size() + COLS - 1) / COLS - ROWS);
  }

  @Override
  public void removed() {
    super.removed();
    // Releasing the textures and nulling art makes any later draw return early.
    if (art != null) art.close();
    art = null;
  }

  @Override
  protected int gripLight() { return 0xffe6c696; }

  @Override
  protected int gripDark() { return 0xff6b4a2a; }

  // --- drawing --------------------------------------------------------------

  @Override
  protected void draw(Gfx gfx, int mx, int my, float partialTick) {
    if (art == null) return;
    now = age + partialTick;
    gfx.enableBlend();
    gfx.blit(art.board, 0, 0, 0, 0, W, H, W, H);

    text(gfx, Component.translatable("item.biomepalette.biome_brush").getString(), TITLE_X, TITLE_Y, INK);
    drawTape(gfx);

    BiomeChoices.Choice hovered = drawDabs(gfx, mx, my);
    // A hovered dab is previewed in place of the selection.
    drawPicked(gfx, hovered != null ? hovered : BiomeChoices.find(all, selected));

    // Usage hint under the grid.
    wrapped(gfx, Component.translatable("screen.biomepalette.paint.brush_help"), 130, 184, 130, FAINT);

    int[] b = blendBox();
    chip(gfx, font, b, TintBlending.label(blend).getString(), true,
        in(mx, my, b[0], b[1], b[2], b[3]));

    // The done stroke takes the selected biome's grass colour when there is one.
    BiomeChoices.Choice loaded = BiomeChoices.find(all, selected);
    // Falls back to a fixed green when nothing or the washed-out choice is selected.
    int paint = loaded != null && loaded.id() != null ? loaded.grass() : 0x6b8e4e;
    stroke(gfx, cancelBox(), Component.translatable("gui.cancel").getString(), 0xb48e62, INK, over(mx, my, cancelBox()));
    stroke(gfx, doneBox(), Component.translatable("gui.done").getString(), PaletteArt.scale(paint, .72), 0xffffffff,
        over(mx, my, doneBox()));
  }

  /// The search box: a strip of masking tape, irregular bites along the
  /// torn ends, the player's scribble on it.
  private void drawTape(Gfx gfx) {
    int y0 = SEARCH_Y, y1 = y0 + 15;
    // A shadow under the strip sells the stickiness before any lettering.
    gfx.fill(SEARCH_X0 + 2, y0 + 2, SEARCH_X1 + 2, y1 + 1, 0x30000000);
    for (int x = SEARCH_X0; x < SEARCH_X1; x++) {
      // The torn ends: a jagged edge built from the x position, so it is the
      // same every frame.
      int end = Math.min(x - SEARCH_X0, SEARCH_X1 - 1 - x);
      // Bites only fall within 3 px of either end, and they are 0 to 3 px deep.
      int bite = end < 3 ? (x * 7 % 5 + (3 - end)) % 4 : 0;
      gfx.fill(x, y0 + bite, x + 1, y1 - (bite + x) % 2 * (end < 3 ? 1 : 0), TAPE);
    }
    boolean empty = query.isEmpty();
    String shown = empty ? Component.translatable("screen.biomepalette.paint.search").getString() : query;
    int room = SEARCH_X1 - SEARCH_X0 - 12;
    // The placeholder is trimmed from its end, but a typed query is trimmed from its front, so the
    // newest characters stay visible.
    while (font.width(shown) > room && shown.length() > 1)
      shown = empty ? shown.substring(0, shown.length() - 1) : shown.substring(1);
    text(gfx, shown, SEARCH_X0 + 6, y0 + 4, empty ? 0xff9a9284 : PENCIL);
    // A blinking cursor.
    if ((age / 6) % 2 == 0) {
      int cx = empty ? SEARCH_X0 + 4 : SEARCH_X0 + 6 + font.width(shown) + 1;
      gfx.fill(cx, y0 + 3, cx + 1, y0 + 12, PENCIL);
    }
  }

  private @Nullable BiomeChoices.Choice drawDabs(Gfx gfx, int mx, int my) {
    BiomeChoices.Choice hovered = null;
    int first = scroll * COLS;
    for (int i = 0; i < COLS * ROWS; i++) {
      int index = first + i;
      if (index >= shown.size()) break;
      BiomeChoices.Choice c = shown.get(index);
      int x = GX + (i % COLS) * CELL, y = GY + (i / COLS) * CELL;
      boolean hot = in(mx, my, x, y, x + CELL, y + CELL), chosen = Objects.equals(c.id(), selected);
      if (hot) hovered = c;
      if (chosen) { // pressed onto the paper: a darker ring behind the dab
        rounded(gfx, x, y, x + CELL, y + CELL, 4, 0x806b4a2a);
        rounded(gfx, x + 1, y + 1, x + CELL - 1, y + CELL - 1, 3, 0xffe6c696);
      }
      float s = plop(i);
      // This is an identity check, so only the exact clicked choice animates.
      if (c == pressed) {
        float since = now - pressedAt;
        if (since < 6f)
          s *= 1f - .14f * Mth.sin(since / 6f * (float) Math.PI); // a brief squash after a click
      }
      // At t = 0 plop returns exactly 0, so unstarted dabs are skipped rather than drawn at zero
      // size.
      if (s <= 0f) continue; // a dab that hasn't landed yet
      int dab = dabOf.getOrDefault(c, 0);
      gfx.pose().pushPose(); // the dab blooms and settles around its middle
      gfx.pose().translate(x + CELL / 2f, y + CELL / 2f + (hot ? -1 : 0), 0);
      gfx.pose().scale(s, s, 1f);
      // The dab sheet holds 16 tiles of 24 px per row. For example, dab 20 sits at u = 96, v = 24.
      int u = dab % 16 * 24, v = dab / 16 * 24;
      gfx.blit(art.dabs, -12, -12, u, v, 24, 24, art.dabsW, art.dabsH);
      gfx.pose().popPose();
      if (c.id() == null) for (int k = 0; k < 9; k++) // the washed-out dab: a crossed-out stroke
        gfx.fill(x + 8 + k, y + 16 - k, x + 9 + k, y + 17 - k, 0x907d6449);
    }
    if (shown.isEmpty()) wrapped(gfx, Component.translatable("screen.biomepalette.paint.empty"),
        GX + 87, GY + 50, 155, FAINT);

    // Scroll bar along the grid's right edge.
    int max = maxScroll();
    if (max > 0) {
      int x = GX + COLS * CELL + 4, track = ROWS * CELL;
      // The bar is proportional to the visible share, never shorter than 10 px. With max 1 it is
      // 125·5/6 = 104 px.
      int bar = Math.max(10, track * ROWS / (ROWS + max));
      int at = GY + (track - bar) * scroll / max;
      gfx.fill(x, GY + 2, x + 1, GY + track - 2, 0x50000000);
      rounded(gfx, x - 1, at, x + 2, at + bar, 1, 0xff6b4a2a);
    }
    return hovered;
  }

  /// Ease-out-back pop-in: fast bloom, a small overshoot, settled. Staggered
  /// by grid position, so the dabs appear one after another.
  private float plop(int i) {
    // Dab i starts at 1 + 0.35·i ticks after opening and takes 4 ticks. The stagger follows the
    // grid slot, not the list index, so scrolling does not replay it.
    float t = Mth.clamp((now - 1f - i * .35f) / 4f, 0f, 1f);
    if (t >= 1f) return 1f;
    float c = 1.7f, k = t - 1;
    // This gives 0 at t = 0 and 1 at t = 1, rising a little above 1 just before settling.
    return 1f + (c + 1) * k * k * k + c * k * k;
  }

  private void drawPicked(Gfx gfx, @Nullable BiomeChoices.Choice c) {
    int cx = PX + 54;
    if (c == null) {
      wrapped(gfx, Component.translatable("gui.biomepalette.choose"), cx, PY - 24, 120, FAINT);
      return;
    }
    fitted(gfx, c.name().getString(), cx, PY - 20, 120, INK);
    if (!c.mod().isEmpty()) fitted(gfx, c.mod(), cx, PY - 9, 120, FAINT);

    // The washed-out choice gets no tinted previews; plain items are drawn instead.
    ItemStack[] things = c.id() == null ? null
        : previews.computeIfAbsent(c.id(), BiomePaintScreen::things);
    for (int i = 0; i < MATERIALS.length; i++) {
      int x = PX + (i % 3) * PCELL, y = PY + (i / 3) * PCELL;
      rounded(gfx, x, y, x + PCELL - 2, y + PCELL - 2, 4, WELL);
      gfx.fill(x + 4, y + PCELL - 3, x + PCELL - 6, y + PCELL - 2, 0x40ffffff); // the well's rim of light
      gfx.pose().pushPose();
      gfx.pose().translate(x + 1, y + 1, 0);
      gfx.pose().scale(2f, 2f, 1f);
      gfx.renderItem(things != null ? things[i] : new ItemStack(MATERIALS[i]), 0, 0);
      gfx.pose().popPose();
    }
  }

  /// Stacks of each material tinted for the given biome; cached per biome by
  /// the caller so hovering across the grid doesn't rebuild them every frame.
  static ItemStack[] things(Identifier biome) {
    ItemStack[] out = new ItemStack[MATERIALS.length];
    for (int i = 0; i < MATERIALS.length; i++) out[i] = TintData.create(MATERIALS[i], biome);
    return out;
  }

  // --- painted widgets -------------------------------------------------------
  private int[] blendBox() { return new int[] {RX0 + 4, 182, RX1 - 4, 196}; }
  private int[] cancelBox() { return new int[] {RX0 + 4, 204, 270, 220}; }
  private int[] doneBox() { return new int[] {280, 202, RX1 - 6, 222}; }
  private boolean over(double mx, double my, int[] b) { return in(mx, my, b[0], b[1], b[2], b[3]); }

  /// Ribbon chip for a toggle row (blend).
  static void chip(Gfx gfx, Font font, int[] b, String label, boolean on, boolean hot) {
    rounded(gfx, b[0] + 1, b[1] + 1, b[2] + 1, b[3] + 1, 2, 0x30000000);
    rounded(gfx, b[0], b[1], b[2], b[3], 2, on ? 0xff6b4a2a : 0xffb89670);
    rounded(gfx, b[0] + 1, b[1] + 1, b[2] - 1, b[3] - 1, 2, hot ? 0xfff8f0de : on ? 0xfff1e6cc : 0xffe3d2b0);
    String shown = font.plainSubstrByWidth(label, b[2] - b[0] - 4);
    gfx.drawString(font, shown, (b[0] + b[2]) / 2 - font.width(shown) / 2,
        (b[1] + b[3]) / 2 - 3, on ? INK : FAINT, false);
  }

  /// A button as one stroke of paint on the canvas: heavy in the middle,
  /// tapering at the ends, light streaks along the top — and the label
  /// centred on the mark.
  private void stroke(Gfx gfx, int[] b, String label, int paint, int ink, boolean hot) {
    int x0 = b[0], x1 = b[2], y0 = b[1] - (hot ? 1 : 0), y1 = b[3] - (hot ? 1 : 0);
    // Forces full alpha, because paint colours are plain RGB such as 0x6b8e4e.
    int mid = (y0 + y1) / 2, half = (y1 - y0) / 2, c = 0xff000000 | (hot ? PaletteArt.scale(paint, 1.12) : paint);
    for (int x = x0; x < x1; x++) {
      float along = (float) (x - x0) / (x1 - x0);
      // The height runs from 55% of half at the ends to 100% at the middle, and is at least 2 px.
      int h = Math.max(2, Math.round(half * (.55f + .45f * Mth.sin(along * (float) Math.PI))));
      int jag = (x * 13) % 7 == 0 ? 1 : 0;
      gfx.fill(x, mid - h + jag, x + 1, mid + h - ((x * 5) % 9 == 0 ? 1 : 0), c);
      if (x % 3 == 0) gfx.fill(x, mid - h + 2 + jag, x + 1, mid - h + 3 + jag, 0x30ffffff); // light streak along the top
    }
    centered(gfx, label, (x0 + x1) / 2, mid - 4, ink);
  }

  // --- input ----------------------------------------------------------------

  @Override
  protected boolean clicked(double mx, double my, int button) {
    if (button != 0) return false;
    if (in(mx, my, GX, GY, GX + COLS * CELL, GY + ROWS * CELL)) {   // a dab in the grid
      int col = (int) ((mx - GX) / CELL), row = (int) ((my - GY) / CELL);
      int index = (scroll + row) * COLS + col;
      // A click on an empty cell past the list's end still consumes the click but selects nothing.
      if (index < shown.size()) {
        BiomeChoices.Choice c = shown.get(index);
        // The washed-out choice has a null id, so selected can become null, and the packet is sent
        // with it.
        selected = c.id();
        pressed = c;               // the dab settles into the canvas
        pressedAt = now;
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.SLIME_SQUISH_SMALL, 1.6f, .35f));
      }
      return true;
    }
    if (over(mx, my, blendBox())) {
      // Cycles through blend modes 0, 1 and 2.
      blend = (blend + 1) % 3;
      Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance
          .forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, .6f));
      return true;
    }
    if (over(mx, my, cancelBox())) { onClose(); return true; }
    if (over(mx, my, doneBox())) { done(); return true; }
    return false;
  }

  private void done() {
    BPNetwork.sendToServer(new PaintToolPacket(
        hand == InteractionHand.OFF_HAND, slot, selected, 0, 0, blend));
    onClose();
  }

  @Override
  public boolean mouseScrolled(double screenX, double screenY, double dx, double dy) {
    // Moves one row per wheel event whatever the delta's size. A positive dy scrolls toward the
    // top.
    scroll = Mth.clamp(scroll - (int) Math.signum(dy), 0, maxScroll());
    return true;
  }

  // --- typing: just start writing on the tape --------------------------------

  @Override
  public boolean charTyped(char c, int modifiers) {
    // Control characters are refused, and the query is capped at 48 characters.
    if (c < 32 || query.length() >= 48) return false;
    query += c;
    // A new character can change every match, so the grid returns to the top.
    scroll = 0;
    filter();
    return true;
  }

  @Override
  public boolean keyPressed(int key, int scan, int modifiers) {
    if (key == GLFW.GLFW_KEY_BACKSPACE && !query.isEmpty()) {
      // Backspace with Ctrl, Alt or Super clears the whole query.
      query = (modifiers & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_ALT | GLFW.GLFW_MOD_SUPER)) != 0 ? ""
          : query.substring(0, query.length() - 1);
      filter();
      return true;
    }
    if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) { done(); return true; }
    return super.keyPressed(key, scan, modifiers);
  }

  @Override
  public boolean isPauseScreen() { return false; }
}
