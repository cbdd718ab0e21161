/*
 * Client screen that edits a perch block entity's settings: which mob types are ticked, how far
 * they come from, a stay window and a rest time. The constructor copies and clamps the block
 * entity's values into local fields and picks bark, board and leaf sprites from its blocks. The
 * list, twigs and tags then change only those fields, and refresh rebuilds the filtered list
 * whenever the search, the filter toggle or the ticks change it. draw paints ground, list, limb,
 * twigs, tags and frame in that order inside a settle-in scale. The settings reach the server only
 * through done; the shoo and leaves tags send their own keeper messages as soon as they are
 * clicked.
 */
package com.torlevik.natureworkshop.perch.client;

import com.torlevik.natureworkshop.keeper.client.KeeperClient;
import com.torlevik.natureworkshop.perch.PerchBlockEntity;
import com.torlevik.natureworkshop.perch.PerchEvents;
import com.torlevik.natureworkshop.perch.Perches;
import com.torlevik.natureworkshop.traiteditor.client.LookProbe;
import com.torlevik.natureworkshop.zoo.ZooPackets;
import com.torlevik.natureworkshop.zoo.client.MobCatalog;
import com.torlevik.terrariums.block.entity.LegacyTags;
import com.torlevik.terrariums.client.render.BlockDraw;
import com.torlevik.terrariums.client.screen.FittedScreen;
import com.torlevik.terrariums.client.screen.Gfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Settings screen for a perch: which mobs may come, how far they come from,
 * how long they stay and how long they rest.
 *
 * <p>Drawn as a branch over a board: the sticks use the perch's bark, the
 * board behind the list is its stripped log or planks, tiled.
 */
public final class PerchScreen extends FittedScreen {

    /**
     * Logical size of the screen; every coordinate below is in this space, before the settle-in
     * scale.
     */
    private static final int W = 364;
    private static final int H = 232;

    private static final int INK = 0xFF3A2A1C;
    private static final int FAINT = 0xFF7A6650;
    private static final int SKY_INK = 0xFF223F2A;        // writing over the sky
    private static final int SKY_FAINT = 0xFF557262;      // captions over the sky
    private static final int TWINE = 0xFFD8C79A;
    private static final int TWINE_DARK = 0xFF9C8A5E;
    private static final int BOARD_WASH = 0xA0F6EEDB;     // wash over the board so text reads on it
    private static final int HIGHLIGHT = 0x40C8A050;      // what is under the pointer
    private static final int FOCUS = 0x50E8C860;          // the mob being shown
    private static final int LEAF = 0xFF4E8A2C;
    private static final int LEAF_HOT = 0xFF79BC3E;       // lifted under the pointer
    private static final int LEAF_EDGE = 0xFF2C5419;
    private static final int LEAF_RIB = 0xFF8FCB5A;
    private static final int GROWTH = 0x7090D060;         // the filled part of a twig, up to its value

    // the branch: limb along the top, twigs under it
    private static final int STICK = 8;
    private static final int TRUNK = 12;
    /**
     * Left panel (list) and right panel (sky) spans; PY0..PY1 is the vertical span both panels
     * share.
     */
    private static final int LP0 = 12, LP1 = 180;
    private static final int RP0 = 192, RP1 = 352;
    private static final int PY0 = 12, PY1 = 220;
    /**
     * The list box is 164 pixels tall (214 - 50), so it shows just under twelve 14-pixel rows at a
     * time.
     */
    private static final int LIST_X0 = 18, LIST_X1 = 172, LIST_Y0 = 50, LIST_Y1 = 214, ROW = 14;
    private static final int LIMB_Y = 74;
    /**
     * Y of each twig's centre line; its caption sits 15 pixels above and its handles straddle it.
     */
    private static final int TWIG_RANGE = 126, TWIG_STAY = 148, TWIG_REST = 170;
    private static final int RX0 = 204, RX1 = 340;        // where a twig's marks sit
    /**
     * Slider bounds. A stay of 190 is the "forever" step past the longest finite stay of 180, and
     * a rest of 0 shows the no-time label.
     */
    private static final int RANGE_LO = 2, RANGE_HI = 32;
    private static final int STAY_LO = 5, STAY_HI = 190, STAY_LONGEST = 180; // 190+ reads "forever"
    private static final int REST_LO = 0, REST_HI = 300;  // 0 = never rest

    /** Id fragments that mark a mob as a perching bird. */
    private static final String[] BIRD_WORDS = {
        "bird", "parrot", "crow", "raven", "eagle", "hawk", "owl", "jay", "sparrow", "finch", "robin",
        "pigeon", "dove", "toucan", "macaw", "cockatoo", "hummingbird", "gull", "falcon", "kestrel",
        "vulture", "heron", "kingfisher", "magpie", "starling", "wren", "swallow", "kookaburra",
        "budgie", "lovebird", "cardinal", "oriole", "hornbill"
    };

    /** A leaf pixel pattern: blade (o), edge (#), rib (|). */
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

    private final BlockPos pos;
    /**
     * Ticked mob ids; LinkedHashSet keeps the order they were added, which is the order done sends
     * them in.
     */
    private final Set<Identifier> who;
    private int range;
    private int stayMin, stayMax;
    private int rest;

    /**
     * Scroll offset in pixels from the top of the list, kept within 0..maxScroll.
     */
    private int scroll;                                // list lives inside the box
    private String search = "";
    private boolean onlyTicked;
    /**
     * The filtered rows currently shown: mod headings (null mob) each followed by the mobs under
     * them that pass the filters.
     */
    private List<MobCatalog.Line> lines = new ArrayList<>();

    /** The mob shown on the limb. */
    @Nullable
    private MobCatalog.Mob focus;
    /**
     * Entity drawn on the limb for the focused mob; null when none is focused or creating it
     * failed.
     */
    @Nullable
    private LivingEntity sketch;
    /**
     * One sketch per mob id, so that revisiting a mob reuses its entity instead of creating a new
     * one.
     */
    private final Map<Identifier, LivingEntity> sketches = new HashMap<>();

    /**
     * Which handle a press grabbed: "range", "rest", "min" or "max", or null when nothing is held;
     * drag switches on it.
     */
    private String dragging;
    /**
     * Set at the start of each draw so tuft, which takes no time argument, can sway in step with
     * the frame.
     */
    private float now;                                 // the animation clock, for the sway
    private final TextureAtlasSprite bark, board, deco;
    @Nullable
    private TextureAtlasSprite leaf;                   // non-null while leafy
    /**
     * Colour of the current leaves, or white when there are none.
     */
    private int leafColour;
    private final int barkColour, decoColour, boardColour;
    private final BlockState barkState;
    private boolean leafy;
    /**
     * Whether the bark has matching leaves; without them the leaves tag is neither drawn nor
     * clickable.
     */
    private final boolean canLeaf;

    // the tag rows
    private static final int TAG_A0 = 184, TAG_A1 = 198, TAG_B0 = 202, TAG_B1 = 216;

