package com.torlevik.natureworkshop.traiteditor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.torlevik.natureworkshop.traiteditor.SynchedData;
import com.torlevik.natureworkshop.traiteditor.TraitRules;
import com.torlevik.terrariums.block.entity.LegacyTags;

import java.lang.reflect.Field;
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

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.DyeColor;

/**
 * Works out which looks a mob can have by drawing it with different values
 * of its synched data, its saved tags and its UUID, keeping the values that
 * change the picture, and describes each knob as a {@link TraitSpec}.
 *
 * Knobs that show nothing on their own are tried again under other flags
 * and knob values, to find what they are hidden behind.
 */
final class TraitScanner {

    /**
     * One value of a knob that changed the look: the value as it is kept,
     * the picture drawn with it (until the scan is finished), the texture the
     * game chose and the mob's variant component at the time.
     */
    static final class Option {
        final Object value;
        NativeImage picture;
        final Identifier texture;
        final Object variant;

        Option(Object value, NativeImage picture, Identifier texture, Object variant) {
            this.value = value; this.picture = picture; this.texture = texture; this.variant = variant;
        }
    }

    /**
     * One knob being looked at. The lane is the byte of a packed int it lives
     * in, or -1 for the whole value; when and whenValue name a part that is
     * held at a value while this knob is tried.
     */
    static final class Trait {
        final String label;
        final EntityDataAccessor<?> accessor;
        final String key;
        final Object original;
        final int lane;
        final EntityDataAccessor<?> when;
        final Object whenValue;
        Trait target;                 // when this knob is about another knob being hidden, that knob
        Map<EntityDataAccessor<?>, Object> also = Map.of();   // other values to hold while trying
        Trait parent;                 // the first lane of the packed value this one belongs to
        Field field;
        boolean slider;
        boolean drivesVariant;        // a probe changed the mob's variant component
        final List<Option> options = new ArrayList<>();
        EntityDataAccessor<?> requires;   // this knob is only shown while that one has the value
        Object requiresValue;
        boolean rgb; // an int that takes 24 bit colours, offered as choices not as a slider
        List<Object> tried = List.of();   // the values asked for, reused by later passes
        Trait twin;                   // another knob whose value is set along with this one
        boolean twinPass;             // this pass supplies the other knob's found; not a trait of its own

        Trait(String label, EntityDataAccessor<?> accessor, String key, Object original, int lane,
              EntityDataAccessor<?> when, Object whenValue) {
            this.label = label;
            this.accessor = accessor;
            this.key = key;
            this.original = original;
            this.lane = lane;
            this.when = when;
            this.whenValue = whenValue;
        }

        Object originalPart() {
            return lane < 0 ? original : ((Integer) original >> (8 * lane)) & 0xFF;
        }

        boolean counts() {
            return lane == 0 && options.size() >= 46;
        }
    }

    /** Words naming a young mob. */
    private static final Set<String> YOUTH = Set.of("BABY", "CHILD");

    /** Flags holding a pose, turned off before drawing. */
    private static final Set<String> POSE = Set.of(
            "SIT", "SLEEP", "ANGRY", "ANGER", "ATTACK", "DANCE", "BEG", "SCARED",
            "PANIC", "SWIM", "DIVE", "FLY", "CLIMB", "EAT", "CHARGE", "SHOOT",
            "STAND", "OPEN", "DISPLAY");

    /** Names for the bytes of packed ints, by owning class and field. */
    private static final Map<String, String[]> PACKED_NAMES = Map.of(
            "Horse.DATA_ID_TYPE_VARIANT", new String[]{"Coat", "Markings", "Variant (3)", "Variant (4)"},
            "TropicalFish.DATA_ID_TYPE_VARIANT", new String[]{"Shape", "Pattern", "Body Colour", "Pattern Colour"});

    /** How far a plain int is tried. */
    private static final int INT_TRIES = 48;
    /** How far the first lane of a looks int is tried. */
    private static final int LOOK_TRIES = 128;
    /** Values in a row that show nothing new before a knob stops being tried. */
    private static final int DRY_RUN = 12;
    /** The same, for the first lane of a looks int. */
    private static final int LOOK_DRY_RUN = 24;

    private static final int MAX_FLIPS = 8;
    
    /** Most string names tried for one knob. */
    private static final int MAX_NAMES = 256;

    /** Probes spent on hidden looks, shared between all the knobs they belong to. */
    private static final int CONDITION_BUDGET = 4000;

    private static final int HIDDEN_SHARE = 500;
    /** Flags watched, and conditioning values sampled per knob, at most. */
    private static final int MAX_CONDITIONS = 8;

    /** Values of a counted first lane at or above this are not tried. */
    private static final int IDENTITY_UNDER = 48;

    /** The key of the knob that is not a field at all: the mob's UUID. */
    static final String IDENTITY = "#uuid";
    private static final int UUID_TRIES = 48;
    private final LivingEntity mob;
    private final Map<Integer, Field> every;  // accessor fields of the whole class chain
    private final Deque<Runnable> work = new ArrayDeque<>();
    private final List<Trait> traits = new ArrayList<>();
    private final List<Trait> conditionals = new ArrayList<>();
    private final List<Trait> candidates = new ArrayList<>();
    /** The UUID knob. */
    private Trait identity;
    private boolean blank;        // the first draw of the mob came out empty
    private final List<SynchedEntityData.DataItem<?>> flags = new ArrayList<>();
    /** Synched looks, for telling saved tags that only repeat them. */
    private final List<Object> synchedLooks = new ArrayList<>();
    private int phase;
    private List<TraitSpec> result;
    int done, total;
    private int noise;            // how far an untouched mob moves between identical draws
    private Tag lastStored;
    /** Framing measured from the first draw, reused for the rest. */
    private LookProbe.Framing framing = LookProbe.Framing.NONE;

    private record Probe(NativeImage picture, Identifier texture, Object variant) {}

