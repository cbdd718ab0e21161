package com.torlevik.natureworkshop.zoo.client;

import com.torlevik.natureworkshop.net.NWNetwork;
import com.torlevik.natureworkshop.traiteditor.client.LookProbe;
import com.torlevik.natureworkshop.traiteditor.client.TraitEditorClient;
import com.torlevik.natureworkshop.zoo.ZooPackets;
import com.torlevik.terrariums.client.screen.FittedScreen;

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
 * The mob picker: a wooden drawer on the left lists the mobs grouped under coloured mod tabs, each
 * with its spawn egg, and an index card on the right shows the chosen mob's name, mod and a turning
 * preview of its look, with the two rubber stamps TRAITS and USE. Pick a mob (its look loads), press
 * TRAITS to edit the body, USE to hand the look back, or the back link to leave without one.
 */
public class MobPickerScreen extends FittedScreen {
    // Palette.
    private static final int WOOD = 0xFFA9773F; // mahogany
    private static final int WOOD_DARK = 0xFF6B4622;
    private static final int WOOD_EDGE = 0xFF3E2810;
    private static final int WELL = 0xFF4A3018;
    private static final int BRASS = 0xFFD4AF37;
    private static final int BRASS_DARK = 0xFF7A5A18;
    private static final int CARD = 0xFFF8F1DD;
    private static final int CARD_EDGE = 0xFFCFC2A0;
    private static final int CARD_LIT = 0xFFFFFCF2;
    private static final int INK = 0xFF22335A;
    private static final int PENCIL = 0xFF6E6A66;
    private static final int RED_RULE = 0xFFC84040;
    private static final int BLUE_RULE = 0x4A5F8FC8;
    private static final int STAMP_RED = 0xFFB0302A;
    private static final int STAMP_BLUE = 0xFF2E4F8C;

    private static final int[] TABS = { 0xFFE8B4B4, 0xFFB4D2E8, 0xFFC8E6B4, 0xFFF0DCA0, 0xFFD8C4EC, 0xFFF4C8A8 };

    private static final int DX0 = 10;
    private static final int DY0 = 10;
    private static final int DX1 = 190;
    private static final int DY1 = 214;
    private static final int LIST_X0 = 18;
    private static final int LIST_X1 = 182;
    private static final int LIST_Y0 = 38;
    private static final int LIST_Y1 = 206;
    private static final int ROW = 14;

    private static final int KX0 = 200;
    private static final int KY0 = 12;
    private static final int KX1 = 350;
    private static final int KY1 = 212;

    /** Ticks the drawer and card take to slide into place when the screen opens. */
    private static final float ENTRANCE = 8f;

    private final class_437 parent;
    private final Consumer<class_2487> chosenLook;
    private final class_2487 start;

    private String search = "";
    private List<MobCatalog.Line> lines = new ArrayList<>();
    private int listScroll;
    private MobCatalog.Mob chosen;
    private class_2487 look = new class_2487();
    private boolean customLook;
    private class_1309 preview;
    private float spin = 200f;

    public MobPickerScreen(class_437 parent, class_2487 current, Consumer<class_2487> chosenLook) {
        super(class_2561.method_43471("screen.natureworkshop.mob_picker"), 360, 224, "mob_picker");
        this.parent = parent;
        this.chosenLook = chosenLook;
        this.start = current.method_10553();

        // Everything, unfiltered.
        this.lines = MobCatalog.lines("");

        MobCatalog.Mob mob = MobCatalog.find(class_2960.method_12829(current.method_10558("id")));
        if (mob != null) {
            choose(mob);
            scrollToChosen();
        }
    }

    // ------------------------------------------------------------------- selection

    private void choose(MobCatalog.Mob mob) {
        this.chosen = mob;
        // A stored look holding more than the id alone (count above 1) counts as a created body. A
        // bare id is treated like a fresh pick and asks the server for a sample.
        if (mob.id().toString().equals(start.method_10558("id")) && start.method_10546() > 1) {
            this.look = start.method_10553();
            this.customLook = true; // it carries a created body; USE> hands back exactly that.
        } else {
            // Blank slate for a fresh pick.
            this.look = new class_2487();
            this.look.method_10582("id", mob.id().toString());
            this.customLook = false;
            // The reply comes back through sampled(), which keeps it only if this mob is still
            // shown and unedited.
            NWNetwork.CHANNEL.sendToServer(new ZooPackets.WantSample(mob.id().toString())); // server reads the defaults
        }
        this.preview = made(this.look);
    }

