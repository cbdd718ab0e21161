/*
 * Shows a client window for configuring the held biome bucket. The constructor reads the tool's
 * stored settings from the item in hand. Each frame, draw paints the cloth background, the search
 * box, the scrollable biome grid, the material previews, the radius stickers and the settings
 * stickers. Clicks, wheel and keys change the shared fields selected, material, radius, target,
 * blend, scroll and query, and typing refilters the shown list. Done or Enter sends a
 * PaintToolPacket to the server and closes; removed releases the generated BucketArt texture.
 */
package com.torlevik.biomepalette.client.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.torlevik.biomepalette.client.TintBlending;
import com.torlevik.biomepalette.item.PaintToolData;
import com.torlevik.biomepalette.net.BPNetwork;
import com.torlevik.biomepalette.net.PaintToolPacket;
import com.torlevik.biomepalette.tint.TintData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

/**
 * The Biome Bucket's paint window: a searchable biome grid on the left,
 * the picked biome's materials as buttons on the right, and the radius,
 * target and blend settings below.
 */
public final class BucketScreen extends FittedScreen {
    /**
     * Panel size in GUI pixels; every box below is placed relative to this 380 by 250 area.
     */
    private static final int W = 380;
    private static final int H = 250;
    private static final int INK = 0xFF2E2A24;
    private static final int FAINT = 0xFF8A8478;
    private static final int CARD = 0xFFF5F1E6;
    private static final int LINE = 0xFF3A3328;

    /**
     * The biome grid is 9 columns by 6 rows of 20-pixel cells starting at (16, 40), so it spans x
     * 16 to 196 and y 40 to 160.
     */
    private static final int COLS = 9;
    private static final int ROWS = 6;
    private static final int CELL = 20;       // one biome cell
    private static final int GX = 16;
    private static final int GY = 40;
    private static final int SEARCH_X0 = 150;
    private static final int SEARCH_X1 = 364;
    private static final int SEARCH_Y = 12;
    /**
     * Left and right edges of the right-hand column, shared by the name text and the target,
     * blend, cancel and done boxes.
     */
    private static final int RX0 = 222;
    private static final int RX1 = 364;
    /**
     * Material previews sit three per row at a 36-pixel pitch from (240, 58), each slot 34 pixels
     * square.
     */
    private static final int PX = 240;
    private static final int PY = 58;
    private static final int PCELL = 36;
    /**
     * Seven radius stickers, one for each radius 2 to 8, each 25 wide with a 2-pixel gap; radius 8
     * starts at x 12 + 6 * 27 = 174.
     */
    private static final int SIZE_Y = 182;
    private static final int SIZE_W = 25;
    private static final int SIZE_GAP = 2;

    private final InteractionHand hand;
    /**
     * Hotbar slot recorded when the screen opens; done sends this value, not the slot selected at
     * that later moment.
     */
    private final int slot;
    /**
     * all is the full choice list; shown is the filtered view, and grid indexes and scroll always
     * refer to shown.
     */
    private final List<BiomeChoices.Choice> all;
    private List<BiomeChoices.Choice> shown;
    /**
     * Keyed by biome id; each array is indexed like BiomePaintScreen.MATERIALS.
     */
    private final Map<Identifier, ItemStack[]> previews =
        new HashMap<>(); // every material, painted per biome
    private final Map<String, ItemStack> pictures =
        new HashMap<>(); // biome + block, built once

    @Nullable private Identifier selected;
    /**
     * target is 0, 1 or 2. Target 2 uses the water colour and the water bucket; 0 draws both grass
     * and bucket icons.
     */
    @Nullable private Item material; // null -> the target's default
    private int radius;
    private int target;
    private int blend;
    /**
     * scroll counts whole grid rows hidden above the top row.
     */
    private int scroll;
    private String query = "";

    @Nullable private BucketArt art;
    private final TextureAtlasSprite wool;

