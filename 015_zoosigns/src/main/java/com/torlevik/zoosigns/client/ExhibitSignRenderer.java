package com.torlevik.zoosigns.client;

import com.torlevik.zoosigns.ExhibitSignBlock;
import com.torlevik.zoosigns.ExhibitSignBlockEntity;
import com.torlevik.zoosigns.ZooSigns;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_1921;
import net.minecraft.class_2350;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4722;
import net.minecraft.class_5481;
import net.minecraft.class_5614;
import net.minecraft.class_5819;
import net.minecraft.class_777;
import net.minecraft.class_7833;
import net.minecraft.class_827;

/**
 * The sign boards: the board itself, its trim, window, picture, divider, status chips
 * and text. Everything below is in block units.
 */
public class ExhibitSignRenderer implements class_827<ExhibitSignBlockEntity> {

    /* Constructor */

    public ExhibitSignRenderer(class_5614.class_5615 ctx) {

    }

    /* Fields */

    // board thickness
    private static final float THICK = 5f / 64f;

    // small offset to prevent z-fighting between overlapping quads
    private static final float STEP = 0.004f;

    static final class_2960 WHITE = ZooSigns.id("block/exhibit_sign/white");

    /* Renderer */

    @Override
    public void method_3569(ExhibitSignBlockEntity sign, float tickDelta, class_4587 matrices, class_4597 consumers, int light, int overlay) {
        class_2680 state = sign.method_11010();
        if (!state.method_28498(ExhibitSignBlock.FACING)) {
            return;
        }

        // turn the board to face the way the block does
        matrices.method_22903();
        // Moving to the block's centre first makes the turn pivot on the centre column. The pop at
        // the end undoes both steps.
        matrices.method_46416(0.5f, 0f, 0.5f);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(-state.method_11654(ExhibitSignBlock.FACING).method_10144()));
        boolean hanging = state.method_28498(ExhibitSignBlock.HANGING) && state.method_11654(ExhibitSignBlock.HANGING);
        mounted(sign, state.method_11654(ExhibitSignBlock.STANDING), hanging, matrices, consumers, light);
        matrices.method_22909();
    }

    /* Mounted */

    private static void mounted(ExhibitSignBlockEntity sign, boolean standing, boolean hanging, class_4587 matrices, class_4597 consumers, int light) {
        int width = sign.width();
        int height = sign.height();
        SignBoard.Finish material = SignBoard.finish(sign.finish(), sign.finishBlock());
        class_1058 board = SignBoard.sprite(material.sprite());
        int tint = material.tint();
        class_4588 engraved = consumers.getBuffer(class_4722.method_24074());

        // free-standing or hanging, the board is centred in the block; against a wall
        // its back sits on the block's edge
        boolean free = standing || hanging;
        // The origin is now the block's centre, so -0.5 puts the back face on the block's edge.
        // Front is always one thickness in front of the back.
        float back = free ? -THICK / 2f : -0.5f;
        float front = back + THICK;

        if (hanging) {
            // two chains from the board's top edge up to the block above
            matrices.method_46416(-width / 2.0f, 13f / 16f - height, 0.0f);
            // Chains sit 0.3 in from each end, since 4.8/16 = 0.3. For width 3 that is edge 1.2,
            // with chains at 0.3 and 2.7. A one-wide board uses 0.22 and 0.78 instead.
            float edge = width == 1 ? 0.28f : width / 2.0f - 4.8f / 16f;
            for (float along : new float[]{width / 2f - edge, width / 2f + edge}) {
                SignBoard.chain(engraved, matrices, along, height, height + 3f / 16f, 0f, light);
            }
        } else if (standing && sign.stand() == 1) {
            // a single post on a base plate, with the board tilted 30° on top of it
            float legW = 3f / 64f;
            float waist = 0.66f;
            box(engraved, matrices, board, -legW, 0f, -legW, legW, waist, legW, tint, light, true);
            box(engraved, matrices, board, -0.25f, 0f, -0.25f, 0.25f, 1f / 16f, 0.25f, tint, light, true);
            // The tilt comes before the sideways shift, so the board pivots about the middle of
            // its bottom edge at the top of the post.
            matrices.method_46416(0.0f, waist, 0.0f);
            matrices.method_22907(class_7833.field_40714.rotationDegrees(-30.0f));
            matrices.method_46416(-(width / 2.0f), 0.0f, 0.0f);
        } else if (standing) {
            // one post under a one-wide board, two otherwise, each reaching up to the
            // board's own bottom edge
            float mid = width / 2.0f;
            float legW = 3f / 64f;
            float wings = 0.009375f;
            // Two posts sit 0.3 in from each end of the board; a single post sits under the
            // centre.
            float[] braces = width == 1 ? new float[]{0f} : new float[]{-(mid - 0.3f), mid - 0.3f};
            boolean[] silhouette = mask(sign);
            for (float ox : braces) {
                // The 0.5 matches the board's lift below, and foot adds the height where the
                // silhouette starts in that column. The extra 2/64 sinks the post into the board.
                float lift = 0.5f + SignBoard.foot(silhouette, width, height, ox + mid) + 2f / 64f;
                // The post is a little thinner than the board front to back, so its faces don't
                // meet the board's.
                box(engraved, matrices, board, ox - legW, 0f, back + wings, ox + legW, lift, front - wings, tint, light, true);
            }
            // The board is lifted half a block and centred over the posts.
            matrices.method_46416(-mid, 0.5f, 0.0f);
        } else {
            // a wall sign sits flush to its wall
            matrices.method_46416(-0.5f, 0.0f, 0.0f);
        }

        drawBoard(sign, matrices, consumers, light, back, front, free);
    }

    /* Drawn */

    /**
     * The board flat, drawn at (0,0,0) facing +z, its front face at z = 0.
     */
    static void drawPreview(ExhibitSignBlockEntity sign, class_4587 matrices, class_4597 consumers, int light) {
        // With back at -THICK and front at 0, the front face lands on z = 0; the back face is not
        // drawn.
        drawBoard(sign, matrices, consumers, light, -THICK, 0f, false);
    }

    private static final Map<Integer, boolean[]> MASKS = new ConcurrentHashMap<>();

    private static boolean[] mask(ExhibitSignBlockEntity sign) {
        int shape = sign.shape();
        int width = sign.width();
        int height = sign.height();
        // The key stays unique per shape, width and height only while width and height are each 0
        // to 9; shape 2, width 3, height 1 gives 231. The cached array is shared by every sign
        // with the same key, so nothing may write to it.
        return MASKS.computeIfAbsent(shape * 100 + width * 10 + height, k -> SignBoard.mask(shape, width, height));
    }

    /**
     * The board itself, a slab of face quads from <code>back</code> to <code>front</code>,
     * with everything else laid on its front face.
     */
    static void drawBoard(ExhibitSignBlockEntity sign, class_4587 matrices, class_4597 consumers, int light, float back, float front, boolean backToo) {
        class_310 client = class_310.method_1551();

        int width = sign.width();
        int height = sign.height();
        SignBoard.Finish finish = SignBoard.finish(sign.finish(), sign.finishBlock());
        class_1058 board = SignBoard.sprite(finish.sprite());
        class_1058 white = SignBoard.sprite(WHITE);
        int rimLight = finish.rimLight();
        int rimDark = finish.rimDark();

        class_4588 engraved = consumers.getBuffer(class_4722.method_24074());
        int shape = sign.shape();
        boolean[] mask = mask(sign);
        SignBoard.slab(engraved, matrices, mask, width, height, board, back, front, finish.tint(), light, backToo);
        class_327 font = client.field_1772;
        int[][] inks = {SignLook.inks(finish, sign.colour(0)), SignLook.inks(finish, sign.colour(1)), SignLook.inks(finish, sign.colour(2))};
        SignBoard.Trim trim = SignBoard.trim(sign.trim(), inks[0][0]);
        // an edged trim stands proud of the board
        float raised = front;
        if (trim.sprite() != null) {
            // The trim slab runs from the board's front to 0.0375 in front of it. Rivets sit on
            // this raised face.
            raised += 0.0375f;
            boolean[] band = SignBoard.edgeBand(mask, width, height, SignBoard.band(height));
            SignBoard.slab(engraved, matrices, band, width, height, SignBoard.sprite(trim.sprite()), front, raised, trim.tint(), light, false);
        }

        // an edged sign's contents sit in from its own edging
        float[] inset = SignBoard.inset(shape, width, height);
        if (trim.sprite() != null) {
            float band = SignBoard.band(height) / 16f;
            for (int side = 0; side < 4; side++) {
                // Contents move in by 80% of the band on every side.
                inset[side] += band * 0.8f;
            }
        }
        SignLook.Extras extras = new SignLook.Extras(inset, sign.font(), sign.words(), sign.divider() != 3, sign.zoom(), sign.align(),
            // a plate photo keeps its own aspect ratio
            sign.showsPhoto() && sign.photoKind() == 0 ? sign.photoAspect() : 1f);
        SignLook.Layout look = SignLook.layout(font, sign.shownTitle(), sign.line1(), sign.line2(), sign.status(), inks,
            sign.styles(), width, height, extras);
        float[] win = look.window();
        // the rim around the window, under the backdrop and the picture
        float rim = SignLook.border(height) * 0.35f;
        boolean round = sign.picture() == 1 && !sign.showsPhoto();
        if (round) {
            // the window shrinks to the square around the circle inscribed in it
            float left = (win[0] + win[2]) / 2f, bottom = (win[1] + win[3]) / 2f;
            // For example, a window of 0.2..1.8 by 0.3..0.9 has its centre at (1.0, 0.6) and
            // radius 0.3. It becomes 0.7..1.3 by 0.3..0.9.
            float radius = Math.min(win[2] - win[0], win[3] - win[1]) / 2f;
            win = new float[]{left - radius, bottom - radius, left + radius, bottom + radius};
            // the rim as a disc of horizontal strips, one rim width larger than the window
            for (float[] strip : roundRows(new float[]{win[0] - rim, win[1] - rim, win[2] + rim, win[3] + rim}))
                front(engraved, matrices, white, strip[0], strip[1], strip[2], strip[3], front + STEP, rimLight, light);
            backdrop(engraved, matrices, client, sign, white, win, front + 2 * STEP, light, true);
        } else {
            front(engraved, matrices, white, win[0] - rim, win[1] - rim, win[2] + rim, win[3] + rim, front + STEP, rimLight, light);
            backdrop(engraved, matrices, client, sign, white, win, front + 2 * STEP, light, false);
            // shade along the top and left inside edges of the window
            front(engraved, matrices, white, win[0], win[3] - rim * 0.6f, win[2], win[3], front + 3 * STEP, rimDark, light);
            front(engraved, matrices, white, win[0], win[1], win[0] + rim * 0.6f, win[3], front + 3 * STEP, rimDark, light);
        }

        // rivets in the rim's dark colour with a light highlight, only where the board
        // really is
        if (trim.studs()) {
            float rivet = look.rivet();
            // Without trim, rivets sit half a border in from the edge; with trim, they sit on the
            // band's middle. The band is in sixteenths.
            float in = trim.sprite() == null ? SignLook.border(height) * 0.5f : SignBoard.band(height) / 2f / 16f;
            // on top of the trim when there is one
            float at = raised + STEP;
            List<float[]> spots = new ArrayList<>(List.of(
                new float[]{in, in}, new float[]{width - in, in},
                new float[]{in, height - in}, new float[]{width - in, height - in}));
            if (trim.sprite() != null) {
                // fasteners every half block along the edging
                for (int ix = 1; ix < width * 2; ix++) {
                    spots.add(new float[]{ix / 2f, in});
                    spots.add(new float[]{ix / 2f, height - in});
                }
                for (int iy = 1; iy < height * 2; iy++) {
                    spots.add(new float[]{in, iy / 2f});
                    spots.add(new float[]{width - in, iy / 2f});
                }
            }
            for (float[] spot : spots) {
                int mx = (int) (spot[0] * 16f), my = (int) (spot[1] * 16f);
                // The mask holds 16 samples per block, row by row from the bottom, width * 16 to a
                // row. For width 2, the spot (1.5, 0.25) is sample 24 + 4 * 32 = 152. Spots off
                // the board, or over a cut-out in its shape, get no rivet.
                if (mx < 0 || my < 0 || mx >= width * 16 || my >= height * 16 || !mask[mx + my * width * 16]) {
                    continue;
                }
                front(engraved, matrices, white, spot[0] - rivet / 2f, spot[1] - rivet / 2f, spot[0] + rivet / 2f, spot[1] + rivet / 2f, at, rimDark, light);
                // The highlight covers the rivet's upper left two thirds and sits one step further
                // out.
                front(engraved, matrices, white, spot[0] - rivet / 2f, spot[1] - rivet / 6f, spot[0] + rivet / 6f, spot[1] + rivet / 2f, at + STEP, rimLight, light);
            }
        }

        // inside the frame: the sign's photo if it shows one, otherwise the drawing for
        // its mob
        class_2960 picture;
        if (sign.showsPhoto()) {
            // The outline applies only to photo kind 1.
            PhotoCache.Shown shown = PhotoCache.get(sign.photo(), sign.photoKind() == 1 ? sign.outline() : 0);
            picture = shown == null ? null : shown.texture();
        } else {
            picture = SignPictures.get(sign.mob(), sign.turn(), sign.outline(), SignLook.pictureSize(height), sign.picture() == 1);
        }
        if (picture != null) {
            // A round window uses the square itself as the picture area, so the picture fills the
            // circle's square.
            float[] pic = round ? win : look.picture();
            float pictureWidth = pic[2] - pic[0], pictureHeight = pic[3] - pic[1];
            // crop the picture to the window, moving the uvs with the cut
            float x0 = Math.max(pic[0], win[0]), x1 = Math.min(pic[2], win[2]);
            float y0 = Math.max(pic[1], win[1]), y1 = Math.min(pic[3], win[3]);
            if (x1 > x0 && y1 > y0) {
                // A picture spanning 0..1 that is cut to 0.2..1 gets u from 0.2 to 1.
                float u0 = (x0 - pic[0]) / pictureWidth, u1 = (x1 - pic[0]) / pictureWidth;
                // v counts down from the top, the window's y up from the bottom
                float v0 = (pic[3] - y1) / pictureHeight, v1 = (pic[3] - y0) / pictureHeight;
                class_4588 pictured = consumers.getBuffer(class_1921.method_23578(picture));
                class_4587.class_4665 book = matrices.method_23760();
                float at = front + 4 * STEP;
                vertex(pictured, book, x0, y0, at, u0, v1, 0xFFFFFFFF, light, 0, 0, 1);
                vertex(pictured, book, x1, y0, at, u1, v1, 0xFFFFFFFF, light, 0, 0, 1);
                vertex(pictured, book, x1, y1, at, u1, v0, 0xFFFFFFFF, light, 0, 0, 1);
                vertex(pictured, book, x0, y1, at, u0, v0, 0xFFFFFFFF, light, 0, 0, 1);
            }
        }

        // the divider: a bar either side of a gap, with a diamond (style 0) or a paw
        // print (style 2) in the middle
        if (look.divider() != null) {
            float[] divider = look.divider();
            float dot = divider[3];
            // The bar is never thinner than 0.005, however small the dot.
            float thick = Math.max(0.005f, dot * 0.4f);
            int ink = inks[0][0];
            int style = sign.divider();
            // Style 1 leaves no gap, style 2 leaves 2.4 dots, and every other style leaves 1.6.
            float gap = style == 1 ? 0f : style == 2 ? dot * 2.4f : dot * 1.6f;
            front(engraved, matrices, white, divider[0] - divider[2], divider[1] - thick / 2f, divider[0] - gap, divider[1] + thick / 2f, front + STEP, ink, light);
            front(engraved, matrices, white, divider[0] + gap, divider[1] - thick / 2f, divider[0] + divider[2], divider[1] + thick / 2f, front + STEP, ink, light);
            if (style == 0) {
                for (int i = -2; i <= 2; i++) {
                    // Five rows with half widths of 1/3, 2/3, 1, 2/3 and 1/3 of a dot make the
                    // diamond.
                    float halfWidth = dot * (1f - Math.abs(i) / 3f);
                    float row = dot * 0.4f;
                    float rowY = divider[1] + i * row;
                    front(engraved, matrices, white, divider[0] - halfWidth, rowY - row / 2f, divider[0] + halfWidth, rowY + row / 2f, front + STEP, ink, light);
                }
            } else if (style == 2) {
                front(engraved, matrices, white, divider[0] - dot * 0.8f, divider[1] - dot * 0.9f, divider[0] + dot * 0.8f, divider[1] + dot * 0.2f, front + STEP, ink, light);
                for (float[] toe : new float[][]{{-1.15f, 0.35f}, {-0.45f, 0.85f}, {0.45f, 0.85f}, {1.15f, 0.35f}}) {
                    float toeX = divider[0] + toe[0] * dot;
                    float toeY = divider[1] + toe[1] * dot;
                    float toeR = dot * 0.32f;
                    front(engraved, matrices, white, toeX - toeR, toeY - toeR, toeX + toeR, toeY + toeR, front + STEP, ink, light);
                }
            }
        }

        // the status chips: the chosen one in full colour with a pale ring behind it,
        // the rest faded toward grey
        for (SignLook.Chip chip : look.chips()) {
            int colour = SignLook.STATUS_COLOUR[chip.status()];
            if (chip.chosen()) {
                // The ring extends 12% of the chip's height past each side.
                float grow = (chip.y1() - chip.y0()) * 0.12f;
                front(engraved, matrices, white, chip.x0() - grow, chip.y0() - grow, chip.x1() + grow, chip.y1() + grow, front + STEP, 0xFFF4F0E6, light);
            }
            front(engraved, matrices, white, chip.x0(), chip.y0(), chip.x1(), chip.y1(), front + 2 * STEP, chip.chosen() ? colour : SignLook.mix(colour, 0xFF808080, 0.35f), light);
        }

        // the status code inside the chosen chip: white from status 5 up, near-black below
        for (SignLook.Chip chip : look.chips()) {
            if (!chip.chosen()) continue;
            String code = ExhibitSignBlockEntity.STATUSES[chip.status()];
            // This is the scale per font unit that makes seven units fill 62% of the chip's
            // height.
            float glyph = (chip.y1() - chip.y0()) * 0.62f / 7f;
            float cx = (chip.x0() + chip.x1()) / 2f;
            int anchor = chip.status() >= 5 ? 0xFFFFFFFF : 0xFF141414;
            class_5481 label = class_2561.method_43470(code).method_30937();
            text(font, matrices, consumers, label, cx - font.method_1727(code) * glyph / 2f,
                (chip.y0() + chip.y1()) / 2f + 3.5f * glyph, glyph, front + 3 * STEP, anchor, light);
        }

        // the text last: each line's lip first, then its ink on top
        for (SignLook.Line line : look.lines()) {
            // The lip sits 0.6 of a scale lower and one step behind its ink.
            text(font, matrices, consumers, line.shape(), line.left(), line.top() - line.scale() * 0.6f,
                line.scale(), front + STEP, line.lip(), light);
            text(font, matrices, consumers, line.text(), line.left(), line.top(),
                line.scale(), front + 2 * STEP, line.ink(), light);
        }
    }

    /**
     * One run of laid-out text at (left, top), scaled and flipped so its y grows upward
     * like the board's.
     */
    private static void text(class_327 font, class_4587 matrices, class_4597 consumers, class_5481 body, float left, float top, float scale, float front, int ink, int light) {
        matrices.method_22903();
        matrices.method_46416(left, top, front);
        // A negative y scale turns the font's downward y into the board's upward y.
        matrices.method_22905(scale, -scale, scale);
        font.method_22942(body, 0f, 0f, ink, false, matrices.method_23760().method_23761(), consumers, class_327.class_6415.field_33995, 0, light);
        matrices.method_22909();
    }

    /* Round */

    /**
     * A disc as horizontal strips, each filled to the chord at its own mid-line.
     */
    static List<float[]> roundRows(float[] box) {
        List<float[]> rows = new ArrayList<>();
        float cx = (box[0] + box[2]) / 2f, cy = (box[1] + box[3]) / 2f;
        // The radius comes from the width alone, so the box is taken to be square.
        float radius = (box[2] - box[0]) / 2f;
        float step = 2f / 64f;
        // Strips are 2/64 tall, and the last one is cut at the box's top. The 1e-4 stops float
        // drift from adding a sliver strip. Strips whose mid-line misses the disc are skipped.
        for (float y = box[1]; y < box[3] - 1e-4f; y += step) {
            float hi = Math.min(y + step, box[3]);
            float mid = (y + hi) / 2f - cy;
            if (Math.abs(mid) >= radius) {
                continue;
            }
            float half = (float) Math.sqrt(radius * radius - mid * mid);
            rows.add(new float[]{cx - half, y, cx + half, hi});
        }
        return rows;
    }

    /* Backdrop */

    /**
     * Fills the window behind the picture.
     *
     * A plain backdrop is a two-colour gradient from bottom to top. A block backdrop is
     * that block's face, tiled at half a block per tile and tinted the way the block is
     * tinted where the sign stands. If the block can't be resolved, a flat colour is
     * drawn instead.
     */
    private static void backdrop(class_4588 engraved, class_4587 matrices, class_310 client, ExhibitSignBlockEntity sign, class_1058 white, float[] win, float depth, int light, boolean round) {
        int[] flat = SignLook.plain(sign.backdrop());
        class_4587.class_4665 entry = matrices.method_23760();
        List<float[]> cells = round ? roundRows(win) : List.of(win);
        if (flat != null) {
            // one quad a strip, each shaded by its height in the window
            float u0 = white.method_4594(), u1 = white.method_4577();
            float v0 = white.method_4593(), v1 = white.method_4575();
            for (float[] strip : cells) {
                // The fraction runs from 0 at the window's bottom to 1 at its top. Each strip's
                // bottom and top vertices use their own heights, so the gradient runs on unbroken
                // across strips.
                int lo = SignLook.mix(flat[1], flat[0], (strip[1] - win[1]) / (win[3] - win[1]));
                int hi = SignLook.mix(flat[1], flat[0], (strip[3] - win[1]) / (win[3] - win[1]));
                vertex(engraved, entry, strip[0], strip[1], depth, u0, v1, lo, light, 0, 0, 1);
                vertex(engraved, entry, strip[2], strip[1], depth, u1, v1, lo, light, 0, 0, 1);
                vertex(engraved, entry, strip[2], strip[3], depth, u1, v0, hi, light, 0, 0, 1);
                vertex(engraved, entry, strip[0], strip[3], depth, u0, v0, hi, light, 0, 0, 1);
            }
            return;
        }
        class_2680 block = SignLook.backdropState(sign.backdrop());
        if (block == null) {
            front(engraved, matrices, white, win[0], win[1], win[2], win[3], depth, 0xFFD2E8F6, light);
            return;
        }
        int colour = 0xFFFFFFFF;
        class_1058 sprite;
        try {
            // the north face for blocks with the property, the top face otherwise
            class_2350 side = block.method_28498(class_2741.field_12496)
                ? class_2350.field_11043 : class_2350.field_11036;
            class_1087 model = client.method_1541().method_3349(block);
            // The fixed seed makes blocks with random model variants give the same quads every
            // frame.
            List<class_777> quads = model.method_4707(block, side, class_5819.method_43049(42L));
            if (quads.isEmpty()) {
                // If the chosen face has no quads, unculled quads are used. If there are none, the
                // model's own sprite is used with no tint.
                quads = model.method_4707(block, null, class_5819.method_43049(42L));
            }
            sprite = quads.isEmpty() ? model.method_4711() : quads.get(0).method_35788();
            if (!quads.isEmpty() && quads.get(0).method_3360()) {
                // Only a tinted quad takes the block colour at the sign's position, forced opaque.
                colour = 0xFF000000 | client.method_1505().method_1697(block, sign.method_10997(), sign.method_11016(), quads.get(0).method_3359());
            }
        } catch (RuntimeException broken) {
            // Any failure while resolving the model draws the same flat colour as an unknown
            // block.
            front(engraved, matrices, white, win[0], win[1], win[2], win[3], depth, 0xFFD2E8F6, light);
            return;
        }

        // a fixed tile size, so the wrap doesn't depend on the texture's resolution
        float tile = 0.5f;
        for (float[] strip : cells) {
            // Tiles start at the window's corner, not the strip's, so they line up across the
            // strips of a round window. Each tile is then cut to the strip.
            for (float y = win[1]; y < strip[3] - 1e-4f; y += tile) {
                for (float x = win[0]; x < strip[2] - 1e-4f; x += tile) {
                    float x0 = Math.max(x, strip[0]), x1 = Math.min(x + tile, strip[2]);
                    float y0 = Math.max(y, strip[1]), y1 = Math.min(y + tile, strip[3]);
                    if (x1 <= x0 || y1 <= y0) {
                        continue;
                    }
                    // A piece from x to x + 0.3 takes u 0..0.6 of the tile; v is flipped, since
                    // texture v runs down.
                    quad(engraved, entry, sprite, x0, y0, x1, y1, depth,
                        (x0 - x) / tile, 1f - (y1 - y) / tile, (x1 - x) / tile, 1f - (y0 - y) / tile, colour, light);
                }
            }
        }
    }

    /* Quads */

    private static void front(class_4588 engraved, class_4587 matrices, class_1058 white, float x0, float y0, float x1, float y1, float depth, int colour, int light) {
        quad(engraved, matrices.method_23760(), white, x0, y0, x1, y1, depth, 0f, 0f, 1f, 1f, colour, light);
    }

    private static void quad(class_4588 engraved, class_4587.class_4665 entry, class_1058 sprite, float x0, float y0, float x1, float y1, float depth, float fu0, float fv0, float fu1, float fv1, int colour, int light) {
        float u0 = u(sprite, fu0), u1 = u(sprite, fu1), v0 = v(sprite, fv0), v1 = v(sprite, fv1);
        // bl, br, tr, tl
        vertex(engraved, entry, x0, y0, depth, u0, v1, colour, light, 0, 0, 1);
        vertex(engraved, entry, x1, y0, depth, u1, v1, colour, light, 0, 0, 1);
        vertex(engraved, entry, x1, y1, depth, u1, v0, colour, light, 0, 0, 1);
        vertex(engraved, entry, x0, y1, depth, u0, v0, colour, light, 0, 0, 1);
    }

    /**
     * An x,y extent extruded along z: the front face tiled one block at a time, the back
     * face too when asked, and the four sides in a darker shade.
     */
    private static void box(class_4588 engraved, class_4587 matrices, class_1058 sprite, float x0, float y0, float z0, float x1, float y1, float z1, int colour, int light, boolean solid) {
        class_4587.class_4665 entry = matrices.method_23760();
        int edge = shade(colour, 0.72f);
        // The front face sits at z1 and repeats the texture once per block; a partial last block
        // takes a matching part of the texture.
        for (float y = y0; y < y1 - 1e-4f; y++) {
            for (float x = x0; x < x1 - 1e-4f; x++) {
                float ax = Math.min(x + 1f, x1), ay = Math.min(y + 1f, y1);
                float au = ax - x, av = 1f - (ay - y);
                quad(engraved, entry, sprite, x, y, ax, ay, z1, 0f, av, au, 1f, colour, light);
                if (solid) {
                    // the back face, u mirrored
                    float u0 = u(sprite, 0), u1 = u(sprite, au), v0 = v(sprite, av), v1 = v(sprite, 1);
                    // The back face is wound the other way, with a -z normal, and shaded like the
                    // sides.
                    vertex(engraved, entry, ax, y, z0, u0, v1, edge, light, 0, 0, -1);
                    vertex(engraved, entry, x, y, z0, u1, v1, edge, light, 0, 0, -1);
                    vertex(engraved, entry, x, ay, z0, u1, v0, edge, light, 0, 0, -1);
                    vertex(engraved, entry, ax, ay, z0, u0, v0, edge, light, 0, 0, -1);
                }
            }
        }
        // Side faces use at most one block's depth of texture.
        float depth = Math.min(1f, z1 - z0);
        float du = u(sprite, depth), dv = v(sprite, depth);
        float angleU = u(sprite, 0), angleV = v(sprite, 0);
        // top and bottom
        for (float x = x0; x < x1 - 1e-4f; x++) {
            float ax = Math.min(x + 1f, x1), sideU = u(sprite, ax - x);
            vertex(engraved, entry, x, y1, z1, angleU, dv, edge, light, 0, 1, 0);
            vertex(engraved, entry, ax, y1, z1, sideU, dv, edge, light, 0, 1, 0);
            vertex(engraved, entry, ax, y1, z0, sideU, angleV, edge, light, 0, 1, 0);
            vertex(engraved, entry, x, y1, z0, angleU, angleV, edge, light, 0, 1, 0);
            vertex(engraved, entry, x, y0, z0, angleU, angleV, edge, light, 0, -1, 0);
            vertex(engraved, entry, ax, y0, z0, sideU, angleV, edge, light, 0, -1, 0);
            vertex(engraved, entry, ax, y0, z1, sideU, dv, edge, light, 0, -1, 0);
            vertex(engraved, entry, x, y0, z1, angleU, dv, edge, light, 0, -1, 0);
        }
        // right and left
        for (float y = y0; y < y1 - 1e-4f; y++) {
            float ay = Math.min(y + 1f, y1), sideV = v(sprite, ay - y);
            vertex(engraved, entry, x1, y, z1, angleU, angleV, edge, light, 1, 0, 0);
            vertex(engraved, entry, x1, y, z0, du, angleV, edge, light, 1, 0, 0);
            vertex(engraved, entry, x1, ay, z0, du, sideV, edge, light, 1, 0, 0);
            vertex(engraved, entry, x1, ay, z1, angleU, sideV, edge, light, 1, 0, 0);
            vertex(engraved, entry, x0, y, z0, angleU, angleV, edge, light, -1, 0, 0);
            vertex(engraved, entry, x0, y, z1, du, angleV, edge, light, -1, 0, 0);
            vertex(engraved, entry, x0, ay, z1, du, sideV, edge, light, -1, 0, 0);
            vertex(engraved, entry, x0, ay, z0, angleU, sideV, edge, light, -1, 0, 0);
        }
    }

    // darkens the rgb channels by a factor, keeping alpha
    private static int shade(int colour, float by) {
        int r = (int) (((colour >> 16) & 0xFF) * by);
        int g = (int) (((colour >> 8) & 0xFF) * by);
        int b = (int) ((colour & 0xFF) * by);
        // Alpha is kept as it was. With by no more than 1, no channel overflows: 0xFF808080 at
        // 0.72 gives 0xFF5C5C5C.
        return colour & ~0xFFFFFF | r << 16 | g << 8 | b;
    }

    private static float u(class_1058 sprite, float t) {
        return sprite.method_4594() + (sprite.method_4577() - sprite.method_4594()) * t;
    }

    private static float v(class_1058 sprite, float t) {
        return sprite.method_4593() + (sprite.method_4575() - sprite.method_4593()) * t;
    }

    static void vertex(class_4588 engraved, class_4587.class_4665 entry, float x, float y, float z, float u, float v, int argb, int light, float nx, float ny, float nz) {
        // Alpha is taken with an unsigned shift, so values such as 0xFF... don't sign-extend.
        engraved.method_22918(entry.method_23761(), x, y, z)
            .method_1336((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24)
            .method_22913(u, v)
            .method_22922(class_4608.field_21444)
            .method_22916(light)
            .method_23763(entry.method_23762(), nx, ny, nz)
            .method_1344();
    }

    @Override
    public boolean method_3563(ExhibitSignBlockEntity sign) {
        // boards can be larger than their block
        return true;
    }

}
