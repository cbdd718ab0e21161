package com.torlevik.zoosigns.client;

import com.torlevik.terrariums.client.screen.FittedScreen;
import com.torlevik.terrariums.client.screen.Gfx;
import com.torlevik.zoosigns.ExhibitSignBlockEntity;
import com.torlevik.zoosigns.Photos;
import com.torlevik.zoosigns.SignStyles;
import com.torlevik.zoosigns.ZooPackets;
import com.torlevik.zoosigns.ZooSigns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The exhibit-sign workshop: a corkboard with a ruled card of settings on
 * the left and an easel with a live preview of the sign on the right. Edits
 * ride one {@link CompoundTag} draft, sent in a single packet on Done and
 * dropped on Cancel.
 * <p>
 * On opening, the card slides in from the left and the easel drops in from
 * above.
 */
public class ExhibitSignScreen extends FittedScreen {

    private static final Identifier CORK = ZooSigns.id("textures/gui/sign_workshop/cork.png");

    private static final int FIELD_H = 15;
    private static final int OPTION_H = 13;

    private static final String[] SIZE_NAMES = {"1 × 1", "2 × 1", "2 × 2", "3 × 2"};

    private static final int WORDS = 0, BOARD = 1, PICTURE = 2;
    private static final String[] TAB_KEYS = {"words", "board", "picture"};

    private static final int FRAME_DARK = 0xFF4A2E16;
    private static final int FRAME = 0xFF8A5E30;
    private static final int FRAME_LIGHT = 0xFFB98A52;
    private static final int PAPER = 0xFFF6EED8;
    private static final int PAPER_EDGE = 0xFFD8CCAA;
    private static final int RULE = 0x3A58F8C8;
    private static final int MARGIN = 0x55D04A4A;
    private static final int INK = 0xFF22335A;
    private static final int PENCIL = 0xFF6E6A66;
    private static final int CHOSEN = 0xFF8A2A1C;
    private static final int PIN = 0xFFC8322A;
    private static final int PIN_LIGHT = 0xFFF08070;
    private static final int TAG = 0xFFE7C88A;
    private static final int TAG_EDGE = 0xFF9A7A3E;
    private static final int EASEL = 0xFF7A5230;
    private static final int EASEL_DARK = 0xFF4E321A;
    private static final int NOTE = 0xFFFFF7C2;          // sticky note on the easel
    private static final int NOTE_EDGE = 0xFFE0D490;
    private static final int BOOK = 0xFF2F4A3A;          // texture book casing
    private static final int BOOK_LIGHT = 0xFF4E7A5E;
    private static final int BOOK_PAGE = 0xFFFBF6E6;

    // The card on the board: three tabs ride its top.
    private static final int CX0 = 14, CY0 = 14, CX1 = 200, CY1 = 206;

    // The easel beside it.
    private static final int EX0 = 208, EX1 = 346;

    private static final int CHIP_W = 11, CHIP_H = 10;
    private static final int TOGGLE = 11;
    private static final int PALETTE_ROW = 11, PALETTE_COL = 84;   // entry pitch (row height, column width)

    // Styling toggles: one button per flag, in the order they read
    // ("bold italic underlined strikethrough obfuscated").
    private static final int[] TOGGLES = {1, 2, 4, 8, 16};
    private static final String[] TOGGLE_LETTERS = {"B", "I", "U", "S", "?"};
    private static final String[] TOGGLE_KEYS = {"bold", "italic", "underline", "strike", "obfuscated"};

    /** Ticks the opening slide-in takes. */
    private static final float ENTRANCE = 8f;

    private static final int SWATCH = 16, SWATCH_STEP = 18;
    private static final int BOOK_COLS = 9;

    /** One stepped setting on a tab: the draft key and its label key. */
    private record Choice(String key, String label) {}

    // The settings on each tab: words, board, picture.
    private static final Choice[][] CHOICES = {
        {new Choice("Font", "font"), new Choice("Words", "words"), new Choice("Divider", "rule")},
        {new Choice("Shape", "shape"), new Choice("Finish", "material"), new Choice("Trim", "frame"),
            new Choice("Backdrop", "backdrop"), new Choice("Stand", "stand"), new Choice("Size", "size")},
        {new Choice("UsePhoto", "shows"), new Choice("Picture", "framing"),
            new Choice("Turn", "view"), new Choice("Outline", "outline"),
            new Choice("Zoom", "zoom"), new Choice("Align", "place")}
    };

    private final BlockPos pos;
    private final ExhibitSignBlockEntity sign;
    private final ExhibitSignBlockEntity preview;   // a detached copy that the easel draws from the draft

    /** Working copy; Done sends it whole, Cancel drops it. */
    private final CompoundTag draft;

    /**
     * The words stay here, not in the draft, until written() copies them over.
     */
    private final StringBuilder[] fields = new StringBuilder[3];   // Title, Line1, Line2
    private int focus = 0;
    private int tab = 0;
    private boolean palette;

    /** Every backdrop the picker can show: the tray plus this sign's own. */
    private final List<String> backdrops = new ArrayList<>();

    /** Where the animal note was drawn last frame, for clicks. */
    private int[] animalNote = {0, 0, 0, 0};

    // Texture book, open over the backdrop or finish choice.
    private boolean book, bookForMaterial;
    private final StringBuilder search = new StringBuilder();
    private int bookScroll;
    private String bookHover;

    private static List<String> allBlocks;
    private static List<String> allMaterials;

    /** Cached face sprite and tint per backdrop id. */
    private static final Map<String, Object[]> FACES = new HashMap<>();

    ExhibitSignScreen(BlockPos pos, ExhibitSignBlockEntity sign) {
        super(Component.translatable("screen.zoosigns.exhibit_sign"), 360, 224, "exhibit_sign");
        this.pos = pos;
        this.sign = sign;
        draft = sign.saveLook();
        fields[0] = new StringBuilder(sign.title());
        fields[1] = new StringBuilder(sign.line1());
        fields[2] = new StringBuilder(sign.line2());
        backdrops.addAll(List.of(SignLook.BACKDROPS));
        // This keeps the sign's current backdrop reachable by the stepper even when it is not in
        // the tray, and keeps the list from ever being empty.
        if (!backdrops.contains(sign.backdrop())) backdrops.add(sign.backdrop());

        // A detached copy of the sign that the easel renders from the draft.
        preview = new ExhibitSignBlockEntity(pos, sign.getBlockState());
        preview.setLevel(Minecraft.getInstance().level);
    }

    // ---------------------------------------------------------------- draft

    private int get(String key) {
        // A missing key reads as 0, the first value of every stepper.
        return draft.getIntOr(key, 0);
    }

    private void set(String key, int value) {
        draft.putInt(key, value);
    }

    private int[] colours() {
        int[] c = draft.getIntArray("TextColours").orElse(new int[0]);
        // A missing array, or one not of length three, reads as three zeros, colour 0 being the
        // finish's own ink. Callers change the result and write it back with putIntArray.
        return c.length == 3 ? c : new int[3];
    }

    private int[] styles() {
        int[] s = draft.getIntArray("TextStyles").orElse(new int[0]);
        // This follows the same fallback rule as colours(). The bits follow TOGGLES, so 2 marks
        // italic.
        return s.length == 3 ? s : new int[] {0, 2, 0};   // the second line italic by default
    }

    private String backdrop() {
        return draft.getStringOr("Backdrop", "");
    }

    private SignBoard.Finish material() {
        return SignBoard.finish(get("Finish"), draft.getStringOr("FinishBlock", ""));
    }

    private CompoundTag mob() {
        return draft.getCompoundOrEmpty("Mob");
    }

    /** The draft as the sign reads it: the words come from the fields. */
    private CompoundTag written() {
        // Typed words live only in the fields until this copies them in; both the preview and save
        // go through here.
        draft.putString("Title", fields[0].toString());
        draft.putString("Line1", fields[1].toString());
        draft.putString("Line2", fields[2].toString());
        return draft;
    }

