/*
 * Implements the editor screen for one exhibit sign. The constructor copies the sign's look into a
 * keyed draft and its three text lines into string builders. The choice lines, colour palette,
 * style toggles, status chips, pattern book and mob picker all write into that draft. On every
 * easel draw, a separate preview sign reloads the draft, so the preview follows each edit at once.
 * Done or Enter writes the text fields into the draft and sends a copy with the sign's position to
 * the server. Cancel, or removal of the real sign, closes the screen without sending. The pattern
 * book and then the palette take input first; while either is open, the rest of the card ignores
 * clicks.
 */
package com.torlevik.zoosigns.client;

import com.torlevik.zoosigns.ExhibitSignBlockEntity;
import com.torlevik.zoosigns.Photos;
import com.torlevik.zoosigns.SignStyles;
import com.torlevik.zoosigns.ZooPackets;
import com.torlevik.zoosigns.ZooSigns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_1299;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2464;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2960;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_5481;
import net.minecraft.class_5819;
import net.minecraft.class_777;
import net.minecraft.class_7923;

import org.lwjgl.glfw.GLFW;

/**
 * Editor for an exhibit sign: a card with words, board and picture tabs on a cork board,
 * and an easel showing a live preview of the sign being edited.
 */
public class ExhibitSignScreen extends FittedScreen {
    /**
     * Cork texture that drawBoard tiles inside the inner frame.
     */
    private static final class_2960 CORK =
        ZooSigns.id("textures/gui/sign_workshop/cork.png");
    /** Row heights of the text fields and of the choice lines. */
    private static final int FIELD_H = 15, OPTION_H = 13;
    /**
     * valueName indexes this by the Size value. step keeps that value below
     * ExhibitSignBlockEntity.SIZES.length, so this array needs an entry for every size.
     */
    private static final String[] SIZE_NAMES = {"1 × 1", "2 × 1", "2 × 2", "3 × 2"};

    /**
     * Tab numbers. They index CHOICES, TAB_KEYS and tabBox, and debugTab clamps to the range
     * WORDS..PICTURE.
     */
    private static final int WORDS = 0, BOARD = 1, PICTURE = 2;
    /**
     * Translation suffixes of the tab labels, in tab order.
     */
    private static final String[] TAB_KEYS = {"words", "board", "picture"};

    // === Colours ===
    private static final int FRAME_DARK = 0xFF4A2E16, FRAME = 0xFF8A5E30;
    private static final int FRAME_LIGHT = 0xFFB98A52;
    private static final int PAPER = 0xFFF6EED8, PAPER_EDGE = 0xFFD8CCAA;
    /**
     * Both colours keep part of their alpha, so the paper shows through the ruled lines and the
     * margin.
     */
    private static final int RULE = 0x3A5F8FC8, MARGIN = 0x55D04A4A;
    private static final int INK = 0xFF22335A, PENCIL = 0xFF6E6A66;
    private static final int CHOSEN = 0xFF8A2A1C;
    private static final int PIN = 0xFFC8322A, PIN_LIGHT = 0xFFF08070;
    private static final int TAG = 0xFFE7C88A, TAG_EDGE = 0xFF9A7A3E;
    private static final int EASEL = 0xFF7A5230, EASEL_DARK = 0xFF4E321A;
    private static final int NOTE = 0xFFFFF7C2, NOTE_EDGE = 0xFFE0D490;
    private static final int BOOK = 0xFF2F4A3A, BOOK_LIGHT = 0xFF4E7A5E, BOOK_PAGE = 0xFFFBF6E6;

    // === Card and easel bounds ===
    private static final int CX0 = 14, CY0 = 14, CX1 = 200, CY1 = 206;
    /**
     * The easel's horizontal extent is 138 pixels. drawEasel centres the preview, the legs and the
     * animal note within it.
     */
    private static final int EX0 = 208, EX1 = 346;
    /**
     * Chip width and height for the status row, and the square size of the style toggles and the
     * colour button height.
     */
    private static final int CHIP = 11, CHIP_H = 10, TOGGLE = 11;

    // === The colour palette that drops out under the colour button, in columns of eight ===
    private static final int PALETTE_ROW = 11, PALETTE_COL = 84;
    /**
     * Style flags, one bit per toggle. A click XORs the bit into the focused line's style value.
     * Flag 16 is cleared before text is styled on the card, so that effect never shows in the
     * editor.
     */
    private static final int[] TOGGLES = {1, 2, 4, 8, 16};
    /**
     * Letters drawn on the toggles, in the same order as TOGGLES.
     */
    private static final String[] TOGGLE_LETTERS = {"B", "I", "U", "S", "?"};
    /**
     * Tooltip suffixes for the toggles, in the same order as TOGGLES.
     */
    private static final String[] TOGGLE_KEYS = {"bold", "italic", "underline", "strike", "obfuscated"};

    /**
     * Length of the opening slide, in the same units as age. arrived reaches 1 after this many.
     */
    private static final float ENTRANCE = 8f;

    private static final int SWATCH = 16, SWATCH_STEP = 18, BOOK_COLS = 9;

    /** A choice line: the draft key it edits and the translation suffix of its label. */
    private record Choice(String key, String label) {}

    /**
     * Rows of choice lines per tab: three on Words, six on Board and Picture. drawChoices, clicked
     * and the scroll handler walk the open tab's row by index. Each key goes through count, value,
     * step and valueName, so any key added here needs a case in each of them. Otherwise it falls
     * through to the Align branches.
     */
    private static final Choice[][] CHOICES = {
        { // words
            new Choice("Font", "font"), new Choice("Words", "words"), new Choice("Divider", "rule")},
        { // board
            new Choice("Shape", "shape"), new Choice("Finish", "material"), new Choice("Trim", "frame"),
            new Choice("Backdrop", "backdrop"), new Choice("Stand", "stand"), new Choice("Size", "size")},
        { // picture
            new Choice("UsePhoto", "shows"), new Choice("Picture", "framing"), new Choice("Turn", "view"),
            new Choice("Outline", "outline"), new Choice("Zoom", "zoom"), new Choice("Align", "place")}
    };

    /**
     * Sent with the edit packet and used as the position for block tint lookups in face.
     */
    private final class_2338 pos;
    /**
     * The real sign. It is read once in the constructor, and after that only checked for removal
     * on each tick.
     */
    private final ExhibitSignBlockEntity sign;
    /** A copy of the sign, reloaded from the draft every frame for the easel preview. */
    private final ExhibitSignBlockEntity preview;
    /**
     * The working copy of the sign's look. Every control edits it, and nothing reaches the sign
     * until save sends it.
     */
    private final class_2487 draft;
    /**
     * The title and the two lower lines, each capped at 48 characters by typing and pasting.
     */
    private final StringBuilder[] fields = new StringBuilder[3];
    /**
     * focus picks which of the three lines typing, the colour button and the toggles act on. tab
     * picks the CHOICES row.
     */
    private int focus = 0, tab = WORDS;
    /**
     * True while the colour palette is dropped open. Clicks and Escape close it before anything
     * else reacts.
     */
    private boolean palette;
    /**
     * Backdrop ids that stepping the Backdrop line cycles through. Ids picked from the pattern
     * book are appended, so stepping can return to them.
     */
    private final List<String> backdrops = new ArrayList<>();
    /**
     * Bounds of the animal note on the easel. drawEasel rewrites them on each draw, and clicked
     * tests against the last drawn place.
     */
    private int[] animalNote = {0, 0, 0, 0};