    BucketScreen(InteractionHand hand) {
        super(Component.translatable("screen.biomepalette.paint.title"),
            W, H, "biome_bucket");
        this.hand = hand;
        Minecraft mc = Minecraft.getInstance();
        slot = mc.player.getInventory().getSelectedSlot();
        ItemStack stack = mc.player.getItemInHand(hand);
        PaintToolData data = PaintToolData.read(stack);
        // An unconfigured tool starts on plains with radius 3. Target and blend are read from the
        // data either way.
        boolean set = PaintToolData.configured(stack);
        selected = set ? data.biome() : Identifier.tryParse("minecraft:plains");
        // Clamped to 2..8 so the stored radius always matches one of the size stickers.
        radius = set ? Mth.clamp(data.radius(), 2, 8) : 3;
        target = data.target();
        blend = data.blend();

        all = BiomeChoices.all();
        shown = all;
        wool = mc.getModelManager().getBlockStateModelSet()
            .get(Blocks.WOOL.white().defaultBlockState())
            .particleMaterial().sprite();
        // Samples up to eight choices starting at index 1, stepping size/8 (at least 1), and takes
        // two colours each. Grass always comes first; the second colour alternates water, foliage,
        // water. With 40 choices the step is 5, giving indices 1, 6, ..., 36 and 16 colours.
        List<Integer> cloths = new ArrayList<>();
        for (int i = 1; i < all.size() && cloths.size() < 16;
             i += Math.max(1, all.size() / 8)) {
            BiomeChoices.Choice c = all.get(i);
            cloths.add(c.grass());
            cloths.add(cloths.size() % 4 == 1 ? c.water() : c.foliage());
        }
        art = new BucketArt(W, H, cloths);

        // Scrolls so the selected biome's row sits about three rows down. For index 50 that is row
        // 5, so scroll is 5 - 3 = 2, then clamped to maxScroll.
        int at = shown.indexOf(BiomeChoices.find(all, selected));
        if (at >= 0) scroll = Mth.clamp(at / COLS - ROWS / 2, 0, maxScroll());
    }

    /**
     * Re-clamps scroll because the new list may have fewer rows than before.
     */
    private void filter() {
        shown = BiomeChoices.matching(all, query);
        scroll = Mth.clamp(scroll, 0, maxScroll());
    }

    /**
     * Rows needed is ceil(size / 9) minus the 6 visible. For example, 70 entries give 8 rows and a
     * max of 2, and 54 or fewer give 0.
     */
    private int maxScroll() {
        return Math.max(0, (shown.size() + COLS - 1) / COLS - ROWS);
    }

    /**
     * Returns a plain RGB with no alpha. The light fallback is used when nothing matches or the
     * entry has no biome; water colour is used only for target 2.
     */
    private int paint() {
        BiomeChoices.Choice c = BiomeChoices.find(all, selected);
        if (c == null || c.id() == null) return 0xF2F0EA;
        return target == 2 ? c.water() : c.grass();
    }

    /**
     * A null material falls back to the block the current target paints.
     */
    private Item material() {
        return material != null ? material
            : target == 2 ? Items.WATER_BUCKET : Items.GRASS_BLOCK;
    }

    /**
     * Tinted stacks are cached per biome id and item, so they are built once. The no-biome entry
     * gets a fresh plain stack on each call.
     */
    private ItemStack picture(BiomeChoices.Choice c) {
        Item base = material();
        if (c.id() == null) return new ItemStack(base);
        return pictures.computeIfAbsent(c.id() + "/" + base,
            k -> TintData.create(base, c.id()));
    }

    /**
     * Closing the art and nulling it makes any later draw call return early instead of using a
     * released texture.
     */
    @Override
    public void removed() {
        super.removed();
        if (art != null) art.close();
        art = null;
    }

    @Override
    protected int gripLight() { return 0xFFF5F1E6; }

    @Override
    protected int gripDark() { return 0xFF8C826E; }

