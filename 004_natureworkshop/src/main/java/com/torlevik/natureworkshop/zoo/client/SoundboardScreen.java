/*
 * Lists the mod's creatures under mod headers, lets the player audition each creature's sounds at
 * a chosen pitch, and sends the picked sound and pitch to the server for the board at `board`. The
 * constructor reads that block's entity to restore the kept sound, pitch and mob, builds the
 * filtered lines, then chooses the start mob. Choosing fills `sounds` from a per-id static cache
 * and resets the pad selection. Pad clicks, Enter and Space call play, which stops the previous
 * handle in `playing` and starts a new one. Each frame, draw reads that shared state, and drawOver
 * lays the entrance on top until ENTRANCE elapses.
 */
package com.torlevik.natureworkshop.zoo.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.torlevik.natureworkshop.NatureWorkshop;
import com.torlevik.natureworkshop.net.NWNetwork;
import com.torlevik.natureworkshop.traiteditor.client.LookProbe;
import com.torlevik.natureworkshop.zoo.MobSounds;
import com.torlevik.natureworkshop.zoo.SoundboardBlockEntity;
import com.torlevik.natureworkshop.zoo.ZooPackets;
import com.torlevik.terrariums.client.screen.FittedScreen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3532;
import net.minecraft.class_638;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The soundboard screen, opened from a soundboard block.
 *
 * <ul>
 *   <li><b>Catalog</b>, left: a search slot, mod section headers with
 *       their creatures, and a count of the listed creatures.</li>
 *   <li><b>Speaker</b>, right: a grille with a cone that thumps and sends
 *       out rings while a sound plays, the chosen mob in front of it, and
 *       a page of sound pads below.</li>
 *   <li><b>Controls</b>, bottom: a pitch knob, a keep button and done.</li>
 * </ul>
 *
 * The screen opens with a short entrance: black, then the cone grows and
 * fades away.
 */
public class SoundboardScreen extends FittedScreen {

    /**
     * Passed to tile with a 64 step for WOOD and 8 for GRILLE; CONE and RING are drawn from 128
     * and 64 pixel sources.
     */
    private static final class_2960 WOOD =
            NatureWorkshop.id("textures/gui/soundboard/wood.png");
    private static final class_2960 GRILLE =
            NatureWorkshop.id("textures/gui/soundboard/grille.png");
    private static final class_2960 CONE =
            NatureWorkshop.id("textures/gui/soundboard/cone.png");
    private static final class_2960 RING =
            NatureWorkshop.id("textures/gui/soundboard/ring.png");

    // Cabinet (outer frame + the two bordered panes)
    private static final int EDGE = 0xFF140B05;
    /**
     * Colours are packed as 0xAARRGGBB, and every constant here has full alpha.
     */
    private static final int BRASS = 0xFFD4AF37;
    private static final int BRASS_LIGHT = 0xFFF6DE8C;
    private static final int BRASS_DARK = 0xFF7A5A18;

    // Display
    private static final int GLASS = 0xFF130D07;
    private static final int GLASS_EDGE = 0xFF040302;
    private static final int AMBER = 0xFFFFB347;
    private static final int AMBER_DIM = 0xFFB0702A;
    private static final int AMBER_FAINT = 0xFF4A2C10;

    // Button pads
    private static final int PAD = 0xFF2B2B31;
    private static final int PAD_TOP = 0xFF45454E;
    private static final int PAD_EDGE = 0xFF0E0E11;
    private static final int PAD_TEXT = 0xFFCFCFD8;
    private static final int LIT = 0xFFFFB347;
    private static final int LIT_TOP = 0xFFFFDDA8;
    private static final int INK = 0xFF231505;
    private static final int CLOTH_TEXT = 0xFFECECF2;
    private static final int CLOTH_SOFT = 0xFF8E8E9C;

    // Regions, relative to the cabinet
    private static final int DX0 = 12, DY0 = 21, DX1 = 178, DY1 = 198;
    /**
     * GX/GY bound the speaker grille, just as DX/DY bound the catalog pane; all four are in
     * cabinet coordinates, not screen pixels.
     */
    private static final int GX0 = 184, GY0 = 21, GX1 = 348, GY1 = 198;
    private static final int CONE_X = 266, CONE_Y = 66, CONE_R = 44;
    private static final int PADS_X = 189, PADS_Y = 136;
    /**
     * Pads step 49+4=53 px across and 16+4=20 px down, so the third column ends at
     * 189+2*53+49=344, inside GX1=348.
     */
    private static final int PAD_W = 49, PAD_H = 16, PAD_GAP = 4;
    private static final int PAD_COLS = 3, PAD_ROWS = 3;
    /**
     * List heights are summed from these per line, so scroll limits, hit tests and drawing must
     * all use lineHeight to stay in step.
     */
    private static final int MOB_ROW = 14;
    private static final int MOD_ROW = 13;
    /**
     * Clicks accept a 2 px margin around the knob; the wheel zone stretches right to KNOB_X+68 so
     * it also covers the pitch label.
     */
    private static final int KNOB_X = 27, KNOB_Y = 214, KNOB_R = 8;

