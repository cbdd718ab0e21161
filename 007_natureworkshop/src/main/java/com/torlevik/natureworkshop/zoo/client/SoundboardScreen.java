/*
 * Lets the player pick a mob from a searchable catalog, preview it and audition its sounds at an
 * adjustable pitch, then send the chosen mob, sound and pitch to the server for the soundboard
 * block at board. The constructor seeds pitch and the stored sound from that block entity, builds
 * the catalog lines with filter, and may preselect a mob with choose. choose fills sounds from a
 * static per-mob cache, and picked, an index into sounds, drives both the pads and the Set button.
 * Clicks, drags, scrolls and keys change this state, and the draw methods only read it each frame,
 * apart from the hover tooltip.
 */
package com.torlevik.natureworkshop.zoo.client;

import com.torlevik.natureworkshop.NatureWorkshop;
import com.torlevik.natureworkshop.traiteditor.client.LookProbe;
import com.torlevik.natureworkshop.zoo.MobSounds;
import com.torlevik.natureworkshop.zoo.SoundboardBlockEntity;
import com.torlevik.natureworkshop.zoo.ZooPackets;
import com.torlevik.terrariums.block.entity.LegacyTags;
import com.torlevik.terrariums.client.screen.FittedScreen;
import com.torlevik.terrariums.client.screen.Gfx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The soundboard, panelled like a vacuum-tube practice amp: wood case,
 * engraved faceplate, black-glass display with a searchable catalog,
 * and a speaker whose cone beats to the sound.
 *
 * Click a mob, or step with the arrow keys, to show it behind the grille;
 * click a pad, or press enter or space, to play the sound through the cone.
 * The chosen pair goes into the board when you press Set.
 */
public class SoundboardScreen extends FittedScreen {

    private static final Identifier WOOD = NatureWorkshop.id("textures/gui/soundboard/wood.png");
    private static final Identifier GRILLE = NatureWorkshop.id("textures/gui/soundboard/grille.png");
    private static final Identifier CONE = NatureWorkshop.id("textures/gui/soundboard/cone.png");
    private static final Identifier RING = NatureWorkshop.id("textures/gui/soundboard/ring.png");

    private static final int EDGE = 0xFF140B05;      // outlines
    private static final int BRASS = 0xFFD4AF37;
    private static final int BRASS_LIGHT = 0xFFF6DE8C;
    private static final int BRASS_DARK = 0xFF7A5A18;
    private static final int GLASS = 0xFF130D07;
    private static final int GLASS_EDGE = 0xFF040302;
    private static final int AMBER = 0xFFFFB347;
    private static final int AMBER_DIM = 0xFFB0702A;
    private static final int AMBER_FAINT = 0xFF4A2C10;
    private static final int PAD = 0xFF2B2B31;
    private static final int PAD_TOP = 0xFF45454E;
    private static final int PAD_EDGE = 0xFF0E0E11;
    private static final int PAD_TEXT = 0xFFCFCFD8;
    private static final int LIT = 0xFFFFB347;
    private static final int LIT_TOP = 0xFFFFDDA8;
    private static final int INK = 0xFF231505;
    private static final int CLOTH_TEXT = 0xFFECECF2;
    private static final int CLOTH_SOFT = 0xFF8E8E9C;

    // ---- display + speaker layout (screen coordinates) ----
    private static final int DX0 = 12;
    private static final int DY0 = 21;
    private static final int DX1 = 178;
    private static final int DY1 = 198;
    /**
     * Speaker grille rectangle; the cone centre and the pad grid both sit inside it.
     */
    private static final int GX0 = 184;
    private static final int GY0 = 21;
    private static final int GX1 = 348;
    private static final int GY1 = 198;
    private static final int CONE_X = 266;
    private static final int CONE_Y = 66;
    private static final int CONE_R = 44;

    /**
     * Three by three visible pads, 53 pixels apart horizontally: 189 + 3 * 53 = 348, which ends
     * the grid at the grille's right edge GX1.
     */
    private static final int PADS_X = 189;
    private static final int PADS_Y = 136;
    private static final int PAD_W = 49;
    private static final int PAD_H = 16;
    private static final int PAD_GAP = 4;
    private static final int PAD_COLS = 3;
    private static final int PAD_ROWS = 3;

    /**
     * Mob rows are one pixel taller than mod header rows; every scroll and hit calculation sums
     * these per line rather than assuming a fixed height.
     */
    private static final int MOB_ROW = 14;
    private static final int MOD_ROW = 13;

    /**
     * Knob centre and radius; clicks and scrolls use a box two pixels wider than the drawn disc.
     */
    private static final int KNOB_X = 27;
    private static final int KNOB_Y = 214;
    private static final int KNOB_R = 8;

