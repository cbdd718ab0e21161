/*
 * Works out which settings of a living animal change how it is drawn, and gathers the results as
 * rows for an editor. It does this by setting each candidate value, rendering the animal and
 * keeping only values whose picture differs from those already kept. The constructor plans the
 * plain tries as queued closures, and `step` drains the queue within a time budget. Each time the
 * queue runs dry, `step` moves on: it prunes repeats and plans conditional tries, then plans one
 * combined pass, and finally `finish` builds the `TraitSpec` list. Every try restores the animal's
 * synched data, UUID or save before the next one runs. The shared fields (`noise`, `framing`,
 * `lastStored`, each trait's option list) carry findings from one stage to the next.
 */
package com.torlevik.zoosigns.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.logging.LogUtils;
import com.torlevik.zoosigns.Names;
import com.torlevik.zoosigns.SynchedData;
import com.torlevik.zoosigns.TraitRules;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1011;
import net.minecraft.class_1296;
import net.minecraft.class_1309;
import net.minecraft.class_1767;
import net.minecraft.class_2378;
import net.minecraft.class_2481;
import net.minecraft.class_2487;
import net.minecraft.class_2489;
import net.minecraft.class_2494;
import net.minecraft.class_2497;
import net.minecraft.class_2514;
import net.minecraft.class_2516;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3542;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7988;

/**
 * Finds which settings of an animal change how it looks. Every candidate value is applied, the
 * animal drawn, and the picture compared with those already seen; only values that change the
 * picture are kept.
 *
 * <p>The tries are queued once and worked through a little at a time by {@link #step}. After the
 * plain tries, conditions are tried (switches and other settings a look may depend on), and at
 * the end the findings are turned into {@link TraitSpec}s.
 */
final class TraitScanner {
    /** One picture, and what set it off. {@code value} is whole for a plain setting and one byte for a packed one. */
    static final class Option {
        /**
         * For a saved setting this holds the tag the animal wrote back after loading
         * (`lastStored`), not the tag that was written; for the UUID trait it holds the UUID
         * string.
         */
        final Object value;
        /**
         * Not final because `dropRepeats` and `close` null it after closing it. The copies
         * `finish` makes carry no picture at all, so comparisons skip options whose picture is
         * null.
         */
        class_1011 picture;

        /**
         * May be null when no texture could be read; `isNew` then falls back to comparing pictures
         * for this option.
         */
        final class_2960 texture;
        final Object variant;

        Option(Object value, class_1011 picture, class_2960 texture, Object variant) {
            this.value = value;
            this.picture = picture;
            this.texture = texture;
            this.variant = variant;
        }
    }

    /**
     * One thing to study. {@code lane} is -1 for a plain setting, otherwise which byte of a packed
     * number.
     */
    static final class Trait {
        final String label;
        /**
         * Null for saved settings and for the UUID trait, which are reached through `key` instead.
         */
        final class_2940<?> accessor;
        /**
         * The save tag name for a saved setting, `IDENTITY` for the UUID trait, and null for a
         * synched setting.
         */
        final String key;
        /**
         * The untouched starting value: the synched value, the original save tag, or the UUID
         * string. Packed bytes are cut from it with `originalPart`, and `compose` writes new bytes
         * into it.
         */
        final Object original;
        final int lane;
        /**
         * Set only on conditional copies: this setting is forced to `whenValue` before the value
         * under study is set, and restored afterwards.
         */
        final class_2940<?> when;
        final Object whenValue;
        /**
         * On a conditional copy, the real trait it studies; `finish` merges the copy's options
         * into it.
         */
        Trait target;
        /**
         * Several conditions held together, used only by the combined pass in `planComposite`.
         */
        Map<class_2940<?>, Object> also = Map.of();
        /**
         * The lane 0 trait of the same packed number, on lanes 1 to 3 only; lane 0 itself has no
         * parent.
         */
        Trait parent;
        Field field;
        /**
         * A size or amount setting. It is tried in its given order without its own value first, is
         * never given up after a run of misses, and becomes a range row instead of a list.
         */
        boolean slider;
        /**
         * Set once any try left the animal with a variant other than `originalVariant`; from then
         * on `isNew` tells this trait's looks apart by variant.
         */
        boolean drivesVariant;
        final List<Option> options = new ArrayList<>();
        /**
         * The condition chosen in `finish` under which a hidden trait showed its looks, passed on
         * to the spec through `requiring`.
         */
        class_2940<?> requires;
        Object requiresValue;
        /**
         * A packed colour setting tried against dye colours; its own value is later named after
         * the nearest dye.
         */
        boolean rgb;
        /**
         * The value list queued for the plain tries. The conditional passes reuse at most its
         * first `INT_TRIES` entries, and `planTwins` reads it to find values that showed nothing.
         */
        List<Object> tried = List.of();
        /**
         * A like-named partner setting that was held at the same value when this trait showed new
         * looks; the spec records it as `twinId`.
         */
        Trait twin;
        boolean twinPass;

        Trait(String label, class_2940<?> accessor, String key, Object original, int lane,
              class_2940<?> when, Object whenValue) {
            this.label = label;
            this.accessor = accessor;
            this.key = key;
            this.original = original;
            this.lane = lane;
            this.when = when;
            this.whenValue = whenValue;
        }

        Object originalPart() {
            // A packed lane reads its byte from the whole number. For example, an original of
            // 0x00030102 on lane 1 gives (0x30102 >> 8) & 0xFF = 1. Lanes are only made for
            // Integer values, so the cast holds.
            return lane < 0 ? original : (((Integer) original) >> (8 * lane)) & 0xFF;
        }

        /** Lane 0 has found so many looks that it likely covers the whole number. */
        boolean counts() {
            // Once this holds, lanes 1 to 3 of the same number skip all their tries, and lane 0
            // skips any value at or above `INT_TRIES`.
            return lane == 0 && options.size() >= 46;
        }
    }

    /**
     * Words marking a youth switch. Such switches are left out of the flipped flags, and `neutral`
     * turns them off.
     */
    private static final Set<String> YOUTH = Set.of("BABY", "CHILD");
    /**
     * Pose words, read only by `neutral`, which switches such toggles off before drawing.
     */
    private static final Set<String> POSE = Set.of("SIT", "SLEEP", "ANGRY", "ANGER", "ATTACK", "DANCE",
            "BEG", "SCARED", "PANIC", "SWIM", "DIVE", "FLY", "CLIMB", "EAT", "CHARGE", "SHOOT", "STAND",
            "OPEN", "DISPLAY");
    /** Names of the bytes of known packed settings. */
    private static final Map<String, String[]> PACKED_NAMES = Map.of(
            "Horse.DATA_ID_TYPE_VARIANT", new String[]{"Coat", "Markings", "Variant (3)", "Variant (4)"},
            "TropicalFish.DATA_ID_TYPE_VARIANT",
            new String[]{"Shape", "Pattern", "Body Colour", "Pattern Colour"});

    /**
     * The number of whole values tried for a plain number, and the most values of `tried` that a
     * conditional pass repeats.
     */
    private static final int INT_TRIES = 48;
    /**
     * The upper end of the values tried on lane 0 of a look number; `range(-1, 128)` yields 129
     * values.
     */
    private static final int LOOK_TRIES = 128;
    /**
     * The number of tries in a row without a new look after which numbers and UUIDs stop being
     * drawn.
     */
    private static final int DRY_RUN = 12;
    private static final int LOOK_DRY_RUN = 24;
    private static final int MAX_FLIPS = 8;
    private static final int MAX_NAMES = 256;
    /**
     * A count of tries shared by all the condition passes of `planConditions`. It is checked
     * before each condition is queued, so it can end slightly below zero.
     */
    private static final int CONDITION_BUDGET = 4000;
    /**
     * The most that one hidden candidate may spend on the found values of other settings.
     */
    private static final int HIDDEN_SHARE = 500;
    /**
     * How many found values of one setting are used as conditions; longer lists are cut with
     * `sample`.
     */
    private static final int MAX_CONDITIONS = 8;
    private static final int IDENTITY_UNDER = 48;

    /**
     * The key that marks the UUID trait, its conditional copies and its spec row.
     */
    static final String IDENTITY = "#uuid";
    private static final int UUID_TRIES = 48;

    private final class_1309 mob;
    private final class_2487 saved;
    /**
     * Maps a synched accessor id to its declaring field. It is built with the flag set to true,
     * unlike the map `plan` reads when choosing settings to try, and is used to name flags, twins
     * and pose switches.
     */
    private final Map<Integer, Field> every;

    /**
     * Tries waiting to run. `done` counts those that ran, whether they drew anything or not.
     */
    private final Deque<Runnable> work = new ArrayDeque<>();
    private final List<Trait> traits = new ArrayList<>();

    /**
     * Temporary traits made in phases 1 and 2. They never enter `traits`, and in `finish` their
     * options are merged into their `target`.
     */
    private final List<Trait> conditionals = new ArrayList<>();
    /**
     * Settings that may only show under a condition: look settings, switches, packed colours and
     * lane 0 of packed numbers.
     */
    private final List<Trait> candidates = new ArrayList<>();
    private Trait identity;
    private boolean blank;
    /**
     * Synched switches that may gate a look, at most `MAX_FLIPS` of them. Each is tried flipped
     * from its current value.
     */
    private final List<class_2945.class_2946<?>> flags = new ArrayList<>();