    /**
     * Counted in the same units as age; drawOver divides age+partialTick by it and stops drawing
     * once that reaches 1.
     */
    private static final float ENTRANCE = 14f;

    /**
     * One catalog line is a creature, or — when {@code mob} is null — a
     * mod section header.
     */
    private record Line(@Nullable MobCatalog.Mob mob, String mod) {
        /**
         * Header lines return null here, so every caller checks mob before using it.
         */
        @Nullable
        public MobCatalog.Mob mob() {
            return mob;
        }
    }

    /**
     * Static, so entries outlive one screen: each mob id is probed once and every later choose of
     * that id reuses the stored list.
     */
    private static final Map<class_2960, List<class_2960>> SOUNDS =
            new HashMap<>();

    // State
    private final class_2338 board;
    /**
     * Capped at 40 characters by method_25400.
     */
    private String search = "";
    private final List<Line> lines = new ArrayList<>();
    /**
     * Pixel offset into the list, kept within 0..maxListScroll.
     */
    private int listScroll;
    /**
     * Counted in pad rows, not pixels, kept within 0..maxPadScroll.
     */
    private int padScroll;
    /**
     * Compared with == against line mobs, so highlighting, moveChoice and scrollToChosen only find
     * it while the catalog hands out the same Mob objects.
     */
    private MobCatalog.Mob chosen;
    /**
     * Stays null when no world is loaded or the creature cannot be made; drawing then skips the
     * model and sound probing falls back to names.
     */
    private class_1309 preview;
    private List<class_2960> sounds = List.of();
    /**
     * Index into sounds, or -1 for none; reset by each new choose.
     */
    private int picked = -1;
    /**
     * Advances 1.5 per tick; draw adds partialTick*1.5 so the turn is smooth between ticks.
     */
    private float spin = 200f;
    /** The knob, as a pitch factor. 1.0 is the unity detent. */
    private float pitch = 1f;
    @Nullable private class_1113 playing;
    /**
     * -1 means nothing has played yet; drawSpeaker then treats the time since as 99, past every
     * animation window.
     */
    private float playedAt = -1f;
    /**
     * The sound stored on the block, set from the block entity on open and by keep.
     */
    @Nullable private class_2960 kept;
    /**
     * Set by a left click on the knob and cleared on release; dragged does nothing unless it is
     * set.
     */
    private boolean turningKnob;
    /** The knob position gathered over one drag, before snapping. */
    private double knobDrag;
    /** Set when a space key press played a sound, so its character is not typed. */
    private boolean ateSpace;

    public SoundboardScreen(@Nullable class_2960 start, class_2338 board) {
        super(class_2561.method_43471("screen.natureworkshop.soundboard"), 360, 236, "soundboard");
        this.board = board;
        /* The screen comes back the way it was left: the kept sound, the
         * pitch and, unless another mob was asked for, the mob. */
        class_638 level = class_310.method_1551().field_1687;
        if (level != null
                && level.method_8321(board) instanceof SoundboardBlockEntity be) {
            this.kept = be.sound();
            this.pitch = be.pitch();
            if (start == null) start = be.mob();
        }
        // Lines must exist before choosing, because scrollToChosen measures them. The search is
        // still empty, so every creature is listed.
        filter();
        if (start != null) {
            // Matching runs over the full catalog with no break; choose returns at once for an
            // object that is already chosen.
            for (MobCatalog.Mob m : mobs()) {
                if (m.id().equals(start)) choose(m);
            }
            // If no id matched, chosen stays null and scrollToChosen stops at the first header,
            // whose mob is also null, leaving the list at the top.
            scrollToChosen();
        }
    }

    private static List<MobCatalog.Mob> mobs() {
        return MobCatalog.all();
    }

    private void filter() {
        // One header per mod, with its creatures underneath.
        lines.clear();
        for (MobCatalog.Line line : MobCatalog.lines(search)) {
            lines.add(new Line(line.mob(), line.mod()));
        }
        // The list may have shrunk. For example, one header and three creatures total 13+3*14=55
        // px, under the 141 px view, so the limit is 0 and the scroll snaps to the top.
        listScroll = class_3532.method_15340(listScroll, 0, maxListScroll());
    }

    private void choose(MobCatalog.Mob mob) {
        // Clicking the current mob again keeps its picked pad and pad page.
        if (chosen == mob) return;
        chosen = mob;
        picked = -1;
        padScroll = 0;
        preview = null;
        class_310 mc = class_310.method_1551();
        try {
            // Creating the creature needs a world; without one the preview stays null.
            class_1297 made = mc.field_1687 == null ? null
                    : mob.type().method_5883(mc.field_1687);
            if (made instanceof class_1309 l) preview = l;
        } catch (Throwable ignored) {
            // Probe instances can be picky; the sound list still works.
        }
        // Frozen into a local so the lambda probes the instance made just above.
        final class_1309 asked = preview;
        // The probe runs only on the first choose of an id. It prefers probing the live preview
        // and uses name matching when there is none or the probe throws.
        sounds = SOUNDS.computeIfAbsent(mob.id(), id -> {
            Collection<class_2960> known = mc.method_1483().method_4864();
            try {
                return asked != null ? MobSounds.of(asked, known)
                        : MobSounds.named(id, known);
            } catch (Throwable ignored) {
                // A mob whose sounds cannot be probed falls back to name matching.
                return MobSounds.named(id, known);
            }
        });
        // indexOf gives -1 when the kept sound is not among this mob's sounds, so nothing is
        // picked; otherwise the kept pad opens already picked.
        if (kept != null) picked = sounds.indexOf(kept);
        // Aquatic previews are submerged here and again every tick in method_25393.
        if (preview != null && LookProbe.aquatic(preview)) LookProbe.submerge(preview);
    }