    /**
     * Length of the entrance animation in ticks; drawOver draws nothing once age plus partialTick
     * reaches it.
     */
    private static final float ENTRANCE = 14f;

    // ---- state ----
    private record Line(@Nullable MobCatalog.Mob mob, String mod) {}

    /** Sound lists per mob id, each built once. */
    private static final Map<Identifier, List<Identifier>> SOUNDS = new HashMap<>();

    /**
     * Raw search text, capped at 40 characters by charTyped.
     */
    private String search = "";
    private final List<Line> lines = new ArrayList<>();
    /**
     * listScroll is in pixels, padScroll in whole pad rows.
     */
    private int listScroll;
    private int padScroll;

    /**
     * Compared by identity (==) here and in the list code, so the catalog must hand out the same
     * Mob instances from all() and lines().
     */
    private MobCatalog.@Nullable Mob chosen;
    private @Nullable LivingEntity preview;
    private List<Identifier> sounds = List.of();
    /**
     * Index into sounds, or -1 for no pad; choose resets it and play sets it.
     */
    private int picked = -1;
    /**
     * Preview yaw, advanced 1.5 per tick in tick and interpolated with partialTick when drawn.
     */
    private float spin = 200f;
    /**
     * Kept within 0.5 to 2 by setKnob; right-clicking the knob restores 1.
     */
    private float pitch = 1f;

    private @Nullable SoundInstance playing;
    /**
     * In the same units as age; -1 means nothing has played, which drawSpeaker treats as 99 ticks
     * ago.
     */
    private float playedAt = -1f;
    /**
     * The sound stored on the board, from the block entity or the last Set; it gets the red dot on
     * its pad.
     */
    private @Nullable Identifier kept;
    private boolean turningKnob;
    /** The knob position gathered over one drag, before snapping. */
    private double knobDrag;

    private final BlockPos board;