    // === The pattern book: a searchable grid of backdrops or finishes over the card ===
    private boolean book, bookForMaterial;
    /**
     * The pattern book's search text, at most 32 characters.
     */
    private final StringBuilder search = new StringBuilder();
    /**
     * First visible row of the book's nine-wide grid. drawBook clamps it into range, so the scroll
     * wheel may push it out of bounds between draws.
     */
    private int bookScroll;
    /**
     * The entry under the pointer during the last book draw, or null. The book's footer shows it
     * in place of the chosen entry.
     */
    private String bookHover;
    /** Block ids usable as backdrops or as finishes, gathered once for each list. */
    private static List<String> allBlocks, allMaterials;
    /** Face sprite and tint per backdrop id, resolved once. */
    private static final Map<String, Object[]> FACES = new HashMap<>();
    /**
     * The preview is a separate block entity with the same position and state as the sign. Loading
     * the draft into it on every draw leaves the real sign untouched.
     */
    ExhibitSignScreen(class_2338 pos, ExhibitSignBlockEntity sign) {
        super(class_2561.method_43471("screen.zoosigns.exhibit_sign"), 360, 224, "exhibit_sign");
        this.pos = pos;
        this.sign = sign;
        this.draft = sign.saveLook();
        this.fields[0] = new StringBuilder(sign.title());
        this.fields[1] = new StringBuilder(sign.line1());
        this.fields[2] = new StringBuilder(sign.line2());
        this.backdrops.addAll(List.of(SignLook.BACKDROPS));
        // A saved pick may not be on the list — keep it selectable.
        if (!backdrops.contains(sign.backdrop())) backdrops.add(sign.backdrop());
        // Built from the sign's own state and handed the client's level, so the renderer has what
        // it needs for the preview.
        this.preview = new ExhibitSignBlockEntity(pos, sign.method_11010());
        preview.method_31662(class_310.method_1551().field_1687);
    }

    // === Draft access ===

    private int get(String key) { return draft.method_10550(key); }
    private void set(String key, int value) { draft.method_10569(key, value); }

    /**
     * Returns the stored array only when it holds exactly three entries, one per line. Otherwise
     * it returns a fresh array of zeros, and colour 0 means the finish's own ink. Callers change
     * the returned array and write it back under the same key.
     */
    private int[] colours() {
        int[] c = draft.method_10561("TextColours");
        return c.length == 3 ? c : new int[3];
    }

    /**
     * The default gives the second line flag 2, the italic toggle, and leaves the title and the
     * third line plain.
     */
    private int[] styles() {
        int[] s = draft.method_10561("TextStyles");
        return s.length == 3 ? s : new int[] {0, 2, 0};
    }

    private String backdrop() { return draft.method_10558("Backdrop"); }

    /**
     * Combines the stepped finish index with any finish block picked from the pattern book.
     */
    private SignBoard.Finish material() {
        return SignBoard.finish(get("Finish"), draft.method_10558("FinishBlock"));
    }

    private class_2487 mob() { return draft.method_10562("Mob"); }

    /** Writes the text fields into the draft and returns it. */
    private class_2487 written() {
        draft.method_10582("Title", fields[0].toString());
        draft.method_10582("Line1", fields[1].toString());
        draft.method_10582("Line2", fields[2].toString());
        return draft;
    }

