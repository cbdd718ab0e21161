package com.torlevik.zoosigns.client;

import com.torlevik.zoosigns.ZooPackets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Chooses which animal a card shows: a searchable drawer of mobs on the left, and a card on the right
 * with a turning preview of the chosen one and stamps to edit its traits or use it.
 */
public class MobPickerScreen extends FittedScreen {

    /* ── palette ── */
    private static final int WOOD       = 0xFFA9773F;
    private static final int WOOD_DARK  = 0xFF6B4622;
    private static final int WOOD_EDGE  = 0xFF3E2810;
    private static final int WELL       = 0xFF4A3018;        // the dark well the list sits in
    private static final int BRASS      = 0xFFD4AF37;
    private static final int BRASS_DARK = 0xFF7A5A18;
    private static final int CARD       = 0xFFF8F1DD;
    private static final int CARD_EDGE  = 0xFFCFC2A0;
    private static final int CARD_LIT   = 0xFFFFFCF2;
    private static final int INK        = 0xFF22335A;
    private static final int PENCIL     = 0xFF6E6A66;
    private static final int RED_RULE   = 0xFFC84040;
    private static final int BLUE_RULE  = 0x4A5F8FC8;
    private static final int STAMP_RED  = 0xFFB0302A;        // the USE stamp
    private static final int STAMP_BLUE = 0xFF2E4F8C;        // the TRAITS stamp

    /** Folder-tab colours for the mod headers in the list. */
    private static final int[] TABS = {
            0xFFE8B4B4, 0xFFB4D2E8, 0xFFC8E6B4, 0xFFF0DCA0,
            0xFFD8C4EC, 0xFFF4C8A8
    };

    /* ── the drawer and its list ── */
    private static final int DX0 = 10, DY0 = 10, DX1 = 190, DY1 = 214;
    private static final int LIST_X0 = DX0 + 8, LIST_X1 = DX1 - 8;
    private static final int LIST_Y0 = DY0 + 28, LIST_Y1 = DY1 - 8;
    private static final int ROW = 14;

    /* ── the card laid beside it ── */
    private static final int KX0 = DX1 + 10, KY0 = 12, KX1 = KX0 + 150, KY1 = DY1 - 2;

    /** Ticks the entrance slide takes. */
    private static final float ENTRANCE = 8f;

    /** The screen to return to. */
    private final class_437 parent;
    private final Consumer<class_2487> chosenLook;
    /** The look this screen was opened with — lets editing reopen a custom card untouched. */
    private final class_2487 start;

    /** The current search text. */
    private String search = "";
    /** The catalogue lines matching {@link #search}, mod headers and all. */
    private List<MobCatalog.Line> lines = new ArrayList<>();
    /** Pixel scroll through the list. */
    private int listScroll;

    /** The animal the card is about right now, or {@code null} before one is chosen. */
    @Nullable private MobCatalog.Mob chosen;
    /** The card's look — the thing actually handed back. Defaults to the plain animal. */
    private class_2487 look = new class_2487();
    /** Whether {@link #look} is a custom one, so the card can say which. */
    private boolean customLook;
    /** An entity built from {@link #look}, drawn turning on the card. {@code null} if none could be made. */
    @Nullable private class_1309 preview;
    /**
     * Grows by 1.5 each tick. The drawing adds partialTick * 1.5 on top, so the turn stays smooth
     * between ticks.
     */
    private float spin = 200f;

    /**
     * Receives the finished look, on USE, on Enter or through debugUse, just before the screen
     * returns to its parent.
     */
    public MobPickerScreen(final class_437 parent, final class_2487 current,
            final Consumer<class_2487> chosenLook) {
        super(class_2561.method_43471("screen.zoosigns.mob_picker"), 360, 224, "mob_picker");
        this.parent = parent;
        this.chosenLook = chosenLook;
        this.start = current.method_10553();
        // The search starts empty, so the list opens unfiltered.
        this.lines = MobCatalog.lines("");

        // The look's "id" picks the starting animal. If it names no catalogue mob, nothing is
        // chosen and the card shows the how-to text.
        final class_2960 id = class_2960.method_12829(current.method_10558("id"));
        final MobCatalog.Mob mob = MobCatalog.find(id);
        if (mob != null) {
            choose(mob);
            // This brings the chosen row into view on opening, not just marks it.
            scrollToChosen();
        }
    }

