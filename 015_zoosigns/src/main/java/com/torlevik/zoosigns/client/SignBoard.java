package com.torlevik.zoosigns.client;

import static com.torlevik.zoosigns.client.ExhibitSignRenderer.vertex;

import com.torlevik.zoosigns.PlateFinish;
import com.torlevik.zoosigns.SignStyles;
import com.torlevik.zoosigns.ZooSigns;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1011;
import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_1723;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5819;
import net.minecraft.class_777;

/**
 * The sign board: its finishes and trims, the pixel masks of its shapes, and
 * the quads that draw a masked board, its side walls and its hanging chains.
 * Masks are 16 px per block, y growing upwards.
 */
public final class SignBoard {
    /** Pixels per block. */
    static final int PX = 16;

    private SignBoard() {}

    /* ------------------------------------------------------------ finishes */

    /** A resolved finish: the sprite, the label ink, a shine colour, the rim's
     *  light and dark colours, and the tint (-1 for none). */
    record Finish(class_2960 sprite, int ink, int shine,
                  int rimLight, int rimDark, int tint) {}

    /** Style finishes, by clamped index. */
    private static final Map<Integer, Finish> FINISHES = new ConcurrentHashMap<>();
    /** Finishes taken from a block's model, by block id; empty when the block
     *  can't be read. */
    private static final Map<String, Optional<Finish>> BLOCK_FINISHES = new ConcurrentHashMap<>();

    /** The finish looking like {@code block}, or the style finish
     *  {@code slot} when there is no block or it can't be read. */
    static Finish finish(int slot, String block) {
        if (block == null || block.isEmpty()) return finish(slot);
        // Both found and empty results stay cached per block id. A null or empty id always uses
        // the style finish.
        return BLOCK_FINISHES.computeIfAbsent(block, SignBoard::blockFinish).orElseGet(() -> finish(slot));
    }

    private static Optional<Finish> blockFinish(String id) {
        class_2680 state = SignLook.backdropState(id);
        if (state == null) return Optional.empty();
        try {
            class_310 mc = class_310.method_1551();
            class_1087 model = mc.method_1541().method_3349(state);
            // The fixed seed picks the same quads on every call. Quads for one fixed face are
            // tried first, then the null-face list, and with neither the model's own sprite is
            // used.
            List<class_777> quads = model.method_4707(state, class_2350.field_11043, class_5819.method_43049(42L));
            if (quads.isEmpty()) quads = model.method_4707(state, null, class_5819.method_43049(42L));
            class_1058 sprite = quads.isEmpty() ? model.method_4711() : quads.get(0).method_35788();
            int tint = -1;
            // tint stays -1 (all channels 255) when the first quad has no tint index, and
            // multiplying by it leaves the average unchanged.
            if (!quads.isEmpty() && quads.get(0).method_3360()) {
                // The block colour for the face's tint index, made opaque.
                tint = 0xFF000000 | mc.method_1505()
                        .method_1697(state, null, null, quads.get(0).method_3359());
            }
            class_2960 name = sprite.method_45851().method_45816();
            // The texture's average colour, recoloured by the tint.
            int average = multiply(average(new class_2960(name.method_12836(),
                    "textures/" + name.method_12832() + ".png")), tint);
            return Optional.of(inked(name, average, tint));
        } catch (RuntimeException unbaked) {
            // finish caches this empty result, so a block that fails is not read again and the
            // style finish is used for it.
            return Optional.empty();
        }
    }