    /** The server's sample for the shown kind; taken only while the look is still the untouched default. */
    void sampled(String type, class_2487 sample) {
        // The type check drops a late reply for a mob the user has since left. The customLook
        // check stops a reply from overwriting traits edited before it arrived.
        if (this.chosen != null && !this.customLook && this.chosen.id().toString().equals(type)) {
            this.look = sample.method_10553();
            this.preview = made(this.look);
        }
    }

    private static @Nullable class_1309 made(class_2487 look) {
        class_310 mc = class_310.method_1551();
        // With no client level nothing can be built, so the card shows an empty window. Every null
        // return from here means "no preview", never an error.
        if (mc.field_1687 == null) return null;
        try {
            class_1297 e = class_1299.method_5892(look, mc.field_1687).orElse(null);
            if (!(e instanceof class_1309 living)) return null;
            living.field_6235 = 0; // no hurt flash
            living.field_6213 = 0; // and no death pose
            if (LookProbe.aquatic(living)) LookProbe.submerge(living); // fish belong in the water.
            return living;
        } catch (Throwable broken) {
            return null; // a kind whose construction faults on the client gets no preview
        }
    }

    private void traitsChosen(class_2487 traits) {
        // Edited traits become the card's custom look.
        this.look = traits.method_10553();
        this.customLook = true;
        this.preview = made(this.look);
    }

    // --------------------------------------------------------------- rendering bits

    private int maxScroll() {
        // Example: 20 lines take 20 * 14 = 280px in a 168px well, so scrolling stops at 112. A
        // list that fits gives 0.
        return Math.max(0, lines.size() * ROW - (LIST_Y1 - LIST_Y0));
    }

