/*
 * Shows a two-page catalogue book of mobs. The left page is a searchable list that
 * `MobCatalog.lines` rebuilds on each search edit, with one tick box per mob. The right page shows
 * the chosen mob as a turning model, with its facts and its habitats. Choosing a mob through a
 * click, an arrow key, the constructor or a QA hook runs `choose`. `choose` builds a client-side
 * entity, measures the facts and the case scale from it, and asks the server for habitats, which
 * arrive later through `habitat`. Tick changes go to the server as tagged packets. Tab hit boxes
 * are recorded during drawing and read back by `clicked`, so clicks on tabs only work after one
 * frame has been drawn.
 */
package com.torlevik.natureworkshop.zoo.client;

import com.torlevik.natureworkshop.NatureWorkshop;
import com.torlevik.natureworkshop.keeper.client.KeeperClient;
import com.torlevik.natureworkshop.traiteditor.client.LookProbe;
import com.torlevik.terrariums.client.screen.FittedScreen;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The mob catalogue: a book whose left page lists mobs by mod, each with a
 * tick box, and whose right page shows the chosen mob turning in a case,
 * with its facts and where it lives.
 */
public class CatalogueScreen extends FittedScreen {
  private static final net.minecraft.class_2960 BOOK = NatureWorkshop.id("textures/gui/catalogue/book.png");
  private static final net.minecraft.class_2960 COVER = NatureWorkshop.id("textures/gui/catalogue/cover.png");

  /**
   * Length of the opening animation in ticks; `draw` turns age into a 0..1 fraction over this
   * span, and `clicked` swallows every click until it has passed.
   */
  private static final float OPEN_TICKS = 14f;

  /**
   * Static, so it outlives this screen: the next catalogue opened without a start id reopens on
   * the mob chosen here.
   */
  private static @Nullable net.minecraft.class_2960 last;

  /**
   * Filter text, at most 40 characters, as typed through `method_25400`.
   */
  private String search = "";
  /** Mob entries, with a heading line for each mod. */
  private List<MobCatalog.Line> lines;
  /**
   * Pixel offset of the list, kept between 0 and `maxScroll()`.
   */
  private int listScroll;
  private @Nullable MobCatalog.Mob chosen;
  /**
   * Client-side entity built for the case; null while no world is loaded, when creation failed, or
   * after a render threw.
   */
  private @Nullable net.minecraft.class_1309 shown;
  /** Scale of the mob in the case, measured by {@link #fit}. */
  private float caseScale = 40f;
  /**
   * Base yaw in degrees. While the case is not held, `drawPlate` adds age × 0.6 on top of it.
   */
  private float spin = 200f;
  private float spinFrom;
  private boolean turning;
  /**
   * Ids of ticked mobs as strings, seeded from the held catalogue item and flipped by `tick`.
   */
  private final Set<String> checked = new HashSet<>();

  private static final int GOLD = 0xFFC9A04A;
  private static final int GOLD_DARK = 0xFF8A6A1E;
  private static final int parchment = 0xFFF4EAD2;
  private static final int parchmentEdge = 0xFFC8B48C;
  private static final int INK = 0xFF3A2C1C;
  private static final int FADED = 0xFF8A7A60;
  private static final int HEADING = 0xFF2F5A3A;
  private static final int MARKER = 0x66F2D24E;

  /** 0 about, 1 habitat: what the right page shows for the chosen mob. */
  private int tab;
  /**
   * Facts measured once per choice by `facts`; null until a mob entity could be built.
   */
  private @Nullable Facts facts;
  /**
   * Habitat strings from the server; null means the answer has not arrived yet, and the habitat
   * tab then shows the asking line.
   */
  private @Nullable List<String> habitats;
  /**
   * Pixel offset of the habitat list; its upper bound is applied only while drawing.
   */
  private int habitatScroll;

  /**
   * The book is 384 × 232, so each page half is 192 wide, as the cover texture drawn in `draw` is.
   */
  public CatalogueScreen(@Nullable net.minecraft.class_2960 start) {
    super(net.minecraft.class_2561.method_43471("screen.natureworkshop.catalogue"), 384, 232, "catalogue");
    // Unfiltered list at first; typing replaces it.
    this.lines = MobCatalog.lines("");
    net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
    // No player means no held item to read ticks from, so the set starts empty.
    if (mc.field_1724 != null) {
      checked.addAll(com.torlevik.natureworkshop.zoo.CatalogueItem.checked(com.torlevik.natureworkshop.zoo.CatalogueItem.held(mc.field_1724)));
    }
    mc.method_1483().method_4873(net.minecraft.class_1109.method_4758(net.minecraft.class_3417.field_17481, 1f));
    // Open on the last page viewed, else on the first mob in the list.
    MobCatalog.Mob pick = MobCatalog.find(start != null ? start : last);
    // Fall back to the first non-heading line when neither the given id nor the remembered one
    // resolves.
    if (pick == null) {
      for (MobCatalog.Line l : lines) {
        if (l.mob() != null) {
          pick = l.mob();
          break;
        }
      }
    }
    // An empty catalogue leaves `chosen` null; the right page then draws only its tabs.
    if (pick != null) {
      choose(pick);
      scrollToChosen();
    }
  }

  /**
   * Resets every per-mob value before rebuilding it, so nothing from the previous mob survives a
   * failed entity build.
   */
  private void choose(MobCatalog.Mob pick) {
    chosen = pick;
    last = pick.id();
    shown = null;
    facts = null;
    habitats = null;
    habitatScroll = 0;
    net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
    // Without a client world no entity can be created; the page still shows the name and requests
    // habitats.
    if (mc.field_1687 != null) {
      try {
        net.minecraft.class_1297 e = pick.type().method_5883(mc.field_1687);
        if (e instanceof net.minecraft.class_1309 l) {
          // Aquatic mobs are put into their submerged state before they are measured and drawn.
          if (LookProbe.aquatic(l)) {
            LookProbe.submerge(l);
          }
          shown = l;
          facts = facts(l);
          // Measured once here, because `fit` renders eight offscreen images and is too costly to
          // run each frame.
          caseScale = fit(l);
        }
      } catch (Throwable ignored) {
        // The plate simply stays empty.
      }
    }
    // The request goes out even when the entity failed; the reply is matched by id in `habitat`.
    com.torlevik.natureworkshop.net.NWNetwork.CHANNEL.sendToServer(
        new com.torlevik.natureworkshop.zoo.ZooPackets.WantHabitat(pick.id().toString()));
  }

