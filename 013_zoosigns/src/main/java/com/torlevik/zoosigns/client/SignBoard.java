package com.torlevik.zoosigns.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.torlevik.terrariums.block.PlateFinish;
import com.torlevik.zoosigns.SignStyles;
import com.torlevik.zoosigns.ZooSigns;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Finishes, trims and silhouettes of an exhibit sign: the rim slab meshed to
 * the shape mask, the chain, and the lookups that turn a block id or an index
 * into a sprite and its measured colours.
 */
public final class SignBoard {
    /**
     * Pixels per tile. Masks and meshes use board size × PX.
     */
    static final int PX = 16;

    private SignBoard() {}

    /**
     * A finish: the sprite, the ink and shine colours, the two rim shades, and
     * the tint multiplied into the sprite (white when there is none).
     */
    record Finish(Identifier sprite, int ink, int shine, int rimLight, int rimDark, int tint) {}

    private static final Map<Integer, Finish> FINISHES = new ConcurrentHashMap<>();
    private static final Map<String, Optional<Finish>> BLOCK_FINISHES = new ConcurrentHashMap<>();

    static Finish finish(int index, String block) {
        if (block != null && !block.isEmpty()) {
            // An empty result is cached as well, so a block whose model cannot be resolved is not
            // queried again.
            Optional<Finish> made = BLOCK_FINISHES.computeIfAbsent(block, SignBoard::blockFinish);
            if (made.isPresent()) {
                return made.get();
            }
        }
        return finish(index);
    }

    private static Optional<Finish> blockFinish(String id) {
        BlockState state = SignLook.backdropState(id);
        if (state == null) {
            return Optional.empty();
        }
        try {
            Face face = face(state, Direction.NORTH);
            if (face == null) {
                face = face(state, null);
            }
            TextureAtlasSprite sprite = face != null ? face.sprite() : particle(state);
            int tint = 0xFFFFFFFF;
            if (face != null && face.tintIndex() != -1) {
                // The tint source returns RGB, and the alpha is forced here. When a block has no
                // source, the tint is white.
                tint = 0xFF000000 | SignBoard.tint(state, face.tintIndex(), null, null);
            }
            // The texture's average colour multiplied through the block's tint,
            // so grey tinted textures take on their coloured look.
            Identifier name = sprite.contents().name();
            // For example, the sprite name minecraft:block/stone is read from
            // minecraft:textures/block/stone.png.
            int average = multiply(average(Identifier.fromNamespaceAndPath(name.getNamespace(),
                    "textures/" + name.getPath() + ".png")), tint);
            return Optional.of(inked(name, average, tint));
        } catch (RuntimeException broken) {
            // A block model that cannot answer these queries falls back to the
            // indexed finish.
            return Optional.empty();
        }
    }