    private static Object variantOf(LivingEntity mob) {
        try {
            for (DataComponentType type : BuiltInRegistries.DATA_COMPONENT_TYPE) {
                Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                if (id == null || !id.getPath().endsWith("variant")) continue;
                Object value = mob.get(type);
                if (value != null) return value;
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }
    private final long started = System.nanoTime();
    private long renderNs, textureNs, compareNs, slowestNs;
    private String slowest = "";

    /**
     * @param saved the mob's save now, or null
     */
    TraitScanner(LivingEntity mob, CompoundTag saved) {
        this.mob = mob;
        this.every = TraitRules.accessorFields(mob.getClass(), true);
        this.saved = plain(saved);
        plan();
    }

    /**
     * The save to scan from, with namespaced string tags set to their
     * namespace's "default" wherever the mob keeps that through a save.
     *
     * @param saved the mob as it is, or null
     * @return the save to look at, which is the given one if nothing changed
     */
    private CompoundTag plain(CompoundTag saved) {
        try {
            return plainSave(saved);
        } catch (RuntimeException odd) {
            reload(saved);    // fall back to the save as it was
            return saved;
        }
    }

    private CompoundTag plainSave(CompoundTag saved) {
        if (saved == null) return null;
        CompoundTag out = saved.copy();
        boolean changed = false;
        for (String key : saved.keySet()) {
            if (!TraitRules.editableKey(key) || !(saved.get(key) instanceof StringTag s)) continue;
            String value = s.value();
            int colon = value.indexOf(':');
            if (colon <= 0 || value.endsWith(":default")) continue;

            String plain = value.substring(0, colon) + ":default";
            CompoundTag trial = out.copy();
            trial.putString(key, plain);
            reload(trial);
            Tag back = null;
            try {
                back = LegacyTags.saveEntity(mob).get(key);
            } catch (RuntimeException e) {}
            if (back instanceof StringTag kept && kept.value().equals(plain)) {
                out = trial;
                changed = true;
            }
        }
        reload(changed ? out : saved);
        return changed ? out : saved;
    }

    /** Whether an accessor's string value survives a save and load, by accessor id. */
    private final Map<Integer, Boolean> namesKept = new HashMap<>();
    /** Fallback values already queued, as accessor id and value. */
    private final Set<String> fallbacks = new HashSet<>();
    /** Reused for measuring what a knob does through saving. */
    private LivingEntity scratch, pristine;

    /** Failed draws in a row before a knob is given up on. */
    private static final int GIVE_UP = 4;
    /** The last draw or save round trip failed. */
    private boolean drawFailed;

    /**
     * What the accessor reads as after the mob is saved and loaded into a
     * fresh copy, or null when that fails.
     */
    private Object afterSave(EntityDataAccessor<?> accessor) {
        try {
            CompoundTag tag = LegacyTags.saveEntity(mob);
            if (scratch == null) {
                scratch = (LivingEntity) LegacyTags.create(mob.getType(), mob.level(), EntitySpawnReason.LOAD);
                pristine = (LivingEntity) LegacyTags.create(mob.getType(), mob.level(), EntitySpawnReason.LOAD);
            }
            if (scratch == null || pristine == null) return null;
            // start from a fresh mob's value so only the load decides what is read back
            scratch.getEntityData().set(accessor, pristine.getEntityData().get(accessor));
            TraitEditorClient.load(scratch, tag);
            return scratch.getEntityData().get(accessor);
        } catch (RuntimeException failed) {
            drawFailed = true;
            return null;
        }
    }

    int phase() { return phase; }
    boolean finished() { return result != null; }
    boolean blank() { return blank; }

    List<TraitSpec> result() { return result; }

    /**
     * Carries the scan on for a while.
     *
     * @param nanos how long it may go before giving the main thread back
     */
    void step(long nanos) {
        long end = System.nanoTime() + nanos;
        while (!work.isEmpty() && System.nanoTime() < end) {
            work.poll().run();
            done++;
        }
        if (!work.isEmpty() || result != null) return;

        if (phase == 0) {
            phase = 1;
            dropRepeats();
            planConditions();
            if (!work.isEmpty()) return;
        }
        if (phase == 1) {
            phase = 2;
            planComposite();
            if (!work.isEmpty()) return;
        }
        finish();
    }

    /**
     * Writes down what there is to try: the mob's own synched fields, its
     * saved tags and its UUID.
     */
    private void plan() {
        Map<Integer, Field> own = TraitRules.accessorFields(mob.getClass(), false);

        neutral();
        originalVariant = variantOf(mob);   // what "the same" means once the mob has been neutralised

        // the first draw measures emptiness and framing; repeated draws measure the noise
        work.add(() -> {
            NativeImage firstImage = LookProbe.render(mob);
            if (firstImage != null) {
                blank = LookProbe.empty(firstImage);
                framing = LookProbe.Framing.of(firstImage);
                firstImage.close();
            }
            int worst = 0;
        NativeImage current = LookProbe.render(mob, framing);
            for (int i = 0; i < 3 && current != null; i++) {
                NativeImage again = LookProbe.render(mob, framing);
                if (again == null)
                    break;
                worst = Math.max(worst, LookProbe.difference(current, again));
                again.close();
            }
            if (current != null) current.close();
            noise = worst;
        });
        total++;

        for (SynchedEntityData.DataItem<?> item : SynchedData.items(mob.getEntityData())) {
            Field everyField = every.get(item.getAccessor().id());
            boolean baseFlag = everyField != null
                    && everyField.getDeclaringClass().getName().startsWith("net.minecraft.")
                    && (everyField.getDeclaringClass().getSimpleName().equals("Entity")
                    || everyField.getDeclaringClass().getSimpleName().equals("LivingEntity"));
            if (item.getValue() instanceof Boolean && everyField != null && !baseFlag && flags.size() < MAX_CONDITIONS) {
                List<String> w = TraitRules.words(TraitRules.fieldName(everyField));
                if (!TraitRules.has(w, YOUTH) && !TraitRules.has(w, TraitRules.HARD_STATE)
                        && !TraitRules.has(w, TraitRules.GARMENT))
                    flags.add(item);
            }

            Field field = own.get(item.getAccessor().id());
            if (field == null) continue;
            String fieldName = TraitRules.fieldName(field);
            if (!TraitRules.editableName(fieldName)) continue;

            boolean look = TraitRules.has(TraitRules.words(fieldName), TraitRules.LOOK);
            boolean amount = TraitRules.has(TraitRules.words(fieldName), TraitRules.AMOUNT);
            Object current = item.getValue();

            if (amount && (current instanceof Integer || current instanceof Float)) {
                synchedLooks.add(current);
                synchedSize = true;
                Trait trait = new Trait(label(fieldName), item.getAccessor(), null, current, -1, null, null);
                trait.field = field;
                trait.slider = true;
                queue(trait, current instanceof Integer ? range(0, INT_TRIES) : floats((Float) current), DRY_RUN);
                continue;
            }

            // a colour int outside the byte range is tried with the dye colours, not as a slider
            if (current instanceof Integer code && (code > 0xFF || code < -1)
                    && TraitRules.has(TraitRules.words(fieldName), Set.of("COLOR", "COLOUR", "TINT", "HUE"))) {
                Trait trait = new Trait(label(fieldName), item.getAccessor(), null, current, -1, null, null);
                trait.field = field;
                trait.rgb = true;
                synchedLooks.add(current);
                List<Object> colours = new ArrayList<>();
                for (DyeColor dye : DyeColor.values()) colours.add(dye.getFireworkColor());
                candidates.add(trait);
                queue(trait, colours, colours.size());
                continue;
            }

            List<Object> values = values(current, field);
            if (values.size() < 2) continue;
            if (look) synchedLooks.add(current);

            boolean index = look && current instanceof Integer;
            if (index) {
                // each byte of a looks int is its own knob
                String base = label(fieldName);
                String[] names = PACKED_NAMES.get(field.getDeclaringClass().getSimpleName() + "." + fieldName);
                // an int with nothing above its low byte is one lane, unless its lanes are named
                int width = names != null || ((Integer) current & ~0xFF) != 0 ? 4 : 1;
                Trait first = null;
                for (int lane = 0; lane < width; lane++) {
                    List<Object> parts = lane == 0 ? range(-1, LOOK_TRIES) : range(0, 16);
                    String name = names != null ? names[lane]
                            : lane == 0 ? base : base + " (" + (lane + 1) + ")";
                    Trait trait = new Trait(name, item.getAccessor(), null,
                            current, lane, null, null);
                    trait.field = field;
                    trait.parent = first;
                    if (lane == 0) {
                        first = trait;
                        candidates.add(trait);
                    }
                    queue(trait, parts, lane == 0 ? LOOK_DRY_RUN : DRY_RUN);
                }
                continue;
            }

            Trait trait = new Trait(label(fieldName), item.getAccessor(), null, current, -1, null, null);
            trait.field = field;
            if (look || current instanceof Boolean) candidates.add(trait);
            queue(trait, values, DRY_RUN);
        }

        planSaved();
        // the UUID, tried with random UUIDs seeded from the mob's own
        Trait identity = new Trait(
                Component.translatable("screen.natureworkshop.trait_editor.individual").getString(),
                null, IDENTITY, mob.getUUID().toString(), -1, null, null);
        this.identity = identity;
        List<Object> uuids = new ArrayList<>();
        Random random = new Random(mob.getUUID().getMostSignificantBits());
        for (int i = 0; i < UUID_TRIES; i++) uuids.add(new UUID(random.nextLong(), random.nextLong()).toString());
        queue(identity, uuids, UUID_TRIES);
    }

    /**
     * Knobs tried by writing other values over a tag of the mob's save and
     * loading it again.
     */
    private void planSaved() {
        if (saved == null) return;
        for (String key : saved.keySet()) {
            if (!TraitRules.editableKey(key)) continue;
            Tag tag = saved.get(key);

            // an amount the mob already has as a synched size is the same thing twice
            boolean amount = TraitRules.has(TraitRules.words(key), TraitRules.AMOUNT);
            if (amount && (tag instanceof FloatTag || tag instanceof DoubleTag || tag instanceof IntTag)) {
                if (synchedSize || mirrorsSynched(tag)) continue;
                Trait trait = new Trait(label(key), null, key, tag, -1, null, null);
                trait.slider = true;
                List<Object> values = new ArrayList<>();
                if (tag instanceof IntTag) {
                    for (int i = 0; i < INT_TRIES; i++) values.add(IntTag.valueOf(i));
                } else {
                    for (Object v : floats(((NumericTag) tag).floatValue()))
                        values.add(tag instanceof FloatTag ? FloatTag.valueOf((Float) v) : DoubleTag.valueOf((Float) v));
                }
                queue(trait, values, DRY_RUN);
                continue;
            }

            if (!(tag instanceof IntTag || tag instanceof ShortTag || tag instanceof ByteTag
                    || tag instanceof StringTag)) continue;
            if (mirrorsSynched(tag)) continue;   // already covered by a synched look

            List<Object> values = savedValues(tag);
            if (values.size() < 2) continue;
            queue(new Trait(label(key), null, key, tag, -1, null, null), values, DRY_RUN);
        }
    }

    /**
     * Whether a saved tag only repeats the mob's variant or a synched look
     * that is already tried.
     */
    private boolean mirrorsSynched(Tag tag) {
        // a string naming the mob's variant component
        if (tag instanceof StringTag s && originalVariant != null) {
            String text = s.value();
            text = text.substring(text.indexOf(':') + 1);
            Object v = originalVariant;
            List<String> names = new ArrayList<>();
            if (v instanceof StringRepresentable r) names.add(r.getSerializedName());
            if (v instanceof Enum<?> e) names.add(e.name());
            if (v instanceof Holder<?> h) h.unwrapKey().ifPresent(k -> names.add(k.identifier().getPath()));
            names.add(String.valueOf(v));
            for (String name : names) {
                if (name != null && name.equalsIgnoreCase(text)) return true;
            }
        }
        for (Object value : synchedLooks) {
            if (tag instanceof NumericTag n && value instanceof Number v && n.doubleValue() == v.doubleValue())
                return true;
            if (tag instanceof StringTag s) {
                String text = s.value();
                if (text.equals(value)) return true;
                if (value instanceof Holder<?> h && h.unwrapKey()
                        .map(k -> k.identifier().toString().equals(text)).orElse(false))
                    return true;
            }
        }
        return false;
    }

    /**
     * Plans passes for knobs that showed nothing on their own: tried again
     * with a flag flipped, with another knob set to one of its found values,
     * and with their twins; the UUID the same way.
     */
    private void planConditions() {
        int[] budget = {CONDITION_BUDGET};
        List<Trait> conditioners = new ArrayList<>();
        for (Trait t : traits)
            if (t.key == null && !t.slider && t.when == null && t.options.size() >= 2 && t.lane <= 0) conditioners.add(t);

        // each watched flag flipped
        for (Trait u : candidates) {
            if (u.options.size() >= 2) continue;
            for (SynchedEntityData.DataItem<?> flag : flags) {
                if (flag.getAccessor() == u.accessor || budget[0] <= 0) continue;
                Trait temp = new Trait(u.label, u.accessor, null, u.original, u.lane,
                        flag.getAccessor(), !(Boolean) flag.getValue());
                temp.target = u;
                List<Object> values = u.tried.size() > INT_TRIES ? u.tried.subList(0, INT_TRIES) : u.tried;
                budget[0] -= values.size();
                conditionals.add(temp);
                queueInto(temp, values, DRY_RUN);
            }
        }

        // other knobs set to their found values, a share of the budget per knob
        for (Trait u : candidates) {
            if (u.options.size() >= 2) continue;
            int[] share = {Math.min(budget[0], HIDDEN_SHARE)};
            int before = share[0];
            conditionsFor(u, conditioners, share);
            budget[0] -= before - share[0];
        }

        planTwins();
        if (identity != null && identity.options.size() < 2) identityConditions(conditioners, budget);
        for (Trait u : candidates) if (u.options.size() >= 2) conditionsFor(u, conditioners, budget);
    }

    /**
     * Tries the values a knob showed nothing for again with a second knob of
     * a shared name set to the same value.
     */
    private void planTwins() {
        for (Trait a : candidates) {
            if (a.lane > 0 || a.accessor == null || a.options.size() < 2) continue;
            for (Trait b : candidates) {
                if (b == a || b.lane > 0 || b.accessor == null || a.original == null || b.original == null
                        || a.original.getClass() != b.original.getClass()) continue;
                List<String> shared = sharedName(a, b);
                if (shared.isEmpty()) continue;
                boolean genes = shared.contains("GENE") || shared.contains("GENES") || shared.contains("ALLELE");
                if (!genes && b.options.size() >= 2) continue;
                List<Object> unseen = new ArrayList<>();
                for (Object v : a.tried)
                    if (a.options.stream().noneMatch(o -> Objects.equals(o.value, v))) unseen.add(v);
                if (unseen.isEmpty() || unseen.size() > 32) continue;
                for (Object v : unseen) {
                    Trait temp = new Trait(a.label, a.accessor, null, a.original, a.lane,
                            b.accessor, compose(b, b.original, v));
                    temp.target = a;
                    temp.twin = b;
                    temp.twinPass = true;
                    conditionals.add(temp);
                    queueInto(temp, List.of(v), 1);
                }
            }
        }
    }

    /** The words two knobs' field names share, apart from the common ones. */
    private List<String> sharedName(Trait a, Trait b) {
        Field fa = every.get(a.accessor.id());
        Field fb = every.get(b.accessor.id());
        if (fa == null || fb == null) return List.of();
        List<String> wa = new ArrayList<>(TraitRules.words(TraitRules.fieldName(fa)));
        wa.retainAll(TraitRules.words(TraitRules.fieldName(fb)));
        wa.removeAll(List.of("DATA", "ID", "TAG", "ENTITY", "FLAGS", "FLAG"));
        return wa;
    }

    /**
     * Tries the UUIDs again with each watched flag flipped and with other
     * knobs set to their found values.
     */
    private void identityConditions(List<Trait> conditioners, int[] budget) {
        Trait u = identity;
        List<Object> uuids = u.tried.size() > UUID_TRIES ? u.tried.subList(0, UUID_TRIES) : u.tried;
        for (SynchedEntityData.DataItem<?> flag : flags) {
            if (budget[0] <= 0) return;
            Trait temp = new Trait(u.label, null, IDENTITY, u.original, -1,
                    flag.getAccessor(), !(Boolean) flag.getValue());
            temp.target = u;
            budget[0] -= 10;
            conditionals.add(temp);
            queueInto(temp, uuids, UUID_TRIES);
        }
        for (Trait t : conditioners) {
            List<Option> picks = new ArrayList<>(t.options);
            picks.removeIf(o -> Objects.equals(o.value, t.originalPart()));
            if (picks.size() > MAX_CONDITIONS) picks = sample(picks, MAX_CONDITIONS);
            for (Option pick : picks) {
                if (budget[0] <= 0) return;
                Trait temp = new Trait(u.label, null, IDENTITY, u.original, -1,
                        t.accessor, compose(t, t.original, pick.value));
                temp.target = u;
                budget[0] -= 10;
                conditionals.add(temp);
                queueInto(temp, uuids, UUID_TRIES);
            }
        }
    }

    private void conditionsFor(Trait u, List<Trait> conditioners, int[] budget) {
            for (Trait t : conditioners) {
                if (t.accessor == u.accessor) continue;
                List<Option> picks = new ArrayList<>(t.options);
                picks.removeIf(o -> Objects.equals(o.value, t.originalPart()));
                if (picks.size() > MAX_CONDITIONS) picks = sample(picks, MAX_CONDITIONS);

                for (Option pick : picks) {
                    if (budget[0] <= 0) return;
                    Trait temp = new Trait(u.label, u.accessor, null, u.original, u.lane,
                            t.accessor, compose(t, t.original, pick.value));
                    temp.target = u;
                    List<Object> values = u.tried.size() > INT_TRIES ? u.tried.subList(0, INT_TRIES) : u.tried;
                    budget[0] -= values.size();
                    conditionals.add(temp);
                    queueInto(temp, values, u.lane == 0 ? LOOK_DRY_RUN : DRY_RUN);
                }
            }
    }

    /**
     * Tries knobs still showing nothing with every condition that revealed
     * something held at once.
     */
    private void planComposite() {
        Map<EntityDataAccessor<?>, Object> rich = new LinkedHashMap<>();
        for (Trait temp : conditionals) {
            if (temp.options.size() < 2) continue;
            if (temp.when == null || temp.twinPass) continue;
            rich.putIfAbsent(temp.when, temp.whenValue);
            Trait v = temp.target;
            for (Option f : temp.options) {
                if (Objects.equals(f.value, v.originalPart())) continue;
                if (v.lane > 0 || v.accessor == null) continue;
                rich.putIfAbsent(v.accessor, compose(v, v.original, f.value));
                break;
            }
        }
        if (rich.isEmpty()) return;
        for (Trait u : candidates) {
            if (revealed(u)) continue;
            Map<EntityDataAccessor<?>, Object> also = new LinkedHashMap<>(rich);
            also.remove(u.accessor);
            if (also.isEmpty()) continue;
            Trait temp = new Trait(u.label, u.accessor, null, u.original, u.lane, null, null);
            temp.target = u;
            temp.also = also;
            List<Object> values = u.tried.size() > INT_TRIES ? u.tried.subList(0, INT_TRIES) : u.tried;
            conditionals.add(temp);
            queueInto(temp, values, DRY_RUN);
        }
    }

    /** Whether a knob showed anything at all, on its own or under any condition. */
    private boolean revealed(Trait u) {
        if (u.options.size() >= 2) return true;
        for (Trait temp : conditionals)
            if (temp.target == u && temp.options.size() >= 2) return true;
        return false;
    }

    private static <T> List<T> sample(List<T> all, int n) {
        List<T> out = new ArrayList<>();
        for (int i = 0; i < n; i++) out.add(all.get(i * all.size() / n));
        return out;
    }

    private void queue(Trait trait, List<Object> values, int dryRun) {
        traits.add(trait);

        // the mob's own value goes first
        if (!trait.slider) {
            Object own = trait.originalPart();
            List<Object> ordered = new ArrayList<>();
            ordered.add(own);
            for (Object v : values) if (!Objects.equals(v, own)) ordered.add(v);
            values = ordered;
        }
        trait.tried = values;
        queueInto(trait, values, dryRun);
    }

    /** Knobs, by accessor and lane or by key, that failed to draw too often. */
    private final Set<Object> undrawable = new HashSet<>();

    /** Cached list of every entity texture. */
    private static List<Identifier> allTextures;
    /** The mob's variant component before any probe. */
    private Object originalVariant;
    private boolean synchedSize;   // a synched size knob exists, so saved ones are skipped

    private final CompoundTag saved;

    void close() {
        for (List<Trait> list : List.of(traits, conditionals)) {
            for (Trait t : list)
                for (Option o : t.options) if (o.picture != null) { o.picture.close(); o.picture = null; }
        }
    }

    /** Queues one draw per value of the knob. */
    private void queueInto(Trait trait, List<Object> values, int dryRun) {
        int[] dry = {0};
        int[] failed = {0};
        Object which = trait.accessor != null ? trait.accessor.id() + "/" + trait.lane : trait.key;
        for (Object value : values) {
            total++;
            work.add(() -> {
                // a knob that keeps failing to draw is given up on
                if (failed[0] >= GIVE_UP || undrawable.contains(which)) return;
                if (dry[0] >= dryRun && !trait.slider
                        && (value instanceof Integer || value instanceof NumericTag || IDENTITY.equals(trait.key))) return;
                if (trait.parent != null && trait.parent.counts()) return;
                if (value instanceof Integer i && (i >= IDENTITY_UNDER && trait.counts())) return;

                drawFailed = false;
                Probe probe = picture(trait, value);
                failed[0] = drawFailed ? failed[0] + 1 : 0;
                if (failed[0] >= GIVE_UP && which != null) undrawable.add(which);
                if (probe == null) {
                    dry[0]++;
                    return;
                }

                // a saved knob keeps the value the save wrote back
                Object stored = trait.key != null && !IDENTITY.equals(trait.key) && lastStored != null ? lastStored : value;
                boolean own = Objects.equals(stored, trait.originalPart());
                if (!own && (LookProbe.broken(probe.picture()) || LookProbe.empty(probe.picture()))) {
                    probe.picture().close();
                    dry[0]++;
                    return;
                }
                if (probe.variant() != null && !Objects.equals(probe.variant(), originalVariant))
                    trait.drivesVariant = true;

                long c0 = System.nanoTime();
                boolean fresh = isNew(trait, probe);
                compareNs += System.nanoTime() - c0;
                if (fresh) {
                    trait.options.add(new Option(stored, probe.picture(), probe.texture(), probe.variant()));
                    dry[0] = 0;
                } else {
                    probe.picture().close();
                    dry[0]++;
                }
            });
        }
    }

    /**
     * Draws the mob with this one value of this one knob, leaving the mob as
     * it found it.
     *
     * @return what the mob looked like, or null when nothing was drawn
     */
    private Probe picture(Trait trait, Object value) {
        if (IDENTITY.equals(trait.key)) return identityPicture(trait, (String) value);
        if (trait.key != null) return savedPicture(trait, (Tag) value);

        SynchedEntityData data = mob.getEntityData();
        Object original = data.get(trait.accessor);
        Object conditionOriginal = trait.when == null ? null : data.get(trait.when);
        Map<EntityDataAccessor<?>, Object> alsoOriginal = new HashMap<>();
        for (EntityDataAccessor<?> a : trait.also.keySet()) alsoOriginal.put(a, data.get(a));
        try {
            for (Map.Entry<EntityDataAccessor<?>, Object> e : trait.also.entrySet()) data.set(e.getKey(), e.getValue());
            if (trait.when != null) data.set(trait.when, trait.whenValue);
            // whether this accessor's string survives a save and load at all
            boolean keeps = value instanceof String && trait.lane < 0 && namesKept.computeIfAbsent(
                    trait.accessor.id(), id -> original instanceof String o && o.equals(afterSave(trait.accessor)));

            data.set(trait.accessor, compose(trait, original, value));
            // a name the save replaces is not drawn; the replacement is queued once instead
            if (keeps && !value.equals(original) && ((String) value).indexOf(':') > 0) {
                Object back = afterSave(trait.accessor);
                if (back instanceof String text && !text.equals(value)) {
                    if (text.indexOf(':') > 0 && fallbacks.add(trait.accessor.id() + "=" + text))
                        queueInto(trait, List.of(text), 1);
                    return null;
                }
            }
            return timed(trait, value);
        } catch (RuntimeException rejected) {
            return null;
        } finally {
            try {
                data.set(trait.accessor, original);
                if (trait.when != null) data.set(trait.when, conditionOriginal);
                for (Map.Entry<EntityDataAccessor<?>, Object> e : alsoOriginal.entrySet()) data.set(e.getKey(), e.getValue());
            } catch (RuntimeException ignored) {}
        }
    }

    /** Draws the mob and records how long the draw and the texture lookup took. */
    private Probe timed(Trait trait, Object value) {
        long t0 = System.nanoTime();
        NativeImage picture = draw();
        long t1 = System.nanoTime();
        if (picture == null && Boolean.getBoolean("terrariums.traitdebug") && debugFails++ < 12)
            LogUtils.getLogger().info("Trait Editor debug: no picture for {} ({} {}) = {} ({} ms)",
                    trait.label, trait.accessor == null ? "-" : trait.accessor.id(), trait.key, value, (t1 - t0) / 1_000_000);
        if (picture == null) return null;
        Identifier texture = LookProbe.texture(mob);
        long t2 = System.nanoTime();
        renderNs += t1 - t0;
        textureNs += t2 - t1;
        if (t2 - t0 > slowestNs) { slowestNs = t2 - t0; slowest = trait.label + "=" + value; }
        return new Probe(picture, texture, variantOf(mob));
    }

    private int debugFails;

    private long savedNs;
    private int savedCount;

    /**
     * Draws the mob with its UUID replaced, skipping the draw when the
     * texture is one already found.
     */
    private Probe identityPicture(Trait trait, String uuid) {
        UUID before = mob.getUUID();
        SynchedEntityData data = mob.getEntityData();
        Object conditionOriginal = trait.when == null ? null : data.get(trait.when);
        try {
            if (trait.when != null) data.set(trait.when, trait.whenValue);
            mob.setUUID(UUID.fromString(uuid));
            Identifier texture = LookProbe.texture(mob);
            if (texture != null) {
                for (Option option : trait.options)
                    if (texture.equals(option.texture)) return null;
            }
            NativeImage picture = draw();
            return picture == null ? null : new Probe(picture, LookProbe.texture(mob), variantOf(mob));
        } catch (RuntimeException rejected) {
            return null;
        } finally {
            mob.setUUID(before);
            try {
                if (trait.when != null) data.set(trait.when, conditionOriginal);
            } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Draws the mob loaded from its save with one tag replaced, timing it.
     *
     * @return null when nothing new was drawn
     */
    private Probe savedPicture(Trait trait, Tag value) {
        long t0 = System.nanoTime();
        savedCount++;
        try {
            return savedPictureInner(trait, value);
        } finally {
            savedNs += System.nanoTime() - t0;
        }
    }

    private Probe savedPictureInner(Trait trait, Tag value) {
        CompoundTag changed = saved.copy();
        changed.put(trait.key, value);
        Tag stored = null;
        try {
            reload(changed);
            // what the save writes back, which may differ from what was loaded
            try {
                stored = LegacyTags.saveEntity(mob).get(trait.key);
            } catch (RuntimeException e) {}
            lastStored = stored != null ? stored : value;
            for (Option option : trait.options)
                if (option.value.equals(lastStored)) return null;
            NativeImage picture = draw();
            return picture == null ? null : new Probe(picture, LookProbe.texture(mob), variantOf(mob));
        } catch (RuntimeException rejected) {
            return null;
        } finally {
            reload(saved);
        }
    }

    private NativeImage draw() {
        int before = LookProbe.failures;
        NativeImage picture = LookProbe.render(mob, framing);
        if (LookProbe.failures != before) drawFailed = true;
        return picture;
    }

    /** Loads the mob from a save, lets it settle and neutralises it. */
    private void reload(CompoundTag save) {
        try {
            TraitEditorClient.load(mob, save);
        } catch (RuntimeException ignored) {}
        TraitEditorClient.settle(mob);
        neutral();
    }

    /** Makes the mob grown and turns off youth and pose flags, so every draw starts from one place. */
    private void neutral() {
        if (mob instanceof AgeableMob ageable && ageable.isBaby()) ageable.setAge(0);
        mob.tickCount = 0;
        for (SynchedEntityData.DataItem<?> item : SynchedData.items(mob.getEntityData())) {
            Field f = every.get(item.getAccessor().id());
            if (f == null || !(item.getValue() instanceof Boolean on) || !on) continue;
            List<String> w = TraitRules.words(TraitRules.fieldName(f));
            if (!TraitRules.has(w, YOUTH) && !TraitRules.has(w, POSE)) continue;
            if (TraitRules.has(w, TraitRules.LOOK)) continue;
            try { mob.getEntityData().set(item.getAccessor(), Boolean.FALSE); } catch (RuntimeException ignored) {}
        }
    }

    /** Whether a draw differs from every option already kept. */
    private boolean isNew(Trait trait, Probe probe) {
        List<Option> against = trait.options;
        // a twin pass compares against what its target already found too
        if (trait.twinPass) {
            against = new ArrayList<>(trait.target.options);
            against.addAll(trait.options);
        }

        // UUIDs are told apart by texture
        if (IDENTITY.equals(trait.key) && probe.texture() != null) {
            for (Option option : against)
                if (probe.texture().equals(option.texture)) return false;
            return true;
        }

        // compared by picture unless the knob drives the variant component
        if (!trait.drivesVariant && !(trait.twinPass && trait.target.drivesVariant) || probe.variant() == null) {
            int bar = Math.max(8, noise * 3);
            for (Option option : against) {
                if (option.picture == null) continue;
                int d = LookProbe.difference(option.picture, probe.picture());
                if (d <= 2) return false;
                if (d > bar) continue;

                // a close picture still counts as new when drawn from another texture
                boolean otherTexture = probe.texture() != null && option.texture != null
                        && !probe.texture().equals(option.texture);
                if (!otherTexture) return false;
            }
            return true;
        }

        for (Option option : against)
            if (Objects.equals(option.variant, probe.variant())) return false;
        return true;
    }

    private static List<Object> range(int from, int to) {
        List<Object> out = new ArrayList<>();
        // 1 and 0 first, -1 last
        if (to > 1) out.add(1);
        if (from <= 0) out.add(0);
        for (int i = Math.max(2, from); i < to; i++) out.add(i);
        if (from < 0) out.add(-1);
        return out;
    }

    private static List<Object> floats(float current) {
        List<Object> out = new ArrayList<>();
        out.add(current);
        // a value at or below zero gets fixed guesses instead of multiples
        if (current > 0) {
            out.add(current * 0.5f);
            out.add(current * 2f);
        } else {
            out.add(0.5f);
            out.add(1f);
            out.add(2f);
        }
        return out;
    }
    private List<Object> values(Object current, Field field) {
        List<Object> out = new ArrayList<>();
        if (current instanceof Boolean) {
            out.add(false);
            out.add(true);
        } else if (current instanceof Byte) {
            for (int i = 0; i < 16; i++) out.add((byte) i);
        } else if (current instanceof Integer) {
            out.addAll(range(-1, INT_TRIES));
        } else if (current instanceof Holder<?> holder) {
            ResourceKey<?> key = holder.unwrapKey().orElse(null);
            if (key != null && Minecraft.getInstance().level != null)
                registryHolders(key.registry(), holder, out);
        } else if (current instanceof String text) {
            out.addAll(nameCandidates(text, field));
        } else {
            Registry<Object> builtin = TraitRules.builtinRegistryOf(current);
            if (builtin != null) {
                out.add(current);
                for (Object entry : builtin) if (entry != current) out.add(entry);
            }
        }
        return out;
    }

    /** What to write over a saved tag, of the tag's own type. */
    private List<Object> savedValues(Tag tag) {
        List<Object> out = new ArrayList<>();
        if (tag instanceof ByteTag) {
            for (int i = 0; i < 16; i++) out.add(ByteTag.valueOf((byte) i));
        } else if (tag instanceof ShortTag) {
            for (int i = 0; i < INT_TRIES; i++) out.add(ShortTag.valueOf((short) i));
            out.add(ShortTag.valueOf((short) -1));
        } else if (tag instanceof IntTag) {
            for (int i = 0; i < INT_TRIES; i++) out.add(IntTag.valueOf(i));
            out.add(IntTag.valueOf(-1));
        } else if (tag instanceof StringTag s) {
            for (String name : nameCandidates(s.value(), null))
                out.add(StringTag.valueOf(name));
        }
        return out;
    }

    /**
     * What a string look of a mob could be called, in the order it is tried:
     * the current one, the names of look enums in the mob's classes, names
     * made from the mob's texture files, and last the default.
     */
    private List<String> nameCandidates(String current, Field field) {
        Set<String> names = new LinkedHashSet<>();
        names.add(current);

        for (Class<?> c = mob.getClass(); c != null && c != Object.class; c = c.getSuperclass())
            enumNames(c, names);
        if (field != null) enumNames(field.getDeclaringClass(), names);

        int colon = current.indexOf(':');
        String namespace = colon > 0 ? current.substring(0, colon) : null;
        String mobName = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath();
        for (Identifier texture : textures()) {
            String path = texture.getPath();
            String file = path.substring(path.lastIndexOf('/') + 1, path.length() - ".png".length());
            // the file name with and without the mob's prefix, each also without its last suffix
            Set<String> forms = new LinkedHashSet<>();
            for (String f : List.of(file,
                    file.startsWith(mobName + "_") ? file.substring(mobName.length() + 1) : file)) {
                int cut = f.lastIndexOf('_');
                if (cut > 0) forms.add(f.substring(0, cut));
                forms.add(f);
            }
            for (String name : forms) {
                if (namespace == null) names.add(name);
                else {
                    names.add(texture.getNamespace() + ":" + name);
                    names.add(namespace + ":" + name);
                }
            }
        }
        names.add(namespace == null ? "default" : "minecraft:default");

        List<String> out = new ArrayList<>();
        for (String name : names) {
            if (out.size() >= MAX_NAMES) break;
            out.add(name);
        }
        return out;
    }

    /** Drops the cached texture list. */
    static void forgetTextures() {
        allTextures = null;
    }

    /** The entity textures in this mob's folder, without emissive and overlay files. */
    private List<Identifier> textures() {
        if (allTextures == null) {
            try {
                allTextures = Minecraft.getInstance().getResourceManager()
                        .listResources("textures/entity", rl -> rl.getPath().endsWith(".png")).keySet().stream()
                        .sorted().toList();
            } catch (RuntimeException failed) {
                allTextures = List.of();
            }
        }
        String mobName = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath();
        String folder = "/" + mobName + "/";
        return allTextures.stream()
                .filter(rl -> rl.getPath().contains(folder)
                        && !rl.getPath().endsWith("_e.png") && !rl.getPath().contains("/overlay"))
                .toList();
    }

    /** Adds the constant names of look enums nested in a class. */
    private static void enumNames(Class<?> owner, Set<String> into) {
        if (owner.getName().startsWith("net.minecraft.") && TraitRules.STATE_CLASSES.contains(owner.getSimpleName()))
            return;
        for (Class<?> nested : owner.getDeclaredClasses()) {
            if (!nested.isEnum() || !TraitRules.has(TraitRules.words(nested.getSimpleName()), TraitRules.LOOK))
                continue;
            for (Object constant : nested.getEnumConstants()) {
                if (constant instanceof StringRepresentable s) into.add(s.getSerializedName());
                into.add(((Enum<?>) constant).name().toLowerCase(Locale.ROOT));
                into.add(((Enum<?>) constant).name());
            }
        }
    }

    /**
     * The holders in the registry's tags named after this mob, the current
     * one first, or every holder when no such tag exists.
     */
    private void registryHolders(Identifier registryId, Holder<?> current, List<Object> out) {
        ResourceKey registryKey = ResourceKey.createRegistryKey(registryId);
        Registry<Object> registry = (Registry) Minecraft.getInstance().level.registryAccess().lookup(registryKey).orElse(null);
        if (registry == null) return;

        String mobName = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath();
        Set<Object> own = new LinkedHashSet<>();
        registry.getTags()
                .filter(pair -> {
                    String tag = pair.key().location().getPath();
                    return tag.equals(mobName) || tag.endsWith("/" + mobName);
                })
                .forEach(pair -> pair.forEach(own::add));

        if (own.isEmpty()) registry.listElements().forEach(out::add);
        else {
            out.add(current);
            for (Object holder : own) if (holder != current) out.add(holder);
        }
    }

    /** The whole value with the knob's lane replaced by the option. */
    static Object compose(Trait trait, Object base, Object option) {
        return compose(trait.lane, base, option);
    }

    static Object compose(int lane, Object base, Object option) {
        if (lane < 0) return option;
        int shift = 8 * lane;
        return ((Integer) base & ~(0xFF << shift)) | (((Integer) option & 0xFF) << shift);
    }

    /**
     * Drops options of later lanes and saved tags whose picture an earlier
     * knob already produced.
     */
    private void dropRepeats() {
        int bar = Math.max(8, noise * 3);
        for (Trait trait : traits) {
            if (trait.slider || IDENTITY.equals(trait.key)) continue;
            if (trait.lane < 1 && trait.key == null) continue;

            Object own = trait.originalPart();
            trait.options.removeIf(option -> {
                if (Objects.equals(option.value, own) || option.picture == null) return false;
                for (Trait other : traits) {
                    boolean earlier = trait.key != null
                            ? (other.key == null && !other.slider)
                            : other.accessor == trait.accessor && other.lane >= 0 && other.lane < trait.lane;
                    if (!earlier) continue;
                    for (Option seen : other.options) {
                        if (seen.picture == null) continue;
                        if (LookProbe.difference(seen.picture, option.picture) <= bar) {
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

    /**
     * Collects what each knob offers, releases the pictures, and describes
     * what is left.
     */
    private void finish() {
        // a knob that showed nothing on its own requires the condition that revealed most
        List<Trait> hiddenOnes = new ArrayList<>(candidates);
        if (identity != null) hiddenOnes.add(identity);
        for (Trait u : hiddenOnes) {
            if (u.options.size() >= 2) continue;

            Trait best = null;
            for (Trait temp : conditionals) {
                if (temp.target != u || temp.when == null || temp.twinPass || temp.options.size() < 2) continue;
                if (best == null || temp.options.size() > best.options.size()) best = temp;
            }
            if (best != null) {
                u.requires = best.when;
                u.requiresValue = best.whenValue;
            } else {
                // from a composite pass, the flag whose name shares most words with the knob
                for (Trait temp : conditionals) {
                    if (temp.target != u || temp.also.isEmpty() || temp.options.size() < 2) continue;
                    EntityDataAccessor<?> pickKey = null;
                    int bestOverlap = -1;
                    for (Map.Entry<EntityDataAccessor<?>, Object> e : temp.also.entrySet()) {
                        if (!(e.getValue() instanceof Boolean)) continue;
                        Field f = every.get(e.getKey().id());
                        if (f == null) continue;
                        List<String> w = new ArrayList<>(TraitRules.words(TraitRules.fieldName(f)));
                        w.retainAll(TraitRules.words(u.label));
                        if (w.size() > bestOverlap) { bestOverlap = w.size(); pickKey = e.getKey(); }
                    }
                    if (pickKey != null) {
                        u.requires = pickKey;
                        u.requiresValue = temp.also.get(pickKey);
                    }
                    break;
                }
            }
        }

        for (Trait temp : conditionals) {
            if (temp.target == identity
                    && (temp.options.size() < 2 || identity.requires != temp.when
                    || !Objects.equals(identity.requiresValue, temp.whenValue))) continue;
            if (temp.twinPass && !temp.options.isEmpty()) temp.target.twin = temp.twin;
            for (Option found : temp.options) {
                List<Option> own = temp.target.options;
                int at = -1;
                for (int i = 0; i < own.size(); i++) if (Objects.equals(own.get(i).value, found.value)) at = i;
                if (at < 0) own.add(new Option(found.value, null, found.texture, found.variant));
                else if (temp.target == identity) {
                    // the texture found under the condition replaces the one found without it
                    own.set(at, new Option(found.value, null, found.texture, found.variant));
                }
            }
        }

        if (Boolean.getBoolean("terrariums.traitdebug")) {
            for (Trait t : traits) LogUtils.getLogger().info(
                    "Trait Editor debug: {} lane {} key {} options {} tried {} requires {} twin {} values {} textures {}",
                    t.label, t.lane, t.key, t.options.size(), t.tried.size(),
                    t.requires == null ? "-" : t.requires.id() + "=" + t.requiresValue,
                    t.twin == null ? "-" : t.twin.label,
                    t.options.stream().map(o -> String.valueOf(o.value)).toList(),
                    t.options.stream().map(o -> o.texture == null ? "?" : o.texture.getPath()
                            .substring(o.texture.getPath().lastIndexOf('/') + 1)).toList());
            LogUtils.getLogger().info("Trait Editor debug: flags {} candidates {} conditionals {}",
                    flags.size(), candidates.size(), conditionals.size());
            for (Trait temp : conditionals) {
                if (temp.options.size() < 2 && !temp.twinPass) continue;
                LogUtils.getLogger().info("Trait Editor debug:   for {} when {}={} twin {} found {}",
                        temp.target.label, temp.when == null ? "-" : temp.when.id(), temp.whenValue, temp.twinPass,
                        temp.options.stream().map(o -> String.valueOf(o.value)).toList());
            }
        }
        List<TraitSpec> specs = new ArrayList<>();
        Set<String> labels = new HashSet<>();
        // knobs that are another knob's twin get no row of their own
        Set<Trait> partners = Collections.newSetFromMap(new IdentityHashMap<>());
        // of two knobs twinned to each other, only the one with more options keeps the pairing
        for (Trait t : traits)
            if (t.twin != null && t.twin.twin == t) {
                Trait keeps = t.options.size() >= t.twin.options.size() ? t : t.twin;
                (keeps == t ? t.twin : t).twin = null;
            }
        for (Trait t : traits) if (t.twin != null) partners.add(t.twin);
        for (Trait t : traits) {
            if (partners.contains(t)) continue;
            try {
                TraitSpec spec = spec(t);
                if (spec == null) continue;
                if (!labels.add(spec.label))
                    spec = spec.relabel(spec.label + " (" + owner(spec) + ")");
                specs.add(spec);
            } catch (RuntimeException odd) {
                LogUtils.getLogger().warn("Trait Editor: could not describe {}", t.label, odd);
            }
        }
        close();
        result = specs;
        LogUtils.getLogger().info(
                "Trait Editor: studied {} in {} ms ({} pictures; drawing {} ms, textures {} ms, comparing {} ms; slowest {} ms at {}; {} save probes {} ms)",
                BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()),
                (System.nanoTime() - started) / 1_000_000, done,
                renderNs / 1_000_000, textureNs / 1_000_000, compareNs / 1_000_000, slowestNs / 1_000_000, slowest,
                savedCount, savedNs / 1_000_000);
    }

    private TraitSpec spec(Trait t) {
        if (IDENTITY.equals(t.key)) {
            if (t.options.size() < 2) return null;
            List<JsonElement> values = new ArrayList<>();
            List<String> names = new ArrayList<>();
            List<Identifier> textures = new ArrayList<>();
            for (int i = 0; i < t.options.size(); i++) {
                values.add(new JsonPrimitive((String) t.options.get(i).value));
                textures.add(t.options.get(i).texture);
                names.add(Component.translatable("screen.natureworkshop.trait_editor.look", i + 1).getString());
            }
            // names from the textures replace the numbered ones when they are all present and distinct
            List<String> fromTextures = TraitNames.forTextures(textures,
                    BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath());
            if (fromTextures != null && fromTextures.stream().allMatch(Objects::nonNull)
                    && new HashSet<>(fromTextures).size() == fromTextures.size())
                names = fromTextures;
            TraitSpec identitySpec = new TraitSpec(t.label, TraitSpec.Kind.IDENTITY, -1, IDENTITY,
                    -1, TraitSpec.Type.STRING, null, 0, values, names, false, 0, 0);
            if (t.requires != null) identitySpec = identitySpec.requiring(t.requires.id(),
                    TraitSpec.encode(t.requiresValue), TraitSpec.typeOf(t.requiresValue), TraitSpec.registryOf(t.requiresValue));
            return identitySpec;
        }

        TraitSpec.Kind kind = t.key != null ? TraitSpec.Kind.SAVED : TraitSpec.Kind.SYNCHED;
        int id = t.accessor == null ? -1 : t.accessor.id();
        Object sample = t.originalPart();

        if (t.slider) {
            if (t.options.size() < 2) return null;
            boolean floating = sample instanceof Float || sample instanceof FloatTag || sample instanceof DoubleTag;
            double lo, hi;
            if (floating) {
                double c = sample instanceof NumericTag n ? n.doubleValue() : ((Number) sample).doubleValue();
                lo = c > 0 ? c * 0.25 : 0;
                hi = c > 0 ? c * 4 : 2;
            } else {
                lo = Double.MAX_VALUE;
                hi = -Double.MAX_VALUE;
                for (Option o : t.options) {
                    double v = o.value instanceof NumericTag n ? n.doubleValue() : ((Number) o.value).doubleValue();
                    lo = Math.min(lo, v);
                    hi = Math.max(hi, v);
                }
            }
            return new TraitSpec(t.label, kind, id, t.key, -1, TraitSpec.typeOf(sample),
                    null, 0, List.of(), List.of(), true, lo, hi);
        }

        if (t.options.size() < 2) return null;
        // options drawn with an error texture go, apart from the mob's own
        List<Option> options = new ArrayList<>(t.options);
        Object ownValue = t.originalPart();
        options.removeIf(o -> !Objects.equals(o.value, ownValue) && o.texture != null && errorTexture(o.texture));
        // a known table of names bounds the int values
        String knownKey = t.field == null ? null
                : t.field.getDeclaringClass().getSimpleName() + "." + TraitRules.fieldName(t.field)
                + "#" + Math.max(0, t.lane);
        int table = TraitNames.knownSize(knownKey);
        if (table > 0) options.removeIf(o -> o.value instanceof Integer i && (i < 0 || i >= table));
        // sorted by value only where all values are whole numbers
        if (options.stream().allMatch(o -> o.value instanceof Number && !(o.value instanceof Float)))
            options.sort(Comparator.comparingInt(o -> ((Number) o.value).intValue()));

        // values a getter maps to the same enum constant are one option
        if (TraitNames.knownSize(knownKey) == 0 && options.size() > 1) {
            List<Object> raw = new ArrayList<>();
            for (Option o : options) raw.add(o.value);
            List<Object> constants = getterConstants(t, raw);
            if (constants != null) {
                // the mob's own value, or else the one matching the constant's ordinal, stands for the constant
                Map<Object, Option> keep = new LinkedHashMap<>();
                for (int i = 0; i < options.size(); i++) {
                    Object c = constants.get(i);
                    Option o = options.get(i);
                    Option had = keep.get(c);
                    boolean own = Objects.equals(o.value, ownValue);
                    boolean numbered = c instanceof Enum<?> e && o.value instanceof Integer n && n == e.ordinal();
                    boolean hadOwn = had != null && Objects.equals(had.value, ownValue);
                    if (had == null || !hadOwn && (own || numbered)) keep.put(c, o);
                }
                options = new ArrayList<>(keep.values());
                options.sort(Comparator.comparingInt(o -> ((Number) o.value).intValue()));
            }
        }

        List<Object> values = new ArrayList<>();
        List<Identifier> textures = new ArrayList<>();
        List<Object> variants = new ArrayList<>();
        List<JsonElement> encoded = new ArrayList<>();
        for (Option o : options) {
            JsonElement e = TraitSpec.encode(o.value);
            if (e == null) continue;
            values.add(o.value);
            textures.add(o.texture);
            // variants are passed for naming only when this knob drives them
            variants.add(t.drivesVariant ? o.variant : null);
            encoded.add(e);
        }
        if (values.size() < 2) return null;

        String known = t.field == null ? null
                : t.field.getDeclaringClass().getSimpleName() + "." + TraitRules.fieldName(t.field) + "#"
                + Math.max(0, t.lane);
        List<Class<?>> owners = new ArrayList<>();
        owners.add(mob.getClass());
        if (t.field != null) owners.add(t.field.getDeclaringClass());
        List<String> names = TraitNames.name(t.label, values, known, owners, textures,
                BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath(), variants);

        // without a known table, names from an enum getter win
        if (TraitNames.knownSize(known) == 0) {
            List<String> fromGetter = getterNames(t, values);
            if (fromGetter != null) names = fromGetter;
        }

        // blank names become the plain label
        List<String> resolved = names;
        names = new ArrayList<>(resolved);
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i) == null || names.get(i).isBlank())
                names.set(i, Component.translatable("screen.natureworkshop.trait_editor.plain").getString());
        }
        if (t.rgb) {
            List<String> c = new ArrayList<>(names);
            for (int i = 0; i < values.size(); i++)
                if (Objects.equals(values.get(i), t.originalPart()) && values.get(i) instanceof Integer rgb)
                    c.set(i, Component.translatable("screen.natureworkshop.trait_editor.custom",
                            TraitNames.nearestDye(rgb)).getString());
            names = c;
        }

        String registry = TraitSpec.registryOf(sample);
        int size = 0;
        if (sample instanceof Holder) {
            Registry<?> live = new TraitSpec(t.label, kind, id, t.key, t.lane, TraitSpec.Type.HOLDER,
                    registry, 0, List.of(), List.of(), false, 0, 0).liveRegistry();
            size = live == null ? 0 : live.size();
        }

        TraitSpec.Type type = t.lane >= 0 ? TraitSpec.Type.INT : TraitSpec.typeOf(sample);
        TraitSpec spec = new TraitSpec(t.label, kind, id, t.key, t.lane, type, registry, size,
                encoded, names, false, 0, 0);
        if (t.twin != null && t.twin.accessor != null) spec.twinId = t.twin.accessor.id();
        if (t.requires != null) spec = spec.requiring(t.requires.id(),
                TraitSpec.encode(t.requiresValue), TraitSpec.typeOf(t.requiresValue), TraitSpec.registryOf(t.requiresValue));
        return spec;
    }

    /**
     * Names from the enum constants a getter of the mob returns for each
     * value, or null when there are none or they are not distinct.
     */
    private List<String> getterNames(Trait t, List<Object> values) {
        List<Object> constants = getterConstants(t, values);
        if (constants == null) return null;
        List<String> out = new ArrayList<>();
        for (Object constant : constants)
            out.add(TraitNames.pretty(constant instanceof StringRepresentable s ? s.getSerializedName()
                    : ((Enum<?>) constant).name()));
        return new HashSet<>(out).size() == out.size() ? out : null;
    }

    /**
     * The constant an enum getter named like the knob returns for every
     * value, or null when no getter answers for all of them.
     */
    private List<Object> getterConstants(Trait t, List<Object> values) {
        if (t.accessor == null || !values.stream().allMatch(v -> v instanceof Integer)) return null;

        Set<String> labelWords = new HashSet<>(TraitRules.words(t.label));
        List<java.lang.reflect.Method> getters = new ArrayList<>();
        for (Class<?> c = mob.getClass(); c != null && c != Object.class
                && !c.getName().startsWith("net.minecraft."); c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                if (m.getParameterCount() != 0 || !m.getReturnType().isEnum()
                        || java.lang.reflect.Modifier.isStatic(m.getModifiers())) continue;
                List<String> w = new ArrayList<>(TraitRules.words(m.getName()));
                w.removeAll(List.of("GET", "IS", "HAS"));
                if (w.stream().anyMatch(labelWords::contains)) getters.add(m);
            }
        }

        SynchedEntityData data = mob.getEntityData();
        for (java.lang.reflect.Method getter : getters) {
            Object original = data.get(t.accessor);
            List<Object> out = new ArrayList<>();
            try {
                getter.setAccessible(true);
                for (Object v : values) {
                    data.set(t.accessor, compose(t, original, v));
                    Object constant = getter.invoke(mob);
                    if (constant == null) { out.clear(); break; }
                    out.add(constant);
                }
            } catch (Exception odd) {
                out.clear();
            } finally {
                try { data.set(t.accessor, original); } catch (RuntimeException ignored) {}
            }
            if (out.size() == values.size() && new HashSet<>(out).size() > 1) return out;
        }
        return null;
    }

    /** The mod most of a knob's namespaced values come from, for telling equal labels apart. */
    private static String owner(TraitSpec spec) {
        Map<String, Integer> counts = new HashMap<>();
        for (JsonElement e : spec.values) {
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) continue;
            String v = e.getAsString().replace("\"", "");
            int colon = v.indexOf(':');
            if (colon > 0 && !v.startsWith("minecraft:")) counts.merge(v.substring(0, colon), 1, Integer::sum);
        }
        String best = counts.entrySet().stream().max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey).orElse(null);
        return best == null ? "2" : TraitCache.modName(best);
    }

    /** Whether a texture file is named like an error or placeholder sprite. */
    private static boolean errorTexture(Identifier texture) {
        String file = texture.getPath().substring(texture.getPath().lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        for (String word : List.of("bug", "missing", "error", "invalid", "unknown", "null", "placeholder"))
            if (file.contains(word)) return true;
        return false;
    }

    /** What a thing would be called on its own, from the data field it is. */
    static String label(String field) {
        List<String> parts = new ArrayList<>(TraitRules.words(field));
        if (!parts.isEmpty() && parts.get(0).equals("DATA")) parts.remove(0);
        if (!parts.isEmpty() && parts.get(0).equals("ID")) parts.remove(0);
        if (parts.size() > 1 && parts.get(parts.size() - 1).equals("ID")) parts.remove(parts.size() - 1);
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (out.length() > 0) out.append(' ');
            out.append(part.charAt(0)).append(part.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.length() == 0 ? field : out.toString();
    }
}