    /**
     * Copies the block entity's values into local fields, clamped to the slider ranges. A stay of
     * 99999 or more means forever and maps to STAY_HI; for example, stayMin 99999 and stayMax
     * 99999 both become 190. stayMax is clamped to at least stayMin so the two handles never
     * cross.
     */
    public PerchScreen(BlockPos pos, PerchBlockEntity be) {
        super(Component.translatable("screen.natureworkshop.perch.branch"), W, H, "perch");
        this.pos = pos;
        this.who = new LinkedHashSet<>(be.who());
        this.range = Mth.clamp(be.range(), RANGE_LO, RANGE_HI);
        this.stayMin = be.stayMin() >= 99999 ? STAY_HI : Mth.clamp(be.stayMin(), STAY_LO, STAY_LONGEST);
        this.stayMax = be.stayMax() >= 99999 ? STAY_HI : Mth.clamp(be.stayMax(), stayMin, STAY_LONGEST);
        this.rest = Mth.clamp(be.rest(), REST_LO, REST_HI);

        BlockState b = be.bark();
        this.bark = BranchModel.sprite(b, Direction.NORTH);
        this.barkColour = colour(b, BranchModel.tint(b, Direction.NORTH));
        BlockState s = stripped(b);
        // The board uses the stripped log or the planks when one exists; otherwise it falls back
        // to the bark block itself, sampled from its DOWN face.
        this.board = BranchModel.sprite(s == null ? b : s, s == null ? Direction.DOWN : Direction.NORTH);
        this.boardColour = colour(s == null ? b : s,
            BranchModel.tint(s == null ? b : s, s == null ? Direction.DOWN : Direction.NORTH));
        this.barkState = b;
        this.canLeaf = Perches.leavesFor(b) != null;

        // Sets leafy, leaf and leafColour from the perch's current leaves before deco is picked
        // below.
        leaves(be.leaves());
        // deco feeds the frame tufts and is fixed here: the perch's leaves, else the bark's
        // matching leaves, else oak. Toggling the leaves tag later changes leafy and leaf but not
        // deco.
        BlockState l = be.leaves() != null ? be.leaves() : Perches.leavesFor(b);
        if (l == null) l = Blocks.OAK_LEAVES.defaultBlockState();
        this.deco = BranchModel.sprite(l, Direction.NORTH);
        this.decoColour = colour(l, BranchModel.tint(l, Direction.NORTH));
        // Builds the first list before anything reads lines or maxScroll.
        refresh();

        // Show the first ticked mob that the catalogue knows.
        for (Identifier id : who) {
            // Ids the catalogue cannot find are skipped, so the limb may start empty even when
            // mobs are ticked.
            MobCatalog.Mob m = MobCatalog.find(id);
            if (m != null) {
                look(m);
                break;
            }
        }
    }

    /** Set or clear the leaves, with their sprite and colour. */
    private void leaves(@Nullable BlockState l) {
        // leafy and leaf are set together from the same argument, so leaf is non-null exactly when
        // leafy is true.
        this.leafy = l != null;
        this.leaf = l == null ? null : BranchModel.sprite(l, Direction.NORTH);
        this.leafColour = l == null ? 0xFFFFFFFF : colour(l, BranchModel.tint(l, Direction.NORTH));
    }

    /** A material's own colour: untinted when the model has no say. */
    private static int colour(BlockState state, int tint) {
        // A negative tint means the model gives this face no tint index, so the colour stays
        // white; otherwise the resolved tint is taken and its alpha byte masked off.
        return tint < 0 ? 0xFFFFFF : (BlockDraw.tint(state, null, null, tint) & 0xFFFFFF);
    }

    /**
     * The stripped variant of a log, else the planks it is cut into; the log
     * itself if already stripped, null if neither exists.
     */
    @Nullable
    private static BlockState stripped(BlockState bark) {
        // Tries, within the log's own namespace, "stripped_" + path first, then the planks named
        // after a known log suffix. For example, "crimson_stem" tries "stripped_crimson_stem" and
        // then "crimson_planks".
        Identifier id = BuiltInRegistries.BLOCK.getKey(bark.getBlock());
        String path = id.getPath();
        if (path.startsWith("stripped_")) return bark;
        List<String> tries = new ArrayList<>();
        tries.add("stripped_" + path);
        for (String end : new String[] {"_log", "_wood", "_stem", "_hyphae"}) {
            if (path.endsWith(end)) tries.add(path.substring(0, path.length() - end.length()) + "_planks");
        }
        for (String t : tries) {
            Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(
                Identifier.fromNamespaceAndPath(id.getNamespace(), t));
            // An id that resolves to air is treated the same as one that is missing.
            if (block.isPresent() && block.get() != Blocks.AIR) return block.get().defaultBlockState();
        }
        return null;
    }