    /* ── choosing ── */

    private void choose(final MobCatalog.Mob mob) {
        // Picking the animal already on the card changes nothing. Its custom look survives, and no
        // second WantSample goes out.
        if (mob == this.chosen) {
            return; // already on the card: keep its look as it stands
        }
        this.chosen = mob;
        // The look carried in here is a custom one for this animal: start from that, so reopening
        // the page does not throw its edits away.
        if (mob.id().toString().equals(this.start.method_10558("id")) && this.start.method_10546() > 1) {
            this.look = this.start.method_10553();
            this.customLook = true;
        } else {
            this.look = new class_2487();
            this.look.method_10582("id", mob.id().toString());
            this.customLook = false;
            // The plain look holds only the id. The server's sample may replace it later through
            // sampled(), which customLook = false allows.
            ZooClient.send(new ZooPackets.WantSample(mob.id().toString()));
        }
        this.preview = made(this.look);
    }

    /** The server's sample look for a mob type has arrived. */
    void sampled(final String type, final class_2487 recipe) {
        // Late or stray samples are dropped. That covers a sample for an animal no longer chosen,
        // and any sample once the look is custom, so it cannot overwrite edits or show the wrong
        // mob.
        if (this.chosen == null || this.customLook || !this.chosen.id().toString().equals(type)) {
            return;
        }
        this.look = recipe.method_10553();
        this.preview = made(this.look);
    }