    @Override
    protected void draw(Gfx g, int mx, int my, float partialTick) {
        if (art == null) return;
        drawCloth(g);
        g.enableBlend();
        // The generated art is blended over the wool cloth drawn just before it.
        g.blit(art.id, 0, 0, 0.0F, 0.0F, W, H, W, H);

        text(g, Component.translatable("item.biomepalette.biome_bucket")
            .getString(), 17, 16, INK);
        drawSearch(g);
        BiomeChoices.Choice hovered = drawGrid(g, mx, my);
        drawPicked(g, hovered != null ? hovered
            : BiomeChoices.find(all, selected), mx, my);
        drawSizes(g, mx, my);
        drawSettings(g, mx, my);
    }

    /**
     * Draws a drop shadow offset by 3 pixels. The panel is then tiled with 32-pixel squares of the
     * tinted white wool sprite, clipped by the scissor. Last come a border and dashed stitching:
     * 3-pixel dashes every 6 pixels along all four edges.
     */
    private void drawCloth(Gfx g) {
        g.fill(3, 3, W, H, 0x50000000);
        scissor(g, 0, 0, W - 3, H - 3);
        tint(g, 0xEDE4D0);
        for (int y = 0; y < H; y += 32)
            for (int x = 0; x < W; x += 32)
                part(g, wool, x, y, 32, 32, 0, 0, 16, 16);
        // Resets the shader colour so later drawing is not tinted by the wool shade.
        untint(g);
        g.disableScissor();
        outline(g, 0, 0, W - 3, H - 3, 0xFF8C826E);
        for (int x = 8; x < W - 11; x += 6) {
            g.fill(x, 5, x + 3, 6, 0xFFB8AC92);
            g.fill(x, H - 9, x + 3, H - 8, 0xFFB8AC92);
        }
        for (int y = 8; y < H - 11; y += 6) {
            g.fill(5, y, 6, y + 3, 0xFFB8AC92);
            g.fill(W - 9, y, W - 8, y + 3, 0xFFB8AC92);
        }
    }

    private void drawSearch(Gfx g) {
        int[] b = {SEARCH_X0, SEARCH_Y, SEARCH_X1, SEARCH_Y + 16};
        sticker(g, b, -1, false);
        boolean empty = query.isEmpty();
        // The local shown shadows the field. The placeholder is trimmed from its end, but a typed
        // query is trimmed from its start, so the newest characters stay visible within the
        // 192-pixel room.
        String shown = empty
            ? Component.translatable("screen.biomepalette.paint.search")
                .getString() : query;
        int room = SEARCH_X1 - SEARCH_X0 - 12 - 10;
        for (; font.width(shown) > room && shown.length() > 1;
             shown = empty ? shown.substring(0, shown.length() - 1)
                           : shown.substring(1)) {
        }
        text(g, shown, SEARCH_X0 + 5, SEARCH_Y + 4,
            empty ? FAINT : INK);
        // The caret blinks every 6 counts of age. It sits at the left edge when the box is empty,
        // otherwise one pixel after the text.
        if (age / 6 % 2 == 0) {
            int cx = empty ? SEARCH_X0 + 3
                : SEARCH_X0 + 5 + font.width(shown) + 1;
            g.fill(cx, SEARCH_Y + 3, cx + 1, SEARCH_Y + 13, INK);
        }
    }