    private static int multiply(int a, int b) {
        // Each channel is scaled by the other's value over 255, so 255 leaves a channel unchanged:
        // 0x80 times 0x80 gives 0x40.
        int r = ((a >> 16) & 0xFF) * ((b >> 16) & 0xFF) / 255;
        int g = ((a >> 8) & 0xFF) * ((b >> 8) & 0xFF) / 255;
        int bl = (a & 0xFF) * (b & 0xFF) / 255;
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    /** A finish whose ink, shine and rim colours all derive from the sprite's
     *  average colour: dark ink on a light board, light ink on a dark one. */
    private static Finish inked(class_2960 sprite, int average, int tint) {
        // Luma weights are 0.3, 0.59 and 0.11. Mid grey 0x808080 gives about 0.50, above the 0.45
        // threshold, so it gets dark ink.
        float lum = (((average >> 16) & 0xFF) * 0.3f
                + ((average >> 8) & 0xFF) * 0.59f
                + (average & 0xFF) * 0.11f) / 255f;
        int ink = lum > 0.45f ? SignLook.mix(average, 0xFF000000, 0.80f)
                : SignLook.mix(average, 0xFFFFFFFF, 0.85f);
        int shine = lum > 0.45f ? SignLook.mix(average, 0xFFFFFFFF, 0.50f)
                : SignLook.mix(average, 0xFF000000, 0.60f);
        return new Finish(sprite, ink, shine,
                SignLook.mix(average, 0xFFFFFFFF, 0.35f),
                SignLook.mix(average, 0xFF000000, 0.45f), tint);
    }

    static Finish finish(int d) {
        d = SignStyles.clamp(d, SignStyles.FINISHES.length);
        // The cache is keyed by the clamped index, so out-of-range slots share the clamped entry.
        return FINISHES.computeIfAbsent(d, SignBoard::makeFinish);
    }

    private static Finish makeFinish(int d) {
        // Finishes from 8 up map to FINISH_TEXTURES[d - 8]. RIM_LIGHT and RIM_DARK need an entry
        // for each of the first eight.
        if (d < 8) {
            // The first eight finishes are the plate finishes with their own art.
            PlateFinish f = PlateFinish.byIndex(d);
            return new Finish(ZooSigns.id("block/exhibit_sign/" + f.id()),
                    f.ink(), f.shine(), SignLook.RIM_LIGHT[d], SignLook.RIM_DARK[d], -1);
        }
        String tex = SignStyles.FINISH_TEXTURES[d - 8];
        int average = average(new class_2960("minecraft", "textures/block/" + tex + ".png"));
        return inked(new class_2960("minecraft", "block/" + tex), average, -1);
    }

    /** The mean colour of the opaque pixels in a texture's top 16 rows, or
     *  mid grey when there are none or the texture can't be read. */
    private static int average(class_2960 texture) {
        try (InputStream stream = class_310.method_1551().method_1478()
                .method_14486(texture).orElseThrow().method_14482();
             class_1011 img = class_1011.method_4309(stream)) {
            long r = 0, g = 0, b = 0, n = 0;
            // Only the first 16 rows count, so a taller texture is averaged over its top 16 rows
            // alone.
            for (int y = 0; y < Math.min(16, img.method_4323()); y++)
                for (int x = 0; x < img.method_4307(); x++) {
                    int c = img.method_4315(x, y);   // ABGR
                    // Pixels with alpha under 128 are left out, so cut-out textures average only
                    // their visible part.
                    if ((c >>> 24) < 128) continue;
                    r += c & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += (c >> 16) & 0xFF;
                    n++;
                }
            if (n <= 0) return 0xFF808080;
            // Red is read from the low byte of the ABGR pixel and packed into the high colour
            // byte, giving ARGB.
            return 0xFF000000 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
        } catch (Exception gone) {
            return 0xFF808080;
        }
    }

    /* ---------------------------------------------------------------- trim */

    /** A trim: an optional material sprite, its tint, and whether the frame
     *  carries studs. */
    record Trim(class_2960 sprite, int tint, boolean studs) {}

    /** The style's trim. {@code ink} tints the default white trim. */
    static Trim trim(int t, int ink) {
        return switch (SignStyles.TRIMS[SignStyles.clamp(t, SignStyles.TRIMS.length)]) {
            case "plain" -> new Trim(null, 0, false);
            case "classic" -> new Trim(null, 0, true);
            case "rope" -> new Trim(ZooSigns.id("block/exhibit_sign/trim_rope"), 0xFFFFFFFF, false);
            case "logs" -> new Trim(new class_2960("minecraft", "block/oak_log"), 0xFFFFFFFF, false);
            case "bamboo" -> new Trim(new class_2960("minecraft", "block/bamboo_block"), 0xFFFFFFFF, false);
            case "iron" -> new Trim(new class_2960("minecraft", "block/iron_block"), 0xFFFFFFFF, true);
            case "gold" -> new Trim(new class_2960("minecraft", "block/gold_block"), 0xFFFFFFFF, false);
            case "leaves" -> new Trim(new class_2960("minecraft", "block/oak_leaves"), 0xFF5A9A32, false);
            // Any other trim name gets the white trim tinted with ink. Plain and classic have no
            // sprite.
            default -> new Trim(ZooSigns.id("block/exhibit_sign/white"), ink, false);
        };
    }

    /* --------------------------------------------------------------- shape */

    /** The frame width in pixels: 2 for boards one block tall, 3 otherwise. */
    static int band(int h) { return h <= 1 ? 2 : 3; }

    /** The board's pixel mask on a w×h block footprint, row-major from the
     *  bottom; true where the shape is drawn. */
    static boolean[] mask(int shapeIdx, int w, int h) {
        int W = w * 16, H = h * 16;
        boolean[] in = new boolean[W * H];
        String shape = SignStyles.SHAPES[SignStyles.clamp(shapeIdx, SignStyles.SHAPES.length)];
        float archH = Math.min(W / 2f, H * 0.35f);
        float taper = H * 0.42f;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                float px = x + 0.5f, py = y + 0.5f;
                boolean inside = switch (shape) {
                    // archH is at most half the width, so the top is at most a half ellipse as
                    // tall as it is half-wide. On a 2×1 board, W 32 and H 16 give archH 5.6, with
                    // straight sides up to 10.4 px.
                    case "arched" -> py < H - archH || sq((px - W / 2f) / (W / 2f))
                            + sq((py - (H - archH)) / archH) <= 1f;
                    // The corner radius grows with the smaller side: 3 px on a 1×1 board, 5 px on
                    // a 2×3 board.
                    case "rounded" -> !corner(px, py, W, H, 3f + Math.min(w, h) - 1, false);
                    case "oval" -> sq((px - W / 2f) / (W / 2f)) + sq((py - H / 2f) / (H / 2f)) <= 1f;
                    // Corners are cut only in the upper half; the taper below removes the lower
                    // ones.
                    case "shield" -> !corner(px, py, W, H, 2f, false) || py < H / 2f;
                    default -> true;
                };
                // The shield narrows to a point towards the bottom.
                if (inside && shape.equals("shield") && py < taper) {
                    // Below the taper (0.42 H) the half-width follows a quarter ellipse. It is the
                    // full half-width at py = taper and zero at py = 0. For H 16 the taper starts
                    // at 6.72 px.
                    float half = (W / 2f) * (float) Math.sqrt(Math.max(0f, 1f - sq((taper - py) / taper)));
                    inside = Math.abs(px - W / 2f) <= half;
                }
                in[x + y * W] = inside;
            }
        }
        return in;
    }

    private static float sq(float v) { return v * v; }

    private static boolean corner(float px, float py, int W, int H, float r, boolean notch) {
        // cx and cy are -1 when the point lies outside every r×r corner square, and then nothing
        // is cut.
        float cx = px < r ? r : (px > W - r ? W - r : -1);
        float cy = py < r ? r : (py > H - r ? H - r : -1);
        if (cx < 0 || cy < 0) return false;
        if (notch) {
            float nx = px < r ? 0 : W, ny = py < r ? 0 : H;
            return sq(px - nx) + sq(py - ny) < r * r;
        }
        return sq(px - cx) + sq(py - cy) > r * r;
    }

    /** The shape's per-edge inset of the usable area, in blocks:
     *  [left, bottom, right, top]. */
    static float[] inset(int shapeIdx, int w, int h) {
        int W = w * 16, H = h * 16;
        return switch (SignStyles.SHAPES[SignStyles.clamp(shapeIdx, SignStyles.SHAPES.length)]) {
            // The top inset is 0.55 of the arch height. On a 2×1 board, 5.6 px gives 0.1925
            // blocks.
            case "arched" -> new float[]{0f, 0f, 0f, Math.min(W / 2f, H * 0.35f) * 0.55f / 16f};
            // The bottom inset is 0.45 of the taper height.
            case "shield" -> new float[]{w * 0.04f, H * 0.42f * 0.45f / 16f, w * 0.04f, 0f};
            case "oval" -> new float[]{w * 0.15f, h * 0.15f, w * 0.15f, h * 0.15f};
            case "rounded" -> new float[]{0.03f, 0.03f, 0.03f, 0.03f};
            default -> new float[]{0f, 0f, 0f, 0f};
        };
    }

    /* ----------------------------------------------------- ground contact */

    /** The height, in blocks, of the lowest drawn pixel in the column at
     *  {@code x}; an empty column moves one step toward the middle, and 0 is
     *  returned once the middle column is empty too. */
    static float foot(boolean[] mask, int w, int h, float x) {
        int W = w * 16, H = h * 16, mid = W / 2;
        // x is in blocks, and the column is clamped into the footprint. Each further step moves
        // one column toward mid, so the loop always ends.
        int col = Math.max(0, Math.min(W - 1, (int) (x * 16f)));
        while (true) {
            for (int y = 0; y < H; y++) if (mask[col + y * W]) return y / 16f;
            if (col == mid) return 0f;
            col += col < mid ? 1 : -1;
        }
    }

    /* ----------------------------------------------------- edge band quads */

    /** The mask pixels fewer than {@code bandPx} 4-connected steps from the
     *  mask's outline. */
    static boolean[] edgeBand(boolean[] mask, int w, int h, int bandPx) {
        int W = w * 16, H = h * 16;
        int[] dist = new int[W * H];
        ArrayDeque<Integer> todo = new ArrayDeque<>();
        for (int i = 0; i < W * H; i++) {
            dist[i] = Integer.MAX_VALUE;
            if (!mask[i]) continue;
            int x = i % W, y = i / W;
            // The border tests come first, so the neighbour reads after them never index outside
            // the array. Pixels on the footprint's edge count as outline.
            if (x == 0 || y == 0 || x == W - 1 || y == H - 1
                    || !mask[i - 1] || !mask[i + 1]
                    || !mask[i - W] || !mask[i + W]) { dist[i] = 0; todo.add(i); }
        }
        while (!todo.isEmpty()) {   // breadth-first from the outline pixels
            int i = todo.poll(), x = i % W, y = i / W;
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int nx = x + d[0], ny = y + d[1];
                if (nx < 0 || ny < 0 || nx >= W || ny >= H) continue;
                int n = nx + ny * W;
                // Only drawn neighbours are relaxed, so undrawn pixels keep MAX_VALUE and never
                // enter the band.
                if (mask[n] && dist[n] > dist[i] + 1) { dist[n] = dist[i] + 1; todo.add(n); }
            }
        }
        boolean[] band = new boolean[W * H];
        // With bandPx 2 this keeps distances 0 and 1, a rim two pixels wide.
        for (int i = 0; i < W * H; i++) band[i] = mask[i] && dist[i] < bandPx;
        return band;
    }

    /* ----------------------------------------------------------- the chain */

    static class_1058 sprite(class_2960 id) {
        return class_310.method_1551()
                .method_1549(class_1723.field_21668)
                .apply(id);
    }

    /** Draws the masked board as a slab from {@code zB} to {@code zF}: the
     *  front face (and the back face when {@code backFace}), one tile of the
     *  sprite per block, plus side walls along the mask's outline. */
    static void slab(class_4588 buf, class_4587 pose, boolean[] mask, int w, int h,
                      class_1058 s, float zB, float zF, int colour, int light,
                      boolean backFace) {
        int W = w * 16, H = h * 16;
        class_4587.class_4665 p = pose.method_23760();
        int edge = shade(colour, 0.72f);
        int back = shade(colour, 0.72f);
        for (int ty = 0; ty < h; ty++) {
            for (int tx = 0; tx < w; tx++) {
                boolean[] left = new boolean[256];
                for (int y = 0; y < 16; y++)
                    for (int x = 0; x < 16; x++)
                        left[x + y * 16] = mask[tx * 16 + x + (ty * 16 + y) * W];
                // Each block is covered on its own, so every quad's UVs stay inside one tile of
                // the sprite.
                for (int[] r : rects(left)) {
                    float x0 = tx + r[0] / 16f, x1 = tx + r[2] / 16f;
                    float y0 = ty + r[1] / 16f, y1 = ty + r[3] / 16f;
                    float u0 = u(s, r[0] / 16f), u1 = u(s, r[2] / 16f);
                    // Mask y grows upward while sprite v grows downward, so the rectangle's top
                    // edge r[3] gives the smaller v.
                    float v0 = v(s, 1 - r[3] / 16f), v1 = v(s, 1 - r[1] / 16f);
                    vertex(buf, p, x0, y0, zF, u0, v1, colour, light, 0, 0, 1);
                    vertex(buf, p, x1, y0, zF, u1, v1, colour, light, 0, 0, 1);
                    vertex(buf, p, x1, y1, zF, u1, v0, colour, light, 0, 0, 1);
                    vertex(buf, p, x0, y1, zF, u0, v0, colour, light, 0, 0, 1);
                    if (backFace) {
                        // The back face lists its corners in the opposite order and swaps u0 and
                        // u1. It therefore faces -z, and the sprite still reads left to right from
                        // behind.
                        vertex(buf, p, x1, y0, zB, u0, v1, back, light, 0, 0, -1);
                        vertex(buf, p, x0, y0, zB, u1, v1, back, light, 0, 0, -1);
                        vertex(buf, p, x0, y1, zB, u1, v0, back, light, 0, 0, -1);
                        vertex(buf, p, x1, y1, zB, u0, v0, back, light, 0, 0, -1);
                    }
                }
            }
        }
        // Side walls along the outline, in runs split at block borders so each
        // run stays within one tile of the sprite.
        float depth = Math.min(1f, 16f * (zF - zB)) / 16f;
        // depth caps the u span of the walls at one sixteenth of the sprite, stretched across the
        // thickness. A slab 0.125 deep uses 1/16, and one 0.03 deep uses 0.48/16.
        float eu0 = u(s, 0), eu1 = u(s, depth);
        for (int y = 0; y < H; y++) {
            for (int dir = 0; dir < 2; dir++) {   // 0: open above / 1: open below
                for (int x = 0; x < W; ) {
                    if (!open(mask, W, H, x, y, 0, dir == 0 ? 1 : -1)) { x++; continue; }
                    int start = x;
                    // A run stops at the first pixel that isn't open. It also stops at one that
                    // starts a new block column (x % 16 == 0), except at the run's own first
                    // pixel. So pixels 20..39 split into runs 20..31 and 32..39.
                    while (x < W && open(mask, W, H, x, y, 0, dir == 0 ? 1 : -1)
                            && (x == start || x % 16 != 0)) x++;
                    // A wall open above lies on the pixel's upper edge, y + 1; one open below lies
                    // on its lower edge, y.
                    float fy = (dir == 0 ? y + 1 : y) / 16f;
                    float fx0 = start / 16f, fx1 = x / 16f;
                    float va = v(s, (start % 16) / 16f);
                    // (x - 1) % 16 + 1 maps a run ending on a block border to 16/16 rather than 0.
                    // A run over pixels 20..31 gets v from 4/16 to 16/16.
                    float vb = v(s, ((x - 1) % 16 + 1) / 16f);
                    if (dir == 0) {
                        vertex(buf, p, fx0, fy, zF, eu1, va, edge, light, 0, 1, 0);
                        vertex(buf, p, fx1, fy, zF, eu1, vb, edge, light, 0, 1, 0);
                        vertex(buf, p, fx1, fy, zB, eu0, vb, edge, light, 0, 1, 0);
                        vertex(buf, p, fx0, fy, zB, eu0, va, edge, light, 0, 1, 0);
                    } else {
                        vertex(buf, p, fx0, fy, zB, eu0, va, edge, light, 0, -1, 0);
                        vertex(buf, p, fx1, fy, zB, eu0, vb, edge, light, 0, -1, 0);
                        vertex(buf, p, fx1, fy, zF, eu1, vb, edge, light, 0, -1, 0);
                        vertex(buf, p, fx0, fy, zF, eu1, va, edge, light, 0, -1, 0);
                    }
                }
            }
        }
        for (int x = 0; x < W; x++) {
            for (int dir = 0; dir < 2; dir++) {   // 0: open to the right / 1: to the left
                for (int y = 0; y < H; ) {
                    if (!open(mask, W, H, x, y, dir == 0 ? 1 : -1, 0)) { y++; continue; }
                    int start = y;
                    while (y < H && open(mask, W, H, x, y, dir == 0 ? 1 : -1, 0)
                            && (y == start || y % 16 != 0)) y++;
                    float fx = (dir == 0 ? x + 1 : x) / 16f;
                    float fy0 = start / 16f, fy1 = y / 16f;
                    float va = v(s, (start % 16) / 16f);
                    float vb = v(s, ((y - 1) % 16 + 1) / 16f);
                    if (dir == 0) {
                        vertex(buf, p, fx, fy0, zF, eu1, va, edge, light, 1, 0, 0);
                        vertex(buf, p, fx, fy0, zB, eu0, va, edge, light, 1, 0, 0);
                        vertex(buf, p, fx, fy1, zB, eu0, vb, edge, light, 1, 0, 0);
                        vertex(buf, p, fx, fy1, zF, eu1, vb, edge, light, 1, 0, 0);
                    } else {
                        vertex(buf, p, fx, fy0, zB, eu0, va, edge, light, -1, 0, 0);
                        vertex(buf, p, fx, fy0, zF, eu1, va, edge, light, -1, 0, 0);
                        vertex(buf, p, fx, fy1, zF, eu1, vb, edge, light, -1, 0, 0);
                        vertex(buf, p, fx, fy1, zB, eu0, vb, edge, light, -1, 0, 0);
                    }
                }
            }
        }
    }

    /** Whether pixel (x,y) is drawn and its neighbour at (dx,dy) is not. */
    private static boolean open(boolean[] mask, int W, int H, int x, int y, int dx, int dy) {
        // A neighbour outside the footprint counts as undrawn, so the footprint's border also gets
        // walls.
        return mask[x + y * W]
                && (x + dx < 0 || y + dy < 0 || x + dx >= W || y + dy >= H
                    || !mask[x + dx + (y + dy) * W]);
    }

    /** Greedy cover of a 16×16 grid's set cells by rectangles
     *  {x0, y0, x1, y1}. */
    private static List<int[]> rects(boolean[] grid) {
        // Works on a copy, so the caller's grid is untouched. From each still-set cell it takes
        // the longest run along the row. It then grows in y while the whole width stays set. Ends
        // are exclusive.
        boolean[] left = grid.clone();
        List<int[]> out = new ArrayList<>();
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                if (!left[x + y * 16]) continue;
                int w = 1;
                while (x + w < 16 && left[x + w + y * 16]) w++;
                int h = 1;
                grow:
                while (y + h < 16) {
                    for (int i = 0; i < w; i++)
                        if (!left[x + i + (y + h) * 16]) break grow;
                    h++;
                }
                for (int j = 0; j < h; j++)
                    for (int i = 0; i < w; i++)
                        left[x + i + (y + j) * 16] = false;
                out.add(new int[]{x, y, x + w, y + h});
            }
        }
        return out;
    }

    /** A chain from {@code y0} up to {@code y1}: two crossed double-sided
     *  quads, 3 px wide, with the vanilla chain sprite. */
    static void chain(class_4588 buf, class_4587 pose, float x, float y0,
                       float y1, float z, int light) {
        class_1058 s = sprite(new class_2960("minecraft", "block/chain"));
        class_4587.class_4665 p = pose.method_23760();
        // 0.09375 is 1.5/16, half of the 3 px width.
        float half = 0.09375f;
        // v spans at most one sprite height, so a chain longer than a block stretches one tile.
        float vTop = v(s, 0f), vBot = v(s, Math.min(1f, y1 - y0));
        for (int q = 0; q < 2; q++) {
            // The two quads take sprite columns 0–3 px and 3–6 px. The first lies in the x-y
            // plane, the second in the z-y plane.
            float u0 = u(s, q * 3 / 16f), u1 = u(s, (q + 1) * 3 / 16f);
            // Each quad is emitted twice with opposite winding and normal, so it shows from both
            // sides.
            for (int dir = 0; dir < 2; dir++) {
                float a = dir == 0 ? -half : half, b = -a;
                if (q == 0) {
                    vertex(buf, p, x + a, y0, z, u0, vBot, -1, light, 0, 0, dir == 0 ? 1 : -1);
                    vertex(buf, p, x + b, y0, z, u1, vBot, -1, light, 0, 0, dir == 0 ? 1 : -1);
                    vertex(buf, p, x + b, y1, z, u1, vTop, -1, light, 0, 0, dir == 0 ? 1 : -1);
                    vertex(buf, p, x + a, y1, z, u0, vTop, -1, light, 0, 0, dir == 0 ? 1 : -1);
                } else {
                    vertex(buf, p, x, y0, z - a, u0, vBot, -1, light, dir == 0 ? 1 : -1, 0, 0);
                    vertex(buf, p, x, y0, z - b, u1, vBot, -1, light, dir == 0 ? 1 : -1, 0, 0);
                    vertex(buf, p, x, y1, z - b, u1, vTop, -1, light, dir == 0 ? 1 : -1, 0, 0);
                    vertex(buf, p, x, y1, z - a, u0, vTop, -1, light, dir == 0 ? 1 : -1, 0, 0);
                }
            }
        }
    }

    /** Scales the RGB channels of an ARGB colour by {@code by}, keeping alpha. */
    static int shade(int colour, float by) {
        // Channels truncate: 0xFF808080 by 0.72 gives 0x5C per channel (128 × 0.72 = 92.16).
        int r = (int) (((colour >> 16) & 0xFF) * by);
        int g = (int) (((colour >> 8) & 0xFF) * by);
        int b = (int) ((colour & 0xFF) * by);
        return colour & 0xFF000000 | r << 16 | g << 8 | b;
    }

    // Atlas UV at the sprite-local fraction f.
    static float u(class_1058 s, float f) {
        return s.method_4594() + (s.method_4577() - s.method_4594()) * f;
    }

    static float v(class_1058 s, float f) {
        return s.method_4593() + (s.method_4575() - s.method_4593()) * f;
    }
}
