package com.torlevik.zoosigns;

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
 * Tells a trait worth showing apart from noise by the words in a field's name:
 * "variant", "colour", "breed" say what an animal is; "armor", "carpet" say
 * something is worn; timers and counters are noise.
 */
public final class TraitRules {
    private TraitRules() {}

    /** A name as words — filing customs differ on where the joins go. <p> */
    public static List<String> words(String name) {
        List<String> out = new ArrayList<>();
        for (String part : name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").split("[_ ]"))
            if (!part.isEmpty()) out.add(part.toUpperCase(Locale.ROOT));
        return out;
    }

    /** Whether any of a name's words starts with a rule word. <p> */
    public static boolean has(List<String> words, Set<String> rules) {
        // Prefix match, so "SPOTTED" counts as SPOT and "FINISH" counts as FIN.
        for (String w : words) for (String rule : rules) if (w.startsWith(rule)) return true;
        return false;
    }

    /** Vanilla base classes whose synched values are state, never traits. <p> */
    public static final Set<String> STATE_CLASSES = Set.of(
            "Entity", "LivingEntity", "Mob", "PathfinderMob", "AgeableMob",
            "Animal", "TamableAnimal", "ShoulderRidingEntity",
            "AbstractHorse", "AbstractChestedHorse",
            "AbstractFish", "AbstractSchoolingFish", "WaterAnimal", "AgeableWaterCreature",
            "Raider", "AbstractVillager", "AbstractIllager", "Monster",
            "AbstractGolem", "FlyingMob");

    /** Look, and as close to a name as fields get. <p> */
    public static final Set<String> LOOK = Set.of("VARIANT", "VARIATION", "TYPE", "SUBTYPE",
            "COLOR", "COLOUR", "SKIN", "PATTERN", "BREED", "TEXTURE", "SPECIES",
            "MORPH", "COAT", "MARK", "GENE", "STYLE", "LOOK", "APPEAR",
            "KIND", "FORM", "WOOL", "SHADE", "HUE", "TINT", "DYE", "COLLAR",
            "MODEL", "FUR", "FEATHER", "FIN", "TAIL", "SHELL", "SPOT", "STRIPE",
            "SIZE", "SCALE", "HORN", "MANE", "PLUMAGE", "SCALES");

    /** Moments: things that happened to one, not what one is. <p> */
    public static final Set<String> STATE = Set.of("FLY", "SIT", "ANGRY", "ANGER",
            "ATTACK", "SLEEP", "AGE", "OWNER", "TAME", "SADDLE", "CHEST", "BOOST",
            "CHARGE", "DANCE", "EAT", "JUMP", "AIR", "FUSE", "POSE", "STATE",
            "TARGET", "HEALTH", "COMMAND", "FLAG", "HOME", "POS", "LEASH",
            "LOVE", "SWIM", "DIVE", "SPRINT", "MOVE", "HUNGER", "THIRST",
            "SCARED", "PANIC", "CLIMB", "LAUNCH", "HURT", "DEAD", "SHOOT",
            "BEG", "ARMOR", "ARMOUR", "DAYS", "ALIVE", "BABY", "CHILD", "ADULT",
            "GROW", "BUCKET", "PERSIST", "TRUST", "PLAY", "ROLL", "STRAF",
            "HELD", "CARRY", "MOOD", "MOIST", "WET", "STAND", "RIDE", "OPEN",
            "DISPLAY", "NAME", "PET", "BRED", "MODE");

    /** Timers, counters, animation and joke toggles: values that never count as a look. <p> */
    public static final Set<String> HARD_STATE = Set.of("FRAME", "TICK", "TIMER",
            "TIME", "COUNTER", "COUNT", "ANIM", "PROGRESS", "COOLDOWN", "SPIN",
            "DELAY", "APRIL", "FOOLS", "PRANK", "JOKE", "SCARE");

    /** Things put on an animal. <p> */
    public static final Set<String> GARMENT = Set.of("ARMOR", "ARMOUR", "CARPET",
            "SADDLE", "CHEST", "COLLAR", "DECOR", "BANNER", "HARNESS", "GEAR",
            "BAG", "EQUIP", "BLANKET", "CLOTH", "HAT", "SWEATER", "TRADER",
            "ITEM", "HELD", "BRIDLE", "REIN");

    /** Words for a value that measures *how much*, not whether. <p> */
    public static final Set<String> AMOUNT = Set.of("SIZE", "SCALE");

    /** The registry an object sits in among the game's own, or {@code null} for anything unregistered. <p> */
    public static class_2378<Object> builtinRegistryOf(Object value) {
        // Plain values skip the registry walk.
        if (value == null || value instanceof Number || value instanceof Boolean
                || value instanceof String) return null;
        // Some registries answer any value with their default key. The identity round trip
        // confirms the value really sits there.
        for (class_2378<?> registry : class_7923.field_41167) {
            @SuppressWarnings("unchecked")
            class_2378<Object> raw = (class_2378<Object>) registry;
            class_2960 key = raw.method_10221(value);
            if (key != null && raw.method_10223(key) == value) return raw;
        }
        return null;
    }

    /** The name a field is reached by anywhere, obfuscated or not. <p> */
    public static String fieldName(Field field) {
        return Names.of(field);
    }

    /**
     * Order matters. Timers and garments veto even a look word. An -ING word over four letters
     * vetoes unless a look word is present, so "SWIMMING" fails and "KING" does not. A state word
     * vetoes unless a look word is present. A name with no rule word at all passes, so "DATA_FOO"
     * is editable.
     */
    public static boolean editableName(String name) {
        List<String> w = words(name);
        if (has(w, HARD_STATE) || has(w, GARMENT)) return false;
        if (!has(w, LOOK) && w.stream().anyMatch(x -> x.length() > 4
                && x.endsWith("ING"))) return false;  // an action in progress, not a look
        return !has(w, STATE) || has(w, LOOK);
    }

    /** Whether a tag key by this name names a look. <p> */
    public static boolean editableKey(String key) {
        // Stricter than a field name: a key needs a look word to count.
        List<String> w = words(key);
        return has(w, LOOK) && !has(w, HARD_STATE) && !has(w, GARMENT);
    }

    /** Whether a synched value of this entity is an editable look. <p> */
    public static boolean editable(class_1297 entity, int dataId) {
        // Slots from vanilla's base classes are left out of this map, so they are never editable.
        Field field = accessorFields(entity.getClass(), false).get(dataId);
        return field != null && editableName(fieldName(field));
    }

    /**
     * Separate caches, since the flag changes what a class maps to.
     */
    private static final Map<Class<?>, Map<Integer, Field>> OWN = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Map<Integer, Field>> EVERY = new ConcurrentHashMap<>();

    /**
     * Every synched-data slot a class declares, by id. Unless everything is asked for,
     * slots declared by vanilla's base entity classes are left out.
     */
    public static Map<Integer, Field> accessorFields(Class<?> type, boolean everything) {
        // Cached per class, so each type is scanned once.
        return (everything ? EVERY : OWN).computeIfAbsent(type, t -> scan(t, everything));
    }

    private static Map<Integer, Field> scan(Class<?> type, boolean everything) {
        Map<Integer, Field> out = new HashMap<>();
        // The walk goes from the most derived class upward, so the first sighting of an id is the
        // most derived one.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            // Both the package and the name must match. A mod class that happens to share a base
            // class's name still counts as its own.
            boolean state = !everything && c.getName().startsWith("net.minecraft.")
                    && STATE_CLASSES.contains(Names.simple(c));
            for (Field f : c.getDeclaredFields()) {
                // Only static accessor fields hold slot ids; instance fields are skipped.
                if (!Modifier.isStatic(f.getModifiers())
                        || !class_2940.class.isAssignableFrom(f.getType())) continue;
                try {
                    f.setAccessible(true);
                    class_2940<?> accessor = (class_2940<?>) f.get(null);
                    if (accessor == null) continue;
                    // Slots of vanilla's base classes are state; otherwise the most derived
                    // declaration of a slot wins.
                    if (state) out.remove(accessor.method_12713()); else out.putIfAbsent(accessor.method_12713(), f);
                } catch (ReflectiveOperationException | RuntimeException ignored) {}
            }
        }
        return out;
    }
}