    private void play(int index) {
        // Out-of-range indexes are ignored without touching picked or the playing sound.
        if (index < 0 || index >= sounds.size()) return;
        picked = index;
        class_1144 mgr = class_310.method_1551().method_1483();
        // The previous sound is stopped first, so only one sample plays at a time.
        if (playing != null) mgr.method_4870(playing);
        class_2960 id = sounds.get(index);
        // Registered ids use their registry event; any other id gets an event built straight from
        // the id, so it can still be played.
        class_3414 event =
                class_7923.field_41172.method_10250(id)
                        ? class_7923.field_41172.method_10223(id)
                        : class_3414.method_47908(id);
        // Played at the knob's pitch, the same pitch that is kept with the sound.
        playing = class_1109.method_4757(
                event, pitch, 1f);
        mgr.method_4873(playing);
        // Feeds since in drawSpeaker: the cone thump decays from here, and the pad stays lit for 4
        // units even after a very short sound ends.
        playedAt = age;
    }

    private boolean sounding() {
        // True only while the sound manager still reports the last started handle.
        return playing != null && class_310.method_1551().method_1483().method_4877(playing);
    }

    /** Tells the server this soundboard now keeps the picked sound for the chosen mob. */
    private void keep() {
        // Nothing is sent without a chosen mob and a picked pad in range.
        if (chosen == null || picked < 0 || picked >= sounds.size()) return;
        // Set locally before sending, so the lamp and the red pad dot update at once without
        // waiting for the server.
        kept = sounds.get(picked);
        NWNetwork.CHANNEL.sendToServer(
                new ZooPackets.SetSoundboard(
                        board, chosen.id().toString(), kept.toString(), pitch));
    }

    // --- Layout ----------------------------------------------------------

    private int searchY() {
        // DY0+6, above the list; the dotted rule drawn at sy+11 sits just above listTop.
        return 27;
    }

    private int listTop() {
        // 21+22=43; with listBottom at 198-14=184 the list view is 141 px, and the footer count
        // sits below it at DY1-11.
        return DY0 + 22;
    }

    private int listBottom() {
        return DY1 - 14;
    }

    private int lineHeight(Line line) {
        return line.mob == null ? MOD_ROW : MOB_ROW;
    }

    private int maxListScroll() {
        int h = 0;
        for (Line line : lines) h += lineHeight(line);
        // Example: 2 headers and 12 creatures total 26+168=194 px, so the list can scroll
        // 194-141=53 px.
        return Math.max(0, h - (listBottom() - listTop()));
    }

    private int maxPadScroll() {
        // Rows round up: 11 sounds make 4 rows and allow 1 step of scroll, while 7 sounds make 3
        // rows and allow none.
        int rows = (sounds.size() + PAD_COLS - 1) / PAD_COLS;
        return Math.max(0, rows - PAD_ROWS);
    }

    @Nullable
    private int[] pad(int i) {
        // Returns null for pads scrolled off the page. Example: i=10 with padScroll=1 gives row 2,
        // column 1, so x=189+53=242, y=136+40=176 and the box ends at 291,192.
        int row = i / PAD_COLS - padScroll;
        int col = i % PAD_COLS;
        if (row < 0 || row >= PAD_ROWS) return null;
        int x = PADS_X + col * (PAD_W + PAD_GAP);
        int y = PADS_Y + row * (PAD_H + 4);
        return new int[]{x, y, x + PAD_W, y + PAD_H};
    }

    private int[] keepButton() {
        // Keep and done share rows 206 to 223, measured back from W; keep is 62 wide and ends 6 px
        // before done begins.
        return new int[]{W - 158, 206, W - 96, 223};
    }

    private int[] doneButton() {
        return new int[]{W - 90, 206, W - 28, 223};
    }

    // --- Rendering -------------------------------------------------------

    @Override
    protected void draw(class_332 gfx, int mx, int my, float partialTick) {
        // Fractional time for smooth animation. The draw order matters, because each later pass
        // paints over the earlier ones.
        float now = age + partialTick;
        drawCabinet(gfx);
        drawDisplay(gfx, mx, my, now);
        drawSpeaker(gfx, mx, my, now, partialTick);
        drawControls(gfx, mx, my);
    }

