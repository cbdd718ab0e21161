package com.torlevik.zoosigns;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

// Name rules that tell an entity's look data from its state, with cached
// accessor scans.
public final class TraitRules {
    private TraitRules() {}

    // Framework classes whose synched data counts as state.
    public static final Set<String> STATE_CLASSES = Set.of(
            "Entity", "LivingEntity", "Mob", "PathfinderMob", "AgeableMob", "Animal",
            "TamableAnimal", "ShoulderRidingEntity", "AbstractHorse",
            "AbstractChestedHorse", "AbstractFish", "AbstractSchoolingFish",
            "WaterAnimal", "AgeableWaterCreature", "Raider", "AbstractVillager",
            "AbstractIllager", "Monster", "AbstractGolem", "FlyingMob");

    // Look overrides generic state where they conflict: ANIMAL_VARIANT is a
    // look; HURTING/TRUSTING stay state.
    public static final Set<String> LOOK = Set.of(
            "VARIANT", "VARIATION", "TYPE", "SUBTYPE", "COLOR", "COLOUR", "SKIN",
            "PATTERN", "BREED", "TEXTURE", "SPECIES", "MORPH", "COAT", "MARK",
            "GENE", "STYLE", "LOOK", "APPEAR", "KIND", "FORM", "WOOL", "SHADE",
            "HUE", "TINT", "DYE", "COLLAR", "MODEL", "FUR", "FEATHER", "FIN",
            "TAIL", "SHELL", "SPOT", "STRIPE", "SIZE", "SCALE", "HORN", "MANE",
            "PLUMAGE", "SCALES");

    // State by default: these vary that one animal's behaviour, not its kind.
    public static final Set<String> STATE = Set.of(
            "FLY", "SIT", "ANGRY", "ANGER", "ATTACK", "SLEEP", "AGE", "OWNER",
            "TAME", "SADDLE", "CHEST", "BOOST", "CHARGE", "DANCE", "EAT", "JUMP",
            "AIR", "FUSE", "POSE", "STATE", "TARGET", "HEALTH", "COMMAND", "FLAG",
            "HOME", "POS", "LEASH", "LOVE", "SWIM", "DIVE", "SPRINT", "MOVE",
            "HUNGER", "THIRST", "SCARED", "PANIC", "CLIMB", "LAUNCH", "HURT",
            "DEAD", "SHOOT", "BEG", "ARMOR", "ARMOUR", "DAYS", "ALIVE", "BABY",
            "CHILD", "ADULT", "GROW", "BUCKET", "PERSIST", "TRUST", "PLAY",
            "ROLL", "STRAF", "HELD", "CARRY", "MOOD", "MOIST", "WET", "STAND",
            "RIDE", "OPEN", "DISPLAY", "NAME", "PET", "BRED", "MODE");
    public static final Set<String> HARD_STATE = Set.of(
            "FRAME", "TICK", "TIMER", "TIME", "COUNTER", "COUNT", "ANIM",
            "PROGRESS", "COOLDOWN", "SPIN", "DELAY", "APRIL", "FOOLS", "PRANK",
            "JOKE", "SCARE");
    public static final Set<String> GARMENT = Set.of(
            "ARMOR", "ARMOUR", "CARPET", "SADDLE", "CHEST", "COLLAR", "DECOR",
            "BANNER", "HARNESS", "GEAR", "BAG", "EQUIP", "BLANKET", "CLOTH", "HAT",
            "SWEATER", "TRADER", "ITEM", "HELD", "BRIDLE", "REIN");

