/*
 * Draws a client-side editor for a perch block and sends the chosen rules back. The constructor
 * copies the block entity's mob set, range, stay and rest values into fields; the draw methods
 * paint them each frame; mouse and key handlers change only these local copies. A filtered mob
 * list (refresh) and a cached preview entity (look) follow the ticked set and the search text.
 * Nothing reaches the server until done() sends a SetPerch packet plus a separate rest message;
 * the shoo and leaves tags send their own messages at once.
 */
package com.torlevik.natureworkshop.perch.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.torlevik.natureworkshop.keeper.client.KeeperClient;
import com.torlevik.natureworkshop.net.NWNetwork;
import com.torlevik.natureworkshop.perch.PerchBlockEntity;
import com.torlevik.natureworkshop.perch.PerchEvents;
import com.torlevik.natureworkshop.perch.Perches;
import com.torlevik.natureworkshop.traiteditor.client.LookProbe;
import com.torlevik.natureworkshop.zoo.ZooPackets;
import com.torlevik.natureworkshop.zoo.client.MobCatalog;
import com.torlevik.terrariums.client.screen.FittedScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1058;
import net.minecraft.class_1109;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_5819;
import net.minecraft.class_7833;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Screen for setting a branch's perching rules: which mobs may sit on it, how far
 * they come from, how long they stay and how long they rest. The mob list can be
 * searched and narrowed to the ticked entries.
 */
public final class PerchScreen extends FittedScreen {
    /**
     * Size of the drawn panel in GUI pixels; draw() scales about its centre (W/2, H/2).
     */
    private static final int W = 364;
    private static final int H = 232;

    private static final int INK = 0xFF3A2A1C;
    private static final int FAINT = 0xFF7A6650;
    private static final int SKY_INK = 0xFF223F2A;
    private static final int SKY_FAINT = 0xFF557262;
    private static final int TWINE = 0xFFD8C79A;
    private static final int TWINE_DARK = 0xFF9C8A5E;
    private static final int BOARD_WASH = 0xA0F6EEDB;
    private static final int HIGHLIGHT = 0x40C8A050;
    private static final int FOCUS = 0x50E8C860;
    private static final int LEAF = 0xFF4E8A2C;
    private static final int LEAF_HOT = 0xFF79BC3E;
    private static final int LEAF_EDGE = 0xFF2C5419;
    private static final int LEAF_RIB = 0xFF8FCB5A;
    private static final int GROWTH = 0x7090D060;

    /**
     * Declared but not read anywhere in this class.
     */
    private static final int STICK = 0x08, TRUNK = 0x0C;

    /**
     * Horizontal bounds of the left (list) and right (sky) panels, and the shared vertical bounds;
     * drawFrame puts its middle stick between LP1 and RP0.
     */
    private static final int LP0 = 12, LP1 = 180, RP0 = 192, RP1 = 352;
    private static final int PY0 = 12, PY1 = 220;

    /**
     * Clip box of the scrolling mob list; its height of 164 px is what maxScroll subtracts from
     * the full row height.
     */
    private static final int LIST_X0 = 18, LIST_X1 = 172;
    private static final int LIST_Y0 = 50, LIST_Y1 = 214;
    private static final int ROW = 14;
    /**
     * Top y of the drawn limb, and the centre y of the three slider twigs on the right panel.
     */
    private static final int LIMB_Y = 0x4A;
    private static final int TWIG_RANGE = 0x7E;
    private static final int TWIG_STAY = 0x94;
    private static final int TWIG_REST = 0xAA;

    /**
     * Slider track ends, 204 to 340 px; at() and drag() map values onto and off this 136 px span.
     */
    private static final int RX0 = RP0 + 12, RX1 = RP1 - 12;
    private static final int RANGE_LO = 2, RANGE_HI = 32;
    /**
     * The stay slider goes to 190, one step past STAY_LONGEST; any stay of 190 is shown as
     * "forever" and sent to the server as 99999.
     */
    private static final int STAY_LO = 5, STAY_HI = 190;
    private static final int STAY_LONGEST = 180;
    private static final int REST_LO = 0, REST_HI = 300;

    /**
     * Substrings searched for in a mob id's path by usual(); a match ticks the mob even when its
     * type is not in the PERCHING_BIRDS tag.
     */
    private static final String[] BIRD_WORDS = {"bird", "parrot", "crow", "raven",
            "eagle", "hawk", "owl", "jay", "sparrow", "finch", "robin", "pigeon", "dove",
            "toucan", "macaw", "cockatoo", "hummingbird", "gull", "falcon", "kestrel",
            "vulture", "heron", "kingfisher", "magpie", "starling", "wren", "swallow",
            "kookaburra", "budgie", "lovebird", "cardinal", "oriole", "hornbill"};

    /**
     * Pixel mask for leaf(): '#' is the outline, '|' the rib, 'o' the blade, spaces stay clear; 7
     * wide and 9 tall.
     */
    private static final String[] BIG_LEAF = {
            "   #   ",
            "  #o#  ",
            " #ooo# ",
            "#oo|oo#",
            "#oo|oo#",
            "#oo|oo#",
            " #o|o# ",
            "  #|#  ",
            "   |   "
    };

    private final class_2338 pos;
    /**
     * Ticked mob ids, copied from the block entity into a LinkedHashSet so the stored order stays
     * and the first ticked mob can be previewed when the screen opens.
     */
    private final Set<class_2960> who;
    /**
     * Working values shown by the sliders; done() sends them, with stays of STAY_HI turned back
     * into 99999.
     */
    private int range, stayMin, stayMax, rest;

    private int scroll;
    /**
     * Typed filter, capped at 32 characters by method_25400.
     */
    private String search = "";
    private boolean onlyTicked;
    /**
     * Rows currently shown: mod headings (mob() == null) mixed with mob rows, rebuilt by refresh()
     * after each search, tick or filter change.
     */
    private List<MobCatalog.Line> lines = new ArrayList<>();

    /**
     * Mob shown on the limb and highlighted in the list; sketch is its entity, or null when one
     * could not be made.
     */
    private @Nullable MobCatalog.Mob focus;
    private @Nullable class_1309 sketch;
    /**
     * Preview entities per mob id, so a mob is built once and reused as the focus moves around.
     */
    private final Map<class_2960, class_1309> sketches = new HashMap<>();

    /**
     * Which slider the mouse holds: "range", "rest", "min", "max" or null; drag() treats any other
     * non-null value as "max".
     */
    private String dragging;

    /**
     * Frame time saved by draw() so tuft() can sway without taking a time parameter.
     */
    private float now;