    @Nullable
    private BiomeChoices.Choice drawGrid(Gfx g, int mx, int my) {
        int x1 = GX + COLS * CELL;
        int y1 = GY + ROWS * CELL;
        sticker(g, new int[]{GX - 4, GY - 4, x1 + 9, y1 + 4}, -1, false);

        BiomeChoices.Choice hovered = null;
        for (int i = 0; i < COLS * ROWS; i++) {
            // Cell i maps to row i / 9 and column i % 9, offset by scroll rows. For example, with
            // scroll 2 and i 10, the index is (2 + 1) * 9 + 1 = 28.
            int index = (scroll + i / COLS) * COLS + i % COLS;
            int x = GX + i % COLS * CELL;
            int y = GY + i / COLS * CELL;
            slot(g, x + 1, y + 1, CELL - 2); // a slot, sunk
            // Empty cells past the end of the list still draw their sunk slot.
            if (index >= shown.size()) continue;
            BiomeChoices.Choice c = shown.get(index);
            boolean hot = in(mx, my, x, y, x + CELL, y + CELL);
            if (hot) hovered = c;
            g.renderItem(picture(c), x + 2, y + 2);
            if (c.id() == null) {
                // a slash marks the entry without a biome
                g.pose().pushPose();
                // Lifting by 200 on z keeps the slash and overlays above the rendered item.
                g.pose().translate(0, 0, 200);
                for (int k = 0; k < 12; k++)
                    g.fill(x + 4 + k, y + 15 - k,
                        x + 5 + k, y + 16 - k, 0xC0B02020);
                g.pose().popPose();
            }
            g.pose().pushPose();
            g.pose().translate(0, 0, 200);
            if (hot) g.fill(x + 2, y + 2, x + CELL - 2, y + CELL - 2,
                0x60FFFFFF);
            // Objects.equals lets the no-biome entry show as selected when selected is null.
            if (Objects.equals(c.id(), selected)) {
                outline(g, x, y, x + CELL, y + CELL, -1);
                outline(g, x - 1, y - 1, x + CELL + 1, y + CELL + 1, LINE);
            }
            g.pose().popPose();
        }
        if (shown.isEmpty())
            wrapped(g, Component.translatable("screen.biomepalette.paint.empty"),
                106, 80, 160, FAINT);

        int max = maxScroll();
        if (max > 0) {
            int track = ROWS * CELL;
            // The 120-pixel track gets a bar sized to the visible fraction, at least 12 pixels
            // tall. With max 2 the bar is 120 * 6 / 8 = 90, and it moves (120 - 90) * scroll / 2
            // pixels down.
            int bar = Math.max(12, track * ROWS / (ROWS + max));
            int at = GY + (track - bar) * scroll / max;
            g.fill(x1 + 3, GY, x1 + 4, y1, 0xFFDAD4C6);
            g.fill(x1 + 2, at, x1 + 5, at + bar, 0xFF8C826E);
        }
        return hovered;
    }

    /**
     * Dark top and left edges with white bottom and right edges make the slot look sunk.
     */
    private static void slot(Gfx g, int x, int y, int size) {
        g.fill(x, y, x + size, y + size, 0xFF8B8B8B);
        g.fill(x, y, x + size, y + 1, 0xFF373737);
        g.fill(x, y, x + 1, y + size, 0xFF373737);
        g.fill(x + 1, y + size - 1, x + size, y + size, 0xFFFFFFFF);
        g.fill(x + size - 1, y + 1, x + size, y + size, 0xFFFFFFFF);
    }

    /**
     * Shows the hovered biome if any, else the selected one. Without a biome, the plain untinted
     * materials are drawn. Tinted arrays come from BiomePaintScreen.things and are kept in
     * previews.
     */
    private void drawPicked(Gfx g, @Nullable BiomeChoices.Choice c,
                            int mx, int my) {
        int cx = (RX0 + RX1) / 2;
        if (c != null) {
            fitted(g, c.name().getString(), cx, 40, RX1 - RX0, INK);
            if (!c.mod().isEmpty()) fitted(g, c.mod(), cx, 50,
                RX1 - RX0, FAINT);
        }
        ItemStack[] things = c == null || c.id() == null ? null
            : previews.computeIfAbsent(c.id(), BiomePaintScreen::things);

        for (int i = 0; i < BiomePaintScreen.MATERIALS.length; i++) {
            int x = PX + i % 3 * PCELL;
            int y = PY + i / 3 * PCELL;
            boolean hot = in(mx, my, x, y, x + PCELL - 2, y + PCELL - 2);
            slot(g, x, y, PCELL - 2);
            // Scaling by 2 makes the 16-pixel item fill 32 pixels inside the 34-pixel slot.
            g.pose().pushPose(); // the block renders at 2x
            g.pose().translate(x + 1, y + 1, 0);
            g.pose().scale(2, 2, 1);
            g.renderItem(things == null ? new ItemStack(
                BiomePaintScreen.MATERIALS[i]) : things[i], 0, 0);
            g.pose().popPose();
            g.pose().pushPose();
            g.pose().translate(0, 0, 200);
            if (hot) {
                g.fill(x + 1, y + 1, x + PCELL - 3, y + PCELL - 3,
                    0x50FFFFFF);
            }
            // Compares against material(), so the default material for the target is outlined when
            // none was clicked.
            if (BiomePaintScreen.MATERIALS[i] == material()) {
                outline(g, x - 1, y - 1, x + PCELL - 1,
                    y + PCELL - 1, -1);
                outline(g, x - 2, y - 2, x + PCELL, y + PCELL, LINE);
            }
            g.pose().popPose();
        }
    }