    private void drawCabinet(class_332 gfx) {
        int W = this.W, H = this.H;
        // A translucent copy offset by 3,4 drops a shadow under the cabinet.
        rounded(gfx, 3, 4, W + 3, H + 4, 7, 0x60000000);
        rounded(gfx, 0, 0, W, H, 7, EDGE);
        // Six rails step inward by one pixel per row (insets 6 down to 1), rounding the wood
        // corners to follow the radius-7 edge.
        for (int i = 0; i < 6; i++) {
            int inset = 6 - i;
            tile(gfx, WOOD, 64, 1 + inset, 1 + i, W - 1 - inset, 1 + i + 1);
            tile(gfx, WOOD, 64, 1 + inset, H - 1 - i - 1, W - 1 - inset, H - 1 - i);
        }
        tile(gfx, WOOD, 64, 1, 7, W - 1, H - 7);
        gfx.method_25294(5, 5, W - 5, 6, BRASS_DARK);
        gfx.method_25294(5, H - 6, W - 5, H - 5, BRASS_DARK);
        gfx.method_25294(5, 5, 6, H - 5, BRASS_DARK);
        gfx.method_25294(W - 6, 5, W - 5, H - 5, BRASS_DARK);

        // Nameplate set into the top rail.
        String name = field_22785.getString().toUpperCase(Locale.ROOT);
        // The plate is 24 px wider than the title and centred on the cabinet, so it grows with the
        // translated name.
        int pw = field_22793.method_1727(name) + 24;
        int px0 = W / 2 - pw / 2;
        rounded(gfx, px0, 3, px0 + pw, 18, 2, BRASS_DARK);
        rounded(gfx, px0 + 1, 4, px0 + pw - 1, 17, 2, BRASS);
        gfx.method_25294(px0 + 2, 4, px0 + pw - 2, 5, BRASS_LIGHT);
        // Two screw dots, 4 px in from each end of the plate.
        for (int sx : new int[]{px0 + 4, px0 + pw - 6}) {
            gfx.method_25294(sx, 9, sx + 2, 11, BRASS_DARK);
        }
        centered(gfx, name, W / 2, 7, INK);
    }

    private void drawDisplay(class_332 gfx, int mx, int my, float now) {
        // Bordered pane: a thin brass rule, then the panel.
        rounded(gfx, DX0 - 2, DY0 - 2, DX1 + 2, DY1 + 2, 3, BRASS_DARK);
        rounded(gfx, DX0 - 1, DY0 - 1, DX1 + 1, DY1 + 1, 3, GLASS_EDGE);
        gfx.method_25294(DX0, DY0, DX1, DY1, GLASS);

        // Search slot + prompt caret.
        int x = DX0 + 5, w = DX1 - DX0 - 10, sy = searchY();
        text(gfx, ">", x, sy, AMBER);
        String shown = search;
        while (field_22793.method_1727(shown) > w - 16) shown = shown.substring(1);
        if (search.isEmpty()) {
            text(gfx, field_22793.method_27523(
                    class_2561.method_43471("screen.natureworkshop.soundboard.search").getString(),
                    w - 16), x + 12, sy, AMBER_DIM);
        } else {
            text(gfx, shown, x + 9, sy, AMBER);
        }
        // Integer time divided by 6, so the caret shows for 6 units and hides for 6; it follows
        // the visible text and sits at x+9 when the search is empty.
        if ((int) now / 6 % 2 == 0) {
            int cx = x + 9 + field_22793.method_1727(shown);
            gfx.method_25294(cx, sy - 1, cx + 2, sy + 9, AMBER);
        }
        // A dotted amber rule every 3 px under the search slot.
        for (int dx = DX0 + 3; dx < DX1 - 3; dx += 3) gfx.method_25294(dx, sy + 11, dx + 1, sy + 12, AMBER_FAINT);

        // Catalogue list.
        int top = listTop(), bottom = listBottom();
        if (lines.isEmpty()) {
            wrapped(gfx,
                    class_2561.method_43471("screen.natureworkshop.soundboard.nothing"),
                    (DX0 + DX1) / 2, top + 30, w - 8, AMBER_DIM);
        } else {
            // Clipped to the list band, so rows partly scrolled past either end are cut off.
            scissor(gfx, DX0, top, DX1, bottom);
            int y = top - listScroll;
            for (Line line : lines) {
                int h = lineHeight(line);
                // Lines wholly outside the view are skipped, but y still advances past them.
                if (y + h >= top && y <= bottom) {
                    if (line.mob == null) {
                        text(gfx, field_22793.method_27523(line.mod.toUpperCase(Locale.ROOT),
                                w - 4), x, y + 3, AMBER_DIM);
                    } else {
                        // Hover also needs the mouse inside the list band, so rows clipped out of
                        // view never highlight.
                        boolean hot = my >= top && my < bottom
                                && in(mx, my, x - 2, y, x + w, y + h);
                        boolean chosen = line.mob == this.chosen;
                        if (chosen) gfx.method_25294(x - 2, y, x + w, y + h, AMBER);
                        else if (hot) gfx.method_25294(x - 2, y, x + w, y + h, AMBER_FAINT);
                        // Eggs are drawn at 0.75 scale, about 12 px, which is why the name starts
                        // at x+15.
                        if (!line.mob.egg().method_7960()) {
                            gfx.method_51448().method_22903();
                            gfx.method_51448().method_46416(x, y + 1, 0);
                            gfx.method_51448().method_22905(0.75f, 0.75f, 1f);
                            gfx.method_51427(line.mob.egg(), 0, 0);
                            gfx.method_51448().method_22909();
                        }
                        text(gfx, field_22793.method_27523(line.mob.name(), w - 18),
                                x + 15, y + 3, chosen ? INK : AMBER);
                    }
                }
                y += h;
            }
            gfx.method_44380();

            int max = maxListScroll();
            if (max > 0) {
                int track = bottom - top;
                // The bar shrinks as content grows, with a 10 px floor. Example: track 141, max 53
                // gives 19881/194=102 px, moving over the remaining 39 px as the scroll goes from
                // 0 to 53.
                int bar = Math.max(10, track * track / (track + max));
                int barY = top + (track - bar) * listScroll / max;
                gfx.method_25294(DX1 - 3, top, DX1 - 2, bottom, AMBER_FAINT);
                gfx.method_25294(DX1 - 4, barY, DX1 - 1, barY + bar, AMBER_DIM);
            }
        }

        // Faint horizontal scan lines over the whole pane (CRT feel).
        for (int ly = DY0 + 1; ly < DY1; ly += 3) {
            // Alpha 0x0C keeps these lines barely visible over text and rows alike.
            gfx.method_25294(DX0, ly, DX1, ly + 1, 0x0CFFC080);
        }

        // Footer count of the listed creatures.
        long count = lines.stream().filter(l -> l.mob != null).count();
        String shownCount = class_2561.method_43469(
                "screen.natureworkshop.soundboard.count", count).getString();
        text(gfx, shownCount, DX1 - 5 - field_22793.method_1727(shownCount), DY1 - 11, AMBER_DIM);
    }