    /**
     * Textures taken from the perch's blocks: bark wraps sticks and the limb, board fills panels
     * and tags, deco draws the leaf tufts.
     */
    private final class_1058 bark, board, deco;
    private @Nullable class_1058 leaf;
    private int leafColour;
    private final int barkColour, decoColour, boardColour;
    private final class_2680 barkState;
    private boolean leafy;
    /**
     * Whether the bark has a matching leaves block at all; without one the leaves tag is neither
     * drawn nor clickable.
     */
    private final boolean canLeaf;

    /**
     * Top and bottom y of the two tag rows under the sliders; the tag*() methods add the x bounds.
     */
    private static final int TAG_A0 = 184, TAG_A1 = 198, TAG_B0 = 202, TAG_B1 = 216;

    public PerchScreen(class_2338 pos, PerchBlockEntity be) {
        super(class_2561.method_43471("screen.natureworkshop.perch.branch"), W, H, "perch");
        this.pos = pos;
        this.who = new LinkedHashSet<>(be.who());
        // A stored stay of 99999 or more means "forever" and becomes STAY_HI; other stays are held
        // to STAY_LO..STAY_LONGEST, and stayMax is kept no lower than stayMin.
        this.range = class_3532.method_15340(be.range(), RANGE_LO, RANGE_HI);
        this.stayMin = be.stayMin() >= 99999 ? STAY_HI : class_3532.method_15340(be.stayMin(), STAY_LO, STAY_LONGEST);
        this.stayMax = be.stayMax() >= 99999 ? STAY_HI : class_3532.method_15340(be.stayMax(), this.stayMin, STAY_LONGEST);
        this.rest = class_3532.method_15340(be.rest(), REST_LO, REST_HI);

        class_2680 barkState = be.bark();
        this.bark = BranchModel.sprite(barkState, class_2350.field_11043);
        this.barkColour = colour(barkState, BranchModel.tint(barkState, class_2350.field_11043));

        // The board texture comes from the stripped or planks block of the same wood; when none is
        // registered, the bark block itself is used through a different face.
        class_2680 boardFrom = stripped(barkState);
        class_2350 boardFace = boardFrom == null ? class_2350.field_11033 : class_2350.field_11043;
        class_2680 boardState = boardFrom != null ? boardFrom : barkState;
        this.board = BranchModel.sprite(boardState, boardFace);
        this.boardColour = colour(boardState, BranchModel.tint(boardState, boardFace));
        this.barkState = barkState;
        this.canLeaf = Perches.leavesFor(barkState) != null;
        leaves(be.leaves());
        // The tuft texture uses the placed leaves, else the leaves that match the bark, else a
        // fixed default block, so tufts can still be drawn on a bare branch.
        class_2680 decoState = be.leaves() != null ? be.leaves() : Perches.leavesFor(barkState);
        if (decoState == null) decoState = class_2246.field_10503.method_9564();
        this.deco = BranchModel.sprite(decoState, class_2350.field_11043);
        this.decoColour = colour(decoState, BranchModel.tint(decoState, class_2350.field_11043));

        // The list is built first; then the first ticked mob that the catalog still knows becomes
        // the preview, so an id with no catalog entry is skipped.
        refresh();
        for (class_2960 id : who) {
            MobCatalog.Mob mob = MobCatalog.find(id);
            if (mob != null) {
                look(mob);
                break;
            }
        }
    }

    /**
     * Stores whether leaves are on and, if so, their sprite and tint; with null the tint falls
     * back to opaque white so nothing is tinted.
     */
    private void leaves(@Nullable class_2680 leaves) {
        this.leafy = leaves != null;
        this.leaf = leaves == null ? null : BranchModel.sprite(leaves, class_2350.field_11043);
        this.leafColour = leaves == null ? 0xFFFFFFFF
                : colour(leaves, BranchModel.tint(leaves, class_2350.field_11043));
    }

    /**
     * A negative tint index means the block is not tinted and yields white RGB; otherwise the
     * block colour is looked up with no world or position and its alpha bits are dropped, because
     * tint() uses RGB only.
     */
    private static int colour(class_2680 state, int tint) {
        return tint < 0 ? 0x00FFFFFF
                : class_310.method_1551().method_1505().method_1697(state, null, null, tint) & 0xFFFFFF;
    }

    /**
     * Finds a plainer block of the same wood: an already stripped block returns itself; otherwise
     * "stripped_<path>" is tried, then "<base>_planks" when the path ends in _log, _wood, _stem or
     * _hyphae, in the same namespace. For "oak_log" the tries are "stripped_oak_log", then
     * "oak_planks". The first one that resolves to a block other than the empty default is used;
     * null if none does.
     */
    private static @Nullable class_2680 stripped(class_2680 bark) {
        class_2960 id = class_7923.field_41175.method_10221(bark.method_26204());
        String path = id.method_12832();
        if (path.startsWith("stripped_")) return bark;

        List<String> tries = new ArrayList<>();
        tries.add("stripped_" + path);
        for (String end : new String[]{"_log", "_wood", "_stem", "_hyphae"}) {
            if (path.endsWith(end))
                tries.add(path.substring(0, path.length() - end.length()) + "_planks");
        }
        for (String t : tries) {
            Optional<class_2248> b =
                    class_7923.field_41175.method_17966(new class_2960(id.method_12836(), t));
            if (b.isPresent() && b.get() != class_2246.field_10124) return b.get().method_9564();
        }
        return null;
    }