    /**
     * Each sticker draws a pixel disc of radius r. A pixel is inside when dx² + dz² ≤ r². A rim
     * pixel is an outside pixel with an inside 4-neighbour. For r 2 that gives 13 inside pixels,
     * shaded in a checkerboard of paint and paint at 90%.
     */
    private void drawSizes(Gfx g, int mx, int my) {
        text(g, Component.translatable("screen.biomepalette.paint.radius",
            radius).getString(), GX - 2, SIZE_Y - 12, INK);
        int paint = paint();
        // The rim uses the paint darkened to 60%, forced opaque.
        int edge = 0xFF000000 | PaletteArt.scale(paint, 0.6);
        for (int r = 2; r <= 8; r++) {
            int[] b = sizeBox(r);
            boolean on = r == radius;
            boolean hot = over(mx, my, b);
            sticker(g, b, on ? PaletteArt.mix(paint, 0xFFFFFF, 0.6) : -1,
                hot);
            int cx = (b[0] + b[2]) / 2;
            // Hovered stickers lift by one pixel, matching the raise done in sticker.
            int cy = (b[1] + b[3]) / 2 - (hot ? 1 : 0);
            for (int dz = -r - 1; dz <= r + 1; dz++)
                for (int dx = -r - 1; dx <= r + 1; dx++) {
                    boolean inside = dx * dx + dz * dz <= r * r;
                    boolean rim = !inside && (
                        (dx - 1) * (dx - 1) + dz * dz <= r * r
                        || (dx + 1) * (dx + 1) + dz * dz <= r * r
                        || dx * dx + (dz - 1) * (dz - 1) <= r * r
                        || dx * dx + (dz + 1) * (dz + 1) <= r * r);
                    if (inside) {
                        int shade = ((dx + dz) & 1) == 0 ? paint
                            : PaletteArt.scale(paint, 0.9);
                        g.fill(cx + dx, cy + dz, cx + dx + 1, cy + dz + 1,
                            0xFF000000 | shade);
                    } else if (rim) {
                        g.fill(cx + dx, cy + dz, cx + dx + 1, cy + dz + 1,
                            edge);
                    }
                }
            centered(g, String.valueOf(r), cx + 1, b[3] + 3,
                on ? INK : FAINT);
        }
    }

    private int[] sizeBox(int r) {
        int x = GX - 4 + (r - 2) * (SIZE_W + SIZE_GAP);
        return new int[]{x, SIZE_Y, x + SIZE_W, SIZE_Y + 25};
    }