    /**
     * Current values of synched look and size settings; a saved setting holding the same value is
     * taken to mirror one of them and is not tried.
     */
    private final List<Object> synchedLooks = new ArrayList<>();
    /**
     * 0 while the plain tries run, 1 once the conditional tries are queued, 2 once the combined
     * pass is queued.
     */
    private int phase;
    /**
     * Stays null until `finish` runs, which is what `finished` reports.
     */
    private List<TraitSpec> result;
    /**
     * Progress counters: `total` grows as tries are queued, `done` as they run.
     */
    int done;
    int total;
    /**
     * How far the picture changes on its own, measured by drawing it a few times. Only clearly more
     * is called a change.
     */
    private int noise;
    /**
     * What the last saved probe read back from the animal, since it may store a value differently
     * from how it was written.
     */
    private class_2520 lastStored;
    /**
     * Taken from the first picture and used for every later render, so that all pictures share one
     * frame.
     */
    private LookProbe.Framing framing = LookProbe.Framing.NONE;
    /** The animal's variant before anything was tried, to know when a try actually changed it. */
    private Object originalVariant;

    /**
     * The result of one try, with the variant the animal showed while it was drawn.
     */
    private record Probe(class_1011 picture, class_2960 texture, Object variant) {
    }

    /**
     * Gives null for an animal that has no variant, and also when reading the variant throws.
     */
    private static Object variantOf(class_1309 mob) {
        if (mob instanceof class_7988<?> holder) {
            try {
                return holder.method_47827();
            } catch (RuntimeException odd) {
                return null;
            }
        }
        return null;
    }
    /**
     * The start time and the running timings that follow are only read for the summary log in
     * `finish`.
     */
    private final long started = System.nanoTime();
    private long renderNs;
    private long textureNs;
    private long compareNs;
    private long slowestNs;
    private String slowest = "";
    /**
     * Set once any synched amount is tried; after that, every amount tag in the save is skipped as
     * already covered.
     */
    private boolean synchedSize;

    /**
     * Planning happens right away, but nothing is drawn until `step` runs the queue.
     */
    TraitScanner(class_1309 mob, class_2487 saved) {
        this.saved = saved;
        this.mob = mob;
        every = TraitRules.accessorFields(mob.getClass(), true);
        plan();
    }

    boolean finished() {
        return result != null;
    }

    boolean blank() {
        return blank;
    }

    List<TraitSpec> result() {
        return result;
    }

    /** Carry on trying for up to this long. */
    void step(long nanos) {
        long end = System.nanoTime() + nanos;
        while (!work.isEmpty() && System.nanoTime() < end) {
            work.poll().run();
            done++;
        }
        if (!work.isEmpty() || result != null) {
            return;
        }
        // Repeats are dropped before the conditions are planned, which then read the options and
        // `tried` lists left by the plain tries. When no condition gets queued, the code falls
        // through to the combined pass and, if that is empty too, to `finish`.
        if (phase == 0) {
            phase = 1;
            dropRepeats();
            planConditions();
            if (!work.isEmpty()) {
                return;
            }
        }
        if (phase == 1) {
            phase = 2;
            planComposite();
            if (!work.isEmpty()) {
                return;
            }
        }
        finish();
    }
    /**
     * Only the settings in `own` are tried, while flags may come from any field in `every`.
     */
    private void plan() {
        Map<Integer, Field> own = TraitRules.accessorFields(mob.getClass(), false);
        // The animal is made neutral before its variant is recorded and before anything is drawn,
        // so that every picture starts from the same state.
        neutral();
        originalVariant = variantOf(mob);

        // The first queued try frames the animal and measures noise. One reference picture is
        // compared with three more, and the largest difference becomes `noise`; a noise of 4, for
        // example, puts the change bar at max(8, 12) = 12.
        work.add(() -> {
            class_1011 firstPicture = LookProbe.render(mob);
            if (firstPicture != null) {
                blank = LookProbe.empty(firstPicture);
                framing = LookProbe.Framing.of(firstPicture);
                firstPicture.close();
            }
            int worst = 0;
            class_1011 before = LookProbe.render(mob, framing);
            for (int pass = 0; pass < 3 && before != null; pass++) {
                class_1011 after = LookProbe.render(mob, framing);
                if (after == null) {
                    break;
                }
                worst = Math.max(worst, LookProbe.difference(before, after));
                after.close();
            }
            if (before != null) {
                before.close();
            }
            noise = worst;
        });
        // This try is added by hand, since it does not pass through `queueInto`, which counts the
        // rest.
        total++;

        for (class_2945.class_2946<?> item : SynchedData.items(mob.method_5841())) {
            Field everyField = every.get(item.method_12797().method_12713());
            // Switches declared on the base entity classes are not used as flags.
            boolean baseFlag = everyField != null
                    && everyField.getDeclaringClass().getName().startsWith("net.minecraft.")
                    && (Names.simple(everyField.getDeclaringClass()).equals("Entity")
                    || Names.simple(everyField.getDeclaringClass()).equals("LivingEntity"));
            // A flag is collected whether or not its own setting is tried below, until `MAX_FLIPS`
            // are held.
            if (item.method_12794() instanceof Boolean && everyField != null && !baseFlag && flags.size() < MAX_FLIPS) {
                List<String> w = TraitRules.words(TraitRules.fieldName(everyField));
                if (!TraitRules.has(w, YOUTH) && !TraitRules.has(w, TraitRules.HARD_STATE)
                        && !TraitRules.has(w, TraitRules.GARMENT)) {
                    flags.add(item);
                }
            }

            // Only fields found in `own` are studied as settings themselves.
            Field field = own.get(item.method_12797().method_12713());
            if (field == null) {
                continue;
            }
            String fieldName = TraitRules.fieldName(field);
            if (!TraitRules.editableName(fieldName)) {
                continue;
            }
            boolean look = TraitRules.has(TraitRules.words(fieldName), TraitRules.LOOK);
            boolean amount = TraitRules.has(TraitRules.words(fieldName), TraitRules.AMOUNT);
            Object current = item.method_12794();

            // An amount setting becomes a slider. Whole numbers are tried as 1, 0, 2 … 47, and a
            // float as itself, its half and its double. Its current value also joins
            // `synchedLooks`, so that the save does not repeat it.
            if (amount && (current instanceof Integer || current instanceof Float)) {
                synchedLooks.add(current);
                synchedSize = true;
                Trait trait = new Trait(label(fieldName), item.method_12797(), null, current, -1, null, null);
                trait.field = field;
                trait.slider = true;
                queue(trait, current instanceof Integer ? range(0, INT_TRIES) : floats((Float) current),
                        DRY_RUN);
                continue;
            }
            // A colour number outside -1..255 is taken to be packed RGB and tried against every
            // dye colour. The dry run matches the list length, so a run of misses does not cut the
            // list short.
            if (current instanceof Integer code && (code > 255 || code < -1)
                    && TraitRules.has(TraitRules.words(fieldName), Set.of("COLOR", "COLOUR", "TINT", "HUE"))) {
                Trait trait = new Trait(label(fieldName), item.method_12797(), null, current, -1, null, null);
                trait.field = field;
                trait.rgb = true;
                synchedLooks.add(current);
                List<Object> colours = new ArrayList<>();
                for (class_1767 dye : class_1767.values()) {
                    colours.add(dye.method_7790());
                }
                candidates.add(trait);
                queue(trait, colours, colours.size());
                continue;
            }

            // Settings with fewer than two values to try (such as an unknown type) are skipped.
            List<Object> values = values(current, field);
            if (values.size() < 2) {
                continue;
            }
            if (look) {
                synchedLooks.add(current);
            }
            // A look number is split into byte lanes, each studied as its own trait.
            if (look && current instanceof Integer whole) {
                String base = label(fieldName);
                // Known names when there are some; a number using more than its lowest byte is
                // treated as four packed bytes.
                String[] names = PACKED_NAMES.get(Names.simple(field.getDeclaringClass()) + "." + fieldName);
                // With no known names, a number that fits in its lowest byte gets one lane, and
                // any other number gets four. For example, 7 gives one lane, while 0x0102 or any
                // negative number gives four.
                int lanes = names == null && (whole & ~0xFF) == 0 ? 1 : 4;
                Trait first = null;
                for (int lane = 0; lane < lanes; lane++) {
                    // Lane 0 tries 1, 0, 2 … 127 and -1; the other lanes try 1, 0, 2 … 15.
                    List<Object> parts = lane == 0 ? range(-1, LOOK_TRIES) : range(0, 16);
                    String name = names != null ? names[lane]
                            : lane == 0 ? base : base + " (" + (lane + 1) + ")";
                    Trait trait = new Trait(name, item.method_12797(), null, whole, lane, null, null);
                    trait.field = field;
                    // Lane 0 is given a null parent, since `first` is only set after this line.
                    trait.parent = first;
                    if (lane == 0) {
                        first = trait;
                        candidates.add(trait);
                    }
                    queue(trait, parts, lane == 0 ? LOOK_DRY_RUN : DRY_RUN);
                }
                continue;
            }
            Trait trait = new Trait(label(fieldName), item.method_12797(), null, current, -1, null, null);
            trait.field = field;
            // Looks and toggles may only show under a condition, so they are tried again under conditions later.
            if (look || current instanceof Boolean) {
                candidates.add(trait);
            }
            queue(trait, values, DRY_RUN);
        }

        // The saved tags are planned after the synched loop because they rely on `synchedLooks`
        // and `synchedSize`, which that loop fills.
        planSaved();

        // Whatever the animal derives from its UUID, tried with a fixed set of random UUIDs.
        Trait identity = new Trait(class_2561.method_43471("screen.zoosigns.trait_editor.individual").getString(),
                null, IDENTITY, mob.method_5667().toString(), -1, null, null);
        this.identity = identity;
        List<Object> uuids = new ArrayList<>();
        // The generator is seeded from the animal's own UUID, so a given animal is always tried
        // with the same 48 UUIDs; `queue` puts its real UUID first.
        Random random = new Random(mob.method_5667().getMostSignificantBits());
        for (int i = 0; i < UUID_TRIES; i++) {
            uuids.add(new UUID(random.nextLong(), random.nextLong()).toString());
        }
        queue(identity, uuids, UUID_TRIES);
    }