  /**
   * Scale that fills the case: the mob is rendered offscreen from eight yaws
   * and the drawn pixels are measured against the case's width and height.
   * While the render touches an edge of the image, it is retried from further
   * back; when nothing is drawn, the hitbox stands in.
   */
  private static float fit(net.minecraft.class_1309 e) {
    // `cam` is the pixels per block of the probe render. For a mob 1.8 tall and 0.6 wide,
    // groundWidth = max(1.8, 0.72) = 1.8, so on the first attempt cam = 40.32 × 0.45 / 1.8 =
    // 10.08.
    float metre = 40.32f;
    float groundWidth = Math.max(0.2f, Math.max(e.method_17682(), e.method_17681() * 1.20f));
    float pose = 0.45f;
    // At most three tries. Each clipped try halves `pose` (0.45, 0.225, 0.1125), which shrinks the
    // mob in the image; the third try returns whatever it measured.
    for (int attempt = 0; attempt < 3; attempt++) {
      float cam = metre * pose / groundWidth;
      float mid = 48f;
      float wide = 0, tall = 0;
      boolean clipped = false;
      for (float yaw = 0; yaw < 360f; yaw += 45f) {
        // A null image is skipped without counting as clipped.
        net.minecraft.class_1011 image = LookProbe.render(e, new LookProbe.Framing(pose, mid, mid), yaw);
        if (image == null) {
          continue;
        }
        // The minimum bounds start at the image size and the maximum bounds at -1, so maxX stays
        // -1 when no pixel has a non-zero alpha.
        int minX = image.method_4307(), maxX = -1, minY = image.method_4323(), maxY = -1;
        for (int y = 0; y < image.method_4323(); y++) {
          for (int x = 0; x < image.method_4307(); x++) {
            if (image.method_4315(x, y) >>> 24 != 0) {
              minX = Math.min(minX, x);
              maxX = Math.max(maxX, x);
              minY = Math.min(minY, y);
              maxY = Math.max(maxY, y);
            }
          }
        }
        // Clipping counts only when something was drawn and its box touches one of the four image
        // edges.
        clipped |= maxX >= 0
            && (minX == 0 || minY == 0 || maxX == image.method_4307() - 1 || maxY == image.method_4323() - 1);
        image.close();
        if (maxX < 0) {
          continue;
        }
        // The width is taken as twice the larger half-width measured from the framing centre, so
        // an off-centre mob still fits when turned; both sizes are converted back to blocks with
        // `cam`.
        wide = Math.max(wide, Math.max(mid - minX, maxX + 1 - mid) / cam);
        tall = Math.max(tall, (maxY - minY + 1) / cam);
      }
      // Halving the pose also halves `cam` on the next pass, because `cam` is derived from it.
      if (clipped && attempt < 2) {
        pose *= 0.5f;
        continue;
      }
      // Every yaw came back empty or null, so the hitbox stands in, widened by a quarter.
      if (wide <= 0) {
        wide = e.method_17681() * 1.25f;
        tall = e.method_17682();
      }
      // The fit uses room of 130 wide and 62 tall, less than the 154 × 92 case. For example, wide
      // 0.5 and tall 1.8 give min(130 / 1.0, 62 / 1.8) = 34.4; the 0.1 floor keeps a tiny mob from
      // producing a huge scale.
      return Math.min(130f / Math.max(0.1f, wide * 2f), 62f / Math.max(0.1f, tall));
    }
    return 1f;
  }

