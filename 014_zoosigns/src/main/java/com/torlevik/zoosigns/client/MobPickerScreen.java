/*
 * Lets the player pick a mob kind and a look for it, then passes the look's tag to the chosenLook
 * callback and returns to the parent screen. The constructor builds the unfiltered list from
 * MobCatalog and, if the opening tag's id is catalogued, selects that mob. choose() is the single
 * place that sets chosen, look, customLook and preview together. For a kind other than the
 * starting one it sends a WantSample request, and sampled() later swaps in the server's look
 * unless the look has become custom or another mob was chosen. Typing and backspace rebuild lines
 * from the search text, while clicks, arrow keys and Enter drive choose() and the use action;
 * draw() offsets the drawer and card by an eased entrance.
 */
package com.torlevik.zoosigns.client;

import com.torlevik.terrariums.client.screen.FittedScreen;
import com.torlevik.terrariums.client.screen.Gfx;
import com.mojang.blaze3d.platform.InputConstants;
import com.torlevik.terrariums.block.entity.LegacyTags;
import com.torlevik.zoosigns.ZooPackets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The mob picker: a searchable drawer of mobs on the left, and an index card on
 * the right with a turning preview of the chosen mob and its look.
 */
public class MobPickerScreen extends FittedScreen {
    /**
     * ARGB colours; most are opaque (alpha FF), BLUE_RULE has alpha 0x4A so the card's blue lines
     * are translucent.
     */
    private static final int WOOD          = 0xFFA9773F;
    private static final int WOOD_DARK     = 0xFF6B4622;
    private static final int WOOD_EDGE     = 0xFF3E2810;
    private static final int WELL          = 0xFF4A3018;
    private static final int BRASS         = 0xFFD4AF37;
    private static final int BRASS_DARK    = 0xFF7A5A18;
    private static final int CARD          = 0xFFF8F1DD;
    private static final int CARD_EDGE     = 0xFFCFC2A0;
    private static final int CARD_LIT      = 0xFFFFFCF2;
    private static final int INK           = 0xFF22335A;
    private static final int PENCIL        = 0xFF6E6A66;
    private static final int RED_RULE      = 0xFFC84040;
    private static final int BLUE_RULE     = 0x4A5F8FC8;
    private static final int STAMP_RED     = 0xFFB0302A;
    private static final int STAMP_BLUE    = 0xFF2E4F8C;
    /**
     * One tab colour per mod header, reused in a cycle once there are more than six headers.
     */
    private static final int[] TABS = { 0xFFE8B4B4, 0xFFB4D2E8, 0xFFC8E6B4, 0xFFF0DCA0, 0xFFD8C4EC, 0xFFF4C8A8 };

    // The drawer on the left.
    private static final int DX0 = 10, DY0 = 10, DX1 = 190, DY1 = 214;
    // The list inside the drawer, and the index card to its right.
    private static final int LIST_X0 = 18, LIST_X1 = 182, LIST_Y0 = 38, LIST_Y1 = 206, ROW = 14;
    /**
     * Screen layout in the 360×224 space passed to super: drawer at x 10–190, list well at y
     * 38–206 (168 px tall, 12 rows of 14), card at x 200–350.
     */
    private static final int KX0 = 200, KY0 = 12, KX1 = 350, KY1 = 212;

    /**
     * Entrance length in units of the screen's age; arrived() divides age plus partial tick by
     * this.
     */
    private static final float ENTRANCE = 8f;

    /**
     * Screen restored by onClose(), whether the player confirms or backs out.
     */
    private final Screen parent;
    /**
     * Receives the final look tag on the use stamp, Enter or debugUse().
     */
    private final Consumer<CompoundTag> chosenLook;
    /**
     * A copy taken at construction; choose() compares its id against the picked kind.
     */
    private final CompoundTag start;

    /**
     * Filter text, capped at 40 characters by charTyped().
     */
    private String search = "";
    /**
     * Mob rows plus header rows; a header is a line whose mob() is null.
     */
    private List<MobCatalog.Line> lines = new ArrayList<>();
    /**
     * Pixel offset of the list, kept within 0..maxScroll().
     */
    private int listScroll;