    private void drawSpeaker(class_332 gfx, int mx, int my, float now, float partialTick) {
        // Speaker pane: dark bezel, then the grille.
        gfx.method_25294(GX0 - 2, GY0 - 2, GX1 + 2, GY1 + 2, EDGE);
        tile(gfx, GRILLE, 8, GX0, GY0, GX1, GY1);
        gfx.method_25294(GX0, GY0, GX1, GY0 + 2, 0x60000000);
        gfx.method_25294(GX0, GY0, GX0 + 2, GY1, 0x60000000);

        boolean sounding = sounding();
        // Never played means 99, so the thump has long decayed and no pad counts as recently lit.
        float since = playedAt < 0 ? 99f : now - playedAt;
        /* While a sound plays the cone thumps (a decaying swing from the
         * moment it started) on top of a slight steady wobble. */
        float breathe = sounding
                ? 0.035f * (float) Math.exp(-since / 4f) * (float) Math.cos(since * 2.4f)
                + 0.008f * (float) Math.sin(now * 3.1f)
                : 0f;
        // At the start of a sound breathe is at most 0.035+0.008, so the cone radius reaches about
        // 44*1.043, which rounds to 46; it then decays by a factor of e every 4 units.
        int r = Math.round(CONE_R * (1f + breathe));
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        gfx.method_25293(CONE, CONE_X - r, CONE_Y - r, 2 * r, 2 * r, 0, 0, 128, 128, 128, 128);
        if (sounding) {
            // Three rings, staggered by thirds, spread out from the cone
            // and fade as they grow.
            for (int k = 0; k < 3; k++) {
                // Each ring cycles about every 16.7 units; over a cycle its radius grows from
                // 0.55*44 (about 24) to 1.3*44 (about 57) while alpha falls from 0.55 to 0.
                float t = ((now * 0.06f) + k / 3f) % 1f;
                int rr = Math.round(CONE_R * (0.55f + t * 0.75f));
                gfx.method_51422(1f, 0.72f, 0.3f, 0.55f * (1f - t));
                gfx.method_25293(RING, CONE_X - rr, CONE_Y - rr, 2 * rr, 2 * rr, 0, 0, 64, 64, 64, 64);
            }
            // The tint is reset so later draws are not coloured or faded.
            gfx.method_51422(1f, 1f, 1f, 1f);
        }
        RenderSystem.disableBlend();

        // Nothing chosen yet: explain how to start.
        if (chosen == null) {
            wrapped(gfx,
                    class_2561.method_43471("screen.natureworkshop.soundboard.how"),
                    CONE_X, 130, 150, CLOTH_SOFT);
            // Without a chosen mob, no name or pads are drawn.
            return;
        }

        // The chosen creature, scaled with the cone.
        if (preview != null) {
            try {
                // The model size uses the same breathe factor, so the creature pulses with the
                // cone.
                LookProbe.drawMob(gfx, preview, CONE_X, CONE_Y + 2, 54f * (1f + breathe),
                        spin + partialTick * 1.5f);
            } catch (RuntimeException ignored) {
                // Same picky probes as the editor.
            }
        }

        String name = field_22793.method_27523(chosen.name(), GX1 - GX0 - 8);
        // A black copy 1 px lower and to the right gives the name a drop shadow.
        text(gfx, name, CONE_X - field_22793.method_1727(name) / 2 + 1, 115, 0xFF000000);
        centered(gfx, name, CONE_X, 114, CLOTH_TEXT);

        // Sample pads.
        if (sounds.isEmpty()) {
            wrapped(gfx,
                    class_2561.method_43471("screen.natureworkshop.soundboard.silent"),
                    CONE_X, 148, 150, CLOTH_SOFT);
            return;
        }
        for (int i = 0; i < sounds.size(); i++) {
            int[] b = pad(i);
            if (b == null) continue;
            class_2960 id = sounds.get(i);
            boolean hot = in(mx, my, b[0], b[1], b[2], b[3]);
            // Only the picked pad lights, while its sound plays or within 4 units of starting.
            boolean lit = i == picked && (sounding || since < 4f);
            // The picked pad wears a thin under-bar while it is not lit.
            boolean chosen = i == picked;
            // Hovering a pad shows the full sound id as the tooltip.
            if (hot) tooltip = class_2561.method_43470(id.toString());
            rounded(gfx, b[0], b[1], b[2], b[3], 2, PAD_EDGE);
            rounded(gfx, b[0] + 1, b[1] + 1, b[2] - 1, b[3] - 1, 2,
                    lit ? LIT : hot ? 0xFF3A3A42 : PAD);
            gfx.method_25294(b[0] + 2, b[1] + 1, b[2] - 2, b[1] + 2, lit ? LIT_TOP : PAD_TOP);
            if (chosen && !lit) gfx.method_25294(b[0] + 2, b[3] - 3, b[2] - 2, b[3] - 2, AMBER_DIM);
            String label = MobSounds.label(id, this.chosen.id());
            // A red dot marks whichever pad holds the kept sound, picked or not.
            if (id.equals(kept)) gfx.method_25294(b[2] - 6, b[1] + 3, b[2] - 3, b[1] + 6, 0xFFFF4A3A);
            fitted(gfx, label, (b[0] + b[2]) / 2f, (b[1] + b[3]) / 2f + 0.5f, 42, lit ? INK : PAD_TEXT);
        }

        // Pad page position, far right of the panel.
        int max = maxPadScroll();
        if (max > 0) {
            // One dot per page position (max+1), spaced 6 px down the right edge from PADS_Y; the
            // current padScroll is lit.
            int pages = max + 1;
            for (int p = 0; p < pages; p++) {
                int dy = PADS_Y + p * 6;
                gfx.method_25294(GX1 - 4, dy, GX1 - 2, dy + 3, p == padScroll ? AMBER : 0xFF55555E);
            }
        }
    }