  /**
   * Whether the mob's class, or a superclass below the living-entity base,
   * declares a no-argument boolean {@code isFlying}, or an {@code isFlyer}
   * that returns true.
   */
  private static boolean saysItFlies(net.minecraft.class_1309 e) {
    // The walk stops before the living-entity base class, so only the mob's own class chain is
    // searched.
    for (Class<?> c = e.getClass(); c != null && c != net.minecraft.class_1309.class; c = c.getSuperclass()) {
      for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
        if (m.getParameterCount() != 0 || m.getReturnType() != boolean.class) {
          continue;
        }
        // Merely declaring `isFlying` counts; it is never called.
        if (m.getName().equals("isFlying")) {
          return true;
        }
        if (m.getName().equals("isFlyer")) {
          // `isFlyer` is actually invoked, and a throw or failed access just moves on to the next
          // method.
          try {
            m.setAccessible(true);
            if ((Boolean) m.invoke(e)) {
              return true;
            }
          } catch (ReflectiveOperationException | RuntimeException ignored) {
          }
        }
      }
    }
    return false;
  }

  /** Habitat answer from the server, kept only when it is for the chosen mob. */
  void habitat(String species, java.util.List<String> spawns) {
    // Replies for a mob that is no longer chosen are dropped; `choose` has already cleared
    // `habitats`.
    if (chosen != null && chosen.id().toString().equals(species)) {
      habitats = spawns;
    }
  }

  private record Facts(
      float health, float width, float height,
      double speed, double armour, double attack,
      boolean flies, boolean swims, boolean tameable, boolean breedable, boolean hostile,
      List<net.minecraft.class_1799> diet) {}

  /**
   * Flying is read from the mob's class or its navigation type, with reflection as a last resort;
   * swimming is read only from the class or the navigation type.
   */
  private static Facts facts(net.minecraft.class_1309 e) {
    boolean flies = e instanceof net.minecraft.class_1307 || e instanceof net.minecraft.class_1432
        || e instanceof net.minecraft.class_1308 flier
            && flier.method_5942() instanceof net.minecraft.class_1407
        || saysItFlies(e);
    boolean swims = e instanceof net.minecraft.class_1480
        || e instanceof net.minecraft.class_1308 swimmer
            && (swimmer.method_5942() instanceof net.minecraft.class_1412
            || swimmer.method_5942() instanceof net.minecraft.class_5766);
    java.util.List<net.minecraft.class_1799> diet = new java.util.ArrayList<>();
    if (e instanceof net.minecraft.class_1429 breedable) {
      // Every registered item the animal accepts as breeding food, up to ten.
      for (net.minecraft.class_1792 item : net.minecraft.class_7923.field_41178) {
        net.minecraft.class_1799 offered = new net.minecraft.class_1799(item);
        try {
          if (!offered.method_7960() && breedable.method_6481(offered)) {
            diet.add(offered);
          }
        } catch (Throwable ignored) {
          // An item that throws is skipped.
        }
        if (diet.size() >= 10) {
          break;
        }
      }
    }
    // The three attributes come from `base`, which yields -1 when the mob lacks one; `about` uses
    // that to hide the entry.
    return new Facts(
        e.method_6063(), e.method_17681(), e.method_17682(),
        base(e, net.minecraft.class_5134.field_23719), base(e, net.minecraft.class_5134.field_23724),
        base(e, net.minecraft.class_5134.field_23721),
        flies, swims,
        e instanceof net.minecraft.class_1321 || e instanceof net.minecraft.class_1496,
        e instanceof net.minecraft.class_1429,
        e instanceof net.minecraft.class_1569,
        diet);
  }

  private static double base(net.minecraft.class_1309 e, net.minecraft.class_1320 attribute) {
    net.minecraft.class_1324 instance = e.method_5996(attribute);
    // Returns the base value only, not the current value, so live modifiers do not affect the
    // page.
    return instance == null ? -1 : instance.method_6201();
  }

  /**
   * Index list box in book pixels: 156 wide, 162 tall, with rows of 11.
   */
  private static final int LX0 = 24, LY0 = 52, LX1 = 180, LY1 = 214, ROW = 11;
  private static final int CX0 = 208, CY0 = 22, CX1 = 362, CY1 = 114; // the case, onscreen
  /**
   * Right-page text area below the case, used for the details and for habitat scrolling.
   */
  private static final int PX0 = 206, PY0 = 118, PX1 = 364, PY1 = 214;

  protected boolean clicked(double mx, double my, int button) {
    if (age < OPEN_TICKS) {
      return true;
    }
    // Before the first `drawPage`, `tabBoxes` holds nulls, and those are skipped.
    for (int i = 0; i < tabBoxes.length; i++) {
      int[] b = tabBoxes[i];
      if (b != null && in(mx, my, b[0], b[1], b[2], b[3])) {
        tab = i;
        habitatScroll = 0;
        return true;
      }
    }
    if (in(mx, my, LX0, LY0, LX1, LY1)) {
      // Row under the pointer, counted from the scrolled top: with my = 80 and listScroll = 22,
      // (80 − 52 + 22) / 11 = 4.5, which floors to row 4.
      int i = (int) Math.floor((my - LY0 + listScroll) / ROW);
      // Heading rows and clicks below the last line do nothing, yet the click is still consumed.
      if (i >= 0 && i < lines.size() && lines.get(i).mob() != null) {
        MobCatalog.Mob pick = lines.get(i).mob();
        // The leftmost 11 pixels hold the tick box, the same band that `drawIndex` highlights as
        // the box.
        if (mx < LX0 + 11) {
          tick(pick.id().toString());
        } else {
          choose(pick);
        }
      }
      return true;
    }
    if (in(mx, my, CX0, CY0, CX1, CY1)) {
      // Folds the automatic turn so far into `spin` so the model does not jump once `drawPlate`
      // stops adding age.
      spin += age * 0.6f;
      turning = true;
      return true;
    }
    return false;
  }

  protected boolean dragged(double mx, double my, double dx, double dy) {
    if (!turning) {
      return false;
    }
    // Two degrees of yaw per pixel dragged sideways.
    spin += (float) dx * 2f;
    return true;
  }

  protected void released() {
    if (turning) {
      // Takes the current age back out, so the automatic turn resumes from the dragged angle.
      spin -= age * 0.6f;
      turning = false;
    }
  }

  public boolean method_25401(double screenX, double screenY, double dy) {
    // The wheel goes to the habitat list only on that tab and over the page; each notch moves it
    // 18 pixels and only the lower bound is applied here.
    if (tab == 1 && in(bx(screenX), by(screenY), PX0, PY0, PX1, PY1)) {
      habitatScroll = Math.max(0, habitatScroll - (int) (dy * 18));
      return true;
    }
    // Any other wheel input scrolls the index two rows (22 pixels) per notch, even when the
    // pointer is elsewhere.
    listScroll = net.minecraft.class_3532.method_15340(listScroll - (int) (dy * ROW * 2), 0, maxScroll());
    return true;
  }

  private int maxScroll() {
    // For example, 30 lines give 330 − 162 = 168; a list shorter than the box gives 0.
    return Math.max(0, lines.size() * ROW - (LY1 - LY0));
  }

  /**
   * Scrolls as little as possible to bring the chosen row fully into view, matching the row by
   * identity, then clamps the result.
   */
  private void scrollToChosen() {
    for (int i = 0; i < lines.size(); i++) {
      if (lines.get(i).mob() == chosen) {
        int y = i * ROW;
        if (y < listScroll) {
          listScroll = y;
        } else if (y + ROW > listScroll + (LY1 - LY0)) {
          listScroll = y + ROW - (LY1 - LY0);
        }
      }
    }
    listScroll = net.minecraft.class_3532.method_15340(listScroll, 0, maxScroll());
  }

  @Override
  public boolean method_25400(char c, int modifiers) {
    // Control characters are rejected; each accepted character refilters the list and jumps back
    // to its top.
    if (c >= 32 && search.length() < 40) {
      search += c;
      lines = MobCatalog.lines(search);
      listScroll = 0;
      return true;
    }
    return false;
  }

  @Override
  public boolean method_25404(int key, int scan, int modifiers) {
    // Backspace; with Ctrl, Alt or Super held it clears the whole search.
    if (key == 259 && !search.isEmpty()) {
      search = (modifiers & 0xe) != 0 ? "" : search.substring(0, search.length() - 1);
      lines = MobCatalog.lines(search);
      // A shorter search can shrink the list, so the old offset is clamped rather than reset.
      listScroll = net.minecraft.class_3532.method_15340(listScroll, 0, maxScroll());
      return true;
    }
    // Down and up arrows step through the mobs in the list.
    if (key == 264 || key == 265) {
      // Only mob lines are stepped through; headings are skipped.
      java.util.List<MobCatalog.Mob> declared = new java.util.ArrayList<>();
      for (MobCatalog.Line l : lines) {
        if (l.mob() != null) {
          declared.add(l.mob());
        }
      }
      if (!declared.isEmpty()) {
        // If the chosen mob was filtered out of the list, indexOf gives -1 and the step lands on
        // the first mob; the clamp stops at either end instead of wrapping.
        int at = declared.indexOf(chosen);
        at = net.minecraft.class_3532.method_15340(at < 0 ? 0 : at + (key == 264 ? 1 : -1), 0, declared.size() - 1);
        choose(declared.get(at));
        scrollToChosen();
      }
      return true;
    }
    return super.method_25404(key, scan, modifiers);
  }

  private void tick(String id) {
    // `add` returning false means the id was already ticked, so the toggle removes it.
    boolean nowChecked = checked.add(id);
    if (!nowChecked) {
      checked.remove(id);
    }
    // The server learns the new state, not a toggle, so a repeated packet stays consistent.
    net.minecraft.class_2487 packet = new net.minecraft.class_2487();
    packet.method_10582("Kind", "catalogue_check");
    packet.method_10582("Mob", id);
    packet.method_10556("On", nowChecked);
    KeeperClient.send(packet);
    // The sound pitch differs between ticking and unticking.
    net.minecraft.class_310.method_1551().method_1483().method_4873(net.minecraft.class_1109.method_4757(
        net.minecraft.class_3417.field_20671, nowChecked ? 1.4f : 1.1f, 0.4f));
  }

  /**
   * QA hook: render the page at exactly this opening fraction (0..1, 1 = the
   * opened book) instead of playing the animation. -1 (the default) leaves
   * the animation in charge.
   */
  public static float debugOpenAt = -1f;

  /** QA hook: tick the box for this mob id, as a click would. */
  public void debugTick(String id) {
    tick(id);
  }

  protected void draw(net.minecraft.class_332 gfx, int mx, int my, float partialTick) {
    // For example, age 7 with partialTick 0 gives 0.5, the moment the cover is edge-on.
    float open = debugOpenAt >= 0 ? debugOpenAt : Math.min(1f, (age + partialTick) / OPEN_TICKS);
    if (open >= 1f) {
      // Once the book is open, it draws in a single pass with no clipping or transforms.
      gfx.method_25290(BOOK, 0, 0, 0, 0, W, H, W, H);
      drawIndex(gfx, mx, my);
      drawPlate(gfx, mx, my, partialTick);
      drawPage(gfx, mx, my);
      return;
    }
    int spine = W / 2;
    // The right half is drawn as open; the left half swings over it, first
    // the cover, then the index page.
    scissor(gfx, spine, 0, W, H);
    gfx.method_25290(BOOK, 0, 0, 0, 0, W, H, W, H);
    drawPlate(gfx, mx, my, partialTick);
    drawPage(gfx, mx, my);
    gfx.method_44380();
    gfx.method_51448().method_22903();
    // The scale below is applied about the spine: translate to it, scale x, then translate back.
    gfx.method_51448().method_46416(spine, 0, 0);
    if (open < 0.5f) {
      // The cover folds toward the spine, edge-on at t = 0.5.
      gfx.method_51448().method_46416(0, 0, 400f);
      // cos(open·π) runs from 1 at 0 to 0 at 0.5, narrowing the cover toward the spine.
      gfx.method_51448().method_22905((float) Math.cos(open * Math.PI), 1f, 1f);
      gfx.method_51448().method_46416(-spine, 0, 0);
      gfx.method_25290(COVER, spine, 0, 0, 0, 192, 232, 192, 232);
      fitted(gfx, net.minecraft.class_2561.method_43471("screen.natureworkshop.catalogue")
          .getString().toUpperCase(java.util.Locale.ROOT), spine + 98, 79f, 108, 0xFFE2BE60);
    } else {
      // The index page swings out from the spine onto the left half.
      float flat = (open - 0.5f) * 2f;
      // Ease-out: flat 0.5 gives swell 0.75, so the page moves fast at first and settles at 1.
      float swell = flat * (2f - flat); // eased
      gfx.method_51448().method_22905(swell, 1f, 1f);
      gfx.method_51448().method_46416(-spine, 0, 0);
      // Clipped to the left half so the scaled book texture cannot spill over the right page.
      scissor(gfx, 0, 0, spine, H);
      gfx.method_25290(BOOK, 0, 0, 0, 0, W, H, W, H);
      drawIndex(gfx, mx, my);
      gfx.method_44380();
    }
    gfx.method_51448().method_22909();
  }

  /** The left page: the title, the search line, and the mob list. */
  private void drawIndex(net.minecraft.class_332 gfx, int mx, int my) {
    int mid = (LX0 + LX1) / 2; // the index page's middle: 102
    gfx.method_51448().method_22903();
    gfx.method_51448().method_46416(mid, 15, 0);
    gfx.method_51448().method_22905(1.25f, 1.25f, 1f);
    String title = net.minecraft.class_2561.method_43471("screen.natureworkshop.catalogue").getString();
    gfx.method_51433(field_22793, title, -field_22793.method_1727(title) / 2, 0, HEADING, false);
    gfx.method_51448().method_22909();

    int sy = LY0 - 15;
    String shown = search;
    // Leading characters are dropped until the text fits in 148 pixels, keeping the caret end in
    // view.
    while (field_22793.method_1727(shown) > LX1 - LX0 - 8) {
      shown = shown.substring(1);
    }
    if (search.isEmpty()) {
      text(gfx, field_22793.method_27523(
          net.minecraft.class_2561.method_43471("screen.natureworkshop.catalogue.search").getString(), LX1 - LX0 - 8),
          LX0 + 2, sy, FADED);
    } else {
      text(gfx, shown, LX0 + 2, sy, INK);
    }
    // The caret blinks, six ticks on and six off, and sits after the visible tail of the search.
    if ((age / 6) % 2 == 0) {
      int cx = LX0 + 2 + field_22793.method_1727(shown);
      gfx.method_25294(cx, sy - 1, cx + 1, sy + 9, INK);
    }
    gfx.method_25294(LX0, sy + 10, LX1, sy + 11, 0x806E5E48);

    // Rows are clipped to the list box, with a little room on the left for the tick boxes and the
    // highlight.
    scissor(gfx, LX0 - 4, LY0, LX1 + 2, LY1);
    for (int i = 0; i < lines.size(); i++) {
      MobCatalog.Line line = lines.get(i);
      int y = LY0 + i * ROW - listScroll;
      // Rows wholly outside the box are skipped; partly visible ones are drawn and clipped.
      if (y + ROW < LY0 || y > LY1) {
        continue;
      }
      if (line.mob() == null) {
        small(gfx, line.mod().toUpperCase(java.util.Locale.ROOT), LX0 + 1, y + 3, HEADING, LX1 - LX0 - 2);
        gfx.method_25294(LX0, y + ROW - 1, LX1, y + ROW, 0x602F5A3A);
        continue;
      }
      boolean chosen = line.mob() == this.chosen;
      // Hover also needs the pointer inside the list box, so rows scrolled half out of view are
      // not lit.
      boolean hot = my >= LY0 && my < LY1 && in(mx, my, LX0, y, LX1, y + ROW);
      boolean done = checked.contains(line.mob().id().toString());
      String name = field_22793.method_27523(line.mob().name(), LX1 - LX0 - 17);
      int nameX = LX0 + 13;
      if (chosen) {
        // Marker highlight behind the chosen name.
        int w = field_22793.method_1727(name) + 6;
        gfx.method_25294(nameX - 3, y + 1, nameX - 3 + w, y + ROW - 1, MARKER);
        gfx.method_25294(nameX - 4, y + 2, nameX - 3, y + ROW - 2, MARKER);
        gfx.method_25294(nameX - 3 + w, y + 3, nameX - 1 + w, y + ROW - 2, MARKER);
      } else if (hot && mx >= nameX - 2) {
        gfx.method_25294(nameX - 3, y + ROW - 2, nameX + field_22793.method_1727(name), y + ROW - 1, 0x506E5E48);
      }
      // The box lights only in the same left band that `clicked` treats as a tick.
      tickBox(gfx, LX0 + 2, y + 2, done, hot && mx < nameX - 2);
      text(gfx, name, nameX, y + 2, done ? FADED : INK);
      if (done) {
        // A line through the middle of the name crosses out ticked mobs.
        gfx.method_25294(nameX - 1, y + 5, nameX + field_22793.method_1727(name) + 1, y + 6, 0xC03A2C1C);
      }
    }
    gfx.method_44380();

    int max = maxScroll();
    if (max > 0) {
      int track = LY1 - LY0;
      // Knob length is track² / content with a floor of 10: 162 × 162 / 330 = 79 pixels for 30
      // lines.
      int knob = Math.max(10, track * track / (lines.size() * ROW));
      int ky = LY0 + (int) ((track - knob) * ((float) listScroll / max));
      gfx.method_25294(LX1 + 3, LY0, LX1 + 4, LY1, 0x306E5E48);
      gfx.method_25294(LX1 + 2, ky, LX1 + 5, ky + knob, 0xA06E5E48);
    }
  }

  private static final int NAME_X = 13;

  /** The tick box beside a list entry: darker when hovered, with a check mark when ticked. */
  private void tickBox(net.minecraft.class_332 gfx, int x, int y, boolean done, boolean hot) {
    // The border colour depends only on hover; ticking adds the mark below.
    int faint = hot ? INK : 0xA06E5E48;
    gfx.method_25294(x, y, x + 7, y + 1, faint); // top
    gfx.method_25294(x, y + 6, x + 7, y + 7, faint); // bottom
    gfx.method_25294(x, y, x + 1, y + 7, faint); // left
    gfx.method_25294(x + 6, y, x + 7, y + 7, faint); // right
    if (!done) {
      return;
    }
    // A check mark with a faint shadow one pixel below.
    int[][] check = {{1, 3}, {2, 4}, {3, 5}, {4, 4}, {5, 3}, {6, 2}, {7, 1}, {8, 0}};
    for (int[] p : check) {
      gfx.method_25294(x + p[0], y + p[1], x + p[0] + 1, y + p[1] + 1, HEADING);
    }
    for (int[] p : check) {
      gfx.method_25294(x + p[0], y + p[1] + 1, x + p[0] + 1, y + p[1] + 2, 0x802F5A3A);
    }
  }

  /** The specimen case: the chosen mob standing over its shadow, turning. */
  private void drawPlate(net.minecraft.class_332 gfx, int mx, int my, float partialTick) {
    int mid = (CX0 + CX1) / 2;
    // The mob's feet and its shadow sit 8 pixels above the bottom of the case.
    int ground = CY1 - 8;
    if (shown == null) {
      centered(gfx, "?", mid, (CY0 + CY1) / 2 - 4, FADED);
      return;
    }
    // A soft elliptical shadow under the mob.
    float h = shown.method_17682(), w = shown.method_17681();
    float extent = Math.max(h, w * 1.20f);
    // The shadow width follows the mob's width at case scale, limited to 8..134 pixels.
    int sw = (int) Math.max(8, Math.min(CX1 - CX0 - 20, w * caseScale * 0.8f));
    for (int y = -2; y <= 2; y++) {
      // Five rows of an ellipse whose vertical radius is 3: at y = ±2 each half shrinks to sqrt(1
      // − 4/9) ≈ 0.75 of the full half.
      int half = (int) (sw * Math.sqrt(1 - (y / 3.0) * (y / 3.0)) / 2);
      gfx.method_25294(mid - half, ground + y, mid + half, ground + y + 1, 0x2A3A2C1C);
    }
    // The mob turns slowly on its own unless it is being dragged.
    scissor(gfx, CX0, CY0, CX1, CY1);
    // While held, the yaw is `spin` alone, which `dragged` changes.
    float yaw = spin + (turning ? 0f : (age + partialTick) * 0.6f);
    // The pending draws are flushed and that buffer is cleared both before and after the model, so
    // the mob is drawn on its own.
    gfx.method_51452();
    com.mojang.blaze3d.systems.RenderSystem.clear(256, net.minecraft.class_310.field_1703);
    try {
      // The vertical centre lies half the scaled height above the ground line; the size passed is
      // the case scale times the larger of height and 1.2 × width.
      LookProbe.drawMob(gfx, shown, mid, ground - h * caseScale / 2f, caseScale * Math.max(0.2f, extent), yaw, partialTick);
    } catch (Throwable broken) {
      // A render that throws drops the entity, so later frames show "?" instead of failing each
      // frame.
      shown = null;
    }
    gfx.method_51452();
    com.mojang.blaze3d.systems.RenderSystem.clear(256, net.minecraft.class_310.field_1703);
    gfx.method_44380();
  }

  /** The right page: the section tabs and the chosen mob's details. */
  private void drawPage(net.minecraft.class_332 gfx, int mx, int my) {
    // Section tabs along the top-right edge, laid out right to left.
    String[] names = {
        net.minecraft.class_2561.method_43471("screen.natureworkshop.catalogue.about").getString(),
        net.minecraft.class_2561.method_43471("screen.natureworkshop.catalogue.habitat").getString()
    };
    // Tabs are placed from the case's right edge leftward, each width being its text at 0.75 scale
    // plus 10.
    int tx = CX1 - 2;
    for (int i = names.length - 1; i >= 0; i--) {
      int w = (int) (field_22793.method_1727(names[i]) * 0.75f) + 10;
      boolean up = tab == i;
      // The active tab starts two pixels higher, so it stands above the inactive one; its box also
      // becomes the hit area for `clicked`.
      int[] b = {tx - w, up ? 0 : 2, tx, ROW};
      tabBoxes[i] = b;
      boolean hot = in(mx, my, b[0], b[1], b[2], b[3]);
      int flare = i == 0 ? 0xFF2E5F8C : 0xFF3E7A3A;
      gfx.method_25294(b[0], b[1], b[2], b[3], 0xFF6E5E48);
      gfx.method_25294(b[0] + 1, b[1] + 1, b[2] - 1, b[3], up ? parchment : hot ? 0xFFEDE1C4 : 0xFFE0D2B0);
      gfx.method_25294(b[0] + 1, b[1] + 1, b[2] - 1, b[1] + 3, flare);
      small(gfx, names[i], b[0] + 5, b[1] + 4, up ? INK : FADED, w);
      tx -= w + 2;
    }

    // The tabs are drawn even with no mob; the details are not.
    if (chosen == null) {
      return;
    }
    int x = PX0 + 2, y = PY0;
    gfx.method_51448().method_22903();
    gfx.method_51448().method_46416(x, y, 0);
    // The name is trimmed to 102 pixels before the 1.5 scale, about 153 on screen.
    gfx.method_51448().method_22905(1.5f, 1.5f, 1f);
    text(gfx, field_22793.method_27523(chosen.name(), 102), 0, 0, 0xFF2B2118);
    gfx.method_51448().method_22909();
    small(gfx, chosen.mod() + "  ·  " + chosen.id(), x, y + 14, 0xFF7A6E60, PX1 - PX0 - 14);
    gfx.method_25294(x, y + 21, PX1 - 7, y + 22, parchmentEdge);

    if (tab == 0) {
      about(gfx, mx, my, x, y + 25);
    } else {
      habitat(gfx, mx, my, x, y + 25);
    }
  }

  private final int[][] tabBoxes = new int[2][];

  /** The about tab: health, size, speed, attack, armour, traits and diet. */
  private void about(net.minecraft.class_332 gfx, int mx, int my, int x, int row) {
    // Facts are null when the entity could not be built; only the name and id line then appear.
    Facts f = facts;
    if (f == null) {
      return;
    }
    heart(gfx, x, row);
    int col = x + 72;
    small(gfx, trim(f.health()) + " "
        + net.minecraft.class_2561.method_43471("screen.natureworkshop.catalogue.health").getString(),
        x + 10, row + 1, 0xFF2B2118, col - x - 14);
    small(gfx, net.minecraft.class_2561.method_43471("screen.natureworkshop.catalogue.size").getString()
        + " " + trim(f.width()) + " × " + trim(f.height()) + " "
        + net.minecraft.class_2561.method_43471("screen.natureworkshop.catalogue.blocks").getString(),
        col, row + 1, 0xFF2B2118, PX1 - col - 2);

    row += 11;
    icon(gfx, net.minecraft.class_1802.field_8479, x - 2, row - 3);
    // The speed becomes one to five dots at one per 0.10: 0.25 rounds to 3, 0.7 caps at 5, and a
    // missing attribute (-1) gives none.
    int dots = f.speed() < 0 ? 0 : net.minecraft.class_3532.method_15340((int) Math.round(f.speed() / 0.10), 1, 5);
    for (int i = 0; i < 5; i++) {
      gfx.method_25294(x + 12 + i * 6, row + 1, x + 16 + i * 6, row + 5, i < dots ? 0xFF2B2118 : parchmentEdge);
    }
    int tx = col;
    // Attack and armour appear only when positive, so a missing attribute (-1) or zero hides them;
    // armour moves left when there is no attack.
    if (f.attack() > 0) {
      icon(gfx, net.minecraft.class_1802.field_8371, tx - 2, row - 3);
      small(gfx, trim((float) f.attack()), tx + 12, row + 1, 0xFF2B2118, 30);
      tx += 36;
    }
    if (f.armour() > 0) {
      icon(gfx, net.minecraft.class_1802.field_8523, tx - 2, row - 3);
      small(gfx, trim((float) f.armour()), tx + 12, row + 1, 0xFF2B2118, 30);
    }

    row += 12;
    int sx = x;
    // Each badge holds a flag, the last part of its translation key and an icon; the badges run in
    // this order on one row.
    Object[][] ways = {
      {f.flies(), "flies", net.minecraft.class_1802.field_8153}, {f.swims(), "swims", net.minecraft.class_1802.field_8705},
      {f.breedable(), "breeds", net.minecraft.class_1802.field_8861}, {f.tameable(), "tame", net.minecraft.class_1802.field_8606},
      {f.hostile(), "hostile", net.minecraft.class_1802.field_8511}
    };
    for (Object[] way : ways) {
      if (!(Boolean) way[0]) {
        continue;
      }
      String word = net.minecraft.class_2561.method_43471("screen.natureworkshop.catalogue." + way[1]).getString();
      int w = (int) (field_22793.method_1727(word) * 0.75f) + 18;
      // Hostile badges use a red ring; all others are green.
      int ring = way[1].equals("hostile") ? 0xFFB0302A : 0xFF3E7A3A;
      gfx.method_25294(sx, row, sx + w, row + 11, ring);
      gfx.method_25294(sx + 1, row + 1, sx + w - 1, row + 10, parchment);
      icon(gfx, (net.minecraft.class_1792) way[2], sx + 1, row - 2);
      small(gfx, word, sx + 14, row + 2, ring, w);
      sx += w + 3;
    }
    // The row advances only if at least one badge was drawn.
    if (sx > x) {
      row += 14;
    }
    if (!f.diet().isEmpty()) {
      small(gfx, net.minecraft.class_2561.method_43471("screen.natureworkshop.catalogue.eats").getString(),
          x, row + 4, 0xFF2B2118, 40);
      int ix = x + 26;
      for (net.minecraft.class_1799 food : f.diet()) {
        // Icons 17 pixels apart from x + 26 stop once past PX1 − 18, which leaves room for seven
        // of the ten possible foods.
        if (ix > PX1 - 18) {
          break;
        }
        gfx.method_51427(food, ix, row);
        if (in(mx, my, ix, row, ix + 16, row + 16)) {
          // Hovering a food sets the screen's tooltip to the item's name.
          tooltip = food.method_7964();
        }
        ix += 17;
      }
    }
  }

  /** The habitat tab: a scrolling list of where the mob is found, grouped under headings. */
  private void habitat(net.minecraft.class_332 gfx, int mx, int my, int x, int y) {
    java.util.List<String[]> rows = habitatRows();
    // With the details starting at PY0 + 25 = 143, the view is 67 pixels, about seven rows of 9.
    int top = y, view = 210 - top;
    int maxScroll = Math.max(0, rows.size() * 9 - view);
    // This is where the upper bound left open by the wheel handler is applied, on every frame.
    habitatScroll = net.minecraft.class_3532.method_15340(habitatScroll, 0, maxScroll);

    scissor(gfx, PX0 + 1, top, PX1 - 1, PY1 - 2);
    int line = top - habitatScroll;
    for (String[] r : rows) {
      // Off-screen rows still advance `line`, so row positions stay fixed under scrolling.
      if (line > PY1 || line + 9 < top) {
        line += 9;
        continue;
      }
      if (r[0].equals("head")) {
        small(gfx, r[1], x, line + 1, 0xFF6A4A18, PX1 - PX0 - 20);
      } else {
        // The swatch colour is stored as a decimal string by `habitatRows` and parsed back here.
        int colour = Integer.parseInt(r[2]);
        gfx.method_25294(x + 2, line + 2, x + 8, line + 8, 0xFF3A2E20);
        gfx.method_25294(x + 3, line + 3, x + 7, line + 7, colour);
        small(gfx, r[1], x + 12, line + 1, 0xFF2B2118, PX1 - PX0 - 30);
      }
      line += 9;
    }
    gfx.method_44380();

    if (maxScroll > 0) {
      int track = view;
      int knob = Math.max(8, track * track / (rows.size() * 9));
      int ky = top + (int) ((track - knob) * ((float) habitatScroll / maxScroll));
      gfx.method_25294(PX1 - 4, ky, PX1 - 2, ky + knob, GOLD_DARK);
    }
  }

  /**
   * Builds display rows as {kind, text, colour}: "head" rows carry only text, "row" rows add a
   * swatch colour.
   */
  private java.util.List<String[]> habitatRows() {
    java.util.List<String[]> rows = new java.util.ArrayList<>();
    if (habitats == null) {
      rows.add(new String[] {"head", net.minecraft.class_2561.method_43471("screen.natureworkshop.catalogue.asking").getString()});
      return rows;
    }
    java.util.List<String> biomes = new java.util.ArrayList<>();
    java.util.List<String> structures = new java.util.ArrayList<>();
    java.util.List<String> also = new java.util.ArrayList<>();
    java.util.List<String> seenAt = new java.util.ArrayList<>();
    // The server strings are split by prefix; strings with no known prefix are biome ids.
    for (String h : habitats) {
      if (h.startsWith("structure:")) {
        structures.add(h.substring("structure:".length()));
      } else if (h.startsWith("special:")) {
        also.add(h.substring("special:".length()));
      } else if (h.startsWith("seen:")) {
        seenAt.add(h.substring("seen:".length()));
      } else {
        biomes.add(h);
      }
    }
    // An answer that arrived but holds no entries shows a single heading row.
    if (biomes.isEmpty() && structures.isEmpty() && also.isEmpty() && seenAt.isEmpty()) {
      rows.add(new String[] {"head", net.minecraft.class_2561.method_43471("screen.natureworkshop.catalogue.nowhere").getString()});
      return rows;
    }
    if (!biomes.isEmpty()) {
      // This heading's translation is given the biome count as an argument.
      rows.add(new String[] {"head", net.minecraft.class_2561.method_43469(
          "screen.natureworkshop.catalogue.spawns", biomes.size()).getString()});
      for (String biome : biomes) {
        rows.add(new String[] {"row", biomeName(biome), String.valueOf(grass(biome))});
      }
    }
    if (!structures.isEmpty()) {
      rows.add(new String[] {"head", net.minecraft.class_2561.method_43471("screen.natureworkshop.catalogue.structures").getString()});
      for (String s : structures) {
        // Structures get a fixed grey swatch, since there is no biome to take a colour from.
        rows.add(new String[] {"row", prettify(s), String.valueOf(0xFF9A948A)});
      }
    }
    if (!also.isEmpty()) {
      rows.add(new String[] {"head", net.minecraft.class_2561.method_43471("screen.natureworkshop.catalogue.also").getString()});
      for (String way : also) {
        // Each special way is shown through its own translation key; the swatch is the gold
        // colour.
        rows.add(new String[] {"row",
            net.minecraft.class_2561.method_43471("screen.natureworkshop.catalogue.way." + way).getString(),
            String.valueOf(GOLD)});
      }
    }
    if (!seenAt.isEmpty()) {
      // Biomes where the mob has been seen.
      rows.add(new String[] {"head", net.minecraft.class_2561.method_43471("screen.natureworkshop.catalogue.seen").getString()});
      for (String biome : seenAt) {
        rows.add(new String[] {"row", biomeName(biome), String.valueOf(grass(biome))});
      }
    }
    return rows;
  }

  /** A biome's translated name, or its prettified id when there is no translation. */
  private static String biomeName(String id) {
    // An id that does not parse as a resource location is shown as it came.
    net.minecraft.class_2960 key = net.minecraft.class_2960.method_12829(id);
    if (key == null) {
      return id;
    }
    String translation = "biome." + key.method_12836() + "." + key.method_12832();
    // The page uses the translation only when one exists, so untranslated biomes read as "Cherry
    // Grove" rather than a raw key.
    return net.minecraft.class_1074.method_4663(translation)
        ? net.minecraft.class_2561.method_43471(translation).getString()
        : prettify(id);
  }

  private static String prettify(String id) {
    // Strips the namespace, then any folders, before splitting on underscores:
    // "minecraft:village/plains_house" becomes "Plains House".
    String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
    path = path.contains("/") ? path.substring(path.lastIndexOf('/') + 1) : path;
    StringBuilder out = new StringBuilder();
    for (String word : path.split("_")) {
      // Doubled or leading underscores leave empty words, which are skipped so they add no extra
      // spaces.
      if (word.isEmpty()) {
        continue;
      }
      if (out.length() > 0) {
        out.append(' ');
      }
      out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
    }
    return out.toString();
  }

  /** The biome's grass colour for its swatch, or a default green. */
  private static int grass(String biome) {
    try {
      net.minecraft.class_638 level = net.minecraft.class_310.method_1551().field_1687;
      net.minecraft.class_2960 key = net.minecraft.class_2960.method_12829(biome);
      if (level == null || key == null) {
        return 0xFF7FB25E;
      }
      // The biome is looked up in the client world's registry, so biomes unknown to this client
      // fall back to the default green.
      net.minecraft.class_1959 found = level.method_30349().method_30530(
          net.minecraft.class_7924.field_41236).method_10223(key);
      // The colour is sampled with both arguments zero, and the alpha byte is forced to opaque.
      return found == null ? 0xFF7FB25E : 0xFF000000 | found.method_8711(0, 0);
    } catch (RuntimeException odd) {
      return 0xFF7FB25E;
    }
  }

  /** An item icon at three-quarter scale. */
  private void icon(net.minecraft.class_332 gfx, net.minecraft.class_1792 item, int x, int y) {
    gfx.method_51448().method_22903();
    gfx.method_51448().method_46416(x, y, 0);
    gfx.method_51448().method_22905(0.75f, 0.75f, 1f);
    gfx.method_51427(new net.minecraft.class_1799(item), 0, 0);
    gfx.method_51448().method_22909();
  }

  /** A small heart, drawn a pixel at a time. */
  private void heart(net.minecraft.class_332 gfx, int x, int y) {
    // In this pixel grid, 'X' is the dark outline, 'H' is the lighter fill and '.' is left empty.
    String[] heart = {
        ".XX.XX.",
        "XHHXHHX",
        "XHHHHHX",
        ".XHHHX.",
        "..XHX..",
        "...X...",
    };
    for (int r = 0; r < heart.length; r++) {
      for (int c = 0; c < heart[r].length(); c++) {
        char k = heart[r].charAt(c);
        if (k != '.') {
          gfx.method_25294(x + c, y + r, x + c + 1, y + r + 1, k == 'X' ? 0xFF8E1E1E : 0xFFD63A3A);
        }
      }
    }
  }

  /** Text at three-quarter scale, trimmed to fit the given room. */
  private void small(net.minecraft.class_332 gfx, String s, int x, int y, int colour, int room) {
    gfx.method_51448().method_22903();
    gfx.method_51448().method_46416(x, y, 0);
    gfx.method_51448().method_22905(0.75f, 0.75f, 1f);
    // Trimming happens in unscaled units, hence room / 0.75: a room of 30 allows 40 pixels of text
    // before scaling.
    gfx.method_51433(field_22793, field_22793.method_27523(s, (int) (room / 0.75f)), 0, 0, colour, false);
    gfx.method_51448().method_22909();
  }

  private static String trim(float v) {
    // Whole values print without a decimal (20.0 gives "20"); others keep one place with a
    // locale-independent point (0.6 gives "0.6").
    return v == Math.round(v) ? Integer.toString(Math.round(v)) : String.format(java.util.Locale.ROOT, "%.1f", v);
  }

  /** QA hook: take hold of the case, as a click on it would. */
  public void debugHold() {
    // Repeats what a click on the case does.
    spin += age * 0.6f;
    turning = true;
  }

  /** QA hook: switch the right page's tab. */
  public void debugTab(int tab) {
    // Unlike a tab click, this leaves `habitatScroll` as it was.
    this.tab = tab;
  }

  /** QA hook: open the page for this mob id. */
  public void debugChoose(String id) {
    // Ids that do not parse or match are ignored, leaving the current page.
    MobCatalog.Mob pick = MobCatalog.find(net.minecraft.class_2960.method_12829(id));
    if (pick != null) {
      choose(pick);
      scrollToChosen();
    }
  }
}