    /**
     * Saved sound and pitch come from the block entity only when the client level holds one at
     * board; a non-null start overrides the saved mob. The full catalog is searched, not just the
     * filtered lines, and picked is derived inside choose from kept, so kept must be set before
     * the loop.
     */
    public SoundboardScreen(@Nullable Identifier start, BlockPos board) {
        super(Component.translatable("screen.natureworkshop.soundboard"), 360, 236, "soundboard");
        this.board = board;
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null && level.getBlockEntity(board) instanceof SoundboardBlockEntity be) {
            kept = be.sound();
            pitch = be.pitch();
            if (start == null) start = be.mob();
        }
        filter();
        if (start != null) {
            for (MobCatalog.Mob mob : mobs()) {
                if (mob.id().equals(start)) choose(mob);
            }
            scrollToChosen();
        }
    }

    private static List<MobCatalog.Mob> mobs() {
        return MobCatalog.all();
    }

    /**
     * Rebuilds the rows: mob rows plus header rows whose mob is null. The scroll is clamped
     * afterwards because a narrower search can make the list shorter than the current offset.
     */
    private void filter() {
        lines.clear();
        for (MobCatalog.Line raw : MobCatalog.lines(search)) lines.add(new Line(raw.mob(), raw.mod()));
        listScroll = Mth.clamp(listScroll, 0, maxListScroll());
    }

    /**
     * Choosing the same mob again does nothing, so its pad position survives. A new mob clears the
     * pad selection and scroll and tries to spawn a client-side preview entity; any failure, or a
     * non-living result, leaves the preview null and the name-based sound lookup is used instead.
     */
    private void choose(MobCatalog.Mob mob) {
        if (chosen == mob) return;
        chosen = mob;
        picked = -1;
        padScroll = 0;
        preview = null;

        Minecraft mc = Minecraft.getInstance();
        try {
            Entity made = mc.level == null ? null
                    : LegacyTags.create(mob.type(), mc.level, EntitySpawnReason.LOAD);
            if (made instanceof LivingEntity living) preview = living;
        } catch (Throwable ignored) {
            // No preview for this mob.
        }

        // Snapshot of the preview for the lambda below.
        LivingEntity asked = preview;
        // The cache is static, so a list built once for a mob id is reused on every later open of
        // the screen, even if the preview could not be built that time.
        sounds = SOUNDS.computeIfAbsent(mob.id(), id -> {
            Collection<Identifier> known = mc.getSoundManager().getAvailableSounds();
            try {
                return asked != null ? MobSounds.of(asked, known) : MobSounds.named(id, known);
            } catch (Throwable cast) {
                return MobSounds.named(id, known);
            }
        });
        // indexOf returns -1 when the stored sound is not in this mob's list, leaving no pad
        // selected.
        if (kept != null) picked = sounds.indexOf(kept);
        if (preview != null && LookProbe.aquatic(preview)) LookProbe.submerge(preview);
    }

    /**
     * Out-of-range indices are ignored. Any earlier sample is stopped first, so only one plays at
     * a time. An id missing from the sound registry still plays through a freshly made
     * variable-range event, at the current pitch and full volume. playedAt starts the cone thump
     * and pad glow timers.
     */
    private void play(int index) {
        if (index < 0 || index >= sounds.size()) return;
        picked = index;

        SoundManager manager = Minecraft.getInstance().getSoundManager();
        if (playing != null) manager.stop(playing);

        Identifier id = sounds.get(index);
        SoundEvent event = BuiltInRegistries.SOUND_EVENT.containsKey(id)
                ? BuiltInRegistries.SOUND_EVENT.getValue(id)
                : SoundEvent.createVariableRangeEvent(id);
        playing = SimpleSoundInstance.forUI(event, pitch, 1f);
        manager.play(playing);
        playedAt = age;
    }

    /**
     * Only true while the sound manager still reports the instance as active, so the cone stops
     * moving when the sample ends on its own.
     */
    private boolean sounding() {
        return playing != null && Minecraft.getInstance().getSoundManager().isActive(playing);
    }

    /**
     * Needs a chosen mob and a valid pad. kept changes locally right away, so the red dot moves
     * without waiting for the server, and ids travel as strings alongside the raw pitch.
     */
    private void keep() {
        if (chosen == null || picked < 0 || picked >= sounds.size()) return;
        kept = sounds.get(picked);
        ClientPacketDistributor.sendToServer(new ZooPackets.SetSoundboard(
                board, chosen.id().toString(), kept.toString(), pitch));
    }

    // ---- geometry ----
    private int searchY() {
        // The search line sits at y 27 and the list runs from y 43 to 184, a 141-pixel view.
        return DY0 + 6;
    }

    private int listTop() {
        return DY0 + 22;
    }

    private int listBottom() {
        return DY1 - 14;
    }

    private int lineHeight(Line line) {
        return line.mob == null ? MOD_ROW : MOB_ROW;
    }

    /**
     * Total row height minus the view. For example, 20 mob rows are 280 pixels, so the list can
     * scroll 280 - 141 = 139.
     */
    private int maxListScroll() {
        int h = 0;
        for (Line line : lines) h += lineHeight(line);
        return Math.max(0, h - (listBottom() - listTop()));
    }

    /**
     * Rows are rounded up. For example, 10 sounds make 4 rows, so with 3 visible there is 1 scroll
     * step.
     */
    private int maxPadScroll() {
        int rows = (sounds.size() + PAD_COLS - 1) / PAD_COLS;
        return Math.max(0, rows - PAD_ROWS);
    }

    /**
     * Returns x0, y0, x1, y1, or null when the pad's row is scrolled out. For example, i = 4 with
     * padScroll 0 is row 1, column 1: x 242 to 291, y 156 to 172.
     */
    private int @Nullable [] pad(int i) {
        int row = i / PAD_COLS - padScroll;
        int col = i % PAD_COLS;
        if (row < 0 || row >= PAD_ROWS) return null;
        int x = PADS_X + col * (PAD_W + PAD_GAP);
        int y = PADS_Y + row * (PAD_H + PAD_GAP);
        return new int[]{x, y, x + PAD_W, y + PAD_H};
    }

    private int[] keepButton() {
        // Set and Done share one row, with Set to the left; both are placed relative to W.
        return new int[]{W - 158, 206, W - 96, 223};
    }

    private int[] doneButton() {
        return new int[]{W - 90, 206, W - 28, 223};
    }

    // ---- drawing ----

    @Override
    protected void draw(Gfx gfx, int mx, int my, float partialTick) {
        // Later parts draw over earlier ones: cabinet, display, speaker, then controls.
        float now = age + partialTick;
        drawCabinet(gfx);
        drawDisplay(gfx, mx, my, now);
        drawSpeaker(gfx, mx, my, now, partialTick);
        drawControls(gfx, mx, my);
    }

    private void drawCabinet(Gfx gfx) {
        int W = this.W;
        int H = this.H;

        // A translucent shadow offset by 3 and 4 pixels, then the outline.
        rounded(gfx, 3, 4, W + 3, H + 4, 7, 0x60000000);
        rounded(gfx, 0, 0, W, H, 7, EDGE);

        // Wood grain wraps the whole case; the corners are stepped in diagonally.
        for (int i = 0; i < 6; i++) {
            // Row i of the top and bottom edges is inset 6 - i, so the grain steps diagonally into
            // the rounded corners before the full band from y 7 to H - 7.
            int inset = 6 - i;
            tile(gfx, WOOD, 64, 1 + inset, 1 + i, W - 1 - inset, 2 + i);
            tile(gfx, WOOD, 64, 1 + inset, H - 2 - i, W - 1 - inset, H - 1 - i);
        }
        tile(gfx, WOOD, 64, 1, 7, W - 1, H - 7);
        gfx.fill(5, 5, W - 5, 6, BRASS_DARK);
        gfx.fill(5, H - 6, W - 5, H - 5, BRASS_DARK);
        gfx.fill(5, 5, 6, H - 5, BRASS_DARK);
        gfx.fill(W - 6, 5, W - 5, H - 5, BRASS_DARK);

        // Brass nameplate with screw heads.
        String name = title.getString().toUpperCase(Locale.ROOT);
        // The plate is 24 pixels wider than the title and centred; the screw heads sit 4 pixels in
        // from each end.
        int pw = font.width(name) + 24;
        int px0 = W / 2 - pw / 2;
        rounded(gfx, px0, 3, px0 + pw, 18, 2, BRASS_DARK);
        rounded(gfx, px0 + 1, 4, px0 + pw - 1, 17, 2, BRASS);
        gfx.fill(px0 + 2, 4, px0 + pw - 2, 5, BRASS_LIGHT);
        for (int sx : new int[]{px0 + 4, px0 + pw - 6}) gfx.fill(sx, 9, sx + 2, 11, BRASS_DARK);
        centered(gfx, name, W / 2, 7, INK);
    }

    private void drawDisplay(Gfx gfx, int mx, int my, float now) {
        // Bezeled window into the tube - a cutout, not a panel.
        rounded(gfx, 10, 19, 180, 200, 3, BRASS_DARK);
        rounded(gfx, 11, 20, 179, 199, 3, GLASS_EDGE);
        gfx.fill(DX0, DY0, DX1, DY1, GLASS);

        // ---- search ----
        int x = DX0 + 5;
        int w = DX1 - DX0 - 10;
        int sy = searchY();
        text(gfx, ">", x, sy, AMBER);

        String shown = search;
        while (font.width(shown) > w - 16) shown = shown.substring(1);
        if (search.isEmpty()) {
            text(gfx, font.plainSubstrByWidth(
                    Component.translatable("screen.natureworkshop.soundboard.search").getString(), w - 16),
                    x + 12, sy, AMBER_DIM);
        } else {
            text(gfx, shown, x + 9, sy, AMBER);
        }
        // The cursor blinks: on for 6 ticks, off for 6.
        if ((int) now / 6 % 2 == 0) {
            int cx = x + 9 + font.width(shown);
            gfx.fill(cx, sy - 1, cx + 2, sy + 9, AMBER);
        }
        // A dotted rule, one pixel every three, under the search line.
        for (int dx = DX0 + 3; dx < DX1 - 3; dx += 3) gfx.fill(dx, sy + 11, dx + 1, sy + 12, AMBER_FAINT);

        // ---- catalog ----
        int top = listTop();
        int bottom = listBottom();
        if (lines.isEmpty()) {
            wrapped(gfx, Component.translatable("screen.natureworkshop.soundboard.nothing"),
                    DX0 + 83, top + 30, w - 8, AMBER_DIM);
        } else {
            // The clip hides rows that are only partly inside the view; y is advanced for every
            // row, drawn or not.
            scissor(gfx, DX0, top, DX1, bottom);
            int y = top - listScroll;
            for (Line line : lines) {
                int h = lineHeight(line);
                if (y + h >= top && y <= bottom) {
                    if (line.mob == null) {
                        text(gfx, font.plainSubstrByWidth(line.mod.toUpperCase(Locale.ROOT), w - 4),
                                x, y + 3, AMBER_DIM);
                    } else {
                        // Hover also requires the mouse inside the list view, so a row scrolled
                        // under the clip edge is not highlighted.
                        boolean hot = my >= top && my < bottom
                                && in(mx, my, x - 2, y, x + w, y + h);
                        boolean chosen = line.mob == this.chosen;
                        if (chosen) gfx.fill(x - 2, y, x + w, y + h, AMBER);
                        else if (hot) gfx.fill(x - 2, y, x + w, y + h, AMBER_FAINT);

                        if (!line.mob.egg().isEmpty()) {
                            gfx.pose().pushPose();
                            gfx.pose().translate(x, y + 1, 0);
                            // The spawn egg is drawn at 0.75 scale, 12 pixels, to fit a 14-pixel
                            // row.
                            gfx.pose().scale(0.75f, 0.75f, 1f);
                            gfx.raw().item(line.mob.egg(), 0, 0);
                            gfx.pose().popPose();
                        }
                        text(gfx, font.plainSubstrByWidth(line.mob.name(), w - 18), x + 15, y + 3,
                                chosen ? INK : AMBER);
                    }
                }
                y += h;
            }
            gfx.disableScissor();

            int max = maxListScroll();
            if (max > 0) {
                int track = bottom - top;
                // The thumb shrinks as the list grows, never below 10 pixels. With track 141 and
                // max 139 it is 141 * 141 / 280 = 71 pixels tall, and it travels 70 pixels in
                // proportion to listScroll.
                int bar = Math.max(10, track * track / (track + max));
                int barY = top + (track - bar) * listScroll / max;
                gfx.fill(DX1 - 3, top, DX1 - 2, bottom, AMBER_FAINT);
                gfx.fill(DX1 - 4, barY, DX1 - 1, barY + bar, AMBER_DIM);
            }
        }

        // Horizontal CRT scanlines over the whole window.
        for (int ly = DY0 + 1; ly < DY1; ly += 3) gfx.fill(DX0, ly, DX1, ly + 1, 0x0CFFC080);

        // Header rows are excluded, so the count is the number of mobs shown.
        long count = lines.stream().filter(l -> l.mob != null).count();
        String shownCount = Component.translatable("screen.natureworkshop.soundboard.count", count).getString();
        text(gfx, shownCount, DX1 - 5 - font.width(shownCount), DY1 - 11, AMBER_DIM);
    }

    private void drawSpeaker(Gfx gfx, int mx, int my, float now, float partialTick) {
        // Grille cloth behind the painted cone.
        gfx.fill(GX0 - 2, GY0 - 2, GX1 + 2, GY1 + 2, EDGE);
        tile(gfx, GRILLE, 8, GX0, GY0, GX1, GY1);
        gfx.fill(GX0, GY0, GX1, GY0 + 2, 0x60000000);
        gfx.fill(GX0, GY0, GX0 + 2, GY1, 0x60000000);

        boolean sounding = sounding();
        // A never-played board counts as long ago, which keeps pads unlit.
        float since = playedAt < 0 ? 99f : now - playedAt;

        // The cone thumps around its rest size while a sample plays, with a
        // slight wobble on top; otherwise it rests.
        float thump = sounding
                ? 0.035f * (float) Math.exp(-since / 4f) * (float) Math.cos(since * 2.4f) + 0.008f * (float) Math.sin(now * 3.1f)
                : 0f;
        int r = Math.round(CONE_R * (1f + thump));
        gfx.blit(CONE, CONE_X - r, CONE_Y - r, 2 * r, 2 * r, 0, 0, 128, 128, 128, 128);

        // Sound drifting outward from the cone while it carries a sample.
        if (sounding) {
            for (int k = 0; k < 3; k++) {
                // Three rings a third of a cycle apart loop about every 16.7 ticks; each grows
                // from 0.55 to 1.3 cone radii while fading to transparent. The colour is reset
                // afterwards so later blits are not tinted.
                float t = (now * 0.06f + k / 3f) % 1f;
                int rr = Math.round(CONE_R * (0.55f + t * 0.75f));
                gfx.setColor(1f, 0.72f, 0.30f, 0.55f * (1f - t));
                gfx.blit(RING, CONE_X - rr, CONE_Y - rr, 2 * rr, 2 * rr, 0, 0, 64, 64, 64, 64);
            }
            gfx.setColor(1f, 1f, 1f, 1f);
        }

        // Nothing chosen yet: explain how to use the board.
        if (chosen == null) {
            wrapped(gfx, Component.translatable("screen.natureworkshop.soundboard.how"),
                    CONE_X, 130, 150, CLOTH_SOFT);
            return;
        }

        if (preview != null) {
            try {
                // The preview is scaled with the same thump as the cone, so it bounces along with
                // the sample.
                LookProbe.drawMob(gfx, preview, CONE_X, CONE_Y + 2, 54f * (1f + thump),
                        spin + partialTick * 1.5f);
            } catch (RuntimeException ignored) {
                // Skip mobs that fail to render.
            }
        }

        String name = font.plainSubstrByWidth(chosen.name(), DX1 - DX0 - 10);
        // A black copy one pixel right and down acts as a drop shadow under the centred name.
        text(gfx, name, CONE_X - font.width(name) / 2 + 1, 115, 0xFF000000);
        centered(gfx, name, CONE_X, 114, CLOTH_TEXT);

        // ---- the pads ----
        if (sounds.isEmpty()) {
            wrapped(gfx, Component.translatable("screen.natureworkshop.soundboard.silent"),
                    CONE_X, 148, 150, CLOTH_SOFT);
            return;
        }

        for (int i = 0; i < sounds.size(); i++) {
            int[] b = pad(i);
            if (b == null) continue;
            Identifier id = sounds.get(i);
            boolean hot = in(mx, my, b[0], b[1], b[2], b[3]);
            // A pad stays lit while its sample plays and for 4 ticks after, so very short sounds
            // still flash.
            boolean lit = i == picked && (sounding || since < 4f);
            boolean chosen = i == picked;
            // The last hovered pad sets the tooltip to the full sound id, since labels are
            // shortened.
            if (hot) tooltip = Component.literal(id.toString());

            rounded(gfx, b[0], b[1], b[2], b[3], 2, PAD_EDGE);
            rounded(gfx, b[0] + 1, b[1] + 1, b[2] - 1, b[3] - 1, 2,
                    lit ? LIT : hot ? 0xFF3A3A42 : PAD);
            gfx.fill(b[0] + 2, b[1] + 1, b[2] - 2, b[1] + 2, lit ? LIT_TOP : PAD_TOP);
            // A picked pad that is not lit gets an underline instead.
            if (chosen && !lit) gfx.fill(b[0] + 2, b[3] - 3, b[2] - 2, b[3] - 2, 0xFFB0702A);

            String label = MobSounds.label(id, this.chosen.id());
            if (id.equals(kept)) gfx.fill(b[2] - 6, b[1] + 3, b[2] - 3, b[1] + 6, 0xFFFF4A3A);
            fitted(gfx, label, (b[0] + b[2]) / 2f, (b[1] + b[3]) / 2f + 0.5f, PAD_W - 7, lit ? INK : PAD_TEXT);
        }

        // Tiny page dots down the right edge for multi-page boards.
        int max = maxPadScroll();
        if (max > 0) {
            // One dot per scroll position, 6 pixels apart, with the current one lit.
            int pages = max + 1;
            for (int p = 0; p < pages; p++) {
                int dy = PADS_Y + p * 6;
                gfx.fill(PADS_X + PAD_COLS * (PAD_W + PAD_GAP) - 4, dy,
                        PADS_X + PAD_COLS * (PAD_W + PAD_GAP) - 2, dy + 3,
                        p == padScroll ? LIT : 0xFF55555E);
            }
        }
    }

    private void drawControls(Gfx gfx, int mx, int my) {
        // The pitch knob: turn it to transpose, right-click to straighten.
        disc(gfx, KNOB_X, KNOB_Y, KNOB_R + 1, BRASS_DARK);
        disc(gfx, KNOB_X, KNOB_Y, KNOB_R, 0xFF1C1C21);
        disc(gfx, KNOB_X - 1, KNOB_Y - 1, KNOB_R - 3, 0xFF2E2E35);
        // Knob position 0 to 1 sweeps from -135 to +135 degrees; pitch 1 is position 0.5, pointing
        // straight up.
        double angle = Math.toRadians(-135 + 270 * knobPos());
        // The pointer is drawn pixel by pixel from radius 2 out to KNOB_R - 1.
        for (int i = 2; i < KNOB_R; i++) {
            int px = KNOB_X + (int) Math.round(Math.sin(angle) * i);
            int py = KNOB_Y - (int) Math.round(Math.cos(angle) * i);
            gfx.fill(px, py, px + 1, py + 1, BRASS_LIGHT);
        }
        String label = Component.translatable("screen.natureworkshop.soundboard.pitch",
                String.format(Locale.ROOT, "%.2f", pitch)).getString();
        text(gfx, label, KNOB_X + KNOB_R + 6, KNOB_Y - 4, BRASS_LIGHT);
        if (in(mx, my, KNOB_X - KNOB_R, KNOB_Y - KNOB_R, KNOB_X + KNOB_R, KNOB_Y + KNOB_R)) {
            tooltip = Component.translatable("screen.natureworkshop.soundboard.pitch_hint");
        }

        // The Set and Done buttons.
        boolean canKeep = chosen != null && picked >= 0;
        int[] k = keepButton();
        boolean hotKeep = canKeep && in(mx, my, k[0], k[1], k[2], k[3]);
        rounded(gfx, k[0], k[1], k[2], k[3], 3, EDGE);
        rounded(gfx, k[0] + 1, k[1] + 1, k[2] - 1, k[3] - 1, 3,
                hotKeep ? 0xFF4A2A26 : 0xFF2C1A17);
        // The lamp is lit when the picked pad is already the stored sound.
        boolean keptNow = picked >= 0 && picked < sounds.size() && sounds.get(picked).equals(kept);
        disc(gfx, k[0] + 9, (k[1] + k[3]) / 2, 3, keptNow ? 0xFFFF4A3A : 0xFF5A1E18);
        text(gfx, Component.translatable("screen.natureworkshop.soundboard.set").getString(),
                k[0] + 17, k[1] + 5, canKeep ? 0xFFF0D8D0 : 0xFF7A6A66);

        int[] d = doneButton();
        boolean hotDone = in(mx, my, d[0], d[1], d[2], d[3]);
        rounded(gfx, d[0], d[1], d[2], d[3], 3, BRASS_DARK);
        rounded(gfx, d[0] + 1, d[1] + 1, d[2] - 1, d[3] - 1, 3, hotDone ? BRASS_LIGHT : BRASS);
        centered(gfx, Component.translatable("gui.done").getString(),
                (d[0] + d[2]) / 2, d[1] + 5, INK);
    }

    /**
     * Fills a circle one row at a time. For r = 3: dy = 0 gives half = floor(sqrt(9.5)) = 3, a
     * 7-pixel row; dy = ±3 gives half 0, a single pixel.
     */
    private static void disc(Gfx gfx, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            int half = (int) Math.floor(Math.sqrt(r * r - dy * dy + 0.5));
            gfx.fill(cx - half, cy + dy, cx + half + 1, cy + dy + 1, color);
        }
    }

    private double knobPos() {
        // Maps log2(pitch) from -1..1 onto 0..1: pitch 0.5 is 0, 1 is 0.5, 2 is 1.
        return (Math.log(pitch) / Math.log(2.0) + 1.0) / 2.0;
    }

    private void setKnob(double pos) {
        // Inverse of knobPos. Values near 1 snap to exactly 1, others round to hundredths. For
        // example, pos 0.75 gives 2^0.5 = 1.414, stored as 1.41, while pos 0.52 gives 1.028 and
        // snaps to 1.
        pos = Mth.clamp(pos, 0.0, 1.0);
        float p = (float) Math.pow(2.0, pos * 2.0 - 1.0);
        pitch = Math.abs(p - 1f) < 0.04f ? 1f : Math.round(p * 100f) / 100f;
    }

    /** Entrance: the cone swells out of a black screen, then both fade away. */
    @Override
    protected void drawOver(Gfx gfx, int mouseX, int mouseY, float partialTick) {
        // p is the progress from 0 to 1. The screen is fully black until 0.45 and fades out by
        // 0.75. The cone fades from 0.45 to 1 while growing from 0.45 of the smaller window side
        // to 7.95 times that, following p^2.2. The z translation keeps it above everything drawn
        // earlier.
        float p = (age + partialTick) / ENTRANCE;
        if (p >= 1f) return;
        gfx.pose().pushPose();
        gfx.pose().translate(0, 0, 300);
        float black = p < 0.45f ? 1f : 1f - (p - 0.45f) / 0.30f;
        if (black > 0f) gfx.fill(0, 0, width, height, (int) (Mth.clamp(black, 0f, 1f) * 255) << 24);
        float alpha = p < 0.45f ? 1f : 1f - (p - 0.45f) / 0.55f;
        if (alpha > 0f) {
            float grow = (float) Math.pow(p, 2.2);
            int size = Math.round(Math.min(width, height) * (0.45f + grow * 7.5f));
            gfx.setColor(1f, 1f, 1f, Mth.clamp(alpha, 0f, 1f));
            gfx.blit(CONE, width / 2 - size / 2, height / 2 - size / 2, size, size, 0, 0, 128, 128, 128, 128);
            gfx.setColor(1f, 1f, 1f, 1f);
        }
        gfx.pose().popPose();
    }

    // ---- hit handling ----

    @Override
    protected boolean clicked(double mx, double my, int button) {
        // Order matters: buttons, then the knob, then the list, then the pads. The whole list area
        // swallows clicks, including gaps and header rows.
        int[] k = keepButton();
        int[] d = doneButton();
        if (in(mx, my, k[0], k[1], k[2], k[3])) {
            keep();
            return true;
        }
        if (in(mx, my, d[0], d[1], d[2], d[3])) {
            onClose();
            return true;
        }
        if (in(mx, my, KNOB_X - KNOB_R - 2, KNOB_Y - KNOB_R - 2, KNOB_X + KNOB_R + 2, KNOB_Y + KNOB_R + 2)) {
            // Right-click resets the pitch; any other button starts a drag from the current knob
            // position.
            if (button == 1) {
                pitch = 1f;
            } else {
                turningKnob = true;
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
        // Right and up both turn the knob up; 120 pixels of travel covers the full range. knobDrag
        // keeps the unsnapped position, so small moves can leave the snap zone around 1 instead of
        // being pulled back each time. For example, 6 pixels right from 0.5 gives 0.55, a pitch of
        // 1.07.
        if (!turningKnob) return false;
        knobDrag = Mth.clamp(knobDrag + (dx - dy) / 120.0, 0.0, 1.0);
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
    public boolean mouseScrolled(double screenX, double screenY, double dx, double dy) {
        // Converts window coordinates to panel coordinates before hit testing.
        return scrolled(bx(screenX), by(screenY), dy);
    }

    private boolean scrolled(double mx, double my, double dy) {
        // The knob zone reaches 68 pixels right to include its label. Each notch moves 1/24 of the
        // range, a factor of 2^(1/12) in pitch, one semitone.
        if (in(mx, my, KNOB_X - KNOB_R - 2, KNOB_Y - KNOB_R - 2, KNOB_X + 68, KNOB_Y + KNOB_R + 2)) {
            setKnob(knobPos() + (dy > 0 ? 1 : -1) / 24.0);
        } else if (mx < GX0 - 3) {
            listScroll = Mth.clamp(listScroll - (int) (dy * 20), 0, maxListScroll());
        } else {
            padScroll = Mth.clamp(padScroll - (int) Math.signum(dy), 0, maxPadScroll());
        }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        char c = (char) event.codepoint();
        // Space already played the next pad in keyPressed; keep it out of the search.
        if (c == ' ' && chosen != null && !sounds.isEmpty()) return true;
        // Control characters below 32 are ignored. Each accepted character jumps back to the top
        // of the list.
        if (c >= 32 && search.length() < 40) {
            search = search + c;
            listScroll = 0;
            filter();
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        int modifiers = event.modifiers();
        // Backspace edits the search; with Ctrl, Alt or Super held it clears it.
        if (key == GLFW.GLFW_KEY_BACKSPACE && !search.isEmpty()) {
            // With Ctrl, Alt or Super held the whole search is cleared; otherwise one character is
            // dropped.
            search = (modifiers & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_ALT | GLFW.GLFW_MOD_SUPER)) != 0
                    ? "" : search.substring(0, search.length() - 1);
            filter();
            return true;
        }
        // Arrows step through the catalog; enter or space plays the next
        // pad's sound through the cone, stepping along the pads as it goes.
        if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_UP) {
            moveChoice(key == GLFW.GLFW_KEY_DOWN ? 1 : -1);
            return true;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE) {
            if (chosen != null && !sounds.isEmpty()) {
                // Cycles through the pads, wrapping from the last to the first, and starts at the
                // first when none is picked.
                play(picked < 0 ? 0 : (picked + 1) % sounds.size());
                // Scrolls so the picked pad's row is the last visible one. For example, picked 10
                // is row 3, giving padScroll 3 - 3 + 1 = 1; the first three rows clamp to 0.
                padScroll = Mth.clamp(picked / PAD_COLS - PAD_ROWS + 1, 0, maxPadScroll());
                return true;
            }
        }
        return super.keyPressed(event);
    }

    private void moveChoice(int by) {
        // Only mob rows count, so the arrows skip headers. Moving stops at either end, and a
        // choice missing from the filtered list jumps to the first mob.
        List<MobCatalog.Mob> shown = new ArrayList<>();
        for (Line line : lines) if (line.mob != null) shown.add(line.mob);
        if (shown.isEmpty()) return;
        int at = shown.indexOf(chosen);
        choose(shown.get(Mth.clamp(at < 0 ? 0 : at + by, 0, shown.size() - 1)));
        scrollToChosen();
    }

    private void scrollToChosen() {
        // Sums the row heights above the chosen row, then scrolls the least amount needed to show
        // its full 14 pixels.
        int y = 0;
        for (Line line : lines) {
            if (line.mob == chosen) break;
            y += lineHeight(line);
        }
        int view = listBottom() - listTop();
        if (y < listScroll) listScroll = y;
        else if (y + MOB_ROW > listScroll + view) listScroll = y + MOB_ROW - view;
        listScroll = Mth.clamp(listScroll, 0, maxListScroll());
    }

    @Override
    public void tick() {
        super.tick();
        // Matches the 1.5 * partialTick step in drawSpeaker, so the rotation is smooth between
        // ticks.
        spin += 1.5f;
        // Aquatic previews are submerged again every tick as well as when chosen.
        if (preview != null && LookProbe.aquatic(preview)) LookProbe.submerge(preview);
    }

    @Override
    public void removed() {
        // Stops the current sample so it does not keep playing after the screen closes.
        if (playing != null) Minecraft.getInstance().getSoundManager().stop(playing);
        super.removed();
    }
}
