package com.torlevik.natureworkshop.traiteditor.client;

import com.mojang.logging.LogUtils;
import com.torlevik.natureworkshop.net.NWNetwork;
import com.torlevik.natureworkshop.traiteditor.SynchedData;
import com.torlevik.natureworkshop.traiteditor.TraitEditorPackets;
import com.torlevik.natureworkshop.traiteditor.TraitRules;
import com.torlevik.terrariums.client.screen.GuiResizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
import net.minecraft.class_2378;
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
 * The trait editor: an open book with the live specimen on the left page and its traits on the right.
 *
 * <p>The book measures itself in 360×220 units and is scaled to fit the window.
 *
 * <p>Traits come from {@link TraitCache} when this type has been studied before; otherwise a
 * {@link TraitScanner} studies them a slice per frame, and the rows are built once it has finished.
 */
public class TraitEditorScreen extends class_437 {
    private static final int W = 360;
    private static final int H = 220;
    /**
     * Gallery cells are 26 apart with 24-unit pictures, which leaves a 2-unit gap.
     */
    private static final int CELL = 26, PIC = 24;
    private static final int HEAD = 30, SLIDER_H = 26;
    private static final int STITCH = -3556210, STRAP = -14016234, STRAP_LIGHT = -11912664;
    private static final int RULE = 811372488, MARGIN = 1355305034;
    private static final int PLATE = -462370, CORNER = -13753320;
    private static final int TAPE = -1863919192;
    private static final int TAG = -924478, TAG_RING = -4678556;
    private static final int STRING = -2503258;
    private static final int PENCIL = -9741496;
    private static final int FERN = -8744622, FERN_DARK = -11177926;
    private static final int WASH = 0x004F7FA8;
    /**
     * Both are in client ticks.
     */
    private static final float TURN = 12f, WASH_TICKS = 14f;
    private static final int LEATHER = -11906509, LEATHER_DARK = -14275815;
    private static final int GOLD = -2838729, GOLD_LIGHT = -598388, GOLD_DARK = -7575012;
    private static final int PAGE = -857905, PAGE_SHADE = -1845838, PAGE_EDGE = -2964838;
    private static final int SPINE = -3557490;
    private static final int INK = -12966380, INK_SOFT = -8033974;
    private static final int FRAME = -1450561, CHANGED = -8765936;
    private static final int RIBBON = -6411733, RIBBON_DARK = -9561573;

    private final int entityId;
    private final class_1309 preview;
    private final class_1309 probe;
    private final class_2487 saved;
    private final UUID originalUuid;
    /** Studies the traits when none were cached; null when they were. */
    private TraitScanner scanner;

    /** One override, or one saved trait. */
    private static final class Row {
        final TraitSpec spec;
        final String label;
        class_2940<?> accessor;
        final List<Object> values = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        /**
         * Position in values of the current choice. original is the position when the page was
         * built.
         */
        int index;
        int original;
        boolean slider;
        boolean expanded;
        double min, max, value, originalValue;
        /** Whether this row scales the whole body. */
        boolean scale;

        Row(TraitSpec spec, String label) {
            this.spec = spec;
            this.label = label;
        }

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

    private final List<Row> rows = new ArrayList<>();
    /**
     * Data id to the value it held when the editor opened.
     */
    private final Map<Integer, Object> originals = new HashMap<>();
    /** Whether the preview was last loaded with a changed save. */
    private boolean savedChanged;
    private int rowScroll;
    private float spin = 200f;
    private float zoom = 1f;
    private boolean paused;
    private boolean turning;
    /** The trait whose slider is being dragged. */
    private Row sliding;
    /** How large the book sits in the window. */
    private float scale = 1f;
    private float originX, originY;

    /**
     * The gallery. {@code row<<20 | option} to a texture, so a choice you have already seen
     * is a lookup rather than a redraw. No entry yet means not drawn; {@link #NO_PICTURE} means tried and
     * blank.
     */
    private final Map<Long, class_2960> pictures = new HashMap<>();
    /**
     * Keeps the order pictures were first asked for, with each key at most once.
     */
    private final LinkedHashSet<Long> wanted = new LinkedHashSet<>();
    /** Whether the probe currently carries the working choices. */
    private boolean probeSynced;

    private int ticks;
    /** When something changed the specimen, which clocks the wash across the stage. */
    private float washAt = -100f;
    /** Whether the page-turn sound has played. */
    private boolean turnedPage;
    /** How the probe frames a render so it fills each picture instead of sitting small. */
    private LookProbe.Framing framing;
    /** Counter that keeps gallery texture names unique. */
    private int pictureCount;
    /** The gallery cell under the mouse this frame, for its tooltip. */
    private int[] hover;

    /** Where to go when the editor closes, when this is a choosing page. */
    private class_437 returnTo;
    /** Receives the finished look when this is a choosing page. */
    private Consumer<class_2487> picked;

    /** Lets the window be resized by dragging its grip. */
    private final GuiResizer resizer = new GuiResizer("trait_editor");

    /** Makes this a choosing page: the finished look goes to {@code picked}, and closing returns to {@code returnTo}. */
    TraitEditorScreen picking(class_437 returnTo,
                              Consumer<class_2487> picked) {
        this.returnTo = returnTo;
        this.picked = picked;
        return this;
    }

    @Override
    public void method_25419() {
        // A choosing page goes back to the screen that opened it instead of closing.
        if (returnTo != null) this.field_22787.method_1507(returnTo);
        else super.method_25419();
    }

    TraitEditorScreen(int entityId, class_1309 preview, class_1309 probe, class_2487 saved) {
        super(class_2561.method_43471("screen.natureworkshop.trait_editor"));
        this.entityId = entityId;
        this.preview = preview;
        this.probe = probe;
        this.saved = saved;
        this.originalUuid = preview.method_5667();

        // The opening value of every synched item, kept by data id for reset and for deciding what
        // apply sends.
        for (class_2945.class_2946<?> item : SynchedData.items(preview.method_5841()))
            originals.put(item.method_12797().method_12713(), item.method_12794());

        // Paired with the release when the screen is removed.
        TraitEditorClient.hold();
        // Use what is already known about this type before studying it.
        List<TraitSpec> known = TraitCache.find(probe, saved);
        if (known != null) build(known);
        else this.scanner = new TraitScanner(probe, saved);
    }

    private boolean learning() {
        return scanner != null && !scanner.finished();
    }

    /** Build the rows from the specs, leaving out traits the preview lacks or that offer fewer than two choices. */
    private void build(List<TraitSpec> specs) {
        // Cleared first, because build runs again once a scan finishes.
        rows.clear();
        for (TraitSpec spec : specs) {
            Row row = new Row(spec, spec.label);
            Object current;
            if (spec.kind == TraitSpec.Kind.SYNCHED) {
                class_2945.class_2946<?> item = SynchedData.item(preview.method_5841(), spec.dataId);
                if (item == null) continue;
                row.accessor = item.method_12797();
                current = item.method_12794();
                if (spec.lane >= 0) {
                    // A lane can only be cut from an Integer. A packed gene on any other kind of
                    // value gets no row.
                    if (!(current instanceof Integer whole)) continue;
                    // Keeps only the byte this gene owns. Lane 1 of 0x0A0B0C0D is (0x0A0B0C0D >>
                    // 8) & 0xFF = 0x0C = 12.
                    current = (whole >> (8 * spec.lane)) & 0xFF;
                }
            } else if (spec.kind == TraitSpec.Kind.IDENTITY) {
                current = originalUuid.toString();
            } else {
                current = saved.method_10580(spec.key);
                if (current == null) continue;
            }

            if (spec.slider) {
                row.slider = true;
                double v = number(current);
                // The range is widened to take in the current value, so the knob of a value
                // outside the spec's range still lands between 0 and 1.
                row.min = Math.min(spec.min, v);
                row.max = Math.max(spec.max, v);
                row.originalValue = v;
                row.value = v;
            } else {
                for (int i = 0; i < spec.values.size(); i++) {
                    Object v = spec.decode(spec.values.get(i));
                    if (v == null) continue;
                    row.values.add(v);
                    row.names.add(spec.names.get(i));
                }
                // Matching uses equals, so a decoded choice counts as current only when it equals
                // the live value exactly.
                int at = row.values.indexOf(current);
                if (row.identity() && at < 0) {
                    // The current UUID may give the same texture as a listed one; it then takes that
                    // choice's place, so keeping the look is not taken for a change.
                    class_2960 own = identityTexture(spec, (String) current);
                    // Stops at the first choice whose texture matches. When the current UUID has
                    // no texture of its own, no choice is replaced.
                    for (int i = 0; i < row.values.size() && own != null; i++)
                        if (own.equals(identityTexture(spec, (String) row.values.get(i)))) {
                            row.values.set(i, current);
                            at = i;
                            break;
                        }
                    if (at < 0) {
                        row.values.add(0, current);
                        row.names.add(0, currentName(row, own));
                        at = 0;
                    }
                } else if (at < 0) {
                    // A current value that is not among the choices leads the row rather than vanishing,
                    // named after its texture where it can be.
                    row.values.add(0, current);
                    row.names.add(0, currentName(row, LookProbe.texture(preview)));
                    at = 0;
                }
                // Checked after the current value may have been added, so a row with only one real
                // choice and an off-list current value still shows.
                if (row.values.size() < 2) continue;
                // The opening choice is kept apart from index, so reset can return to it and the
                // label can show when it has changed.
                row.original = at;
                row.index = at;
            }
            rows.add(row);
        }
    }