    /** Per channel `a * b / 255`, fully opaque. */
    private static int multiply(int a, int b) {
        // For example, 0x808080 times 0xFF8040 gives r = 128, g = 64 and b = 32. Alpha is ignored
        // and always set to opaque.
        int r = ((a >> 16) & 0xFF) * ((b >> 16) & 0xFF) / 255;
        int g = ((a >> 8) & 0xFF) * ((b >> 8) & 0xFF) / 255;
        int bl = (a & 0xFF) * (b & 0xFF) / 255;
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    /** Ink and shine contrast with the average colour: dark ink on light
     *  materials, light ink on dark ones. */
    private static Finish inked(Identifier sprite, int average, int tint) {
        // Weighted luminance in 0..1. Mid grey 0x808080 gives about 0.50, above 0.45, so it gets
        // dark ink.
        float lum = (0.3f * ((average >> 16) & 0xFF) + 0.59f * ((average >> 8) & 0xFF) + 0.11f * (average & 0xFF)) / 255;
        int ink = lum > 0.45f ? SignLook.mix(average, 0xFF000000, 0.8f) : SignLook.mix(average, 0xFFFFFFFF, 0.85f);
        int shine = lum > 0.45f ? SignLook.mix(average, 0xFFFFFFFF, 0.5f) : SignLook.mix(average, 0xFF000000, 0.6f);
        return new Finish(sprite, ink, shine,
                SignLook.mix(average, 0xFFFFFFFF, 0.35f), SignLook.mix(average, 0xFF000000, 0.45f), tint);
    }

    static Finish finish(int index) {
        // Clamped so an out-of-range index cannot overrun the tables.
        index = SignStyles.clamp(index, SignStyles.FINISHES.length);
        return FINISHES.computeIfAbsent(index, SignBoard::makeFinish);
    }

    private static Finish makeFinish(int index) {
        // Indices 0–7 are the plate finishes with rims from the RIM tables. Higher indices map to
        // FINISH_TEXTURES[index - 8], so that array needs FINISHES.length - 8 entries.
        if (index < 8) {
            PlateFinish plate = PlateFinish.byIndex(index);
            return new Finish(ZooSigns.id("block/exhibit_sign/" + plate.id()),
                    plate.ink(), plate.shine(), SignLook.RIM_LIGHT[index], SignLook.RIM_DARK[index], 0xFFFFFFFF);
        }
        // Vanilla block textures: the colours are read off the texture itself.
        String texture = SignStyles.FINISH_TEXTURES[index - 8];
        int average = average(Identifier.fromNamespaceAndPath("minecraft", "textures/block/" + texture + ".png"));
        return inked(Identifier.fromNamespaceAndPath("minecraft", "block/" + texture), average, 0xFFFFFFFF);
    }

    /** Mean colour of the opaque pixels in the texture's top 16 rows, read
     *  through the resource manager; mid grey when there are none. */
    private static int average(Identifier file) {
        // A missing resource throws here and is caught below, giving grey.
        try (var in = Minecraft.getInstance().getResourceManager().getResource(file).orElseThrow().open();
             var image = NativeImage.read(in)) {
            long r = 0, g = 0, b = 0, n = 0;
            // `min`: an animated strip is frames stacked downward.
            for (int y = 0; y < Math.min(SignBoard.PX, image.getHeight()); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    // The pixel comes back as ABGR, so red is the low byte and blue is bits 16–23;
                    // the sum below repacks the means as ARGB.
                    int p = LookProbe.abgr(image, x, y);
                    if (p >>> 24 < 128) continue; // skip mostly transparent pixels
                    r += p & 0xFF;
                    g += p >> 8 & 0xFF;
                    b += p >> 16 & 0xFF;
                    n++;
                }
            }
            if (n == 0) return 0xFF808080;
            // Integer division truncates each mean.
            return 0xFF000000 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
        } catch (Exception unreadable) {
            // A texture we cannot read gives mid grey.
            return 0xFF808080;
        }
    }

    /** A trim: an optional sprite drawn in `tint`, and whether studs are drawn. */
    record Trim(Identifier sprite, int tint, boolean studs) {}

    static Trim trim(int index, int ink) {
        return switch (SignStyles.TRIMS[SignStyles.clamp(index, SignStyles.TRIMS.length)]) {
            case "classic" -> new Trim(null, 0, true);
            case "plain" -> new Trim(null, 0, false);
            case "rope" -> new Trim(ZooSigns.id("block/exhibit_sign/trim_rope"), 0xFFFFFFFF, false);
            case "logs" -> new Trim(Identifier.fromNamespaceAndPath("minecraft", "block/oak_log"), 0xFFFFFFFF, false);
            case "bamboo" -> new Trim(Identifier.fromNamespaceAndPath("minecraft", "block/bamboo_block"), 0xFFFFFFFF, false);
            case "iron" -> new Trim(Identifier.fromNamespaceAndPath("minecraft", "block/iron_block"), 0xFFFFFFFF, true);
            case "gold" -> new Trim(Identifier.fromNamespaceAndPath("minecraft", "block/gold_block"), 0xFFFFFFFF, false);
            // The oak leaves texture is grey in the game and only shows green through a tint, so a
            // fixed green is supplied here.
            case "leaves" -> new Trim(Identifier.fromNamespaceAndPath("minecraft", "block/oak_leaves"), 0xFF5A9A32, false);
            // Any unlisted trim name draws the plain white sprite tinted with the ink colour.
            default -> new Trim(ZooSigns.id("block/exhibit_sign/white"), ink, false);
        };
    }

