package com.torlevik.natureworkshop.traiteditor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_2378;
import net.minecraft.class_2940;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * The part of the trait editor that decides what is editable, and nothing else: no entities,
 * no network, no screens.
 */
public final class TraitRules {

    private TraitRules() {
    }

    /**
     * Vanilla base classes whose own synced fields are never editable, unless every field is
     * asked for.
     */
    public static final Set<String> STATE_CLASSES = Set.of(
        "Entity", "LivingEntity", "Mob", "PathfinderMob", "AgeableMob",
        "Animal", "TamableAnimal", "ShoulderRidingEntity",
        "AbstractHorse", "AbstractChestedHorse",
        "AbstractFish", "AbstractSchoolingFish", "WaterAnimal", "AgeableWaterCreature",
        "Raider", "AbstractVillager", "AbstractIllager", "Monster",
        "AbstractGolem", "FlyingMob"
    );

    /**
     * Words for how a mob looks. Any word of a field's name that begins with one of these
     * counts as a match.
     */
    public static final Set<String> LOOK = Set.of(
        "VARIANT", "VARIATION", "TYPE", "SUBTYPE", "COLOR", "COLOUR", "SKIN", "PATTERN", "BREED",
        "TEXTURE", "SPECIES", "MORPH", "COAT", "MARK", "GENE", "STYLE", "LOOK", "APPEAR", "KIND",
        "FORM", "WOOL", "SHADE", "HUE", "TINT", "DYE", "COLLAR", "MODEL", "FUR", "FEATHER", "FIN",
        "TAIL", "SHELL", "SPOT", "STRIPE",
        "SIZE", "SCALE", "HORN", "MANE", "PLUMAGE", "SCALES"
    );

    /** Words for behaviour rather than looks. */
    public static final Set<String> STATE = Set.of(
        "FLY", "SIT", "ANGRY", "ANGER", "ATTACK", "SLEEP", "AGE", "OWNER", "TAME", "SADDLE", "CHEST",
        "BOOST", "CHARGE", "DANCE", "EAT", "JUMP", "AIR", "FUSE", "POSE", "STATE", "TARGET", "HEALTH",
        "COMMAND", "FLAG", "HOME", "POS", "LEASH", "LOVE", "SWIM", "DIVE", "SPRINT", "MOVE", "HUNGER",
        "THIRST", "SCARED", "PANIC", "CLIMB", "LAUNCH", "HURT", "DEAD", "SHOOT", "BEG", "ARMOR",
        "ARMOUR", "DAYS", "ALIVE", "BABY", "CHILD", "ADULT", "GROW", "BUCKET", "PERSIST", "TRUST",
        "PLAY", "ROLL", "STRAF", "HELD", "CARRY", "MOOD", "MOIST", "WET", "STAND", "RIDE", "OPEN",
        "DISPLAY", "NAME", "PET", "BRED", "MODE"
    );

    /** Animation, clocks, timers and sounds: a field under one of these is never editable. */
    public static final Set<String> HARD_STATE = Set.of(
        "FRAME", "TICK", "TIMER", "TIME", "COUNTER", "COUNT", "ANIM", "PROGRESS", "COOLDOWN",
        "SPIN", "DELAY", "APRIL", "FOOLS", "PRANK", "JOKE", "SCARE", "SOUND", "VOICE"
    );

    /** What a player has put on or given the mob, as distinct from what the mob is. */
    public static final Set<String> GARMENT = Set.of(
        "ARMOR", "ARMOUR", "CARPET", "SADDLE", "CHEST", "COLLAR", "DECOR", "BANNER", "HARNESS",
        "GEAR", "BAG", "EQUIP", "BLANKET", "CLOTH", "HAT", "SWEATER", "TRADER", "ITEM", "HELD",
        "BRIDLE", "REIN"
    );

    /**
     * Split a field's name into the single words it is made of.
     * {@code field_41740 → [FIELD, 41740]}, {@code PATTERN → [PATTERN]},
     * {@code isVariableSize → [IS, VARIABLE, SIZE]}.
     */
    public static List<String> words(String name) {
        List<String> out = new ArrayList<>();
        // Turn camelCase into underscores, then split on underscores and spaces.
        String spaced = name.replaceAll("([a-z0-9])([A-Z])", "$1_$2");
        for (String part : spaced.split("[_ ]")) {
            if (!part.isEmpty()) out.add(part.toUpperCase(Locale.ROOT));
        }
        return out;
    }

