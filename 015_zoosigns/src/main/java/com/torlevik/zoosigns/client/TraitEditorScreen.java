/*
 * Runs the client screen that edits an animal's looks. A preview entity always shows the current
 * choices, while a second probe entity is reconfigured for a moment to render each option into a
 * small texture. The constructor records the preview's synched slots and id. It then either builds
 * rows from cached trait specs or starts a TraitScanner, which the render loop steps in time
 * slices until it finishes and build can run. Every change goes through pick or setSlider: meet
 * satisfies any required slot, show writes the preview, and forgetPictures drops all swatches so
 * they redraw against the new choices. Layout is done in fixed page points and mapped to pixels
 * through originX, originY and scale.
 */
package com.torlevik.zoosigns.client;

import com.mojang.logging.LogUtils;
import com.torlevik.zoosigns.SynchedData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1109;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2487;
import net.minecraft.class_2489;
import net.minecraft.class_2494;
import net.minecraft.class_2497;
import net.minecraft.class_2514;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_7923;

/**
 * The Trait Editor, drawn as a book: the left page keeps a figurine of the animal turning slowly
 * on its plate (drag to turn, wheel to zoom) while the right page lists every trait as a row whose
 * looks are shown as pictures, scrolling when there are too many to fit.
 *
 * <p>When the animal's traits are not cached yet, a {@link TraitScanner} learns them first.
 * Everything is laid out on a virtual page that the {@link GuiResizer} scales to the screen.</p>
 */
public class TraitEditorScreen extends class_437 {
    /** The point-sized page the editor is laid out on. */
    private static final int W = 360;
    /**
     * The page is 360 by 220 points, and every coordinate below is in these points. They only
     * become pixels through scale and the origin that center computes.
     */
    private static final int H = 220;
    /** How big a look swatch draws on the page, and the pitch it wraps at on a row. */
    private static final int CELL = 26;
    /**
     * PIC is the drawn size of a swatch and CELL its pitch, so neighbouring swatches leave a
     * two-point gap. HEAD is the height of a folded row and SLIDER_H the height of a slider row;
     * rowHeight returns these directly.
     */
    private static final int PIC = 24;
    private static final int HEAD = 30;
    private static final int SLIDER_H = 26;

    private static final int STITCH = -3556210;
    private static final int STRAP = -14016234;
    private static final int STRAP_LIGHT = -11912664;
    private static final int RULE = 811372488;
    private static final int MARGIN = 1355305034;
    private static final int PLATE = -462370;
    private static final int CORNER = -13753320;
    private static final int TAPE = -1863919192;
    private static final int TAG = -924478;
    private static final int TAG_RING = -4678556;
    private static final int STRING = -2503258;
    private static final int PENCIL = -9741496;
    private static final int FERN = -8744622;
    private static final int FERN_DARK = -11177926;
    /**
     * WASH carries no alpha of its own; drawPlate ORs a fading alpha into its top byte each frame.
     */
    private static final int WASH = 0x004F7FA8;
    /** How many ticks the opening page turn takes. */
    private static final float TURN = 12f;
    /** How many ticks the wash crossing the plate lasts after a look changes. */
    private static final float WASH_TICKS = 14f;

    private static final int LEATHER = -11906509;
    private static final int LEATHER_DARK = -14275815;
    private static final int GOLD = -2838729;
    private static final int GOLD_LIGHT = -598388;
    private static final int GOLD_DARK = -7575012;
    private static final int PAGE = -857905;
    private static final int PAGE_SHADE = -1845838;
    private static final int PAGE_EDGE = -2964838;
    private static final int SPINE = -3557490;
    private static final int INK = -12966380;
    private static final int INK_SOFT = -8033974;
    private static final int FRAME = -1450561;
    private static final int CHANGED = -8765936;
    private static final int RIBBON = -6411733;
    private static final int RIBBON_DARK = -9561573;

    private final int entityId;
    /**
     * preview is the entity drawn on the plate, and it receives every choice. probe is a second
     * entity that identityTexture and drawOption change for a moment to render one option,
     * restoring what they changed before returning.
     */
    private final class_1309 preview;
    private final class_1309 probe;
    /**
     * The save that reset reloads, and that currentSave and showSaved copy before writing the
     * saved-tag choices into the copy.
     */
    private final class_2487 saved;
    /**
     * The preview's id at opening. reset restores it, and identity rows treat its string form as
     * their current value.
     */
    private final UUID originalUuid;
    /**
     * Stays null when TraitCache already knew the specs, which is how debugPick tells a remembered
     * editor from a studied one.
     */
    private TraitScanner scanner;

    /**
     * One line of the right page, either a slider over a numeric range or a list of looks. For a
     * list, values and names are parallel lists in the same order, index is the chosen position
     * and original the position at opening.
     */
    private static final class Row {
        final TraitSpec spec;
        final String label;
        /**
         * Set only for synched rows. meet, needs and copyChoices read it only after checking
         * synched().
         */
        class_2940<?> accessor;
        final List<Object> values = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        int index;
        int original;
        boolean slider;
        boolean expanded;
        /**
         * min and max bound the slider and are widened at build time to include the value at
         * opening. originalValue is what reset restores and what the fractional display divides
         * by.
         */
        double min, max, value, originalValue;
        /** The global scale slider. */
        boolean scale;

        Row(TraitSpec spec, String label) {
            this.spec = spec;
            this.label = label;
        }

        /**
         * A row without a spec answers false to all three kind checks.
         */
        boolean identity() {
            return spec != null && spec.kind == TraitSpec.Kind.IDENTITY;
        }

        boolean saved() {
            return spec != null && spec.kind == TraitSpec.Kind.SAVED;
        }

        boolean synched() {
            return spec != null && spec.kind == TraitSpec.Kind.SYNCHED;
        }
    }

    /**
     * Display order; a row's position here is also the row part of its picture keys.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Every synched slot of the preview at opening, keyed by accessor id. reset writes each one
     * back, including slots no row edits.
     */
    private final Map<Integer, Object> originals = new HashMap<>();
    /**
     * True while the preview holds saved tags that differ from saved. This lets showSaved reload
     * once more when the choices return to the originals.
     */
    private boolean savedChanged;
    /**
     * Row scroll in points, kept within 0..maxRowScroll by every caller that changes it or the
     * content height.
     */
    private int rowScroll;
    /**
     * Turning angle handed to LookProbe.drawMob. It grows by 1.5 each tick unless paused or
     * dragged, and a drag moves it by twice the horizontal distance in points.
     */
    private float spin = 200.0F;
    private float zoom = 1.0F;
    private boolean paused;
    /**
     * True from a press on the plate until the mouse is released; it stops the automatic turning.
     */
    private boolean turning;
    /**
     * The slider row being dragged, or null; a release clears it.
     */
    private Row sliding;

    /** Current scale; the page is laid out in points, this turns them into pixels. */
    private float scale = 1.0F;
    /**
     * Pixel position of the page's top-left corner.
     */
    private float originX, originY;

    /**
     * Finished swatch textures by picture key; NO_PICTURE marks a key whose render failed so it is
     * not tried again.
     */
    private final Map<Long, class_2960> pictures = new HashMap<>();
    /**
     * Keys asked for but not yet rendered. The linked set keeps request order without duplicates,
     * so swatches drawn earlier in a frame render first.
     */
    private final LinkedHashSet<Long> wanted = new LinkedHashSet<>();
    /** Whether the probe currently mirrors the preview's choices. */
    private boolean probeSynced;
    /** Ticks since the screen opened. */
    private int ticks;
    /**
     * Starting far in the past keeps the wash hidden at opening: at tick 0 the wash progress is (0
     * + 100) / 14, already past 1.
     */
    private float washAt = -100f;
    /**
     * Makes the page-turn sound play once, on the first frame.
     */
    private boolean turnedPage;
    /**
     * Computed once, from the first render of the probe, and then passed to every option's render
     * so all swatches share one framing; nothing clears it.
     */
    private LookProbe.Framing framing;
    /**
     * Gives each registered texture a fresh id. It is never decremented, so an id freed by
     * forgetPictures is not reused.
     */
    private int pictureCount;
    /** The hovered option (row, option), recomputed each frame and tooltipped after. */
    private int[] hover;
    /** In picker mode the editor returns to this screen and hands the look to {@link #picked}. */
    private class_437 returnTo;
    private Consumer<class_2487> picked;

    private final GuiResizer resizer = new GuiResizer("trait_editor");

    /**
     * The preview's slots and id are captured before anything can change them. hold() here is
     * paired with release() in method_25432. If the cache has no specs, rows stay empty until
     * render finishes the scan and calls build.
     */
    TraitEditorScreen(int entityId, class_1309 preview, class_1309 probe, class_2487 saved) {
        super(class_2561.method_43471("screen.zoosigns.trait_editor"));
        this.entityId = entityId;
        this.preview = preview;
        this.probe = probe;
        this.saved = saved;
        this.originalUuid = preview.method_5667();
        for (class_2945.class_2946<?> item : SynchedData.items(preview.method_5841())) {
            this.originals.put(item.method_12797().method_12713(), item.method_12794());
        }
        TraitEditorClient.hold();

        List<TraitSpec> known = TraitCache.find(probe, saved);
        if (known != null) {
            build(known);
        } else {
            this.scanner = new TraitScanner(probe, saved);
        }
    }