    // ---------------------------------------------------------------- steppers

    private int count(String key) {
        return switch (key) {
            case "Font" -> SignStyles.FONTS.length;
            case "Words" -> SignStyles.WORDS.length;
            case "Divider" -> SignStyles.DIVIDERS.length;
            case "Shape" -> SignStyles.SHAPES.length;
            case "Finish" -> SignStyles.FINISHES.length;
            case "Trim" -> SignStyles.TRIMS.length;
            case "Backdrop" -> backdrops.size();
            case "Stand" -> SignStyles.STANDS.length;
            case "Size" -> ExhibitSignBlockEntity.SIZES.length;
            case "Turn" -> ExhibitSignBlockEntity.TURNS.length;
            case "Outline" -> 4;   // four outline modes
            case "Zoom" -> SignStyles.ZOOMS.length;
            case "Picture" -> SignStyles.PICTURES.length;
            // The photo is an option only when a valid one is set.
            case "UsePhoto" -> Photos.validId(draft.getStringOr("Photo", "")) ? 2 : 1;
            default -> SignStyles.ALIGNS.length;   // Align
        };
    }

    private int value(String key) {
        // The list holds ids and the draft holds one id. An id missing from the list reads as
        // index 0 rather than -1.
        if (key.equals("Backdrop")) return Math.max(0, backdrops.indexOf(backdrop()));
        if (key.equals("UsePhoto")) return draft.getBooleanOr("UsePhoto", false) ? 1 : 0;
        return get(key);
    }

    private void step(String key, int by) {
        // floorMod wraps both ways: value 0 stepped by -1 over a count of 4 gives 3. The count
        // must never be zero, which is why the backdrop list always holds at least the sign's own
        // backdrop.
        int next = Math.floorMod(value(key) + by, count(key));
        // Stepping the finish drops any block finish first, so the stepped value is what shows.
        if (key.equals("Finish")) draft.putString("FinishBlock", "");
        // The backdrop is stored in the draft by id, not by index.
        if (key.equals("Backdrop")) draft.putString("Backdrop", backdrops.get(next));
        else if (key.equals("UsePhoto")) draft.putBoolean("UsePhoto", next == 1);
        else set(key, next);
    }

    /** The word for a row's current value, leaning on the shared translated keys. */
    private Component valueName(String key) {
        int v = value(key);
        String k = "screen.zoosigns.exhibit_sign.";
        return switch (key) {
            case "Font" -> Component.translatable(k + "font." + SignStyles.FONTS[v]);
            case "Words" -> Component.translatable(k + "words." + SignStyles.WORDS[v]);
            case "Divider" -> Component.translatable(k + "rule." + SignStyles.DIVIDERS[v]);
            case "Shape" -> Component.translatable(k + "shape." + SignStyles.SHAPES[v]);
            // A block finish names its block; otherwise the finish's own name.
            case "Finish" -> !draft.getStringOr("FinishBlock", "").isEmpty()
                ? SignLook.backdropName(draft.getStringOr("FinishBlock", ""))
                : finishName(v);
            case "Trim" -> Component.translatable(k + "frame." + SignStyles.TRIMS[v]);
            case "Backdrop" -> SignLook.backdropName(backdrop());
            case "Stand" -> Component.translatable(k + "stand." + SignStyles.STANDS[v]);
            case "Size" -> Component.literal(SIZE_NAMES[v]);
            case "Turn" -> Component.translatable(k + "view." + v);
            case "Outline" -> Component.translatable(k + "outline." + v);
            case "Zoom" -> Component.translatable(k + "zoom." + SignStyles.ZOOM_NAMES[v]);
            case "Picture" -> Component.translatable(k + "framing." + SignStyles.PICTURES[v]);
            // Photo, animal, or animal only when there is no photo to pick.
            case "UsePhoto" -> Component.translatable(k + "shows." + (v == 1 ? "photo"
                : count("UsePhoto") > 1 ? "animal" : "animal_only"));
            default -> Component.translatable(k + "place." + SignStyles.ALIGNS[v]);   // Align
        };
    }

    private static Component finishName(int v) {
        // The first eight finishes take their names from the plate_finish keys, the rest from this
        // screen's own.
        return v < 8
            ? Component.translatable("plate_finish.zoosigns." + SignStyles.FINISHES[v])
            : Component.translatable("screen.zoosigns.exhibit_sign.finish." + SignStyles.FINISHES[v]);
    }

    private String kindName() {
        try {
            // Any RuntimeException while resolving the id yields an empty name, which callers
            // treat as no animal.
            return ExhibitSignBlockEntity.kind(mob().getStringOr("id", ""))
                .map(e -> e.getDescription().getString()).orElse("");
        } catch (RuntimeException broken) {
            return "";   // an id that no longer resolves: name nothing
        }
    }

    /** The picker hands its mob here; it lands on the draft like everything else. */
    void chooseMob(CompoundTag look) {
        draft.put("Mob", look.copy());
    }

    // ---------------------------------------------------------------- geometry

    private int top() {
        // 14 + 15 + 11 = 40. The fields then sit at 40, 55 and 70, and the writing section at 88.
        return CY0 + FIELD_H + 11;          // below the tabs
    }

    private int fieldY(int i) {
        return top() + i * FIELD_H;
    }

    private int coloursY() {
        return fieldY(3) + 3;               // the writing section
    }

    /**
     * On the words tab, rows start under the fields and colours (103, 116, 129). On the picture
     * tab they start one field-height down, under the animal button (56 onward). The board tab
     * starts at 40.
     */
    private int choiceY(int i) {
        return switch (tab) {
            case WORDS -> coloursY() + FIELD_H + i * OPTION_H;
            case PICTURE -> top() + FIELD_H + 1 + i * OPTION_H;
            default -> top() + i * OPTION_H;   // BOARD
        };
    }

    private int statusY() {
        // This reads choiceY, which depends on the tab, so it only places the chips right while
        // the words tab is open: 129 + 13 + 3 = 145.
        return choiceY(3) + 3;              // a gap under the three word choices
    }

    private int toolX() {
        return labelX() + 30;
    }

    private int labelX() {
        return CX0 + 20;
    }

    private int valueX() {
        return 86;
    }

    private int rightEdge() {
        return CX1 - 8;
    }

    private int[] tabBox(int i) {
        int w = 53;
        // Tabs start at x = 34, 89 and 144: three 53-wide tabs with 2 between, ending at 197,
        // inside the card's right edge of 200.
        int x = CX0 + 20 + i * (w + 2);
        return new int[] {x, 20, x + w, 34};
    }

    /** The colour button: a swatch, the colour's name, a down-arrow. */
    private int[] colourButton() {
        return new int[] {toolX(), coloursY(), toolX() + 66, coloursY() + PALETTE_ROW};
    }

    /** One style toggle, right of the colour button. */
    private int[] toggle(int k) {
        // x = 134 + 13k, so the fifth toggle runs from 186 to 197.
        int x = toolX() + 70 + k * (TOGGLE + 2);
        return new int[] {x, coloursY(), x + TOGGLE, coloursY() + TOGGLE};
    }

    /** The palette sheet below the colour button: two columns of eight. */
    private int[] paletteBox() {
        int x = toolX();
        int y0 = coloursY() + PALETTE_ROW + 2;
        // The sheet runs from (64, 101) to (238, 195). It is wider than the card and reaches over
        // the easel, hence the raised z when drawn.
        return new int[] {x, y0, x + PALETTE_COL * 2 + 6, y0 + PALETTE_ROW * 8 + 6};
    }

    private int[] paletteEntry(int i) {
        int[] box = paletteBox();
        // Index i fills each column top to bottom: 0 to 7 on the left, 8 to 15 on the right. The
        // box holds sixteen entries; a seventeenth would land in a third column outside it.
        int x = box[0] + 3 + (i / 8) * PALETTE_COL, y = box[1] + 3 + (i % 8) * PALETTE_ROW;
        return new int[] {x, y, x + PALETTE_COL - 1, y + PALETTE_ROW};
    }