    // === Choice lines: counts, values, stepping and names ===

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
            case "Outline" -> 4;
            case "Zoom" -> SignStyles.ZOOMS.length;
            case "Picture" -> SignStyles.PICTURES.length;
            case "UsePhoto" -> Photos.validId(draft.method_10558("Photo")) ? 2 : 1;
            default -> SignStyles.ALIGNS.length; // Align
        };
    }

    /**
     * Backdrop is stored as an id, so its value is that id's position in the cycle list. An id
     * that is missing gives -1, which is raised to 0. UsePhoto is a boolean read as 0 or 1.
     */
    private int value(String key) {
        if (key.equals("Backdrop")) return Math.max(0, backdrops.indexOf(backdrop()));
        if (key.equals("UsePhoto")) return draft.method_10577("UsePhoto") ? 1 : 0;
        return get(key);
    }

    /**
     * floorMod wraps both ways. With value 0, a step of -1 and a count of 6, the result is 5. With
     * value 5, a step of +1 and the same count, the result is 0.
     */
    private void step(String key, int by) {
        int next = Math.floorMod(value(key) + by, count(key));
        // Stepping the finish drops any chosen finish block.
        if (key.equals("Finish")) draft.method_10582("FinishBlock", "");
        // Backdrop and UsePhoto are not stored as plain ints, so they are written back in their
        // own forms.
        if (key.equals("Backdrop")) draft.method_10582("Backdrop", backdrops.get(next));
        else if (key.equals("UsePhoto")) draft.method_10556("UsePhoto", next == 1);
        else set(key, next);
    }

    /**
     * Builds the label shown after each choice. Most keys turn their index into a translation key
     * under this screen's prefix.
     */
    private class_2561 valueName(String key) {
        int v = value(key);
        String k = "screen.zoosigns.exhibit_sign.";
        return switch (key) {
            case "Font" -> class_2561.method_43471(k + "font." + SignStyles.FONTS[v]);
            case "Words" -> class_2561.method_43471(k + "words." + SignStyles.WORDS[v]);
            case "Divider" -> class_2561.method_43471(k + "rule." + SignStyles.DIVIDERS[v]);
            case "Shape" -> class_2561.method_43471(k + "shape." + SignStyles.SHAPES[v]);
            // A block you chose is named for the block; stepping the finish forgets it.
            case "Finish" -> !draft.method_10558("FinishBlock").isEmpty()
                ? SignLook.backdropName(draft.method_10558("FinishBlock")) : finishName(v);
            case "Trim" -> class_2561.method_43471(k + "frame." + SignStyles.TRIMS[v]);
            case "Backdrop" -> SignLook.backdropName(backdrop());
            case "Stand" -> class_2561.method_43471(k + "stand." + SignStyles.STANDS[v]);
            // Sizes are shown as literal dimensions, not as translations.
            case "Size" -> class_2561.method_43470(SIZE_NAMES[v]);
            case "Turn" -> class_2561.method_43471(k + "view." + v);
            case "Outline" -> class_2561.method_43471(k + "outline." + v);
            case "Zoom" -> class_2561.method_43471(k + "zoom." + SignStyles.ZOOM_NAMES[v]);
            case "Picture" -> class_2561.method_43471(k + "framing." + SignStyles.PICTURES[v]);
            // Three labels. A value of 1 names the photo. With a valid photo available but not
            // chosen, the label offers the animal. With no valid photo, it names the animal as the
            // only option.
            case "UsePhoto" -> class_2561.method_43471(k + (v == 1 ? "shows.photo"
                : this.count("UsePhoto") > 1 ? "shows.animal" : "shows.animal_only"));
            default -> class_2561.method_43471(k + "place." + SignStyles.ALIGNS[v]); // Align
        };
    }

    /**
     * Finish indices below 8 use the plate_finish translation namespace, and higher ones use this
     * screen's. For example, index 3 gives "plate_finish.zoosigns." plus FINISHES[3].
     */
    private static class_2561 finishName(int v) {
        return v < 8
            ? class_2561.method_43471("plate_finish.zoosigns." + SignStyles.FINISHES[v])
            : class_2561.method_43471("screen.zoosigns.exhibit_sign.finish." + SignStyles.FINISHES[v]);
    }

    /**
     * Looks up the entity type named by the Mob entry's id string and returns its display name. It
     * returns an empty string when there is no such type or the lookup throws. The title hint, the
     * picture button and the easel note all use it.
     */
    private String kindName() {
        try {
            return class_1299.method_5898(mob().method_10558("id"))
                .map(e -> e.method_5897().getString()).orElse("");
        } catch (RuntimeException broken) {
            return ""; // an unreadable id names nothing
        }
    }

    /** Called by the mob picker with the chosen mob's data. */
    void chooseMob(class_2487 look) {
        draft.method_10566("Mob", look.method_10553());
    }

    // === Layout ===

    private int top() { return CY0 + 26; }
    /**
     * Text field rows are 15 apart: fields 0, 1 and 2 sit at y 40, 55 and 70.
     */
    private int fieldY(int i) { return top() + i * FIELD_H; }
    /**
     * The style row sits 3 pixels below where a fourth field would be, at y 88.
     */
    private int coloursY() { return fieldY(3) + 3; }
    /** Words lists its choices below the style row; Picture below the animal button. */
    private int choiceY(int i) {
        return switch (tab) {
            case WORDS -> coloursY() + PALETTE_ROW + 4 + i * OPTION_H;
            case PICTURE -> top() + 16 + i * OPTION_H;
            default -> top() + i * OPTION_H;
        };
    }
    /**
     * Placed as if it were a fourth choice line. On the Words tab that is 103 + 39 + 3 = 145. The
     * chips are drawn and clicked only on that tab.
     */
    private int statusY() { return choiceY(3) + 3; }
    private int toolX() { return labelX() + 30; }
    private int labelX() { return CX0 + 20; }
    private int valueX() { return CX0 + 72; }
    private int rightEdge() { return CX1 - 8; }
    /**
     * Tabs are 53 wide with 2-pixel gaps: x 34–87, 89–142 and 144–197, all from y 20 to 34.
     */
    private int[] tabBox(int i) {
        int w = 53, x = CX0 + 20 + i * (w + 2);
        return new int[] {x, CY0 + 6, x + w, CY0 + 20};
    }
    /**
     * Starts at toolX, which is labelX plus 30 = 64, and is 66 wide.
     */
    private int[] colourButton() { return new int[] {toolX(), coloursY(), toolX() + 66, coloursY() + TOGGLE}; }
    /**
     * Toggles follow the colour button after a 4-pixel gap, every 13 pixels. Toggle k starts at x
     * 134 + 13k.
     */
    private int[] toggle(int k) {
        int x = toolX() + 66 + 4 + k * (TOGGLE + 2);
        return new int[] {x, coloursY(), x + TOGGLE, coloursY() + TOGGLE};
    }
    /**
     * Two columns of 84, eight rows of 11, and 3 pixels of padding on each side. That makes the
     * box 174 by 94, just under the colour button.
     */
    private int[] paletteBox() {
        int x = toolX(), y0 = coloursY() + TOGGLE + 2;
        return new int[] {x, y0, x + 2 * PALETTE_COL + 6, y0 + 8 * PALETTE_ROW + 6};
    }
    /**
     * Entries fill column by column. Entry 9 lands in column 1 (9 / 8) and row 1 (9 % 8).
     */
    private int[] paletteEntry(int i) {
        int[] box = paletteBox();
        int x = box[0] + 3 + (i / 8) * PALETTE_COL, y = box[1] + 3 + (i % 8) * PALETTE_ROW;
        return new int[] {x, y, x + PALETTE_COL - 1, y + PALETTE_ROW};
    }
    /**
     * One row tall, spanning from the value column to the right edge at the top of the Picture
     * tab.
     */
    private int[] animalButton() { return new int[] {valueX(), top(), rightEdge(), top() + 12}; }
    /**
     * Chips sit side by side with a 1-pixel gap, starting at the value column on the status row.
     */
    private int[] chip(int i) {
        int x = valueX() + i * (CHIP + 1), y = statusY();
        return new int[] {x, y, x + CHIP, y + CHIP_H};
    }
    /**
     * Done and Cancel overlap by two pixels. clicked tests Done first, so the overlap counts as
     * Done.
     */
    private int[] doneTag() { return new int[] {EX0 + 6, CY1 - 10, EX0 + 64, CY1 + 7}; }
    private int[] cancelTag() { return new int[] {EX0 + 62, CY1 - 10, EX0 + 120, CY1 + 7}; }

    // === The pattern book ===
    private int[] bookBox() { return new int[] {18, 18, 196, 202}; }
    /**
     * The space left after 46 pixels of heading and footer, in 18-pixel rows: (184 − 46) / 18 = 7
     * rows.
     */
    private int bookRows() { return (bookBox()[3] - bookBox()[1] - 46) / 18; }
    /**
     * Nine swatches per row, 16 pixels with an 18-pixel pitch. Slot 10 is column 1 of row 1, at x
     * 44 and y 66.
     */
    private int[] swatch(int slot) {
        int[] b = bookBox();
        int x = b[0] + 8 + (slot % 9) * 18, y = b[1] + 30 + (slot / 9) * 18;
        return new int[] {x, y, x + 16, y + 16};
    }

    /** Cubic ease-out over the first ENTRANCE ticks after opening. */
    private float arrived(float partialTick) {
        float p = class_3532.method_15363((age + partialTick) / ENTRANCE, 0f, 1f);
        return 1f - (1f - p) * (1f - p) * (1f - p);
    }

    /**
     * Draws the board, then the card sliding in from up to 200 pixels left, then the easel
     * dropping from up to 160 pixels above. After those come the unmoved tags and, on top, the
     * book. While the slide runs, the pointer is passed as x −999, so nothing lights up. The card
     * also gets −999 while the book covers it.
     */
    @Override
    protected void draw(class_332 gfx, int mx, int my, float partialTick) {
        float e = arrived(partialTick);

        drawBoard(gfx);

        // Each slid part is pushed and popped on its own, so its offset does not leak into the
        // tags or the book.
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(-(1f - e) * 200, 0f, 0f);
        drawCard(gfx, e < 1f || book ? -999 : mx, my);
        gfx.method_51448().method_22909();

        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(0f, -(1f - e) * 160, 0f);
        drawEasel(gfx, e < 1f ? -999 : mx, my);
        gfx.method_51448().method_22909();

        tag(gfx, doneTag(), class_2561.method_43471("gui.done").getString(), mx, my);
        tag(gfx, cancelTag(), class_2561.method_43471("gui.cancel").getString(), mx, my);

        if (book) drawBook(gfx, mx, my);
    }

    /** The work board: cork in a frame, with a drop shadow behind it. */
    private void drawBoard(class_332 gfx) {
        gfx.method_25294(3, 4, W + 3, H + 4, 0x60000000); // drop shadow
        gfx.method_25294(0, 0, W, H, FRAME_DARK);
        gfx.method_25294(1, 1, W - 1, H - 1, FRAME);
        gfx.method_25294(1, 1, W - 1, 2, FRAME_LIGHT); // highlight on the top and left edges
        gfx.method_25294(1, 1, 2, H - 1, FRAME_LIGHT);
        gfx.method_25294(6, 6, W - 6, H - 6, FRAME_DARK);
        tile(gfx, CORK, 32, 7, 7, W - 7, H - 7);
        gfx.method_25294(7, 7, W - 7, 9, 0x40000000); // inner shadow
        gfx.method_25294(7, 7, 9, H - 7, 0x40000000);
    }

    /** The card: tabs, the open tab's controls, its choice lines and the palette. */
    private void drawCard(class_332 gfx, int mx, int my) {
        gfx.method_25294(CX0 + 3, CY0 + 3, CX1 + 3, CY1 + 3, 0x50000000); // under the paper
        gfx.method_25294(CX0, CY0, CX1, CY1, PAPER_EDGE);
        gfx.method_25294(CX0 + 1, CY0 + 1, CX1 - 1, CY1 - 1, PAPER);

        // Ruled lines and the margin.
        for (int y = CY0 + 24; y < CY1 - 4; y += 12) gfx.method_25294(CX0 + 2, y, CX1 - 2, y + 1, RULE);
        gfx.method_25294(CX0 + 16, CY0 + 1, CX0 + 17, CY1 - 1, MARGIN);

        // The pin holding the card, with its shadow and highlight.
        disc(gfx, 23, 20, 3, 0x50000000);
        disc(gfx, 22, 19, 3, PIN);
        disc(gfx, 21, 18, 1, PIN_LIGHT);

        // Tabs on the paper's top edge; the open one is underlined in ink.
        for (int i = 0; i < 3; i++) {
            int[] t = tabBox(i);
            boolean open = i == tab, hot = in(mx, my, t[0], t[1], t[2], t[3]);
            if (open || hot) gfx.method_25294(t[0], t[1], t[2], t[3], open ? 0xFFEDE2C4 : 0xFFF2EAD2);
            gfx.method_25294(t[0], t[3] - 1, t[2], t[3], open ? INK : PAPER_EDGE);
            centered(gfx, class_2561.method_43471("screen.zoosigns.exhibit_sign.tab." + TAB_KEYS[i]).getString(),
                (t[0] + t[2]) / 2, t[1] + 3, open ? INK : PENCIL);
        }

        switch (tab) {
            case WORDS -> drawWords(gfx, mx, my);
            case BOARD -> drawBoardTab(gfx, mx, my);
            default -> drawPictureTab(gfx, mx, my);
        }
        drawChoices(gfx, mx, my);

        // The palette draws last, over the rest of the card.
        if (palette && tab == WORDS) drawPalette(gfx, mx, my);
    }

    /** Words tab: the three text fields, the style row and the status chips. */
    private void drawWords(class_332 gfx, int mx, int my) {
        String[] labels = {"name", "line1", "line2"};
        SignBoard.Finish finish = material();
        int[] colours = colours(), styles = styles();
        for (int i = 0; i < 3; i++) {
            int y = fieldY(i);
            text(gfx, class_2561.method_43471("screen.zoosigns.exhibit_sign." + labels[i]).getString(), labelX(), y + 2, PENCIL);
            int fx = valueX(), fw = rightEdge() - fx;
            boolean focused = i == focus;
            // Colour 0 takes the finish's ink, so the dab matches what the sign will print. Other
            // colours index TEXT_COLOURS.
            int dab = colours[i] == 0 ? finish.ink() : ExhibitSignBlockEntity.TEXT_COLOURS[colours[i]];
            gfx.method_25294(fx - 10, y + 2, fx - 4, y + 8, focused ? INK : PAPER_EDGE);
            gfx.method_25294(fx - 9, y + 3, fx - 5, y + 7, dab); // the line's colour

            // The field's underline.
            gfx.method_25294(fx, y + 11, rightEdge(), y + 12, focused ? INK : PAPER_EDGE);
            String s = fields[i].toString();
            if (s.isEmpty() && i == 0) {
                // An empty title shows the animal's name as a hint.
                text(gfx, this.field_22793.method_27523(kindName(), fw - 6), fx + 4, y + 2, 0xFFA8A090);
            }
            // Flag 16 is cleared here, as on the toggle letters, so that effect is not applied in
            // the field.
            class_2583 look = SignLook.style(styles[i] & ~0x10);
            String shown = s;
            // Drops characters from the front until the styled width fits the field less 6 pixels.
            // Text and caret then stay on the visible end. With the value column at 86 and the
            // right edge at 192, that limit is 100 pixels.
            while (this.field_22793.method_27525(class_2561.method_43470(shown).method_27696(look)) > fw - 6)
                shown = shown.substring(1);
            class_2561 written = class_2561.method_43470(shown).method_27696(look);
            // The styled text, trimmed from the front so its end stays visible.
            gfx.method_51439(this.field_22793, written, fx + 1, y + 2, INK, false);
            // Blinks on for 6 units of age and off for 6. The caret sits just past the visible
            // text's width.
            if (focused && (age / 6) % 2 == 0) {
                int cx = fx + 1 + this.field_22793.method_27525(written);
                gfx.method_25294(cx, y + 1, cx + 2, y + 10, INK);
            }
        }

        // Colour button for the focused line.
        int py = coloursY();
        text(gfx, class_2561.method_43471("screen.zoosigns.exhibit_sign.text_style").getString(), labelX(), py + 2, PENCIL);
        int[] cb = colourButton();
        boolean hotColour = !palette && in(mx, my, cb[0], cb[1], cb[2], cb[3]);
        gfx.method_25294(cb[0], cb[1], cb[2], cb[3], palette || hotColour ? INK : PAPER_EDGE);
        gfx.method_25294(cb[0] + 1, cb[1] + 1, cb[2] - 1, cb[3] - 1, hotColour ? 0xFFFFFBEA : PAPER);
        // Shows the focused line's colour. The name beside it is cut 22 pixels short of the
        // button's width to leave room for the arrow.
        swatchOf(gfx, colours[focus], cb[0] + 3, cb[1] + 2, 7);
        String name = class_2561.method_43471("screen.zoosigns.exhibit_sign.colour." + colours[focus]).getString();
        text(gfx, this.field_22793.method_27523(name, cb[2] - cb[0] - 22), cb[0] + 13, cb[1] + 2, INK);
        // Dropdown arrow, flipped while the palette is open.
        for (int k = 0; k < 3; k++) {
            int ay = palette ? cb[1] + 4 + k : cb[1] + 6 - k;
            gfx.method_25294(cb[2] - 8 + k, ay, cb[2] - 3 - k, ay + 1, INK);
        }

        // Style toggles for the focused line.
        for (int k = 0; k < TOGGLES.length; k++) {
            int[] t = toggle(k);
            // Hover is ignored while the palette is open, since the palette covers these toggles.
            boolean on = (styles[focus] & TOGGLES[k]) != 0, hot = !palette && in(mx, my, t[0], t[1], t[2], t[3]);
            gfx.method_25294(t[0], t[1], t[2], t[3], on || hot ? INK : PAPER_EDGE);
            gfx.method_25294(t[0] + 1, t[1] + 1, t[2] - 1, t[3] - 1, on ? INK : hot ? 0xFFFFFBEA : PAPER);
            class_2561 letter = class_2561.method_43470(TOGGLE_LETTERS[k])
                .method_27696(SignLook.style(TOGGLES[k] & ~0x10));
            gfx.method_51439(this.field_22793, letter,
                (t[0] + t[2]) / 2 - this.field_22793.method_27525(letter) / 2 + 1, t[1] + 2,
                on ? PAPER : INK, false);
            // Sets the inherited tooltip. The last hovered control drawn this frame decides it.
            if (hot) tooltip = class_2561.method_43471("screen.zoosigns.exhibit_sign." + TOGGLE_KEYS[k]);
        }

        // Status chips.
        int status = get("Status");
        text(gfx, class_2561.method_43471("screen.zoosigns.exhibit_sign.status").getString(), labelX(), statusY() + 1, PENCIL);
        for (int i = 0; i < ExhibitSignBlockEntity.STATUSES.length; i++) {
            int[] b = chip(i);
            boolean chosen = i == status, hot = !palette && in(mx, my, b[0], b[1], b[2], b[3]);
            int colour = i == 0 ? PAPER : SignLook.STATUS_COLOUR[i];
            gfx.method_25294(b[0] - 1, b[1] - 1, b[2] + 1, b[3] + 1, chosen ? INK : hot ? PENCIL : PAPER_EDGE);
            gfx.method_25294(b[0], b[1], b[2], b[3], colour);
            String code = i == 0 ? "-" : ExhibitSignBlockEntity.STATUSES[i];
            int ink = i >= 5 ? 0xFFFFFFFF : 0xFF141414;
            gfx.method_51448().method_22903();
            gfx.method_51448().method_46416((b[0] + b[2]) / 2f, b[1] + 2.5f, 0f);
            gfx.method_51448().method_22905(0.7f, 0.7f, 1f);
            gfx.method_51433(this.field_22793, code, -this.field_22793.method_1727(code) / 2, 0, ink, false);
            gfx.method_51448().method_22909();
            if (hot) tooltip = class_2561.method_43471("screen.zoosigns.exhibit_sign.status." + i);
        }

    }

    /** Board tab: a small wrapped tip about backdrops at the foot of the card. */
    private void drawBoardTab(class_332 gfx, int mx, int my) {
        class_2561 tip = class_2561.method_43471("screen.zoosigns.exhibit_sign.backdrop_tip");
        float tipScale = 0.8f;
        List<class_5481> tipLines = this.field_22793.method_1728(tip, (int) (160 / tipScale));
        float ty = CY1 - 4 - tipLines.size() * 9 * tipScale;
        for (class_5481 line : tipLines) {
            gfx.method_51448().method_22903();
            gfx.method_51448().method_46416(115f, ty, 0f);
            gfx.method_51448().method_22905(tipScale, tipScale, 1f);
            gfx.method_51430(this.field_22793, line, -this.field_22793.method_30880(line) / 2, 0, PENCIL, false);
            gfx.method_51448().method_22909();
            ty += 9 * tipScale;
        }
    }

    /** Picture tab: the button naming the animal, which opens the mob picker. */
    private void drawPictureTab(class_332 gfx, int mx, int my) {
        text(gfx, class_2561.method_43471("screen.zoosigns.exhibit_sign.animal_label").getString(), labelX(), top() + 2, PENCIL);
        int[] b = animalButton();
        boolean hot = in(mx, my, b[0], b[1], b[2], b[3]);
        gfx.method_25294(b[0], b[1], b[2], b[3], hot ? INK : PAPER_EDGE);
        gfx.method_25294(b[0] + 1, b[1] + 1, b[2] - 1, b[3] - 1, hot ? 0xFFFFFBEA : PAPER);
        String name = kindName();
        String shown = name.isEmpty()
            ? class_2561.method_43471("screen.zoosigns.exhibit_sign.no_animal").getString() : name;
        text(gfx, this.field_22793.method_27523(shown, b[2] - b[0] - 8), b[0] + 4, b[1] + 2, CHOSEN);
    }

    /**
     * The hover boxes of both arrows must match the ones clicked tests: 174–183 for back and
     * 184–193 for forward, from y to y + 11.
     */
    private void drawChoices(class_332 gfx, int mx, int my) {
        Choice[] list = CHOICES[tab];
        for (int i = 0; i < list.length; i++) {
            Choice c = list[i];
            int y = choiceY(i);
            text(gfx, class_2561.method_43471("screen.zoosigns.exhibit_sign." + c.label()).getString(), labelX(), y + 2, PENCIL);

            // The value, after a sample swatch for finish and backdrop.
            int vx = valueX(), sample = sample(gfx, c.key(), vx, y + 1);
            String full = valueName(c.key()).getString();
            // Room for the value is the space before the arrows: 192 − 20 − 86 = 86 pixels, or 71
            // after a swatch.
            String value = this.field_22793.method_27523(full, rightEdge() - 20 - vx - sample);
            text(gfx, value, vx + sample, y + 2, CHOSEN);

            boolean live = !palette;
            arrow(gfx, rightEdge() - 17, y + 1, false,
                live && in(mx, my, rightEdge() - 18, y, rightEdge() - 9, y + 11));
            arrow(gfx, rightEdge() - 7, y + 1, true,
                live && in(mx, my, rightEdge() - 8, y, rightEdge() + 1, y + 11));
        }
    }

    /** The colour palette, filled column by column. */
    private void drawPalette(class_332 gfx, int mx, int my) {
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(0f, 0f, 200f); // over the toggles and chips it drops out of
        int[] box = paletteBox();
        int[] colours = colours();
        gfx.method_25294(box[0] + 2, box[1] + 2, box[2] + 2, box[3] + 2, 0x50000000);
        gfx.method_25294(box[0], box[1], box[2], box[3], INK);
        gfx.method_25294(box[0] + 1, box[1] + 1, box[2] - 1, box[3] - 1, PAPER);
        for (int i = 0; i < ExhibitSignBlockEntity.TEXT_COLOURS.length; i++) {
            int[] e = paletteEntry(i);
            // The entry matching the focused line's colour gets a darker fill than a hovered one.
            boolean chosen = i == colours[focus], hot = in(mx, my, e[0], e[1], e[2], e[3]);
            if (chosen || hot) gfx.method_25294(e[0], e[1], e[2], e[3], chosen ? 0xFFE6DCC0 : 0xFFF2EBD6);
            swatchOf(gfx, i, e[0] + 2, e[1] + 2, 7);
            text(gfx, this.field_22793.method_27523(class_2561.method_43471("screen.zoosigns.exhibit_sign.colour." + i).getString(), PALETTE_COL - 16),
                e[0] + 13, e[1] + 2, INK);
        }
        gfx.method_51448().method_22909();
    }

    /** A colour swatch; colour 0 is the finish's own ink, drawn as a triangle over its shine. */
    private void swatchOf(class_332 gfx, int colour, int x, int y, int size) {
        SignBoard.Finish finish = material();
        gfx.method_25294(x - 1, y - 1, x + size + 1, y + size + 1, INK);
        if (colour == 0) {
            gfx.method_25294(x, y, x + size, y + size, finish.shine());
            for (int k = 0; k < size; k++) gfx.method_25294(x, y + k, x + size - k, y + k + 1, finish.ink());
        } else {
            gfx.method_25294(x, y, x + size, y + size, ExhibitSignBlockEntity.TEXT_COLOURS[colour]);
        }
    }

    /** Draws a sample for the finish and backdrop lines and returns the width it took; others get none. */
    private int sample(class_332 gfx, String key, int x, int y) {
        if (key.equals("Finish")) {
            gfx.method_25294(x, y, x + 12, y + 9, 0xFF1E181A);
            SignBoard.Finish m = material();
            gfx.method_51422((m.tint() >> 16 & 0xFF) / 255f, (m.tint() >> 8 & 0xFF) / 255f,
                (m.tint() & 0xFF) / 255f, 1f);
            gfx.method_25298(x + 1, y + 1, 0, 10, 7, SignBoard.sprite(m.sprite()));
            gfx.method_51422(1f, 1f, 1f, 1f);
            return 15;
        }
        if (key.equals("Backdrop")) {
            gfx.method_25294(x, y, x + 12, y + 9, 0xFF1E181A);
            drawBackdrop(gfx, backdrop(), x + 1, y + 1, x + 11, y + 8, 14);
            return 15;
        }
        return 0;
    }

    /** A small arrow drawn from four columns. */
    private void arrow(class_332 gfx, int x, int y, boolean right, boolean hot) {
        int c = hot ? CHOSEN : PENCIL;
        for (int i = 0; i < 4; i++) {
            int col = right ? x + 2 + i : x + 5 - i;
            gfx.method_25294(col, y + 1 + i, col + 1, y + 9 - i, c);
        }
    }

    /** A workshop tag: folded corner, coloured card, eyelet. Lifted when pointed at. */
    private void tag(class_332 gfx, int[] b, String label, int mx, int my) {
        boolean hot = !book && in(mx, my, b[0], b[1], b[2], b[3]);
        int lift = hot ? -1 : 0;
        gfx.method_25294(b[0] + 2, b[1] + 2, b[2] + 2, b[3] + 2, 0x50000000); // shadow
        for (int i = 0; i < 4; i++)
            gfx.method_25294(b[0] + 4 - i, b[1] + lift + i, b[0] + 5, b[3] + lift - i, TAG_EDGE);
        gfx.method_25294(b[0] + 4, b[1] + lift, b[2], b[3] + lift, TAG_EDGE);
        for (int i = 0; i < 3; i++)
            gfx.method_25294(b[0] + 5 - i, b[1] + lift + 1 + i, b[0] + 6, b[3] + lift - 1 - i, TAG);
        gfx.method_25294(b[0] + 5, b[1] + lift + 1, b[2] - 1, b[3] + lift - 1, hot ? 0xFFF2DCA8 : TAG);
        disc(gfx, b[0] + 8, (b[1] + b[3]) / 2 + lift, 1, FRAME_DARK); // the eyelet
        centered(gfx, label, (b[0] + b[2]) / 2 + 4, b[1] + lift + 5, INK);
    }

    /** A filled disc drawn row by row. */
    private static void disc(class_332 gfx, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            int half = (int) Math.floor(Math.sqrt(r * r - dy * dy + 0.5));
            gfx.method_25294(cx - half, cy + dy, cx + half + 1, cy + dy + 1, color);
        }
    }

    /** The easel with a live preview of the sign at its chosen size, and the note naming the animal. */
    private void drawEasel(class_332 gfx, int mx, int my) {
        int[] size = ExhibitSignBlockEntity.SIZES[class_3532.method_15340(get("Size"), 0,
            ExhibitSignBlockEntity.SIZES.length - 1)];
        int sw = size[0], sh = size[1];
        int areaTop = CY0 + 8, areaH = CY1 - areaTop - 66, rw = EX1 - EX0;
        // The pixel scale is the smaller of the width fit over 122 pixels and the height fit over
        // 118, capped at 84. A size of [2, 1] gives min(61, 118, 84) = 61.
        int px = Math.min(Math.min((rw - 16) / sw, areaH / sh), 84);
        int x0 = EX0 + (rw - px * sw) / 2, y0 = areaTop + (areaH - px * sh) / 2;
        int cx = (EX0 + EX1) / 2, ledge = y0 + px * sh + 2, top = y0 - 10, foot = CY1 - 16;

        leg(gfx, cx, top, cx - 46, foot, EASEL_DARK);
        leg(gfx, cx, top, cx + 46, foot, EASEL);
        leg(gfx, cx, top, cx - 44, foot, EASEL);
        gfx.method_25294(cx - 2, top - 2, cx + 2, top + 3, EASEL_DARK); // the hinge
        gfx.method_25294(x0 - 8, ledge, x0 + px * sw + 8, ledge + 4, EASEL);
        gfx.method_25294(x0 - 8, ledge + 3, x0 + px * sw + 8, ledge + 4, EASEL_DARK);

        // The preview, rendered from the current draft.
        preview.loadLook(written());
        class_4587 pose = gfx.method_51448();
        pose.method_22903();
        // The origin moves to the preview's bottom-left corner. The y scale is negated, so the
        // model's upward direction runs up the screen.
        pose.method_46416(x0, y0 + px * sh, 100f);
        pose.method_22905(px, -px, px);
        class_308.method_24210();
        ExhibitSignRenderer.drawPreview(preview, pose, gfx.method_51450(), 0xF000F0);
        gfx.method_51452();
        class_308.method_24211();
        pose.method_22909();

        String name = kindName();
        class_2561 first = name.isEmpty()
            ? class_2561.method_43471("screen.zoosigns.exhibit_sign.no_animal")
            : class_2561.method_43469("screen.zoosigns.exhibit_sign.animal", name);
        class_2561 second = class_2561.method_43471("screen.zoosigns.exhibit_sign.choose");
        int nw = Math.min(rw - 16, Math.max(this.field_22793.method_27525(first), this.field_22793.method_27525(second)) + 12);
        // The note sits at least 10 below the ledge. Its width is the wider of its two lines plus
        // 12, capped at 122.
        int nx = (EX0 + EX1) / 2 - nw / 2, ny = Math.max(ledge + 10, CY1 - 54);
        // Stored for clicked, which tests clicks against where the note was last drawn.
        animalNote = new int[] {nx, ny, nx + nw, ny + 25};
        boolean hot = !book && in(mx, my, nx, ny, nx + nw, ny + 25);
        int lift = hot ? -1 : 0;
        gfx.method_25294(nx + 2, ny + 2, nx + nw + 2, ny + 27, 0x40000000);
        gfx.method_25294(nx, ny + lift, nx + nw, ny + 25 + lift, hot ? 0xFFFFFBD8 : NOTE);
        gfx.method_25294(nx, ny + 24 + lift, nx + nw, ny + 25 + lift, NOTE_EDGE);
        // The note's pin.
        disc(gfx, (nx + nx + nw) / 2, ny + 1 + lift, 2, 0xFF3A7AC8);
        // Only the first wrapped line of the animal text is shown, so a long name cannot push the
        // note taller.
        class_5481 line = this.field_22793.method_1728(first, nw - 6).get(0);
        gfx.method_51430(this.field_22793, line,
            (nx + nx + nw) / 2 - this.field_22793.method_30880(line) / 2, ny + 5 + lift, INK, false);
        centered(gfx, this.field_22793.method_27523(second.getString(), nw - 6),
            (nx + nx + nw) / 2, ny + 15 + lift, PENCIL);
    }

    /** One slanting leg, drawn a pixel row at a time. */
    private static void leg(class_332 gfx, int x0, int y0, int x1, int y1, int color) {
        int steps = Math.max(1, y1 - y0);
        for (int i = 0; i <= steps; i++) {
            int x = x0 + (x1 - x0) * i / steps;
            gfx.method_25294(x - 1, y0 + i, x + 2, y0 + i + 1, color);
        }
    }

    /** Plain backdrops as a gradient; block backdrops as their tinted face sprite, tiled. */
    private void drawBackdrop(class_332 gfx, String id, int x0, int y0, int x1, int y1, int px) {
        int[] plain = SignLook.plain(id);
        if (plain != null) { gfx.method_25296(x0, y0, x1, y1, plain[0], plain[1]); return; }
        Object[] face = face(id, this.pos);
        if (face == null) { gfx.method_25294(x0, y0, x1, y1, 0xFFD2E8F6); return; }
        class_1058 sprite = (class_1058) face[0];
        int colour = (Integer) face[1];
        scissor(gfx, x0, y0, x1, y1);
        gfx.method_51422((colour >> 16 & 0xFF) / 255f, (colour >> 8 & 0xFF) / 255f,
            (colour & 0xFF) / 255f, 1f);
        int tile = Math.max(4, px / 2);
        // Tiled upward from the bottom edge.
        for (int y = y1 - tile; y > y0 - tile; y -= tile)
            for (int x = x0; x < x1; x += tile) gfx.method_25298(x, y, 0, tile, tile, sprite);
        gfx.method_51422(1f, 1f, 1f, 1f);
        gfx.method_44380();
    }

    /**
     * A backdrop block's face sprite and tint, cached per id; null when the id is no block
     * or its model cannot be read.
     */
    private static Object[] face(String id, class_2338 pos) {
        if (FACES.containsKey(id)) return FACES.get(id);
        Object[] out = null;
        class_2680 state = SignLook.backdropState(id);
        class_310 mc = class_310.method_1551();
        if (state != null) {
            try {
                class_2350 side = state.method_28498(class_2741.field_12496)
                    ? class_2350.field_11043 : class_2350.field_11036;
                class_1087 model = mc.method_1541().method_3349(state);
                List<class_777> quads = model.method_4707(state, side, class_5819.method_43049(42L));
                // Some blocks have no quads on a named side, only general ones.
                if (quads.isEmpty()) quads = model.method_4707(state, null, class_5819.method_43049(42L));
                class_1058 sprite = quads.isEmpty() ? model.method_4711() : quads.get(0).method_35788();
                int colour = 0xFFFFFF;
                if (!quads.isEmpty() && quads.get(0).method_3360() && mc.field_1687 != null)
                    colour = mc.method_1505().method_1697(state, mc.field_1687, pos, quads.get(0).method_3359());
                out = new Object[] {sprite, colour};
            } catch (RuntimeException broken) {
                out = null;
            }
        }
        FACES.put(id, out);
        return out;
    }

    /** Full-model blocks that have an item and a face on the side used, listed once per kind. */
    private static List<String> allBlocks(boolean material) {
        List<String> cached = material ? allMaterials : allBlocks;
        if (cached != null) return cached;
        List<String> out = new ArrayList<>();
        class_310 mc = class_310.method_1551();
        for (class_2248 block : class_7923.field_41175) {
            class_2680 state = block.method_9564();
            if (state.method_26215() || state.method_26217() != class_2464.field_11458) continue;
            if (block.method_8389() == class_1802.field_8162) continue; // no item form
            // Backdrops use the top face unless the block has a facing; finishes always the north face.
            class_2350 side = !material && !state.method_28498(class_2741.field_12496)
                ? class_2350.field_11036 : class_2350.field_11043;
            try {
                if (mc.method_1541().method_3349(state)
                        .method_4707(state, side, class_5819.method_43049(42L)).isEmpty()) continue;
            } catch (RuntimeException broken) {
                continue;
            }
            out.add(class_7923.field_41175.method_10221(block).toString());
        }
        if (material) allMaterials = out;
        else allBlocks = out;
        return out;
    }

    /** Entries matching the search: finishes or plain backdrops first, then blocks. */
    private List<String> bookEntries() {
        String q = search.toString().toLowerCase(Locale.ROOT).trim();
        List<String> out = new ArrayList<>();
        if (bookForMaterial) {
            for (int i = 0; i < SignStyles.FINISHES.length; i++)
                if (q.isEmpty() || finishName(i).getString().toLowerCase(Locale.ROOT).contains(q))
                    out.add("finish:" + i);
        } else {
            // Plain backdrops are not blocks, so they are listed separately.
            for (String id : SignLook.BACKDROPS)
                if (id.startsWith("plain:") && (q.isEmpty()
                        || SignLook.backdropName(id).getString().toLowerCase(Locale.ROOT).contains(q)))
                    out.add(id);
        }
        for (String id : allBlocks(bookForMaterial))
            if (q.isEmpty() || id.contains(q)
                    || SignLook.backdropName(id).getString().toLowerCase(Locale.ROOT).contains(q))
                out.add(id);
        return out;
    }

    /**
     * Returns the current pick in the same form bookEntries uses, so equals can mark the chosen
     * swatch. For finishes, a chosen block wins over the index.
     */
    private String bookChosen() {
        if (!bookForMaterial) return backdrop();
        String block = draft.method_10558("FinishBlock");
        return block.isEmpty() ? "finish:" + get("Finish") : block;
    }

    /**
     * Seven characters are dropped, the length of "finish:", to recover the index.
     */
    private class_2561 bookName(String entry) {
        return entry.startsWith("finish:") ? finishName(Integer.parseInt(entry.substring(7)))
            : SignLook.backdropName(entry);
    }

    /**
     * Block finishes are drawn through SignBoard with index 0 and their id, tinted like the finish
     * sample. Backdrops reuse drawBackdrop at a 16-pixel tile.
     */
    private void drawSwatch(class_332 gfx, String entry, int x0, int y0, int x1, int y1) {
        if (entry.startsWith("finish:")) {
            SignBoard.Finish f = SignBoard.finish(Integer.parseInt(entry.substring(7)));
            gfx.method_25298(x0, y0, 0, x1 - x0, y1 - y0, SignBoard.sprite(f.sprite()));
        } else if (bookForMaterial) {
            SignBoard.Finish f = SignBoard.finish(0, entry);
            gfx.method_51422((f.tint() >> 16 & 0xFF) / 255f, (f.tint() >> 8 & 0xFF) / 255f,
                (f.tint() & 0xFF) / 255f, 1f);
            gfx.method_25298(x0, y0, 0, x1 - x0, y1 - y0, SignBoard.sprite(f.sprite()));
            gfx.method_51422(1f, 1f, 1f, 1f);
        } else {
            drawBackdrop(gfx, entry, x0, y0, x1, y1, 32);
        }
    }

    /**
     * Drawn at z 300, above the palette and the preview. It also clamps bookScroll and records
     * bookHover for the footer.
     */
    private void drawBook(class_332 gfx, int mx, int my) {
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(0f, 0f, 300f);
        int[] b = bookBox();
        gfx.method_25294(b[0] + 3, b[1] + 3, b[2] + 3, b[3] + 3, 0x60000000);
        gfx.method_25294(b[0], b[1], b[2], b[3], BOOK);
        gfx.method_25294(b[0] + 3, b[1] + 3, b[2] - 3, b[3] - 3, BOOK_PAGE);
        gfx.method_25294(b[0] + 3, b[1] + 3, b[2] - 3, b[1] + 4, 0xFFE4D8B8);

        text(gfx, class_2561.method_43471("screen.zoosigns.exhibit_sign."
            + (bookForMaterial ? "materials" : "backdrops")).getString(), b[0] + 8, b[1] + 8, INK);
        // The note under the title, set small.
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(b[0] + 8, b[1] + 19, 0f);
        gfx.method_51448().method_22905(0.75f, 0.75f, 1f);
        gfx.method_51439(this.field_22793, class_2561.method_43471("screen.zoosigns.exhibit_sign."
            + (bookForMaterial ? "materials_note" : "backdrops_note")), 0, 0, PENCIL, false);
        gfx.method_51448().method_22909();

        int sx = b[0] + 70, sy = b[1] + 7;
        gfx.method_25294(sx, sy + 10, b[2] - 8, sy + 11, INK); // the field is a line, not a box
        String q = search.toString();
        if (q.isEmpty()) text(gfx, class_2561.method_43471("screen.zoosigns.exhibit_sign.search").getString(),
            sx + 2, sy + 1, 0xFFA8A090);
        else text(gfx, this.field_22793.method_27523(q, b[2] - sx - 14), sx + 2, sy + 1, INK);
        // The caret follows the query cut to the field's width, so it stays at the visible end.
        if ((age / 6) % 2 == 0) {
            int cx = sx + 2 + this.field_22793.method_1727(this.field_22793.method_27523(q, b[2] - sx - 14));
            gfx.method_25294(cx, sy, cx + 1, sy + 9, INK);
        }

        List<String> entries = bookEntries();
        // With 7 rows, 100 entries need ceil(100 / 9) = 12 rows, so maxScroll is 5.
        int rows = bookRows(), maxScroll = Math.max(0, (entries.size() + 9 - 1) / 9 - rows);
        // The scroll handler changes bookScroll without bounds, so the clamp happens here before
        // the grid is walked.
        bookScroll = class_3532.method_15340(bookScroll, 0, maxScroll);
        bookHover = null;
        for (int slot = 0; slot < rows * 9; slot++) {
            int i = bookScroll * 9 + slot;
            if (i >= entries.size()) break;
            String id = entries.get(i);
            int[] s = swatch(slot);
            boolean chosen = id.equals(bookChosen()), hot = in(mx, my, s[0], s[1], s[2], s[3]);
            gfx.method_25294(s[0] - 1, s[1] - 1, s[2] + 1, s[3] + 1, chosen ? CHOSEN : hot ? INK : 0xFF9A9080);
            drawSwatch(gfx, id, s[0], s[1], s[2], s[3]);
            if (hot) bookHover = id;
        }
        if (maxScroll > 0) { // scrollbar
            int t0 = b[1] + 30, t1 = b[1] + 30 + rows * 18;
            // The thumb is 10 pixels tall and moves over the 126-pixel track less its own height,
            // in proportion to the scroll.
            int y = t0 + (t1 - t0 - 10) * bookScroll / maxScroll;
            gfx.method_25294(b[2] - 7, t0, b[2] - 5, t1, 0xFFE4D8B8);
            gfx.method_25294(b[2] - 8, y, b[2] - 4, y + 10, CHOSEN);
        }
        String shown = bookHover != null ? bookHover : bookChosen();
        text(gfx, this.field_22793.method_27523(bookName(shown).getString(), b[2] - b[0] - 16), b[0] + 8, b[3] - 13, CHOSEN);
        gfx.method_51448().method_22909();
    }

    // === Input ===

    @Override
    protected boolean clicked(double mx, double my, int button) {
        if (book) {
            int[] b = bookBox();
            // Inside the book, only a swatch click does anything, and it picks the entry and
            // closes the book.
            if (!in(mx, my, b[0], b[1], b[2], b[3])) { book = false; return true; } // a click outside shuts it
            List<String> entries = bookEntries();
            for (int slot = 0; slot < bookRows() * 9; slot++) {
                int i = bookScroll * 9 + slot;
                if (i >= entries.size()) break;
                int[] s = swatch(slot);
                if (in(mx, my, s[0], s[1], s[2], s[3])) { choose(entries.get(i)); book = false; return true; }
            }
            return true;
        }

        if (palette) {
            // Any click closes the palette; a click on an entry picks that colour first.
            int[] colours = colours();
            for (int i = 0; i < ExhibitSignBlockEntity.TEXT_COLOURS.length; i++) {
                int[] e = paletteEntry(i);
                // A click outside every entry leaves the colours unchanged, but the palette still
                // closes.
                if (in(mx, my, e[0], e[1], e[2], e[3])) colours[focus] = i;
            }
            draft.method_10539("TextColours", colours);
            palette = false;
            return true;
        }

        // Tags and the animal note are checked before the card.
        int[] done = doneTag(), cancel = cancelTag(), note = animalNote;
        if (in(mx, my, done[0], done[1], done[2], done[3])) {
            save();
            method_25419();
            return true;
        }
        if (in(mx, my, cancel[0], cancel[1], cancel[2], cancel[3])) {
            method_25419();
            return true;
        }
        // Uses the bounds from the last easel draw.
        if (in(mx, my, note[0], note[1], note[2], note[3])) { openPicker(); return true; }

        for (int i = 0; i < 3; i++) {
            int[] t = tabBox(i);
            if (in(mx, my, t[0], t[1], t[2], t[3])) { tab = i; return true; }
        }

        Choice[] list = CHOICES[tab];
        for (int i = 0; i < list.length; i++) {
            int y = choiceY(i), by = 0;
            if (in(mx, my, rightEdge() - 18, y, rightEdge() - 9, y + 11)) by = -1;
            else if (in(mx, my, rightEdge() - 8, y, rightEdge() + 1, y + 11)) by = 1;
            else if (in(mx, my, labelX(), y, rightEdge() - 19, y + 11)) {
                if (list[i].key().equals("Backdrop") || list[i].key().equals("Finish")) {
                    openBook(list[i].key().equals("Finish"));
                    return true;
                }
                by = button == 1 ? -1 : 1;
            }
            if (by != 0) { step(list[i].key(), by); return true; }
        }

        if (tab == PICTURE) {
            int[] b = animalButton();
            if (in(mx, my, b[0], b[1], b[2], b[3])) { openPicker(); return true; }
        }
        if (tab != WORDS) return false;

        for (int i = 0; i < 3; i++) {
            int y = fieldY(i);
            if (in(mx, my, labelX(), y, rightEdge(), y + FIELD_H - 2)) {
                focus = i;
                return true;
            }
        }
        int[] cb = colourButton();
        if (in(mx, my, cb[0], cb[1], cb[2], cb[3])) { palette = true; return true; }

        // Style toggles flip their flag on the focused line.
        int[] styles = styles();
        for (int k = 0; k < TOGGLES.length; k++) {
            int[] t = toggle(k);
            if (in(mx, my, t[0], t[1], t[2], t[3])) {
                styles[focus] ^= TOGGLES[k];
                draft.method_10539("TextStyles", styles);
                return true;
            }
        }

        for (int i = 0; i < ExhibitSignBlockEntity.STATUSES.length; i++) {
            int[] b = chip(i);
            // The hit box grows by one pixel to include the chip's border.
            if (in(mx, my, b[0] - 1, b[1] - 1, b[2] + 1, b[3] + 1)) {
                set("Status", i);
                return true;
            }
        }
        return false;
    }

    /** Applies a pattern-book entry to the draft. */
    private void choose(String entry) {
        if (!bookForMaterial) { draft.method_10582("Backdrop", entry); if (!backdrops.contains(entry)) backdrops.add(entry); }
        else if (entry.startsWith("finish:")) { set("Finish", Integer.parseInt(entry.substring(7))); draft.method_10582("FinishBlock", ""); }
        else { draft.method_10582("FinishBlock", entry); }
    }

    /**
     * Closes the palette, clears the search and scrolls so the current pick sits on the second
     * visible row. An entry at index 20 is in row 2, so scrolling starts at row 1.
     */
    private void openBook(boolean material) {
        bookForMaterial = material;
        book = true;
        palette = false;
        search.setLength(0);
        int at = bookEntries().indexOf(bookChosen());
        bookScroll = at < 0 ? 0 : Math.max(0, at / 9 - 1);
    }

    /**
     * The picker receives this screen, the current mob data and chooseMob as its callback.
     */
    private void openPicker() {
        class_310.method_1551().method_1507(new MobPickerScreen(this, mob(), this::chooseMob));
    }

    @Override
    public boolean method_25401(double screenX, double screenY, double dy) {
        double mx = bx(screenX), my = by(screenY);
        if (book) { bookScroll += dy > 0 ? -1 : 1; return true; }
        Choice[] list = CHOICES[tab];
        for (int i = 0; i < list.length; i++) {
            int y = choiceY(i);
            if (in(mx, my, labelX(), y, rightEdge() + 1, y + 11)) {
                step(list[i].key(), dy > 0 ? -1 : 1);
                return true;
            }
        }
        return true; // scrolling is always consumed
    }

    @Override
    public boolean method_25400(char c, int modifiers) {
        if (c < ' ') return false;
        if (book) {
            if (search.length() < 32) search.append(c);
            bookScroll = 0;
            return true;
        }
        if (tab == WORDS && fields[focus].length() < 48) {
            fields[focus].append(c);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        if (book) {
            if (key == GLFW.GLFW_KEY_ESCAPE) book = false;
            else if (key == GLFW.GLFW_KEY_BACKSPACE && search.length() > 0)
                search.setLength(search.length() - 1);
            return true;
        }
        if (palette && key == GLFW.GLFW_KEY_ESCAPE) {
            palette = false;
            return true;
        }
        StringBuilder field = fields[focus];
        // Enter saves and closes from any tab. It is checked before the Words-only keys.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            save(); method_25419(); return true;
        }
        if (tab == WORDS) {
            if (key == GLFW.GLFW_KEY_BACKSPACE) {
                // With Ctrl, Alt or Super held, the whole line is cleared.
                if ((modifiers & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_ALT | GLFW.GLFW_MOD_SUPER)) != 0) field.setLength(0);
                else if (field.length() > 0) field.setLength(field.length() - 1);
                return true;
            }
            if (key == GLFW.GLFW_KEY_TAB || key == GLFW.GLFW_KEY_DOWN) {
                focus = (focus + 1) % 3;
                return true;
            }
            if (key == GLFW.GLFW_KEY_UP) {
                // Adding 2 modulo 3 steps back one line: focus 0 goes to 2.
                focus = (focus + 2) % 3;
                return true;
            }
            // Paste with line breaks turned into spaces, up to the 48-character limit.
            if (key == GLFW.GLFW_KEY_V && method_25441()) {
                String paste = class_310.method_1551().field_1774.method_1460().replaceAll("[\\r\\n]", " ");
                field.append(paste, 0, Math.min(paste.length(), 48 - field.length()));
                return true;
            }
        }
        // Escape reaches the inherited handler only after the book and palette have had their
        // chance. Every other key is consumed here.
        if (key == GLFW.GLFW_KEY_ESCAPE) return super.method_25404(key, scan, modifiers);
        return true;
    }

    /**
     * Writes the text fields into the draft first, then sends a copy with the sign's position.
     */
    private void save() {
        ZooClient.send(new ZooPackets.EditSign(pos, written().method_10553()));
    }

    /**
     * The frame's colours, handed to the inherited screen.
     */
    @Override
    protected int gripLight() { return FRAME_LIGHT; }

    @Override
    protected int gripDark() { return FRAME_DARK; }

    @Override
    public void method_25393() {
        super.method_25393();
        // Close if the sign was removed.
        if (sign.method_11015()) method_25419();
    }

    // === Debug hooks for driving the screen without clicks ===

    /** [debug] Sets a draft value by key. */
    public void debugSet(String key, int value) { set(key, value); }

    /** [debug] Switches tab; a non-null search opens the pattern book with it ("m:" for finishes). */
    public void debugTab(int tab, String search) {
        // The tab is clamped to the three that exist. openBook clears the search before the given
        // text, minus any "m:" prefix, is appended.
        this.tab = class_3532.method_15340(tab, WORDS, PICTURE);
        if (search != null) {
            boolean material = search.startsWith("m:");
            openBook(material);
            this.search.append(material ? search.substring(2) : search);
        } else {
            this.book = false;
        }
    }

    /** [debug] Sets the backdrop by id, adding it to the list if needed. */
    public void debugBackdrop(String id) {
        draft.method_10582("Backdrop", id);
        if (!backdrops.contains(id)) backdrops.add(id);
    }

    /** [debug] Replaces a field's text. */
    public void debugType(int field, String text) { fields[field].setLength(0); fields[field].append(text); }

    /** [debug] Sets the focused line's colour and the status. */
    public void debugColour(int colour, int status) {
        // Writes the colour for whichever line has focus, through the same array and write-back
        // the palette uses.
        int[] colours = colours();
        colours[focus] = colour;
        draft.method_10539("TextColours", colours);
        set("Status", status);
    }

    /** [debug] Opens the mob picker. */
    public void debugPicker() { openPicker(); }

    /** [debug] Sets a line's style flags, focuses it and shows or hides the palette on the words tab. */
    public void debugStyle(int line, int flags, boolean palette) {
        // Sets focus and switches to Words, so the palette flag given here is also drawn.
        focus = line;
        int[] styles = styles();
        styles[line] = flags;
        draft.method_10539("TextStyles", styles);
        this.palette = palette;
        this.tab = WORDS;
    }

    /** [debug] Saves and closes. */
    public void debugDone() {
        save();
        method_25419();
    }
}