    /** The rim band width in pixels: 2 on a board one tile high, 3 on taller ones. */
    static int band(int h) {
        // h is the board height in tiles.
        return h <= 1 ? 2 : 3;
    }

    /**
     * The silhouette as a pixel mask over the whole board: true where the face is.
     * Unknown shapes fill the full rectangle.
     */
    static boolean[] mask(int shape, int w, int h) {
        int W = w * PX, H = h * PX;
        boolean[] in = new boolean[W * H];
        String name = SignStyles.SHAPES[SignStyles.clamp(shape, SignStyles.SHAPES.length)];
        // For example, a 2×1 board has W = 32 and H = 16, so the arch height is min(16, 5.6) = 5.6
        // px.
        float archH = Math.min(W / 2f, H * 0.35f);
        float taper = H * 0.42f;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Pixels are sampled at their centres. Row y sits at mesh y / 16, and rows count
                // up from the board's y = 0 edge.
                float px = x + 0.5f, py = y + 0.5f;
                boolean z = switch (name) {
                    // The corner radius grows with the smaller side: 3 px on a 1×1 board and 4 px
                    // on a 2×3 board.
                    case "rounded" -> !corner(px, py, W, H, 3 + Math.min(w, h) - 1f, false);
                    case "arched" -> py < H - archH
                            || sq((px - W / 2f) / (W / 2f)) + sq((py - (H - archH)) / archH) <= 1f;
                    case "oval" -> sq((px - W / 2f) / (W / 2f)) + sq((py - H / 2f) / (H / 2f)) <= 1f;
                    case "shield" -> !corner(px, py, W, H, 2f, false) || py < H / 2f;
                    default -> true;
                };
                if (z && name.equals("shield") && py < taper) {
                    // The flanks converge on a central point below the taper line.
                    float half = W / 2f * (float) Math.sqrt(Math.max(0f, 1f - sq((taper - py) / taper)));
                    z = Math.abs(px - W / 2f) <= half;
                }
                in[x + y * W] = z;
            }
        }
        return in;
    }

    private static float sq(float v) {
        return v * v;
    }

    private static boolean corner(float px, float py, int W, int H, float r, boolean notch) {
        // -1 marks a coordinate outside the corner squares. Real centres are at least r, so they
        // are never negative.
        float cx = px < r ? r : px > W - r ? W - r : -1f;
        float cy = py < r ? r : py > H - r ? H - r : -1f;
        if (cx < 0f || cy < 0f) return false; // not in a corner square
        if (notch) {
            // cut within radius of the board corner itself
            float nx = px < r ? 0f : W;
            float ny = py < r ? 0f : H;
            return sq(px - nx) + sq(py - ny) < r * r;
        }
        // True means the pixel lies in a corner square beyond the quarter circle and is cut away.
        return sq(px - cx) + sq(py - cy) > r * r;
    }

    /**
     * How far the face content sits inward from each side, in tiles
     * (left, top, right, bottom), so it stays inside the shape.
     */
    static float[] inset(int shape, int w, int h) {
        int W = w * PX, H = h * PX;
        return switch (SignStyles.SHAPES[SignStyles.clamp(shape, SignStyles.SHAPES.length)]) {
            // The fourth entry clears 55% of the arch height. A 2×1 board gives 5.6 × 0.55 / 16 ≈
            // 0.19 tiles.
            case "arched" -> new float[]{0f, 0f, 0f, Math.min(W / 2f, H * 0.35f) * 0.55f / 16f};
            case "oval" -> new float[]{w * 0.15f, h * 0.15f, w * 0.15f, h * 0.15f};
            // The second entry clears 45% of the taper height, converted from pixels to tiles.
            case "shield" -> new float[]{w * 0.04f, H * 0.42f * 0.45f / 16f, w * 0.04f, 0f};
            case "rounded" -> new float[]{0.03f, 0.03f, 0.03f, 0.03f};
            default -> new float[]{0f, 0f, 0f, 0f};
        };
    }

    /**
     * The first face row in the column at board x, in tiles, read off the mask.
     * An empty column falls back to the nearest filled one toward the centre;
     * zero if even the centre column is empty.
     */
    static float foot(boolean[] mask, int w, int h, float x) {
        int W = w * PX, H = h * PX;
        int mid = W / 2;
        // x is in tiles and the column is clamped to the board, so any x is accepted.
        int col = Math.max(0, Math.min(W - 1, (int) (x * PX)));
        for (;;) {
            for (int y = 0; y < H; y++) if (mask[col + y * W]) return y / (float) PX;
            if (col == mid) return 0f;
            // Each step moves one column toward mid, so the loop always ends.
            col += col < mid ? 1 : -1;
        }
    }

    /**
     * The rim band: mask pixels closer than `width` to the mask's edge. Distance
     * runs as a breadth-first flood from every boundary pixel (next to a hole or
     * the board's edge).
     */
    static boolean[] edgeBand(boolean[] mask, int w, int h, int width) {
        int W = w * PX, H = h * PX;
        int[] dist = new int[W * H];
        ArrayDeque<Integer> todo = new ArrayDeque<>();
        for (int i = 0; i < W * H; i++) {
            dist[i] = Integer.MAX_VALUE;
            if (!mask[i]) continue;
            int x = i % W, y = i / W;
            // The edge tests must come before the neighbour reads: at x == 0 or x == W - 1, i - 1
            // or i + 1 would read the adjacent row, and at y == 0 or y == H - 1, i - W or i + W
            // would fall outside the array.
            if (x == 0 || y == 0 || x == W - 1 || y == H - 1
                    || !mask[i - 1] || !mask[i + 1] || !mask[i - W] || !mask[i + W]) {
                dist[i] = 0;
                todo.add(i);
            }
        }
        while (!todo.isEmpty()) {
            int i = todo.poll();
            int x = i % W, y = i / W;
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int nx = x + d[0], ny = y + d[1];
                if (nx < 0 || ny < 0 || nx >= W || ny >= H) continue;
                int n = nx + ny * W;
                // Only popped pixels have a finite dist, so dist[i] + 1 never overflows. Because
                // the flood is breadth-first from all seeds at once, a pixel's first assignment is
                // already its least distance.
                if (mask[n] && dist[n] > dist[i] + 1) {
                    dist[n] = dist[i] + 1;
                    todo.add(n);
                }
            }
        }
        boolean[] band = new boolean[W * H];
        for (int i = 0; i < W * H; i++) {
            // A width of 1 keeps only the boundary pixels; a width of 0 or less gives an empty
            // band.
            band[i] = mask[i] && dist[i] < width;
        }
        return band;
    }

    static TextureAtlasSprite sprite(Identifier id) {
        return Minecraft.getInstance().getAtlasManager()
                .getAtlasOrThrow(AtlasIds.BLOCKS).getSprite(id);
    }

    public record Face(TextureAtlasSprite sprite, int tintIndex) {}
    /** The sprite and tint index of the first quad the block's model shows on {@code side}. */
    @Nullable
    public static Face face(BlockState state, @Nullable Direction side) {
        BlockStateModel model = Minecraft.getInstance().getModelManager()
                .getBlockStateModelSet().get(state);
        List<BlockStateModelPart> parts = new ArrayList<>();
        // A fixed seed means a model with random variants always yields the same part, so the
        // cached finish does not change between lookups.
        model.collectParts(RandomSource.create(42L), parts);
        for (BlockStateModelPart part : parts) {
            var quads = part.getQuads(side);
            if (!quads.isEmpty()) {
                return new Face(quads.get(0).materialInfo().sprite(),
                        quads.get(0).materialInfo().tintIndex());
            }
        }
        return null;
    }

    public static TextureAtlasSprite particle(BlockState state) {
        return Minecraft.getInstance().getModelManager()
                .getBlockStateModelSet().get(state).particleMaterial().sprite();
    }

    public static int tint(BlockState state, int tintIndex, @Nullable BlockAndTintGetter level, @Nullable BlockPos pos) {
        BlockTintSource source = Minecraft.getInstance().getBlockColors().getTintSource(state, tintIndex);
        if (source == null) return 0xFFFFFF;
        return level != null && pos != null
                ? source.colorInWorld(state, level, pos)
                : source.color(state);
    }

    /**
     * The rim slab meshed to the silhouette: each tile's mask is filled with
     * greedy rectangles for the front (and, if asked, the mirrored back), with
     * UVs in tile-local pixels. The thickness edges are runs of boundary pixels,
     * broken at tile boundaries, shaded darker than the front.
     */
    static void slab(VertexConsumer buf, PoseStack pose, boolean[] mask, int w, int h,
                     TextureAtlasSprite s, float z0, float z1, int colour, int light, boolean backToo) {
        int W = w * PX, H = h * PX;
        PoseStack.Pose p = pose.last();
        // Edges and back both draw at 72% brightness with alpha kept. For example, 0xFFC8C8C8
        // becomes 0xFF909090.
        int edge = shade(colour, 0.72f);
        int back = shade(colour, 0.72f);
        for (int ty = 0; ty < h; ty++) for (int tx = 0; tx < w; tx++) {
            // The tile's own sub-mask, so UVs stay within the sprite.
            boolean[] left = new boolean[PX * PX];
            for (int y = 0; y < PX; y++) for (int x = 0; x < PX; x++) {
                left[x + y * PX] = mask[tx * PX + x + (ty * PX + y) * W];
            }
            for (int[] r : rects(left)) {
                float x0 = tx + r[0] / 16f, x1 = tx + r[2] / 16f;
                float y0 = ty + r[1] / 16f, y1 = ty + r[3] / 16f;
                float u0 = u(s, r[0] / 16f), u1 = u(s, r[2] / 16f);
                // V is flipped so that mask row 0 samples the bottom of the sprite.
                float v0 = v(s, 1 - r[3] / 16f), v1 = v(s, 1 - r[1] / 16f);
                ExhibitSignRenderer.vertex(buf, p, x0, y0, z1, u0, v1, colour, light, 0, 0, 1);
                ExhibitSignRenderer.vertex(buf, p, x1, y0, z1, u1, v1, colour, light, 0, 0, 1);
                ExhibitSignRenderer.vertex(buf, p, x1, y1, z1, u1, v0, colour, light, 0, 0, 1);
                ExhibitSignRenderer.vertex(buf, p, x0, y1, z1, u0, v0, colour, light, 0, 0, 1);
                if (backToo) {
                    // The winding is reversed so the quad faces −z. U is swapped with x so the
                    // sprite reads unmirrored when seen from behind.
                    ExhibitSignRenderer.vertex(buf, p, x1, y0, z0, u0, v1, back, light, 0, 0, -1);
                    ExhibitSignRenderer.vertex(buf, p, x0, y0, z0, u1, v1, back, light, 0, 0, -1);
                    ExhibitSignRenderer.vertex(buf, p, x0, y1, z0, u1, v0, back, light, 0, 0, -1);
                    ExhibitSignRenderer.vertex(buf, p, x1, y1, z0, u0, v0, back, light, 0, 0, -1);
                }
            }
        }
        // The thickness in pixels, capped at one tile, is used as the sprite width the edge strips
        // sample. For example, a thickness of 0.125 samples U 0..0.125.
        float depth = Math.min(1f, (z1 - z0) * PX) / PX;
        float eu0 = u(s, 0), eu1 = u(s, depth);
        // The upward and downward facing edges.
        for (int y = 0; y < H; y++) for (int side = 0; side < 2; side++) {
            for (int x = 0; x < W; ) {
                if (!open(mask, W, H, x, y, 0, side == 0 ? 1 : -1)) {
                    x++;
                    continue;
                }
                int start = x;
                while (x < W && open(mask, W, H, x, y, 0, side == 0 ? 1 : -1)
                        && (x == start || x % PX != 0)) x++;
                // An upward edge lies on the pixel's top line (y + 1) and a downward edge on its
                // bottom line (y).
                float fy = (side == 0 ? y + 1 : y) / 16f;
                float fx0 = start / (float) PX, fx1 = x / (float) PX;
                float va = v(s, (start % PX) / 16f),
                        vb = v(s, ((x - 1) % PX + 1) / 16f);
                if (side == 0) {
                    ExhibitSignRenderer.vertex(buf, p, fx0, fy, z1, eu1, va, edge, light, 0, 1, 0);
                    ExhibitSignRenderer.vertex(buf, p, fx1, fy, z1, eu1, vb, edge, light, 0, 1, 0);
                    ExhibitSignRenderer.vertex(buf, p, fx1, fy, z0, eu0, vb, edge, light, 0, 1, 0);
                    ExhibitSignRenderer.vertex(buf, p, fx0, fy, z0, eu0, va, edge, light, 0, 1, 0);
                } else {
                    ExhibitSignRenderer.vertex(buf, p, fx0, fy, z0, eu0, va, edge, light, 0, -1, 0);
                    ExhibitSignRenderer.vertex(buf, p, fx1, fy, z0, eu0, vb, edge, light, 0, -1, 0);
                    ExhibitSignRenderer.vertex(buf, p, fx1, fy, z1, eu1, vb, edge, light, 0, -1, 0);
                    ExhibitSignRenderer.vertex(buf, p, fx0, fy, z1, eu1, va, edge, light, 0, -1, 0);
                }
            }
        }
        // The sideways facing edges, runs broken at tile boundaries.
        for (int x = 0; x < W; x++) for (int side = 0; side < 2; side++) {
            for (int y = 0; y < H; ) {
                if (!open(mask, W, H, x, y, side == 0 ? 1 : -1, 0)) {
                    y++;
                    continue;
                }
                int start = y;
                while (y < H && open(mask, W, H, x, y, side == 0 ? 1 : -1, 0)
                        && (y == start || y % PX != 0)) y++;
                float fx = (side == 0 ? x + 1 : x) / 16f;
                float fy0 = start / (float) PX, fy1 = y / (float) PX;
                float va = v(s, (start % PX) / 16f),
                        vb = v(s, ((y - 1) % PX + 1) / 16f);
                if (side == 0) {
                    ExhibitSignRenderer.vertex(buf, p, fx, fy0, z1, eu1, va, edge, light, 1, 0, 0);
                    ExhibitSignRenderer.vertex(buf, p, fx, fy0, z0, eu0, va, edge, light, 1, 0, 0);
                    ExhibitSignRenderer.vertex(buf, p, fx, fy1, z0, eu0, vb, edge, light, 1, 0, 0);
                    ExhibitSignRenderer.vertex(buf, p, fx, fy1, z1, eu1, vb, edge, light, 1, 0, 0);
                } else {
                    ExhibitSignRenderer.vertex(buf, p, fx, fy0, z0, eu0, va, edge, light, -1, 0, 0);
                    ExhibitSignRenderer.vertex(buf, p, fx, fy0, z1, eu1, va, edge, light, -1, 0, 0);
                    ExhibitSignRenderer.vertex(buf, p, fx, fy1, z1, eu1, vb, edge, light, -1, 0, 0);
                    ExhibitSignRenderer.vertex(buf, p, fx, fy1, z0, eu0, vb, edge, light, -1, 0, 0);
                }
            }
        }
    }

    private static boolean open(boolean[] mask, int W, int H, int x, int y, int dx, int dy) {
        if (!mask[x + y * W]) return false;
        int nx = x + dx, ny = y + dy;
        // A pixel outside the board counts as open, so the board's outer border always gets edges.
        return nx < 0 || ny < 0 || nx >= W || ny >= H || !mask[nx + ny * W];
    }

    /**
     * Expects a PX×PX grid. Each filled cell ends up in exactly one rectangle {x0, y0, x1, y1},
     * with the ends exclusive. The clone leaves the caller's grid untouched.
     */
    private static List<int[]> rects(boolean[] grid) {
        boolean[] left = grid.clone();
        List<int[]> out = new ArrayList<>();
        for (int y = 0; y < PX; y++) for (int x = 0; x < PX; x++) {
            if (!left[x + y * PX]) continue;
            // The row run is taken as wide as possible, then extended down only while every cell
            // beneath it is filled.
            int w = 1;
            while (x + w < PX && left[x + w + y * PX]) w++;
            int h = 1;
            scan:
            while (y + h < PX) {
                for (int i = 0; i < w; i++) if (!left[x + i + (y + h) * PX]) break scan;
                h++;
            }
            for (int j = 0; j < h; j++) for (int i = 0; i < w; i++) left[x + i + (y + j) * PX] = false;
            out.add(new int[]{x, y, x + w, y + h});
        }
        return out;
    }

    /** A chain from y0 to y1: vertical strips of the vanilla chain texture. */
    static void chain(VertexConsumer buf, PoseStack pose, float x, float y0, float y1, float z, int light) {
        TextureAtlasSprite s = sprite(Identifier.fromNamespaceAndPath("minecraft", "block/chain"));
        PoseStack.Pose p = pose.last();
        // Each strip is 3 px wide. Strip 0 samples U 0..3/16 and strip 1 samples U 3/16..6/16.
        float half = 1.5f / PX;
        // A chain longer than one tile stretches the whole texture instead of repeating it. A
        // half-tile chain uses the top half.
        float vTop = v(s, 0), vBottom = v(s, Math.min(1f, y1 - y0));
        // Two perpendicular strips, each drawn facing both ways.
        for (int strip = 0; strip < 2; strip++) {
            float u0 = u(s, strip * 3f / 16f), u1 = u(s, (strip + 1) * 3f / 16f);
            for (int face = 0; face < 2; face++) {
                float a = face == 0 ? -half : half;
                // Swapping a and b reverses the winding, so the second pass faces the other way.
                float b = -a;
                if (strip == 0) {
                    ExhibitSignRenderer.vertex(buf, p, x + a, y0, z, u0, vBottom, 0xFFFFFFFF, light, 0, 0, face == 0 ? 1 : -1);
                    ExhibitSignRenderer.vertex(buf, p, x + b, y0, z, u1, vBottom, 0xFFFFFFFF, light, 0, 0, face == 0 ? 1 : -1);
                    ExhibitSignRenderer.vertex(buf, p, x + b, y1, z, u1, vTop, 0xFFFFFFFF, light, 0, 0, face == 0 ? 1 : -1);
                    ExhibitSignRenderer.vertex(buf, p, x + a, y1, z, u0, vTop, 0xFFFFFFFF, light, 0, 0, face == 0 ? 1 : -1);
                } else {
                    ExhibitSignRenderer.vertex(buf, p, x, y0, z - a, u0, vBottom, 0xFFFFFFFF, light, face == 0 ? 1 : -1, 0, 0);
                    ExhibitSignRenderer.vertex(buf, p, x, y0, z - b, u1, vBottom, 0xFFFFFFFF, light, face == 0 ? 1 : -1, 0, 0);
                    ExhibitSignRenderer.vertex(buf, p, x, y1, z - b, u1, vTop, 0xFFFFFFFF, light, face == 0 ? 1 : -1, 0, 0);
                    ExhibitSignRenderer.vertex(buf, p, x, y1, z - a, u0, vTop, 0xFFFFFFFF, light, face == 0 ? 1 : -1, 0, 0);
                }
            }
        }
    }

    static int shade(int colour, float by) {
        int r = (int) (((colour >> 16) & 0xFF) * by);
        int g = (int) (((colour >> 8) & 0xFF) * by);
        int b = (int) ((colour & 0xFF) * by);
        return colour & 0xFF000000 | r << 16 | g << 8 | b;
    }

    static float u(TextureAtlasSprite s, float f) {
        // f = 0 gives U0 and f = 1 gives U1, which is linear across the sprite's area in the
        // atlas.
        return s.getU0() + (s.getU1() - s.getU0()) * f;
    }

    static float v(TextureAtlasSprite s, float f) {
        return s.getV0() + (s.getV1() - s.getV0()) * f;
    }

}