    /** The animal button on the picture tab. */
    private int[] animalButton() {
        return new int[] {valueX(), top(), rightEdge(), top() + OPTION_H - 1};
    }

    /** One status chip, in a row on the value side. */
    private int[] chip(int i) {
        int x = valueX() + i * (CHIP_W + 1);
        int y = statusY();
        return new int[] {x, y, x + CHIP_W, y + CHIP_H};
    }

    private int[] doneTag() {
        return new int[] {214, 196, 272, 213};
    }

    private int[] cancelTag() {
        return new int[] {270, 196, 328, 213};
    }

    private int[] bookBox() {
        return new int[] {CX0 + 4, CY0 + 4, CX1 - 4, CY1 - 4};
    }

    private int bookRows() {
        // (202 - 18 - 46) / 18 = 7 rows; the 46 leaves room for the title, the search line and the
        // name at the foot.
        return (bookBox()[3] - bookBox()[1] - 46) / SWATCH_STEP;
    }

    private int[] swatch(int slot) {
        int[] b = bookBox();
        // Nine columns run from x = 26 in steps of 18, the last ending at 186, short of the
        // scrollbar at 188.
        int x = b[0] + 8 + (slot % BOOK_COLS) * SWATCH_STEP;
        int y = b[1] + 30 + (slot / BOOK_COLS) * SWATCH_STEP;
        return new int[] {x, y, x + SWATCH, y + SWATCH};
    }

    private float arrived(float partialTick) {
        float p = Mth.clamp((age + partialTick) / ENTRANCE, 0f, 1f);
        // This is a cubic ease-out: halfway through (p = 0.5), the pieces have covered 1 - 0.125 =
        // 0.875 of the way.
        return 1f - (1f - p) * (1f - p) * (1f - p);
    }

    // ---------------------------------------------------------------- drawing

    @Override
    protected void draw(Gfx gfx, int mx, int my, float partialTick) {
        float e = arrived(partialTick);

        // The corkboard fills the panel edge to edge
        drawBoard(gfx);

        // The card slides in from the left, the easel drops in from above:
        // one translation apiece, over widgets that stay home.
        gfx.pose().pushPose();
        // At e = 0 the card starts 200 to the left, clear of its 186-wide span. Hit boxes are not
        // translated, so clicks land on the resting layout even mid-slide.
        gfx.pose().translate(-(1f - e) * 200f, 0f, 0f);
        // Passing -999 as the mouse x keeps anything from lighting up while the card moves or
        // while the book covers it.
        drawCard(gfx, e < 1f || book ? -999 : mx, my);
        gfx.pose().popPose();
        gfx.pose().pushPose();
        // At e = 0 the easel starts 160 pixels above its resting place.
        gfx.pose().translate(0f, -(1f - e) * 160f, 0f);
        drawEasel(gfx, e < 1f ? -999 : mx, my);
        gfx.pose().popPose();

        // The tags are drawn outside both translations, so they never move.
        tag(gfx, doneTag(), Component.translatable("gui.done").getString(), mx, my);
        tag(gfx, cancelTag(), Component.translatable("gui.cancel").getString(), mx, my);
        if (book) drawBook(gfx, mx, my);
    }

    private void drawBoard(Gfx gfx) {
        gfx.fill(3, 4, W + 3, H + 4, 0x60000000);      // one shadow under the whole panel
        gfx.fill(0, 0, W, H, FRAME_DARK);
        gfx.fill(1, 1, W - 1, H - 1, FRAME);
        gfx.fill(1, 1, W - 1, 2, FRAME_LIGHT);         // lit top edge
        gfx.fill(1, 1, 2, H - 1, FRAME_LIGHT);
        gfx.fill(6, 6, W - 6, H - 6, FRAME_DARK);      // the frame's inner edge
        tile(gfx, CORK, 32, 7, 7, W - 7, H - 7);
        gfx.fill(7, 7, W - 7, 9, 0x40000000);          // shade along the top and left
        gfx.fill(7, 7, 9, H - 7, 0x40000000);
    }

    private void drawCard(Gfx gfx, int mx, int my) {
        // Pinned up: the card casts a shadow of its own
        gfx.fill(CX0 + 3, CY0 + 3, CX1 + 3, CY1 + 3, 0x50000000);
        gfx.fill(CX0, CY0, CX1, CY1, PAPER_EDGE);       // deckled edge
        gfx.fill(CX0 + 1, CY0 + 1, CX1 - 1, CY1 - 1, PAPER);

        // Ruled lines down the whole page
        for (int y = CY0 + 24; y < CY1 - 4; y += 12) {
            gfx.fill(CX0 + 2, y, CX1 - 2, y + 1, RULE);
        }

        // The margin rule, then the red pin up top
        gfx.fill(CX0 + 16, CY0 + 1, CX0 + 17, CY1 - 1, MARGIN);
        disc(gfx, CX0 + 9, CY0 + 6, 3, 0x50000000);     // shadow
        disc(gfx, CX0 + 8, CY0 + 5, 3, PIN);
        disc(gfx, CX0 + 7, CY0 + 4, 1, PIN_LIGHT);

        // The three tabs along the top of the card
        for (int i = 0; i < 3; i++) {
            int[] t = tabBox(i);
            boolean open = i == tab;
            boolean hot = in(mx, my, t[0], t[1], t[2], t[3]);
            if (open || hot) {
                gfx.fill(t[0], t[1], t[2], t[3], open ? 0xFFEDE2C4 : 0xFFF2EAD2);
            }
            gfx.fill(t[0], t[3] - 1, t[2], t[3], open ? INK : PAPER_EDGE);
            centered(gfx, Component.translatable("screen.zoosigns.exhibit_sign.tab." + TAB_KEYS[i]).getString(),
                (t[0] + t[2]) / 2, t[1] + 3, open ? INK : PENCIL);
        }

        switch (tab) {
            case WORDS -> drawWords(gfx, mx, my);
            case BOARD -> drawBoardTab(gfx, mx, my);
            default -> drawPictureTab(gfx, mx, my);
        }
        drawChoices(gfx, mx, my);
        if (palette && tab == WORDS) drawPalette(gfx, mx, my);
    }