    /**
     * Lowercases with Locale.ROOT and keeps only letters and digits, so "Iron Golem" and
     * "iron_golem" both give "irongolem" and the search ignores spaces and punctuation.
     */
    private static String plain(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toLowerCase(Locale.ROOT).toCharArray())
            if (Character.isLetterOrDigit(c)) out.append(c);
        return out.toString();
    }

    /**
     * Rebuilds lines from the whole catalog. A heading is held back and added only just before the
     * first mob under it that passes both filters, then cleared, so headings with no visible mobs
     * disappear and none repeats. A mob passes when the ticked-only filter allows it and the plain
     * search text occurs in its name, mod or id.
     */
    private void refresh() {
        List<MobCatalog.Line> all = MobCatalog.lines("");
        List<MobCatalog.Line> out = new ArrayList<>();
        String q = plain(search);
        MobCatalog.Line heading = null;
        for (MobCatalog.Line line : all) {
            if (line.mob() == null) {
                heading = line;
                continue;
            }
            if (onlyTicked && !who.contains(line.mob().id())) continue;
            if (!q.isEmpty()
                    && !plain(line.mob().name()).contains(q)
                    && !plain(line.mob().mod()).contains(q)
                    && !plain(line.mob().id().toString()).contains(q)) continue;
            if (heading != null) {
                out.add(heading);
                heading = null;
            }
            out.add(line);
        }
        lines = out;
        // The list may have shrunk, so scroll is brought back into 0..maxScroll().
        scroll = class_3532.method_15340(scroll, 0, maxScroll());
    }

    /**
     * Pixels the list can scroll: total row height minus the 164 px view, never below 0. With 20
     * rows that is 280 - 164 = 116.
     */
    private int maxScroll() {
        return Math.max(0, lines.size() * ROW - (LIST_Y1 - LIST_Y0));
    }

    /**
     * Makes the mob the focus and fetches or builds its preview entity; a non-living entity or a
     * throw during creation gives null. Since computeIfAbsent records no mapping for null, a
     * failed mob is tried again on its next look.
     */
    private void look(MobCatalog.Mob mob) {
        focus = mob;
        sketch = sketches.computeIfAbsent(mob.id(), id -> {
            class_310 mc = class_310.method_1551();
            try {
                class_1297 e = mob.type().method_5883(mc.field_1687);
                if (!(e instanceof class_1309 living)) return null;
                if (LookProbe.aquatic(living)) LookProbe.submerge(living);
                return living;
            } catch (Throwable broken) {
                return null;
            }
        });
    }

    @Override
    protected int gripLight() {
        return TWINE;
    }

    @Override
    protected void draw(class_332 gfx, int mx, int my, float partialTick) {
        // Elapsed ticks with the partial tick; stored in now for tuft sway.
        float t = age + partialTick;
        now = t;

        // Ease-out scale from 0.95 to 1 over the first 6 ticks, about the panel centre. At t = 3,
        // settle is 0.5 and s = 0.95 + 0.05 * 0.75 = 0.9875.
        float settle = class_3532.method_15363(t / 6f, 0f, 1f);
        float s = 0.95f + 0.05f * (1f - (1f - settle) * (1f - settle));
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(W * 0.5f, H * 0.5f, 0f);
        gfx.method_51448().method_22905(s, s, 1f);
        gfx.method_51448().method_46416(-(W * 0.5f), -(H * 0.5f), 0f);

        // Paint order matters: backgrounds first, then the list, limb, sliders and tags, and the
        // frame last so its sticks and tufts cover the panel edges.
        drawGround(gfx, t);
        drawList(gfx, mx, my);
        drawLimb(gfx, t);
        drawTwigs(gfx, mx, my);
        drawTags(gfx, mx, my);
        drawFrame(gfx, t);

        gfx.method_51448().method_22909();
    }

    private void drawGround(class_332 gfx, float t) {
        scissor(gfx, LP0, PY0, LP1, PY1);
        tint(gfx, boardColour, 1f);
        // Tiles 16 px board squares across the left panel inside the clip, then lays a pale wash
        // over them so the list text stays readable.
        for (int y = PY0; y < PY1; y += 16) for (int x = LP0; x < LP1; x += 16)
            part(gfx, board, x, y, 16, 16, 0, 0, 16, 16);
        untint(gfx);
        gfx.method_44380();
        gfx.method_25294(LP0, PY0, LP1, PY1, BOARD_WASH);

        final int day0 = 0xFFA6D3E8, day1 = 0xFFE2EFD6;
        gfx.method_25296(RP0, PY0, RP1, PY1, day0, day1);
        // Two layered hill silhouettes, one column per pixel, each height a sum of two sine waves;
        // the far hills are drawn first so the nearer, lower ones sit in front.
        for (int x = RP0; x < RP1; x++) {
            int far = Math.round(16 + 4 * class_3532.method_15374(x * 0.19f) + 3 * class_3532.method_15374(x * 0.47f + 1));
            int near = Math.round(8 + 3 * class_3532.method_15374(x * 0.29f + 2) + 2 * class_3532.method_15374(x * 0.71f));
            gfx.method_25294(x, PY1 - far, x + 1, PY1, 0xFFD2E5C6);
            gfx.method_25294(x, PY1 - near, x + 1, PY1, 0xFFBFD9B2);
        }
    }

    private void drawList(class_332 gfx, int mx, int my) {
        text(gfx, class_2561.method_43471("screen.natureworkshop.perch.who").getString(), LIST_X0, LP0 + 6, INK);
        String count = class_2561.method_43469("screen.natureworkshop.perch.ticked", who.size()).getString();
        text(gfx, count, LIST_X1 - field_22793.method_1727(count), LP0 + 6, FAINT);

        int sy = LIST_Y0 - 18; // search field row
        int chipX = LIST_X0 + 112;
        gfx.method_25294(LIST_X0, sy, chipX - 4, sy + 13, 0x26000000);
        gfx.method_25294(LIST_X0, sy, chipX - 4, sy + 1, 0x40000000);
        gfx.method_25294(LIST_X0, sy + 12, chipX - 4, sy + 13, 0x50FFFFFF);
        boolean empty = search.isEmpty();
        String shown = empty ? class_2561.method_43471("screen.natureworkshop.perch.search").getString() : search;
        // Trims the field text until it fits: the placeholder loses characters from its end, typed
        // text from its start, so the newest typed characters stay in view.
        while (field_22793.method_1727(shown) > chipX - LIST_X0 - 12 && shown.length() > 1)
            shown = empty ? shown.substring(0, shown.length() - 1) : shown.substring(1);
        text(gfx, shown, LIST_X0 + 3, sy + 3, empty ? FAINT : INK);
        // The cursor blinks, shown for 6 ticks and hidden for 6.
        if ((age / 6) % 2 == 0) {
            int cx = empty ? LIST_X0 + 1 : LIST_X0 + 3 + field_22793.method_1727(shown) + 1;
            gfx.method_25294(cx, sy + 2, cx + 1, sy + 11, INK);
        }

        // The ticked-only chip sits on the search row; it shares its bounds with the check in
        // clicked().
        tag(gfx, new int[]{chipX, sy, LIST_X1, sy + 13},
                class_2561.method_43471("screen.natureworkshop.perch.only").getString(),
                onlyTicked, in(mx, my, chipX, sy, LIST_X1, sy + 13));

        scissor(gfx, LIST_X0, LIST_Y0, LIST_X1, LIST_Y1);
        // Row y moves with scroll; rows wholly outside the view are skipped and the scissor clips
        // the partly visible ones.
        for (int i = 0; i < lines.size(); i++) {
            int y = LIST_Y0 + i * ROW - scroll;
            if (y + ROW < LIST_Y0 || y > LIST_Y1) continue;
            MobCatalog.Line line = lines.get(i);
            if (line.mob() == null) {
                text(gfx, field_22793.method_27523(line.mod(), LIST_X1 - LIST_X0 - 4),
                        LIST_X0 + 1, y + 4, FAINT);
                int w = Math.min(LIST_X1 - LIST_X0, field_22793.method_1727(line.mod()) + 4);
                gfx.method_25294(LIST_X0, y + ROW - 2, LIST_X0 + w, y + ROW - 1, 0x50000000);
                gfx.method_25294(LIST_X0, y + ROW - 1, LIST_X0 + w, y + ROW, 0x50FFFFFF);
                continue;
            }
            MobCatalog.Mob mob = line.mob();
            boolean on = who.contains(mob.id());
            // The y test stops rows that stick out past the view from lighting up under a mouse
            // outside the list.
            boolean hot = my >= LIST_Y0 && my < LIST_Y1 && in(mx, my, LIST_X0, y, LIST_X1, y + ROW);
            if (mob == focus)
                gfx.method_25294(LIST_X0 + 13, y + 1, LIST_X1, y + ROW, FOCUS);
            else if (hot)
                gfx.method_25294(LIST_X0 + 13, y + 1, LIST_X1, y + ROW, HIGHLIGHT);

            int bx = LIST_X0, by = y + 1;
            rounded(gfx, bx, by, bx + 11, by + 12, 2, 0x70583A1E);
            rounded(gfx, bx + 1, by + 1, bx + 10, by + 11, 2, 0x30301808);
            gfx.method_25294(bx + 2, by + 11, bx + 9, by + 12, 0x70FFFFFF);
            if (on) leaf(gfx, BIG_LEAF, bx + 2, by + 1, LEAF, LEAF_EDGE, LEAF_RIB);

            // The spawn egg is drawn at 0.75 scale inside its own pose push so the row text is not
            // scaled.
            if (!mob.egg().method_7960()) {
                gfx.method_51448().method_22903();
                gfx.method_51448().method_46416(LIST_X0 + 14, y + 1, 0);
                gfx.method_51448().method_22905(0.75f, 0.75f, 1f);
                gfx.method_51427(mob.egg(), 0, 0);
                gfx.method_51448().method_22909();
            }
            text(gfx, field_22793.method_27523(mob.name(), LIST_X1 - LIST_X0 - 30),
                    LIST_X0 + 28, y + 3, on ? INK : FAINT);
        }
        gfx.method_44380();

        if (lines.isEmpty())
            wrapped(gfx, class_2561.method_43471(onlyTicked
                    ? "screen.natureworkshop.perch.none_ticked"
                    : "screen.natureworkshop.soundboard.nothing"),
                    (LIST_X0 + LIST_X1) / 2, LIMB_Y, LIST_X1 - LIST_X0 - 8, FAINT);

        // Scrollbar thumb length is track squared over (track + max), at least 12 px. With track
        // 164 and max 116 it is 26896 / 280 = 96 px, and it moves over the remaining 68 px as
        // scroll goes from 0 to 116.
        int max = maxScroll();
        if (max > 0) {
            int track = LIST_Y1 - LIST_Y0;
            int bar = Math.max(12, track * track / (track + max));
            int at = LIST_Y0 + (track - bar) * scroll / max;
            gfx.method_25294(LIST_X1 + 3, LIST_Y0, LIST_X1 + 4, LIST_Y1, 0x40000000);
            stick(gfx, LIST_X1 + 2, at, LIST_X1 + 6, at + bar);
        }
    }

    private void drawLimb(class_332 gfx, float t) {
        int tip = RP1 - 18;
        // The side sprig of 12 stepped sticks and the leaf tufts are drawn only when leaves are on
        // and their sprite exists; otherwise a small board patch marks the limb's cut tip.
        boolean leafy = this.leafy && leaf != null;
        if (leafy) for (int i = 0; i < 12; i++)
            stick(gfx, RP0 + 100 + i, LIMB_Y - 2 - i, RP0 + 103 + i, LIMB_Y + 1 - i);
        limb(gfx, RP0, tip, LIMB_Y, 9, 4);
        if (leafy) {
            tuft(gfx, RP0 + 114, LIMB_Y - 15, 12, 31, grown(t, 9), 1f, 1f);
            tuft(gfx, tip + 3, LIMB_Y + 1, 16, 37, grown(t, 11), 1f, 1f);
        } else {
            tint(gfx, boardColour, 1f);
            part(gfx, board, tip - 1, LIMB_Y, 2, 4, 7, 6, 2, 4);
            untint(gfx);
        }

        if (sketch != null) {
            float fit = 54f;
            // Fits the mob into a 54 px box: extent is the larger of its first size value and 1.2
            // times the second, and feet is half the first size value at that scale, which lifts
            // the mob so it stands on the limb. With values 0.9 and 0.5, extent is 0.9 and feet is
            // 0.9 * 60 / 2 = 27.
            float extent = Math.max(sketch.method_17682(), sketch.method_17681() * 1.2f);
            float feet = sketch.method_17682() * (fit / Math.max(0.2f, extent)) / 2f;
            // Clips above the limb's lower edge, and a RuntimeException while drawing is dropped,
            // so a mob that fails to render leaves only an empty sky.
            scissor(gfx, RP0, PY0, RP1, LIMB_Y + 8);
            try {
                LookProbe.drawMob(gfx, sketch, (RX0 + RX1) / 2f, LIMB_Y + 1 - feet, fit,
                        200 + t * 1.2f);
            } catch (RuntimeException ignored) {
            }
            gfx.method_44380();
        }
        int cx = (RX0 + RX1) / 2;
        if (focus != null) {
            centered(gfx, field_22793.method_27523(focus.name(), 152), cx, 88, SKY_INK);
            centered(gfx, field_22793.method_27523(focus.mod(), 152), cx, 98, SKY_FAINT);
        } else {
            wrapped(gfx, class_2561.method_43471("screen.natureworkshop.perch.look"),
                    cx, 32, RX1 - RX0, SKY_FAINT);
        }
    }

    private void drawTwigs(class_332 gfx, int mx, int my) {
        int cx = RX0 - 2;
        text(gfx, class_2561.method_43469("screen.natureworkshop.perch.range", range).getString(),
                cx, TWIG_RANGE - 15, SKY_INK);
        // Each slider draws its track, a filled bar up to the value and a leaf handle; the handle
        // turns LEAF_HOT while dragged or when the mouse is near that twig.
        twig(gfx, TWIG_RANGE, RANGE_LO, RANGE_HI, 5);
        int r = at(range, RANGE_LO, RANGE_HI);
        gfx.method_25294(RX0, TWIG_RANGE - 2, r, TWIG_RANGE - 1, GROWTH);
        leaf(gfx, BIG_LEAF, r - 3, TWIG_RANGE - 5, !"range".equals(dragging)
                && !near(mx, my, TWIG_RANGE) ? LEAF : LEAF_HOT, LEAF_EDGE, LEAF_RIB);

        text(gfx, class_2561.method_43469("screen.natureworkshop.perch.stay",
                        stayTime(stayMin), stayTime(stayMax)).getString(),
                cx, TWIG_STAY - 15, SKY_INK);
        twig(gfx, TWIG_STAY, STAY_LO, STAY_HI, 30);
        int a = at(stayMin, STAY_LO, STAY_HI), b = at(stayMax, STAY_LO, STAY_HI);
        gfx.method_25294(a, TWIG_STAY - 2, b, TWIG_STAY - 1, GROWTH);
        boolean hot = near(mx, my, TWIG_STAY);
        // When nothing is dragged, the stay handle nearer the mouse lights up; an equal distance
        // goes to the min handle, matching how clicked() picks a handle.
        boolean hotA = "min".equals(dragging) || dragging == null && hot
                && Math.abs(mx - a) <= Math.abs(mx - b);
        boolean hotB = "max".equals(dragging) || dragging == null && hot
                && Math.abs(mx - b) < Math.abs(mx - a);
        leaf(gfx, BIG_LEAF, a - 3, TWIG_STAY - 5, hotA ? LEAF_HOT : LEAF, LEAF_EDGE, LEAF_RIB);
        leaf(gfx, BIG_LEAF, b - 3, TWIG_STAY - 5, hotB ? LEAF_HOT : LEAF, LEAF_EDGE, LEAF_RIB);

        text(gfx, class_2561.method_43469("screen.natureworkshop.perch.rest",
                rest == 0 ? class_2561.method_43471("screen.natureworkshop.perch.no_time").getString() : time(rest)).getString(),
                cx, TWIG_REST - 15, SKY_INK);
        twig(gfx, TWIG_REST, REST_LO, REST_HI, 30);
        int r2 = at(rest, REST_LO, REST_HI);
        gfx.method_25294(RX0, TWIG_REST - 2, r2, TWIG_REST - 1, GROWTH);
        leaf(gfx, BIG_LEAF, r2 - 3, TWIG_REST - 5, !"rest".equals(dragging)
                && !near(mx, my, TWIG_REST) ? LEAF : LEAF_HOT, LEAF_EDGE, LEAF_RIB);
    }

    /**
     * Tick marks fall at lo, at hi and every step from lo, alternating above and below the stick.
     * For the range slider (lo 2, step 5) they are 2, 7, ..., 32; for stay (lo 5, step 30) they
     * are 5, 35, ..., 185, plus 190.
     */
    private void twig(class_332 gfx, int y, int lo, int hi, int step) {
        int x0 = RX0 - 4, x1 = RX1 + 4;
        stick(gfx, x0, y - 1, x1, y + 2);
        boolean up = true;
        for (int v = lo; v <= hi; v++) {
            if (v != lo && v != hi && (v - (lo % step == 0 ? 0 : lo)) % step != 0) continue;
            int x = at(v, lo, hi);
            gfx.method_25294(x, up ? y - 3 : y + 2, x + 1, up ? y - 1 : y + 4, 0xA0503A22);
            up = !up;
        }
    }

    /**
     * Maps a value onto the track. Range 17 on 2..32 gives 204 + round(136 * 15 / 30) = 272.
     */
    private int at(int v, int lo, int hi) {
        return RX0 + Math.round((float) (RX1 - RX0) * (v - lo) / (hi - lo));
    }

    /**
     * A band 15 px tall around a twig and 5 px past each end; clicks and hover on a slider both
     * use it.
     */
    private boolean near(double mx, double my, int y) {
        return in(mx, my, RX0 - 5, y - 7, RX1 + 5, y + 8);
    }

    /**
     * STAY_HI and above read as "forever"; every lower value uses the plain time text.
     */
    private static String stayTime(int seconds) {
        if (seconds >= STAY_HI)
            return class_2561.method_43471("screen.natureworkshop.perch.forever").getString();
        return time(seconds);
    }

    /**
     * Under a minute shows seconds only; otherwise minutes plus any leftover seconds: 45 gives
     * "45s", 75 gives "1m 15s", 120 gives "2m".
     */
    private static String time(int seconds) {
        return seconds < 60 ? seconds + "s" : seconds / 60 + "m"
                + (seconds % 60 == 0 ? "" : " " + (seconds % 60) + "s");
    }

    /**
     * Tag boxes as {x0, y0, x1, y1}; the same method feeds both drawTags() and clicked(), so
     * drawing and hit tests cannot drift apart.
     */
    private int[] tagBirds() {
        return new int[]{196, TAG_A0, 272, TAG_A1};
    }

    private int[] tagClear() {
        return new int[]{276, TAG_A0, 348, TAG_A1};
    }

    private int[] tagShoo() {
        return new int[]{196, TAG_B0, 262, TAG_B1};
    }

    private int[] tagLeaves() {
        return new int[]{265, TAG_B0, 314, TAG_B1};
    }

    private int[] tagDone() {
        return new int[]{314, TAG_B0, 348, TAG_B1};
    }

    private void drawTags(class_332 gfx, int mx, int my) {
        tag(gfx, tagBirds(), class_2561.method_43471("screen.natureworkshop.perch.usual_birds").getString(),
                false, over(mx, my, tagBirds()));
        tag(gfx, tagClear(), class_2561.method_43471("screen.natureworkshop.perch.none").getString(),
                false, over(mx, my, tagClear()));
        tag(gfx, tagShoo(), class_2561.method_43471("screen.natureworkshop.perch.shoo").getString(),
                false, over(mx, my, tagShoo()));
        if (canLeaf)
            tag(gfx, tagLeaves(), class_2561.method_43471("screen.natureworkshop.perch.leaves").getString(),
                    leafy, over(mx, my, tagLeaves()));
        tag(gfx, tagDone(), class_2561.method_43471("gui.done").getString(),
                true, over(mx, my, tagDone()));
    }

    private boolean over(int mx, int my, int[] b) {
        return in(mx, my, b[0], b[1], b[2], b[3]);
    }

    /**
     * Draws a tag with a shadow, a bevelled edge and a board fill; a hot tag is raised 1 px. cut
     * is 3 px on the first and last rows and shrinks by 1 for each row inward, which clips the
     * left corners.
     */
    private void tag(class_332 gfx, int[] b, String label, boolean green, boolean hot) {
        int x0 = b[0], y0 = b[1] - (hot ? 1 : 0), x1 = b[2], y1 = b[3] - (hot ? 1 : 0);
        int mid = (y0 + y1) / 2;

        gfx.method_25294(x0 + 2, y0 + 2, x1 + 1, y1 + 1, 0x40000000);

        int edge = green ? 0xFF2F5A22 : 0xFF5B4128;
        for (int y = y0; y < y1; y++) {
            int cut = Math.max(0, 3 - Math.min(y - y0, y1 - 1 - y));
            gfx.method_25294(x0 + cut, y, x1, y + 1, edge);
        }
        scissor(gfx, x0 + 1, y0 + 1, x1 - 1, y1 - 1);
        tint(gfx, boardColour, 1f);
        for (int tx = x0; tx < x1; tx += 16) part(gfx, board, tx, y0, 16, 16, 0, 0, 16, 16);
        untint(gfx);
        gfx.method_44380();
        for (int y = y0 + 1; y < y1 - 1; y++) {
            int cut = Math.max(0, 3 - Math.min(y - y0, y1 - 1 - y));
            gfx.method_25294(x0 + 1 + cut, y, x1 - 1, y + 1, green
                    ? (hot ? 0x9078B850 : 0xA0609F40) : (hot ? 0x70FFFFFF : 0x90F6EEDB));
        }
        // A small dark dot at the tag's left end; the label is centred in the space right of it.
        gfx.method_25294(x0 + 3, mid - 1, x0 + 5, mid + 1, 0xC0000000);

        centered(gfx, field_22793.method_27523(label, (x1 - x0) - 10), (x0 + 5 + x1) / 2,
                mid - 4, green ? 0xFFFFFFFF : INK);
    }

    private void drawFrame(class_332 gfx, float t) {
        // Shadows for all five frame sticks are drawn first, offset 2 px, so no shadow covers a
        // stick drawn after it.
        int[][] sticks = {{0, 4, W, 12}, {0, 220, W, 228}, {4, 0, 12, H},
                {352, 0, 360, H}, {LP1, 4, RP0, H - 4}};
        for (int[] s : sticks) gfx.method_25294(s[0] + 2, s[1] + 2, s[2] + 2, s[3] + 2, 0x48000000);
        stick(gfx, 4, 0, 12, H);
        stick(gfx, 352, 0, 360, H);
        stick(gfx, 0, 4, W, 12);
        stick(gfx, 0, 220, W, 228);
        stick(gfx, LP1, 4, RP0, H - 4);
        gfx.method_25294(190, 73, 192, 84, 0x30000000);
        int[][] h = {{4, 4}, {352, 4}, {4, 220}, {352, 220}};
        for (int[] c : h) lash(gfx, c[0], c[1], c[0] + 8, c[1] + 8);
        lash(gfx, LP1, 4, RP0, 12);
        lash(gfx, LP1, 220, RP0, 228);
        // Two short diagonal runs of 2 px bark squares climb up from the top stick to hold the two
        // raised tufts.
        for (int i = 0; i < 7; i++) {
            stick(gfx, 112 - i, 3 - i, 114 - i, 5 - i, true, false);
            stick(gfx, 262 + i, 3 - i, 264 + i, 5 - i, true, false);
        }
        tuft(gfx, 104, -5, 10, 9, grown(t, 7), 1f, 1f);
        tuft(gfx, 271, -5, 10, 10, grown(t, 8), 1f, 1f);
        tuft(gfx, 6, 6, 22, 1, grown(t, 3), 1f, 1f);
        tuft(gfx, 22, 2, 14, 2, grown(t, 4), 1f, 1f);
        tuft(gfx, 186, 4, 24, 3, grown(t, 5), 1f, 1f);
        tuft(gfx, 168, 2, 12, 4, grown(t, 6), 1f, 1f);
        tuft(gfx, 356, 8, 22, 5, grown(t, 4), 1f, 1f);
        tuft(gfx, 338, 2, 12, 6, grown(t, 6), 1f, 1f);
        tuft(gfx, 6, H - 8, 18, 7, grown(t, 5), 1f, 1f);
        tuft(gfx, 186, H - 4, 16, 8, grown(t, 7), 1f, 1f);
    }

    /**
     * Ease-out growth from 0 to 1 over the 5 ticks after delay; the staggered delays make the
     * tufts sprout one after another. At t = delay + 2.5, g is 0.5 and the result 0.75.
     */
    private float grown(float t, int delay) {
        float g = class_3532.method_15363((t - delay) / 5f, 0f, 1f);
        return 1f - (1f - g) * (1f - g);
    }

    private void stick(class_332 gfx, int x0, int y0, int x1, int y1) {
        // Picks the orientation from shape: a box wider than tall is a horizontal stick.
        stick(gfx, x0, y0, x1, y1, x1 - x0 > y1 - y0, false);
    }

    /**
     * Horizontal sticks are drawn rotated 90 degrees so the bark grain runs along them. topped
     * uses the sprite from its left edge; otherwise a narrow stick takes the centre columns, e.g.
     * 8 wide gives u = 4. The grain starts from the screen position masked to 16, so sticks that
     * meet show one continuous texture.
     */
    private void stick(class_332 gfx, int x0, int y0, int x1, int y1, boolean flat, boolean topped) {
        int across = flat ? y1 - y0 : x1 - x0;
        int along = flat ? x1 - x0 : y1 - y0;
        class_4587 pose = gfx.method_51448();
        pose.method_22903();
        if (flat) {
            pose.method_46416(x1, y0, 0);
            pose.method_22907(class_7833.field_40718.rotationDegrees(90));
        } else {
            pose.method_46416(x0, y0, 0);
        }
        tint(gfx, barkColour, 1f);

        int u = topped ? 0 : Math.max(0, (16 - Math.min(16, across)) / 2);
        int start = flat ? (-x1) & 15 : y0 & 15;
        // Copies the bark in runs that stop at each 16 px sprite edge. With along 40 and start 5
        // the runs are 11, 16 and 13.
        for (int v = 0; v < along; ) {
            int tv = (start + v) & 15;
            int run = Math.min(along - v, 16 - tv);
            part(gfx, bark, 0, v, across, run, u, tv, Math.min(16, across), run);
            v += run;
        }
        untint(gfx);
        pose.method_22909();
        // After the pose is popped, a light line on one edge and darker bands on the far edge
        // shade the stick in screen space.
        if (flat) {
            gfx.method_25294(x0, y0, x1, y0 + 1, 0x38FFFFFF);
            gfx.method_25294(x0, y1 - Math.max(1, across / 3), x1, y1, 0x30000000);
            gfx.method_25294(x0, y1 - 1, x1, y1, 0x30000000);
        } else {
            gfx.method_25294(x0, y0, x0 + 1, y1, 0x38FFFFFF);
            gfx.method_25294(x1 - Math.max(1, across / 3), y0, x1, y1, 0x30000000);
            gfx.method_25294(x1 - 1, y0, x1, y1, 0x30000000);
        }
    }

    /**
     * Tapers a limb by stepping 2 px slices whose thickness runs from t0 at x0 to t1 at x1; every
     * shadow slice comes before any stick slice so no shadow covers a stick.
     */
    private void limb(class_332 gfx, int x0, int x1, int top, int t0, int t1) {
        int len = x1 - x0;
        for (int x = x0; x < x1; x += 2) {
            int w = Math.min(2, x1 - x);
            int thick = Math.round(class_3532.method_16439((float) (x - x0) / len, t0, t1));
            gfx.method_25294(x + 2, top + 2, x + w + 2, top + thick + 2, 0x30000000);
        }
        for (int x = x0; x < x1; x += 2) {
            int w = Math.min(2, x1 - x);
            int thick = Math.round(class_3532.method_16439((float) (x - x0) / len, t0, t1));
            stick(gfx, x, top, x + w, top + thick, true, true);
        }
    }

    /**
     * Crossing twine lines every 3 px, dark ones down and light ones across, clamped to the box
     * plus 1 px.
     */
    private void lash(class_332 gfx, int x0, int y0, int x1, int y1) {
        int w = x1 - x0, h = y1 - y0;
        for (int i = 0; i < Math.max(w, h) + 2; i += 3) {
            int a = Math.min(i, w + 1), b = Math.min(i, h + 1);
            gfx.method_25294(x0 - 1 + a, y0 - 1, x0 + a, y1 + 1, 0xFF9C8A5E);
            gfx.method_25294(x0 - 1, y0 - 1 + b, x1 + 1, y0 + b, 0xFFD8C79A);
        }
        gfx.method_25294(x0 - 1, y0 - 1, x1 + 1, y0, 0xFFD8C79A);
        gfx.method_25294(x0 - 1, y1, x1 + 1, y1 + 1, 0xFF9C8A5E);
    }

    /**
     * A cluster of sprite squares scaled by grown and nothing when grown is 0 or less. The Random
     * is seeded from seed alone, so each tuft keeps the same shape every frame while it sways with
     * now. The first half of the squares are tinted to 70 % to give depth behind the rest.
     */
    private void tuft(class_332 gfx, float cx, float cy, int size, int seed,
                      float grown, float alpha, float sway) {
        if (grown <= 0f) return;
        boolean own = alpha >= 1f;
        class_1058 sprite = deco;
        int colour = decoColour;
        class_5819 r = class_5819.method_43049(seed * 341873128712L + 132897987541L);
        float t = now;
        class_4587 pose = gfx.method_51448();
        pose.method_22903();
        pose.method_46416(cx + class_3532.method_15374(t * 0.06f + seed) * sway,
                cy + class_3532.method_15362(t * 0.05f + seed * 1.7f) * sway * 0.5f, 0);
        pose.method_22905(grown, grown, 1f);
        int bits = Math.max(4, size / 3);
        for (int i = 0; i < bits; i++) {
            int s = Math.min(16, Math.max(5, size / 2 + r.method_43048(Math.max(1, size / 3))));
            int ox = Math.round((r.method_43057() - 0.5f) * size * 0.75f) - s / 2;
            int oy = Math.round((r.method_43057() - 0.5f) * size * 0.60f) - s / 2;
            int u = r.method_43048(17 - s), v = r.method_43048(17 - s);
            float shade = i < bits / 2 ? 0.70f : 1.00f;
            tint(gfx, scaleColour(colour, shade), own ? 1f : alpha);
            part(gfx, sprite, ox, oy, s, s, u, v, s, s);
        }
        untint(gfx);
        pose.method_22909();
    }

    /**
     * Scales each RGB channel and drops alpha. 0x80FF40 at 0.7 gives 0x59B22C.
     */
    private static int scaleColour(int c, float by) {
        return ((int) (((c >> 16) & 0xFF) * by)) << 16 | ((int) (((c >> 8) & 0xFF) * by)) << 8
                | (int) ((c & 0xFF) * by);
    }

    private void leaf(class_332 gfx, String[] pattern, int x, int y,
                      int blade, int edge, int rib) {
        for (int row = 0; row < pattern.length; row++) {
            String line = pattern[row];
            for (int col = 0; col < line.length(); col++) {
                char c = line.charAt(col);
                if (c == ' ') continue;
                gfx.method_25294(x + col, y + row, x + col + 1, y + row + 1,
                        c == '#' ? edge : c == '|' ? rib : blade);
            }
        }
    }

    /**
     * Blending is switched on with the shader colour; untint() must follow each tint() so later
     * drawing is not tinted.
     */
    private void tint(class_332 gfx, int rgb, float alpha) {
        RenderSystem.enableBlend();
        gfx.method_51422((rgb >> 16 & 0xFF) / 255f, (rgb >> 8 & 0xFF) / 255f,
                (rgb & 0xFF) / 255f, alpha);
    }

    private void untint(class_332 gfx) {
        gfx.method_51422(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    /**
     * Draws part of an atlas sprite by its 0..16 texture coordinates. aw and ah are the atlas size
     * in pixels, from the sprite width over its UV span; fx and fy scale the 16-unit coordinates
     * to the sprite's real pixels, so a 32 px sprite reads u = 7 as 14 px in.
     */
    private void part(class_332 gfx, class_1058 sprite, int x, int y, int w, int h,
                      int u, int v, int uw, int vh) {
        int sw = sprite.method_45851().method_45807(), sh = sprite.method_45851().method_45815();
        int aw = Math.round(sw / (sprite.method_4577() - sprite.method_4594()));
        int ah = Math.round(sh / (sprite.method_4575() - sprite.method_4593()));
        float fx = sw / 16f, fy = sh / 16f;
        gfx.method_25293(sprite.method_45852(), x, y, w, h,
                sprite.method_4594() * aw + u * fx, sprite.method_4593() * ah + v * fy,
                Math.max(1, Math.round(uw * fx)), Math.max(1, Math.round(vh * fy)), aw, ah);
    }

    @Override
    protected boolean clicked(double mouseX, double mouseY, int button) {
        // Only the first mouse button is handled. The chip is tested before the list and the list
        // before the sliders and tags, and any click inside the list is taken even on a heading.
        if (button != 0) return false;

        int sy = LIST_Y0 - 18;
        int chipX = LIST_X0 + 112;
        if (in(mouseX, mouseY, chipX, sy, LIST_X1, sy + 13)) {
            onlyTicked = !onlyTicked;
            refresh();
            return true;
        }
        if (in(mouseX, mouseY, LIST_X0, LIST_Y0, LIST_X1, LIST_Y1)) {
            // Matches the row formula in drawList. With scroll 0 and mouseY 80, (80 - 50) / 14 =
            // 2.14, so row 2.
            int i = (int) Math.floor((mouseY - LIST_Y0 + scroll) / ROW);
            if (i >= 0 && i < lines.size() && lines.get(i).mob() != null) {
                MobCatalog.Mob mob = lines.get(i).mob();
                // Toggles the tick: when remove finds nothing, the id is added. With the
                // ticked-only filter on, the list is rebuilt so an unticked mob leaves the view.
                if (!who.remove(mob.id())) who.add(mob.id());
                look(mob);
                if (onlyTicked) refresh();
            }
            return true;
        }

        if (near(mouseX, mouseY, TWIG_RANGE)) { dragging = "range"; drag(mouseX); return true; }
        if (near(mouseX, mouseY, TWIG_REST)) { dragging = "rest"; drag(mouseX); return true; }
        if (near(mouseX, mouseY, TWIG_STAY)) {
            int a = at(stayMin, STAY_LO, STAY_HI), b = at(stayMax, STAY_LO, STAY_HI);
            // Grabs the nearer stay handle; when both sit at the same spot and the click is to its
            // right, max is taken so the range can be widened upward.
            dragging = Math.abs(mouseX - a) <= Math.abs(mouseX - b) && !(a == b && mouseX > a)
                    ? "min" : "max";
            drag(mouseX);
            return true;
        }

        int[] s = tagBirds();
        if (in(mouseX, mouseY, s[0], s[1], s[2], s[3])) { usual(); refresh(); return true; }
        s = tagClear();
        if (in(mouseX, mouseY, s[0], s[1], s[2], s[3])) { who.clear(); refresh(); return true; }
        s = tagShoo();
        if (in(mouseX, mouseY, s[0], s[1], s[2], s[3])) {
            // Shoo is sent at once with the block position as a long, and a click sound plays
            // locally.
            class_2487 data = new class_2487();
            data.method_10582("Kind", "perch_shoo");
            data.method_10544("Pos", pos.method_10063());
            KeeperClient.send(data);
            class_310.method_1551().method_1483().method_4873(
                    class_1109.method_4758(class_3417.field_14925, 1f));
            return true;
        }
        s = tagLeaves();
        if (canLeaf && in(mouseX, mouseY, s[0], s[1], s[2], s[3])) {
            // The leaves flip locally first, so "On" and the sound follow the new state.
            leaves(leafy ? null : Perches.leavesFor(barkState));
            class_2487 data = new class_2487();
            data.method_10582("Kind", "perch_leaves");
            data.method_10544("Pos", pos.method_10063());
            data.method_10556("On", leafy);
            KeeperClient.send(data);
            class_310.method_1551().method_1483().method_4873(
                    class_1109.method_4758(
                            leafy ? class_3417.field_28558
                                  : class_3417.field_28565, 1f));
            return true;
        }
        s = tagDone();
        if (in(mouseX, mouseY, s[0], s[1], s[2], s[3])) { done(); return true; }
        return false;
    }

    /**
     * Adds every catalog mob in the PERCHING_BIRDS tag or whose id path contains a bird word; mobs
     * already ticked stay ticked, since nothing is removed.
     */
    private void usual() {
        for (MobCatalog.Mob mob : MobCatalog.all()) {
            String path = mob.id().method_12832();
            boolean bird = mob.type().method_20210(PerchEvents.PERCHING_BIRDS);
            for (String w : BIRD_WORDS) bird |= path.contains(w);
            if (bird) who.add(mob.id());
        }
    }

    @Override
    protected boolean dragged(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (dragging == null) return false;
        drag(mouseX);
        return true;
    }

    @Override
    protected void released() {
        dragging = null;
    }

    /**
     * Turns the mouse x into 0..1 along the track. Rest and stay snap to 5; range moves by 1. The
     * min handle cannot pass stayMax and the max handle cannot fall below stayMin.
     */
    private void drag(double mouseX) {
        float t = (float) class_3532.method_15350((mouseX - RX0) / (double) (RX1 - RX0), 0.0, 1.0);
        switch (dragging) {
            case "range" -> range = Math.round(RANGE_LO + t * (RANGE_HI - RANGE_LO));
            case "rest" -> rest = Math.round((REST_LO + t * (REST_HI - REST_LO)) / 5f) * 5;
            case "min" -> stayMin = Math.min(stayMax,
                    Math.round((STAY_LO + t * (STAY_HI - STAY_LO)) / 5f) * 5);
            default -> stayMax = Math.max(stayMin,
                    Math.round((STAY_LO + t * (STAY_HI - STAY_LO)) / 5f) * 5);
        }
        // Stays past STAY_LONGEST jump to STAY_HI. At t = 0.97 the stay is round(184.45 / 5) * 5 =
        // 185, which becomes 190, "forever".
        if (stayMin > STAY_LONGEST) stayMin = STAY_HI;
        if (stayMax > STAY_LONGEST) stayMax = STAY_HI;
        rest = class_3532.method_15340(rest, REST_LO, REST_HI);
        stayMin = class_3532.method_15340(stayMin, STAY_LO, STAY_HI);
        stayMax = class_3532.method_15340(stayMax, STAY_LO, STAY_HI);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double dy) {
        // Each wheel notch moves two rows (28 px) by the sign of dy alone, within 0..maxScroll().
        scroll = class_3532.method_15340(scroll - (int) Math.signum(dy) * ROW * 2, 0, maxScroll());
        return true;
    }

    @Override
    public boolean method_25400(char c, int modifiers) {
        // Control characters and input beyond 32 characters are refused; a new character sends the
        // list back to the top.
        if (c < 32 || search.length() >= 32) return false;
        search = search + c;
        scroll = 0;
        refresh();
        return true;
    }

    @Override
    public boolean method_25404(int code, int scan, int modifiers) {
        // With any of the modifier bits 0xE set, the whole search is cleared; otherwise one
        // character is dropped. Key code 257 saves and leaves, like the Done tag.
        if (code == 259 && !search.isEmpty()) {
            search = (modifiers & 0xE) != 0 ? "" : search.substring(0, search.length() - 1);
            refresh();
            return true;
        }
        if (code == 257) { done(); return true; }
        return super.method_25404(code, scan, modifiers);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * The ids go as strings, with forever stays turned back into 99999. Rest is not in the
     * SetPerch packet and goes as its own message before method_25419 is called.
     */
    private void done() {
        List<String> ids = new ArrayList<>();
        for (class_2960 id : who) ids.add(id.toString());
        NWNetwork.CHANNEL.sendToServer(new ZooPackets.SetPerch(pos, ids,
                range, stayMin >= STAY_HI ? 99999 : stayMin,
                stayMax >= STAY_HI ? 99999 : stayMax));
        class_2487 rest = new class_2487();
        rest.method_10582("Kind", "perch_rest");
        rest.method_10544("Pos", pos.method_10063());
        rest.method_10569("Rest", this.rest);
        KeeperClient.send(rest);
        method_25419();
    }
}