    public static boolean has(List<String> words, Set<String> set) {
        for (String w : words) {
            for (String k : set) {
                // Words match by prefix, so COLORS matches COLOR and SITTING matches SIT. An empty
                // word list matches nothing.
                if (w.startsWith(k)) return true;
            }
        }
        return false;
    }

    public static final Set<String> AMOUNT = Set.of("SIZE", "SCALE");

    /**
     * The built-in registry {@code value} is a member of, or {@code null} when it is in none
     * of them.
     */
    @SuppressWarnings("unchecked")
    public static class_2378<Object> builtinRegistryOf(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean || value instanceof String) return null;
        for (class_2378<?> registry : class_7923.field_41167) {
            // Raw, so a value of unknown type can be looked up in it.
            class_2378 raw = registry;
            class_2960 key = raw.method_10221(value);
            // A value counts as a member only when its id looks up to this very instance. The
            // first registry in iteration order that passes is returned.
            if (key != null && raw.method_10223(key) == value) return raw;
        }
        return null;
    }

    /** What a field is called, for the screen and the filter. See {@link Names}. */
    public static String fieldName(Field field) {
        return Names.of(field);
    }

    /** Whether a synced field with this name may be edited. */
    public static boolean editableName(String name) {
        List<String> w = words(name);
        // Timer and gear words veto even a look word. COLLAR_COLOR splits into [COLLAR, COLOR],
        // and COLLAR is in GARMENT, so that field is not editable.
        if (has(w, HARD_STATE) || has(w, GARMENT)) return false;
        // An -ING word with no look word beside it names something the mob is doing.
        if (!has(w, LOOK) && w.stream().anyMatch(x -> x.length() > 4 && x.endsWith("ING"))) return false;
        // A state word is allowed only beside a look word, as in BABY_COLOR. A name with neither
        // kind of word is editable, as with field_41740.
        return !has(w, STATE) || has(w, LOOK);
    }

    /** Whether a saved tag with this key may be edited: it has to name a look, and no timer or gear. */
    public static boolean editableKey(String key) {
        List<String> w = words(key);
        // Unlike a synced name, a saved key must contain a look word to be editable.
        return has(w, LOOK) && !has(w, HARD_STATE) && !has(w, GARMENT);
    }

    /** Whether the synced field with this id may be edited on this entity. */
    public static boolean editable(class_1297 entity, int dataId) {
        // Ids from the STATE_CLASSES base classes are missing from this map, so their fields are
        // never editable here.
        Field field = accessorFields(entity.getClass(), false).get(dataId);
        return field != null && editableName(fieldName(field));
    }

    /** Data accessor id to the field which declares it, per class. */
    private static final Map<Class<?>, Map<Integer, Field>> OWN = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Map<Integer, Field>> EVERY = new ConcurrentHashMap<>();

    /** Each accessor id of this class and its superclasses, to the field it lives in. */
    public static Map<Integer, Field> accessorFields(Class<?> type, boolean everything) {
        // Each class is scanned once per flag. The returned map is the shared cached one, not a
        // copy.
        return (everything ? EVERY : OWN).computeIfAbsent(type, t -> scan(t, everything));
    }

    private static Map<Integer, Field> scan(Class<?> type, boolean everything) {
        Map<Integer, Field> out = new HashMap<>();
        // The walk starts at type and goes up. putIfAbsent keeps the field nearest to type, and a
        // state class further up removes its ids even when a subclass already put them. A class
        // counts as state only when it is under net.minecraft. and its simple name is in
        // STATE_CLASSES.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            // Ids of the vanilla base classes are dropped unless every field is asked for.
            boolean state = !everything && c.getName().startsWith("net.minecraft.") && STATE_CLASSES.contains(Names.simple(c));
            for (Field f : c.getDeclaredFields()) {
                // Only static fields of the accessor type are read, which is why get(null) works.
                if (!Modifier.isStatic(f.getModifiers())
                        || !class_2940.class.isAssignableFrom(f.getType())) continue;
                try {
                    f.setAccessible(true);
                    class_2940<?> accessor = (class_2940<?>) f.get(null);
                    if (accessor == null) continue;
                    if (state) out.remove(accessor.method_12713()); else out.putIfAbsent(accessor.method_12713(), f);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // A field that cannot be read is skipped.
                }
            }
        }
        return out;
    }

}