    /**
     * The three target stickers are 0 grass and bucket, 1 grass, 2 bucket. The selected one is
     * filled with the paint mixed 60% toward white.
     */
    private void drawSettings(Gfx g, int mx, int my) {
        int paint = paint();
        ItemStack grass = new ItemStack(Items.GRASS_BLOCK);
        ItemStack bucket = new ItemStack(Items.WATER_BUCKET);
        for (int t = 0; t < 3; t++) {
            int[] b = targetBox(t);
            boolean hot = over(mx, my, b);
            sticker(g, b, t == target ? PaletteArt.mix(paint,
                0xFFFFFF, 0.6) : -1, hot);
            int x = (b[0] + b[2]) / 2;
            int y = b[1] + 2 - (hot ? 1 : 0);
            if (t == 0) {
                g.renderItem(grass, x - 16, y);
                g.renderItem(bucket, x, y);
            } else {
                g.renderItem(t == 1 ? grass : bucket, x - 8, y);
            }
        }

        int[] b = blendBox();
        boolean hot = over(mx, my, b);
        sticker(g, b, -1, hot);
        centered(g, TintBlending.label(blend).getString(),
            (b[0] + b[2]) / 2, b[1] + 4 - (hot ? 1 : 0), INK);

        b = cancelBox();
        hot = over(mx, my, b);
        sticker(g, b, -1, hot);
        centered(g, Component.translatable("gui.cancel").getString(),
            (b[0] + b[2]) / 2, (b[1] + b[3]) / 2 - 4 - (hot ? 1 : 0), INK);

        b = doneBox();
        hot = over(mx, my, b);
        sticker(g, b, paint, hot);
        // Done text colour comes from luma weights 0.30, 0.59 and 0.11. For example, paint
        // 0x91BD59 gives 43.5 + 111.5 + 9.8 = 164.8, which is not above 170, so the text is white.
        boolean light = ((paint >> 16) & 0xFF) * 0.30
            + ((paint >> 8) & 0xFF) * 0.59
            + (paint & 0xFF) * 0.11 > 170;
        centered(g, Component.translatable("gui.done").getString(),
            (b[0] + b[2]) / 2, (b[1] + b[3]) / 2 - 4 - (hot ? 1 : 0),
            light ? INK : -1);
    }