    /** The texture a stored UUID names on the probe, put straight back before anything reads it. */
    private class_2960 identityTexture(TraitSpec spec, String uuid) {
        UUID before = probe.method_5667();
        class_2945.class_2946<?> need =
                spec.requiresId >= 0 ? SynchedData.item(probe.method_5841(), spec.requiresId) : null;
        Object needBefore = need == null ? null : need.method_12794();
        try {
            // The required gene is set first, because the texture read under the UUID may depend
            // on it.
            if (need != null && spec.requiredValue() != null) {
                probe.method_5841().method_12778((class_2940) need.method_12797(), spec.requiredValue());
            }
            probe.method_5826(UUID.fromString(uuid));
            return LookProbe.texture(probe);
        } catch (RuntimeException odd) {
            return null;
        } finally {
            // Restored in finally, so the probe's UUID and required gene come back even when the
            // lookup throws.
            probe.method_5826(before);
            try {
                if (need != null)
                    probe.method_5841().method_12778((class_2940) need.method_12797(), needBefore);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** A name for the current value: its texture's name when it has a new one, otherwise one made from the value. */
    private String currentName(Row row, class_2960 texture) {
        if (texture != null) {
            List<String> named = TraitNames.forTextures(
                    List.of(texture),
                    class_7923.field_41177
                            .method_10221(preview.method_5864()).method_12832());
            String name = named == null || named.isEmpty() ? null : named.get(0);
            // A texture name already used by another choice is skipped, so two entries in one row
            // never share a name.
            if (name != null && !name.isBlank() && !row.names.contains(name))
                return name;
        }
        Object v = row.values.isEmpty() ? null : row.values.get(0);
        if (row.identity()) return class_2561.method_43469(
                "screen.natureworkshop.trait_editor.look", row.values.size()).getString();
        if (v instanceof Number n) return row.label + " " + n;
        if (v instanceof class_6880<?> h) return h.method_40230()
                .map(k -> TraitNames.pretty(k.method_29177().method_12832()))
                .orElse(row.label);
        // Quotes are stripped so a quoted string value does not show its quotes.
        String text = v == null ? "" : TraitNames.pretty(String.valueOf(v).replace("\"", ""));
        return text.isBlank() ? row.label : text;
    }

    private static double number(Object v) {
        // Tag numbers are read through the tag. Other boxed numbers are read directly, and
        // anything else reads as 0.
        if (v instanceof class_2514 n) return n.method_10697();
        if (v instanceof Number plain) return plain.doubleValue();
        return 0;
    }

    /** The value as the editor thinks of it, and the kind a saved trait is written back in. */
    private Object chosen(Row row) {
        if (row.slider) {
            if (row.saved()) {
                class_2520 was = saved.method_10580(row.spec.key);
                // A saved slider is written back in the tag kind it was loaded in. An integer tag
                // gets the rounded value, so 2.6 is written as 3.
                if (was instanceof class_2497) return class_2497.method_23247((int) Math.round(row.value));
                if (was instanceof class_2489) return class_2489.method_23241(row.value);
                return class_2494.method_23244((float) row.value);
            }
            // Whole steps for the whole-number fields, the finer step for a float.
            return switch (row.spec.type) {
                case BYTE -> (byte) (int) Math.round(row.value);
                case FLOAT -> (float) row.value;
                default -> (int) Math.round(row.value);
            };
        }
        return row.values.get(row.index);
    }

    /** The twin to write alongside this value, when the gene carries one. */
    private class_2945.class_2946<?> twinOf(Row row, class_2945 data,
                                            Object value) {
        if (row.spec == null || row.spec.twinId < 0 || value == null) return null;
        // Twins are matched by kind alone, so a gene packed into a byte past the first gets none.
        if (row.spec.lane > 0) return null;
        class_2945.class_2946<?> twin = SynchedData.item(data, row.spec.twinId);
        // The twin is used only when its current value has exactly the class of the value being
        // written, so the setter is not handed a value of the wrong kind.
        return twin == null || twin.method_12794() == null
                || twin.method_12794().getClass() != value.getClass() ? null : twin;
    }

    /** Put one choice on the live specimen. */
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
        if (v == null) return;
        try {
            @SuppressWarnings({"unchecked", "rawtypes"})
            class_2940<Object> acc = (class_2940) row.accessor;
            Object whole = preview.method_5841().method_12789(acc);
            // Only this gene's lane is replaced inside the whole value. The other lanes of the
            // packed value are kept.
            preview.method_5841().method_12778(acc, TraitScanner.compose(row.spec.lane, whole, v));
            // Looked up after the write but keyed on the chosen value, so the twin always receives
            // the same value as the gene.
            class_2945.class_2946<?> twin = twinOf(row, preview.method_5841(), v);
            if (twin != null) {
                @SuppressWarnings({"unchecked", "rawtypes"})
                class_2940<Object> tacc = (class_2940) twin.method_12797();
                preview.method_5841().method_12778(tacc, v);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /** Reload the specimen from the save with the chosen saved traits. */
    private void showSaved() {
        class_2487 changed = saved.method_10553();
        boolean any = false;
        for (Row row : rows) {
            if (!row.saved()) continue;
            class_2520 tag = (class_2520) chosen(row);
            if (!Objects.equals(tag, saved.method_10580(row.spec.key))) any = true;
            changed.method_10566(row.spec.key, tag);
        }
        // savedChanged forces one more reload when every saved choice is back at its original.
        // Without it, the preview would keep showing the last changed save.
        if (!any && !savedChanged) return;
        try {
            TraitEditorClient.load(preview, changed);
        } catch (RuntimeException ignored) {
        }
        TraitEditorClient.settle(preview);
        // Recorded after loading, so it says what the preview now carries.
        savedChanged = any;
        // Loading replaced the synched and identity choices, so lay them back on.
        for (Row row : rows) {
            if (!row.synched() && !row.identity()) continue;
            show(row);
        }
        applyScale();
    }

    /**
     * The body-scale row does not reshape the specimen; the stage draws it at the chosen scale instead
     * (see {@link #scaleShown()}).
     */
    private void applyScale() {
    }

    /** Choose one option of a row, wrapping around at either end. */
    private void pick(Row row, int index) {
        washAt = ticks;
        // Wraps with a non-negative modulo. With four choices, -1 becomes 3 and 4 becomes 0.
        row.index = class_3532.method_15387(index, row.values.size());
        // The required gene is set before show(), so the choice is written onto a specimen that
        // can carry it.
        meet(row);
        show(row);
        // Every gallery picture was drawn against the old choices, so all of them are dropped.
        forgetPictures();
    }

    /**
     * A choice that depends on another gene is only reachable if that gene comes with it, so this sets
     * the gene it asks for and marks that gene's row to match.
     */
    private void meet(Row row) {
        Object need = row.spec == null ? null : row.spec.requiredValue();
        if (need == null) return;
        class_2945.class_2946<?> item = SynchedData.item(preview.method_5841(), row.spec.requiresId);
        // Nothing is written when the required gene is missing or already holds the needed value.
        if (item == null || Objects.equals(item.method_12794(), need)) return;
        try {
            preview.method_5841().method_12778((class_2940) item.method_12797(), need);
        } catch (RuntimeException ignored) {
            return;
        }
        for (Row other : rows) {
            // Rows are matched to the required gene by data id, so every row on that gene, one per
            // packed lane, is moved to match.
            if (!other.synched() || other.accessor.method_12713() != row.spec.requiresId) continue;
            // A masked gene lives in part of a byte, so the value it names is the part, not the byte.
            Object part = other.spec.lane >= 0 && need instanceof Integer whole
                    ? (Integer) ((whole >> (8 * other.spec.lane)) & 0xFF) : need;
            int at = other.values.indexOf(part);
            // A row with no choice equal to the part keeps its index, even though the gene itself
            // has changed.
            if (at >= 0) other.index = at;
        }
    }

    /** What a row's choice still requires, named where it can be, or null when nothing is missing. */
    private String needs(Row row) {
        Object need = row.spec == null ? null : row.spec.requiredValue();
        if (need == null) return null;
        class_2945.class_2946<?> item = SynchedData.item(preview.method_5841(), row.spec.requiresId);
        if (item == null || Objects.equals(item.method_12794(), need)) return null;
        for (Row other : rows) {
            if (!other.synched() || other.accessor.method_12713() != row.spec.requiresId) continue;
            Object part = other.spec.lane >= 0 && need instanceof Integer whole
                    ? (Integer) ((whole >> (8 * other.spec.lane)) & 0xFF) : need;
            int at = other.values.indexOf(part);
            if (at >= 0) return class_2561.method_43469("screen.natureworkshop.trait_editor.needs",
                    other.label, other.names.get(at)).getString();
        }
        // Used when no row offers the required value, so the message cannot name one.
        return class_2561.method_43471("screen.natureworkshop.trait_editor.needs_other").getString();
    }

    /** Bring the specimen back to what came with the entity, and leave the page as it was opened. */
    private void reset() {
        washAt = ticks;
        try {
            TraitEditorClient.load(preview, saved);
        } catch (RuntimeException ignored) {
        }
        TraitEditorClient.settle(preview);
        // The load can leave synched values different from when the editor opened, so the values
        // captured in the constructor are laid back over it.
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
            // Only indices and slider values are reset. Expansion and scroll stay as they are.
            row.index = row.original;
            row.value = row.originalValue;
        }
        applyScale();
        forgetPictures();
    }

    /**
     * Send every changed trait to the server, or hand the finished look back when this is a choosing page.
     */
    private void apply() {
        if (picked != null) {
            // A choosing page returns the whole look, with the type id added, and sends nothing to
            // the server.
            class_2487 look = preview.method_5647(new class_2487());
            look.method_10582("id", class_1299.method_5890(preview.method_5864()).toString());
            picked.accept(look);
            method_25419();
            return;
        }
        List<TraitEditorPackets.Change> changes = new ArrayList<>();
        Map<Integer, class_2940<?>> touched = new LinkedHashMap<>();
        float scale = Float.NaN;
        for (var row : rows) {
            if (row.scale) {
                if (row.value != row.originalValue) scale = (float) row.value;
                continue;
            }
            if (row.saved()) {
                Object tag = chosen(row);
                // A saved trait is sent only when its tag differs from the original save.
                if (tag != null && !Objects.equals(tag, saved.method_10580(row.spec.key)))
                    changes.add(new TraitEditorPackets.Change(0, 6, 0,
                            row.spec.key, tag.toString()));
                continue;
            }
            if (row.identity()) {
                // An identity change is judged by index, so choosing the entry that replaced the
                // current UUID is not a change.
                if (row.index != row.original)
                    changes.add(new TraitEditorPackets.Change(0, 7, 0,
                            (String) chosen(row)));
                continue;
            }
            // Each synched gene a row touches is sent, its twin included.
            touched.put(row.accessor.method_12713(), row.accessor);
            class_2945.class_2946<?> twin = twinOf(row, preview.method_5841(), chosen(row));
            if (twin != null) touched.put(twin.method_12797().method_12713(), twin.method_12797());
        }
        for (var e : touched.entrySet()) {
            int id = e.getKey();
            // The value is read back from the preview, where all lanes and twins have already been
            // composed.
            Object value = preview.method_5841().method_12789(e.getValue());
            // A gene moved and then moved back matches its opening value and is not sent.
            if (value == null || Objects.equals(value, originals.get(id))) continue;
            if (value instanceof Integer i) changes.add(new TraitEditorPackets.Change(id, 0, i, ""));
            else if (value instanceof Byte b) changes.add(new TraitEditorPackets.Change(id, 1, b, ""));
            else if (value instanceof Boolean flag)
                changes.add(new TraitEditorPackets.Change(id, 2, flag ? 1 : 0, ""));
            else if (value instanceof Float f) changes.add(new TraitEditorPackets.Change(id, 3, f, ""));
            else if (value instanceof String text)
                changes.add(new TraitEditorPackets.Change(id, 5, 0, text));
            else if (value instanceof class_6880<?> h) h.method_40230().ifPresent(k ->
                    changes.add(new TraitEditorPackets.Change(id, 4, 0, k.method_29177().toString())));
            else { // plain registry values are sent by their key when a built-in registry knows them
                // A value whose registry key cannot be found is not sent.
                class_2378<Object> builtin = TraitRules.builtinRegistryOf(value);
                class_2960 key =
                        builtin == null ? null : builtin.method_10221(value);
                if (key != null) changes.add(new TraitEditorPackets.Change(id, 4, 0, key.toString()));
            }
        }
        // The page closes even when there is nothing to send.
        if (!changes.isEmpty())
            NWNetwork.CHANNEL.sendToServer(new TraitEditorPackets.Apply(entityId, changes));
        method_25419();
    }

    private static final class_2960 NO_PICTURE =
            new class_2960("terrariums", "trait_editor/none");

    /**
     * The picture of one choice, if finished. Null is held as well as absent, through {@link #NO_PICTURE},
     * so a choice that rendered blank is answered at once instead of redrawn in vain every frame.
     */
    private class_2960 picture(int row, int option) {
        // Packs row and option into one key: the option takes the low 20 bits, so it must stay
        // below 1,048,576. Row 3, option 5 gives 3 << 20 | 5 = 3145733, and drawPictures splits it
        // back into 3 and 5.
        long key = ((long) row << 20) | option;
        class_2960 done = pictures.get(key);
        if (done != null) return done == NO_PICTURE ? null : done;
        wanted.add(key);
        return null;
    }

    /**
     * Draw queued options on the probe, as many as fit in the time budget.
     */
    private void drawPictures(long nanos) {
        if (wanted.isEmpty()) return;
        long end = System.nanoTime() + nanos;
        if (!probeSynced) syncProbe();
        // Every gallery picture shares this framing, so it must be measured before the loop. A
        // failed measuring render falls back to NONE and is not retried.
        if (framing == null) { // measure one render once for the framing every picture shares
            var probe = LookProbe.render(this.probe);
            framing = probe == null ? LookProbe.Framing.NONE : LookProbe.Framing.of(probe);
            if (probe != null) probe.close();
        }
        Iterator<Long> it = wanted.iterator();
        // The clock is checked before each picture, so one render can run past the budget. If
        // measuring the framing already used the budget, nothing more is drawn this frame.
        while (it.hasNext() && System.nanoTime() < end) {
            long key = it.next();
            // The key leaves the queue before it is drawn. A picture still missing is queued again
            // by picture() on the next frame it is asked for.
            it.remove();
            // The exact inverse of the packing in picture(): the high bits are the row, the low 20
            // bits the option.
            int r = (int) (key >> 20), o = (int) (key & 0xFFFFF);
            // A key queued before the rows were rebuilt can point past the current rows or
            // options, so it is dropped rather than drawn.
            if (r >= rows.size() || o >= rows.get(r).values.size()) continue;
            class_1011 image = drawOption(rows.get(r), o);
            // A failed render is stored as NO_PICTURE, so picture() answers it from the map
            // instead of queueing it again every frame.
            if (image == null) { pictures.put(key, NO_PICTURE); continue; }
            class_2960 id = new class_2960("terrariums",
                    "trait_editor/look_" + pictureCount++);
            field_22787.method_1531().method_4616(id, new class_1043(image));
            pictures.put(key, id);
        }
    }

    /**
     * Draw one choice on the probe, or null if the probe rejects it. A saved trait is drawn over the
     * traits already chosen (rebuilt from the working save); a synched gene is written on the probe and
     * put straight back.
     */
    private class_1011 drawOption(Row row, int option) {
        // The stored options are tags for saved rows, UUID strings for identity rows, and plain
        // values otherwise.
        Object value = row.values.get(option);
        if (row.saved()) {
            class_2487 changed = currentSave();
            // This option is set on top of the working save, so the picture shows it together with
            // the other saved choices.
            changed.method_10566(row.spec.key, (class_2520) value);
            loadProbe(changed);
            // The load replaced the probe's synched genes and UUID, so the preview's current ones
            // are copied back.
            copyChoices();
            probeSynced = false; // the probe now carries this option, not the working save
            return LookProbe.render(probe, framing);
        }

        // Match the probe to everything already chosen, so the picture shows this trait against the rest.
        if (!probeSynced) syncProbe();
        var data = probe.method_5841();
        Object need = row.spec.requiredValue();
        class_2945.class_2946<?> needItem =
                need == null ? null : SynchedData.item(data, row.spec.requiresId);
        Object needWas = needItem == null ? null : needItem.method_12794();
        // The twin is written along with the gene and put back afterwards.
        class_2945.class_2946<?> twin = twinOf(row, data, value);
        Object twinWas = twin == null ? null : twin.method_12794();
        if (row.identity()) {
            // An identity look is the probe under the chosen UUID, restored afterwards.
            UUID before = probe.method_5667();
            try {
                // The required gene is set before the UUID, in case the look under the UUID
                // depends on it.
                if (needItem != null) data.method_12778(
                        (class_2940) needItem.method_12797(), need);
                probe.method_5826(UUID.fromString((String) value));
                return LookProbe.render(probe, framing);
            } catch (RuntimeException rejected) {
                return null;
            } finally {
                probe.method_5826(before);
                try {
                    if (needItem != null) data.method_12778(
                            (class_2940) needItem.method_12797(), needWas);
                } catch (RuntimeException ignored) {
                }
            }
        }
        // Taken before any write, so the finally block can restore the whole packed value.
        Object whole = data.method_12789(row.accessor);
        try {
            if (needItem != null) data.method_12778(
                    (class_2940) needItem.method_12797(), need);
            if (twin != null) data.method_12778(
                    (class_2940) twin.method_12797(), value);
            data.method_12778((class_2940) row.accessor,
                    TraitScanner.compose(row.spec.lane, whole, value));
            return LookProbe.render(probe, framing);
        } catch (RuntimeException rejected) {
            return null;
        } finally {
            try {
                // Restored in the reverse order of the writes, so the required gene is the last
                // thing put back.
                data.method_12778((class_2940) row.accessor, whole);
                if (twin != null) data.method_12778(
                        (class_2940) twin.method_12797(), twinWas);
                if (needItem != null) data.method_12778(
                        (class_2940) needItem.method_12797(), needWas);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** The next save as it stands now: the working choices played onto the untouched original. */
    private class_2487 currentSave() {
        class_2487 out = saved.method_10553();
        // Starts from a copy of the original save, so the working save never builds on an earlier
        // edit.
        for (Row row : rows) if (row.saved()) out.method_10566(row.spec.key, (class_2520) chosen(row));
        return out;
    }

    /** Load a save onto the probe and settle it. */
    private void loadProbe(class_2487 save) {
        // A failed load still settles the probe, so it is left in a usable state.
        try { TraitEditorClient.load(probe, save); }
        catch (RuntimeException ignored) { }
        TraitEditorClient.settle(probe);
    }

    /**
     * Copy the preview's synched genes and UUID onto the probe, so pictures are drawn against the
     * current choices.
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
                // Every identity row copies the same preview UUID, so one such row is enough.
                probe.method_5826(preview.method_5667());
            }
        }
    }

    private void syncProbe() {
        // The whole working save, then the live choices, onto the probe.
        loadProbe(currentSave());
        copyChoices();
        // Marked in sync only after both the save and the live choices are on the probe.
        probeSynced = true;
    }

    /** Release the gallery textures so every picture is drawn again. */
    private void forgetPictures() {
        for (class_2960 id : pictures.values())
            if (id != NO_PICTURE) field_22787.method_1531().method_4615(id);
        pictures.clear();
        wanted.clear();
        // The probe may now differ from the choices, so the next picture syncs it first.
        probeSynced = false;
    }

    // ---- layout, in book units ------------------------------------------------------

    private int pageTop() { return 8; }

    private int pageBottom() { return H - 28; }

    private int notesX() { return 192; }

    private int notesW() { return 152; }

    private int plateX() { return 13; }

    private int plateW() { return 156; }

    private int rowsTop() { return pageTop() + 17; }

    private int rowsBottom() { return pageBottom() - 2; }

    /**
     * With notes 152 wide, (152 - 12) / 26 = 5 cells per line, and never fewer than 1.
     */
    private int perLine() { return Math.max(1, (notesW() - 12) / CELL); }

    private int rowHeight(Row row) {
        if (row.slider) return SLIDER_H;
        if (!row.expanded) return HEAD;
        // Rounds up. Seven choices at five per line take 2 lines, so the row is 30 + 2 * 26 + 4 =
        // 86 tall.
        int lines = (row.values.size() + perLine() - 1) / perLine();
        return HEAD + lines * CELL + 4;
    }

    private int rowY(int index) {
        int y = rowsTop() - rowScroll;
        // Rows differ in height, so a row's top is the sum of the heights above it, less the
        // scroll.
        for (int i = 0; i < index; i++) y += rowHeight(rows.get(i));
        return y;
    }

    private int contentHeight() {
        int h = 0;
        for (Row row : rows) h += rowHeight(row);
        return h;
    }

    private int maxRowScroll() {
        // The visible list is rowsBottom - rowsTop = 190 - 25 = 165 units tall. Content of 300 can
        // scroll by 135.
        return Math.max(0, contentHeight() - (rowsBottom() - rowsTop()));
    }

    /** The mob stage, in book units. */
    private int[] frame() {
        // Left, top, right, bottom of the stage: 17, 22, 165, 170.
        return new int[]{plateX() + 4, pageTop() + 14, plateX() + plateW() - 4, pageBottom() - 22};
    }

    /**
     * The three buttons under the stage: zoom out, zoom in, pause/play. Each is told by its drawn
     * symbol rather than by colour.
     */
    private int[] viewButton(int i) {
        int[] f = frame();
        // Three 16-wide buttons on a 21-unit pitch, centred under the stage. Their x starts at 62,
        // 83 and 104.
        int x = (f[0] + f[2]) / 2 - 29 + i * 21;
        return new int[]{x, f[3] + 5, x + 16, f[3] + 19};
    }

    private int[] bottomButton(int i) {
        int y = H - 21;
        // Apply and reset sit at x 16 and 82. Cancel is pushed to the right edge at 360 - 76 =
        // 284.
        int x = i == 2 ? W - 16 - 60 : 16 + i * 66;
        return new int[]{x, y, x + 60, y + 15};
    }

    // ---- the window -------------------------------------------------------------

    @Override
    protected void method_25426() {
        // The window can be resized while open, so the scale is worked out again here.
        scale = resizer.scale(W, H, field_22789, field_22790);
        center();
        rowScroll = class_3532.method_15340(rowScroll, 0, maxRowScroll());
    }

    private void center() {
        // Rounded so the book starts on a whole pixel.
        originX = Math.round((this.field_22789 - W * scale) / 2f);
        originY = Math.round((this.field_22790 - H * scale) / 2f);
        rowScroll = class_3532.method_15340(rowScroll, 0, maxRowScroll());
    }

    /** Book units under the real-pixel mouse, so layout keeps its own numbers. */
    private double bx(double screenX) {
        // The inverse of the translate and scale applied at the top of render, so every hit test
        // runs in book units.
        return (screenX - originX) / scale;
    }

    private double by(double screenY) {
        return (screenY - originY) / scale;
    }

    /** A scissor given in book units, mapped onto the screen the scaled page lands on. */
    private void scissor(class_332 gfx, int x0, int y0, int x1, int y1) {
        // Rounded outward, so the clip takes in every pixel the scaled edge touches.
        gfx.method_44379((int) Math.floor(originX + x0 * scale),
                (int) Math.floor(originY + y0 * scale),
                (int) Math.ceil(originX + x1 * scale),
                (int) Math.ceil(originY + y1 * scale));
    }

    @Override
    public void method_25394(class_332 gfx, int mouseX, int mouseY, float partialTick) {
        gfx.method_51452();
        // Study a slice at a time while the traits are unknown; otherwise draw queued gallery pictures.
        if (learning()) {
            // About 30 ms of study per frame while learning. Otherwise about 6 ms goes to the
            // gallery.
            scanner.step(30_000_000L);
            if (scanner.finished()) {
                // A blank result is not cached, so the type is studied again next time.
                if (!scanner.blank()) TraitCache.store(probe, saved, scanner.result());
                build(scanner.result());
                // Picture keys name rows by position, so any pictures queued before the rebuild
                // are dropped.
                forgetPictures();
            }
        } else drawPictures(6_000_000L);

        // Drawn in screen pixels, behind the scaled book.
        this.method_25420(gfx);

        int mx = (int) Math.floor(bx(mouseX));
        int my = (int) Math.floor(by(mouseY));
        hover = null;

        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(originX, originY, 0);
        gfx.method_51448().method_22905(scale, scale, 1);

        // The page-turn sound, once, on the first frame.
        if (!turnedPage) {
            turnedPage = true;
            class_310.method_1551().method_1483().method_4873(
                    class_1109.method_4758(
                            class_3417.field_17481, 1f));
        }

        drawBook(gfx);
        drawNotes(gfx, mx, my);

        // Over the second half of the turn the stage is revealed from the gutter outward.
        float turn = class_3532.method_15363((ticks + partialTick) / TURN, 0f, 1f);
        if (turn >= 1f) {
            drawPlate(gfx, mx, my, partialTick);
        } else if (turn > 0.5f) {
            // Past half the turn, -cos is positive and grows to 1. At three quarters it is about
            // 0.707, so 122 units left of the gutter are shown.
            int landed = Math.round(173f * -class_3532.method_15362(turn * 3.1415927F)); // 173 once lying flat
            scissor(gfx, 180 - landed, 0, 180, H);
            drawPlate(gfx, mx, my, partialTick);
            gfx.method_44380();
        }
        drawTurn(gfx, partialTick);

        int[] inks = {-13735382, INK, -7722466};
        for (int i = 0; i < 3; i++) {
            String key = i == 0 ? "screen.natureworkshop.trait_editor.apply"
                    : i == 1 ? "screen.natureworkshop.trait_editor.reset" : "gui.cancel";
            plaque(gfx, bottomButton(i), class_2561.method_43471(key).getString(),
                    mx, my, i == 0 && learning(), inks[i]);
        }

        // The resize grip, drawn after the page.
        boolean gripHot = resizer.dragging() || GuiResizer.onGrip(mx, my, W, H);
        GuiResizer.draw(gfx, W, H, STITCH, LEATHER_DARK, gripHot);

        // Explained on hover rather than labelled on the bare mark.
        if (gripHot && !resizer.dragging() && hover == null) {
            gfx.method_51448().method_22903();
            // Raised to depth 400, so the tooltip sits over the stage, wash, mounts and turning
            // page.
            gfx.method_51448().method_46416(0, 0, 400);
            gfx.method_51438(field_22793, class_2561.method_43471("screen.terrariums.resize"), mx, my);
            gfx.method_51448().method_22909();
        }

        if (hover != null) {
            Row row = rows.get(hover[0]);
            gfx.method_51448().method_22903();
            gfx.method_51448().method_46416(0, 0, 400);
            gfx.method_51438(field_22793, class_2561.method_43470(row.names.get(hover[1])), mx, my);
            gfx.method_51448().method_22909();
        }

        gfx.method_51448().method_22909();
    }

    // ---- the open book ---------------------------------------------------------------

    /** The open book: cover, strap, pages, gutter and ribbon. */
    private void drawBook(class_332 gfx) {
        // Drop shadow.
        gfx.method_25294(4, 5, W + 3, H + 4, 0x50000000);

        // The leather cover with stitched edges.
        gfx.method_25294(2, 0, W - 2, H, LEATHER_DARK);
        gfx.method_25294(0, 2, W, H - 2, LEATHER_DARK);
        gfx.method_25294(1, 1, W - 1, H - 1, LEATHER_DARK);
        gfx.method_25294(2, 2, W - 2, H - 2, LEATHER);
        for (int x = 7; x < W - 7; x += 4) {
            gfx.method_25294(x, 3, x + 2, 4, STITCH);
            gfx.method_25294(x, H - 4, x + 2, H - 3, STITCH);
        }
        for (int y = 7; y < H - 7; y += 4) {
            gfx.method_25294(3, y, 4, y + 2, STITCH);
            gfx.method_25294(W - 4, y, W - 3, y + 2, STITCH);
        }

        // The strap, then the page edges under both faces.
        gfx.method_25294(W - 2, 18, W + 3, H - 18, STRAP);
        gfx.method_25294(W - 2, 18, W - 1, H - 18, STRAP_LIGHT);
        int py0 = pageTop() - 3, py1 = pageBottom() + 3;
        // Drawn from i = 2 down to 0, so the page face ends on top, with the edges offset below
        // it.
        for (int i = 2; i >= 0; i--) {
            gfx.method_25294(7 - i, py0 + i, 180, py1 + i, i == 0 ? PAGE : PAGE_EDGE);
            gfx.method_25294(180, py0 + i, W - 7 + i, py1 + i, i == 0 ? PAGE : PAGE_EDGE);
        }
        gfx.method_25294(7, py0, 180, py1, PAGE);
        gfx.method_25294(180, py0, W - 7, py1, PAGE);
        // Ruled lines on the right-hand page, every 10 units, starting under the first row.
        for (int y = rowsTop() + 9; y < py1 - 2; y += 10) gfx.method_25294(188, y, W - 9, y + 1, RULE);
        gfx.method_25294(notesX() - 3, py0, notesX() - 2, py1, MARGIN);

        // The gutter: shaded fall on both sides, the spine, and the stitched cord down the centre.
        gfx.method_25294(173, py0, 178, py1, PAGE_SHADE);
        gfx.method_25294(182, py0, 187, py1, PAGE_SHADE);
        gfx.method_25294(178, py0, 182, py1, SPINE);
        for (int y = py0 + 2; y < py1 - 2; y += 6)
            gfx.method_25294(179, y, 181, y + 3, PENCIL);

        // The ribbon hangs from the top of the page.
        int rx = 183;
        gfx.method_25294(rx, py0 - 3, rx + 5, py0 + 20, RIBBON);
        gfx.method_25294(rx + 4, py0 - 3, rx + 5, py0 + 20, RIBBON_DARK);
        gfx.method_25294(rx, py0 + 20, rx + 2, py0 + 22, RIBBON);
        gfx.method_25294(rx + 3, py0 + 20, rx + 5, py0 + 22, RIBBON_DARK);

        // A fern sprig growing up from the foot of the left page.
        fern(gfx, plateX() + 2, pageBottom());
    }

    private void fern(class_332 gfx, int x, int y) {
        for (int i = 0; i < 16; i++) {
            int sx = x + i;
            int sy = y - (i * 3) / 4;
            gfx.method_25294(sx, sy, sx + 1, sy + 1, FERN_DARK);
            if (i > 1 && i < 15 && i % 2 == 0) {
                // Pairs of leaves are longest mid-stem. At i = 8 each side is min(8, 8) / 2 = 4
                // long.
                int len = Math.max(1, Math.min(i, 16 - i) / 2);
                for (int k = 1; k <= len; k++) {
                    gfx.method_25294(sx - k, sy - k, sx - k + 1, sy - k + 1, FERN);
                    gfx.method_25294(sx + k, sy + k / 2 + 1, sx + k + 1, sy + k / 2 + 2, FERN);
                }
            }
        }
    }

    // ---- the page turning ---------------------------------------------------------------

    /**
     * The page turning over once when the book opens: it narrows as it swings over the gutter and casts
     * a shade along its edge.
     */
    private void drawTurn(class_332 gfx, float partialTick) {
        float t = class_3532.method_15363((ticks + partialTick) / TURN, 0f, 1f);
        if (t >= 1f) return;
        // TURN is 12 ticks. At t = 0.25, c is about 0.707, so the page is about 122 wide.
        float c = class_3532.method_15362(t * 3.1415927F); // 1 flat on the right, 0 edge-on, -1 flat on the left
        int half = 173;
        int w = Math.round(half * Math.abs(c));
        int py0 = pageTop() - 3, py1 = pageBottom() + 3;
        gfx.method_51448().method_22903();
        // Depth 300 puts the turning page above the stage, which is drawn from depth 250 up.
        gfx.method_51448().method_46416(0, 0, 300); // over the stage it is hiding
        if (c >= 0) { // still right of the gutter
            gfx.method_25294(180, py0 - 1, 180 + w, py1, PAGE);
            for (int k = 0; k < 6 && k < w; k++)
                gfx.method_25294(180 + w - 1 - k, py0 - 1, 180 + w - k, py1, (60 - k * 10) << 24);
        } else { // past the gutter, only its shade shows
            for (int k = 0; k < 6 && k < w; k++)
                gfx.method_25294(180 - w + k, py0 - 1, 180 - w + k + 1, py1, (50 - k * 8) << 24);
        }
        gfx.method_51448().method_22909();
    }

    // ---- the facing page -------------------------------------------------------------

    private void text(class_332 gfx, String s, int x, int y, int color) {
        gfx.method_51433(field_22793, s, x, y, color, false);
    }

    private void centered(class_332 gfx, String s, int cx, int y, int color) {
        text(gfx, s, cx - field_22793.method_1727(s) / 2, y, color);
    }

    private int wrapped(class_332 gfx, class_2561 s, int cx, int y, int width, int color) {
        for (class_5481 line : field_22793.method_1728(s, width)) {
            gfx.method_51430(field_22793, line, cx - field_22793.method_30880(line) / 2, y, color, false);
            y += 10;
        }
        return y;
    }

    private void drawNotes(class_332 gfx, int mx, int my) {
        int x = notesX(), w = notesW();

        // The type name is trimmed to the page width before it is centred and underlined.
        String name = field_22793.method_27523(preview.method_5864().method_5897().getString(), w);
        centered(gfx, name, x + w / 2, pageTop() + 1, INK);
        gfx.method_25294(x + w / 2 - field_22793.method_1727(name) / 2 - 2,
                pageTop() + 11,
                x + w / 2 + field_22793.method_1727(name) / 2 + 2,
                pageTop() + 12, PENCIL);

        if (learning()) {
            // While the traits are being studied, the page says so and shows how far it has got.
            int y = wrapped(gfx, class_2561.method_43471("screen.natureworkshop.trait_editor.studying"),
                    x + w / 2, rowsTop() + 34, w - 8, INK);
            int done = scanner.done;
            // The total is held at least 1 so the division is safe. done is capped so the bar
            // never overruns.
            int total = Math.max(1, scanner.total);
            gfx.method_25294(x + 14, y + 4, x + w - 14, y + 10, GOLD_DARK);
            gfx.method_25294(x + 15, y + 5, x + w - 15, y + 9, PAGE_SHADE);
            // The bar is 152 - 30 = 122 wide. At 30 of 60, it fills 122 * 30 / 60 = 61.
            gfx.method_25294(x + 15, y + 5, x + 15 + (w - 30) * Math.min(done, total) / total, y + 9, GOLD);
            wrapped(gfx, class_2561.method_43471("screen.natureworkshop.trait_editor.once"),
                    x + w / 2, y + 16, w - 8, INK_SOFT);
            return;
        }

        if (rows.isEmpty()) {
            wrapped(gfx, class_2561.method_43471("screen.natureworkshop.trait_editor.none"),
                    x + w / 2, rowsTop() + 40, w - 8, INK_SOFT);
            return;
        }

        scissor(gfx, x - 2, rowsTop() - 1, x + w + 2, rowsBottom());
        for (int i = 0; i < rows.size(); i++) {
            int y = rowY(i);
            Row row = rows.get(i);
            // Rows wholly outside the list are skipped. The scissor clips the ones that are partly
            // out.
            if (y + rowHeight(row) < rowsTop() || y > rowsBottom()) continue;
            drawRow(gfx, i, x, y, w, mx, my);
        }
        gfx.method_44380();

        int max = maxRowScroll();
        if (max > 0) {
            int track = rowsBottom() - rowsTop();
            // The bar is the visible share of the track, at least 12. With 165 visible and 165
            // hidden, it is 165 * 165 / 330 = 82.
            int bar = Math.max(12, track * track / (track + max));
            int barY = rowsTop() + (track - bar) * rowScroll / max;
            gfx.method_25294(x + w + 4, rowsTop(), x + w + 5, rowsBottom(), PAGE_SHADE);
            gfx.method_25294(x + w + 3, barY, x + w + 6, barY + bar, GOLD_DARK);
        }
    }

    private void drawRow(class_332 gfx, int index, int x, int y, int w, int mx, int my) {
        Row row = rows.get(index);
        // Hover only counts inside the visible list, so clipped rows do not light up.
        boolean inRows = my >= rowsTop() && my < rowsBottom();

        if (row.slider) {
            text(gfx, row.label, x, y + 2, INK);
            String shown;
            // Scale shows as a factor, such as 1.50x. Other fractional values show relative to
            // their opening value, so 0.30 from 0.20 reads 1.50x. An opening value of 0 or less
            // shows the raw value.
            if (row.scale) shown = String.format(Locale.ROOT, "%.2fx", row.value);
            else if (fractional(row)) shown = String.format(Locale.ROOT, "%.2fx",
                    row.value / (row.originalValue > 0 ? row.originalValue : 1));
            else shown = Integer.toString((int) Math.round(row.value));
            text(gfx, shown, x + w - field_22793.method_1727(shown), y + 2,
                    row.value == row.originalValue ? INK_SOFT : CHANGED);

            int tx0 = x + 4, tx1 = x + w - 4;
            int ty = y + 17;
            gfx.method_25294(tx0, ty, tx1, ty + 1, PENCIL);
            for (int k = 0; k <= 10; k++) {
                int tick = tx0 + (tx1 - tx0) * k / 10;
                gfx.method_25294(tick, ty - (k % 5 == 0 ? 3 : 1), tick + 1, ty, PENCIL);
            }
            // Uses the same log or linear mapping as setSlider, so the knob sits where a drag
            // would put the value.
            int kx = tx0 + (int) Math.round((tx1 - tx0) * sliderPos(row));
            boolean hot = sliding == row
                    || (inRows && mx >= tx0 - 3 && mx <= tx1 + 3 && my >= y + 10 && my < y + 24);
            int drop = hot ? CHANGED : INK;
            gfx.method_25294(kx - 1, ty - 5, kx + 2, ty - 3, drop);
            gfx.method_25294(kx - 2, ty - 3, kx + 3, ty + 3, drop);
            gfx.method_25294(kx - 1, ty + 3, kx + 2, ty + 4, drop);
            gfx.method_25294(kx - 1, ty - 2, kx, ty, 0x80FFFFFF);
            return;
        }

        // The header ends 22 units short of the right edge, so the two arrows there are not read
        // as header clicks.
        boolean hotHead = inRows && in(mx, my, x, y, x + w - 22, y + HEAD - 2);
        int arrow = hotHead ? CHANGED : PENCIL;
        if (row.expanded) {
            for (int i = 0; i < 3; i++) gfx.method_25294(x + 2 + i, y + 4 + i, x + 8 - i, y + 5 + i, arrow);
        } else {
            for (int i = 0; i < 3; i++) gfx.method_25294(x + 3 + i, y + 3 + i, x + 4 + i, y + 9 - i, arrow);
        }
        int under = y + rowHeight(row) - 2;
        for (int dx = x; dx < x + w; dx += 3) gfx.method_25294(dx, under, dx + 1, under + 1, 0x406B5B48);

        text(gfx, row.label, x + 14, y + 2, INK);
        step(gfx, x + w - 19, y + 2, false, inRows && in(mx, my, x + w - 19, y + 1, x + w - 10, y + 11));
        step(gfx, x + w - 9, y + 2, true, inRows && in(mx, my, x + w - 9, y + 1, x + w, y + 11));

        // The chosen option's picture, taped to the page.
        int px = x + 14, py = y + 12;
        gfx.method_25294(px, py, px + 16, py + 16, PAGE_EDGE);
        gfx.method_25294(px + 1, py + 1, px + 15, py + 15, PLATE);
        class_2960 pic = picture(index, row.index);
        // The whole 96 by 96 texture is scaled into the 14-unit thumbnail.
        if (pic != null) gfx.method_25293(pic, px + 1, py + 1, 14, 14, 0, 0, 96, 96, 96, 96);
        gfx.method_25294(px - 2, py - 1, px + 4, py + 2, TAPE);
        gfx.method_25294(px + 12, py + 14, px + 18, py + 17, TAPE);

        String need = needs(row);
        // An unmet requirement replaces the choice's name, in the softer ink.
        String name = field_22793.method_27523(need != null ? need : row.names.get(row.index), w - 38);
        text(gfx, name, px + PIC - 4, py + 4, need != null ? INK_SOFT
                : row.index == row.original ? INK_SOFT : CHANGED);

        if (!row.expanded) return;
        int gx = x + 12;
        int gy = y + HEAD;
        int per = perLine();
        for (int i = 0; i < row.values.size(); i++) {
            int cx = gx + (i % per) * CELL;
            int cy = gy + (i / per) * CELL;
            boolean hot = inRows && in(mx, my, cx, cy, cx + PIC, cy + PIC);
            if (hot) hover = new int[]{index, i};
            boolean chosen = i == row.index;
            if (chosen) gfx.method_25294(cx - 1, cy - 1, cx + PIC + 1, cy + PIC + 1, CHANGED);
            gfx.method_25294(cx, cy, cx + PIC, cy + PIC, chosen ? CHANGED : hot ? PENCIL : PAGE_EDGE);
            gfx.method_25294(cx + 1, cy + 1, cx + PIC - 1, cy + PIC - 1, PLATE);
            class_2960 look = picture(index, i);
            if (look != null) gfx.method_25293(look, cx + 1, cy + 1, PIC - 2, PIC - 2, 0, 0, 96, 96, 96, 96);
            if (chosen) gfx.method_25294(cx + PIC - 6, cy - 2, cx + PIC + 2, cy + 1, TAPE);
        }
    }

    /** A small arrow, pointing left or right. */
    private void step(class_332 gfx, int x, int y, boolean right, boolean hot) {
        for (int i = 0; i < 4; i++) {
            int col = right ? x + 3 + i : x + 6 - i;
            gfx.method_25294(col, y + 1 + i, col + 1, y + 8 - i, hot ? CHANGED : PENCIL);
        }
    }

    private boolean fractional(Row row) {
        if (row.scale || row.spec.type == TraitSpec.Type.FLOAT) return true;
        return row.saved() && !(saved.method_10580(row.spec.key) instanceof class_2497);
    }

    private double sliderPos(Row row) {
        // A positive range moves on a log scale, so equal drags multiply the value. For 0.5 to 2,
        // the value 1 sits at 0.5.
        if (fractional(row) && row.min > 0) {
            double lo = Math.log(Math.max(1e-4, row.min)), hi = Math.log(Math.max(1e-4, row.max));
            return hi <= lo ? 0 : (Math.log(Math.max(1e-4, row.value)) - lo) / (hi - lo);
        }
        return row.max <= row.min ? 0 : (row.value - row.min) / (row.max - row.min);
    }

    private void setSlider(Row row, double pos) {
        pos = class_3532.method_15350(pos, 0.0, 1.0);
        double before = row.value;
        if (fractional(row) && row.min > 0) {
            double lo = Math.log(Math.max(1e-4, row.min)), hi = Math.log(Math.max(1e-4, row.max));
            // Rounded to hundredths, so a drag lands on values like 1.25 rather than long
            // fractions.
            row.value = Math.round(Math.exp(lo + (hi - lo) * pos) * 100.0) / 100.0;
        } else {
            row.value = fractional(row)
                    ? Math.round((row.min + (row.max - row.min) * pos) * 100.0) / 100.0
                    : Math.round(row.min + (row.max - row.min) * pos);
        }
        // A drag that rounds to the same value changes nothing and keeps the gallery.
        if (row.value == before) return;
        if (ticks - washAt > WASH_TICKS * 0.5f) washAt = ticks; // restart the wash only once it is half done
        meet(row);
        show(row);
        forgetPictures(); // the pictures no longer match the specimen
    }

    /**
     * The stage: the specimen inside a framed plate, the wash after a change, the corner mounts and the
     * view buttons.
     */
    private void drawPlate(class_332 gfx, int mx, int my, float partialTick) {
        int[] f = frame();

        // The current in-game day as the figure's caption.
        class_638 level = class_310.method_1551().field_1687;
        // Days of 24000 ticks, counted from 1, so time 30000 is day 2. With no level loaded it
        // shows day 1.
        long day = level == null ? 1 : level.method_8532() / 24000L + 1;
        centered(gfx, class_2561.method_43469(
                "screen.natureworkshop.trait_editor.figure", day).getString(),
                (f[0] + f[2]) / 2, pageTop() + 2, PENCIL);

        gfx.method_25294(f[0] + 2, f[1] + 2, f[2] + 2, f[3] + 2, 0x30000000);
        gfx.method_25294(f[0], f[1], f[2], f[3], PLATE);
        gfx.method_25294(f[0], f[1], f[2], f[1] + 1, PAGE_EDGE);
        gfx.method_25294(f[0], f[3] - 1, f[2], f[3], PAGE_EDGE);
        gfx.method_25294(f[0], f[1], f[0] + 1, f[3], PAGE_EDGE);
        gfx.method_25294(f[2] - 1, f[1], f[2], f[3], PAGE_EDGE);

        scissor(gfx, f[0] + 1, f[1] + 1, f[2] - 1, f[3] - 1);
        // 44% of the stage's shorter side, which is 148 * 0.44 = 65.12 before zoom and scale.
        float base = Math.min(f[2] - f[0], f[3] - f[1]) * 0.44f;
        float fit = base * zoom * (float) scaleShown();
        try {
            LookProbe.drawMob(gfx, preview, (f[0] + f[2]) / 2f, (f[1] + f[3]) / 2f, fit, spin);
        } catch (RuntimeException broken) {
            LookProbe.threw(broken);
        }

        // After a change a wash sweeps across the stage.
        float wash = (ticks + partialTick - washAt) / WASH_TICKS;
        if (wash >= 0f && wash < 1f) {
            gfx.method_51448().method_22903();
            gfx.method_51448().method_46416(0, 0, 250);
            int alpha = Math.round(150f * (1f - wash));
            for (int y = f[1] + 1; y < f[3] - 1; y += 2) {
                int edge = f[0] + Math.round((f[2] - f[0]) * Math.min(1f, wash * 1.7f)
                        + 4f * class_3532.method_15374(y * 0.45f + wash * 6f));
                if (edge > f[0]) {
                    // WASH has a zero top byte, so the computed alpha fills it. The alpha falls
                    // from 150 to 0.
                    gfx.method_25294(f[0] + 1, y, Math.min(edge, f[2] - 1), y + 2, (alpha << 24) | WASH);
                    if (edge < f[2] - 3)
                        gfx.method_25294(edge - 2, y, edge, y + 2, (Math.min(255, alpha * 2) << 24) | 0x2F5A80);
                }
            }
            gfx.method_51448().method_22909();
        }
        gfx.method_44380();

        // The corner mounts, over the plate.
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(0, 0, 260);
        for (int k = 0; k < 6; k++) {
            gfx.method_25294(f[0] - 1, f[1] - 1 + k, f[0] + 5 - k, f[1] + k, CORNER);
            gfx.method_25294(f[2] - 5 + k, f[1] - 1 + k, f[2] + 1, f[1] + k, CORNER);
            gfx.method_25294(f[0] - 1, f[3] - k, f[0] + 5 - k, f[3] + 1 - k, CORNER);
            gfx.method_25294(f[2] - 5 + k, f[3] - k, f[2] + 1, f[3] + 1 - k, CORNER);
        }
        gfx.method_51448().method_22909();

        for (int i = 0; i < 3; i++) {
            int[] b = viewButton(i);
            boolean hot = in(mx, my, b[0], b[1], b[2], b[3]);
            int c = hot ? CHANGED : PENCIL;
            int cx = (b[0] + b[2]) / 2, cy = (b[1] + b[3]) / 2;
            // The same ring on every button, so they read as a set before their glyphs are.
            for (int a = 0; a < 360; a += 15) {
                int rx = cx + Math.round(6.5f * class_3532.method_15362(a * 0.017453292F));
                int ry = cy + Math.round(6.5f * class_3532.method_15374(a * 0.017453292F));
                gfx.method_25294(rx, ry, rx + 1, ry + 1, c);
            }
            if (i == 0 || i == 1) {
                gfx.method_25294(cx - 3, cy, cx + 4, cy + 1, c);
                if (i == 1) gfx.method_25294(cx, cy - 3, cx + 1, cy + 4, c);
            } else if (paused) {
                for (int k = 0; k < 4; k++) // play triangle
                    gfx.method_25294(cx - 2 + k, cy - 3 + k, cx - 1 + k, cy + 4 - k, c);
            } else { // pause bars
                gfx.method_25294(cx - 2, cy - 3, cx - 1, cy + 4, c);
                gfx.method_25294(cx + 1, cy - 3, cx + 2, cy + 4, c);
            }
        }
    }

    /**
     * The size the stage draws at: the body-scale slider relative to its original value.
     */
    private double scaleShown() {
        for (Row row : rows) {
            // The slider value is held to 0.25 to 4 and divided by the opening value. A value of 2
            // from an opening 1 draws twice as large.
            if (row.scale) return Math.max(0.25, Math.min(4.0, row.value))
                    / Math.max(0.001, row.originalValue);
        }
        return 1;
    }

    /** A plaque: a paper tag hung from a ring on a string, so the three buttons read as tags. */
    private void plaque(class_332 gfx, int[] b, String label, int mx, int my,
                        boolean disabled, int ink) {
        boolean hot = !disabled && in(mx, my, b[0], b[1], b[2], b[3]);
        int lift = hot ? -1 : 0;
        int paper = disabled ? -4609400 : hot ? -2340 : TAG;
        int y0 = b[1] + lift, y1 = b[3] + lift;
        int cy = (y0 + y1) / 2;
        gfx.method_25294(b[0] + 4, y0 + 2, b[2] + 1, y1 + 1, 0x40000000);
        // The body tapers to the left, and the ring sits in it.
        gfx.method_25294(b[0] + 3, y0, b[2], y1, paper);
        gfx.method_25294(b[0] + 1, y0 + 2, b[0] + 3, y1 - 2, paper);
        gfx.method_25294(b[0], y0 + 4, b[0] + 1, y1 - 4, paper);
        gfx.method_25294(b[0] + 4, cy - 2, b[0] + 8, cy + 2, TAG_RING);
        gfx.method_25294(b[0] + 5, cy - 1, b[0] + 7, cy + 1, LEATHER_DARK);
        gfx.method_25294(b[0] - 6, cy, b[0] + 6, cy + 1, STRING);
        centered(gfx, label, (b[0] + 8 + b[2]) / 2, y0 + 4, disabled ? -10597840 : ink);
    }

    private static boolean in(double mx, double my, int x0, int y0, int x1, int y1) {
        return mx >= x0 && mx < x1 && my >= y0 && my < y1;
    }

    // ---- input -----------------------------------------------------------------------

    @Override
    public boolean method_25402(double screenX, double screenY, int button) {
        double mx = bx(screenX);
        double my = by(screenY);
        // The grip is checked first, so a press on it never reaches a button or row under it.
        if (button == 0 && resizer.clicked(mx, my, W, H)) {
            if (!resizer.dragging()) method_25426(); // a click that did not start a drag lays the window out again
            return true;
        }
        for (int bottomIndex = 0; bottomIndex < 3; bottomIndex++) {
            int[] b = bottomButton(bottomIndex);
            if (!in(mx, my, b[0], b[1], b[2], b[3])) continue;
            // While learning, apply does nothing, but the click is still taken.
            if (bottomIndex == 0 && !learning()) apply();
            else if (bottomIndex == 1) reset();
            else if (bottomIndex == 2) method_25419();
            return true;
        }
        for (int viewIndex = 0; viewIndex < 3; viewIndex++) {
            int[] b = viewButton(viewIndex);
            if (!in(mx, my, b[0], b[1], b[2], b[3])) continue;
            // Zoom moves in steps of 1.25 and stays between 0.3 and 4.
            if (viewIndex == 0) zoom = Math.max(0.3f, zoom / 1.25f);
            else if (viewIndex == 1) zoom = Math.min(4f, zoom * 1.25f);
            else paused = !paused;
            return true;
        }
        int x = notesX(), w = notesW();
        // The rows take no clicks while the traits are being studied.
        if (!learning() && in(mx, my, x - 2, rowsTop(), x + w + 2, rowsBottom())) {
            for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
                Row row = rows.get(rowIndex);
                int y = rowY(rowIndex);
                if (my < y || my >= y + rowHeight(row)) continue;
                if (row.slider) {
                    // The top 10 units hold the label, so only the track area starts a drag.
                    if (my >= y + 10) {
                        sliding = row;
                        // The track runs from x + 4 to x + w - 4, the same span drawRow draws, so
                        // a press lands under the knob.
                        setSlider(row, (mx - (x + 4)) / (w - 8));
                    }
                } else if (in(mx, my, x + w - 19, y + 1, x + w - 10, y + 11)) {
                    pick(row, row.index - 1);
                } else if (in(mx, my, x + w - 9, y + 1, x + w, y + 11)) {
                    pick(row, row.index + 1);
                } else if (my < y + HEAD) {
                    row.expanded = !row.expanded;
                    // Collapsing can shrink the content, so the scroll is clamped again.
                    rowScroll = class_3532.method_15340(rowScroll, 0, maxRowScroll());
                } else {
                    int per = perLine();
                    // The grid starts at x + 12 and y + HEAD, as in drawRow. floor keeps points
                    // left of the grid negative, so they miss.
                    int col = (int) Math.floor((mx - (x + 12)) / CELL);
                    int line = (int) Math.floor((my - (y + HEAD)) / CELL);
                    int at = line * per + col;
                    if (col >= 0 && col < per && at >= 0 && at < row.values.size()) pick(row, at);
                }
                return true;
            }
        }
        int[] f = frame();
        if (in(mx, my, f[0], f[1], f[2], f[3])) {
            // A press on the stage starts a spin drag, which the release clears.
            turning = true;
            return true;
        }
        return super.method_25402(screenX, screenY, button);
    }

    @Override
    public boolean method_25403(double screenX, double screenY, int button, double dx, double dy) {
        if (resizer.dragging()) {
            scale = resizer.dragged(screenX, screenY, W, H, field_22789, field_22790);
            center();
            return true;
        }
        if (sliding != null) {
            setSlider(sliding, (bx(screenX) - (notesX() + 4)) / (notesW() - 8));
            return true;
        }
        if (turning) {
            // The drag is turned into book units, so the spin rate does not depend on window
            // scale.
            spin -= (float) (dx / scale) * 2f;
            return true;
        }
        return super.method_25403(screenX, screenY, button, dx, dy);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        if (resizer.dragging()) {
            resizer.released(scale);
            return true;
        }
        sliding = null;
        turning = false;
        return super.method_25406(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double dy) {
        // Wheel input is in real pixels while the book lays out in its own units.
        return scrolled(bx(mx), by(my), dy);
    }

    private boolean scrolled(double mx, double my, double dy) {
        int[] f = frame();
        if (in(mx, my, f[0], f[1], f[2], f[3])) {
            // Each wheel notch scales zoom by 1.1, held between 0.3 and 4.
            zoom = (float) class_3532.method_15350(zoom * (dy > 0 ? 1.1 : 1 / 1.1), 0.3, 4.0);
            return true;
        }
        // 18 book units per notch, clamped to the content.
        rowScroll = class_3532.method_15340(rowScroll - (int) (dy * 18.0), 0, maxRowScroll());
        return true;
    }

    @Override
    public void method_25393() {
        super.method_25393();
        ticks++;
        // The specimen turns 1.5 per tick, unless it is paused or being dragged.
        if (!paused && !turning) spin += 1.5f;
        // Aquatic mobs are kept submerged.
        if (LookProbe.aquatic(preview)) LookProbe.submerge(preview);
    }

    @Override
    public void method_25432() {
        // The scanner is closed and the gallery textures released, so nothing is left behind by
        // this screen.
        if (scanner != null) scanner.close();
        forgetPictures();
        // A negative entity id has no server entity to tell.
        if (entityId >= 0)
            NWNetwork.CHANNEL.sendToServer(new TraitEditorPackets.Close(entityId));
        // Releases the hold taken in the constructor.
        TraitEditorClient.release();
        super.method_25432();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    // ---- debugging -------------------------------------------------------------------

    /** Whether the traits are still being studied. */
    public boolean studying() {
        return learning();
    }

    /** Apply the page, as the apply button would. */
    public void debugApply() {
        if (!learning()) apply();
    }

    /** Open a row's gallery, as pressing its heading would. */
    public void debugOpen(int row) {
        if (row >= 0 && row < rows.size() && !rows.get(row).slider) rows.get(row).expanded = true;
    }

    /** Log the rows, then pick a row's option the way you would; a slider takes {@code option / 10}. */
    public void debugPick(int row, int option) {
        LogUtils.getLogger().info(
                "Trait Editor: {} rows for {}{}", rows.size(), TraitCache.typeId(probe),
                scanner == null ? " (remembered)"
                        : " (studied, " + scanner.done + " of " + scanner.total + " pictures, phase "
                                + scanner.phase() + ")");
        for (Row r : rows) {
            if (r.slider) LogUtils.getLogger().info(
                    "Trait Editor:   {} - slider {}..{} (now {})", r.label, r.min, r.max, r.value);
            else LogUtils.getLogger().info(
                    "Trait Editor:   {} - {} looks (now {}): {}", r.label, r.values.size(),
                    r.names.get(r.index), String.join(", ", r.names));
        }
        if (row >= 0 && row < rows.size()) {
            Row r = rows.get(row);
            // The option is read in tenths, so 5 puts the slider at its midpoint.
            if (r.slider) setSlider(r, option / 10.0);
            else if (option >= 0 && option < r.values.size()) pick(r, option);
        }
    }
}