    /**
     * Null until a mob is picked; the card then shows only the title and how-to text.
     */
    private MobCatalog.Mob chosen;
    private CompoundTag look = new CompoundTag();
    /**
     * True when the look came from the start tag or the trait picker; it makes sampled() ignore
     * late server answers.
     */
    private boolean customLook;
    /**
     * May be null when made() fails; the card then shows an empty peephole.
     */
    private LivingEntity preview;
    /**
     * Turn angle handed to LookProbe.drawMob; tick() adds 1.5 to it.
     */
    private float spin = 200f;

    public MobPickerScreen(Screen parent, CompoundTag current, Consumer<CompoundTag> chosenLook) {
        super(Component.translatable("screen.zoosigns.mob_picker"), 360, 224, "mob_picker");
        this.parent = parent;
        this.chosenLook = chosenLook;
        // Keep the look we opened with, so re-picking its kind restores it.
        this.start = current.copy();
        this.lines = MobCatalog.lines("");
        // Without an id, or with an uncatalogued one, nothing is chosen.
        var m = MobCatalog.find(Identifier.tryParse(current.getStringOr("id", "")));
        if (m != null) { choose(m); scrollToChosen(); }
    }

    /** Choose a mob. Re-picking the starting kind restores the starting look;
     *  any other kind starts plain and asks the server for a sample look. */
    private void choose(MobCatalog.Mob m) {
        // Identity check, so re-clicking the chosen row neither resets a customised look nor sends
        // another sample request.
        if (m == this.chosen) return; // already chosen: keep its look as it stands
        this.chosen = m;
        // size() > 1 means the start tag holds more than an id; a start tag with only an id is
        // treated like any other kind and gets a server sample.
        if (m.id().toString().equals(this.start.getStringOr("id", "")) && this.start.size() > 1) {
            this.look = this.start.copy();
            this.customLook = true;
        } else {
            this.look = new CompoundTag();
            this.look.putString("id", m.id().toString());
            this.customLook = false;
            // The answer arrives through sampled().
            ClientPacketDistributor.sendToServer(new ZooPackets.WantSample(m.id().toString()));
        }
        // The plain id-only look gives an immediate preview; sampled() may replace it.
        this.preview = made(this.look);
    }

    /** The server's sample arrived. Ignored if another mob was chosen in the
     *  meantime, or if the look has already been customised. */
    void sampled(String type, CompoundTag sample) {
        // A reply for a kind no longer chosen, or one arriving after a custom look was set, is
        // dropped.
        if (this.chosen == null || this.customLook
                || !this.chosen.id().toString().equals(type)) return;
        // Copied so later edits to look cannot touch the sample.
        this.look = sample.copy();
        this.preview = made(this.look);
    }

    /** Build the preview entity for a look, or null if it can't be made. */
    @Nullable
    private static LivingEntity made(CompoundTag look) {
        var mc = Minecraft.getInstance();
        // Without a loaded level no entity can be built.
        if (mc.level == null) return null;
        try {
            var e = EntityType
                    // Legacy aliases: an old kind pick stays a loadable type id.
                    .create(LegacyTags.input(look, mc.level.registryAccess()),
                            mc.level, EntitySpawnReason.LOAD)
                    .map(LookProbe::displayCopy).orElse(null);
            // Anything that is not a LivingEntity yields no preview.
            if (e instanceof LivingEntity le) {
                // Zeroed so the preview is never drawn mid-hurt or mid-death.
                le.hurtTime = 0;
                le.deathTime = 0;
                // tick() repeats this each tick to keep an aquatic preview submerged.
                if (LookProbe.aquatic(le)) LookProbe.submerge(le);
                return le;
            }
        } catch (Throwable ignored) {
            // A mob that fails to build must not break the screen; no preview then.
        }
        return null;
    }