    /**
     * A face of -1 means the card colour, or white while hovered. Any other face is an RGB made
     * opaque and brightened by 1.08 when hovered. Hovering raises the box one pixel and thickens
     * the bottom shadow. Two overlapping LINE fills leave the corners cut.
     */
    private static void sticker(Gfx g, int[] b, int face, boolean hot) {
        int x0 = b[0];
        int y0 = b[1] - (hot ? 1 : 0);
        int x1 = b[2];
        int y1 = b[3] - (hot ? 1 : 0);
        g.fill(x0 + 1, y1, x1 + 1, y1 + 1 + (hot ? 1 : 0), 0x50000000);
        g.fill(x1, y0 + 1, x1 + 1, y1, 0x50000000);
        g.fill(x0 + 1, y0, x1 - 1, y1, LINE);
        g.fill(x0, y0 + 1, x1, y1 - 1, LINE);
        int c = face >= 0 ? 0xFF000000 | (hot
            ? PaletteArt.scale(face, 1.08) : face)
            : hot ? -1 : CARD;
        g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, c);
        g.fill(x0 + 1, y0 + 1, x1 - 1, y0 + 2, 0x50FFFFFF);
        g.fill(x0 + 1, y1 - 2, x1 - 1, y1 - 1, 0x30000000);
    }

    private static void outline(Gfx g, int x0, int y0, int x1, int y1,
                                int colour) {
        g.fill(x0, y0, x1, y0 + 1, colour);
        g.fill(x0, y1 - 1, x1, y1, colour);
        g.fill(x0, y0, x0 + 1, y1, colour);
        g.fill(x1 - 1, y0, x1, y1, colour);
    }

    /**
     * Sets the shader colour multiplier from RGB; untint must follow, or every later draw stays
     * tinted.
     */
    private static void tint(Gfx g, int rgb) {
        g.enableBlend();
        g.setColor(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f,
            (rgb & 0xFF) / 255f, 1);
    }

    private static void untint(Gfx g) {
        g.setColor(1, 1, 1, 1);
    }

    /**
     * u, v, uw and vh are in sixteenths of the sprite. Atlas size comes from sprite pixels over
     * its UV span; for example, a 16-pixel sprite spanning 0.015625 of U gives a 1024-wide atlas.
     * The source region is at least one pixel.
     */
    private static void part(Gfx g, TextureAtlasSprite sprite, int x, int y,
                             int w, int h, int u, int v, int uw, int vh) {
        int sw = sprite.contents().width();
        int sh = sprite.contents().height();
        int aw = Math.round(sw / (sprite.getU1() - sprite.getU0()));
        int ah = Math.round(sh / (sprite.getV1() - sprite.getV0()));
        float fx = sw / 16f;
        float fy = sh / 16f;
        g.blit(sprite.atlasLocation(), x, y, w, h,
            sprite.getU0() * aw + u * fx, sprite.getV0() * ah + v * fy,
            Math.max(1, Math.round(uw * fx)),
            Math.max(1, Math.round(vh * fy)), aw, ah);
    }

    /**
     * Target boxes step 48 pixels and are 46 wide, so target 2 spans x 318 to 364.
     */
    private int[] targetBox(int t) {
        return new int[]{RX0 + t * 48, 172, RX0 + t * 48 + 46, 192};
    }

    private int[] blendBox() {
        return new int[]{RX0, 198, RX1 + 2, 214};
    }

    private int[] cancelBox() {
        return new int[]{RX0, 222, 280, 240};
    }

    private int[] doneBox() {
        return new int[]{286, 220, RX1 + 2, 242};
    }

    private boolean over(double mx, double my, int[] b) {
        return in(mx, my, b[0], b[1], b[2], b[3]);
    }

    /**
     * Only the left button is handled. Areas are tested in order: grid, materials, sizes, targets,
     * blend, cancel, done. A grid click on an empty cell is still consumed.
     */
    @Override
    protected boolean clicked(double mx, double my, int button) {
        if (button != 0) return false;
        if (in(mx, my, GX, GY, GX + COLS * CELL, GY + ROWS * CELL)) {
            // Same row and column mapping as drawGrid, so a click picks the cell drawn under the
            // cursor.
            int index = (scroll + (int) ((my - GY) / CELL)) * COLS
                + (int) ((mx - GX) / CELL);
            if (index < shown.size()) {
                selected = shown.get(index).id();
                Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.BUCKET_FILL,
                        1.2F, 0.3F));
            }
            return true;
        }
        for (int i = 0; i < BiomePaintScreen.MATERIALS.length; i++) {
            int x = PX + i % 3 * PCELL;
            int y = PY + i / 3 * PCELL;
            if (in(mx, my, x, y, x + PCELL - 2, y + PCELL - 2)) {
                material = BiomePaintScreen.MATERIALS[i];
                click();
                return true;
            }
        }
        for (int r = 2; r <= 8; r++)
            if (over(mx, my, sizeBox(r))) {
                radius = r;
                click();
                return true;
            }
        for (int t = 0; t < 3; t++)
            if (over(mx, my, targetBox(t))) {
                target = t;
                click();
                return true;
            }
        if (over(mx, my, blendBox())) {
            // Blend cycles 0, 1, 2, then back to 0.
            blend = (blend + 1) % 3;
            click();
            return true;
        }
        if (over(mx, my, cancelBox())) {
            onClose();
            return true;
        }
        if (over(mx, my, doneBox())) {
            done();
            return true;
        }
        return false;
    }

    private void click() {
        Minecraft.getInstance().getSoundManager().play(
            SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(),
                1.0F, 0.6F));
    }

    /**
     * Sends the selected biome, radius, target and blend, plus the off-hand flag and the slot
     * recorded at open.
     */
    private void done() {
        BPNetwork.sendToServer(new PaintToolPacket(
            hand == InteractionHand.OFF_HAND, slot, selected, radius,
            target, blend));
        onClose();
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Each wheel event moves one row by the sign of dy; upward (positive) reduces scroll. The
        // event is always consumed.
        scroll = Mth.clamp(scroll - (int) Math.signum(dy), 0, maxScroll());
        return true;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // Accepts characters from space upward, up to 48 characters. The view returns to the top
        // before refiltering.
        if (c >= ' ' && query.length() < 48) {
            query = query + c;
            scroll = 0;
            filter();
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (key == InputConstants.KEY_BACKSPACE && !query.isEmpty()) {
            // With Ctrl, Alt or Super held (GLFW modifier bits 0x2, 0x4, 0x8), Backspace clears
            // the whole query; otherwise it removes one character.
            query = (modifiers & 0xE) != 0 ? ""
                : query.substring(0, query.length() - 1);
            filter();
            return true;
        }
        // Both Enter keys confirm exactly like the Done sticker.
        if (key == InputConstants.KEY_RETURN
            || key == InputConstants.KEY_NUMPADENTER) {
            done();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    /**
     * The game keeps running while this window is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