    /**
     * Splits on underscores, spaces and lower-to-upper case changes, then uppercases each part.
     * For example, "isSitting" gives [IS, SITTING] and "DATA_ID_TYPE_VARIANT" gives [DATA, ID,
     * TYPE, VARIANT].
     */
    public static List<String> words(String name) {
        List<String> out = new ArrayList<>();
        for (String part : name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").split("[_ ]"))
            if (!part.isEmpty()) out.add(part.toUpperCase(java.util.Locale.ROOT));
        return out;
    }

    // Prefix match per word, not exact, so derived names (ANGRY, SITTING)
    // still count.
    public static boolean has(List<String> words, Set<String> set) {
        for (String w : words)
            for (String key : set)
                if (w.startsWith(key)) return true;
        return false;
    }

    public static final Set<String> AMOUNT = Set.of("SIZE", "SCALE");

    // The built-in registry that holds exactly this value, or null.
    public static Registry<Object> builtinRegistryOf(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean
                || value instanceof String) return null;
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            @SuppressWarnings("unchecked")
            Registry<Object> raw = (Registry<Object>) registry;
            Identifier key = raw.getKey(value);
            if (key != null && raw.getValue(key) == value) return raw;
        }
        return null;
    }

    public static String fieldName(Field field) {
        return field.getName();
    }

    // Hard-state and garment words rule a name out; a gerund without a look
    // word is state; otherwise a name is editable unless it has a state word
    // and no look word.
    public static boolean editableName(String name) {
        List<String> w = words(name);
        // Words starting with ANIMAL skip the hard-state test, because ANIM is a prefix of ANIMAL.
        // Without this, ANIMAL_VARIANT would be taken for animation state.
        if (has(w.stream().filter(x -> !x.startsWith("ANIMAL")).toList(), HARD_STATE)
                || has(w, GARMENT)) return false;
        // A gerund must be longer than four letters, so RING does not count. IS_SITTING is
        // rejected here, while COLOR_SHIFTING passes on because COLOR is a look word.
        if (!has(w, LOOK) && w.stream().anyMatch(x -> x.length() > 4 && x.endsWith("ING")))
            return false;
        // A name with no state word is editable by default. DATA_FLAGS_ID is not, since FLAG is
        // state and there is no look word.
        return !has(w, STATE) || has(w, LOOK);
    }

    // Editable only when the key names a look and no hard state or garment.
    public static boolean editableKey(String key) {
        List<String> w = words(key);
        // Stricter than editableName: a key with neither kind of word is not editable.
        return has(w, LOOK) && !has(w, HARD_STATE) && !has(w, GARMENT);
    }

    /**
     * Uses the scan that drops framework ids. An id declared by a class in STATE_CLASSES, such as
     * a LivingEntity one, is therefore never editable.
     */
    public static boolean editable(Entity entity, int dataId) {
        Field field = accessorFields(entity.getClass(), false).get(dataId);
        return field != null && editableName(fieldName(field));
    }

    /**
     * One cache per scan mode, since the two modes give different maps for the same class.
     */
    private static final Map<Class<?>, Map<Integer, Field>> OWN = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Map<Integer, Field>> EVERY = new ConcurrentHashMap<>();

    public static Map<Integer, Field> accessorFields(Class<?> type, boolean everything) {
        return (everything ? EVERY : OWN).computeIfAbsent(type, t -> scan(t, everything));
    }

    // data id -> the field its accessor hides behind. Cached per class.
    private static Map<Integer, Field> scan(Class<?> type, boolean everything) {
        Map<Integer, Field> out = new HashMap<>();
        // Walks from the subclass upward. putIfAbsent therefore keeps the most derived field for
        // each id.
        for (Class<?> c = type; c != null && c != Object.class; c = c
                .getSuperclass()) {
            // Unless everything is asked for, vanilla framework classes drop
            // their ids, even where a subclass mapped them first.
            boolean state = !everything
                    && c.getName().startsWith("net.minecraft.")
                    && STATE_CLASSES.contains(c.getSimpleName());
            for (Field f : c.getDeclaredFields()) {
                // Only static EntityDataAccessor fields define data ids; instance fields are
                // ignored.
                if (!Modifier.isStatic(f.getModifiers()) || !EntityDataAccessor.class.isAssignableFrom(f.getType())) continue;
                try {
                    f.setAccessible(true);
                    EntityDataAccessor<?> accessor = (EntityDataAccessor<?>) f.get(null);
                    if (accessor == null) continue;
                    if (state) out.remove(accessor.id());
                    else out.putIfAbsent(accessor.id(), f);
                } catch (ReflectiveOperationException | RuntimeException skip) {
                    // Skip a field that can't be read; keep scanning the rest.
                }
            }
        }
        return out;
    }
}