    /** Builds the preview entity for a look, or {@code null} if it cannot be made. */
    @Nullable
    private static class_1309 made(final class_2487 look) {
        final class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) {
            return null;
        }
        try {
            // Throwable is caught, not just exceptions, so any mob that fails to build leaves an
            // empty frame.
            final class_1297 entity = class_1299.method_5892(look, mc.field_1687).orElse(null);
            if (!(entity instanceof class_1309 living)) {
                return null;
            }
            living.field_6235 = 0;
            living.field_6213 = 0;
            // Aquatic previews are submerged here and again every tick in method_25393.
            if (LookProbe.aquatic(living)) {
                LookProbe.submerge(living);
            }
            return living;
        } catch (final Throwable broken) {
            return null; // an entity that cannot be built is a blank board, never a closed screen
        }
    }

    /** Where {@code TraitPicker} hands the edited look back. */
    private void traitsChosen(final class_2487 recipe) {
        this.look = recipe.method_10553();
        // Marking the look custom makes a sample arriving afterwards for this animal be ignored.
        this.customLook = true;
        this.preview = made(this.look);
    }

    /* ── layout ── */

    private int maxScroll() {
        // The visible height is (214-8)-(10+28) = 168 px, or 12 rows of 14. With 20 lines: 280-168
        // = 112. With 12 or fewer lines: 0.
        return Math.max(0, this.lines.size() * ROW - (LIST_Y1 - LIST_Y0));
    }

    private void scrollToChosen() {
        // Scrolls only as far as needed. Row 15 (y 210) with scroll 0 ends at 224 > 168, so the
        // scroll becomes 56. A chosen mob filtered out of the list leaves only the clamp below.
        for (int i = 0; i < this.lines.size(); i++) {
            if (this.lines.get(i).mob() == this.chosen) {
                final int y = i * ROW;
                if (y < this.listScroll) {
                    this.listScroll = y;
                } else if (y + ROW > this.listScroll + (LIST_Y1 - LIST_Y0)) {
                    this.listScroll = y + ROW - (LIST_Y1 - LIST_Y0);
                }
            }
        }
        this.listScroll = class_3532.method_15340(this.listScroll, 0, this.maxScroll());
    }

    /** {@code {x0,y0,x1,y1}} — TRAITS, sat above USE. Only drawn where {@code TraitPicker} is available. */
    private int[] traitsStamp() {
        // The same boxes serve drawing and clicked(), so moving a stamp moves its hit area with
        // it. The y values are fixed and do not follow KY0.
        return new int[]{KX0 + 14, 158, KX1 - 14, 174};
    }

    /** {@code {x0,y0,x1,y1}} — USE. Always there once a subject is chosen. */
    private int[] useStamp() {
        return new int[]{KX0 + 14, 179, KX1 - 14, 197};
    }

    /** Eased progress of the entrance slide, from 0 to 1. */
    private float arrived(final float partialTick) {
        final float p = class_3532.method_15363((this.age + partialTick) / ENTRANCE, 0f, 1f);
        // Ease-out cubic. With ENTRANCE = 8, at age 4 p = 0.5, giving 1 - 0.125 = 0.875.
        return 1f - (1f - p) * (1f - p) * (1f - p);
    }

    /* ═══════════════════════════════  drawing  ═══════════════════════════════ */

    @Override
    protected void draw(final class_332 g, final int mx, final int my, final float partialTick) {
        final float e = this.arrived(partialTick);
        g.method_51448().method_22903();
        // During the slide the drawer rises from 30 px below and the card comes in from 170 px
        // right. The mouse is passed as -999, so nothing highlights while moving.
        g.method_51448().method_46416(0f, (1f - e) * 30f, 0f);
        this.drawDrawer(g, e < 1f ? -999 : mx, my);
        g.method_51448().method_22909();

        g.method_51448().method_22903();
        g.method_51448().method_46416((1f - e) * 170f, 0f, 0f);
        this.drawCard(g, e < 1f ? -999 : mx, my, partialTick);
        g.method_51448().method_22909();
    }

    /** The drawer: the search slip and the mobs listed under a tab per mod. */
    private void drawDrawer(final class_332 g, final int mx, final int my) {
        // The drawer face and its shadow.
        g.method_25294(DX0 + 3, DY0 + 4, DX1 + 3, DY1 + 4, 0x60000000);
        g.method_25294(DX0, DY0, DX1, DY1, WOOD_EDGE);
        g.method_25294(DX0 + 1, DY0 + 1, DX1 - 1, DY1 - 1, WOOD);
        for (int y = DY0 + 4; y < DY1 - 2; y += 7) {
            g.method_25294(DX0 + 2, y, DX1 - 2, y + 1, 0x406B4622); // wood grain
        }

        // The search slip, filed into the face.
        final int blx0 = DX0 + 12, blx1 = DX1 - 12, bly0 = DY0 + 6, bly1 = DY0 + 22;
        g.method_25294(blx0 - 2, bly0 - 2, blx1 + 2, bly1 + 2, BRASS_DARK);
        g.method_25294(blx0 - 1, bly0 - 1, blx1 + 1, bly1 + 1, BRASS);
        g.method_25294(blx0, bly0, blx1, bly1, CARD);
        String shown = this.search;
        // Characters are dropped from the front, so the end being typed stays visible and the
        // cursor sits right after it.
        while (this.field_22793.method_1727(shown) > blx1 - blx0 - 10) {
            shown = shown.substring(1);
        }
        if (this.search.isEmpty()) {
            this.text(g, this.field_22793.method_27523(class_2561
                    .method_43471("screen.zoosigns.soundboard.search").getString(), blx1 - blx0 - 12),
                    blx0 + 7, bly0 + 4, 0xFFA8A090);
        } else {
            this.text(g, shown, blx0 + 4, bly0 + 4, INK);
        }
        // Blinks on 6 ticks, off 6.
        if ((this.age / 6) % 2 == 0) {
            final int cx = blx0 + 4 + this.field_22793.method_1727(shown);
            g.method_25294(cx, bly0 + 3, cx + 2, bly0 + 13, INK);
        }

        // The well the rows sit in.
        g.method_25294(LIST_X0 - 2, LIST_Y0 - 2, LIST_X1 + 2, LIST_Y1 + 2, WOOD_EDGE);
        g.method_25294(LIST_X0, LIST_Y0, LIST_X1, LIST_Y1, WELL);

        // The rows — the creatures, under a coloured folder tab per mod.
        this.scissor(g, LIST_X0, LIST_Y0, LIST_X1, LIST_Y1);
        // Starts at -1 so the first header takes colour 0. Headers are counted before the
        // off-screen skip, so a mod keeps its tab colour while scrolling.
        int tab = -1;
        for (int i = 0; i < this.lines.size(); i++) {
            final MobCatalog.Line line = this.lines.get(i);
            if (line.mob() == null) {
                tab++;
            }
            final int y = LIST_Y0 + i * ROW - this.listScroll;
            // Rows wholly outside the well are skipped. Partly visible ones are drawn and clipped
            // by the scissor.
            if (y + ROW < LIST_Y0 || y > LIST_Y1) {
                continue;
            }
            if (line.mob() == null) {
                // floorMod cycles the six colours for the seventh mod on.
                final int colour = TABS[Math.floorMod(tab, TABS.length)];
                final int tw = Math.min(LIST_X1 - LIST_X0 - 12, this.field_22793.method_1727(line.mod()) + 10);
                g.method_25294(LIST_X0 + 2, y + 1, LIST_X0 + 2 + tw, y + ROW, colour);
                g.method_25294(LIST_X0 + 2, y + 1, LIST_X0 + 2 + tw, y + 2, 0x40FFFFFF);
                g.method_25294(LIST_X0 + 2, y + ROW - 1, LIST_X1 - 2, y + ROW,
                        SignLook.mix(colour, 0xFF000000, 0.30f));
                this.text(g, this.field_22793.method_27523(line.mod(), tw - 8), LIST_X0 + 6, y + 4, INK);
                continue;
            }
            final boolean chosen = line.mob() == this.chosen;
            // The my check keeps a row that is half hidden past the well's edge from lighting
            // under a pointer outside the list.
            final boolean hot = my >= LIST_Y0 && my < LIST_Y1 && in(mx, my, LIST_X0, y, LIST_X1, y + ROW);
            // The chosen row is raised 2 px and a hovered one 1 px.
            final int lift = chosen ? -2 : hot ? -1 : 0;
            if (chosen) {
                // Shadow under the lifted chosen row.
                g.method_25294(LIST_X0 + 4, y + ROW - 1, LIST_X1 - 2, y + ROW + 1, 0x60000000);
            }
            g.method_25294(LIST_X0 + 2, y + lift + 1, LIST_X1 - 2, y + ROW,
                    chosen ? CARD_LIT : CARD);
            g.method_25294(LIST_X0 + 2, y + lift + 1, LIST_X1 - 2, y + lift + 2, CARD_EDGE);
            g.method_25294(LIST_X0 + 2, y + ROW - 1, LIST_X1 - 2, y + ROW, CARD_EDGE);
            if (!line.mob().egg().method_7960()) {
                g.method_51448().method_22903();
                g.method_51448().method_46416(LIST_X0 + 4, y + lift + 2, 0f);
                g.method_51448().method_22905(0.7f, 0.7f, 1f);
                g.method_51427(line.mob().egg(), 0, 0);
                g.method_51448().method_22909();
            }
            this.text(g, this.field_22793.method_27523(line.mob().name(), LIST_X1 - LIST_X0 - 26),
                    LIST_X0 + 18, y + lift + 4, chosen ? STAMP_RED : INK);
        }
        g.method_44380();

        if (this.lines.isEmpty()) {
            this.wrapped(g, class_2561.method_43471("screen.zoosigns.soundboard.nothing"),
                    (LIST_X0 + LIST_X1) / 2, LIST_Y0 + 30, LIST_X1 - LIST_X0 - 12, CARD);
        }

        final int max = this.maxScroll();
        if (max > 0) {
            final int track = LIST_Y1 - LIST_Y0;
            // Bar length is track²/(track+max), at least 10. With track 168 and max 112: 28224/280
            // = 100. The offset then runs 0 to 68, so at full scroll the bar ends at LIST_Y1.
            final int bar = Math.max(10, track * track / (track + max));
            final int barY = LIST_Y0 + (track - bar) * this.listScroll / max;
            g.method_25294(LIST_X1 - 1, barY, LIST_X1 + 1, barY + bar, BRASS);
        }
    }

    /** The card laid beside the drawer: the chosen subject and the ways off the page. */
    private void drawCard(final class_332 g, final int mx, final int my, final float partialTick) {
        g.method_25294(KX0 + 3, KY0 + 3, KX1 + 3, KY1 + 3, 0x50000000);
        g.method_25294(KX0, KY0, KX1, KY1, CARD_EDGE);
        g.method_25294(KX0 + 1, KY0 + 1, KX1 - 1, KY1 - 1, CARD);
        g.method_25294(KX0 + 2, KY0 + 24, KX1 - 2, KY0 + 25, RED_RULE);
        for (int y = KY0 + 36; y < KY1 - 6; y += 11) {
            g.method_25294(KX0 + 2, y, KX1 - 2, y + 1, BLUE_RULE); // ruled like a real catalogue card
        }
        // A small tab at the foot of the card.
        final int hx = (KX0 + KX1) / 2;
        g.method_25294(hx - 4, 203, hx + 4, 209, CARD_EDGE);
        g.method_25294(hx - 3, 204, hx + 3, 208, WELL);

        final MobCatalog.Mob mob = this.chosen;
        if (mob == null) {
            // Nothing chosen yet: the title and how to pick.
            this.centered(g, this.field_22785.getString(), hx, KY0 + 9, INK);
            this.wrapped(g, class_2561.method_43471("screen.zoosigns.mob_picker.how"),
                    hx, KY0 + 50, KX1 - KX0 - 20, PENCIL);
        } else {
            this.centered(g, this.field_22793.method_27523(mob.name(), KX1 - KX0 - 10), hx, KY0 + 7, INK);
            this.centered(g, this.field_22793.method_27523(mob.mod(), KX1 - KX0 - 10), hx, KY0 + 15, PENCIL);

            // The subject, alone and big, turning in a framed panel.
            final int px0 = KX0 + 14, px1 = KX1 - 14, py0 = KY0 + 30, py1 = KY0 + 120;
            g.method_25294(px0, py0, px1, py1, 0xFFE9E4D6); // the frame of the panel
            g.method_25294(px0 + 2, py0 + 2, px1 - 2, py1 - 2, 0xFFD9E6EC);
            if (this.preview != null) {
                this.scissor(g, px0 + 2, py0 + 2, px1 - 2, py1 - 2);
                try {
                    // The 1.5 here matches the per-tick step in method_25393, so the angle does
                    // not jump at each tick.
                    LookProbe.drawMob(g, this.preview,
                            (px0 + px1) / 2f, (py0 + py1) / 2f,
                            (py1 - py0) * 0.62f, this.spin + partialTick * 1.5f);
                } catch (final RuntimeException ignored) {
                    // a broken entity is an empty frame; the screen stays usable either way
                }
                g.method_44380();
            }
            // Each pass draws one row of a 6 px stepped triangle in every corner, with widths 6
            // down to 1.
            for (int i = 0; i < 6; i++) { // the four bevelled corners
                g.method_25294(px0, py0 + i, px0 + 6 - i, py0 + i + 1, 0xFF2A2A2A);
                g.method_25294(px1 - 6 + i, py0 + i, px1, py0 + i + 1, 0xFF2A2A2A);
                g.method_25294(px0, py1 - 1 - i, px0 + 6 - i, py1 - i, 0xFF2A2A2A);
                g.method_25294(px1 - 6 + i, py1 - 1 - i, px1, py1 - i, 0xFF2A2A2A);
            }

            // Whether the look is the default one or a custom one.
            final class_2561 note = class_2561.method_43471(this.customLook
                    ? "screen.zoosigns.mob_picker.custom" : "screen.zoosigns.mob_picker.default");
            this.centered(g, this.field_22793.method_27523(note.getString(), KX1 - KX0 - 10),
                    hx, KY0 + 128, PENCIL);

            // The two ways off the card: TRAITS edits the look, USE leaves with it as-is.
            if (TraitPicker.available()) {
                this.stamp(g, this.traitsStamp(),
                        class_2561.method_43471("screen.zoosigns.mob_picker.traits").getString(), STAMP_BLUE, mx, my);
            }
            this.stamp(g, this.useStamp(),
                    class_2561.method_43471("screen.zoosigns.mob_picker.use").getString(), STAMP_RED, mx, my);
        }

        // ← back to the screen this was opened from.
        final int[] back = this.backLink();
        final boolean hot = in(mx, my, back[0], back[1], back[2], back[3]);
        this.text(g, "\u2190 " + class_2561.method_43471("gui.back").getString(),
                back[0], back[1] + 2, hot ? STAMP_RED : PENCIL);
    }

    private int[] backLink() {
        return new int[]{KX0 + 10, KY1 - 16, KX0 + 70, KY1 - 5};
    }

    /** A rubber-stamp button on the card. */
    private void stamp(final class_332 g, final int[] box, final String label,
                       final int ink, final int mx, final int my) {
        final boolean hot = in(mx, my, box[0], box[1], box[2], box[3]);
        final int c = hot ? SignLook.mix(ink, 0xFF000000, 0.25f) : ink;
        g.method_25294(box[0], box[1], box[2], box[1] + 1, c);
        g.method_25294(box[0], box[3] - 1, box[2], box[3], c);
        g.method_25294(box[0], box[1], box[0] + 1, box[3], c);
        g.method_25294(box[2] - 1, box[1], box[2], box[3], c);
        // The mask keeps the colour and sets alpha to 0x80 (0x18 for the hover fill). This assumes
        // an opaque ink like the STAMP colours.
        g.method_25294(box[0] + 2, box[1] + 2, box[2] - 2, box[1] + 3, c & 0x80FFFFFF);
        g.method_25294(box[0] + 2, box[3] - 3, box[2] - 2, box[3] - 2, c & 0x80FFFFFF);
        if (hot) {
            g.method_25294(box[0] + 1, box[1] + 1, box[2] - 1, box[3] - 1, c & 0x18FFFFFF);
        }
        this.centered(g, label.toUpperCase(Locale.ROOT),
                (box[0] + box[2]) / 2, (box[1] + box[3]) / 2 - 4, c);
    }

    /* ═══════════════════════════════  input  ═══════════════════════════════ */

    @Override
    protected boolean clicked(final double mx, final double my, final int button) {
        final int[] back = this.backLink();
        // Checked first on purpose. The back box starts at y 196, above USE's bottom edge at 197,
        // so a click in that overlap goes back.
        if (in(mx, my, back[0], back[1], back[2], back[3])) {
            this.method_25419();
            return true;
        }

        if (this.chosen != null) {
            // TRAITS: open the trait editor and take the edited look back.
            final int[] traits = this.traitsStamp();
            final int[] use = this.useStamp();
            if (TraitPicker.available()
                    && in(mx, my, traits[0], traits[1], traits[2], traits[3])) {
                // The trait editor returns its result through traitsChosen, with this screen as
                // the one to come back to.
                TraitPicker.pick(this.chosen.type(), this.look, this, this::traitsChosen);
                return true;
            }
            if (in(mx, my, use[0], use[1], use[2], use[3])) {
                // The look is handed over before closing, because method_25419 switches straight
                // to the parent.
                this.chosenLook.accept(this.look);
                this.method_25419();
                return true;
            }
        }

        if (in(mx, my, LIST_X0, LIST_Y0, LIST_X1, LIST_Y1)) {
            // The pointer's y plus the scroll, divided by 14, gives the line index. Header lines
            // do nothing, but the click is still consumed so it does not fall through.
            final int i = (int) Math.floor((my - LIST_Y0 + this.listScroll) / (double) ROW);
            if (i >= 0 && i < this.lines.size() && this.lines.get(i).mob() != null) {
                this.choose(this.lines.get(i).mob());
            }
            return true;
        }
        return false;
    }

    public boolean method_25401(final double screenX, final double screenY, final double dy) {
        // 20 px per wheel step. Positive dy scrolls toward the top.
        this.listScroll = class_3532.method_15340(this.listScroll - (int) (dy * 20), 0, this.maxScroll());
        return true;
    }

    public boolean method_25400(final char c, final int modifiers) {
        // Control characters are ignored and the search stops at 40 chars. Each key refilters and
        // returns the list to the top.
        if (c >= 32 && this.search.length() < 40) {
            this.search += c;
            this.lines = MobCatalog.lines(this.search);
            this.listScroll = 0;
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25404(final int key, final int scan, final int modifiers) {
        if (key == GLFW.GLFW_KEY_BACKSPACE && !this.search.isEmpty()) {
            // With Ctrl, Alt or Super held (GLFW mod bits 2, 4, 8; Shift alone does not count),
            // the whole search clears.
            this.search = (modifiers & 0xE) != 0 ? "" : this.search.substring(0, this.search.length() - 1);
            this.lines = MobCatalog.lines(this.search);
            // The scroll is clamped, not reset, so widening the search keeps the list near where
            // it was.
            this.listScroll = class_3532.method_15340(this.listScroll, 0, this.maxScroll());
            return true;
        }
        if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_UP) {
            final List<MobCatalog.Mob> shown = new ArrayList<>();
            for (final MobCatalog.Line line : this.lines) {
                if (line.mob() != null) {
                    shown.add(line.mob());
                }
            }
            if (!shown.isEmpty()) {
                // indexOf gives -1 when nothing is chosen or the choice is filtered out; either
                // arrow then picks the first shown mob. The clamp stops at the ends without
                // wrapping.
                int at = shown.indexOf(this.chosen);
                at = class_3532.method_15340(at < 0 ? 0 : at + (key == GLFW.GLFW_KEY_DOWN ? 1 : -1),
                        0, shown.size() - 1);
                this.choose(shown.get(at));
                this.scrollToChosen();
            }
            // Arrow keys are consumed even when no mob is shown.
            return true;
        }
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)
                && this.chosen != null) {
            this.chosenLook.accept(this.look);
            this.method_25419();
            return true;
        }
        return super.method_25404(key, scan, modifiers);
    }

    @Override
    public void method_25419() {
        // Back to the screen this was opened from.
        class_310.method_1551().method_1507(this.parent);
    }

    @Override
    protected int gripLight() {
        return BRASS;
    }

    @Override
    protected int gripDark() {
        return WOOD_EDGE;
    }

    @Override
    public void method_25393() {
        super.method_25393();
        this.spin += 1.5f;
        // Keep an aquatic preview submerged.
        if (this.preview != null && LookProbe.aquatic(this.preview)) {
            LookProbe.submerge(this.preview);
        }
    }

    /* ── scripted hooks ── */

    /** Choose a subject by id, as clicking its row would. */
    public void debugChoose(final String id) {
        final MobCatalog.Mob mob = MobCatalog.find(class_2960.method_12829(id));
        if (mob != null) {
            this.choose(mob);
            this.scrollToChosen();
        }
    }

    /** Open the trait editor for the current subject, as TRAITS would. */
    public void debugTraits() {
        if (this.chosen != null && TraitPicker.available()) {
            TraitPicker.pick(this.chosen.type(), this.look, this, this::traitsChosen);
        }
    }

    /** Fire USE, as the stamp would. */
    public void debugUse() {
        if (this.chosen == null) {
            return; // with nothing chosen the stamp is not drawn
        }
        this.chosenLook.accept(this.look);
        this.method_25419();
    }
}