    private void drawControls(class_332 gfx, int mx, int my) {
        // Pitch knob: a brass-rimmed disc with a pointer.
        disc(gfx, KNOB_X, KNOB_Y, KNOB_R + 1, BRASS_DARK);
        disc(gfx, KNOB_X, KNOB_Y, KNOB_R, 0xFF1C1C21);
        disc(gfx, KNOB_X - 1, KNOB_Y - 1, KNOB_R - 3, 0xFF2E2E35);
        // Position 0 maps to -135°, 1 to +135°, and unity pitch (position 0.5) to 0°, straight up.
        double angle = Math.toRadians(-135.0 + 270.0 * knobPos());
        for (int i = 2; i < KNOB_R; i++) {
            // Pointer dots run from radius 2 to 7; x uses sin and y subtracts cos, so 0° points up
            // on a y-down screen.
            int px = KNOB_X + (int) Math.round(Math.sin(angle) * i);
            int py = KNOB_Y - (int) Math.round(Math.cos(angle) * i);
            gfx.method_25294(px, py, px + 1, py + 1, BRASS_LIGHT);
        }
        String label = class_2561.method_43469(
                "screen.natureworkshop.soundboard.pitch",
                String.format(Locale.ROOT, "%.2f", pitch)).getString();
        text(gfx, label, KNOB_X + KNOB_R + 6, KNOB_Y - 4, BRASS_LIGHT);
        if (in(mx, my, KNOB_X - KNOB_R, KNOB_Y - KNOB_R,
                KNOB_X + KNOB_R, KNOB_Y + KNOB_R)) {
            tooltip = class_2561.method_43471(
                    "screen.natureworkshop.soundboard.pitch_hint");
        }

        // Keep button, with a lamp that shows whether the picked sound is kept.
        boolean canKeep = chosen != null && picked >= 0;
        int[] k = keepButton();
        // A disabled button never shows hover.
        boolean hotKeep = canKeep && in(mx, my, k[0], k[1], k[2], k[3]);
        rounded(gfx, k[0], k[1], k[2], k[3], 3, EDGE);
        rounded(gfx, k[0] + 1, k[1] + 1, k[2] - 1, k[3] - 1, 3,
                hotKeep ? 0xFF4A2A26 : 0xFF2C1A17);
        // Bounds are checked so a stale picked index cannot throw here.
        boolean keptNow = picked >= 0 && picked < sounds.size()
                && sounds.get(picked).equals(kept);
        disc(gfx, k[0] + 9, (k[1] + k[3]) / 2, 3, keptNow ? 0xFFFF4A3A : 0xFF5A1E18);
        text(gfx, class_2561.method_43471(
                "screen.natureworkshop.soundboard.set").getString(),
                k[0] + 17, k[1] + 5, canKeep ? 0xFFF0D8D0 : 0xFF7A6A66);

        int[] d = doneButton();
        boolean hotDone = in(mx, my, d[0], d[1], d[2], d[3]);
        rounded(gfx, d[0], d[1], d[2], d[3], 3, BRASS_DARK);
        rounded(gfx, d[0] + 1, d[1] + 1, d[2] - 1, d[3] - 1, 3, hotDone ? BRASS_LIGHT : BRASS);
        centered(gfx, class_2561.method_43471("gui.done").getString(),
                (d[0] + d[2]) / 2, d[1] + 5, INK);
    }