    /** The number and name tags in the animal's save that may change its look. */
    private void planSaved() {
        // With no save, only synched settings and the UUID are studied.
        if (saved == null) {
            return;
        }
        for (String key : saved.method_10541()) {
            if (!TraitRules.editableKey(key)) {
                continue;
            }
            class_2520 tag = saved.method_10580(key);
            boolean amount = TraitRules.has(TraitRules.words(key), TraitRules.AMOUNT);
            // Amount tags of float, double or int type become sliders.
            if (amount && (tag instanceof class_2494 || tag instanceof class_2489 || tag instanceof class_2497)) {
                // Already covered by a synched size setting.
                if (synchedSize || mirrorsSynched(tag)) {
                    continue;
                }
                Trait trait = new Trait(label(key), null, key, tag, -1, null, null);
                trait.slider = true;
                List<Object> values = new ArrayList<>();
                // Int amounts are tried as 0 … 47. Float and double amounts take the tag's value,
                // its half and its double, and are written back as a tag of the same type.
                if (tag instanceof class_2497) {
                    for (int i = 0; i < INT_TRIES; i++) {
                        values.add(class_2497.method_23247(i));
                    }
                } else {
                    for (Object v : floats(((class_2514) tag).method_10700())) {
                        values.add(tag instanceof class_2494 ? class_2494.method_23244((Float) v)
                                : class_2489.method_23241((Float) v));
                    }
                }
                queue(trait, values, DRY_RUN);
            } else if ((tag instanceof class_2497 || tag instanceof class_2516
                    || tag instanceof class_2481 || tag instanceof class_2519)
                    // A saved copy of a synched look is left alone.
                    && !mirrorsSynched(tag)) {
                // A tag with fewer than two possible values is not studied.
                List<Object> values = savedValues(tag);
                if (values.size() < 2) {
                    continue;
                }
                queue(new Trait(label(key), null, key, tag, -1, null, null), values, DRY_RUN);
            }
        }
    }