    private void drawWords(Gfx gfx, int mx, int my) {
        String[] labels = {"name", "line1", "line2"};
        SignBoard.Finish finish = material();
        int[] colours = colours();
        int[] styles = styles();
        for (int i = 0; i < 3; i++) {
            int y = fieldY(i);
            text(gfx, Component.translatable("screen.zoosigns.exhibit_sign." + labels[i]).getString(),
                labelX(), y + 2, PENCIL);

            // The field: a colour dab, a rule to write on, and the words.
            int fx = valueX(), fw = rightEdge() - fx;
            boolean focused = i == focus;
            // Colour 0 means the finish's own ink; other indices look up TEXT_COLOURS.
            int dab = colours[i] == 0 ? finish.ink() : ExhibitSignBlockEntity.TEXT_COLOURS[colours[i]];
            gfx.fill(fx - 10, y + 2, fx - 4, y + 8, focused ? INK : PAPER_EDGE);
            gfx.fill(fx - 9, y + 3, fx - 5, y + 7, dab);
            gfx.fill(fx, y + 11, rightEdge(), y + 12, focused ? INK : PAPER_EDGE);
            String s = fields[i].toString();
            if (s.isEmpty() && i == 0) {
                // A name may stand blank: the animal's is what shows, said in pencil.
                text(gfx, font.plainSubstrByWidth(kindName(), fw - 6), fx + 4, y + 2, 0xFFA8A090);
            }
            // Shown in the line's own style, without obfuscation.
            Style look = SignLook.style(styles[i] & ~0x10);
            String shown = s;
            // The loop always ends, since the empty string has width 0. The cursor then follows
            // the last shown character, staying at the right end.
            while (font.width(Component.literal(shown).withStyle(look)) > fw - 6) {
                shown = shown.substring(1);   // writing pushes the old words off the left edge
            }
            Component written = Component.literal(shown).withStyle(look);
            gfx.drawString(font, written, fx + 1, y + 2, INK, false);
            // The cursor blinks on a 12-tick cycle, 6 on and 6 off.
            if (focused && (age / 6) % 2 == 0) {
                int cx = fx + 1 + font.width(written);
                gfx.fill(cx, y + 1, cx + 2, y + 10, INK);
            }
        }

        // Text style: the colour button and the five style toggles
        text(gfx, Component.translatable("screen.zoosigns.exhibit_sign.text_style").getString(),
            labelX(), coloursY() + 2, PENCIL);
        int[] cb = colourButton();
        boolean hotColour = !palette && in(mx, my, cb[0], cb[1], cb[2], cb[3]);
        gfx.fill(cb[0], cb[1], cb[2], cb[3], palette || hotColour ? INK : PAPER_EDGE);
        gfx.fill(cb[0] + 1, cb[1] + 1, cb[2] - 1, cb[3] - 1, hotColour ? 0xFFFFFBEA : PAPER);
        swatchOf(gfx, colours[focus], cb[0] + 3, cb[1] + 2, 7);
        String colourName = Component.translatable("screen.zoosigns.exhibit_sign.colour." + colours[focus]).getString();
        text(gfx, font.plainSubstrByWidth(colourName, cb[2] - cb[0] - 22), cb[0] + 13, cb[1] + 2, INK);
        for (int k = 0; k < 3; k++) {   // the drop-down arrow, flipped while open
            int ay = palette ? cb[1] + 4 + k : cb[1] + 6 - k;
            gfx.fill(cb[2] - 8 + k, ay, cb[2] - 3 - k, ay + 1, INK);
        }

        for (int k = 0; k < TOGGLES.length; k++) {
            int[] t = toggle(k);
            boolean on = (styles[focus] & TOGGLES[k]) != 0;
            boolean hot = !palette && in(mx, my, t[0], t[1], t[2], t[3]);
            gfx.fill(t[0], t[1], t[2], t[3], on || hot ? INK : PAPER_EDGE);
            gfx.fill(t[0] + 1, t[1] + 1, t[2] - 1, t[3] - 1, on ? INK : hot ? 0xFFFFFBEA : PAPER);
            // Each letter wears its own toggle, so the button reads itself.
            Component letter = Component.literal(TOGGLE_LETTERS[k]).withStyle(SignLook.style(TOGGLES[k] & ~0x10));
            gfx.drawString(font, letter, (t[0] + t[2]) / 2 - font.width(letter) / 2 + 1, t[1] + 2, on ? PAPER : INK, false);
            if (hot) tooltip = Component.translatable("screen.zoosigns.exhibit_sign." + TOGGLE_KEYS[k]);
        }

        // Status: a row of chips, each naming itself in a tooltip
        int status = get("Status");
        text(gfx, Component.translatable("screen.zoosigns.exhibit_sign.status").getString(), labelX(), statusY() + 1, PENCIL);
        for (int i = 0; i < ExhibitSignBlockEntity.STATUSES.length; i++) {
            int[] b = chip(i);
            boolean chosen = i == status, hot = !palette && in(mx, my, b[0], b[1], b[2], b[3]);
            int colour = i == 0 ? 0xFFF6EED8 : SignLook.STATUS_COLOUR[i];   // the blank swatch reads as the page
            gfx.fill(b[0] - 1, b[1] - 1, b[2] + 1, b[3] + 1, chosen ? INK : hot ? PENCIL : PAPER_EDGE);
            gfx.fill(b[0], b[1], b[2], b[3], colour);
            String code = i == 0 ? "-" : ExhibitSignBlockEntity.STATUSES[i];
            int ink = i >= 5 ? 0xFFFFFFFF : 0xFF141414;                    // the later chips take white letters
            gfx.pose().pushPose();               // the code is scaled down to fit the chip
            gfx.pose().translate((b[0] + b[2]) / 2f, b[1] + 2.5f, 0f);
            gfx.pose().scale(0.7f, 0.7f, 1f);
            gfx.drawString(font, code, -font.width(code) / 2, 0, ink, false);
            gfx.pose().popPose();
            if (hot) tooltip = Component.translatable("screen.zoosigns.exhibit_sign.status." + i);
        }
    }

    private void drawBoardTab(Gfx gfx, int mx, int my) {
        // A note at the foot of the tab about the backdrop book
        Component tip = Component.translatable("screen.zoosigns.exhibit_sign.backdrop_tip");
        float tipScale = 0.8f;                               // small print
        // The tip wraps at 160 / 0.8 = 200 unscaled pixels, so each line is at most 160 wide once
        // scaled.
        List<FormattedCharSequence> tipLines = font.split(tip, (int) (160f / tipScale));
        // Lines are bottom-aligned. Each is 9 * 0.8 = 7.2 high, so two lines start 14.4 above CY1
        // - 4.
        float ty = CY1 - 4 - tipLines.size() * 9 * tipScale;
        for (FormattedCharSequence line : tipLines) {
            gfx.pose().pushPose();
            gfx.pose().translate(115f, ty, 0f);
            gfx.pose().scale(tipScale, tipScale, 1f);
            gfx.drawString(font, line, -font.width(line) / 2, 0, PENCIL, false);
            gfx.pose().popPose();
            ty += 9f * tipScale;
        }
    }

    /** The animal row: a button naming the animal, which opens the mob picker. */
    private void drawPictureTab(Gfx gfx, int mx, int my) {
        text(gfx, Component.translatable("screen.zoosigns.exhibit_sign.animal_label").getString(), labelX(), top() + 2, PENCIL);
        int[] b = animalButton();
        boolean hot = in(mx, my, b[0], b[1], b[2], b[3]);
        gfx.fill(b[0], b[1], b[2], b[3], hot ? INK : PAPER_EDGE);
        gfx.fill(b[0] + 1, b[1] + 1, b[2] - 1, b[3] - 1, hot ? 0xFFFFFBEA : PAPER);
        String name = kindName();
        String shown = name.isEmpty() ? Component.translatable("screen.zoosigns.exhibit_sign.no_animal").getString() : name;
        text(gfx, font.plainSubstrByWidth(shown, b[2] - b[0] - 8), b[0] + 4, b[1] + 2, CHOSEN);
    }

    private void drawChoices(Gfx gfx, int mx, int my) {
        Choice[] list = CHOICES[tab];
        for (int i = 0; i < list.length; i++) {
            Choice c = list[i];
            int y = choiceY(i);
            // A click on the row steps forward, a right-click steps back.
            text(gfx, Component.translatable("screen.zoosigns.exhibit_sign." + c.label()).getString(),
                labelX(), y + 2, PENCIL);

            // A small sample comes first where the family has one.
            int vx = valueX();
            int sample = sample(gfx, c.key(), vx, y + 1);
            String full = valueName(c.key()).getString();
            // The value stops 20 short of the right edge so it clears the two step arrows.
            String value = font.plainSubstrByWidth(full, rightEdge() - 20 - vx - sample);
            text(gfx, value, vx + sample, y + 2, CHOSEN);

            // The step arrows; they stay cold while the palette is open.
            boolean live = !palette;
            // These arrow rectangles match the ones clicked() tests, so change both together.
            arrow(gfx, rightEdge() - 17, y + 1, false, live && in(mx, my, rightEdge() - 18, y, rightEdge() - 9, y + 11));
            arrow(gfx, rightEdge() - 7, y + 1, true, live && in(mx, my, rightEdge() - 8, y, rightEdge() + 1, y + 11));
        }
    }