    /**
     * Lower-cases the text and keeps only letters and digits, so "Iron Golem" and the search
     * "iron-g" reduce to "irongolem" and "irong", and the second is contained in the first.
     */
    private static String plain(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toLowerCase(Locale.ROOT).toCharArray()) {
            if (Character.isLetterOrDigit(c)) out.append(c);
        }
        return out.toString();
    }

    /**
     * A heading is held back until the first mob beneath it passes the filters, so a mod whose
     * mobs are all filtered out loses its heading too. The search matches the name, the mod or the
     * full id.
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
            if (!q.isEmpty() && !plain(line.mob().name()).contains(q)
                && !plain(line.mob().mod()).contains(q)
                && !plain(line.mob().id().toString()).contains(q)) continue;
            if (heading != null) {
                out.add(heading);
                heading = null;
            }
            out.add(line);
        }
        lines = out;
        // The rebuilt list may be shorter, so the scroll is pulled back inside the new range.
        scroll = Mth.clamp(scroll, 0, maxScroll());
    }

    private int maxScroll() {
        // Rows past what the box shows; for example, 20 rows span 280 pixels, which leaves 116 to
        // scroll, while 11 rows give 0.
        return Math.max(0, lines.size() * ROW - (LIST_Y1 - LIST_Y0));
    }

    /**
     * Creates the entity at most once per id. If creation throws or yields a non-living entity,
     * the function returns null, computeIfAbsent records nothing, and a later look tries again.
     */
    private void look(MobCatalog.Mob mob) {
        focus = mob;
        sketch = sketches.computeIfAbsent(mob.id(), id -> {
            Minecraft mc = Minecraft.getInstance();
            try {
                Entity e = LegacyTags.create(mob.type(), mc.level, EntitySpawnReason.LOAD);
                if (!(e instanceof LivingEntity living)) return null;
                // Aquatic mobs are put through the probe's submerge step before they are cached.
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

    /* ----------------------------------------------------------------- draw */

    @Override
    protected void draw(Gfx gfx, int mx, int my, float partialTick) {
        float t = this.age + partialTick;
        this.now = t;
        // The whole board settles in from slightly smaller.
        float settle = Mth.clamp(t / 6f, 0f, 1f);
        // Ease-out from 0.95 to full size over the first six ticks; at t = 3, settle is 0.5 and s
        // is 0.95 + 0.05 * 0.75 = 0.9875.
        float s = 0.95f + 0.05f * (1f - (1f - settle) * (1f - settle));
        gfx.pose().pushPose();
        // Scales about the centre of the board rather than its top-left corner.
        gfx.pose().translate(W / 2f, H / 2f, 0);
        gfx.pose().scale(s, s, 1);
        gfx.pose().translate(-W / 2f, -H / 2f, 0);

        // Drawn back to front: the frame comes last so its sticks cover the panel edges and the
        // base of the limb.
        drawGround(gfx, t);
        drawList(gfx, mx, my);
        drawLimb(gfx, t);
        drawTwigs(gfx, mx, my);
        drawTags(gfx, mx, my);
        drawFrame(gfx, t);

        gfx.pose().popPose();
    }

    /** The board under the list, and the sky and hills the branch reaches over. */
    private void drawGround(Gfx gfx, float t) {
        // Tile the board across the left panel.
        scissor(gfx, LP0, PY0, LP1, PY1);
        // The left panel is 168 pixels wide, so the last 16-pixel tile overhangs it; the scissor
        // trims the overhang.
        tint(gfx, boardColour, 1f);
        for (int y = PY0; y < PY1; y += 16) {
            for (int x = LP0; x < LP1; x += 16) part(gfx, board, x, y, 16, 16, 0, 0, 16, 16);
        }
        untint(gfx);
        gfx.disableScissor();
        // A wash so the names read over the grain.
        gfx.fill(LP0, PY0, LP1, PY1, BOARD_WASH);
        gfx.fillGradient(RP0, PY0, RP1, PY1, 0xFFA6D3E8, 0xFFE2EFD6);
        // Two rolling hill lines along the foot of the sky.
        for (int x = RP0; x < RP1; x++) {
            // Each hill height is a sum of two sines; the far line stays between about 9 and 23
            // pixels and the near line between about 3 and 13, and the near one is filled second
            // so it sits in front.
            int far = Math.round(16 + 4 * Mth.sin(x * 0.19f) + 3 * Mth.sin(x * 0.47f + 1));
            int near = Math.round(8 + 3 * Mth.sin(x * 0.29f + 2) + 2 * Mth.sin(x * 0.71f));
            gfx.fill(x, PY1 - far, x + 1, PY1, 0xFFD2E5C6);
            gfx.fill(x, PY1 - near, x + 1, PY1, 0xFFBFD9B2);
        }
    }

    /* ----------------------------------------------------------------- list */

    private void drawList(Gfx gfx, int mx, int my) {
        text(gfx, Component.translatable("screen.natureworkshop.perch.who").getString(), LIST_X0, 18, INK);
        String count = Component.translatable("screen.natureworkshop.perch.ticked", who.size()).getString();
        text(gfx, count, LIST_X1 - font.width(count), 18, FAINT);

        // Search field and the Only toggle side by side.
        int sy = 32;
        int chipX = 130;
        gfx.fill(LIST_X0, sy, chipX - 4, sy + 13, 0x26000000);
        gfx.fill(LIST_X0, sy, chipX - 4, sy + 1, 0x40000000);
        gfx.fill(LIST_X0, sy + 12, chipX - 4, sy + 13, 0x50FFFFFF);
        boolean empty = search.isEmpty();
        String shown = empty ? Component.translatable("screen.natureworkshop.perch.search").getString() : search;
        // Placeholder text is cut from its end, while typed text is cut from its start, so the
        // newest characters stay beside the caret; the usable width is 100 pixels.
        while (font.width(shown) > chipX - LIST_X0 - 12 && shown.length() > 1) {
            shown = empty ? shown.substring(0, shown.length() - 1) : shown.substring(1);
        }
        text(gfx, shown, LIST_X0 + 3, sy + 3, empty ? FAINT : INK);
        // The caret blinks, showing for six ticks and hiding for six.
        if ((age / 6) % 2 == 0) {
            int cx = empty ? LIST_X0 + 1 : LIST_X0 + 3 + font.width(shown) + 1;
            gfx.fill(cx, sy + 2, cx + 1, sy + 11, INK);
        }
        tag(gfx, new int[] {chipX, sy, LIST_X1, sy + 13},
            Component.translatable("screen.natureworkshop.perch.only").getString(),
            onlyTicked, in(mx, my, chipX, sy, LIST_X1, sy + 13));

        scissor(gfx, LIST_X0, LIST_Y0, LIST_X1, LIST_Y1);
        for (int i = 0; i < lines.size(); i++) {
            // Rows lying wholly outside the box are skipped; the scissor trims the ones that are
            // partly inside.
            int y = LIST_Y0 + i * ROW - scroll;
            if (y + ROW < LIST_Y0 || y > LIST_Y1) continue;
            MobCatalog.Line line = lines.get(i);
            if (line.mob() == null) {
                // A mod heading, underlined.
                text(gfx, font.plainSubstrByWidth(line.mod(), (LIST_X1 - LIST_X0) - 4),
                    LIST_X0 + 1, y + 4, FAINT);
                int w = Math.min(LIST_X1 - LIST_X0, font.width(line.mod()) + 4);
                gfx.fill(LIST_X0, y + ROW - 2, LIST_X0 + w, y + ROW - 1, 0x50000000);
                gfx.fill(LIST_X0, y + ROW - 1, LIST_X0 + w, y + ROW, 0x50FFFFFF);
                continue;
            }
            MobCatalog.Mob mob = line.mob();
            boolean on = who.contains(mob.id());
            // Requiring the pointer inside the list box keeps clipped rows above or below it from
            // lighting up.
            boolean hot = my >= LIST_Y0 && my < LIST_Y1 && in(mx, my, LIST_X0, y, LIST_X1, y + ROW);
            // The row highlight starts right of the tick box.
            if (mob == focus) {
                // The focused mob keeps its own tint even under the pointer.
                gfx.fill(LIST_X0 + 13, y + 1, LIST_X1, y + ROW, FOCUS);
            } else if (hot) {
                gfx.fill(LIST_X0 + 13, y + 1, LIST_X1, y + ROW, HIGHLIGHT);
            }
            int bx = LIST_X0 + 0;
            int by = y + 1;
            rounded(gfx, bx, by, bx + 11, by + 12, 2, 0x70583A1E);
            rounded(gfx, bx + 1, by + 1, bx + 10, by + 11, 2, 0x30301808);
            gfx.fill(bx + 2, by + 11, bx + 9, by + 12, 0x70FFFFFF);
            if (on) leaf(gfx, BIG_LEAF, bx + 2, by + 1, LEAF, LEAF_EDGE, LEAF_RIB);
            if (!mob.egg().isEmpty()) {
                gfx.pose().pushPose();
                gfx.pose().translate(LIST_X0 + 14, y + 1, 0);
                gfx.pose().scale(0.75f, 0.75f, 1f);
                gfx.raw().item(mob.egg(), 0, 0);
                gfx.pose().popPose();
            }
            text(gfx, font.plainSubstrByWidth(mob.name(), (LIST_X1 - LIST_X0) - 30),
                LIST_X0 + 28, y + 3, on ? INK : FAINT);
        }
        gfx.disableScissor();
        if (lines.isEmpty()) {
            wrapped(gfx, Component.translatable(onlyTicked
                ? "screen.natureworkshop.perch.none_ticked"
                : "screen.natureworkshop.soundboard.nothing"),
                (LIST_X0 + LIST_X1) / 2, LIST_Y0 + 24, LIST_X1 - LIST_X0 - 8, FAINT);
        }
        int max = maxScroll();
        if (max > 0) {
            int track = LIST_Y1 - LIST_Y0;
            // The thumb's share of the track is track / (track + max), with a floor of 12 pixels.
            // With max 116, the bar is 164 * 164 / 280 = 96 and travels over the remaining 68
            // pixels as scroll goes from 0 to 116.
            int bar = Math.max(12, track * track / (track + max));
            int at = LIST_Y0 + (track - bar) * scroll / max;
            gfx.fill(LIST_X1 + 3, LIST_Y0, LIST_X1 + 4, LIST_Y1, 0x40000000);
            stick(gfx, LIST_X1 + 2, at, LIST_X1 + 6, at + bar);
        }
    }

    /* --------------------------------------------------------------- limb */

    private void drawLimb(Gfx gfx, float t) {
        // The limb runs from the middle stick to 334, leaving sky to its right.
        int tip = RP1 - 18;           // where the limb ends

        // With leaves, a short bough rises from the limb and tufts crown it;
        // without, the limb ends in a cut tip.
        boolean leafy = this.leafy && leaf != null;
        // The bough is twelve 3-pixel stick squares, each one step right and one up, giving a
        // diagonal rising from the limb.
        if (leafy) {
            for (int i = 0; i < 12; i++) // the bough rising off the limb
                stick(gfx, RP0 + 100 + i, LIMB_Y - 2 - i,
                    RP0 + 103 + i, LIMB_Y + 1 - i);
        }
        // Tapers from 9 pixels thick at the trunk end to 4 at the tip.
        limb(gfx, RP0, tip, LIMB_Y, STICK + 1, STICK / 2);
        if (leafy) {
            tuft(gfx, RP0 + 114, LIMB_Y - 15, 12, 31, grown(t, 9), 1f, 1f);
            tuft(gfx, tip + 3, LIMB_Y + 1, 16, 37, grown(t, 11), 1f, 1f);
        } else {
            tint(gfx, boardColour, 1f);
            // A 2-pixel strip of the board texture stands for the cut face at the tip.
            part(gfx, board, tip - 1, LIMB_Y, 2, STICK / 2, 7, 6, 2, STICK / 2);
            untint(gfx);
        }

        // The mob stands on the limb, clipped to the sky above it.
        if (sketch != null) {
            float fit = 54f;
            // The larger of the box height and 1.2 times its width governs the fit. For a 0.9 by
            // 0.5 box, worst is 0.9, k is 60 and drop is 27, and drop lifts the mob above the limb
            // by half of that scaled height.
            float worst = Math.max(sketch.getBbHeight(), sketch.getBbWidth() * 1.2f);
            float k = fit / Math.max(0.2f, worst);
            float drop = sketch.getBbHeight() * k / 2f;
            // Clipping ends at the limb's underside, so a mob that reaches past the sky stays
            // above it.
            scissor(gfx, RP0, PY0, RP1, LIMB_Y + STICK);
            try {
                // The last argument grows by 1.2 per tick. Any runtime failure while drawing the
                // mob only skips it for this frame.
                LookProbe.drawMob(gfx, sketch, RP0 + (RP1 - RP0) / 2f, LIMB_Y + 1 - drop, fit, 200f + t * 1.2f);
            } catch (RuntimeException ignored) {}
            gfx.disableScissor();
        }

        // Name and mod beneath the limb.
        int cx = RP0 + (RP1 - RP0) / 2;
        if (focus != null) {
            centered(gfx, font.plainSubstrByWidth(focus.name(), (RP1 - RP0) - 8), cx, 88, SKY_INK);
            centered(gfx, font.plainSubstrByWidth(focus.mod(), (RP1 - RP0) - 8), cx, 98, SKY_FAINT);
        } else {
            wrapped(gfx, Component.translatable("screen.natureworkshop.perch.look"),
                cx, 32, 136, SKY_FAINT);
        }
    }

    /* --------------------------------------------------------------- twigs */

    private void drawTwigs(Gfx gfx, int mx, int my) {
        // The range twig.
        text(gfx, Component.translatable("screen.natureworkshop.perch.range", range).getString(),
            RX0 - 2, TWIG_RANGE - 15, SKY_INK);
        twig(gfx, TWIG_RANGE, RANGE_LO, RANGE_HI, 5);
        // at maps a value onto the twig: a range of 17 lands at 204 + round(136 * 15 / 30) = 272.
        int r = at(range, RANGE_LO, RANGE_HI);
        gfx.fill(RX0, TWIG_RANGE - 2, r, TWIG_RANGE - 1, GROWTH);
        boolean rangeHot = "range".equals(dragging) || near(mx, my, TWIG_RANGE);
        // The leaf is seven pixels wide, so offsetting it by 3 centres it on the value.
        leaf(gfx, BIG_LEAF, r - 3, TWIG_RANGE - 5, rangeHot ? LEAF_HOT : LEAF, LEAF_EDGE, LEAF_RIB);

        // Stay: two leaves on one twig, a range of its own.
        text(gfx, Component.translatable("screen.natureworkshop.perch.stay",
            time(stayMin), time(stayMax)).getString(), RX0 - 2, TWIG_STAY - 15, SKY_INK);
        twig(gfx, TWIG_STAY, STAY_LO, STAY_HI, 30);
        int a = at(stayMin, STAY_LO, STAY_HI);
        int b = at(stayMax, STAY_LO, STAY_HI);
        gfx.fill(a, TWIG_STAY - 2, b, TWIG_STAY - 1, GROWTH);
        boolean stayHot = near(mx, my, TWIG_STAY);
        // When not dragging, the handle nearer the pointer lights up; a tie goes to the min
        // handle, so exactly one lights at a time.
        boolean hotA = "min".equals(dragging) || (dragging == null && stayHot
            && Math.abs(mx - a) <= Math.abs(mx - b));
        boolean hotB = "max".equals(dragging) || (dragging == null && stayHot
            && Math.abs(mx - b) < Math.abs(mx - a));
        leaf(gfx, BIG_LEAF, a - 3, TWIG_STAY - 5, hotA ? LEAF_HOT : LEAF, LEAF_EDGE, LEAF_RIB);
        leaf(gfx, BIG_LEAF, b - 3, TWIG_STAY - 5, hotB ? LEAF_HOT : LEAF, LEAF_EDGE, LEAF_RIB);

        // Rest.
        text(gfx, Component.translatable("screen.natureworkshop.perch.rest",
            rest == 0 ? Component.translatable("screen.natureworkshop.perch.no_time").getString() : span(rest))
            .getString(), RX0 - 2, TWIG_REST - 15, SKY_INK);
        // Rest is snapped to 5-second steps by drag, and 0 shows the no-time label instead of a
        // span.
        twig(gfx, TWIG_REST, REST_LO, REST_HI, 30);
        int r2 = at(rest, REST_LO, REST_HI);
        gfx.fill(RX0, TWIG_REST - 2, r2, TWIG_REST - 1, GROWTH);
        boolean restHot = "rest".equals(dragging) || near(mx, my, TWIG_REST);
        leaf(gfx, BIG_LEAF, r2 - 3, TWIG_REST - 5, restHot ? LEAF_HOT : LEAF, LEAF_EDGE, LEAF_RIB);
    }

    /** A twig under the branch, with small marks where the values are. */
    private void twig(Gfx gfx, int y, int lo, int hi, int step) {
        stick(gfx, RX0 - 4, y - 1, RX1 + 4, y + 2);
        boolean up = true;
        for (int v = lo; v <= hi; v++) {
            // Marks go at both ends and at each step counted from lo, or from 0 when lo is a
            // multiple of step. The range twig (2..32, step 5) gets 2, 7, ..., 32, the stay twig
            // gets 5, 35, ..., 185 plus 190, and the rest twig gets 0, 30, ..., 300.
            if (v != lo && v != hi && (v - (lo % step == 0 ? 0 : lo)) % step != 0) continue;
            int x = at(v, lo, hi);
            gfx.fill(x, up ? y - 3 : y + 2, x + 1, up ? y - 1 : y + 4, 0xA0503A22);
            // Marks alternate above and below the twig so close marks stay apart.
            up = !up;
        }
    }

    private int at(int v, int lo, int hi) {
        // Linear from RX0 at lo to RX1 at hi; values outside lo..hi land off the ends of the twig.
        return RX0 + Math.round((float) (RX1 - RX0) * (v - lo) / (hi - lo));
    }

    private boolean near(double mx, double my, int y) {
        // The hit area runs 5 pixels past each end of the twig and from 7 above to 8 below its
        // line.
        return in(mx, my, RX0 - 5, y - 7, RX1 + 5, y + 8);
    }

    private static String time(int seconds) {
        // 190 is the forever step; every lower stay prints as a finite span.
        if (seconds >= STAY_LONGEST + 10) return Component.translatable("screen.natureworkshop.perch.forever").getString();
        return span(seconds);
    }

    /** A finite length of time in minutes and seconds. */
    private static String span(int seconds) {
        // For example, 45 gives "45s", 120 gives "2m" and 75 gives "1m 15s".
        return seconds < 60 ? seconds + "s"
            : (seconds / 60) + "m" + (seconds % 60 == 0 ? "" : " " + (seconds % 60) + "s");
    }

    /* ------------------------------------------------- tags under the twigs */

    private int[] tagBirds() {
        // Two rows of tags: usual birds and none on the upper row; shoo, leaves and done on the
        // lower, where leaves and done share the edge at RP0 + 122.
        return new int[] {RP0 + 4, TAG_A0, RP0 + 80, TAG_A1};
    }

    private int[] tagClear() {
        return new int[] {RP0 + 84, TAG_A0, RP0 + 156, TAG_A1};
    }

    private int[] tagShoo() {
        return new int[] {RP0 + 4, TAG_B0, RP0 + 70, TAG_B1};
    }

    private int[] tagLeaves() {
        return new int[] {RP0 + 73, TAG_B0, RP0 + 122, TAG_B1};
    }

    private int[] tagDone() {
        return new int[] {RP0 + 122, TAG_B0, RP0 + 156, TAG_B1};
    }

    private void drawTags(Gfx gfx, int mx, int my) {
        tag(gfx, tagBirds(), Component.translatable("screen.natureworkshop.perch.usual_birds").getString(),
            false, over(mx, my, tagBirds()));
        tag(gfx, tagClear(), Component.translatable("screen.natureworkshop.perch.none").getString(),
            false, over(mx, my, tagClear()));
        tag(gfx, tagShoo(), Component.translatable("screen.natureworkshop.perch.shoo").getString(),
            false, over(mx, my, tagShoo()));
        if (canLeaf) {
            tag(gfx, tagLeaves(), Component.translatable("screen.natureworkshop.perch.leaves").getString(),
                leafy, over(mx, my, tagLeaves()));
        }
        // Done is always drawn green.
        tag(gfx, tagDone(), Component.translatable("gui.done").getString(),
            true, over(mx, my, tagDone()));
    }

    private boolean over(int mx, int my, int[] b) {
        return in(mx, my, b[0], b[1], b[2], b[3]);
    }

    /** A tag with clipped left corners and a tie hole; lifts by a pixel when hot. */
    private void tag(Gfx gfx, int[] b, String label, boolean green, boolean hot) {
        // A hot tag is drawn one pixel higher, and its mid line moves with it.
        int x0 = b[0], y0 = b[1] - (hot ? 1 : 0), x1 = b[2], y1 = b[3] - (hot ? 1 : 0);
        int mid = (y0 + y1) / 2;
        gfx.fill(x0 + 2, y0 + 2, x1 + 1, y1 + 1, 0x40000000);
        int edge = green ? 0xFF2F5A22 : 0xFF5B4128;
        for (int y = y0; y < y1; y++) {
            // The cut is 3 pixels on the first and last row, then 2 and 1, then 0, which clips the
            // left corners; the right edge stays square.
            int cut = Math.max(0, 3 - Math.min(y - y0, y1 - 1 - y));
            gfx.fill(x0 + cut, y, x1, y + 1, edge);
        }
        // Planks behind the label, washed over below.
        scissor(gfx, x0 + 1, y0 + 1, x1 - 1, y1 - 1);
        tint(gfx, boardColour, 1f);
        for (int tx = x0; tx < x1; tx += 16) part(gfx, board, tx, y0, 16, 16, 0, 0, 16, 16);
        untint(gfx);
        gfx.disableScissor();
        // The same corner cut, one pixel inside, lays the wash over the planks so the label reads.
        for (int y = y0 + 1; y < y1 - 1; y++) {
            int cut = Math.max(0, 3 - Math.min(y - y0, y1 - 1 - y));
            gfx.fill(x0 + 1 + cut, y, x1 - 1, y + 1,
                green ? (hot ? 0x9078B850 : 0xA0609F40) : (hot ? 0x70FFFFFF : 0x90F6EEDB));
        }
        // the hole in the tag, to tie it by
        gfx.fill(x0 + 3, mid - 1, x0 + 5, mid + 1, 0xC0000000);
        // The label is centred in the space right of the tie hole and cut to the tag width less
        // 10.
        centered(gfx, font.plainSubstrByWidth(label, (x1 - x0) - 10), (x0 + 5 + x1) / 2, mid - 4,
            green ? 0xFFFFFFFF : INK);
    }

    /* ---------------------------------------------------------------- frame */

    private void drawFrame(Gfx gfx, float t) {
        // Bark sticks round the edges and between the panels, lashed at the
        // joints, with tufts of leaves growing in on them.
        int[][] sticks = {
            {0, PY0 - 8, W, PY0},              // top
            {0, PY1, W, PY1 + 8},              // bottom
            {LP0 - 8, 0, LP0, H},              // left
            {RP1, 0, RP1 + 8, H},              // right
            {LP1, PY0 - 8, RP0, PY1 + 8}       // between the panels
        };
        // Every shadow is laid before any stick, so no stick's shadow falls over another stick.
        for (int[] s : sticks) gfx.fill(s[0] + 2, s[1] + 2, s[2] + 2, s[3] + 2, 0x48000000); // the shadow first
        stick(gfx, LP0 - 8, 0, LP0, H);
        stick(gfx, RP1, 0, RP1 + 8, H);
        stick(gfx, 0, PY0 - 8, W, PY0);
        stick(gfx, 0, PY1, W, PY1 + 8);
        stick(gfx, LP1, PY0 - 8, RP0, PY1 + 8);
        // shadow where the limb leaves the middle stick
        gfx.fill(RP0 - 2, LIMB_Y - 1, RP0, LIMB_Y + 10, 0x30000000);
        // Lashings bind the four outer corners and the two places where the middle stick meets the
        // top and bottom sticks.
        for (int[] c : new int[][] {{LP0 - 8, PY0 - 8}, {RP1, PY0 - 8},
            {LP0 - 8, PY1}, {RP1, PY1}}) {
            lash(gfx, c[0], c[1], c[0] + 8, c[1] + 8);
        }
        lash(gfx, LP1, PY0 - 8, RP0, PY0);
        lash(gfx, LP1, PY1, RP0, PY1 + 8);
        // two small twigs rising off the top stick, each crowned by a tuft
        for (int i = 0; i < 7; i++) {
            // Seven stepped 2-pixel squares make each twig climb diagonally above the top of the
            // board, one away from each side.
            stick(gfx, LP0 + 100 - i, 3 - i, LP0 + 102 - i, 5 - i, true, false);
            stick(gfx, RP1 - 90 + i, 3 - i, RP1 - 88 + i, 5 - i, true, false);
        }
        // Each tuft's delay is offset from the others', so the tufts grow in one after another
        // over the first 16 ticks.
        tuft(gfx, 104f, -5f, 10, 9, grown(t, 7), 1f, 1f);
        tuft(gfx, 271f, -5f, 10, 10, grown(t, 8), 1f, 1f);
        tuft(gfx, 6f, 6f, 22, 1, grown(t, 3), 1f, 1f);
        tuft(gfx, 22f, 2f, 14, 2, grown(t, 4), 1f, 1f);
        tuft(gfx, 186f, 4f, 24, 3, grown(t, 5), 1f, 1f);
        tuft(gfx, 168f, 2f, 12, 4, grown(t, 6), 1f, 1f);
        tuft(gfx, 356f, 8f, 22, 5, grown(t, 4), 1f, 1f);
        tuft(gfx, 338f, 2f, 12, 6, grown(t, 6), 1f, 1f);
        tuft(gfx, 6f, 224f, 18, 7, grown(t, 5), 1f, 1f);
        tuft(gfx, 186f, 228f, 16, 8, grown(t, 7), 1f, 1f);
    }

    /** Eased growth 0..1, starting `delay` ticks in and taking five ticks. */
    private float grown(float t, int delay) {
        // Zero until `delay`, one from delay + 5, eased out; at delay + 2.5, g is 0.5 and growth
        // is 0.75.
        float g = Mth.clamp((t - delay) / 5f, 0f, 1f);
        return 1f - (1f - g) * (1f - g);
    }

    /** A stick from one corner to another, laid along its longer side. */
    private void stick(Gfx gfx, int x0, int y0, int x1, int y1) {
        // Wider than tall counts as horizontal, so the bark grain runs along the stick's length.
        stick(gfx, x0, y0, x1, y1, x1 - x0 > y1 - y0, false);
    }

    /**
     * A stick painted with the bark. `flat` rotates the texture so the grain
     * runs along a horizontal stick; `topped` samples from the sprite's left
     * edge instead of centring the crop.
     */
    private void stick(Gfx gfx, int x0, int y0, int x1, int y1, boolean flat, boolean topped) {
        // across is the stick's thickness and along its length, whichever way it lies; the sprite
        // is laid in those local axes.
        int across = flat ? (y1 - y0) : (x1 - x0);
        int along = flat ? (x1 - x0) : (y1 - y0);
        Gfx.Pose pose = gfx.pose();
        pose.pushPose();
        if (flat) {
            // Turning the pose 90 degrees about the right end maps local x onto screen y and local
            // y onto screen -x, so the local strip covers x1 - along..x1 by y0..y0 + across.
            pose.translate(x1, y0, 0);
            gfx.raw().pose().rotate((float) Math.toRadians(90));
        } else {
            pose.translate(x0, y0, 0);
        }
        tint(gfx, barkColour, 1f);
        // One continuous run of the sprite down the stick's length, wrapping
        // every 16 pixels from a position-dependent start.
        int u = topped ? 0 : Math.max(0, (16 - Math.min(16, across)) / 2);
        // The start depends on the screen position, so neighbouring pieces, such as the 2-pixel
        // limb segments, continue one grain instead of each restarting the texture.
        int start = flat ? ((-x1) & 15) : (y0 & 15);
        for (int v = 0, run; v < along; v += run) {
            int tv = (start + v) & 15;
            // Each run stops at the edge of the sprite. With start 5 and length 30, the runs are
            // 11, 16 and 3.
            run = Math.min(along - v, 16 - tv);
            part(gfx, bark, 0, v, across, run, u, tv, Math.min(16, across), run);
        }
        untint(gfx);
        pose.popPose();
        if (flat) {
            // Light along the top or left edge and shade over the bottom or right third give the
            // stick a rounded look.
            gfx.fill(x0, y0, x1, y0 + 1, 0x38FFFFFF);
            gfx.fill(x0, y1 - Math.max(1, across / 3), x1, y1, 0x30000000);
            gfx.fill(x0, y1 - 1, x1, y1, 0x30000000);
        } else {
            gfx.fill(x0, y0, x0 + 1, y1, 0x38FFFFFF);
            gfx.fill(x1 - Math.max(1, across / 3), y0, x1, y1, 0x30000000);
            gfx.fill(x1 - 1, y0, x1, y1, 0x30000000);
        }
    }

    /** A horizontal limb tapering from `t0` to `t1` thick. */
    private void limb(Gfx gfx, int x0, int x1, int top, int t0, int t1) {
        int len = x1 - x0;
        // The limb is drawn as 2-pixel stick segments of lerped thickness.
        for (int x = x0; x < x1; x += 2) {   // two passes, so every shadow lies under the wood
            int w = Math.min(2, x1 - x);
            // Thickness is lerped along the length: on the screen's limb (9 to 4 over 142 pixels),
            // 71 pixels in gives round(6.5) = 7.
            int thick = Math.round(Mth.lerp((float) (x - x0) / len, t0, t1));
            gfx.fill(x + 2, top + 2, x + w + 2, top + thick + 2, 0x30000000);
        }
        for (int x = x0; x < x1; x += 2) {
            int w = Math.min(2, x1 - x);
            int thick = Math.round(Mth.lerp((float) (x - x0) / len, t0, t1));
            stick(gfx, x, top, x + w, top + thick, true, true);
        }
    }

    /** Cord lashing one joint. */
    private void lash(Gfx gfx, int x0, int y0, int x1, int y1) {
        int w = x1 - x0, h = y1 - y0;
        for (int i = 0; i < Math.max(w, h) + 2; i += 3) {
            // a and b stop just past the far edge, so once i passes w + 1 or h + 1 the remaining
            // cords in that direction repeat the edge one.
            int a = Math.min(i, w + 1), b = Math.min(i, h + 1);
            gfx.fill(x0 - 1 + a, y0 - 1, x0 + a, y1 + 1, TWINE_DARK); // one cord over, one under
            gfx.fill(x0 - 1, y0 - 1 + b, x1 + 1, y0 + b, TWINE);
        }
        // Outlines top and bottom over the cords so the lashing has a clean edge.
        gfx.fill(x0 - 1, y0 - 1, x1 + 1, y0, TWINE);
        gfx.fill(x0 - 1, y1, x1 + 1, y1 + 1, TWINE_DARK);
    }

    /**
     * A tuft of chunks of the leaf sprite, packed tight and stepped in value.
     * `grown` scales the cluster in; `sway` sets how far it drifts.
     */
    private void tuft(Gfx gfx, float cx, float cy, int size, int seed, float grown, float alpha, float sway) {
        // Nothing is drawn before the tuft has started growing, which also keeps the scale from
        // reaching zero.
        if (grown <= 0f) return;
        boolean own = alpha >= 1f;
        TextureAtlasSprite sprite = deco;
        int colour = decoColour;
        // A fixed seed repeats the same random stream every frame, so a tuft keeps its shape and
        // only its sway moves.
        RandomSource r = RandomSource.create(seed * 341873128712L + 132897987541L);
        float t = now;
        Gfx.Pose pose = gfx.pose();
        pose.pushPose();
        // Sway drifts the tuft on a slow sine and cosine of the clock, with half the amplitude
        // vertically; the seed offsets the phase so tufts drift out of step.
        pose.translate(cx + Mth.sin(t * 0.06f + seed) * sway,
            cy + Mth.cos(t * 0.05f + seed * 1.7f) * sway * 0.5f, 0); // sway
        pose.scale(grown, grown, 1f); // grow in
        int bits = Math.max(4, size / 3);
        for (int i = 0; i < bits; i++) {
            // Chunks are half the size plus up to a third more, kept to 5..16 texels; u and v stay
            // within 0..16 - s so each crop lies inside the sprite.
            int s = Math.min(16, Math.max(5, size / 2 + r.nextInt(Math.max(1, size / 3))));
            int ox = Math.round((r.nextFloat() - 0.5f) * size * 0.75f) - s / 2;
            int oy = Math.round((r.nextFloat() - 0.5f) * size * 0.6f) - s / 2;
            int u = r.nextInt(17 - s);
            int v = r.nextInt(17 - s);
            // The darker half is drawn first, so the brighter chunks cover it.
            float v2 = i < bits / 2 ? 0.7f : 1f; // the first half darker
            tint(gfx, scaleColour(colour, v2), own ? 1f : alpha);
            part(gfx, sprite, ox, oy, s, s, u, v, s, s);
        }
        untint(gfx);
        pose.popPose();
    }

    /** The colour with each channel scaled. */
    private static int scaleColour(int c, float by) {
        // For example, 0xFF8040 scaled by 0.5 gives 0x7F4020; the alpha byte is dropped.
        return (((int) ((c >> 16 & 0xFF) * by)) << 16)
            | (((int) ((c >> 8 & 0xFF) * by)) << 8)
            | ((int) ((c & 0xFF) * by));
    }

    /**
     * Paints one pixel per non-space character: '#' with the edge colour, '|' with the rib colour
     * and anything else with the blade colour.
     */
    private void leaf(Gfx gfx, String[] pattern, int x, int y, int blade, int edge, int rib) {
        for (int row = 0; row < pattern.length; row++) {
            String line = pattern[row];
            for (int col = 0; col < line.length(); col++) {
                char c = line.charAt(col);
                if (c == ' ') continue;
                gfx.fill(x + col, y + row, x + col + 1, y + row + 1,
                    c == '#' ? edge : (c == '|' ? rib : blade));
            }
        }
    }

    /** Paint through an opaque texture at a known state-colour. */
    private void tint(Gfx gfx, int rgb, float alpha) {
        // Tints every texture drawn until untint; each tint call here is paired with an untint
        // once the textures are down.
        gfx.setColor(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, alpha);
    }

    private void untint(Gfx gfx) {
        gfx.setColor(1f, 1f, 1f, 1f);
    }

    /** A u,v,uw,vh region (in 16ths) of a sprite, at this size on the screen. */
    private void part(Gfx gfx, TextureAtlasSprite sprite, int x, int y, int w, int h,
                      int u, int v, int uw, int vh) {
        // aw and ah recover the atlas size in pixels from the sprite's size over its UV span; a
        // 16-pixel sprite spanning 1/64 of the atlas gives 1024.
        int sw = sprite.contents().width(), sh = sprite.contents().height();
        int aw = Math.round(sw / (sprite.getU1() - sprite.getU0()));
        int ah = Math.round(sh / (sprite.getV1() - sprite.getV0()));
        // fx and fy turn 16ths into sprite texels, so on a 32-pixel sprite a u of 4 is 8 texels;
        // at least one texel is always sampled.
        float fx = sw / 16f, fy = sh / 16f;
        gfx.blit(sprite.atlasLocation(), x, y, w, h,
            sprite.getU0() * aw + u * fx, sprite.getV0() * ah + v * fy,
            Math.max(1, Math.round(uw * fx)), Math.max(1, Math.round(vh * fy)), aw, ah);
    }

    /* --------------------------------------------------------------- input */

    @Override
    protected boolean clicked(double mx, double my, int button) {
        // Only the left button edits.
        if (button != 0) return false;
        // These repeat the geometry of the filter toggle in drawList; the two must move together.
        int sy = 32, chipX = 130;
        if (in(mx, my, chipX, sy, LIST_X1, sy + 13)) {
            onlyTicked = !onlyTicked;
            refresh();
            return true;
        }
        if (in(mx, my, LIST_X0, LIST_Y0, LIST_X1, LIST_Y1)) {
            // Turns the pointer into a row index; for example, with scroll 28, a click at y 60
            // gives floor((10 + 28) / 14) = 2.
            int i = (int) Math.floor((my - LIST_Y0 + scroll) / (double) ROW);
            if (i >= 0 && i < lines.size() && lines.get(i).mob() != null) {
                MobCatalog.Mob mob = lines.get(i).mob();
                // remove returns false when the id was not ticked, so the same click ticks an
                // unticked mob and unticks a ticked one.
                if (!who.remove(mob.id())) who.add(mob.id());
                look(mob);
                // With the filter on, the list is rebuilt so an unticked mob drops out of it at
                // once.
                if (onlyTicked) refresh();
            }
            // Clicks on headings or empty space in the list are still consumed.
            return true;
        }
        // Twigs: on the stay twig, the handle nearest the pointer.
        if (near(mx, my, TWIG_RANGE)) {
            dragging = "range";
            drag(mx);
            return true;
        }
        if (near(mx, my, TWIG_REST)) {
            dragging = "rest";
            drag(mx);
            return true;
        }
        if (near(mx, my, TWIG_STAY)) {
            int a = at(stayMin, STAY_LO, STAY_HI), b = at(stayMax, STAY_LO, STAY_HI);
            // Picks the nearer handle, ties going to min. When both handles sit on the same spot
            // and the pointer is to the right, max is taken instead, since min can never pass max
            // and could not move right.
            dragging = Math.abs(mx - a) <= Math.abs(mx - b) && !(a == b && mx > a) ? "min" : "max";
            drag(mx);
            return true;
        }
        int[] s = tagBirds();
        if (in(mx, my, s[0], s[1], s[2], s[3])) {
            usual();
            refresh();
            return true;
        }
        s = tagClear();
        if (in(mx, my, s[0], s[1], s[2], s[3])) {
            who.clear();
            refresh();
            return true;
        }
        s = tagShoo();
        if (in(mx, my, s[0], s[1], s[2], s[3])) {
            // Sends the block position in a keeper frame and plays the flying sound locally; no
            // field on this screen changes.
            CompoundTag frame = new CompoundTag();
            frame.putString("Kind", "perch_shoo");
            frame.putLong("Pos", pos.asLong());
            KeeperClient.send(frame);
            Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.PARROT_FLY, 1f));
            return true;
        }
        s = tagLeaves();
        if (canLeaf && in(mx, my, s[0], s[1], s[2], s[3])) {
            // The leaves are toggled before the frame is built, so "On" carries the new state.
            leaves(leafy ? null : Perches.leavesFor(barkState));
            CompoundTag frame = new CompoundTag();
            frame.putString("Kind", "perch_leaves");
            frame.putLong("Pos", pos.asLong());
            frame.putBoolean("On", leafy);
            KeeperClient.send(frame);
            // The tree says what it did.
            Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(
                    leafy ? SoundEvents.AZALEA_LEAVES_PLACE
                        : SoundEvents.AZALEA_LEAVES_BREAK, 1f));
            return true;
        }
        s = tagDone();
        if (in(mx, my, s[0], s[1], s[2], s[3])) {
            done();
            return true;
        }
        return false;
    }

    /**
     * Adds every catalogue mob in the perching-birds tag or whose id path contains one of the bird
     * words; mobs already ticked stay ticked, and none are removed.
     */
    private void usual() {
        for (MobCatalog.Mob mob : MobCatalog.all()) {
            String path = mob.id().getPath();
            boolean bird = mob.type().builtInRegistryHolder().is(PerchEvents.PERCHING_BIRDS);
            for (String w : BIRD_WORDS) bird |= path.contains(w);
            if (bird) who.add(mob.id());
        }
    }

    @Override
    protected boolean dragged(double mx, double my, double dx, double dy) {
        // Returns false unless a press on a twig set a handle.
        if (dragging == null) return false;
        drag(mx);
        return true;
    }

    @Override
    protected void released() {
        dragging = null;
    }

    private void drag(double mx) {
        // The pointer is clamped to the twig, so dragging past either end pins the value at its
        // bound.
        float t = (float) Mth.clamp((mx - RX0) / (double) (RX1 - RX0), 0, 1);
        switch (dragging) {
            case "range" -> range = Math.round(RANGE_LO + t * (RANGE_HI - RANGE_LO));
            // Rest snaps to 5 seconds. For stay, halfway gives 5 + 0.5 * 185 = 97.5, then 19.5
            // steps, rounded to 20, so 100; min is held at or below max and max at or above min.
            case "rest" -> rest = Math.round((REST_LO + t * (REST_HI - REST_LO)) / 5f) * 5;
            case "min" -> stayMin = Math.min(stayMax, Math.round((STAY_LO + t * (STAY_HI - STAY_LO)) / 5f) * 5);
            default -> stayMax = Math.max(stayMin, Math.round((STAY_LO + t * (STAY_HI - STAY_LO)) / 5f) * 5);
        }
        // A stay past 180, that is 185 or 190, becomes the forever step.
        if (stayMin > STAY_LONGEST) stayMin = STAY_HI;
        if (stayMax > STAY_LONGEST) stayMax = STAY_HI;
        rest = Mth.clamp(rest, REST_LO, REST_HI);
        stayMin = Mth.clamp(stayMin, STAY_LO, STAY_HI);
        stayMax = Mth.clamp(stayMax, STAY_LO, STAY_HI);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Each wheel notch moves two rows (28 pixels) whichever its magnitude, and the wheel
        // scrolls the list wherever the pointer is.
        scroll = Mth.clamp(scroll - (int) Math.signum(dy) * ROW * 2, 0, maxScroll());
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        char c = (char) event.codepoint();
        // Control characters are ignored, and the search stops at 32 characters.
        if (c < 32 || search.length() >= 32) return false;
        search += c;
        // Each typed character returns the list to its top before refresh.
        scroll = 0;
        refresh();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        int scancode = event.scancode();
        int modifiers = event.modifiers();
        if (key == GLFW.GLFW_KEY_BACKSPACE && !search.isEmpty()) {
            // Backspace with Ctrl, Alt or Super held clears the whole search; on its own it drops
            // the last character.
            search = (modifiers & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_ALT | GLFW.GLFW_MOD_SUPER))
                != 0 ? "" : search.substring(0, search.length() - 1);
            refresh();
            return true;
        }
        // Enter saves and closes, just like the done tag.
        if (key == GLFW.GLFW_KEY_ENTER) {
            done();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Sends the ticked ids, range and stay, turning the forever step back into 99999, then rest in
     * a separate keeper frame, then closes. Ticks, range, stay and rest reach the server only from
     * here.
     */
    private void done() {
        List<String> ids = new ArrayList<>();
        for (Identifier id : who) ids.add(id.toString());
        ClientPacketDistributor.sendToServer(new ZooPackets.SetPerch(pos, ids, range,
            stayMin >= STAY_LONGEST + 10 ? 99999 : stayMin,
            stayMax >= STAY_LONGEST + 10 ? 99999 : stayMax), new CustomPacketPayload[0]);
        // Rest travels in its own keeper message.
        CompoundTag tag = new CompoundTag();
        tag.putString("Kind", "perch_rest");
        tag.putLong("Pos", pos.asLong());
        tag.putInt("Rest", rest);
        KeeperClient.send(tag);
        onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