    /** Whether a saved tag only holds a value the synched data or the animal's variant already shows. */
    private boolean mirrorsSynched(class_2520 tag) {
        // A string tag is compared without its namespace: "ns:tabby" becomes "tabby", and text
        // with no colon is kept whole, since indexOf gives -1. The comparison ignores case.
        if (tag instanceof class_2519 s && originalVariant != null) {
            // The animal's own variant, by every name it might carry.
            String text = s.method_10714();
            text = text.substring(text.indexOf(':') + 1);
            Object v = originalVariant;
            List<String> names = new ArrayList<>();
            if (v instanceof class_3542 r) {
                names.add(r.method_15434());
            }
            if (v instanceof Enum<?> e) {
                names.add(e.name());
            }
            if (v instanceof class_6880<?> h) {
                h.method_40230().ifPresent(k -> names.add(k.method_29177().method_12832()));
            }
            names.add(String.valueOf(v));
            for (String name : names) {
                if (name != null && name.equalsIgnoreCase(text)) {
                    return true;
                }
            }
        }
        // A number tag mirrors a synched value equal to it as a double: an int tag of 3 matches a
        // synched Integer 3. A string tag matches a string value, or a holder whose full key id it
        // spells.
        for (Object value : synchedLooks) {
            if (tag instanceof class_2514 n && value instanceof Number v && n.method_10697() == v.doubleValue()) {
                return true;
            }
            if (tag instanceof class_2519 named) {
                String text = named.method_10714();
                if (text.equals(value)) {
                    return true;
                }
                if (value instanceof class_6880<?> h
                        && h.method_40230().map(k -> k.method_29177().toString().equals(text)).orElse(false)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Plans tries of the candidates under flipped switches and under found values of other
     * settings, within a shared budget.
     */
    private void planConditions() {
        // The budget sits in a one-element array so that the helpers can spend it.
        int[] budget = {CONDITION_BUDGET};

        // Conditioners are plain synched settings that showed at least two looks: not sliders, not
        // saved tags, not conditional copies, and lane -1 or 0.
        List<Trait> conditioners = new ArrayList<>();
        for (Trait t : traits) {
            if (t.key == null && !t.slider && t.when == null && t.options.size() >= 2 && t.lane <= 0) {
                conditioners.add(t);
            }
        }
        // First pass: each hidden candidate (fewer than two looks) is tried with each flag
        // flipped. Each flipped flag costs up to `INT_TRIES` values. A flag is not used as a
        // condition on itself.
        for (Trait u : candidates) {
            if (u.options.size() >= 2) {
                continue;
            }
            // Flipped switches first.
            for (class_2945.class_2946<?> flag : flags) {
                if (flag.method_12797() == u.accessor || budget[0] <= 0) {
                    continue;
                }
                Trait temp = new Trait(u.label, u.accessor, null, u.original, u.lane,
                        flag.method_12797(), !(Boolean) flag.method_12794());
                temp.target = u;
                // At most the first `INT_TRIES` values are repeated; subList gives a view, not a
                // copy.
                List<Object> values = u.tried.size() > INT_TRIES ? u.tried.subList(0, INT_TRIES) : u.tried;
                budget[0] -= values.size();
                conditionals.add(temp);
                queueInto(temp, values, DRY_RUN);
            }
        }
        // Second pass: each hidden candidate may spend at most `HIDDEN_SHARE` on the found values
        // of other settings, and only what it used is taken from the budget. For example, with
        // 3700 left, a share of 500 and a use of 480, 3220 remain for the next one.
        for (Trait u : candidates) {
            if (u.options.size() >= 2) {
                continue;
            }
            int[] share = {Math.min(budget[0], HIDDEN_SHARE)};
            int before = share[0];
            conditionsFor(u, conditioners, share);
            budget[0] -= before - share[0];
        }
        // Twin tries are not charged to the budget.
        planTwins();
        if (identity != null && identity.options.size() < 2) {
            identityConditions(conditioners, budget);
        }
        // Candidates that did show something are also tried under the other settings.
        for (Trait u : candidates) {
            if (u.options.size() >= 2) {
                conditionsFor(u, conditioners, budget);
            }
        }
    }

    /**
     * Tries the values a setting never showed with a like-named partner set to the same value, as
     * with paired genes.
     */
    private void planTwins() {
        // For each revealed synched trait `a`, a partner `b` must hold a value of the same class
        // and share a field word. Unless that word is a gene word, the partner must also still be
        // hidden.
        for (Trait a : candidates) {
            if (a.lane > 0 || a.accessor == null || a.options.size() < 2) {
                continue;
            }
            for (Trait b : candidates) {
                if (b == a || b.lane > 0 || b.accessor == null || a.original == null || b.original == null
                        || a.original.getClass() != b.original.getClass()) {
                    continue;
                }
                List<String> shared = sharedName(a, b);
                if (shared.isEmpty()) {
                    continue;
                }
                boolean genes = shared.contains("GENE") || shared.contains("GENES")
                        || shared.contains("ALLELE");
                if (!genes && b.options.size() >= 2) {
                    continue;
                }
                // Unseen values are those in `a.tried` that `a` kept no option for. Between 1 and
                // 32 of them are tried, each one with `b` set to the same value.
                List<Object> unseen = new ArrayList<>();
                for (Object v : a.tried) {
                    if (a.options.stream().noneMatch(o -> Objects.equals(o.value, v))) {
                        unseen.add(v);
                    }
                }
                if (unseen.isEmpty() || unseen.size() > 32) {
                    continue;
                }
                for (Object v : unseen) {
                    Trait temp = new Trait(a.label, a.accessor, null, a.original, a.lane,
                            b.accessor, compose(b, b.original, v));
                    temp.target = a;
                    temp.twin = b;
                    temp.twinPass = true;
                    conditionals.add(temp);
                    // One value per copy, so each pair of values is its own conditional. Because
                    // `twinPass` is set, `isNew` also compares these tries against `a`'s own
                    // options.
                    queueInto(temp, List.of(v), 1);
                }
            }
        }
    }

    /** The words two accessors' field names share, besides generic ones. */
    private List<String> sharedName(Trait a, Trait b) {
        // Without fields for both accessors there is nothing to compare, and no pair is formed.
        Field fa = every.get(a.accessor.method_12713());
        Field fb = every.get(b.accessor.method_12713());
        if (fa == null || fb == null) {
            return List.of();
        }
        List<String> wa = new ArrayList<>(TraitRules.words(TraitRules.fieldName(fa)));
        wa.retainAll(TraitRules.words(TraitRules.fieldName(fb)));
        // Shared words may still hold duplicates when a name repeats a word; only emptiness and
        // the gene words are checked.
        wa.removeAll(List.of("DATA", "ID", "TAG", "ENTITY", "FLAGS", "FLAG"));
        return wa;
    }

    /** Tries the UUIDs under each flipped switch and under found values of other settings. */
    private void identityConditions(List<Trait> conditioners, int[] budget) {
        Trait u = identity;
        // The same UUIDs are tried under each condition.
        List<Object> uuids = u.tried.size() > UUID_TRIES ? u.tried.subList(0, UUID_TRIES) : u.tried;
        for (class_2945.class_2946<?> flag : flags) {
            if (budget[0] <= 0) {
                return;
            }
            Trait temp = new Trait(u.label, null, IDENTITY, u.original, -1,
                    flag.method_12797(), !(Boolean) flag.method_12794());
            temp.target = u;
            // Each condition costs a flat 10 from the budget, however many UUIDs it queues.
            budget[0] -= 10;
            conditionals.add(temp);
            queueInto(temp, uuids, UUID_TRIES);
        }
        for (Trait t : conditioners) {
            List<Option> picks = new ArrayList<>(t.options);
            // A conditioner's own value is not a condition. For lane 0 the options hold single
            // bytes, which `compose` puts back into the whole number.
            picks.removeIf(o -> Objects.equals(o.value, t.originalPart()));
            if (picks.size() > MAX_CONDITIONS) {
                picks = sample(picks, MAX_CONDITIONS);
            }
            for (Option pick : picks) {
                if (budget[0] <= 0) {
                    return;
                }
                Trait temp = new Trait(u.label, null, IDENTITY, u.original, -1,
                        t.accessor, compose(t, t.original, pick.value));
                temp.target = u;
                budget[0] -= 10;
                conditionals.add(temp);
                queueInto(temp, uuids, UUID_TRIES);
            }
        }
    }

    /** Tries a candidate's values under sampled found values of each other setting. */
    private void conditionsFor(Trait u, List<Trait> conditioners, int[] budget) {
        for (Trait t : conditioners) {
            // A setting is never its own condition. This also keeps one lane from conditioning
            // another lane of the same number.
            if (t.accessor == u.accessor) {
                continue;
            }
            List<Option> picks = new ArrayList<>(t.options);
            picks.removeIf(o -> Objects.equals(o.value, t.originalPart()));
            if (picks.size() > MAX_CONDITIONS) {
                picks = sample(picks, MAX_CONDITIONS);
            }
            for (Option pick : picks) {
                if (budget[0] <= 0) {
                    return;
                }
                Trait temp = new Trait(u.label, u.accessor, null, u.original, u.lane,
                        t.accessor, compose(t, t.original, pick.value));
                temp.target = u;
                List<Object> values = u.tried.size() > INT_TRIES ? u.tried.subList(0, INT_TRIES) : u.tried;
                budget[0] -= values.size();
                conditionals.add(temp);
                // The dry run of 24 for lane 0 lets a look number run longer without a find before
                // it is given up.
                queueInto(temp, values, u.lane == 0 ? LOOK_DRY_RUN : DRY_RUN);
            }
        }
    }

    /**
     * Holds all found conditions on together and tries again what is still hidden, for looks that
     * sit behind more than one gate.
     */
    private void planComposite() {
        // The combined conditions are built from each conditional (not twin) that revealed
        // something: its own condition, plus the first non-own value its target showed, if that
        // target is a synched plain or lane 0 setting. `putIfAbsent` keeps the first value met for
        // each setting, so flag passes, which were queued first, win over later ones.
        Map<class_2940<?>, Object> rich = new LinkedHashMap<>();
        for (Trait temp : conditionals) {
            if (temp.options.size() < 2 || temp.when == null || temp.twinPass) {
                continue;
            }
            rich.putIfAbsent(temp.when, temp.whenValue);
            Trait v = temp.target;
            for (Option o : temp.options) {
                if (!Objects.equals(o.value, v.originalPart()) && v.lane <= 0 && v.accessor != null) {
                    rich.putIfAbsent(v.accessor, compose(v, v.original, o.value));
                    break;
                }
            }
        }
        // When no conditional revealed anything, phase 2 queues nothing and `step` goes straight
        // to `finish`.
        if (rich.isEmpty()) {
            return;
        }
        for (Trait u : candidates) {
            if (revealed(u)) {
                continue;
            }
            Map<class_2940<?>, Object> also = new LinkedHashMap<>(rich);
            // The candidate's own setting is taken out of the map, so the value under study is not
            // forced.
            also.remove(u.accessor);
            if (also.isEmpty()) {
                continue;
            }
            // The combined copy has no single `when`, so `finish` considers it only when no single
            // condition revealed the trait.
            Trait temp = new Trait(u.label, u.accessor, null, u.original, u.lane, null, null);
            temp.target = u;
            temp.also = also;
            List<Object> values = u.tried.size() > INT_TRIES ? u.tried.subList(0, INT_TRIES) : u.tried;
            conditionals.add(temp);
            queueInto(temp, values, DRY_RUN);
        }
    }

    /** Whether this candidate found at least two looks, by itself or under any of its conditions. */
    private boolean revealed(Trait u) {
        if (u.options.size() >= 2) {
            return true;
        }
        for (Trait temp : conditionals) {
            if (temp.target == u && temp.options.size() >= 2) {
                return true;
            }
        }
        return false;
    }

    /** An even spread across the list, starting at its first element. */
    private static <T> List<T> sample(List<T> all, int n) {
        List<T> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            out.add(all.get(i * all.size() / n));
        }
        return out;
    }

    /** Records a trait and queues its values, its own value first unless it is a slider. */
    private void queue(Trait trait, List<Object> values, int dryRun) {
        // Only traits planned here enter `traits`; conditional copies go straight to `queueInto`.
        traits.add(trait);
        if (!trait.slider) {
            Object own = trait.originalPart();
            List<Object> ordered = new ArrayList<>();
            ordered.add(own);
            // Duplicates of the own value are dropped. For example, own 2 and values 1, 0, 2, 3
            // give 2, 1, 0, 3. Since the first try is the own value, and nothing is kept yet to
            // compare it with, the own look usually becomes the first option.
            for (Object v : values) {
                if (!Objects.equals(v, own)) {
                    ordered.add(v);
                }
            }
            values = ordered;
        }
        trait.tried = values;
        queueInto(trait, values, dryRun);
    }

    /** Queues one try per value. */
    private void queueInto(Trait trait, List<Object> values, int dryRun) {
        // The miss counter sits in an array so that all this call's closures share it. Each
        // `queueInto` call starts its own count at zero.
        int[] dry = {0};
        for (Object value : values) {
            total++;
            work.add(() -> {
                // Numbers and UUIDs are given up after a run of tries that showed nothing new.
                if (dry[0] >= dryRun && !trait.slider
                        && (value instanceof Integer || value instanceof class_2514 || IDENTITY.equals(trait.key))) {
                    return;
                }
                // Once lane 0 has found nearly every value, the other lanes are not tried.
                if (trait.parent != null && trait.parent.counts()) {
                    return;
                }
                // With lane 0 nearly covered, values from 48 upward are skipped.
                if (value instanceof Integer i && (i >= INT_TRIES && trait.counts())) {
                    return;
                }
                Probe probe = picture(trait, value);
                // A failed or skipped draw counts as a miss.
                if (probe == null) {
                    dry[0]++;
                    return;
                }
                // A saved setting is judged by what the animal read back, so two writes that it
                // stores as the same tag count as one value.
                Object stored = trait.key != null && !IDENTITY.equals(trait.key) && lastStored != null
                        ? lastStored : value;
                boolean own = Objects.equals(stored, trait.originalPart());
                // Broken or empty pictures are only kept for the animal's own value.
                if (!own && (LookProbe.broken(probe.picture()) || LookProbe.empty(probe.picture()))) {
                    probe.picture().close();
                    dry[0]++;
                    return;
                }
                // The variant flag is set before `isNew`, so this very probe is already told apart
                // by variant.
                if (probe.variant() != null && !Objects.equals(probe.variant(), originalVariant)) {
                    trait.drivesVariant = true;
                }
                long c0 = System.nanoTime();
                boolean fresh = isNew(trait, probe);
                compareNs += System.nanoTime() - c0;
                if (fresh) {
                    // A kept option owns its picture; a picture that is not kept is closed here.
                    trait.options.add(new Option(stored, probe.picture(), probe.texture(), probe.variant()));
                    dry[0] = 0;
                } else {
                    probe.picture().close();
                    dry[0]++;
                }
            });
        }
    }

    /** Sets one value (with any conditions) on the animal, draws it, and puts everything back. */
    private Probe picture(Trait trait, Object value) {
        if (IDENTITY.equals(trait.key)) {
            // The UUID and save tries take their own paths, restoring things in their own way.
            return identityPicture(trait, (String) value);
        }
        if (trait.key != null) {
            return savedPicture(trait, (class_2520) value);
        }
        class_2945 data = mob.method_5841();
        // The originals are read before anything is written, so the `finally` block can put them
        // back.
        Object original = data.method_12789(trait.accessor);
        Object conditionOriginal = trait.when == null ? null : data.method_12789(trait.when);
        Map<class_2940<?>, Object> alsoOriginal = new HashMap<>();
        for (class_2940<?> a : trait.also.keySet()) {
            alsoOriginal.put(a, data.method_12789(a));
        }
        try {
            // The conditions are set before the value itself.
            for (Map.Entry<class_2940<?>, Object> e : trait.also.entrySet()) {
                data.method_12778(e.getKey(), e.getValue());
            }
            if (trait.when != null) {
                data.method_12778(trait.when, trait.whenValue);
            }
            // The value is composed on top of the value read just now, so a packed lane changes
            // only its own byte.
            data.method_12778(trait.accessor, compose(trait, original, value));
            return timed(trait, value);
        } catch (RuntimeException rejected) {
            return null;
        } finally {
            try {
                // The restore runs in reverse order to the writes: the value first, then `when`,
                // then the `also` conditions.
                data.method_12778(trait.accessor, original);
                if (trait.when != null) {
                    data.method_12778(trait.when, conditionOriginal);
                }
                for (Map.Entry<class_2940<?>, Object> e : alsoOriginal.entrySet()) {
                    data.method_12778(e.getKey(), e.getValue());
                }
            } catch (RuntimeException refused) {
                // Turning back is all that is left.
            }
        }
    }

    private Probe timed(Trait trait, Object value) {
        long t0 = System.nanoTime();
        // Only successful renders are timed; a failed render returns before the totals are
        // updated.
        class_1011 picture = LookProbe.render(mob, framing);
        long t1 = System.nanoTime();
        if (picture == null) {
            return null;
        }
        class_2960 texture = LookProbe.texture(mob);
        long t2 = System.nanoTime();
        renderNs += t1 - t0;
        textureNs += t2 - t1;
        if (t2 - t0 > slowestNs) {
            slowestNs = t2 - t0;
            slowest = trait.label + "=" + value;
        }
        return new Probe(picture, texture, variantOf(mob));
    }

    /** Draws the animal under another UUID; a texture already met costs no render. */
    private Probe identityPicture(Trait trait, String uuid) {
        // The real UUID is read first and set back in `finally`, even when the draw throws.
        UUID before = mob.method_5667();
        class_2945 data = mob.method_5841();
        Object conditionOriginal = trait.when == null ? null : data.method_12789(trait.when);
        try {
            if (trait.when != null) {
                data.method_12778(trait.when, trait.whenValue);
            }
            mob.method_5826(UUID.fromString(uuid));
            // The texture is read before drawing, so a UUID whose texture an option already has
            // returns null without a render, and this counts as a miss in `queueInto`.
            class_2960 texture = LookProbe.texture(mob);
            if (texture != null) {
                for (Option option : trait.options) {
                    if (texture.equals(option.texture)) {
                        return null;
                    }
                }
            }
            class_1011 picture = LookProbe.render(mob, framing);
            // The texture is read again after the render, in case drawing changed it.
            return picture == null ? null : new Probe(picture, LookProbe.texture(mob), variantOf(mob));
        } catch (RuntimeException rejected) {
            return null;
        } finally {
            mob.method_5826(before);
            try {
                if (trait.when != null) {
                    data.method_12778(trait.when, conditionOriginal);
                }
            } catch (RuntimeException refused) {
                // Turning back is all that is left.
            }
        }
    }
    /**
     * Totals for the summary log, covering every save probe including the skipped ones.
     */
    private long savedNs;
    private int savedCount;

    /** Loads the save with one value changed, draws the animal, and loads the original save again. */
    private Probe savedPicture(Trait trait, class_2520 value) {
        long t0 = System.nanoTime();
        savedCount++;
        try {
            return savedPictureInner(trait, value);
        } finally {
            savedNs += System.nanoTime() - t0;
        }
    }

    private Probe savedPictureInner(Trait trait, class_2520 value) {
        // A copy of the save with one tag replaced is loaded, leaving the original save untouched
        // for the restore.
        class_2487 changed = saved.method_10553();
        changed.method_10566(trait.key, value);
        try {
            reload(changed);

            class_2520 stored = null;
            try {
                // The animal's data is written into a fresh compound, and the tag is read back
                // from there to see how it was actually kept.
                stored = mob.method_5647(new class_2487()).method_10580(trait.key);
            } catch (RuntimeException ignored) {
                // fall back to the value as written
            }
            // This is set even when the try returns early; `queueInto` only reads it after a probe
            // that is not null.
            lastStored = stored != null ? stored : value;

            // A value whose read-back form is already an option is not drawn again.
            for (Option option : trait.options) {
                if (option.value.equals(lastStored)) {
                    return null;
                }
            }

            class_1011 picture = LookProbe.render(mob, framing);
            return picture == null ? null : new Probe(picture, LookProbe.texture(mob), variantOf(mob));
        } catch (RuntimeException rejected) {
            return null;
        } finally {
            // The original save is always loaded again, even after an error.
            reload(saved);
        }
    }

    private void reload(class_2487 save) {
        try {
            // A load error is swallowed. The animal is still settled and made neutral so the next
            // try starts alike.
            mob.method_5651(save);
        } catch (RuntimeException refused) {
            // Carry on with whatever was loaded.
        }
        TraitEditorClient.settle(mob);
        neutral();
    }

    /**
     * Puts the animal in a neutral state for drawing: grown up, its tick count reset, and youth and
     * pose switches turned off unless they name a look.
     */
    private void neutral() {
        // A baby is made grown up by setting its age to 0.
        if (mob instanceof class_1296 ageable && ageable.method_6109()) {
            ageable.method_5614(0);
        }
        mob.field_6012 = 0;
        for (class_2945.class_2946<?> item : SynchedData.items(mob.method_5841())) {
            Field f = every.get(item.method_12797().method_12713());
            // Only switches that are on, and that have a known field, are considered.
            if (f == null || !(item.method_12794() instanceof Boolean on) || !on) {
                continue;
            }
            List<String> w = TraitRules.words(TraitRules.fieldName(f));
            // A youth or pose switch is turned off unless its name also names a look; in that case
            // it stays as it is, since it may be a trait.
            if ((TraitRules.has(w, YOUTH) || TraitRules.has(w, POSE)) && !TraitRules.has(w, TraitRules.LOOK)) {
                try {
                    mob.method_5841().method_12778(item.method_12797(), false);
                } catch (RuntimeException refused) {
                    // A toggle that could not be turned off is one to live with.
                }
            }
        }
    }

    /**
     * Whether the probe shows something not yet among the trait's options (for a twin pass, also
     * its target's). UUIDs are told apart by texture, variant-driving settings by variant, the rest
     * by picture.
     */
    private boolean isNew(Trait trait, Probe probe) {
        // For a twin try the target's options count too, so a twin only adds looks the target
        // lacks.
        List<Option> against = trait.options;
        if (trait.twinPass) {
            against = new ArrayList<>(trait.target.options);
            against.addAll(trait.options);
        }
        // UUID probes are told apart by texture alone when one was read; probes without a texture
        // fall through to the later tests.
        if (IDENTITY.equals(trait.key) && probe.texture() != null) {
            for (Option option : against) {
                if (probe.texture().equals(option.texture)) {
                    return false;
                }
            }
            return true;
        }
        // For variant-driven traits, a probe with a variant is new exactly when no option has the
        // same variant.
        if ((trait.drivesVariant || (trait.twinPass && trait.target.drivesVariant))
                && probe.variant() != null) {
            for (Option option : against) {
                if (Objects.equals(option.variant, probe.variant())) {
                    return false;
                }
            }
            return true;
        }
        // Differences within the measured noise are not changes.
        int bar = Math.max(8, noise * 3);
        for (Option option : against) {
            if (option.picture == null) {
                continue;
            }
            int d = LookProbe.difference(option.picture, probe.picture());
            if (d <= 2) {
                return false;
            }
            if (d > bar) {
                continue;
            }
            // A close picture still counts when it uses another texture file.
            boolean otherTexture = probe.texture() != null && option.texture != null
                    && !probe.texture().equals(option.texture);
            if (!otherTexture) {
                return false;
            }
        }
        return true;
    }

    /**
     * The order puts 1 and 0 first and -1 last. range(0, 48) gives 1, 0, 2 … 47, and range(-1,
     * 128) gives 1, 0, 2 … 127, -1.
     */
    private static List<Object> range(int from, int to) {
        List<Object> out = new ArrayList<>();
        if (to > 1) {
            out.add(1);
        }
        if (from <= 0) {
            out.add(0);
        }
        for (int i = Math.max(2, from); i < to; i++) {
            out.add(i);
        }
        if (from < 0) {
            out.add(-1);
        }
        return out;
    }

    /** The current value with its half and double, or a few fixed sizes when it is not positive. */
    private static List<Object> floats(float current) {
        List<Object> out = new ArrayList<>();
        out.add(current);
        if (current > 0) {
            out.add(current * 0.5F);
            out.add(current * 2.0F);
        } else {
            out.add(0.5F);
            out.add(1.0F);
            out.add(2.0F);
        }
        return out;
    }

    /**
     * Gives the values to try for a synched setting, or an empty list for a type it does not know,
     * which `plan` then skips.
     */
    private List<Object> values(Object current, Field field) {
        List<Object> out = new ArrayList<>();
        if (current instanceof Boolean) {
            out.add(false);
            out.add(true);
        } else if (current instanceof Byte) {
            for (int i = 0; i < 16; i++) {
                out.add((byte) i);
            }
        } else if (current instanceof Integer) {
            // Whole numbers are tried as 1, 0, 2 … 47 and -1.
            out.addAll(range(-1, INT_TRIES));
        } else if (current instanceof class_6880<?> holder) {
            class_5321<?> key = holder.method_40230().orElse(null);
            // Registry holders are only listed while the client has a level loaded.
            if (key != null && class_310.method_1551().field_1687 != null) {
                registryHolders(key.method_41185(), holder, out);
            }
        } else if (current instanceof String text) {
            out.addAll(nameCandidates(text, field));
        } else {
            // Values from a built-in registry, the current one first.
            class_2378<Object> builtin = TraitRules.builtinRegistryOf(current);
            if (builtin != null) {
                out.add(current);
                for (Object entry : builtin) {
                    // Entries are compared by identity, so the current one appears only once, at
                    // the front.
                    if (entry != current) {
                        out.add(entry);
                    }
                }
            }
        }
        return out;
    }

    /** The values a saved setting could be changed to. */
    private List<Object> savedValues(class_2520 tag) {
        // Short and int tags are tried as 0 … 47 and then -1, byte tags as 0 … 15, and string tags
        // as the name candidates.
        List<Object> out = new ArrayList<>();
        if (tag instanceof class_2481) {
            for (int i = 0; i < 16; i++) {
                out.add(class_2481.method_23233((byte) i));
            }
        } else if (tag instanceof class_2516) {
            for (int i = 0; i < INT_TRIES; i++) {
                out.add(class_2516.method_23254((short) i));
            }
            out.add(class_2516.method_23254((short) -1));
        } else if (tag instanceof class_2497) {
            for (int i = 0; i < INT_TRIES; i++) {
                out.add(class_2497.method_23247(i));
            }
            out.add(class_2497.method_23247(-1));
        } else if (tag instanceof class_2519 s) {
            for (String name : nameCandidates(s.method_10714(), null)) {
                out.add(class_2519.method_23256(name));
            }
        }
        return out;
    }

    /**
     * Names a string setting could take: its current value, look enums in the animal's classes, and
     * names made from the animal's texture files.
     */
    private List<String> nameCandidates(String current, Field field) {
        // An ordered set keeps the current value first and drops repeats, and the list returned is
        // cut at `MAX_NAMES`.
        Set<String> names = new LinkedHashSet<>();
        names.add(current);

        for (Class<?> c = mob.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            enumNames(c, names);
        }
        if (field != null) {
            enumNames(field.getDeclaringClass(), names);
        }

        // Written with a namespace when the current one has one, else bare.
        int colon = current.indexOf(':');
        String namespace = colon > 0 ? current.substring(0, colon) : null;
        String mobName = class_7923.field_41177.method_10221(mob.method_5864()).method_12832();
        for (class_2960 texture : textures()) {
            String path = texture.method_12832();
            // The last path part without ".png"; `textures` keeps only .png files, so the cut is
            // valid.
            String file = path.substring(path.lastIndexOf('/') + 1, path.length() - ".png".length());
            // The file name, with and without the animal's name in front and a last word behind.
            Set<String> forms = new LinkedHashSet<>();
            // Each file name yields up to four forms. For an animal named cat and a file
            // "cat_black_tabby", the forms are "cat_black", "cat_black_tabby", "black" and
            // "black_tabby".
            for (String f : List.of(file, file.startsWith(mobName + "_") ? file.substring(mobName.length() + 1) : file)) {
                int cut = f.lastIndexOf('_');
                if (cut > 0) {
                    forms.add(f.substring(0, cut));
                }
                forms.add(f);
            }
            for (String name : forms) {
                if (namespace == null) {
                    names.add(name);
                } else {
                    // With a namespaced current value, each form is added under the texture's
                    // namespace and under the current one.
                    names.add(texture.method_12836() + ":" + name);
                    names.add(namespace + ":" + name);
                }
            }
        }
        // A "default" name is always offered, after every name from the textures.
        names.add(namespace == null ? "default" : "minecraft:default");

        List<String> out = new ArrayList<>();
        for (String name : names) {
            if (out.size() >= MAX_NAMES) {
                break;
            }
            out.add(name);
        }
        return out;
    }

    /**
     * Shared by every scanner and sorted. It is filled on first use, and a failed listing is kept
     * as an empty list until `forgetTextures` clears it.
     */
    private static List<class_2960> allTextures;

    /** Textures change when resource packs do. */
    static void forgetTextures() {
        allTextures = null;
    }

    /** The entity textures in this animal's folder, without emissive and overlay layers. */
    private List<class_2960> textures() {
        if (allTextures == null) {
            try {
                allTextures = class_310.method_1551().method_1478()
                        .method_14488("textures/entity",
                                rl -> rl.method_12832().endsWith(".png")).keySet().stream()
                        .sorted().toList();
            } catch (RuntimeException failed) {
                allTextures = List.of();
            }
        }
        String mobName = class_7923.field_41177.method_10221(mob.method_5864()).method_12832();
        // Keeps textures with a folder named after the animal in their path, such as
        // ".../cat/...", and drops files ending in "_e.png" or lying under an overlay path.
        String folder = "/" + mobName + "/";
        return allTextures.stream()
                .filter(rl -> rl.method_12832().contains(folder)
                        && !rl.method_12832().endsWith("_e.png") && !rl.method_12832().contains("/overlay"))
                .toList();
    }

    /** The constants of look enums nested in a class, in the forms a mod might save them. */
    private static void enumNames(Class<?> owner, Set<String> into) {
        // Enums nested in base state classes are not read.
        if (owner.getName().startsWith("net.minecraft.") && TraitRules.STATE_CLASSES.contains(Names.simple(owner))) {
            return;
        }
        for (Class<?> nested : owner.getDeclaredClasses()) {
            if (!nested.isEnum() || !TraitRules.has(TraitRules.words(Names.simple(nested)), TraitRules.LOOK)) {
                continue;
            }
            // Each constant is added as its serialized name when it has one, and then in lower and
            // upper case: RED gives "red" and "RED".
            for (Object constant : nested.getEnumConstants()) {
                if (constant instanceof class_3542 s) {
                    into.add(s.method_15434());
                }
                into.add(((Enum<?>) constant).name().toLowerCase(Locale.ROOT));
                into.add(((Enum<?>) constant).name());
            }
        }
    }

    /**
     * Fills `out` from the registry the current holder comes from, as found in the client level's
     * registries; an unknown registry adds nothing.
     */
    private void registryHolders(class_2960 registryId, class_6880<?> current, List<Object> out) {
        class_5321<?> registryKey = class_5321.method_29180(registryId);
        class_2378<Object> registry = (class_2378<Object>) class_310.method_1551().field_1687.method_30349()
                .method_33310((class_5321) registryKey).orElse(null);
        if (registry == null) {
            return;
        }
        // Entries in a tag named after this animal when there are any, else the whole registry.
        String mobName = class_7923.field_41177.method_10221(mob.method_5864()).method_12832();
        Set<Object> own = new LinkedHashSet<>();
        // A tag matches when its path equals the animal's name or ends with "/" and that name.
        registry.method_40272().filter(pair -> {
            String tag = pair.getFirst().comp_327().method_12832();
            return tag.equals(mobName) || tag.endsWith("/" + mobName);
        }).forEach(pair -> pair.getSecond().forEach(own::add));
        if (own.isEmpty()) {
            // With no such tag, every holder is added in registry order, and the current one is
            // not moved to the front.
            registry.method_40270().forEach(out::add);
        } else {
            out.add(current);
            for (Object holder : own) {
                if (holder != current) {
                    out.add(holder);
                }
            }
        }
    }

    /** The number a whole setting takes when only one byte changes. */
    static Object compose(Trait trait, Object base, Object option) {
        return compose(trait.lane, base, option);
    }

    /** Sets one byte of a packed number; a plain setting is simply replaced. */
    static Object compose(int lane, Object base, Object option) {
        // For example, base 0x00030102 on lane 1 with option 5: the mask clears bits 8–15, giving
        // 0x00030002, and 5 << 8 makes 0x00030502. Only the low byte of the option is used.
        if (lane < 0) {
            return option;
        }
        int shift = 8 * lane;
        return (((Integer) base) & ~(0xFF << shift)) | ((((Integer) option) & 0xFF) << shift);
    }

    /**
     * Drops options of higher lanes and of saved settings that look like something an earlier
     * setting already showed.
     */
    private void dropRepeats() {
        int bar = Math.max(8, noise * 3);
        for (Trait trait : traits) {
            // Only byte lanes from 1 up and non-slider saved settings are pruned.
            if (trait.slider || IDENTITY.equals(trait.key) || (trait.lane < 1 && trait.key == null)) {
                continue;
            }
            Object own = trait.originalPart();
            trait.options.removeIf(option -> {
                // An option holding the trait's own value is always kept.
                if (Objects.equals(option.value, own) || option.picture == null) {
                    return false;
                }
                for (Trait earlier : traits) {
                    // A saved setting is checked against every synched non-slider trait, while a
                    // lane is checked only against the lower lanes of the same number. Lane 0 is
                    // among them, even though its parent link is not used here.
                    if (trait.key != null) {
                        if (earlier.key != null || earlier.slider) {
                            continue;
                        }
                    } else if (earlier.accessor != trait.accessor || earlier.lane < 0
                            || earlier.lane >= trait.lane) {
                        continue;
                    }
                    for (Option seen : earlier.options) {
                        if (seen.picture != null
                                && LookProbe.difference(seen.picture, option.picture) <= bar) {
                            // The picture is closed before the option is removed, since it is not
                            // reached again.
                            option.picture.close();
                            option.picture = null;
                            return true;
                        }
                    }
                }
                return false;
            });
        }
    }

    private void finish() {
        // A hidden trait requires the single condition that showed it the most looks.
        List<Trait> hiddenOnes = new ArrayList<>(candidates);
        if (identity != null) {
            hiddenOnes.add(identity);
        }
        // A trait counts as hidden here when its own plain tries showed fewer than two looks. The
        // UUID trait is judged the same way.
        for (Trait u : hiddenOnes) {
            if (u.options.size() >= 2) {
                continue;
            }
            Trait best = null;
            for (Trait temp : conditionals) {
                // Ties keep the first conditional met, since only a strictly larger option count
                // replaces it; twin passes and combined passes are skipped.
                if (temp.target == u && temp.when != null && !temp.twinPass && temp.options.size() >= 2
                        && (best == null || temp.options.size() > best.options.size())) {
                    best = temp;
                }
            }
            if (best != null) {
                u.requires = best.when;
                u.requiresValue = best.whenValue;
                continue;
            }
            // Otherwise a switch from the combined pass, preferring one named like the trait.
            for (Trait temp : conditionals) {
                if (temp.target != u || temp.also.isEmpty() || temp.options.size() < 2) {
                    continue;
                }
                class_2940<?> pickKey = null;
                // Starting at -1 means the first switch in the map is chosen even with no word in
                // common with the label, and a later one wins only with a strictly larger overlap.
                int bestOverlap = -1;
                for (Map.Entry<class_2940<?>, Object> e : temp.also.entrySet()) {
                    if (!(e.getValue() instanceof Boolean)) {
                        continue;
                    }
                    Field f = every.get(e.getKey().method_12713());
                    if (f == null) {
                        continue;
                    }
                    List<String> w = new ArrayList<>(TraitRules.words(TraitRules.fieldName(f)));
                    w.retainAll(TraitRules.words(u.label));
                    if (w.size() > bestOverlap) {
                        bestOverlap = w.size();
                        pickKey = e.getKey();
                    }
                }
                if (pickKey != null) {
                    u.requires = pickKey;
                    u.requiresValue = temp.also.get(pickKey);
                }
                // Only the first combined copy that showed two looks is used, whether or not it
                // held a switch.
                break;
            }
        }

        // What the conditional tries found is added to their targets; the identity only takes what
        // was found under its chosen condition.
        for (Trait temp : conditionals) {
            // For the UUID trait, only conditionals that showed at least two looks and match its
            // chosen condition are merged. When no condition was chosen, none of its conditional
            // copies match, since each has a `when`.
            if (temp.target == identity && (temp.options.size() < 2 || identity.requires != temp.when
                    || !Objects.equals(identity.requiresValue, temp.whenValue))) {
                continue;
            }
            // A twin try that kept any look links its target to the partner.
            if (temp.twinPass && !temp.options.isEmpty()) {
                temp.target.twin = temp.twin;
            }
            // Merged copies carry no picture. A value new to the target is appended. For the UUID
            // trait, a value it already has is replaced so that the texture reflects the
            // condition; for other traits the existing option stays.
            for (Option found : temp.options) {
                List<Option> own = temp.target.options;
                int at = -1;
                for (int i = 0; i < own.size(); i++) {
                    if (Objects.equals(own.get(i).value, found.value)) {
                        at = i;
                    }
                }
                if (at < 0) {
                    own.add(new Option(found.value, null, found.texture, found.variant));
                } else if (temp.target == identity) {
                    own.set(at, new Option(found.value, null, found.texture, found.variant));
                }
            }
        }
        // Detailed logs are written only when the zoosigns.traitdebug system property is true.
        if (Boolean.getBoolean("zoosigns.traitdebug")) {
            for (Trait t : traits) {
                LogUtils.getLogger().info(
                        "Trait Editor debug: {} lane {} key {} options {} tried {} requires {} twin {} values {} textures {}",
                        t.label, t.lane, t.key, t.options.size(), t.tried.size(),
                        t.requires == null ? "-" : t.requires.method_12713() + "=" + t.requiresValue,
                        t.twin == null ? "-" : t.twin.label,
                        t.options.stream().map(o -> String.valueOf(o.value)).toList(),
                        t.options.stream().map(o -> o.texture == null ? "?"
                                : o.texture.method_12832().substring(o.texture.method_12832().lastIndexOf('/') + 1))
                                .toList());
            }
            LogUtils.getLogger().info("Trait Editor debug: flags {} candidates {} conditionals {}",
                    flags.size(), candidates.size(), conditionals.size());
            for (Trait temp : conditionals) {
                if (temp.options.size() < 2 && !temp.twinPass) {
                    continue;
                }
                LogUtils.getLogger().info("Trait Editor debug:   for {} when {}={} twin {} found {}",
                        temp.target.label, temp.when == null ? "-" : temp.when.method_12713(),
                        temp.whenValue, temp.twinPass,
                        temp.options.stream().map(o -> String.valueOf(o.value)).toList());
            }
        }
        List<TraitSpec> specs = new ArrayList<>();
        Set<String> labels = new HashSet<>();
        // Of two twins linked to each other, the one with more options keeps the link; a twin's
        // partner gets no row of its own.
        Set<Trait> partners = Collections.newSetFromMap(new IdentityHashMap<>());
        // When two traits name each other, the one with more options keeps the link, and a tie
        // goes to the first in `traits`. Clearing the other side stops the pair from being judged
        // again later in this loop.
        for (Trait t : traits) {
            if (t.twin != null && t.twin.twin == t) {
                Trait row = t.options.size() >= t.twin.options.size() ? t : t.twin;
                (row == t ? t.twin : t).twin = null;
            }
        }
        for (Trait t : traits) {
            if (t.twin != null) {
                partners.add(t.twin);
            }
        }
        // A trait with fewer than two usable looks gives no spec and leaves no row.
        for (Trait t : traits) {
            if (partners.contains(t)) {
                continue;
            }
            try {
                TraitSpec spec = spec(t);
                if (spec == null) {
                    continue;
                }
                // A repeated label gets the name of the mod its values come from.
                if (!labels.add(spec.label)) {
                    spec = spec.relabel(spec.label + " (" + owner(spec) + ")");
                }
                specs.add(spec);
            } catch (RuntimeException odd) {
                LogUtils.getLogger().warn("Trait Editor: could not describe {}", t.label, odd);
            }
        }
        // Pictures are closed before `result` is set, and setting `result` is what marks the study
        // finished.
        close();
        result = specs;
        LogUtils.getLogger().info(
                "Trait Editor: studied {} in {} ms ({} pictures; drawing {} ms, textures {} ms, comparing {} ms; slowest {} ms at {}; {} save probes {} ms)",
                class_7923.field_41177.method_10221(mob.method_5864()), (System.nanoTime() - started) / 1_000_000, done,
                renderNs / 1_000_000, textureNs / 1_000_000, compareNs / 1_000_000,
                slowestNs / 1_000_000, slowest, savedCount, savedNs / 1_000_000);
    }

    private TraitSpec spec(Trait t) {
        // The UUIDs that gave distinct looks.
        if (IDENTITY.equals(t.key)) {
            if (t.options.size() < 2) {
                return null;
            }
            List<JsonElement> values = new ArrayList<>();
            List<String> names = new ArrayList<>();
            List<class_2960> textures = new ArrayList<>();
            for (int i = 0; i < t.options.size(); i++) {
                values.add(new JsonPrimitive((String) t.options.get(i).value));
                textures.add(t.options.get(i).texture);
                // Looks are named with a translated, numbered label starting at 1; the names
                // derived from textures replace these only when every look gets a distinct one.
                names.add(class_2561.method_43469("screen.zoosigns.trait_editor.look", i + 1).getString());
            }
            // Named after the textures when they give a distinct name to each look.
            List<String> fromTextures = TraitNames.forTextures(textures, class_7923.field_41177
                    .method_10221(mob.method_5864()).method_12832());
            if (fromTextures != null && fromTextures.stream().allMatch(Objects::nonNull)
                    && new HashSet<>(fromTextures).size() == fromTextures.size()) {
                names = fromTextures;
            }
            TraitSpec identitySpec = new TraitSpec(t.label, TraitSpec.Kind.IDENTITY, -1, IDENTITY, -1,
                    TraitSpec.Type.STRING, null, 0, values, names, false, 0, 0);
            if (t.requires != null) {
                identitySpec = identitySpec.requiring(t.requires.method_12713(),
                        TraitSpec.encode(t.requiresValue), TraitSpec.typeOf(t.requiresValue),
                        TraitSpec.registryOf(t.requiresValue));
            }
            return identitySpec;
        }
        TraitSpec.Kind kind = t.key != null ? TraitSpec.Kind.SAVED : TraitSpec.Kind.SYNCHED;
        int id = t.accessor == null ? -1 : t.accessor.method_12713();
        Object sample = t.originalPart();

        if (t.slider) {
            if (t.options.size() < 2) {
                return null;
            }
            boolean floating = sample instanceof Float || sample instanceof class_2494 || sample instanceof class_2489;
            double lo;
            double hi;
            if (floating) {
                // A float slider spans a quarter to four times its current value: 1.5 gives 0.375
                // to 6.0. A value of zero or less gives 0 to 2.
                double c = sample instanceof class_2514 n ? n.method_10697() : ((Number) sample).doubleValue();
                lo = c > 0 ? c * 0.25 : 0;
                hi = c > 0 ? c * 4.0 : 2.0;
            } else {
                // An int slider spans the values that showed looks: options 0, 3 and 7 give 0 to
                // 7.
                lo = Double.MAX_VALUE;
                hi = -Double.MAX_VALUE;
                for (Option o : t.options) {
                    double v = o.value instanceof class_2514 n ? n.method_10697() : ((Number) o.value).doubleValue();
                    lo = Math.min(lo, v);
                    hi = Math.max(hi, v);
                }
            }
            return new TraitSpec(t.label, kind, id, t.key, -1, TraitSpec.typeOf(sample), null, 0,
                    List.of(), List.of(), true, lo, hi);
        }

        if (t.options.size() < 2) {
            return null;
        }

        // Values drawn with an error texture are dropped, except the animal's own.
        List<Option> options = new ArrayList<>(t.options);
        Object ownValue = t.originalPart();
        // The own value is kept even when its texture looks like an error texture.
        options.removeIf(o -> !Objects.equals(o.value, ownValue) && o.texture != null && errorTexture(o.texture));
        // Numbers outside a known table are dropped.
        String knownKey = t.field == null ? null : Names.simple(t.field.getDeclaringClass())
                + "." + TraitRules.fieldName(t.field) + "#" + Math.max(0, t.lane);
        int table = TraitNames.knownSize(knownKey);
        if (table > 0) {
            // With a known table size of 7, for example, -1 and every value from 7 up are dropped.
            options.removeIf(o -> o.value instanceof Integer i && (i < 0 || i >= table));
        }
        // Whole-number options are sorted in ascending order; floats and other values keep the
        // order they were found in.
        if (options.stream().allMatch(o -> o.value instanceof Number && !(o.value instanceof Float))) {
            options.sort(Comparator.comparingInt(o -> ((Number) o.value).intValue()));
        }
        // Without a known table, values an enum getter maps to the same constant are merged,
        // preferring the own value and then the one matching the constant's ordinal.
        if (TraitNames.knownSize(knownKey) == 0 && options.size() > 1) {
            List<Object> raw = new ArrayList<>();
            for (Option o : options) {
                raw.add(o.value);
            }
            List<Object> constants = getterConstants(t, raw);
            if (constants != null) {
                Map<Object, Option> keep = new LinkedHashMap<>();
                for (int i = 0; i < options.size(); i++) {
                    Object c = constants.get(i);
                    Option o = options.get(i);
                    Option had = keep.get(c);
                    boolean own = Objects.equals(o.value, ownValue);
                    boolean numbered = c instanceof Enum<?> e
                            && o.value instanceof Integer n && n == e.ordinal();
                    boolean hadOwn = had != null && Objects.equals(had.value, ownValue);
                    // A later value replaces a kept one only when the kept one is not the own
                    // value and the new one is the own value or equals the constant's ordinal. For
                    // example, values 0, 1, 2, 3 mapping to A, B, A, C with own value 2 keep 2 for
                    // A.
                    if (had == null || (!hadOwn && (own || numbered))) {
                        keep.put(c, o);
                    }
                }
                options = new ArrayList<>(keep.values());
                // `getterConstants` only answers when every value is an Integer, so this cast
                // holds.
                options.sort(Comparator.comparingInt(o -> ((Number) o.value).intValue()));
            }
        }

        List<Object> values = new ArrayList<>();
        List<class_2960> textures = new ArrayList<>();
        List<Object> variants = new ArrayList<>();
        List<JsonElement> encoded = new ArrayList<>();
        // Values that cannot be encoded are skipped in all four lists at once, which keeps them
        // lined up.
        for (Option o : options) {
            JsonElement e = TraitSpec.encode(o.value);
            if (e == null) {
                continue;
            }
            values.add(o.value);
            textures.add(o.texture);
            variants.add(t.drivesVariant ? o.variant : null);
            encoded.add(e);
        }
        if (values.size() < 2) {
            return null;
        }

        String known = t.field == null ? null : Names.simple(t.field.getDeclaringClass())
                + "." + TraitRules.fieldName(t.field) + "#" + Math.max(0, t.lane);
        List<Class<?>> owners = new ArrayList<>();
        owners.add(mob.getClass());
        if (t.field != null) {
            owners.add(t.field.getDeclaringClass());
        }
        List<String> names = TraitNames.name(t.label, values, known, owners, textures,
                class_7923.field_41177.method_10221(mob.method_5864()).method_12832(),
                variants);

        // Without a known table, names from an enum getter win when they are distinct.
        if (TraitNames.knownSize(known) == 0) {
            List<String> fromGetter = getterNames(t, values);
            if (fromGetter != null) {
                names = fromGetter;
            }
        }

        // The names are copied, since the list returned above may not allow `set`.
        names = new ArrayList<>(names);
        // Blank names get a plain label.
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i) == null || names.get(i).isBlank()) {
                names.set(i, class_2561.method_43471("screen.zoosigns.trait_editor.plain").getString());
            }
        }

        // The animal's own colour is named after the nearest dye.
        if (t.rgb) {
            names = new ArrayList<>(names);
            for (int i = 0; i < values.size(); i++) {
                // Only the option holding the animal's own colour is renamed.
                if (Objects.equals(values.get(i), t.originalPart()) && values.get(i) instanceof Integer rgb) {
                    names.set(i, class_2561.method_43469("screen.zoosigns.trait_editor.custom",
                            TraitNames.nearestDye(rgb)).getString());
                }
            }
        }

        String registry = TraitSpec.registryOf(sample);
        int size = 0;
        if (sample instanceof class_6880) {
            // The size of the live registry the holder comes from.
            class_2378<?> live = new TraitSpec(t.label, kind, id, t.key, t.lane, TraitSpec.Type.HOLDER,
                    registry, 0, List.of(), List.of(), false, 0, 0).liveRegistry();
            size = live == null ? 0 : live.method_10204();
        }
        // A byte of a packed setting is a plain number.
        TraitSpec.Type type = t.lane >= 0 ? TraitSpec.Type.INT : TraitSpec.typeOf(sample);
        TraitSpec spec = new TraitSpec(t.label, kind, id, t.key, t.lane, type, registry, size,
                encoded, names, false, 0, 0);
        if (t.twin != null && t.twin.accessor != null) {
            spec.twinId = t.twin.accessor.method_12713();
        }
        if (t.requires != null) {
            spec = spec.requiring(t.requires.method_12713(), TraitSpec.encode(t.requiresValue),
                    TraitSpec.typeOf(t.requiresValue), TraitSpec.registryOf(t.requiresValue));
        }
        return spec;
    }
    /**
     * Names read from an enum getter of the animal whose name shares a word with the trait's label,
     * or null when there is none or the names are not distinct.
     */
    private List<String> getterNames(Trait t, List<Object> values) {
        List<Object> constants = getterConstants(t, values);
        if (constants == null) {
            return null;
        }
        List<String> out = new ArrayList<>();
        for (Object constant : constants) {
            out.add(TraitNames.pretty(constant instanceof class_3542 s ? s.method_15434() : ((Enum<?>) constant).name()));
        }
        return new HashSet<>(out).size() == out.size() ? out : null;
    }