    /** The dye list, drawn over everything, with live swatches. */
    private void drawPalette(Gfx gfx, int mx, int my) {
        gfx.pose().pushPose();
        // z 200 lifts the sheet over the rest of the card and the easel it overlaps. The book uses
        // 300.
        gfx.pose().translate(0f, 0f, 200f);      // the list floats over the field below
        int[] box = paletteBox();
        int[] colours = colours();
        gfx.fill(box[0] + 2, box[1] + 2, box[2] + 2, box[3] + 2, 0x50000000);
        gfx.fill(box[0], box[1], box[2], box[3], INK);
        gfx.fill(box[0] + 1, box[1] + 1, box[2] - 1, box[3] - 1, PAPER);
        for (int i = 0; i < ExhibitSignBlockEntity.TEXT_COLOURS.length; i++) {
            int[] e = paletteEntry(i);
            boolean chosen = i == colours[focus], hot = in(mx, my, e[0], e[1], e[2], e[3]);
            if (chosen || hot) gfx.fill(e[0], e[1], e[2], e[3], chosen ? 0xFFE6DCC0 : 0xFFF2EBD6);
            swatchOf(gfx, i, e[0] + 2, e[1] + 2, 7);
            text(gfx, font.plainSubstrByWidth(Component.translatable("screen.zoosigns.exhibit_sign.colour." + i).getString(), 68),
                e[0] + 13, e[1] + 2, INK);
        }
        gfx.pose().popPose();
    }

    /** A colour swatch; colour 0 shows the material's own ink. */
    private void swatchOf(Gfx gfx, int colour, int x, int y, int size) {
        SignBoard.Finish finish = material();
        gfx.fill(x - 1, y - 1, x + size + 1, y + size + 1, INK);
        if (colour == 0) {
            // The material's ink over its shine, split on the diagonal
            gfx.fill(x, y, x + size, y + size, finish.shine());
            for (int k = 0; k < size; k++) gfx.fill(x, y + k, x + size - k, y + k + 1, finish.ink());
        } else {
            gfx.fill(x, y, x + size, y + size, ExhibitSignBlockEntity.TEXT_COLOURS[colour]);
        }
    }

    /** A value's preview at the left of its box. Returns the width it took. */
    private int sample(Gfx gfx, String key, int x, int y) {
        if (key.equals("Finish")) {
            gfx.fill(x, y, x + 12, y + 9, 0xFF1E181A);   // a dark frame around the sample
            SignBoard.Finish m = material();
            // This unpacks the 0xRRGGBB tint into a colour multiplier. It is reset after the blit
            // so later draws are not tinted.
            gfx.setColor((m.tint() >> 16 & 0xFF) / 255f, (m.tint() >> 8 & 0xFF) / 255f,
                (m.tint() & 0xFF) / 255f, 1f);
            gfx.blit(x + 1, y + 1, 0, 10, 7, SignBoard.sprite(m.sprite()));
            gfx.setColor(1f, 1f, 1f, 1f);
            // The width returned is the 12-wide frame plus a 3-pixel gap.
            return 15;
        }
        if (key.equals("Backdrop")) {
            gfx.fill(x, y, x + 12, y + 9, 0xFF1E181A);
            drawBackdrop(gfx, backdrop(), x + 1, y + 1, x + 11, y + 8, 14);
            return 15;
        }
        return 0;
    }

    /** A small filled triangle pointing left or right, built from fills. */
    private void arrow(Gfx gfx, int x, int y, boolean right, boolean hot) {
        int c = hot ? CHOSEN : PENCIL;
        for (int i = 0; i < 4; i++) {
            int col = right ? x + 2 + i : x + 5 - i;
            gfx.fill(col, y + 1 + i, col + 1, y + 9 - i, c);
        }
    }

    /** A tag-shaped button with a punched hole. */
    private void tag(Gfx gfx, int[] b, String label, int mx, int my) {
        boolean hot = !book && in(mx, my, b[0], b[1], b[2], b[3]);
        int lift = hot ? -1 : 0;
        gfx.fill(b[0] + 2, b[1] + 2, b[2] + 2, b[3] + 2, 0x50000000);
        // The tag's shape: a point on the left end alone.
        for (int i = 0; i < 4; i++) {
            gfx.fill(b[0] + 4 - i, b[1] + lift + i, b[0] + 5, b[3] + lift - i, TAG_EDGE);
        }
        gfx.fill(b[0] + 4, b[1] + lift, b[2], b[3] + lift, TAG_EDGE);
        for (int i = 0; i < 3; i++) {
            gfx.fill(b[0] + 5 - i, b[1] + lift + 1 + i, b[0] + 6, b[3] + lift - 1 - i, TAG);
        }
        gfx.fill(b[0] + 5, b[1] + lift + 1, b[2] - 1, b[3] + lift - 1, hot ? 0xFFF2DCA8 : TAG);
        disc(gfx, b[0] + 8, (b[1] + b[3]) / 2 + lift, 1, FRAME_DARK);   // the hole
        centered(gfx, label, (b[0] + b[2]) / 2 + 4, b[1] + lift + 5, INK);
    }