    // -------------------------------------------------------------- building and writing

    private boolean learning() {
        // True only while a scanner exists and has not finished. With a cache hit the scanner is
        // null, so this is false from the start.
        return scanner != null && !scanner.finished();
    }

    /**
     * Turns specs into rows, reading each current value from the preview's synched data, from
     * originalUuid or from the saved compound. A spec is dropped when its value is missing or when
     * it ends up with fewer than two looks. Clearing first lets the method run again after a scan.
     */
    private void build(List<TraitSpec> specs) {
        rows.clear();
        for (TraitSpec spec : specs) {
            Row row = new Row(spec, spec.label);
            Object current;

            if (spec.kind == TraitSpec.Kind.SYNCHED) {
                class_2945.class_2946<?> item = SynchedData.item(preview.method_5841(), spec.dataId);
                if (item == null) {
                    continue;
                }
                row.accessor = item.method_12797();
                current = item.method_12794();
                // A lane picks one byte out of an int slot; a non-int slot cannot be split, so the
                // spec is dropped.
                if (spec.lane >= 0) {
                    if (!(current instanceof Integer whole)) {
                        continue;
                    }
                    // Example: whole 0x00030201 with lane 1 gives (0x00030201 >> 8) & 0xFF = 2.
                    current = (whole >> 8 * spec.lane) & 0xFF;
                }
            } else if (spec.kind == TraitSpec.Kind.IDENTITY) {
                current = originalUuid.toString();
            } else {
                current = saved.method_10580(spec.key);
                if (current == null) {
                    continue;
                }
            }

            if (spec.slider) {
                row.slider = true;
                double v = number(current);
                // The range is widened to hold the current value. Example: a spec range of 0.5..2
                // with a current value of 3 gives a slider from 0.5 to 3.
                row.min = Math.min(spec.min, v);
                row.max = Math.max(spec.max, v);
                row.originalValue = v;
                row.value = v;
            } else {
                for (int i = 0; i < spec.values.size(); i++) {
                    // Options that fail to decode are skipped together with their names, so
                    // names.get(i) keeps matching values.get(i).
                    Object decoded = spec.decode(spec.values.get(i));
                    if (decoded != null) {
                        row.values.add(decoded);
                        row.names.add(spec.names.get(i));
                    }
                }
                // indexOf compares with equals, so the current value is found only if it equals a
                // decoded option.
                int at = row.values.indexOf(current);
                if (row.identity() && at < 0) {
                    // The animal's own id is not among the learned ones: if it draws the same
                    // texture as a learned option, that option takes the animal's id; otherwise
                    // it joins the list first, under a name of its own.
                    class_2960 own = identityTexture(spec, (String) current);
                    // Only runs when the animal's own id can be drawn, because own is null
                    // otherwise.
                    for (int i = 0; i < row.values.size() && own != null; i++) {
                        if (own.equals(identityTexture(spec, (String) row.values.get(i)))) {
                            row.values.set(i, current);
                            at = i;
                            break;
                        }
                    }
                    if (at < 0) {
                        row.values.add(0, current);
                        row.names.add(0, currentName(row, own));
                        at = 0;
                    }
                } else if (at < 0) {
                    row.values.add(0, current);
                    row.names.add(0, currentName(row, LookProbe.texture(preview)));
                    at = 0;
                }
                if (row.values.size() < 2) {
                    continue; // one look is not a choice
                }
                // Both start at the animal's current look, so the name shows in the unchanged
                // colour until a pick moves index.
                row.original = row.index = at;
            }
            rows.add(row);
        }
    }