    private List<Object> getterConstants(Trait t, List<Object> values) {
        // Only synched settings whose values are all Integers are mapped.
        if (t.accessor == null || !values.stream().allMatch(x -> x instanceof Integer)) {
            return null;
        }
        Set<String> labelWords = new HashSet<>(TraitRules.words(t.label));
        List<Method> getters = new ArrayList<>();
        // The class chain is walked only up to the first base-game class, so only the mod's own
        // getters are used.
        for (Class<?> c = mob.getClass(); c != null && c != Object.class
                && !c.getName().startsWith("net.minecraft."); c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getParameterCount() != 0 || !m.getReturnType().isEnum() || Modifier.isStatic(m.getModifiers())) {
                    continue;
                }
                List<String> w = new ArrayList<>(TraitRules.words(m.getName()));
                w.removeAll(List.of("GET", "IS", "HAS"));
                // A getter counts when any word of its name, apart from GET, IS and HAS, appears
                // in the label.
                if (w.stream().anyMatch(labelWords::contains)) {
                    getters.add(m);
                }
            }
        }
        class_2945 data = mob.method_5841();
        for (Method getter : getters) {
            Object original = data.method_12789(t.accessor);
            List<Object> out = new ArrayList<>();
            try {
                getter.setAccessible(true);
                // Each value is written in turn and the getter is read back. A null result stops
                // the loop, so the list comes up short and this getter is rejected.
                for (Object v : values) {
                    data.method_12778(t.accessor, compose(t, original, v));
                    Object constant = getter.invoke(mob);
                    if (constant == null) {
                        break;
                    }
                    out.add(constant);
                }
            } catch (Exception odd) {
                out.clear();
            } finally {
                try {
                    data.method_12778(t.accessor, original);
                } catch (RuntimeException refused) {
                    // Turning back is all that is left.
                }
            }
            // A getter is accepted only when it maps every value and gives at least two different
            // constants; otherwise the next getter is tried.
            if (out.size() == values.size() && new HashSet<>(out).size() > 1) {
                return out;
            }
        }
        return null;
    }

    /** The mod most of a row's namespaced values come from, or "2" when there is none. */
    private static String owner(TraitSpec spec) {
        java.util.Map<String, Integer> counts = new java.util.HashMap<>();
        for (JsonElement e : spec.values) {
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                // Only values with a namespace other than the base game's are counted: "a:x",
                // "a:y" and "b:z" give "a". Among equal counts, the map's order decides.
                String v = e.getAsString().replace("\"", "");
                int colon = v.indexOf(':');
                if (colon > 0 && !v.startsWith("minecraft:")) {
                    counts.merge(v.substring(0, colon), 1, Integer::sum);
                }
            }
        }
        String best = counts.entrySet().stream().max(java.util.Map.Entry.comparingByValue())
                .map(java.util.Map.Entry::getKey).orElse(null);
        // Without any such namespace, the label gets "2", as in "Colour (2)".
        return best == null ? "2" : TraitCache.modName(best);
    }

    private static boolean errorTexture(class_2960 texture) {
        // The check reads only the file name, lower-cased, so
        // "textures/entity/cat/Cat_Missing.png" matches "missing".
        String file = texture.method_12832().substring(texture.method_12832().lastIndexOf('/') + 1)
                .toLowerCase(Locale.ROOT);
        for (String word : List.of("bug", "missing", "error", "invalid", "unknown", "null", "placeholder")) {
            if (file.contains(word)) {
                return true;
            }
        }
        return false;
    }

    static String label(String field) {
        // When the words are DATA, ID, TYPE and VARIANT, the label becomes "Type Variant". A name
        // that leaves no words, such as DATA followed by ID, keeps the raw field name.
        List<String> parts = new ArrayList<>(TraitRules.words(field));
        if (!parts.isEmpty() && parts.get(0).equals("DATA")) {
            parts.remove(0);
        }
        if (!parts.isEmpty() && parts.get(0).equals("ID")) {
            parts.remove(0);
        }
        if (parts.size() > 1 && parts.get(parts.size() - 1).equals("ID")) {
            parts.remove(parts.size() - 1);
        }
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(part.charAt(0)).append(part.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.length() == 0 ? field : out.toString();
    }

    void close() {
        // Closes every picture still held by traits and conditional copies and nulls it, so a
        // second call finds nothing to close.
        for (List<Trait> list : List.of(traits, conditionals)) {
            for (Trait t : list) {
                for (Option o : t.options) {
                    if (o.picture != null) {
                        o.picture.close();
                        o.picture = null;
                    }
                }
            }
        }
    }
}