    /** A filled disc of radius {@code r}, drawn row by row. */
    private static void disc(class_332 gfx, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            // The +0.5 fills out edge rows. With r=8, the middle row has half 8 and spans 17 px,
            // and the top row has floor(sqrt(0.5))=0, a single pixel.
            int half = (int) Math.floor(Math.sqrt(r * r - dy * dy + 0.5));
            gfx.method_25294(cx - half, cy + dy, cx + half + 1, cy + dy + 1, color);
        }
    }

    // --- The opening -----------------------------------------------------

    @Override
    protected void drawOver(class_332 gfx, int mouseX, int mouseY, float partialTick) {
        // Progress 0..1 over the entrance; once it reaches 1 nothing more is drawn.
        float p = (age + partialTick) / ENTRANCE;
        if (p >= 1f) return;
        gfx.method_51448().method_22903();
        // Raised in z, so the entrance covers everything drawn beneath it.
        gfx.method_51448().method_46416(0, 0, 300);
        // The black scrim holds for the first part of the entrance, then fades.
        float black = p < 0.45f ? 1f : 1f - (p - 0.45f) / 0.30f;
        if (black > 0) {
            gfx.method_25294(0, 0, field_22789, field_22790,
                    (int) (class_3532.method_15363(black, 0f, 1f) * 255) << 24);
        }
        float alpha = p < 0.45f ? 1f : 1f - (p - 0.45f) / 0.55f;
        if (alpha > 0) {
            // The cone grows from small until it takes the screen, fading as it goes.
            float grow = (float) Math.pow(p, 2.2);
            int size = Math.round(Math.min(field_22789, field_22790) * (0.45f + grow * 7.5f));
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            gfx.method_51422(1f, 1f, 1f, class_3532.method_15363(alpha, 0f, 1f));
            gfx.method_25293(CONE, field_22789 / 2 - size / 2, field_22790 / 2 - size / 2,
                    size, size, 0, 0, 128, 128, 128, 128);
            gfx.method_51422(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
        }
        gfx.method_51448().method_22909();
    }

    // --- Input -----------------------------------------------------------

    @Override
    protected boolean clicked(double mx, double my, int button) {
        // Hit tests run in order: keep, done, knob, list, then pads.
        int[] k = keepButton();
        int[] d = doneButton();
        if (in(mx, my, k[0], k[1], k[2], k[3])) {
            // The click is consumed even when keep rejects it for lack of a pick.
            keep();
            return true;
        }
        if (in(mx, my, d[0], d[1], d[2], d[3])) {
            method_25419();
            return true;
        }
        if (in(mx, my, KNOB_X - KNOB_R - 2, KNOB_Y - KNOB_R - 2,
                KNOB_X + KNOB_R + 2, KNOB_Y + KNOB_R + 2)) {
            // Button 1, the right button in GLFW numbering, resets to unity pitch; any other
            // button starts a drag.
            if (button == 1) pitch = 1f;
            else {
                turningKnob = true;
                // The drag starts from the current position, so turning is relative to where the
                // knob already is.
                knobDrag = knobPos();
            }
            return true;
        }
        if (in(mx, my, DX0, listTop(), DX1, listBottom())) {
            int y = listTop() - listScroll;
            for (Line line : lines) {
                int h = lineHeight(line);
                if (my >= y && my < y + h) {
                    if (line.mob != null) choose(line.mob);
                    return true;
                }
                y += h;
            }
            // Clicks on headers or on empty space in the list band are consumed without changing
            // the choice.
            return true;
        }
        for (int i = 0; i < sounds.size(); i++) {
            int[] b = pad(i);
            if (b != null && in(mx, my, b[0], b[1], b[2], b[3])) {
                play(i);
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean dragged(double mx, double my, double dx, double dy) {
        if (!turningKnob) return false;
        // Dragging up or right turns the knob up.
        knobDrag = class_3532.method_15350(knobDrag + (dx - dy) / 120.0, 0, 1);
        setKnob(knobDrag);
        return true;
    }

    @Override
    protected void released() {
        turningKnob = false;
    }

    @Override
    protected int gripLight() {
        return BRASS_LIGHT;
    }

    @Override
    protected int gripDark() {
        return EDGE;
    }

    @Override
    public boolean method_25401(double screenX, double screenY, double dy) {
        double mx = bx(screenX), my = by(screenY);
        // This wheel zone covers the knob and its label.
        if (in(mx, my, KNOB_X - KNOB_R - 2, KNOB_Y - KNOB_R - 2,
                KNOB_X + 68, KNOB_Y + KNOB_R + 2)) {
            // One wheel notch moves the knob one step.
            setKnob(knobPos() + (dy > 0 ? 1.0 : -1.0) / 24.0);
        } else if (mx < GX0 - 3) {
            // Left of the grille the wheel scrolls the list 20 px per notch.
            listScroll = class_3532.method_15340(listScroll - (int) (dy * 20), 0, maxListScroll());
        } else {
            // Elsewhere the wheel moves pad pages one row per notch.
            padScroll = class_3532.method_15340(padScroll - (int) Math.signum(dy), 0, maxPadScroll());
        }
        return true;
    }

    /** The knob's position, 0 = way down, 1 = way up (log scale). */
    private double knobPos() {
        // Log2 scale: pitch 0.5 gives 0, 1 gives 0.5 and 2 gives 1. A notch of 1/24 changes the
        // exponent by 1/12, a factor of 2^(1/12).
        return (Math.log(pitch) / Math.log(2.0) + 1.0) / 2.0;
    }

    /** Set the pitch from a knob position, snapping home at the middle. */
    private void setKnob(double pos) {
        // Example: position 0.6 gives 2^0.2 = 1.1487, stored as 1.15. The snap band covers
        // positions from about 0.47 to 0.53.
        pos = class_3532.method_15350(pos, 0, 1);
        float p = (float) Math.pow(2.0, pos * 2 - 1);
        // Near 1.0 snaps to exactly 1.0; elsewhere round to hundredths.
        pitch = Math.abs(p - 1f) < 0.04f ? 1f : Math.round(p * 100f) / 100f;
    }

    @Override
    public boolean method_25400(char c, int modifiers) {
        // Swallows the space character that follows a Space key press that already played a sound.
        if (ateSpace && c == ' ') {
            ateSpace = false;
            return true;
        }
        ateSpace = false;
        // Characters below 32 are control characters and are never typed. A new character resets
        // the scroll so matches start at the top.
        if (c >= 32 && search.length() < 40) {
            search += c;
            listScroll = 0;
            filter();
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        if (key == GLFW.GLFW_KEY_BACKSPACE && !search.isEmpty()) {
            // With Ctrl, Alt or Super held (GLFW modifier bits 2, 4 and 8), Backspace clears the
            // whole search; with Shift or no modifier it deletes one character.
            search = (modifiers & 0b1110) != 0 ? "" : search.substring(0, search.length() - 1);
            filter();
            return true;
        }
        if (key == GLFW.GLFW_KEY_DOWN
                || key == GLFW.GLFW_KEY_UP) {
            moveChoice(key == GLFW.GLFW_KEY_DOWN ? 1 : -1);
            return true;
        }
        if (key == GLFW.GLFW_KEY_ENTER
                || key == GLFW.GLFW_KEY_SPACE) {
            if (chosen != null && !sounds.isEmpty()) {
                // The first press plays pad 0, and later presses step on and wrap. Example: with 5
                // sounds and picked 4, the next press plays 0.
                play(picked < 0 ? 0 : (picked + 1) % sounds.size());
                ateSpace = key == GLFW.GLFW_KEY_SPACE;
                // Pages so the picked row is the last one visible. Example: picked 10 is row 3,
                // giving 3-3+1=1; rows 0 to 2 give 0.
                padScroll = class_3532.method_15340(picked / PAD_COLS - PAD_ROWS + 1, 0, maxPadScroll());
                return true;
            }
        }
        // Other keys go to the base screen.
        return super.method_25404(key, scan, modifiers);
    }

    /** Walk the chosen creature through the listed creatures. */
    private void moveChoice(int by) {
        List<MobCatalog.Mob> shown = new ArrayList<>();
        for (Line line : lines) if (line.mob != null) shown.add(line.mob);
        if (shown.isEmpty()) return;
        int at = shown.indexOf(chosen);
        // With no choice, or one filtered out, the first listed creature is chosen; otherwise the
        // step is clamped at both ends rather than wrapped.
        choose(shown.get(class_3532.method_15340(at < 0 ? 0 : at + by, 0, shown.size() - 1)));
        scrollToChosen();
    }

    private void scrollToChosen() {
        int y = 0;
        for (Line line : lines) {
            if (line.mob == chosen) break;
            y += lineHeight(line);
        }
        int view = listBottom() - listTop();
        // Scrolls the least amount that brings the chosen row fully into view. A choice missing
        // from the lines leaves y at the total height, which the clamp then caps.
        if (y < listScroll) listScroll = y;
        else if (y + MOB_ROW > listScroll + view) listScroll = y + MOB_ROW - view;
        listScroll = class_3532.method_15340(listScroll, 0, maxListScroll());
    }

    @Override
    public void method_25393() {
        super.method_25393();
        spin += 1.5f;
        // Repeated each tick so aquatic previews stay submerged.
        if (preview != null && LookProbe.aquatic(preview)) LookProbe.submerge(preview);
    }

    @Override
    public void method_25432() {
        // Stop the preview sound on every way out of the screen.
        if (playing != null) class_310.method_1551().method_1483().method_4870(playing);
        super.method_25432();
    }
}