    private void scrollToChosen() {
        // This is the smallest scroll that brings the chosen row fully into view. If the mob is
        // not in the filtered list, only the clamp below applies.
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).mob() == chosen) {
                int y = i * ROW;
                final int view = LIST_Y1 - LIST_Y0;
                if (y < listScroll) listScroll = y;
                else if (y + ROW > listScroll + view) listScroll = y + ROW - view;
            }
        }
        listScroll = class_3532.method_15340(listScroll, 0, maxScroll());
    }

    /** The two rubber stamps on the card. */
    private int[] traitsStamp() {
        // Boxes are {x0, y0, x1, y1} in screen units. Drawing and clicking read the same arrays,
        // so what is drawn is what is hit.
        return new int[] { 214, 158, 336, 174 };
    }

    private int[] useStamp() {
        return new int[] { 214, 179, 336, 197 };
    }

    /** The "← back" link at the card's bottom-left. */
    private int[] backLink() {
        return new int[] { 210, 196, 270, 207 };
    }

    /** The entrance's ease — a decelerating slide (cubic out) — as a 0→1 that hits exactly 1 at tick
     *  {@link #ENTRANCE}. */
    private float arrived(float partialTick) {
        float p = class_3532.method_15363((age + partialTick) / ENTRANCE, 0f, 1f);
        return 1f - (1f - p) * (1f - p) * (1f - p);
    }

    // -------------------------------------------------------------------- drawing

    protected void draw(class_332 gfx, int mx, int my, float partialTick) {
        final float e = arrived(partialTick);

        // The wood drawer slides up into place.
        gfx.method_51448().method_22903();
        // At e = 0 the drawer is drawn 30px below its place and rises to rest as e reaches 1.
        gfx.method_51448().method_46416(0f, (1f - e) * 30f, 0f);
        // No hovers or row lifts until the slide has finished.
        drawDrawer(gfx, e < 1f ? -999 : mx, my);
        gfx.method_51448().method_22909();

        // The index card slides in from 170px to the right.
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416((1f - e) * 170f, 0f, 0f);
        drawCard(gfx, e < 1f ? -999 : mx, my, partialTick);
        gfx.method_51448().method_22909();
    }

    private void drawDrawer(class_332 gfx, int mx, int my) {
        // Body: drop shadow, outer edge, mahogany face, a few grain lines.
        gfx.method_25294(DX0 + 3, DY0 + 4, DX1 + 3, DY1 + 4, 0x60000000);
        gfx.method_25294(DX0, DY0, DX1, DY1, WOOD_EDGE);
        gfx.method_25294(DX0 + 1, DY0 + 1, DX1 - 1, DY1 - 1, WOOD);
        for (int y = DY0 + 4; y < DY1 - 2; y += 7) gfx.method_25294(DX0 + 2, y, DX1 - 2, y + 1, 0x406B4622);

        // The brass search plate sits on the drawer face, the pencil line is typed into it.
        final int lx0 = LIST_X0 + 4;
        final int lx1 = LIST_X1 - 4;
        final int ly0 = KY0 + 4;
        final int ly1 = ly0 + 16;
        gfx.method_25294(lx0 - 2, ly0 - 2, lx1 + 2, ly1 + 2, BRASS_DARK);
        gfx.method_25294(lx0 - 1, ly0 - 1, lx1 + 1, ly1 + 1, BRASS);
        gfx.method_25294(lx0, ly0, lx1, ly1, CARD);
        String shown = search;
        while (field_22793.method_1727(shown) > (lx1 - lx0) - 10) shown = shown.substring(1);
        if (search.isEmpty()) {
            text(gfx, field_22793.method_27523(class_2561.method_43471("screen.natureworkshop.soundboard.search").getString(),
                    (lx1 - lx0) - 12), lx0 + 7, ly0 + 4, 0xFFA8A090);
        } else {
            text(gfx, shown, lx0 + 4, ly0 + 4, INK);
        }
        // The caret blinks: 6 ticks shown, 6 hidden.
        if ((age / 6) % 2 == 0) {
            int cx = lx0 + 4 + field_22793.method_1727(shown);
            gfx.method_25294(cx, ly0 + 3, cx + 2, ly0 + 13, INK);
        }

        // The list well.
        gfx.method_25294(LIST_X0 - 2, LIST_Y0 - 2, LIST_X1 + 2, LIST_Y1 + 2, WOOD_EDGE);
        gfx.method_25294(LIST_X0, LIST_Y0, LIST_X1, LIST_Y1, WELL);
        scissor(gfx, LIST_X0, LIST_Y0, LIST_X1, LIST_Y1);
        // Starts at -1 so the first heading takes colour 0. The count runs before the off-screen
        // skip, so a tab keeps its colour while the list scrolls.
        int tab = -1;
        for (int i = 0; i < lines.size(); i++) {
            MobCatalog.Line line = lines.get(i);
            if (line.mob() == null) tab++;
            int y = LIST_Y0 + i * ROW - listScroll;
            if (y + ROW < LIST_Y0 || y > LIST_Y1) continue; // not on screen, not drawn
            if (line.mob() == null) {
                int colour = TABS[Math.floorMod(tab, TABS.length)];
                final int tw = Math.min(LIST_X1 - LIST_X0 - 12, field_22793.method_1727(line.mod()) + 10);
                gfx.method_25294(LIST_X0 + 2, y + 1, LIST_X0 + 2 + tw, y + ROW, colour);
                gfx.method_25294(LIST_X0 + 2, y + 1, LIST_X0 + 2 + tw, y + 2, 0x40FFFFFF); // a ribbon ridge
                gfx.method_25294(LIST_X0 + 2, y + ROW - 1, LIST_X1 - 2, y + ROW, mix(colour, 0xFF000000, 0.3f));
                text(gfx, field_22793.method_27523(line.mod(), tw - 8), LIST_X0 + 6, y + 4, INK);
            } else {
                final boolean chosen = line.mob() == this.chosen;
                // The vertical limit keeps a row that is half scrolled out of the well from
                // lighting up under a pointer outside the scissor.
                final boolean hot = my >= LIST_Y0 && my < LIST_Y1
                        && in(mx, my, LIST_X0, y, LIST_X1, y + ROW);
                // A hovered row lifts one pixel, the chosen row two.
                final int lift = chosen ? -2 : (hot ? -1 : 0);
                // The chosen row is a warmer ivory with a drop shadow.
                if (chosen) gfx.method_25294(LIST_X0 + 4, y + ROW - 1, LIST_X1 - 2, y + ROW + 1, 0x60000000);
                gfx.method_25294(LIST_X0 + 2, y + lift + 1, LIST_X1 - 2, y + ROW, chosen ? CARD_LIT : CARD);
                gfx.method_25294(LIST_X0 + 2, y + lift + 1, LIST_X1 - 2, y + lift + 2, CARD_EDGE);
                gfx.method_25294(LIST_X0 + 2, y + ROW - 1, LIST_X1 - 2, y + ROW, CARD_EDGE);
                if (!line.mob().egg().method_7960()) {
                    gfx.method_51448().method_22903();
                    gfx.method_51448().method_46416(LIST_X0 + 4, y + lift + 2, 0f);
                    gfx.method_51448().method_22905(0.7f, 0.7f, 1f);
                    gfx.method_51427(line.mob().egg(), 0, 0);
                    gfx.method_51448().method_22909();
                }
                text(gfx, field_22793.method_27523(line.mob().name(), (LIST_X1 - LIST_X0) - 26),
                        LIST_X0 + 18, y + lift + 4, chosen ? STAMP_RED : INK);
            }
        }
        gfx.method_44380();

        if (lines.isEmpty()) {
            wrapped(gfx, class_2561.method_43471("screen.natureworkshop.soundboard.nothing"),
                    (LIST_X0 + LIST_X1) / 2, LIST_Y0 + 30, LIST_X1 - LIST_X0 - 12, CARD);
        }

        // The well's thumb — so a long list is obviously a drawer of more.
        int max = maxScroll();
        if (max > 0) {
            final int track = LIST_Y1 - LIST_Y0;
            // The thumb size follows the visible share of the list, but is never below 10px.
            // Example: track 168 with max 112 gives 168*168/280 = 100px.
            final int bar = Math.max(10, track * track / (track + max));
            // At full scroll the thumb's bottom meets the well's bottom (barY = 38 + 68).
            final int barY = LIST_Y0 + (track - bar) * listScroll / max;
            gfx.method_25294(LIST_X1 - 1, barY, LIST_X1 + 1, barY + bar, BRASS);
        }
    }

    private void drawCard(class_332 gfx, int mx, int my, float partialTick) {
        // The index card: drop shadow, edge, face.
        gfx.method_25294(KX0 + 3, KY0 + 3, KX1 + 3, KY1 + 3, 0x50000000);
        gfx.method_25294(KX0, KY0, KX1, KY1, CARD_EDGE);
        gfx.method_25294(KX0 + 1, KY0 + 1, KX1 - 1, KY1 - 1, CARD);
        // Faint ruled lines, like any humble card.
        gfx.method_25294(KX0 + 2, KY0 + 24, KX1 - 2, KY0 + 25, RED_RULE);
        for (int y = KY0 + 36; y < KY0 + 194; y += 11) gfx.method_25294(KX0 + 2, y, KX1 - 2, y + 1, BLUE_RULE);

        // The little tab at the card's foot.
        final int hx = (KX0 + KX1) / 2;
        gfx.method_25294(hx - 4, KY1 - 9, hx + 4, KY1 - 3, CARD_EDGE);
        gfx.method_25294(hx - 3, KY1 - 8, hx + 3, KY1 - 4, WELL);

        if (chosen == null) {
            centered(gfx, field_22785.getString(), (KX0 + KX1) / 2, KY0 + 9, INK);
            wrapped(gfx, class_2561.method_43471("screen.natureworkshop.mob_picker.how"),
                    (KX0 + KX1) / 2, KY0 + 50, KX1 - KX0 - 20, PENCIL);
        } else {
            centered(gfx, field_22793.method_27523(chosen.name(), KX1 - KX0 - 10), (KX0 + KX1) / 2, KY0 + 7, INK);
            centered(gfx, field_22793.method_27523(chosen.mod(), KX1 - KX0 - 10), (KX0 + KX1) / 2, KY0 + 15, PENCIL);

            // The preview window, the mob standing to scale.
            final int px0 = KX0 + 14;
            final int px1 = KX1 - 14;
            final int py0 = KY0 + 30;
            final int py1 = KY1 - 80;
            gfx.method_25294(px0, py0, px1, py1, 0xFFE9E4D6); // the window's warm-grey frame
            gfx.method_25294(px0 + 2, py0 + 2, px1 - 2, py1 - 2, 0xFFD9E6EC); // then a pale blue backdrop inside it
            if (preview != null) {
                scissor(gfx, px0 + 2, py0 + 2, px1 - 2, py1 - 2);
                try {
                    // The 1.5 per partial tick matches the 1.5 added per tick in method_25393, so
                    // the turn stays smooth between ticks.
                    LookProbe.drawMob(gfx, preview,
                            (px0 + px1) / 2f, (py0 + py1) / 2f,
                            (py1 - py0) * 0.62f, spin + partialTick * 1.5f);
                } catch (RuntimeException ignored) {
                    // A body whose rendering faults is simply not drawn.
                }
                gfx.method_44380();
            }

            // Corner tacks.
            for (int i = 0; i < 6; i++) {
                // Each corner is a stepped triangle, 6px wide on its outer row down to 1px.
                gfx.method_25294(px0, py0 + i, px0 + (6 - i), py0 + i + 1, 0xFF2A2A2A);
                gfx.method_25294(px1 - (6 - i), py0 + i, px1, py0 + i + 1, 0xFF2A2A2A);
                gfx.method_25294(px0, py1 - 1 - i, px0 + (6 - i), py1 - i, 0xFF2A2A2A);
                gfx.method_25294(px1 - (6 - i), py1 - 1 - i, px1, py1 - i, 0xFF2A2A2A);
            }

            // Pencil note: is this the kind's default body, or an edited one?
            class_2561 note = class_2561.method_43471(customLook ? "screen.natureworkshop.mob_picker.custom"
                    : "screen.natureworkshop.mob_picker.default");
            centered(gfx, field_22793.method_27523(note.getString(), KX1 - KX0 - 10), (KX0 + KX1) / 2, py1 + 8, PENCIL);

            stamp(gfx, traitsStamp(), class_2561.method_43471("screen.natureworkshop.mob_picker.traits").getString(), STAMP_BLUE, mx, my);
            stamp(gfx, useStamp(), class_2561.method_43471("screen.natureworkshop.mob_picker.use").getString(), STAMP_RED, mx, my);
        }

        // "← back" as a link, not a widget.
        int[] back = backLink();
        boolean hot = in(mx, my, back[0], back[1], back[2], back[3]);
        text(gfx, "← " + class_2561.method_43471("gui.back").getString(), back[0], back[1] + 2, hot ? STAMP_RED : PENCIL);
    }

    private void stamp(class_332 gfx, int[] b, String label, int ink, int mx, int my) {
        boolean hot = in(mx, my, b[0], b[1], b[2], b[3]);
        // Hover darkens the ink by a quarter towards black.
        int c = hot ? mix(ink, 0xFF000000, 0.25f) : ink;
        gfx.method_25294(b[0], b[1], b[2], b[1] + 1, c);
        gfx.method_25294(b[0], b[3] - 1, b[2], b[3], c);
        gfx.method_25294(b[0], b[1], b[0] + 1, b[3], c);
        gfx.method_25294(b[2] - 1, b[1], b[2], b[3], c);
        // Faint inner rules, the way a pad stamps.
        gfx.method_25294(b[0] + 2, b[1] + 2, b[2] - 2, b[1] + 3, c & 0x80FFFFFF);
        gfx.method_25294(b[0] + 2, b[3] - 3, b[2] - 2, b[3] - 2, c & 0x80FFFFFF);
        if (hot) gfx.method_25294(b[0] + 1, b[1] + 1, b[2] - 1, b[3] - 1, c & 0x18FFFFFF);
        centered(gfx, label.toUpperCase(java.util.Locale.ROOT), (b[0] + b[2]) / 2, (b[1] + b[3]) / 2 - 4, c);
    }

    // ----------------------------------------------------------------------- input

    protected boolean clicked(double mx, double my, int button) {
        int[] back = backLink();
        // Back is tested before the stamps, so it wins wherever the boxes meet.
        if (in(mx, my, back[0], back[1], back[2], back[3])) { method_25419(); return true; }

        if (chosen != null) {
            int[] t = traitsStamp();
            int[] u = useStamp();
            if (in(mx, my, t[0], t[1], t[2], t[3])) {
                // The editor gets this screen as its parent. Its result comes back through
                // traitsChosen and is marked as a custom look.
                TraitEditorClient.pick(chosen.type(), look, this, this::traitsChosen);
                return true;
            }
            if (in(mx, my, u[0], u[1], u[2], u[3])) {
                // The consumer gets the look as it stands, default or edited. Closing afterwards
                // goes back to the parent.
                chosenLook.accept(look);
                method_25419();
                return true;
            }
        }

        if (in(mx, my, LIST_X0, LIST_Y0, LIST_X1, LIST_Y1)) {
            // Example: with no scroll, a click at y 60 lands on (60 - 38) / 14 = 1.57, which is
            // row 1. A click on a heading or past the end is still consumed, but picks nothing.
            int i = (int) Math.floor((my - LIST_Y0 + listScroll) / (double) ROW);
            if (i >= 0 && i < lines.size() && lines.get(i).mob() != null) choose(lines.get(i).mob());
            return true;
        }
        return false;
    }

    public boolean method_25401(double screenX, double screenY, double dy) {
        // One wheel notch moves 20px, and a positive dy scrolls up. The result is clamped to the
        // list's range.
        listScroll = class_3532.method_15340(listScroll - (int) (dy * 20), 0, maxScroll());
        return true;
    }

    @Override
    public boolean method_25400(char c, int modifiers) {
        // Control characters (below 32) are refused and the search stops at 40 characters. A new
        // filter changes every row position, so scrolling restarts at the top.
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
        if (key == GLFW.GLFW_KEY_BACKSPACE && !search.isEmpty()) {
            // Backspace with Ctrl, Alt or Super clears the whole search. A plain backspace drops
            // one character.
            search = (modifiers & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_ALT | GLFW.GLFW_MOD_SUPER)) != 0
                    ? ""
                    : search.substring(0, search.length() - 1);
            lines = MobCatalog.lines(search);
            // Clamped rather than reset, so a shorter or longer list keeps as much of the view as
            // it can.
            listScroll = class_3532.method_15340(listScroll, 0, maxScroll());
            return true;
        }
        // Arrow keys walk the filtered list, stepping over the mod headings.
        if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_UP) {
            java.util.List<MobCatalog.Mob> shown = new java.util.ArrayList<>();
            for (MobCatalog.Line line : lines) if (line.mob() != null) shown.add(line.mob());
            if (!shown.isEmpty()) {
                int at = shown.indexOf(chosen);
                // With nothing chosen, or the chosen mob filtered out, either arrow picks the
                // first mob. Steps stop at both ends and do not wrap.
                int next = class_3532.method_15340((at < 0 ? 0 : at + (key == GLFW.GLFW_KEY_DOWN ? 1 : -1)), 0, shown.size() - 1);
                choose(shown.get(next));
                scrollToChosen();
            }
            return true;
        }
        // Enter accepts the open body — the keyboard's USE>.
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && chosen != null) {
            chosenLook.accept(look);
            method_25419();
            return true;
        }
        return super.method_25404(key, scan, modifiers);
    }

    @Override
    public void method_25419() {
        // Leaving this way never calls chosenLook, so the caller keeps its old look.
        class_310.method_1551().method_1507(parent);
    }

    protected int gripLight() {
        return BRASS; // the resize grip is a brass notch on the drawer
    }

    protected int gripDark() {
        return WOOD_EDGE;
    }

    @Override
    public void method_25393() {
        super.method_25393();
        spin += 1.5f;
        // Keep an aquatic preview submerged.
        if (preview != null) {
            if (LookProbe.aquatic(preview)) LookProbe.submerge(preview);
        }
    }

    // ---------------------------------------------------- debug hooks

    public void debugChoose(String id) {
        MobCatalog.Mob mob = MobCatalog.find(class_2960.method_12829(id));
        if (mob != null) { choose(mob); scrollToChosen(); }
    }

    public void debugTraits() {
        if (chosen != null) TraitEditorClient.pick(chosen.type(), look, this, this::traitsChosen);
    }

    public void debugUse() {
        if (chosen == null) return;
        chosenLook.accept(look);
        method_25419();
    }

    /** Blend {@code a} towards {@code b} by {@code t} in 0..1 — used to darken stamps and tab rules. */
    private static int mix(int a, int b, float t) {
        // Each channel moves t of the way and is truncated. Example: red 0xB0 (176) at t = 0.25
        // towards 0 gives 132. Alpha always comes out as 0xFF.
        int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }
}