    /** The trait picker's result becomes a custom look. */
    private void traitsChosen(CompoundTag picked) {
        // Copied so later edits to look leave the picker's tag alone.
        this.look = picked.copy();
        this.customLook = true;
        this.preview = made(this.look);
    }

    // ---- scrolling list ----

    private int maxScroll() { return Math.max(0, lines.size() * ROW - (LIST_Y1 - LIST_Y0)); }

    /**
     * Scrolls the least amount that shows the whole chosen row. Example: row 15 has y 210; with
     * listScroll 0, 210+14 > 168, so listScroll becomes 56.
     */
    private void scrollToChosen() {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).mob() == chosen) {
                int y = i * ROW;
                if (y < listScroll) listScroll = y;
                else if (y + ROW > listScroll + (LIST_Y1 - LIST_Y0)) listScroll = y + ROW - (LIST_Y1 - LIST_Y0);
            }
        }
        // Clamped because the scroll can exceed the range after a shorter list.
        listScroll = Mth.clamp(listScroll, 0, maxScroll());
    }

    // ---- the card's parts ----

    private int[] traitsStamp() { return new int[] {KX0 + 14, 158, KX1 - 14, 174}; }
    /**
     * Rectangles are {x0, y0, x1, y1}, shared by drawing and clicked(), so both change together.
     */
    private int[] useStamp() { return new int[] {KX0 + 14, 179, KX1 - 14, 197}; }
    /**
     * Drawn on the card near its foot (x 210–270, y 196–207) and hit-tested at these coordinates.
     */
    private int[] backLink() { return new int[] {DX0 + 200, DY0 + 186, DX0 + 260, DY0 + 197}; }

    /**
     * Cubic ease-out from 0 to 1. Example: age+pt = 4 gives p = 0.5 and a result of 1 − 0.125 =
     * 0.875.
     */
    private float arrived(float pt) {
        float p = Mth.clamp((age + pt) / ENTRANCE, 0f, 1f);
        return 1f - (1f - p) * (1f - p) * (1f - p); // ease out
    }

    @Override
    protected void draw(Gfx gfx, int mx, int my, float pt) {
        float e = arrived(pt);
        // Entrance: the drawer rises into place and the card slides in from the
        // right. Hover is ignored until both have settled.
        gfx.pose().pushPose();
        // The drawer starts 30 px low and rises as e goes to 1.
        gfx.pose().translate(0, (1f - e) * 30f, 0);
        // A pointer x of −999 falls outside every hit box, so no hover shows during the entrance.
        drawDrawer(gfx, e < 1f ? -999 : mx, my);
        gfx.pose().popPose();

        gfx.pose().pushPose();
        // The card starts 170 px to the right.
        gfx.pose().translate((1f - e) * 170f, 0, 0);
        drawCard(gfx, e < 1f ? -999 : mx, my, pt);
        gfx.pose().popPose();
    }

    /** The drawer: a search field over the list of mobs, grouped under mod tabs. */
    private void drawDrawer(Gfx gfx, int mx, int my) {
        // Shadow, frame and wood grain.
        gfx.fill(DX0 + 3, DY0 + 4, DX1 + 3, DY1 + 4, 0x60000000);
        gfx.fill(DX0, DY0, DX1, DY1, WOOD_EDGE);
        gfx.fill(DX0 + 1, DY0 + 1, DX1 - 1, DY1 - 1, WOOD);
        // A grain line every 7 px down the drawer.
        for (int g = DY0 + 4; g < DY1 - 2; g += 7) {
            gfx.fill(DX0 + 2, g, DX1 - 2, g + 1, 0x406B4622);
        }

        // Search field in a brass inlay.
        int lx0 = LIST_X0 + 4, lx1 = LIST_X1 - 4, ly0 = DY0 + 6, ly1 = DY0 + 22;
        gfx.fill(lx0 - 2, ly0 - 2, lx1 + 2, ly1 + 2, BRASS_DARK);
        gfx.fill(lx0 - 1, ly0 - 1, lx1 + 1, ly1 + 1, BRASS);
        gfx.fill(lx0, ly0, lx1, ly1, CARD);
        // Leading characters are dropped until the text fits, so the end of the search and the
        // caret stay in view.
        String shown = search;
        while (font.width(shown) > lx1 - lx0 - 10) shown = shown.substring(1);
        if (search.isEmpty()) {
            text(gfx, font.plainSubstrByWidth(Component.translatable("screen.zoosigns.soundboard.search").getString(), lx1 - lx0 - 12), lx0 + 7, ly0 + 4, 0xFFA8A090);
        } else {
            text(gfx, shown, lx0 + 4, ly0 + 4, INK);
        }
        // Caret blink: six age units on, six off.
        if ((age / 6) % 2 == 0) {
            int cx = lx0 + 4 + font.width(shown);
            gfx.fill(cx, ly0 + 3, cx + 2, ly0 + 13, INK);
        }

        // The card list inside its well.
        gfx.fill(LIST_X0 - 2, LIST_Y0 - 2, LIST_X1 + 2, LIST_Y1 + 2, WOOD_EDGE);
        gfx.fill(LIST_X0, LIST_Y0, LIST_X1, LIST_Y1, WELL);
        // Clips rows that are scrolled partly out of the well.
        scissor(gfx, LIST_X0, LIST_Y0, LIST_X1, LIST_Y1);
        // Starts at −1 so the first header takes TABS[0].
        int tab = -1;
        for (int i = 0; i < lines.size(); i++) {
            var l = lines.get(i);
            // Counted before the visibility skip, so a header's colour depends only on its order,
            // not on the scroll.
            if (l.mob() == null) tab++;
            int y = LIST_Y0 + i * ROW - listScroll;
            // Rows wholly above or below the well are skipped.
            if (y + ROW < LIST_Y0 || y > LIST_Y1) continue;
            if (l.mob() == null) {
                // A mod sub-header: the section tab.
                int c = TABS[Math.floorMod(tab, TABS.length)];
                // Label width plus 10, capped to fit inside the well.
                int tw = Math.min(LIST_X1 - LIST_X0 - 12, font.width(l.mod()) + 10);
                gfx.fill(LIST_X0 + 2, y + 1, LIST_X0 + 2 + tw, y + ROW, c);
                gfx.fill(LIST_X0 + 2, y + 1, LIST_X0 + 2 + tw, y + 2, 0x40FFFFFF);
                gfx.fill(LIST_X0 + 2, y + ROW - 1, LIST_X1 - 2, y + ROW, SignLook.mix(c, 0xFF000000, 0.3f));
                text(gfx, font.plainSubstrByWidth(l.mod(), tw - 8), LIST_X0 + 6, y + 4, INK);
            } else {
                boolean chosenLine = l.mob() == chosen;
                // Hover also needs the pointer inside the well, so a clipped row edge outside it
                // does not light.
                boolean hot = my >= LIST_Y0 && my < LIST_Y1 && in(mx, my, LIST_X0, y, LIST_X1, y + ROW);
                // The chosen row rises 2 px and a hovered row 1 px.
                int lift = chosenLine ? -2 : hot ? -1 : 0;
                if (chosenLine) gfx.fill(LIST_X0 + 4, y + ROW - 1, LIST_X1 - 2, y + ROW + 1, 0x60000000);
                gfx.fill(LIST_X0 + 2, y + lift + 1, LIST_X1 - 2, y + ROW, chosenLine ? CARD_LIT : CARD);
                gfx.fill(LIST_X0 + 2, y + lift + 1, LIST_X1 - 2, y + lift + 2, CARD_EDGE);
                gfx.fill(LIST_X0 + 2, y + ROW - 1, LIST_X1 - 2, y + ROW, CARD_EDGE);
                // Rows whose egg stack is empty draw no icon but keep the text offset.
                if (!l.mob().egg().isEmpty()) {
                    gfx.pose().pushPose();
                    gfx.pose().translate(LIST_X0 + 4, y + lift + 2, 0);
                    gfx.pose().scale(0.7f, 0.7f, 1f);
                    gfx.raw().item(l.mob().egg(), 0, 0);
                    gfx.pose().popPose();
                }
                text(gfx, font.plainSubstrByWidth(l.mob().name(), LIST_X1 - LIST_X0 - 26), LIST_X0 + 18, y + lift + 4, chosenLine ? STAMP_RED : INK);
            }
        }
        gfx.disableScissor();
        // Shown when the filter matches nothing.
        if (lines.isEmpty()) wrapped(gfx, Component.translatable("screen.zoosigns.soundboard.nothing"),
                (LIST_X0 + LIST_X1) / 2, LIST_Y0 + 30, LIST_X1 - LIST_X0 - 12, CARD);
        // maxScroll() is content height minus 168. Example: 20 lines give 280 − 168 = 112.
        int max = maxScroll();
        if (max > 0) {
            // The thumb is proportional, at least 10 px. With track 168 and max 112: 168²/280 =
            // 100 px, so barY runs from 38 to 106.
            int track = LIST_Y1 - LIST_Y0, bar = Math.max(10, track * track / (track + max));
            int barY = LIST_Y0 + (track - bar) * listScroll / max;
            gfx.fill(LIST_X1 - 1, barY, LIST_X1 + 1, barY + bar, BRASS);
        }
    }

    /** The index card: name, previewing creature, the traits line, two stamps —
     *  all on ONE page. */
    private void drawCard(Gfx gfx, int mx, int my, float pt) {
        // Shadow, edge and ruled paper.
        gfx.fill(KX0 + 3, KY0 + 3, KX1 + 3, KY1 + 3, 0x50000000);
        gfx.fill(KX0, KY0, KX1, KY1, CARD_EDGE);
        gfx.fill(KX0 + 1, KY0 + 1, KX1 - 1, KY1 - 1, CARD);
        // Red rule at y 36, then blue rules every 11 px from y 48.
        gfx.fill(KX0 + 2, DY0 + 26, KX1 - 2, DY0 + 27, RED_RULE);
        for (int g = DY0 + 38; g < KY1 - 6; g += 11) {
            gfx.fill(KX0 + 2, g, KX1 - 2, g + 1, BLUE_RULE);
        }
        // A punched hole at the foot of the card.
        int hx = (KX0 + KX1) / 2;
        gfx.fill(hx - 4, KY1 - 9, hx + 4, KY1 - 3, CARD_EDGE);
        gfx.fill(hx - 3, KY1 - 8, hx + 3, KY1 - 4, WELL);

        // With nothing chosen the card holds only the title and the how-to text.
        if (chosen == null) {
            centered(gfx, title.getString(), (KX0 + KX1) / 2, KY0 + 9, INK);
            wrapped(gfx, Component.translatable("screen.zoosigns.mob_picker.how"),
                    (KX0 + KX1) / 2, KY0 + 50, KX1 - KX0 - 20, PENCIL);
        } else {
            centered(gfx, font.plainSubstrByWidth(chosen.name(), KX1 - KX0 - 10), (KX0 + KX1) / 2, KY0 + 7, INK);
            centered(gfx, font.plainSubstrByWidth(chosen.mod(), KX1 - KX0 - 10), (KX0 + KX1) / 2, KY0 + 15, PENCIL);

            // The PREVIEW — the whole point. A framed peephole with the mob
            // turning slowly; scissored so a big mob can't scribble the card.
            int px0 = KX0 + 14, px1 = KX1 - 14, py0 = KY0 + 30, py1 = py0 + 90;
            gfx.fill(px0, py0, px1, py1, 0xFFE9E4D6);
            gfx.fill(px0 + 2, py0 + 2, px1 - 2, py1 - 2, 0xFFD9E6EC);
            if (preview != null) {
                // Clipped inside the 2 px frame border.
                scissor(gfx, px0 + 2, py0 + 2, px1 - 2, py1 - 2);
                try {
                    // Adding pt·1.5 matches tick()'s step, so the turn is smooth between ticks.
                    LookProbe.drawMob(gfx, preview, (px0 + px1) / 2f, (py0 + py1) / 2f, (py1 - py0) * 0.62f, spin + pt * 1.5f);
                } catch (RuntimeException ignored) {
                    // A broken mob renderer must not break the screen.
                }
                gfx.disableScissor();
            }
            // Pinned corners (a framed print) — drawn as little triangles.
            for (int i = 0; i < 6; i++) {
                gfx.fill(px0, py0 + i, px0 + 6 - i, py0 + i + 1, 0xFF2A2A2A);
                gfx.fill(px1 - 6 + i, py0 + i, px1, py0 + i + 1, 0xFF2A2A2A);
                gfx.fill(px0, py1 - 1 - i, px0 + 6 - i, py1 - i, 0xFF2A2A2A);
                gfx.fill(px1 - 6 + i, py1 - 1 - i, px1, py1 - i, 0xFF2A2A2A);
            }

            // Whether the look is the default one or customised.
            String look = customLook ? "screen.zoosigns.mob_picker.custom" : "screen.zoosigns.mob_picker.default";
            centered(gfx, font.plainSubstrByWidth(Component.translatable(look).getString(), KX1 - KX0 - 10),
                    (KX0 + KX1) / 2, 140, PENCIL);

            // The same availability check guards the click in clicked(), so the stamp is never
            // clickable while hidden.
            if (TraitPicker.available()) {
                stamp(gfx, traitsStamp(), Component.translatable("screen.zoosigns.mob_picker.traits").getString(), STAMP_BLUE, mx, my);
            }
            stamp(gfx, useStamp(), Component.translatable("screen.zoosigns.mob_picker.use").getString(), STAMP_RED, mx, my);
        }
        // Drawn whether or not a mob is chosen.
        int[] back = backLink();
        boolean hot = in(mx, my, back[0], back[1], back[2], back[3]);
        text(gfx, "\u2190 " + Component.translatable("gui.back").getString(), back[0], back[1] + 2, hot ? STAMP_RED : PENCIL);
    }

    private void stamp(Gfx gfx, int[] b, String label, int ink, int mx, int my) {
        boolean hot = in(mx, my, b[0], b[1], b[2], b[3]);
        // A double rule stamp that fills with slightly darkened ink on hover.
        int c = hot ? SignLook.mix(ink, 0xFF000000, 0.25f) : ink;
        gfx.fill(b[0], b[1], b[2], b[1] + 1, c);
        gfx.fill(b[0], b[3] - 1, b[2], b[3], c);
        gfx.fill(b[0], b[1], b[0] + 1, b[3], c);
        gfx.fill(b[2] - 1, b[1], b[2], b[3], c);
        // The AND caps alpha at 0x80, so with opaque ink the inner rules are half transparent; the
        // hover wash uses alpha 0x18.
        gfx.fill(b[0] + 2, b[1] + 2, b[2] - 2, b[1] + 3, c & 0x80FFFFFF);
        gfx.fill(b[0] + 2, b[3] - 3, b[2] - 2, b[3] - 2, c & 0x80FFFFFF);
        if (hot) gfx.fill(b[0] + 1, b[1] + 1, b[2] - 1, b[3] - 1, c & 0x18FFFFFF);
        // Uppercased with the root locale, so the result does not depend on the player's locale.
        centered(gfx, label.toUpperCase(Locale.ROOT), (b[0] + b[2]) / 2, (b[1] + b[3]) / 2 - 4, c);
    }

    @Override
    protected boolean clicked(double mx, double my, int button) {
        // Checked first, so the back link works even with no mob chosen.
        int[] back = backLink();
        if (in(mx, my, back[0], back[1], back[2], back[3])) { onClose(); return true; }
        if (chosen != null) {
            var t = traitsStamp();
            if (TraitPicker.available() && in(mx, my, t[0], t[1], t[2], t[3])) {
                TraitPicker.pick(chosen.type(), look, this, this::traitsChosen);
                return true;
            }
            var u = useStamp();
            if (in(mx, my, u[0], u[1], u[2], u[3])) {
                chosenLook.accept(look);
                onClose();
                return true;
            }
        }
        if (in(mx, my, LIST_X0, LIST_Y0, LIST_X1, LIST_Y1)) {
            // Row index from pointer y plus scroll. Example: my 80 with listScroll 28 gives (42 +
            // 28) / 14 = row 5.
            int i = (int) Math.floor((my - LIST_Y0 + listScroll) / (double) ROW);
            // Header rows and the empty space below the list pick nothing, but the click is still
            // consumed.
            if (i >= 0 && i < lines.size() && lines.get(i).mob() != null) choose(lines.get(i).mob());
            return true;
        }
        return false;
    }

    public boolean mouseScrolled(double mx, double my, double hAmount, double amount) {
        // Each wheel step moves 20 px, clamped to the list's range.
        listScroll = Mth.clamp(listScroll - (int) (amount * 20), 0, maxScroll());
        return true;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // Control characters, which sort below space, are not added.
        if (c >= ' ' && search.length() < 40) {
            this.search = search + c;
            this.lines = MobCatalog.lines(search);
            // The filtered list is new, so the old offset is dropped.
            this.listScroll = 0;
            return true; // filtering snaps to the top, like any index
        }
        return false;
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (key == InputConstants.KEY_BACKSPACE && !search.isEmpty()) {
            // If any of GLFW's Ctrl, Alt or Super bits (2, 4, 8) is set, the whole search is
            // cleared; otherwise one character is removed.
            this.search = (modifiers & 0xE) != 0 ? "" : search.substring(0, search.length() - 1);
            this.lines = MobCatalog.lines(search);
            // A looser filter makes the list longer, so the offset is only clamped, not reset.
            this.listScroll = Mth.clamp(listScroll, 0, maxScroll());
            return true;
        }
        // Arrow keys walk the listed mobs (mod headers skipped).
        if (key == InputConstants.KEY_DOWN || key == InputConstants.KEY_UP) {
            List<MobCatalog.Mob> shown = new ArrayList<>();
            for (var line : lines) if (line.mob() != null) shown.add(line.mob());
            if (!shown.isEmpty()) {
                int at = shown.indexOf(chosen);
                // A chosen mob that is filtered out, or none at all, starts at the first row;
                // otherwise the step stops at either end without wrapping.
                int next = Mth.clamp(at < 0 ? 0 : at + (key == InputConstants.KEY_DOWN ? 1 : -1), 0, shown.size() - 1);
                choose(shown.get(next));
                scrollToChosen();
            }
            // Arrows are consumed even when the list is empty.
            return true;
        }
        // Same effect as the use stamp.
        if ((key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER) && chosen != null) {
            chosenLook.accept(look);
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public void onClose() {
        // Goes back to the parent instead of closing all screens.
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    protected int gripLight() { return BRASS; }

    @Override
    protected int gripDark() { return WOOD_EDGE; }

    @Override
    public void tick() {
        super.tick();
        // A step of 1.5 per tick; draw adds the partial-tick share.
        spin += 1.5f;
        if (preview != null && LookProbe.aquatic(preview)) LookProbe.submerge(preview);
    }

    // ---- debug hooks ----
    public void debugChoose(String id) {
        // Same path as the constructor: select if catalogued, then scroll into view.
        var m = MobCatalog.find(Identifier.tryParse(id));
        if (m != null) { choose(m); scrollToChosen(); }
    }

    /**
     * Same guard and call as the traits stamp in clicked().
     */
    public void debugTraits() {
        if (chosen != null && TraitPicker.available()) {
            TraitPicker.pick(chosen.type(), look, this, this::traitsChosen);
        }
    }

    /**
     * Does nothing without a chosen mob, like Enter.
     */
    public void debugUse() {
        if (chosen == null) return;
        chosenLook.accept(look);
        onClose();
    }
}