    /** A filled disc: one row of fills per scanline. */
    private static void disc(Gfx gfx, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            // The +0.5 rounds the span: for r = 3 the rows are 1, 5, 5, 7, 5, 5, 1 pixels wide.
            int half = (int) Math.floor(Math.sqrt(r * r - dy * dy + 0.5));
            gfx.fill(cx - half, cy + dy, cx + half + 1, cy + dy + 1, color);
        }
    }

    // ---------------------------------------------------------------- easel

    private void drawEasel(Gfx gfx, int mx, int my) {
        // The clamp keeps a stray Size value in the draft from indexing past SIZES.
        int[] size = ExhibitSignBlockEntity.SIZES[Mth.clamp(get("Size"), 0, ExhibitSignBlockEntity.SIZES.length - 1)];
        int sw = size[0], sh = size[1];

        // Pixels per block: as large as fits the opening, at most 84.
        int areaTop = CY0 + 8, areaH = CY1 - 66 - areaTop;   // the opening stops short of the leg feet
        int rw = EX1 - EX0;
        // The opening is 138 - 16 = 122 wide and 118 high. A 1 × 1 sign gets the 84 cap; one 3
        // blocks wide and 2 high gets min(40, 59, 84) = 40.
        int px = Math.min(Math.min((rw - 16) / sw, areaH / sh), 84);
        int x0 = EX0 + (rw - px * sw) / 2, y0 = areaTop + (areaH - px * sh) / 2;
        int cx = EX0 + (EX1 - EX0) / 2;         // the easel stays centred
        int ledge = y0 + px * sh + 2;
        int top = y0 - 10, foot = 190;

        leg(gfx, cx, top, cx - 46, foot, EASEL_DARK);     // the rear leg, in shadow
        leg(gfx, cx, top, cx + 46, foot, EASEL);
        leg(gfx, cx, top, cx - 44, foot, EASEL);
        gfx.fill(cx - 2, top - 2, cx + 2, top + 3, EASEL_DARK);   // nail where the legs meet
        gfx.fill(x0 - 8, ledge, x0 + px * sw + 8, ledge + 4, EASEL);   // the ledge the sign stands on
        gfx.fill(x0 - 8, ledge + 3, x0 + px * sw + 8, ledge + 4, EASEL_DARK);

        // The sign itself, drawn by the real renderer from the draft.
        preview.loadLook(written());
        float bx0 = x0 - 12, by0 = y0 - 12;
        float bx1 = x0 + px * sw + 12, by1 = y0 + px * sh + 12;
        float cxp = (bx0 + bx1) / 2f, cyp = (by0 + by1) / 2f;
        ScenePreview.submit(gfx, bx0, by0, bx1, by1, (pose, buffers) -> {
            // This moves the origin to the sign's bottom-left corner, measured from the centre of
            // the submitted box.
            pose.translate(x0 - cxp, y0 + px * sh - cyp, 0f);
            // The negative y scale turns the model's upward y into the screen's downward y; one
            // block spans px pixels.
            pose.scale(px, -px, px);
            // 0xF000F0 is the packed full-bright light value, so the preview renders at full
            // brightness.
            ExhibitSignRenderer.drawPreview(preview, pose, buffers, 0xF000F0);
        });

        // The animal note under the easel; clicking it opens the picker.
        String name = kindName();
        Component first = name.isEmpty()
            ? Component.translatable("screen.zoosigns.exhibit_sign.no_animal")
            : Component.translatable("screen.zoosigns.exhibit_sign.animal", name);
        Component second = Component.translatable("screen.zoosigns.exhibit_sign.choose");
        int nw = Math.min(rw - 16, Math.max(font.width(first), font.width(second)) + 12);
        int nx = cx - nw / 2, ny = Math.max(ledge + 10, 152);   // clear of the ledge
        // The note's rectangle is stored in untranslated coordinates for clicked(). It lags one
        // frame and only matches the drawing once the easel has landed.
        animalNote = new int[] {nx, ny, nx + nw, ny + 25};
        boolean hot = !book && in(mx, my, nx, ny, nx + nw, ny + 25);
        int lift = hot ? -1 : 0;                       // lifts when hovered
        gfx.fill(nx + 2, ny + 2, nx + nw + 2, ny + 27, 0x40000000);
        gfx.fill(nx, ny + lift, nx + nw, ny + 25 + lift, hot ? 0xFFFFFBD8 : NOTE);
        gfx.fill(nx, ny + 24 + lift, nx + nw, ny + 25 + lift, NOTE_EDGE);
        disc(gfx, (nx + nx + nw) / 2, ny + 1 + lift, 2, 0xFF3AA7C8);   // the pin
        FormattedCharSequence line = font.split(first, nw - 6).get(0);
        gfx.drawString(font, line, (nx + nx + nw) / 2 - font.width(line) / 2, ny + 5 + lift, INK, false);
        centered(gfx, font.plainSubstrByWidth(second.getString(), nw - 6), (nx + nx + nw) / 2, ny + 15 + lift, PENCIL);
    }

    private static void leg(Gfx gfx, int x0, int y0, int x1, int y1, int color) {
        // This draws one 3-pixel row per scanline. max(1, ...) avoids dividing by zero when both
        // ends share a y.
        int steps = Math.max(1, y1 - y0);
        for (int i = 0; i <= steps; i++) {
            int x = x0 + (x1 - x0) * i / steps;
            gfx.fill(x - 1, y0 + i, x + 2, y0 + i + 1, color);
        }
    }

    /** Fills the rectangle with a backdrop: a plain gradient, or the block's face tiled. */
    private void drawBackdrop(Gfx gfx, String id, int x0, int y0, int x1, int y1, int px) {
        int[] plain = SignLook.plain(id);
        if (plain != null) {                 // a plain backdrop has no block to draw
            gfx.fillGradient(x0, y0, x1, y1, plain[0], plain[1]);
            return;
        }
        Object[] face = face(id, pos);
        if (face == null) {
            // With no usable face, a plain pale fill is drawn instead.
            gfx.fill(x0, y0, x1, y1, 0xFFD2E8F6);
            return;
        }
        TextureAtlasSprite sprite = (TextureAtlasSprite) face[0];
        int colour = (Integer) face[1];
        scissor(gfx, x0, y0, x1, y1);
        gfx.setColor((colour >> 16 & 0xFF) / 255f, (colour >> 8 & 0xFF) / 255f, (colour & 0xFF) / 255f, 1f);
        // Tiles are half the given scale but at least 4 pixels: the sample passes 14 for 7-pixel
        // tiles, the book 32 for 16.
        int tile = Math.max(4, px / 2);
        // Rows are laid from the bottom up, so any partial row is the top one, cut by the scissor.
        for (int y = y1 - tile; y > y0 - tile; y -= tile) {
            for (int x = x0; x < x1; x += tile) gfx.blit(x, y, 0, tile, tile, sprite);
        }
        gfx.setColor(1f, 1f, 1f, 1f);
        gfx.disableScissor();
    }

    // ---------------------------------------------------------------- faces and the book

    /** The face a backdrop block shows and its tint, cached per id. */
    private static Object[] face(String id, BlockPos pos) {
        // The check uses containsKey, not a null test, because a backdrop with no usable face is
        // cached as null and not looked up again.
        if (FACES.containsKey(id)) return FACES.get(id);
        Object[] out = null;
        BlockState block = SignLook.backdropState(id);
        Minecraft mc = Minecraft.getInstance();
        if (block != null) {
            try {
                // Blocks with an axis show their north face, the rest their top.
                Direction side = block.hasProperty(BlockStateProperties.AXIS) ? Direction.NORTH : Direction.UP;
                SignBoard.Face face = SignBoard.face(block, side);
                if (face == null) face = SignBoard.face(block, null);
                TextureAtlasSprite sprite = face == null ? SignBoard.particle(block) : face.sprite();
                int colour = 0xFFFFFF;
                if (face != null && face.tintIndex() != -1 && mc.level != null) {
                    // The tint is taken at this screen's sign position and then cached by id
                    // alone, so every later screen reuses it wherever its sign stands.
                    colour = SignBoard.tint(block, face.tintIndex(), mc.level, pos);
                }
                out = new Object[] {sprite, colour};
            } catch (RuntimeException broken) {
                out = null;   // no usable face: remember that too
            }
        }
        FACES.put(id, out);
        return out;
    }

    /** Every block with a drawable face, scanned once and cached. */
    private static List<String> allBlocks(boolean material) {
        // There is one list per mode, built on first use and never rebuilt by this class.
        List<String> cached = material ? allMaterials : allBlocks;
        if (cached != null) return cached;
        List<String> out = new ArrayList<>();
        Minecraft.getInstance();
        for (Block block : BuiltInRegistries.BLOCK) {
            BlockState state = block.defaultBlockState();
            // Only non-air blocks drawn as a model, that have an item and a face on the side
            // chosen below, are kept.
            if (state.isAir() || state.getRenderShape() != RenderShape.MODEL) continue;
            if (block.asItem() == Items.AIR) continue;   // only blocks that have an item
            // Materials always take the north face; backdrops follow the same axis rule as face().
            Direction side = material || state.hasProperty(BlockStateProperties.AXIS) ? Direction.NORTH : Direction.UP;
            try {
                if (SignBoard.face(state, side) == null) continue;
            } catch (RuntimeException broken) {
                continue;
            }
            out.add(BuiltInRegistries.BLOCK.getKey(block).toString());
        }
        if (material) allMaterials = out; else allBlocks = out;
        return out;
    }

    private List<String> bookEntries() {
        // Matching is case-insensitive on the trimmed query, and a blank query lists everything.
        String q = search.toString().toLowerCase(java.util.Locale.ROOT).trim();
        List<String> out = new ArrayList<>();
        // Material mode lists the fixed finishes as "finish:<index>" ahead of the block materials.
        if (bookForMaterial) {
            for (int i = 0; i < SignStyles.FINISHES.length; i++) {
                if (q.isEmpty() || finishName(i).getString().toLowerCase(java.util.Locale.ROOT).contains(q)) {
                    out.add("finish:" + i);
                }
            }
        } else {
            // Plain backdrops come first
            for (String id : SignLook.BACKDROPS) {
                if (id.startsWith("plain:") && (q.isEmpty()
                        || SignLook.backdropName(id).getString().toLowerCase(java.util.Locale.ROOT).contains(q))) {
                    out.add(id);
                }
            }
        }
        // Block ids are matched raw as well as by their translated name.
        for (String id : allBlocks(bookForMaterial)) {
            if (q.isEmpty() || id.contains(q)
                    || SignLook.backdropName(id).getString().toLowerCase(java.util.Locale.ROOT).contains(q)) {
                out.add(id);
            }
        }
        // The list is rebuilt on each call. Draw and click rebuild it from the same query, so
        // their slot indices agree.
        return out;
    }

    /** What the book highlights: a backdrop id, a block id, or a "finish:" entry. */
    private String bookChosen() {
        if (!bookForMaterial) return backdrop();
        String block = draft.getStringOr("FinishBlock", "");
        return block.isEmpty() ? "finish:" + get("Finish") : block;
    }

    private Component bookName(String entry) {
        // 7 is the length of "finish:".
        return entry.startsWith("finish:") ? finishName(Integer.parseInt(entry.substring(7)))
            : SignLook.backdropName(entry);
    }

    private void drawSwatch(Gfx gfx, String entry, int x0, int y0, int x1, int y1) {
        if (entry.startsWith("finish:")) {
            SignBoard.Finish f = SignBoard.finish(Integer.parseInt(entry.substring(7)));
            gfx.blit(x0, y0, 0, x1 - x0, y1 - y0, SignBoard.sprite(f.sprite()));
            // Fixed finishes are drawn untinted.
            return;
        }
        // A block material is drawn tinted, as the finish it makes
        if (bookForMaterial) {
            SignBoard.Finish f = SignBoard.finish(0, entry);
            gfx.setColor((f.tint() >> 16 & 0xFF) / 255f, (f.tint() >> 8 & 0xFF) / 255f, (f.tint() & 0xFF) / 255f, 1f);
            gfx.blit(x0, y0, 0, x1 - x0, y1 - y0, SignBoard.sprite(f.sprite()));
            gfx.setColor(1f, 1f, 1f, 1f);
            return;
        }
        drawBackdrop(gfx, entry, x0, y0, x1, y1, 32);
    }

    private void drawBook(Gfx gfx, int mx, int my) {
        gfx.pose().pushPose();
        gfx.pose().translate(0f, 0f, 300f);
        int[] b = bookBox();
        gfx.fill(b[0] + 3, b[1] + 3, b[2] + 3, b[3] + 3, 0x60000000);
        gfx.fill(b[0], b[1], b[2], b[3], BOOK);            // casing
        gfx.fill(b[0] + 3, b[1] + 3, b[2] - 3, b[3] - 3, BOOK_PAGE);
        gfx.fill(b[0] + 3, b[1] + 3, b[2] - 3, b[1] + 4, 0xFFE4D8B8);   // the page's top edge
        text(gfx, Component.translatable("screen.zoosigns.exhibit_sign."
                + (bookForMaterial ? "materials" : "backdrops")).getString(), b[0] + 8, b[1] + 8, INK);
        // The small note under the title
        gfx.pose().pushPose();
        gfx.pose().translate(b[0] + 8, b[1] + 19, 0f);
        gfx.pose().scale(0.75f, 0.75f, 1f);
        gfx.drawString(font, Component.translatable("screen.zoosigns.exhibit_sign."
            + (bookForMaterial ? "materials_note" : "backdrops_note")), 0, 0, PENCIL, false);
        gfx.pose().popPose();

        // The search line
        int sx = b[0] + 70, sy = b[1] + 7;
        gfx.fill(sx, sy + 10, b[2] - 8, sy + 11, INK);
        String q = search.toString();
        if (q.isEmpty()) text(gfx, Component.translatable("screen.zoosigns.exhibit_sign.search").getString(), sx + 2, sy + 1, 0xFFA8A090);
        else text(gfx, font.plainSubstrByWidth(q, b[2] - sx - 14), sx + 2, sy + 1, INK);
        if ((age / 6) % 2 == 0) {
            int cx = sx + 2 + font.width(font.plainSubstrByWidth(q, b[2] - sx - 14));
            gfx.fill(cx, sy, cx + 1, sy + 9, INK);
        }

        List<String> entries = bookEntries();
        int rows = bookRows();
        // This is rows of entries rounded up, less the rows shown. For example, 100 entries make
        // 12 rows, so with 7 visible the scroll runs 0 to 5.
        int maxScroll = Math.max(0, (entries.size() + BOOK_COLS - 1) / BOOK_COLS - rows);
        // Scrolling changes bookScroll without bounds; it is clamped here, on each frame.
        bookScroll = Mth.clamp(bookScroll, 0, maxScroll);
        bookHover = null;
        for (int slot = 0; slot < rows * BOOK_COLS; slot++) {
            int i = bookScroll * BOOK_COLS + slot;
            if (i >= entries.size()) break;
            String id = entries.get(i);
            int[] s = swatch(slot);
            boolean chosen = id.equals(bookChosen());
            boolean hot = in(mx, my, s[0], s[1], s[2], s[3]);
            gfx.fill(s[0] - 1, s[1] - 1, s[2] + 1, s[3] + 1, chosen ? CHOSEN : hot ? INK : 0xFF9A9080);
            drawSwatch(gfx, id, s[0], s[1], s[2], s[3]);
            if (hot) bookHover = id;
        }

        if (maxScroll > 0) {                          // a scrollbar, when there is something to page through
            int t0 = b[1] + 30, t1 = b[1] + 30 + rows * SWATCH_STEP;
            // The 10-pixel thumb sits at the top of the track at scroll 0 and at its foot at
            // maxScroll.
            int y = t0 + (t1 - t0 - 10) * bookScroll / maxScroll;
            gfx.fill(b[2] - 7, t0, b[2] - 5, t1, 0xFFE4D8B8);
            gfx.fill(b[2] - 8, y, b[2] - 4, y + 10, CHOSEN);
        }
        // The hovered entry's name, else the chosen one's
        String shown = bookHover != null ? bookHover : bookChosen();
        text(gfx, font.plainSubstrByWidth(bookName(shown).getString(), b[2] - b[0] - 16), b[0] + 8, b[3] - 13, CHOSEN);
        gfx.pose().popPose();
    }

    // ---------------------------------------------------------------- clicks

    @Override
    protected boolean clicked(double mx, double my, int button) {
        // While the book is open it takes every click, inside or outside it.
        if (book) {
            int[] b = bookBox();
            if (!in(mx, my, b[0], b[1], b[2], b[3])) {
                book = false;                        // a click outside closes the book
                return true;
            }
            List<String> entries = bookEntries();
            for (int slot = 0; slot < bookRows() * BOOK_COLS; slot++) {
                int i = bookScroll * BOOK_COLS + slot;
                if (i >= entries.size()) break;
                int[] s = swatch(slot);
                if (in(mx, my, s[0], s[1], s[2], s[3])) {
                    choose(entries.get(i));
                    book = false;
                    return true;
                }
            }
            return true;
        }
        // Any click closes the palette; it chooses a colour only if it lands on an entry.
        if (palette) {
            int[] colours = colours();
            for (int i = 0; i < ExhibitSignBlockEntity.TEXT_COLOURS.length; i++) {
                int[] e = paletteEntry(i);
                if (in(mx, my, e[0], e[1], e[2], e[3])) colours[focus] = i;
            }
            // colours() can hand back a new array, so the choice only sticks once it is written
            // back here.
            draft.putIntArray("TextColours", colours);
            palette = false;
            return true;
        }

        // Done and Cancel are tested before anything else, and the note uses where it was drawn
        // last frame.
        int[] done = doneTag(), cancel = cancelTag(), note = animalNote;
        if (in(mx, my, done[0], done[1], done[2], done[3])) {
            save();
            onClose();
            return true;
        }
        if (in(mx, my, cancel[0], cancel[1], cancel[2], cancel[3])) {
            onClose();
            return true;
        }
        if (in(mx, my, note[0], note[1], note[2], note[3])) {
            openPicker();
            return true;
        }

        for (int i = 0; i < 3; i++) {
            int[] t = tabBox(i);
            if (in(mx, my, t[0], t[1], t[2], t[3])) {
                tab = i;
                return true;
            }
        }

        Choice[] list = CHOICES[tab];
        for (int i = 0; i < list.length; i++) {
            int y = choiceY(i);
            int by = 0;
            // These are the same rectangles as the drawn arrows. The row's label area stops at
            // rightEdge() - 19, just left of them.
            if (in(mx, my, rightEdge() - 18, y, rightEdge() - 9, y + 11)) by = -1;
            else if (in(mx, my, rightEdge() - 8, y, rightEdge() + 1, y + 11)) by = 1;
            else if (in(mx, my, labelX(), y, rightEdge() - 19, y + 11)) {
                // Backdrop and finish open the texture book instead of stepping.
                if (list[i].key().equals("Backdrop") || list[i].key().equals("Finish")) {
                    openBook(list[i].key().equals("Finish"));   // backdrop and material, one book
                    return true;
                }
                // A click advances, a right-click steps back.
                by = button == 1 ? -1 : 1;
            }
            if (by != 0) {
                step(list[i].key(), by);
                return true;
            }
        }
        if (tab == PICTURE) {
            int[] b = animalButton();
            if (in(mx, my, b[0], b[1], b[2], b[3])) { openPicker(); return true; }
        }
        // Fields, colours, toggles and chips exist only on the words tab, and their areas would
        // overlap other tabs' rows.
        if (tab != WORDS) return false;

        for (int i = 0; i < 3; i++) {
            int y = fieldY(i);
            // A field row is hit over its 13 pixels, not the full 15-pixel pitch.
            if (in(mx, my, labelX(), y, rightEdge(), y + 13)) {
                focus = i;
                return true;
            }
        }

        int[] cb = colourButton();
        if (in(mx, my, cb[0], cb[1], cb[2], cb[3])) {
            palette = true;
            return true;
        }
        int[] styles = styles();
        for (int k = 0; k < TOGGLES.length; k++) {
            int[] t = toggle(k);
            if (in(mx, my, t[0], t[1], t[2], t[3])) {
                // XOR flips one flag and leaves the others as they are.
                styles[focus] ^= TOGGLES[k];
                draft.putIntArray("TextStyles", styles);
                return true;
            }
        }
        for (int i = 0; i < ExhibitSignBlockEntity.STATUSES.length; i++) {
            int[] b = chip(i);
            // The hit area takes in the chip's 1-pixel border.
            if (in(mx, my, b[0] - 1, b[1] - 1, b[2] + 1, b[3] + 1)) {
                set("Status", i);
                return true;
            }
        }
        return false;
    }

    private void choose(String entry) {
        if (!bookForMaterial) {
            draft.putString("Backdrop", entry);
            if (!backdrops.contains(entry)) backdrops.add(entry);   // keep it in the stepper's list
        }
        else if (entry.startsWith("finish:")) {
            set("Finish", Integer.parseInt(entry.substring(7)));
            // Choosing a fixed finish clears the block finish, which would otherwise take over the
            // name shown for the finish.
            draft.putString("FinishBlock", "");
        } else {
            draft.putString("FinishBlock", entry);
        }
    }

    // ---------------------------------------------------------------- input

    private void openBook(boolean material) {
        bookForMaterial = material;
        book = true;
        // The book and the palette never stand open together.
        palette = false;
        search.setLength(0);
        int at = bookEntries().indexOf(bookChosen());
        // This scrolls so the chosen entry sits on the second row: index 30 is row 3, so scroll 2.
        // Entries in the first row leave the scroll at 0.
        bookScroll = at < 0 ? 0 : Math.max(0, at / BOOK_COLS - 1);
    }

    private void openPicker() {
        Minecraft.getInstance().setScreen(new MobPickerScreen(this, mob(), this::chooseMob));
    }

    @Override
    public boolean mouseScrolled(double screenX, double screenY, double dx, double dy) {
        double mx = bx(screenX), my = by(screenY);
        if (book) {
            // Positive dy scrolls up one row. Bounds are applied when the book is next drawn.
            bookScroll += dy > 0 ? -1 : 1;
            return true;
        }
        Choice[] list = CHOICES[tab];
        for (int i = 0; i < list.length; i++) {
            int y = choiceY(i);
            if (in(mx, my, labelX(), y, rightEdge() + 1, y + 11)) {
                // Scrolling up over a row steps it back and scrolling down steps it forward.
                // Unlike a click, this steps the backdrop and finish too.
                step(list[i].key(), dy > 0 ? -1 : 1);
                return true;
            }
        }
        return true;   // the scroll is consumed either way
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // Control characters are left to keyPressed.
        if (c < 32) return false;
        if (book) {
            // The query is capped at 32 characters, and any typing sends the book back to its
            // first row.
            if (search.length() < 32) search.append(c);
            bookScroll = 0;
            return true;
        }
        // Lines are capped at 48 characters, the same cap that paste keeps.
        if (tab == WORDS && fields[focus].length() < 48) {
            fields[focus].append(c);
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (book) {
            // These are GLFW codes: 256 is Escape and 259 is Backspace. Here, Escape closes only
            // the book.
            if (key == 256) book = false;
            else if (key == 259 && search.length() > 0) search.setLength(search.length() - 1);
            return true;
        }
        if (palette && key == 256) {
            palette = false;
            return true;
        }
        StringBuilder field = fields[focus];
        // 257 (Enter) and 335 (keypad Enter) save and close from any tab, even with the palette
        // open, but not while the book is open.
        if (key == 257 || key == 335) {
            save();
            onClose();
            return true;
        }
        if (tab == WORDS) {
            if (key == 259) {
                if ((modifiers & 0xe) != 0) field.setLength(0);   // with control, alt or super: clear the line
                else if (field.length() > 0) field.setLength(field.length() - 1);
                return true;
            }
            if (key == 258 || key == 264) { focus = (focus + 1) % 3; return true; }   // tab / down
            // (focus + 2) % 3 moves back one line with wrap, so 0 goes to 2.
            if (key == 265) { focus = (focus + 2) % 3; return true; }                 // up
            if (key == 86 && hasControlDown()) {                                       // ctrl+V
                // Line breaks become spaces, keeping each field to one line.
                String paste = Minecraft.getInstance().keyboardHandler.getClipboard().replaceAll("[\\r\\n]", " ");
                // This appends at most what still fits under 48, so a full field takes nothing.
                field.append(paste, 0, Math.min(paste.length(), 48 - field.length()));
                return true;
            }
        }
        // Escape goes to the base screen, and every other key is consumed here.
        if (key == 256) return super.keyPressed(key, scan, modifiers);
        return true;
    }

    private void save() {
        // The packet carries a copy, and the draft itself stays with the screen.
        ClientPacketDistributor.sendToServer(new ZooPackets.EditSign(pos, written().copy()));
    }

    @Override
    protected int gripLight() {
        return FRAME_LIGHT;
    }

    @Override
    protected int gripDark() {
        return FRAME_DARK;
    }

    @Override
    public void tick() {
        super.tick();
        // The screen closes without saving once the sign is gone.
        if (sign.isRemoved()) {
            onClose();
        }
    }

    // ---------------------------------------------------------------- debug hooks
    //
    // Drive the editor directly, without clicking.

    /** Sets any draft value by key. */
    public void debugSet(String key, int value) {
        set(key, value);
    }

    public void debugTab(int tab, String search) {
        this.tab = Mth.clamp(tab, WORDS, PICTURE);
        if (search != null) {
            boolean material = search.startsWith("m:");
            // openBook empties the search, so the query must be appended after it. The opening
            // scroll was worked out with an empty query.
            openBook(material);   // "m:" searches materials, anything else backdrops
            this.search.append(material ? search.substring(2) : search);
        } else {
            book = false;
        }
    }

    public void debugBackdrop(String id) {
        draft.putString("Backdrop", id);
        if (!backdrops.contains(id)) backdrops.add(id);
    }

    public void debugType(int field, String text) {   // 0 the title, 1 and 2 the lines
        fields[field].setLength(0);
        fields[field].append(text);
    }

    public void debugColour(int colour, int status) {
        int[] colours = colours();
        // The colour applies to whichever line has focus.
        colours[focus] = colour;
        draft.putIntArray("TextColours", colours);
        set("Status", status);
    }

    public void debugPicker() {
        openPicker();
    }

    public void debugStyle(int line, int flags, boolean palette) {
        focus = line;
        int[] styles = styles();
        styles[line] = flags;
        draft.putIntArray("TextStyles", styles);
        this.palette = palette;
        tab = WORDS;
    }

    public void debugDone() {
        save();
        onClose();
    }
}
