package com.torlevik.zoosigns.client;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * A screen laid out in one fixed space of W×H gui pixels, scaled and centered
 * to fit the window, with a resize grip in its corner. Subclasses implement
 * {@link #draw} and override the input hooks, which all work in that space.
 */
public abstract class FittedScreen extends class_437 {
  protected final int W;
  protected final int H;
  protected float scale = 1.0F;
  protected float originX;
  protected float originY;
  protected class_2561 tooltip;
  protected int age;
  protected final GuiResizer resizer;

  protected FittedScreen(class_2561 title, int w, int h, String cfg) {
    super(title);
    this.W = w;
    this.H = h;
    resizer = new GuiResizer(cfg);
  }

  @Override
  protected void method_25426() {
    scale = resizer.scale(W, H, field_22789, field_22790);
    center();
  }

  private void center() {
    // Rounded origin keeps the fills on whole pixels at fractional scales.
    originX = Math.round((field_22789 - W * scale) / 2.0F);
    originY = Math.round((field_22790 - H * scale) / 2.0F);
  }

  /** The resize grip colors; screens override to match their surface. */
  protected int gripLight() { return 0xFFE8E0D0; }
  protected int gripDark() { return 0xFF1E181A; }

  @Override
  public boolean method_25402(double mx, double my, int button) {
    // Resize grip first, then the screen's widgets in W×H space, then the
    // default handling.
    double sx = bx(mx);
    double sy = by(my);
    if (button == 0 && resizer.clicked(sx, sy, W, H)) {
      if (!resizer.dragging()) {
        // Grip click that didn't start a drag: re-run init.
        method_25426();
      }
      return true;
    }
    if (clicked(sx, sy, button)) {
      return true;
    }
    return super.method_25402(mx, my, button);
  }

  /** Screen widgets in W×H space; override in place of mouseClicked. */
  protected boolean clicked(double sx, double sy, int button) {
    return false;
  }

  @Override
  public boolean method_25403(double mx, double my, int button, double dx, double dy) {
    if (resizer.dragging()) {
      // While the grip is held, the scale follows the mouse and the layout is re-centered on every
      // drag event.
      scale = resizer.dragged(mx, my, W, H, field_22789, field_22790);
      center();
      return true;
    }
    // The deltas are divided by scale so widgets receive movement in W×H units.
    if (dragged(bx(mx), by(my), dx / scale, dy / scale)) {
      return true;
    }
    return super.method_25403(mx, my, button, dx, dy);
  }

  /** Widget drags in W×H space; override in place of mouseDragged. */
  protected boolean dragged(double sx, double sy, double sdx, double sdy) {
    return false;
  }

  @Override
  public boolean method_25406(double mx, double my, int button) {
    if (resizer.dragging()) {
      // The final scale is handed back on release. Widget released() is skipped for grip drags.
      resizer.released(scale);
      return true;
    }
    released();
    return super.method_25406(mx, my, button);
  }

  /** Widget drags ended; override in place of mouseReleased. */
  protected void released() {
  }

  /** Event mouse x into the W×H space. */
  protected double bx(double mx) {
    return (mx - originX) / scale;
  }

  /** Event mouse y into the W×H space. */
  protected double by(double my) {
    return (my - originY) / scale;
  }

  /** Scissor given in W×H space. */
  protected void scissor(class_332 gfx, int left, int top, int right, int bottom) {
    // Floor on the near edges and ceil on the far ones, so the clip never cuts into pixels that
    // are partly covered.
    gfx.method_44379(
        (int) Math.floor(originX + left * scale),
        (int) Math.floor(originY + top * scale),
        (int) Math.ceil(originX + right * scale),
        (int) Math.ceil(originY + bottom * scale));
  }

  @Override
  public void method_25394(class_332 gfx, int mouseX, int mouseY, float partialTick) {
    this.method_25420(gfx);
    int mx = (int) Math.floor(bx(mouseX));
    int my = (int) Math.floor(by(mouseY));
    // The tooltip is cleared each frame. draw or the grip must set it again for it to show.
    tooltip = null;
    gfx.method_51448().method_22903();
    // Translate, then scale, so a W×H point p lands at origin + p*scale. bx and by invert exactly
    // this. Example: scale 2, origin 40, mouse 140 gives 50.
    gfx.method_51448().method_46416(originX, originY, 0.0F);
    gfx.method_51448().method_22905(scale, scale, 1.0F);
    draw(gfx, mx, my, partialTick);
    // Grip over the fills, under the tooltip.
    boolean hot = resizer.dragging() || GuiResizer.onGrip(mx, my, W, H);
    GuiResizer.draw(gfx, W, H, gripLight(), gripDark(), hot);
    if (hot && !resizer.dragging()) {
      tooltip = class_2561.method_43471("screen.zoosigns.resize");
    }
    gfx.method_51448().method_22909();
    // Chrome drawn in screen space on top.
    drawOver(gfx, mouseX, mouseY, partialTick);
    if (tooltip != null) {
      gfx.method_51448().method_22903();
      // The tooltip is raised in z so it draws above everything rendered before it.
      gfx.method_51448().method_46416(0.0F, 0.0F, 400.0F);
      gfx.method_51447(field_22793, field_22793.method_1728(tooltip, 220), mouseX, mouseY);
      gfx.method_51448().method_22909();
    }
  }

  /** Draw in W×H space; mouseX/mouseY are the mouse coordinates in that space. */
  protected abstract void draw(class_332 gfx, int mouseX, int mouseY, float partialTick);

  /** Draw in screen pixels on top: chrome and decorations. */
  protected void drawOver(class_332 gfx, int mouseX, int mouseY, float partialTick) {
  }

  @Override
  public boolean method_25421() {
    return false;
  }

  @Override
  public void method_25393() {
    super.method_25393();
    age++;
  }

  // Drawing helpers. All live in W×H space.

  protected void tile(class_332 gfx, class_2960 texture, int tile, int x0, int y0, int x1, int y1) {
    // The last row and column of tiles may overrun the area, and the scissor clips them.
    scissor(gfx, x0, y0, x1, y1);
    for (int y = y0; y < y1; y += tile) {
      for (int x = x0; x < x1; x += tile) {
        gfx.method_25290(texture, x, y, 0.0F, 0.0F, tile, tile, tile, tile);
      }
    }
    gfx.method_44380();
  }

  protected void text(class_332 gfx, String s, int x, int y, int color) {
    gfx.method_51433(field_22793, s, x, y, color, false);
  }

  protected void centered(class_332 gfx, String s, int cx, int y, int color) {
    text(gfx, s, cx - field_22793.method_1727(s) / 2, y, color);
  }

  /** Centered word-wrapped block; returns the next free y. */
  protected int wrapped(class_332 gfx, class_2561 s, int cx, int y, int width, int color) {
    for (class_5481 line : field_22793.method_1728(s, width)) {
      gfx.method_51430(field_22793, line, cx - field_22793.method_30880(line) / 2, y, color, false);
      // Lines are a fixed 10 pixels apart.
      y += 10;
    }
    return y;
  }

  /** Centered text fitted to a width budget, shrinking or truncating. */
  protected void fitted(class_332 gfx, String s, float cx, float cy, int room, int color) {
    int width = field_22793.method_1727(s);
    // Text shrinks to no less than 0.66. If it still doesn't fit, it is cut and ".." added.
    // Example: room 100, width 200 gives 132 at 0.66, so it is trimmed to about 151 unscaled
    // pixels, less the dots.
    float scale = width <= room ? 1.0F : Math.max(0.66F, (float) room / width);
    if (width * scale > room) {
      s = field_22793.method_27523(s, (int) (room / scale) - field_22793.method_1727("..")) + "..";
      width = field_22793.method_1727(s);
    }
    gfx.method_51448().method_22903();
    gfx.method_51448().method_46416(cx, cy, 0.0F);
    gfx.method_51448().method_22905(scale, scale, 1.0F);
    gfx.method_51433(field_22793, s, -width / 2, -4, color, false);
    gfx.method_51448().method_22909();
  }

  /** Filled rounded rect; r is the corner radius in pixels. */
  protected static void rounded(class_332 gfx, int x0, int y0, int x1, int y1, int r, int color) {
    for (int i = 0; i < r; i++) {
      // Row i from the edge is inset by r-i, giving stepped corners. r = 0 draws only the plain
      // rectangle.
      int inset = r - i;
      gfx.method_25294(x0 + inset, y0 + i, x1 - inset, y0 + i + 1, color);
      gfx.method_25294(x0 + inset, y1 - i - 1, x1 - inset, y1 - i, color);
    }
    gfx.method_25294(x0, y0 + r, x1, y1 - r, color);
  }

  /** Hit test in W×H space. */
  protected static boolean in(double mx, double my, int x0, int y0, int x1, int y1) {
    // Half-open: the left and top edges hit, the right and bottom do not.
    return mx >= x0 && mx < x1 && my >= y0 && my < y1;
  }
}