    /** The texture the probe shows under the given id, or null if it cannot be drawn. */
    private class_2960 identityTexture(TraitSpec spec, String uuid) {
        // Temporarily gives the probe the required slot value and the candidate id, reads its
        // texture, then restores the id and the slot in finally, even when rendering fails. A
        // malformed id string makes UUID.fromString throw, which returns null here.
        UUID before = probe.method_5667();
        class_2945.class_2946<?> need =
                spec.requiresId >= 0 ? SynchedData.item(probe.method_5841(), spec.requiresId) : null;
        Object needBefore = need == null ? null : need.method_12794();
        try {
            if (need != null && spec.requiredValue() != null) {
                // The required value is written only when the spec names one; needBefore is still
                // restored whenever the slot exists.
                probe.method_5841().method_12778((class_2940) need.method_12797(), spec.requiredValue());
            }
            probe.method_5826(UUID.fromString(uuid));
            return LookProbe.texture(probe);
        } catch (RuntimeException odd) {
            return null;
        } finally {
            probe.method_5826(before);
            try {
                if (need != null) {
                    probe.method_5841().method_12778((class_2940) need.method_12797(), needBefore);
                }
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** A name for the animal's current look when it is not among the learned options. */
    private String currentName(Row row, class_2960 texture) {
        // Prefers a name TraitNames gives for the texture under this entity type's registry path,
        // unless it is blank or already used by another option. Otherwise identity rows get a
        // numbered look label, numbers become the label plus the number, holders use their key's
        // path, and anything else uses its text without quotes.
        if (texture != null) {
            List<String> named = TraitNames.forTextures(List.of(texture),
                    class_7923.field_41177.method_10221(preview.method_5864()).method_12832());
            String name = named == null || named.isEmpty() ? null : named.get(0);
            if (name != null && !name.isBlank() && !row.names.contains(name)) {
                return name;
            }
        }
        // build inserts the current value at position 0 before calling this, so v is that value.
        Object v = row.values.isEmpty() ? null : row.values.get(0);
        if (row.identity()) {
            return class_2561.method_43469(
                    "screen.zoosigns.trait_editor.look", row.values.size()).getString();
        }
        if (v instanceof Number n) {
            // Example: a value of 3 in a row labelled Size becomes "Size 3".
            return row.label + " " + n;
        }
        if (v instanceof class_6880<?> h) {
            return h.method_40230().map(k -> TraitNames.pretty(k.method_29177().method_12832())).orElse(row.label);
        }
        String text = v == null ? "" : TraitNames.pretty(String.valueOf(v).replace("\"", ""));
        return text.isBlank() ? row.label : text;
    }

    /**
     * Reads a numeric tag as a double, any Number as a double, and anything else as 0.
     */
    private static double number(Object v) {
        if (v instanceof class_2514 n) {
            return n.method_10697();
        }
        return v instanceof Number n ? n.doubleValue() : 0;
    }

    private Object chosen(Row row) {
        if (row.slider) {
            // A saved slider keeps the tag type the save already had. An int-tag key gets the
            // rounded value (2.6 becomes 3), a double-tag key the exact value, and anything else a
            // float tag.
            if (row.saved()) {
                class_2520 was = saved.method_10580(row.spec.key);
                if (was instanceof class_2497) {
                    return class_2497.method_23247((int) Math.round(row.value));
                }
                if (was instanceof class_2489) {
                    return class_2489.method_23241(row.value);
                }
                return class_2494.method_23244((float) row.value);
            }
            // Synched sliders follow the spec's type. Example: 3.6 becomes the byte 4 for BYTE and
            // the int 4 by default, while FLOAT keeps 3.6 as a float.
            return switch (row.spec.type) {
                case BYTE -> (byte) (int) Math.round(row.value);
                case FLOAT -> (float) row.value;
                default -> (int) Math.round(row.value);
            };
        }
        return row.values.get(row.index);
    }

    /**
     * The second slot that moves together with a synched row, or null when there is none, the row
     * is a lane other than the first, or the twin holds a value of a different type.
     */
    private class_2945.class_2946<?> twinOf(Row row, class_2945 data, Object value) {
        // Lanes above 0 never move the twin; a row with lane -1 or 0 can.
        if (row.spec == null || row.spec.twinId < 0 || value == null || row.spec.lane > 0) {
            return null;
        }
        class_2945.class_2946<?> twin = SynchedData.item(data, row.spec.twinId);
        // The twin must hold exactly the same class as the new value, since it receives that value
        // unchanged.
        return twin != null && twin.method_12794() != null && twin.method_12794().getClass() == value.getClass()
                ? twin : null;
    }

    /**
     * Routes a row's choice to the preview: the scale row to applyScale, saved rows through a full
     * reload, identity rows by setting the id, and synched rows by writing their slot.
     */
    private void show(Row row) {
        if (row.scale) {
            applyScale();
            return;
        }
        if (row.saved()) {
            showSaved();
            return;
        }
        if (row.identity()) {
            preview.method_5826(UUID.fromString((String) chosen(row)));
            return;
        }
        Object v = chosen(row);
        if (v == null) {
            return;
        }
        try {
            // The whole slot is read so compose can fit a lane's byte into it. The twin gets the
            // bare value, not the composed one. A rejected write leaves the preview as it was.
            Object whole = preview.method_5841().method_12789(row.accessor);
            preview.method_5841().method_12778((class_2940) row.accessor, TraitScanner.compose(row.spec.lane, whole, v));
            class_2945.class_2946<?> twin = twinOf(row, preview.method_5841(), v);
            if (twin != null) {
                preview.method_5841().method_12778((class_2940) twin.method_12797(), v);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /** Saved tags live in one compound, so a change rebuilds it whole and lets the preview re-read it. */
    private void showSaved() {
        // Works on a copy and writes every saved row into it, so a single change still reloads all
        // saved choices together.
        class_2487 changed = saved.method_10553();
        boolean any = false;
        for (Row row : rows) {
            if (!row.saved()) {
                continue;
            }
            class_2520 tag = (class_2520) chosen(row);
            if (!Objects.equals(tag, saved.method_10580(row.spec.key))) {
                any = true;
            }
            changed.method_10566(row.spec.key, tag);
        }
        // Skips the reload when no saved row differs now and the preview carried no earlier
        // change. Example: picking a saved look sets savedChanged; picking back makes any false,
        // but savedChanged still forces one reload to undo it.
        if (!any && !savedChanged) {
            return;
        }
        try {
            preview.method_5651(changed);
        } catch (RuntimeException ignored) {
        }
        // Synched and identity choices are written again after the load, so whatever the load set
        // for them gives way to the rows.
        TraitEditorClient.settle(preview);
        savedChanged = any;
        for (Row row : rows) {
            if (row.synched() || row.identity()) {
                show(row);
            }
        }
        applyScale();
    }

    private void applyScale() {
    }

    private void pick(Row row, int index) {
        washAt = ticks;
        // floorMod makes the arrows wrap. With four looks, index -1 becomes 3 and index 4 becomes
        // 0. meet runs before show so a required slot is in place when the look is written, and
        // every swatch is dropped because each was rendered against the old choices.
        row.index = class_3532.method_15387(index, row.values.size());
        meet(row);
        show(row);
        forgetPictures();
    }

    /** Sets the value this row's look requires, and moves the row that shows it along. */
    private void meet(Row row) {
        // Writes the slot named by requiresId when it does not already hold the required value. It
        // then moves any synched row over that slot to the matching look, so the row shows what
        // the preview now carries.
        Object need = row.spec == null ? null : row.spec.requiredValue();
        if (need == null) {
            return;
        }
        class_2945.class_2946<?> item =
                SynchedData.item(preview.method_5841(), row.spec.requiresId);
        if (item == null || Objects.equals(item.method_12794(), need)) {
            return;
        }
        try {
            preview.method_5841().method_12778((class_2940) item.method_12797(), need);
        } catch (RuntimeException ignored) {
            return;
        }
        for (Row other : rows) {
            if (other.synched() && other.accessor.method_12713() == row.spec.requiresId) {
                // For a lane row, only that lane's byte of the required int is looked up, as in
                // build.
                Object part = other.spec.lane >= 0 && need instanceof Integer whole
                        ? (whole >> 8 * other.spec.lane) & 0xFF : need;
                int at = other.values.indexOf(part);
                // A row with no matching look keeps its index, even though the slot has changed
                // under it.
                if (at >= 0) {
                    other.index = at;
                }
            }
        }
    }

    /** What this row's look is waiting on, as text, or null when nothing is missing. */
    private String needs(Row row) {
        // Mirrors meet's search without writing. It names the other row and the look that would
        // satisfy the requirement, or gives a general message when no row offers it.
        Object need = row.spec == null ? null : row.spec.requiredValue();
        if (need == null) {
            return null;
        }
        class_2945.class_2946<?> item =
                SynchedData.item(preview.method_5841(), row.spec.requiresId);
        if (item == null || Objects.equals(item.method_12794(), need)) {
            return null;
        }
        for (Row other : rows) {
            if (other.synched() && other.accessor.method_12713() == row.spec.requiresId) {
                Object part = other.spec.lane >= 0 && need instanceof Integer whole
                        ? (whole >> 8 * other.spec.lane) & 0xFF : need;
                int at = other.values.indexOf(part);
                if (at >= 0) {
                    return class_2561.method_43469("screen.zoosigns.trait_editor.needs",
                            other.label, other.names.get(at)).getString();
                }
            }
        }
        return class_2561.method_43471("screen.zoosigns.trait_editor.needs_other").getString();
    }

    private void reset() {
        // The saved tags are reloaded first, then every synched slot recorded at opening and the
        // id are written over whatever the load set. Finally each row goes back to its opening
        // index and value.
        washAt = ticks;
        try {
            preview.method_5651(saved);
        } catch (RuntimeException ignored) {
        }
        TraitEditorClient.settle(preview);
        for (Map.Entry<Integer, Object> entry : originals.entrySet()) {
            class_2945.class_2946<?> item = SynchedData.item(preview.method_5841(), entry.getKey());
            if (item != null) {
                try {
                    preview.method_5841().method_12778((class_2940) item.method_12797(), entry.getValue());
                } catch (RuntimeException ignored) {
                }
            }
        }
        preview.method_5826(originalUuid);
        savedChanged = false;
        for (Row row : rows) {
            row.index = row.original;
            row.value = row.originalValue;
        }
        applyScale();
        forgetPictures();
    }

    /**
     * Picker mode: applying hands the animal's look to {@code picked}, and closing returns to
     * {@code returnTo}.
     */
    TraitEditorScreen picking(class_437 returnTo, Consumer<class_2487> picked) {
        // Returns this so the call can be chained onto the constructor.
        this.returnTo = returnTo;
        this.picked = picked;
        return this;
    }

    @Override
    public void method_25419() {
        // In picker mode closing goes back to the screen that opened the editor instead of closing
        // outright.
        if (returnTo != null) {
            this.field_22787.method_1507(returnTo);
        } else {
            super.method_25419();
        }
    }

    private void apply() {
        if (picked != null) {
            // Writes the preview into a new compound and adds its entity type id under "id".
            // Outside picker mode applying only closes the screen.
            class_2487 look = preview.method_5647(new class_2487());
            look.method_10582("id", class_1299.method_5890(preview.method_5864()).toString());
            picked.accept(look);
            method_25419();
            return;
        }
        method_25419();
    }

    // -------------------------------------------------------------------- looks, as pictures

    /** Marks an option whose picture could not be drawn. */
    private static final class_2960 NO_PICTURE = new class_2960("zoosigns", "trait_editor/none");

    /** The picture of an option, keyed by (row, option); queues it and returns null until drawn. */
    private class_2960 picture(int row, int option) {
        // Packs the row into the bits above bit 20 and the option into the low 20 bits. Example:
        // row 3, option 5 gives 3 × 1048576 + 5 = 3145733, which drawPictures splits back into 3
        // and 5.
        long key = ((long) row << 20) | option;
        class_2960 done = pictures.get(key);
        if (done != null) {
            // A failed render reads as null, like one still waiting, but it is not queued again.
            return done == NO_PICTURE ? null : done;
        }
        wanted.add(key);
        return null; // the swatch shows nothing this frame and paints itself later
    }

    /** Renders as many queued pictures as the time budget allows. */
    private void drawPictures(long nanos) {
        // Nothing is synced or rendered while no swatch is waiting.
        if (wanted.isEmpty()) {
            return;
        }
        // The budget is checked only between renders, so the last one may run past the deadline.
        long end = System.nanoTime() + nanos;
        if (!probeSynced) {
            syncProbe();
        }
        // The first framing comes from the probe as it stands after syncing, that is, wearing the
        // current choices.
        if (framing == null) {
            class_1011 first = LookProbe.render(probe);
            framing = first == null ? LookProbe.Framing.NONE : LookProbe.Framing.of(first);
            if (first != null) {
                first.close();
            }
        }
        Iterator<Long> it = wanted.iterator();
        while (it.hasNext() && System.nanoTime() < end) {
            long key = it.next();
            it.remove();
            int r = (int) (key >> 20);
            int o = (int) (key & 0xFFFFF);
            // Keys can outlive the rows that asked for them, for example across a rebuild, so
            // out-of-range keys are dropped.
            if (r >= rows.size() || o >= rows.get(r).values.size()) {
                continue;
            }
            class_1011 image = drawOption(rows.get(r), o);
            if (image == null) {
                pictures.put(key, NO_PICTURE); // remember the failure, or we render it forever
                continue;
            }
            class_2960 id = new class_2960("zoosigns", "trait_editor/look_" + (pictureCount++));
            // Each image is registered under a new id and remembered, so forgetPictures can
            // release it later.
            this.field_22787.method_1531().method_4616(id, new class_1043(image));
            pictures.put(key, id);
        }
    }

    /** Draws one option on the probe, which already shows every current choice but this trait. */
    private class_1011 drawOption(Row row, int option) {
        // The saved path reloads the probe with this one option on top of the other current
        // choices. The synched and identity paths change one slot or the id, render, and restore
        // it.
        Object value = row.values.get(option);

        if (row.saved()) {
            // Saved options need a full reload, so the probe is rebuilt from the current save with
            // only this key replaced.
            class_2487 changed = currentSave();
            changed.method_10566(row.spec.key, (class_2520) value);
            loadProbe(changed);
            copyChoices();
            probeSynced = false; // the probe now carries this option; resync before the next one
            return LookProbe.render(probe, framing);
        }

        // The synched and identity paths assume the probe already matches the preview and only
        // change this row's slot, twin and required slot.
        if (!probeSynced) {
            syncProbe();
        }
        class_2945 data = probe.method_5841();
        Object need = row.spec.requiredValue();
        class_2945.class_2946<?> needItem =
                need == null ? null : SynchedData.item(data, row.spec.requiresId);
        // The previous values are taken before any write so finally can restore them.
        Object needWas = needItem == null ? null : needItem.method_12794();
        class_2945.class_2946<?> twin = twinOf(row, data, value);
        Object twinWas = twin == null ? null : twin.method_12794();

        if (row.identity()) {
            UUID before = probe.method_5667();
            try {
                if (needItem != null) {
                    data.method_12778((class_2940) needItem.method_12797(), need);
                }
                probe.method_5826(UUID.fromString((String) value));
                return LookProbe.render(probe, framing);
            } catch (RuntimeException rejected) {
                return null;
            } finally {
                probe.method_5826(before);
                try {
                    if (needItem != null) {
                        data.method_12778((class_2940) needItem.method_12797(), needWas);
                    }
                } catch (RuntimeException ignored) {
                }
            }
        }

        // The slot is restored first, then the twin, then the required slot, in reverse order of
        // the writes. Errors while restoring are ignored so one bad write does not stop the rest.
        Object whole = data.method_12789(row.accessor);
        try {
            if (needItem != null) {
                data.method_12778((class_2940) needItem.method_12797(), need);
            }
            if (twin != null) {
                data.method_12778((class_2940) twin.method_12797(), value);
            }
            data.method_12778((class_2940) row.accessor, TraitScanner.compose(row.spec.lane, whole, value));
            return LookProbe.render(probe, framing);
        } catch (RuntimeException rejected) {
            return null;
        } finally {
            try {
                data.method_12778((class_2940) row.accessor, whole);
                if (twin != null) {
                    data.method_12778((class_2940) twin.method_12797(), twinWas);
                }
                if (needItem != null) {
                    data.method_12778((class_2940) needItem.method_12797(), needWas);
                }
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * A copy of saved with every saved row's current choice written in, which is the compound the
     * probe loads.
     */
    private class_2487 currentSave() {
        class_2487 out = saved.method_10553();
        for (Row row : rows) {
            if (row.saved()) {
                out.method_10566(row.spec.key, (class_2520) chosen(row));
            }
        }
        return out;
    }

    private void loadProbe(class_2487 save) {
        try {
            probe.method_5651(save);
        } catch (RuntimeException ignored) {
        }
        TraitEditorClient.settle(probe);
    }

    /**
     * Gives the probe the preview's current synched slots and id. Rejected writes are skipped one
     * by one.
     */
    private void copyChoices() {
        for (Row row : rows) {
            if (row.synched()) {
                try {
                    probe.method_5841().method_12778((class_2940) row.accessor,
                            preview.method_5841().method_12789(row.accessor));
                } catch (RuntimeException ignored) {
                }
            } else if (row.identity()) {
                probe.method_5826(preview.method_5667());
            }
        }
    }

    /**
     * Loading first and copying second matters: loading the save can change slots that the copy
     * then overwrites with the preview's values.
     */
    private void syncProbe() {
        loadProbe(currentSave());
        copyChoices();
        probeSynced = true;
    }

    private void forgetPictures() {
        // Releases each registered texture. After this every swatch is requested again and the
        // probe must be synced before the next render.
        for (class_2960 id : pictures.values()) {
            if (id != NO_PICTURE) {
                this.field_22787.method_1531().method_4615(id);
            }
        }
        pictures.clear();
        wanted.clear();
        probeSynced = false;
    }

    // ---------------------------------------------------------------------------- the book

    private int pageTop() { return 8; }
    /**
     * The page spans 8 to 192 points vertically.
     */
    private int pageBottom() { return H - 28; }

    /** The right page holds the trait rows; the left page holds the animal's plate. */
    private int notesX() { return 192; }
    /**
     * The notes page runs from 192 to 344 points and the plate page from 13 to 169.
     */
    private int notesW() { return 152; }
    private int plateX() { return 13; }
    private int plateW() { return 156; }
    /**
     * Rows are visible from 25 to 190, a 165-point track.
     */
    private int rowsTop() { return pageTop() + 17; }
    private int rowsBottom() { return pageBottom() - 2; }

    private int perLine() {
        // (152 - 12) / 26 gives 5 swatches per line. The floor of 1 guards a very narrow page.
        return Math.max(1, (notesW() - 12) / CELL);
    }

    private int rowHeight(Row row) {
        if (row.slider) {
            return SLIDER_H;
        }
        if (!row.expanded) {
            return HEAD;
        }
        // Example: an expanded row with 7 looks needs (7 + 4) / 5 = 2 lines, so it is 30 + 2 × 26
        // + 4 = 86 points tall.
        int lines = (row.values.size() + perLine() - 1) / perLine();
        return HEAD + lines * CELL + 4;
    }

    private int rowY(int index) {
        // Adds the heights of every row above, so folding a row moves all rows below it.
        int y = rowsTop() - rowScroll;
        for (int i = 0; i < index; i++) {
            y += rowHeight(rows.get(i));
        }
        return y;
    }

    private int contentHeight() {
        int h = 0;
        for (Row row : rows) {
            h += rowHeight(row);
        }
        return h;
    }

    private int maxRowScroll() {
        // Example: six folded rows make 180 points against the 165-point track, so the list can
        // scroll by 15.
        return Math.max(0, contentHeight() - (rowsBottom() - rowsTop()));
    }

    /** The mob's frame on the left page. */
    private int[] frame() {
        // With the page constants this is {17, 22, 165, 170}: left, top, right, bottom.
        return new int[] {plateX() + 4, pageTop() + 14, plateX() + plateW() - 4, pageBottom() - 22};
    }

    /** The three round buttons under the frame: zoom out, zoom in, and pause or resume turning. */
    private int[] viewButton(int i) {
        int[] f = frame();
        int cx = (f[0] + f[2]) / 2;
        // The centre is (17 + 165) / 2 = 91, so the buttons start at 62, 83 and 104 and span y 175
        // to 189.
        int x = cx - 29 + i * 21;
        return new int[] {x, f[3] + 5, x + 16, f[3] + 19};
    }

    /** The three tags along the bottom: apply, reset and cancel. */
    private int[] bottomButton(int i) {
        int y = H - 21;
        // Apply and reset sit at x 16 and 82, cancel at 284; each tag is 60 by 15 points at y 199.
        int x = i == 2 ? W - 76 : 16 + i * 66;
        return new int[] {x, y, x + 60, y + 15};
    }

    protected void method_25426() {
        // Runs on every resize and after a grip click without a drag, so the scale, origin and
        // scroll are all recomputed together.
        this.scale = resizer.scale(W, H, this.field_22789, this.field_22790);
        center();
        rowScroll = class_3532.method_15340(rowScroll, 0, maxRowScroll());
    }

    private void center() {
        // Centres the scaled page. Example: a 854-pixel-wide window at scale 2 leaves (854 - 720)
        // / 2 = 67 pixels on the left.
        this.originX = Math.round((this.field_22789 - W * scale) / 2.0F);
        this.originY = Math.round((this.field_22790 - H * scale) / 2.0F);
        this.rowScroll = class_3532.method_15340(rowScroll, 0, maxRowScroll());
    }

    private double bx(double screenX) {
        // The inverse of the page transform. Example: with originX 67 and scale 2, screen x 267 is
        // page x 100.
        return (screenX - originX) / scale;
    }

    private double by(double screenY) {
        return (screenY - originY) / scale;
    }

    /** A scissor is in real pixels; this turns the page's points into the ones on screen. */
    private void scissor(class_332 gfx, int x0, int y0, int x1, int y1) {
        // Flooring the start and ceiling the end makes the clip cover every pixel that a point
        // partly touches.
        gfx.method_44379((int) Math.floor(originX + x0 * scale), (int) Math.floor(originY + y0 * scale),
                (int) Math.ceil(originX + x1 * scale), (int) Math.ceil(originY + y1 * scale));
    }

    public void method_25394(class_332 gfx, int mouseX, int mouseY, float partialTick) {
        // Flush anything still batched before drawing the book.
        gfx.method_51452();

        // While scanning, swatches are not drawn. When the scan ends, its result is cached unless
        // blank, rows are built, and any stale swatches are dropped.
        if (learning()) {
            // While learning, most of the frame's time goes to the scanner.
            scanner.step(30_000_000L);
            if (scanner.finished()) {
                if (!scanner.blank()) {
                    TraitCache.store(probe, saved, scanner.result());
                }
                build(scanner.result());
                forgetPictures();
            }
        } else {
            // Outside scanning, up to about 6 ms per frame goes to swatches.
            drawPictures(6_000_000L);
        }

        // The dimmed background, at screen size.
        this.method_25420(gfx);

        // Mouse position in page points, so every hit test below uses the same units as the
        // drawing.
        int mx = (int) Math.floor(bx(mouseX));
        int my = (int) Math.floor(by(mouseY));
        // Cleared each frame before the rows are drawn; drawRow sets it for the swatch under the
        // mouse.
        hover = null;

        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(originX, originY, 0.0F);
        gfx.method_51448().method_22905(scale, scale, 1.0F);

        if (!turnedPage) {
            turnedPage = true;
            class_310.method_1551().method_1483().method_4873(
                    class_1109.method_4758(class_3417.field_17481, 1.0F));
        }
        drawBook(gfx);

        drawNotes(gfx, mx, my);
        // Page-turn progress from 0 to 1 over TURN ticks. The plate is hidden for the first half
        // and clipped to a growing strip left of the spine during the second half.
        float turn = class_3532.method_15363((ticks + partialTick) / TURN, 0F, 1F);
        if (turn >= 1F) {
            drawPlate(gfx, mx, my, partialTick);
        } else if (turn > 0.5F) {
            // While the page turns, the plate is revealed from the spine outward.
            int landed = Math.round(173.0F * -class_3532.method_15362(turn * (float) Math.PI));
            scissor(gfx, 180 - landed, 0, 180, H);
            drawPlate(gfx, mx, my, partialTick);
            gfx.method_44380();
        }
        drawTurn(gfx, partialTick);

        int[] inks = {-13735382, INK, -7722466};
        for (int i = 0; i < 3; i++) {
            String key = i == 0 ? "screen.zoosigns.trait_editor.apply"
                    : i == 1 ? "screen.zoosigns.trait_editor.reset" : "gui.cancel";
            // Apply is drawn disabled while scanning, matching the click handler, which ignores it
            // then.
            plaque(gfx, bottomButton(i), class_2561.method_43471(key).getString(),
                    mx, my, i == 0 && learning(), inks[i]);
        }

        // The grip's tooltip shows only when no drag is under way and no swatch tooltip would
        // overlap it.
        boolean gripHot = resizer.dragging() || GuiResizer.onGrip(mx, my, W, H);
        GuiResizer.draw(gfx, W, H, -3556210, -14275815, gripHot);
        if (gripHot && !resizer.dragging() && hover == null) {
            gfx.method_51448().method_22903();
            gfx.method_51448().method_46416(0.0F, 0.0F, 400.0F);
            gfx.method_51438(this.field_22793, class_2561.method_43471("screen.zoosigns.resize"), mx, my);
            gfx.method_51448().method_22909();
        }

        // Tooltips are pushed to depth 400 so they draw over the plate and the turning page.
        if (hover != null) {
            Row row = rows.get(hover[0]);
            gfx.method_51448().method_22903();
            gfx.method_51448().method_46416(0.0F, 0.0F, 400.0F);
            gfx.method_51438(this.field_22793, class_2561.method_43470(row.names.get(hover[1])), mx, my);
            gfx.method_51448().method_22909();
        }

        gfx.method_51448().method_22909();
    }

    /** The book itself, painted in points: the leather cover, the two pages, the spine and ribbon. */
    private void drawBook(class_332 gfx) {
        // Shadow and the leather boards, with rounded corners.
        gfx.method_25294(4, 5, W + 3, H + 4, 0x50000000);
        gfx.method_25294(2, 0, W - 2, H, LEATHER_DARK);
        gfx.method_25294(0, 2, W, H - 2, LEATHER_DARK);
        gfx.method_25294(1, 1, W - 1, H - 1, LEATHER_DARK);
        gfx.method_25294(2, 2, W - 2, H - 2, LEATHER);
        // Stitching around the edge of the cover.
        for (int x = 7; x < W - 7; x += 4) {
            gfx.method_25294(x, 3, x + 2, 4, STITCH);
            gfx.method_25294(x, H - 4, x + 2, H - 3, STITCH);
        }
        for (int y = 7; y < H - 7; y += 4) {
            gfx.method_25294(3, y, 4, y + 2, STITCH);
            gfx.method_25294(W - 4, y, W - 3, y + 2, STITCH);
        }

        // The strap on the right edge.
        gfx.method_25294(W - 2, 18, W + 3, 202, STRAP);
        gfx.method_25294(W - 2, 18, W - 1, 202, STRAP_LIGHT);

        int py0 = pageTop() - 3;
        int py1 = pageBottom() + 3;
        // The two pages, with stepped edges under them.
        for (int i = 2; i >= 0; i--) {
            // i runs 2, 1, 0, so the offset edge strips are drawn first and the unshifted page
            // last, on top.
            gfx.method_25294(7 - i, py0 + i, 180, py1 + i, i == 0 ? PAGE : PAGE_EDGE);
            gfx.method_25294(180, py0 + i, W - 7 + i, py1 + i, i == 0 ? PAGE : PAGE_EDGE);
        }
        gfx.method_25294(7, py0, 180, py1, PAGE);
        gfx.method_25294(180, py0, W - 7, py1, PAGE);

        // Ruled lines on the right page.
        for (int y = rowsTop() + 9; y < py1 - 2; y += 10) {
            // A ruled line every 10 points, starting just under the first row.
            gfx.method_25294(188, y, W - 9, y + 1, RULE);
        }
        // The margin line of the right page.
        gfx.method_25294(notesX() - 3, py0, notesX() - 2, py1, MARGIN);

        // The spine: shaded, with its stitching.
        gfx.method_25294(173, py0, 178, py1, PAGE_SHADE);
        gfx.method_25294(182, py0, 187, py1, PAGE_SHADE);
        gfx.method_25294(178, py0, 182, py1, SPINE);
        for (int y = py0 + 2; y < py1 - 2; y += 6) {
            gfx.method_25294(179, y, 181, y + 3, PENCIL);
        }

        // The bookmark ribbon hanging from the top of the right page.
        int rx = 183;
        gfx.method_25294(rx, py0 - 3, rx + 5, py0 + 20, RIBBON);
        gfx.method_25294(rx + 4, py0 - 3, rx + 5, py0 + 20, RIBBON_DARK);
        gfx.method_25294(rx, py0 + 20, rx + 2, py0 + 22, RIBBON);
        gfx.method_25294(rx + 3, py0 + 20, rx + 5, py0 + 22, RIBBON_DARK);

        // A fern pressed into the plate page's corner.
        fern(gfx, plateX() + 2, pageBottom());
    }

    private void fern(class_332 gfx, int x, int y) {
        // A 16-point stem rising three points for every four across.
        for (int i = 0; i < 16; i++) {
            int sx = x + i;
            int sy = y - (i * 3 / 4);
            gfx.method_25294(sx, sy, sx + 1, sy + 1, FERN_DARK);
            if (i > 1 && i < 15 && i % 2 == 0) {
                // Leaflets on both sides, longest in the middle of the stem.
                int len = Math.max(1, Math.min(i, 16 - i) / 2);
                // Leaflets grow at even steps from 2 to 14, with length max(1, min(i, 16 - i) /
                // 2); at i = 8 that is 4.
                for (int k = 1; k <= len; k++) {
                    gfx.method_25294(sx - k, sy - k, sx - k + 1, sy - k + 1, FERN);
                    gfx.method_25294(sx + k, sy + (k / 2) + 1, sx + k + 1, sy + (k / 2) + 2, FERN);
                }
            }
        }
    }

    /** The opening page turn: a page swinging over the spine from right to left. */
    private void drawTurn(class_332 gfx, float partialTick) {
        // c is the cosine of t·π. While it is positive the page still lies over the right page;
        // once negative it has crossed the spine, and its width shrinks back toward zero.
        float t = class_3532.method_15363((ticks + partialTick) / TURN, 0F, 1F);
        if (t >= 1F) {
            return;
        }
        float c = class_3532.method_15362(t * (float) Math.PI);
        int half = 173; // half a page
        // The page is widest at the start and end of the turn and zero wide at the midpoint.
        int w = Math.round(half * Math.abs(c));
        int py0 = pageTop() - 3;
        int py1 = pageBottom() + 3;
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(0.0F, 0.0F, 300.0F);
        if (c >= 0) {
            // Still over the right page: paper, shaded toward its edge.
            gfx.method_25294(180, py0 - 1, 180 + w, py1, PAGE);
            for (int k = 0; k < 6 && k < w; k++) {
                // Six strips from alpha 60 down to 10 darken the page toward its moving edge.
                gfx.method_25294(180 + w - 1 - k, py0 - 1, 180 + w - k, py1, (60 - k * 10) << 24);
            }
        } else {
            // Past the spine: only a shadow at its edge.
            for (int k = 0; k < 6 && k < w; k++) {
                gfx.method_25294(180 - w + k, py0 - 1, 180 - w + k + 1, py1, (50 - k * 8) << 24);
            }
        }
        gfx.method_51448().method_22909();
    }

    private void text(class_332 gfx, String s, int x, int y, int color) {
        gfx.method_51433(this.field_22793, s, x, y, color, false);
    }

    private void centered(class_332 gfx, String s, int cx, int y, int color) {
        text(gfx, s, cx - this.field_22793.method_1727(s) / 2, y, color);
    }

    /**
     * Draws each wrapped line centred, 10 points apart, and returns the y below the last line so
     * the caller can stack further content.
     */
    private int wrapped(class_332 gfx, class_2561 s, int cx, int y, int width, int color) {
        for (class_5481 line : this.field_22793.method_1728(s, width)) {
            gfx.method_51430(this.field_22793, line, cx - this.field_22793.method_30880(line) / 2, y, color, false);
            y += 10;
        }
        return y;
    }

    /** The right page: the animal's name, the learning progress, or the trait rows. */
    private void drawNotes(class_332 gfx, int mx, int my) {
        int x = notesX();
        int w = notesW();

        // The name is cut to the page width, and the pencil underline is sized to the cut text.
        String name = this.field_22793.method_27523(preview.method_5864().method_5897().getString(), w);
        centered(gfx, name, x + w / 2, pageTop() + 1, INK);
        gfx.method_25294(x + w / 2 - this.field_22793.method_1727(name) / 2 - 2, pageTop() + 11,
                x + w / 2 + this.field_22793.method_1727(name) / 2 + 2, pageTop() + 12, PENCIL);

        if (learning()) {
            int y = wrapped(gfx, class_2561.method_43471("screen.zoosigns.trait_editor.studying"),
                    x + w / 2, rowsTop() + 34, w - 8, INK);
            int done = scanner.done;
            // total is at least 1, so the bar never divides by zero. Example: 30 of 120 done fills
            // 122 × 30 / 120 = 30 of the 122 points.
            int total = Math.max(1, scanner.total);
            gfx.method_25294(x + 14, y + 4, x + w - 14, y + 10, GOLD_DARK);
            gfx.method_25294(x + 15, y + 5, x + w - 15, y + 9, PAGE_SHADE);
            gfx.method_25294(x + 15, y + 5,
                    x + 15 + (w - 30) * Math.min(done, total) / total, y + 9, GOLD);
            wrapped(gfx, class_2561.method_43471("screen.zoosigns.trait_editor.once"),
                    x + w / 2, y + 16, w - 8, INK_SOFT);
            return;
        }

        if (rows.isEmpty()) {
            wrapped(gfx, class_2561.method_43471("screen.zoosigns.trait_editor.none"),
                    x + w / 2, rowsTop() + 40, w - 8, INK_SOFT);
            return;
        }

        // Clips rows to the visible band, so partly scrolled rows are cut at the edges.
        scissor(gfx, x - 2, rowsTop() - 1, x + w + 2, rowsBottom());
        for (int i = 0; i < rows.size(); i++) {
            int y = rowY(i);
            Row row = rows.get(i);
            if (y + rowHeight(row) < rowsTop() || y > rowsBottom()) {
                continue; // scrolled out of view
            }
            drawRow(gfx, i, x, y, w, mx, my);
        }
        gfx.method_44380();

        // The row scroll bar.
        int max = maxRowScroll();
        if (max > 0) {
            int track = rowsBottom() - rowsTop();
            // The bar shrinks as the content grows but stays at least 12 points. Example: with max
            // 15, 165 × 165 / 180 = 151 points, moving through the remaining 14.
            int bar = Math.max(12, track * track / (track + max));
            int barY = rowsTop() + (track - bar) * rowScroll / max;
            gfx.method_25294(x + w + 4, rowsTop(), x + w + 5, rowsBottom(), PAGE_SHADE);
            gfx.method_25294(x + w + 3, barY, x + w + 6, barY + bar, GOLD_DARK);
        }
    }

    private void drawRow(class_332 gfx, int index, int x, int y, int w, int mx, int my) {
        Row row = rows.get(index);
        // Hover is accepted only inside the visible band, so clipped parts of a row cannot light
        // up or set a tooltip.
        boolean inRows = my >= rowsTop() && my < rowsBottom();

        if (row.slider) {
            text(gfx, row.label, x, y + 2, INK);
            String shown;
            if (row.scale) {
                shown = String.format(Locale.ROOT, "%.2fx", row.value);
            } else if (fractional(row)) {
                // Fractional sliders show a ratio to the opening value. Example: an opening value
                // of 0.5 dragged to 1.0 reads "2.00x".
                shown = String.format(Locale.ROOT, "%.2fx", row.value / (row.originalValue > 0 ? row.originalValue : 1));
            } else {
                shown = Integer.toString((int) Math.round(row.value));
            }
            text(gfx, shown, x + w - this.field_22793.method_1727(shown), y + 2, row.value == row.originalValue ? INK_SOFT : CHANGED);

            // The rule with tick marks, and a knob at the current value.
            int tx0 = x + 4;
            int tx1 = x + w - 4;
            int ty = y + 17;
            gfx.method_25294(tx0, ty, tx1, ty + 1, PENCIL);
            for (int k = 0; k <= 10; k++) {
                int tick = tx0 + (tx1 - tx0) * k / 10;
                // Eleven ticks, with longer marks at the ends and the middle.
                gfx.method_25294(tick, ty - (k % 5 == 0 ? 3 : 1), tick + 1, ty, PENCIL);
            }
            // The knob spans the same x + 4 to x + w - 4 rule that the click and drag handlers map
            // back from.
            int kx = tx0 + (int) Math.round((tx1 - tx0) * sliderPos(row));
            boolean hot = sliding == row || (inRows && mx >= tx0 - 3 && mx <= tx1 + 3 && my >= y + 10 && my < y + SLIDER_H - 2);
            int drop = hot ? CHANGED : INK;
            gfx.method_25294(kx - 1, ty - 5, kx + 2, ty - 3, drop);
            gfx.method_25294(kx - 2, ty - 3, kx + 3, ty + 3, drop);
            gfx.method_25294(kx - 1, ty + 3, kx + 2, ty + 4, drop);
            gfx.method_25294(kx - 1, ty - 2, kx, ty, 0x80FFFFFF);
            return;
        }

        // The fold arrow of the row's heading.
        boolean hotHead = inRows && in(mx, my, x, y, x + w - 22, y + HEAD - 2);
        // The heading's hot area stops 22 points short of the right edge, leaving room for the
        // arrows.
        int arrow = hotHead ? CHANGED : PENCIL;
        if (row.expanded) {
            for (int i = 0; i < 3; i++) {
                gfx.method_25294(x + 2 + i, y + 4 + i, x + 8 - i, y + 5 + i, arrow);
            }
        } else {
            for (int i = 0; i < 3; i++) {
                gfx.method_25294(x + 3 + i, y + 3 + i, x + 4 + i, y + 9 - i, arrow);
            }
        }
        // A dotted line under the row.
        int under = y + rowHeight(row) - 2;
        for (int dx = x; dx < x + w; dx += 3) {
            gfx.method_25294(dx, under, dx + 1, under + 1, 0x406B5B48);
        }
        text(gfx, row.label, x + 14, y + 2, INK);
        // Previous and next arrows to the right of the title.
        step(gfx, x + w - 19, y + 2, false, inRows && in(mx, my, x + w - 19, y + 1, x + w - 10, y + 11));
        // These hit boxes match the ones the click handler tests.
        step(gfx, x + w - 9, y + 2, true, inRows && in(mx, my, x + w - 9, y + 1, x + w, y + 11));
        int px = x + 14;
        int py = y + 12;
        gfx.method_25294(px, py, px + 16, py + 16, PAGE_EDGE);
        gfx.method_25294(px + 1, py + 1, px + 15, py + 15, PLATE);
        // The heading shows the current option's swatch under the same key as the grid's swatch,
        // so both share one texture.
        class_2960 pic = picture(index, row.index);
        if (pic != null) {
            gfx.method_25293(pic, px + 1, py + 1, 14, 14, 0.0F, 0.0F, 96, 96, 96, 96);
        }
        // Tape holding the small picture down.
        gfx.method_25294(px - 2, py - 1, px + 4, py + 2, TAPE);
        gfx.method_25294(px + 12, py + PIC - 10, px + 18, py + PIC - 7, TAPE);

        // The current look's name, or what it is waiting on.
        String need = needs(row);
        // The name is cut to fit beside the small picture; a waiting requirement replaces it and
        // is drawn in the soft ink.
        String name = this.field_22793.method_27523(need != null ? need : row.names.get(row.index), w - 38);
        int ink = need != null ? INK_SOFT
                : row.index == row.original ? INK_SOFT : CHANGED;
        text(gfx, name, px + 20, py + 4, ink);

        if (!row.expanded) {
            return;
        }

        // Every look as a swatch: hover to read its name, click to wear it.
        int gx = x + 12;
        int gy = y + HEAD;
        int per = perLine();
        for (int i = 0; i < row.values.size(); i++) {
            // Swatches fill left to right, perLine to a line, starting just below the heading.
            int cx = gx + (i % per) * CELL;
            int cy = gy + (i / per) * CELL;
            boolean hot = inRows && in(mx, my, cx, cy, cx + PIC, cy + PIC);
            if (hot) {
                hover = new int[] {index, i};
            }
            boolean chosen = i == row.index;
            if (chosen) {
                gfx.method_25294(cx - 1, cy - 1, cx + PIC + 1, cy + PIC + 1, CHANGED);
            }
            gfx.method_25294(cx, cy, cx + PIC, cy + PIC, chosen ? CHANGED : hot ? PENCIL : PAGE_EDGE);
            gfx.method_25294(cx + 1, cy + 1, cx + PIC - 1, cy + PIC - 1, PLATE);
            class_2960 look = picture(index, i);
            if (look != null) {
                gfx.method_25293(look, cx + 1, cy + 1, 22, 22, 0.0F, 0.0F, 96, 96, 96, 96);
            }
            if (chosen) {
                gfx.method_25294(cx + PIC - 6, cy - 2, cx + PIC + 2, cy + 1, TAPE);
            }
        }
    }

    /** One arrow beside the title, pointing back or forward through the looks. */
    private void step(class_332 gfx, int x, int y, boolean next, boolean hot) {
        for (int i = 0; i < 4; i++) {
            int col = next ? x + 3 + i : x + 6 - i;
            gfx.method_25294(col, y + 1 + i, col + 1, y + 8 - i, hot ? CHANGED : PENCIL);
        }
    }

    private boolean fractional(Row row) {
        // Float types and saved tags that are not int tags are fractional; int saved tags and
        // other synched types move in whole steps.
        if (row.scale || row.spec.type == TraitSpec.Type.FLOAT) {
            return true;
        }
        return row.saved() && !(saved.method_10580(row.spec.key) instanceof class_2497);
    }

    /**
     * Where on the rule the row's value sits, from 0 to 1; fractional rows are log-spaced.
     * This and {@link #setSlider} must be inverses of each other.
     */
    private double sliderPos(Row row) {
        // Fractional rows with a positive minimum use a log scale. Example: range 0.5..2 with
        // value 1 sits at (ln 1 - ln 0.5) / (ln 2 - ln 0.5) = 0.5. A zero-width range sits at 0.
        if (fractional(row) && row.min > 0) {
            double lo = Math.log(Math.max(1e-4, row.min));
            double hi = Math.log(Math.max(1e-4, row.max));
            return hi <= lo ? 0 : (Math.log(Math.max(1e-4, row.value)) - lo) / (hi - lo);
        }
        return row.max <= row.min ? 0 : (row.value - row.min) / (row.max - row.min);
    }

    /** Where along the rule a drag landed, turned back into a value and applied. */
    private void setSlider(Row row, double pos) {
        // The position is clamped to the rule first. Log rows map back through exp and round to
        // hundredths, so position 0.5 on 0.5..2 gives 1.00. Linear fractional rows also round to
        // hundredths, and whole rows round to integers, so 0.37 on 0..10 gives 4.
        pos = class_3532.method_15350(pos, 0.0D, 1.0D);
        double before = row.value;
        if (fractional(row) && row.min > 0) {
            double lo = Math.log(Math.max(1e-4, row.min));
            double hi = Math.log(Math.max(1e-4, row.max));
            row.value = Math.round(Math.exp(lo + (hi - lo) * pos) * 100) / 100.0;
        } else {
            row.value = fractional(row)
                    ? Math.round((row.min + (row.max - row.min) * pos) * 100) / 100.0
                    : Math.round(row.min + (row.max - row.min) * pos);
        }
        // Only a real change writes the preview and drops the swatches, so dragging within one
        // rounding step costs nothing.
        if (row.value != before) {
            // During a drag the wash restarts only after it is half done.
            if (ticks - washAt > 7f) {
                washAt = ticks;
            }
            meet(row);
            show(row);
            forgetPictures();
        }
    }

    /** The left page: the animal on its plate, with the view buttons below. */
    private void drawPlate(class_332 gfx, int mx, int my, float partialTick) {
        int[] f = frame();

        // The plate's heading, numbered by the in-game day.
        class_638 level = class_310.method_1551().field_1687;
        // Without a loaded level the heading reads day 1.
        long day = level == null ? 1 : level.method_8532() / 24000L + 1;
        centered(gfx, class_2561.method_43469("screen.zoosigns.trait_editor.figure", day).getString(),
                (f[0] + f[2]) / 2, pageTop() + 2, PENCIL);

        // The plate with its shadow and border.
        gfx.method_25294(f[0] + 2, f[1] + 2, f[2] + 2, f[3] + 2, 0x30000000);
        gfx.method_25294(f[0], f[1], f[2], f[3], PLATE);
        gfx.method_25294(f[0], f[1], f[2], f[1] + 1, PAGE_EDGE);
        gfx.method_25294(f[0], f[3] - 1, f[2], f[3], PAGE_EDGE);
        gfx.method_25294(f[0], f[1], f[0] + 1, f[3], PAGE_EDGE);
        gfx.method_25294(f[2] - 1, f[1], f[2], f[3], PAGE_EDGE);
        scissor(gfx, f[0] + 1, f[1] + 1, f[2] - 1, f[3] - 1);

        // The figure is sized from the frame's smaller side: the 148-point frame gives a base of
        // 65.12 before zoom and scale.
        float base = Math.min(f[2] - f[0], f[3] - f[1]) * 0.44F;
        float fit = base * zoom * (float) scaleShown();
        try {
            LookProbe.drawMob(gfx, preview, (f[0] + f[2]) / 2.0F, (f[1] + f[3]) / 2.0F, fit, spin);
        } catch (RuntimeException ignored) {
        }

        // Wash progress from 0 to 1 over WASH_TICKS after washAt. Its alpha falls from 150 to 0.
        float wash = (ticks + partialTick - washAt) / WASH_TICKS;
        if (wash >= 0 && wash < 1) {
            // After a look changes, a wavy wash sweeps across the plate and fades.
            gfx.method_51448().method_22903();
            gfx.method_51448().method_46416(0.0F, 0.0F, 250.0F);
            int alpha = Math.round(150 * (1 - wash));
            for (int y = f[1] + 1; y < f[3] - 1; y += 2) {
                // The edge reaches the right side once wash × 1.7 hits 1, at about 0.59, and a
                // sine ripple of four points bends it row by row.
                int edge = f[0] + Math.round((f[2] - f[0]) * Math.min(1F, wash * 1.7F)
                        + 4 * class_3532.method_15374(y * 0.45F + wash * 6));
                if (edge > f[0]) {
                    gfx.method_25294(f[0] + 1, y, Math.min(edge, f[2] - 1), y + 2, (alpha << 24) | WASH);
                    if (edge < f[2] - 3) {
                        gfx.method_25294(edge - 2, y, edge, y + 2, (Math.min(255, alpha * 2) << 24) | 0x2F5A80);
                    }
                }
            }
            gfx.method_51448().method_22909();
        }
        gfx.method_44380();

        // Photo corners on the plate.
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(0.0F, 0.0F, 260.0F);
        for (int k = 0; k < 6; k++) {
            gfx.method_25294(f[0] - 1, f[1] - 1 + k, f[0] + 5 - k, f[1] + k, CORNER);
            gfx.method_25294(f[2] - 5 + k, f[1] - 1 + k, f[2] + 1, f[1] + k, CORNER);
            gfx.method_25294(f[0] - 1, f[3] - k, f[0] + 5 - k, f[3] + 1 - k, CORNER);
            gfx.method_25294(f[2] - 5 + k, f[3] - k, f[2] + 1, f[3] + 1 - k, CORNER);
        }
        gfx.method_51448().method_22909();
        // The view buttons: a dotted circle around minus, plus, and play or pause.
        for (int i = 0; i < 3; i++) {
            int[] b = viewButton(i);
            boolean hot = in(mx, my, b[0], b[1], b[2], b[3]);
            int c = hot ? CHANGED : PENCIL;
            int cx = (b[0] + b[2]) / 2;
            int cy = (b[1] + b[3]) / 2;
            // 24 dots, one every 15 degrees, on a radius of 6.5 points.
            for (int a = 0; a < 360; a += 15) {
                int rx = cx + Math.round(6.5F * class_3532.method_15362(a * 0.017453292F));
                int ry = cy + Math.round(6.5F * class_3532.method_15374(a * 0.017453292F));
                gfx.method_25294(rx, ry, rx + 1, ry + 1, c);
            }
            if (i == 0 || i == 1) {
                gfx.method_25294(cx - 3, cy, cx + 4, cy + 1, c); // minus
                if (i == 1) {
                    gfx.method_25294(cx, cy - 3, cx + 1, cy + 4, c); // plus
                }
            } else if (paused) {
                for (int k = 0; k < 4; k++) { // play
                    gfx.method_25294(cx - 2 + k, cy - 3 + k, cx - 1 + k, cy + 4 - k, c);
                }
            } else {
                gfx.method_25294(cx - 2, cy - 3, cx - 1, cy + 4, c); // pause
                gfx.method_25294(cx + 1, cy - 3, cx + 2, cy + 4, c);
            }
        }
    }

    /** The scale the scale slider asks for, relative to the animal's original scale. */
    private double scaleShown() {
        // The first scale row decides. Its value is clamped to 0.25..4 and divided by its opening
        // value; with no scale row the figure is not rescaled.
        for (Row row : rows) {
            if (row.scale) {
                return class_3532.method_15350(row.value, 0.25D, 4.0D) / Math.max(1e-3, row.originalValue);
            }
        }
        return 1.0D;
    }

    /** A bottom button as a paper tag with a ring and string; hovered, it lifts by a point. */
    private void plaque(class_332 gfx, int[] b, String label, int mx, int my, boolean disabled, int ink) {
        // A disabled tag never lights up, so it cannot look clickable while scanning.
        boolean hot = !disabled && in(mx, my, b[0], b[1], b[2], b[3]);
        int lift = hot ? -1 : 0;
        int paper = disabled ? -4609400 : hot ? -2340 : TAG;
        int y0 = b[1] + lift;
        int y1 = b[3] + lift;
        int cy = (y0 + y1) / 2;
        gfx.method_25294(b[0] + 4, y0 + 2, b[2] + 1, y1 + 1, 0x40000000);
        gfx.method_25294(b[0] + 3, y0, b[2], y1, paper);
        gfx.method_25294(b[0] + 1, y0 + 2, b[0] + 3, y1 - 2, paper);
        gfx.method_25294(b[0], y0 + 4, b[0] + 1, y1 - 4, paper);
        // The ring, and the short string running out of it.
        gfx.method_25294(b[0] + 4, cy - 2, b[0] + 8, cy + 2, TAG_RING);
        gfx.method_25294(b[0] + 5, cy - 1, b[0] + 7, cy + 1, LEATHER_DARK);
        gfx.method_25294(b[0] - 6, cy, b[0] + 6, cy + 1, STRING);
        centered(gfx, label, (b[0] + 8 + b[2]) / 2, y0 + 4, disabled ? -10597840 : ink);
    }

    private static boolean in(double mx, double my, int x0, int y0, int x1, int y1) {
        // Half-open on both axes: the right and bottom edges fall outside, so adjoining boxes
        // never both match.
        return mx >= x0 && mx < x1 && my >= y0 && my < y1;
    }

    // ------------------------------------------------------------------------------- input

    @Override
    public boolean method_25402(double screenX, double screenY, int button) {
        double mx = bx(screenX);
        double my = by(screenY);
        // The grip goes first. A click that starts no drag re-runs method_25426 so a grip reset
        // takes effect at once.
        if (button == 0 && resizer.clicked(mx, my, W, H)) {
            if (!resizer.dragging()) {
                method_25426();
            }
            return true;
        }
        for (int i = 0; i < 3; i++) {
            int[] b = bottomButton(i);
            if (in(mx, my, b[0], b[1], b[2], b[3])) {
                // Apply is ignored while scanning, but the click is still consumed.
                if (i == 0 && !learning()) {
                    apply();
                } else if (i == 1) {
                    reset();
                } else if (i == 2) {
                    method_25419();
                }
                return true;
            }
        }

        for (int i = 0; i < 3; i++) {
            int[] b = viewButton(i);
            if (in(mx, my, b[0], b[1], b[2], b[3])) {
                if (i == 0) {
                    zoom = Math.max(0.3F, zoom / 1.25F);
                } else if (i == 1) {
                    zoom = Math.min(4F, zoom * 1.25F);
                } else {
                    paused = !paused;
                }
                return true;
            }
        }

        int x = notesX();
        int w = notesW();
        // Rows accept clicks only inside the visible band and not while scanning, since rows are
        // still empty or about to be rebuilt.
        if (!learning() && in(mx, my, x - 2, rowsTop(), x + w + 2, rowsBottom())) {
            for (int i = 0; i < rows.size(); i++) {
                Row row = rows.get(i);
                int y = rowY(i);
                if (my < y || my >= y + rowHeight(row)) {
                    continue;
                }
                if (row.slider) {
                    // Only the lower part of a slider row, below its label, starts a drag; a click
                    // on the label is consumed without effect.
                    if (my >= y + 10) {
                        sliding = row;
                        setSlider(row, (mx - (x + 4)) / (w - 8));
                    }
                    return true;
                }
                // The arrows are tested before the heading, because they sit inside its height.
                if (in(mx, my, x + w - 19, y + 1, x + w - 10, y + 11)) {
                    pick(row, row.index - 1);
                    return true;
                }
                if (in(mx, my, x + w - 9, y + 1, x + w, y + 11)) {
                    pick(row, row.index + 1);
                    return true;
                }
                if (my < y + HEAD) {
                    row.expanded = !row.expanded;
                    rowScroll = class_3532.method_15340(rowScroll, 0, maxRowScroll());
                    return true;
                }
                int per = perLine();
                int col = (int) Math.floor((mx - (x + 12)) / (double) CELL);
                int line = (int) Math.floor((my - (y + HEAD)) / (double) CELL);
                int at = line * per + col;
                if (col >= 0 && col < per && at >= 0 && at < row.values.size()) {
                    pick(row, at);
                }
                return true;
            }
        }

        int[] f = frame();
        // A press on the plate starts turning the figure by drag.
        if (in(mx, my, f[0], f[1], f[2], f[3])) {
            turning = true;
            return true;
        }
        return super.method_25402(screenX, screenY, button);
    }

    @Override
    public boolean method_25403(double screenX, double screenY, int button, double dx, double dy) {
        if (resizer.dragging()) {
            // Resizing recomputes scale and origin each move, so the page stays centred during a
            // drag.
            this.scale = resizer.dragged(screenX, screenY, W, H, this.field_22789, this.field_22790);
            center();
            return true;
        }
        if (sliding != null) {
            setSlider(sliding, (bx(screenX) - (notesX() + 4)) / (notesW() - 8));
            return true;
        }
        if (turning) {
            // dx is in pixels, so it is divided by scale to turn it into points before the factor
            // of two.
            spin -= (float) (dx / scale) * 2.0F;
            return true;
        }
        return super.method_25403(screenX, screenY, button, dx, dy);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        if (resizer.dragging()) {
            // The final scale is passed to the resizer on release.
            resizer.released(scale);
            return true;
        }
        sliding = null;
        turning = false;
        return super.method_25406(mx, my, button);
    }

    public boolean method_25401(double mx, double my, double dy) {
        // The wheel is converted to page points before hit testing, like clicks.
        return scrolled(bx(mx), by(my), dy);
    }

    private boolean scrolled(double mx, double my, double dy) {
        int[] f = frame();
        if (in(mx, my, f[0], f[1], f[2], f[3])) {
            // Over the plate the wheel zooms by ten percent a notch.
            zoom = (float) class_3532.method_15350(zoom * (dy > 0 ? 1.1 : 1 / 1.1), 0.3, 4.0);
            return true;
        }
        // Each notch moves the rows 18 points; scrolling up reduces rowScroll.
        rowScroll = class_3532.method_15340(rowScroll - (int) (dy * 18), 0, maxRowScroll());
        return true;
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // ticks drives the page turn, the wash and the wash restart check in setSlider.
        ticks++;
        if (!paused && !turning) {
            spin += 1.5F;
        }
        // Aquatic animals are submerged again every tick while the screen is open.
        if (LookProbe.aquatic(preview)) {
            LookProbe.submerge(preview);
        }
    }

    @Override
    public void method_25432() {
        // The scanner is closed and every swatch texture released before release() pairs off the
        // constructor's hold().
        if (scanner != null) {
            scanner.close();
        }
        forgetPictures();
        TraitEditorClient.release();
        super.method_25432();
    }

    public boolean method_25421() {
        return false;
    }

    // ================================================================================ DEBUG
    // Hooks for driving the editor and reading its state without clicking.

    public boolean studying() {
        // Lets outside code wait for a scan to finish before driving the editor.
        return learning();
    }

    public void debugApply() {
        // Like the apply tag, this does nothing while scanning.
        if (!learning()) {
            apply();
        }
    }

    public void debugOpen(int row) {
        // Slider rows have nothing to fold, so they are left alone.
        if (row >= 0 && row < rows.size() && !rows.get(row).slider) {
            rows.get(row).expanded = true;
        }
    }

    /** Logs every row, then picks the given option of the given row. */
    public void debugPick(int row, int option) {
        // Logs the row count, then each row's range or looks, before any pick, so the log shows
        // the state the pick starts from.
        LogUtils.getLogger()
                .info("Trait Editor: {} rows for {}{}", rows.size(), TraitCache.typeId(probe),
                        scanner == null ? " (remembered)" : " (studied, " + scanner.done + " pictures)");
        for (Row r : rows) {
            if (r.slider) {
                LogUtils.getLogger()
                        .info("Trait Editor:   {} - slider {}..{} (now {})", r.label, r.min, r.max, r.value);
            } else {
                LogUtils.getLogger()
                        .info("Trait Editor:   {} - {} looks (now {}): {}", r.label, r.values.size(),
                        r.names.get(r.index), String.join(", ", r.names));
            }
        }
        // Out-of-range rows and options are ignored after logging.
        if (row >= 0 && row < rows.size()) {
            Row r = rows.get(row);
            if (r.slider) {
                setSlider(r, option / 10.0); // options 0..10 stand for tenths of the rule
            } else if (option >= 0 && option < r.values.size()) {
                pick(r, option);
            }
        }
    }

}
