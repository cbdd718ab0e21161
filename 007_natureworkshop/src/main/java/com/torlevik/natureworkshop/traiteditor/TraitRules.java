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

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/**
 * Name-based rules deciding which entity fields and saved tags the Trait Editor may
 * change. Field names are split into words and matched against the word sets below.
 */
public final class TraitRules {
    private TraitRules() {
    }

    /**
     * Vanilla base classes whose synched data counts as state: their ids are never
     * offered for editing unless a scan asks for everything.
     */
    public static final Set<String> STATE_CLASSES = Set.of("Entity", "LivingEntity", "Mob", "PathfinderMob",
            "AgeableMob", "Animal", "TamableAnimal", "ShoulderRidingEntity", "AbstractHorse", "AbstractChestedHorse",
            "AbstractFish", "AbstractSchoolingFish", "WaterAnimal", "AgeableWaterCreature", "Raider", "AbstractVillager",
            "AbstractIllager", "Monster", "AbstractGolem", "FlyingMob");

    /** A word that marks something worth dressing: a look, a colour, a role. */
    public static final Set<String> LOOK = Set.of("VARIANT", "VARIATION", "TYPE", "SUBTYPE", "COLOR", "COLOUR",
            "SKIN", "PATTERN", "BREED", "TEXTURE", "SPECIES", "MORPH", "COAT", "MARK", "GENE", "STYLE", "LOOK",
            "APPEAR", "KIND", "FORM", "WOOL", "SHADE", "HUE", "TINT", "DYE", "COLLAR", "MODEL", "FUR", "FEATHER",
            "FIN", "TAIL", "SHELL", "SPOT", "STRIPE", "SIZE", "SCALE", "HORN", "MANE", "PLUMAGE", "SCALES");

    /** A word that marks behaviour, in progress, or something that simply happens. */
    public static final Set<String> STATE = Set.of("FLY", "SIT", "ANGRY", "ANGER", "ATTACK", "SLEEP", "AGE", "OWNER",
            "TAME", "SADDLE", "CHEST", "BOOST", "CHARGE", "DANCE", "EAT", "JUMP", "AIR", "FUSE", "POSE", "STATE",
            "TARGET", "HEALTH", "COMMAND", "FLAG", "HOME", "POS", "LEASH", "LOVE", "SWIM", "DIVE", "SPRINT", "MOVE",
            "HUNGER", "THIRST", "SCARED", "PANIC", "CLIMB", "LAUNCH", "HURT", "DEAD", "SHOOT", "BEG", "ARMOR",
            "ARMOUR", "DAYS", "ALIVE", "BABY", "CHILD", "ADULT", "GROW", "BUCKET", "PERSIST", "TRUST", "PLAY",
            "ROLL", "STRAF", "HELD", "CARRY", "MOOD", "MOIST", "WET", "STAND", "RIDE", "OPEN", "DISPLAY", "NAME",
            "PET", "BRED", "MODE");

    /**
     * A word that marks a timer, a counter, an animation or a thing that happens on its
     * own. A name containing one is never editable, even if it also names a look.
     */
    public static final Set<String> HARD_STATE = Set.of("FRAME", "TICK", "TIMER", "TIME", "COUNTER", "COUNT", "ANIM",
            "PROGRESS", "COOLDOWN", "SPIN", "DELAY", "APRIL", "FOOLS", "PRANK", "JOKE", "SCARE", "SOUND", "VOICE");

    /** A word that marks worn or carried things; equipment is never editable. */
    public static final Set<String> GARMENT = Set.of("ARMOR", "ARMOUR", "CARPET", "SADDLE", "CHEST", "COLLAR", "DECOR",
            "BANNER", "HARNESS", "GEAR", "BAG", "EQUIP", "BLANKET", "CLOTH", "HAT", "SWEATER", "TRADER", "ITEM",
            "HELD", "BRIDLE", "REIN");

    /** Words that name a size. */
    public static final Set<String> AMOUNT = Set.of("SIZE", "SCALE");

    // ===== The matching =====================================================

    /** Splits a camelCase or snake_case name into upper-case words: "wolfVariant" is WOLF and VARIANT. */
    public static List<String> words(String name) {
        List<String> out = new ArrayList<>();
        // Inserts an underscore at each lower-to-upper step, then splits on underscores and
        // spaces. "DATA_COAT_COLOR" becomes DATA, COAT and COLOR, and empty parts from doubled
        // underscores are dropped.
        for (String part : name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").split("[_ ]")) {
            if (!part.isEmpty()) {
                out.add(part.toUpperCase(Locale.ROOT));
            }
        }
        return out;
    }

    public static boolean has(List<String> words, Set<String> set) {
        for (String w : words) {
            // Prefix, so FRAME also catches FRAMES.
            for (String s : set) {
                // Prefix matching is broad: SIT also catches SITTING, and AGE catches any word
                // that starts with AGE.
                if (w.startsWith(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The built-in registry that holds exactly this value, or null for scalars and
     * values no built-in registry knows.
     */
    public static Registry<Object> builtinRegistryOf(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean
                || value instanceof String) {
            return null; // scalars are never registry entries
        }
        // Tries every built-in registry in turn, so a miss costs a full pass.
        for (var candidate : BuiltInRegistries.REGISTRY) {
            @SuppressWarnings({"rawtypes", "unchecked"})
            Registry<Object> registry = (Registry) candidate;
            Identifier id = registry.getKey(value);
            // A defaulted registry answers an unknown value with its default key; requiring the
            // same object back rejects that answer.
            if (id != null && registry.getValue(id) == value) {
                return registry;
            }
        }
        return null;
    }

    /** Cached scans per class: one without the state classes' ids, one with everything. */
    private static final Map<Class<?>, Map<Integer, Field>> OWN = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Map<Integer, Field>> EVERY = new ConcurrentHashMap<>();

    /** Maps each synched data id of a class to the accessor field that declares it. */
    public static Map<Integer, Field> accessorFields(Class<?> type, boolean everything) {
        // One scan per class and mode, cached for every later call.
        return (everything ? EVERY : OWN).computeIfAbsent(type, t -> scan(t, everything));
    }

    private static Map<Integer, Field> scan(Class<?> type, boolean everything) {
        // The walk goes from the class toward Entity, so a state class reached later removes an id
        // even if a subclass already claimed it.
        Map<Integer, Field> out = new HashMap<>();
        // Walk up so a modded subclass still reaches its parent's accessors.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            // Only the vanilla base classes listed in STATE_CLASSES count as state.
            boolean state = !everything && c.getName().startsWith("net.minecraft.")
                    && STATE_CLASSES.contains(c.getSimpleName());
            for (Field f : c.getDeclaredFields()) {
                // Only static EntityDataAccessor fields declare synched ids.
                if (!Modifier.isStatic(f.getModifiers()) || !EntityDataAccessor.class.isAssignableFrom(f.getType())) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    EntityDataAccessor<?> accessor = (EntityDataAccessor<?>) f.get(null);
                    if (accessor == null) {
                        continue;
                    }
                    int id = accessor.id();
                    if (state) {
                        // State ids are never offered.
                        out.remove(id);
                    } else {
                        // The most derived declaration owns the id (putIfAbsent).
                        out.putIfAbsent(id, f);
                    }
                } catch (ReflectiveOperationException | RuntimeException brokenAddon) {
                    // A field we cannot read is one we do not offer.
                }
            }
        }
        return out;
    }

    /** The name a field is judged by. */
    public static String fieldName(Field field) {
        return field.getName();
    }

    /** Whether a field's name marks something a player sees, rather than state or equipment. */
    public static boolean editableName(String name) {
        var w = words(name);
        // ANIMAL words are left out of the HARD_STATE test so that ANIM does not veto them, and
        // "animalType" stays editable. HARD_STATE and GARMENT veto before LOOK is checked, so
        // "collarColor" is not editable.
        if (has(w.stream().filter(x -> !x.startsWith("ANIMAL")).toList(), HARD_STATE) || has(w, GARMENT)) {
            return false;
        }
        // A look word makes the field editable.
        if (has(w, LOOK)) {
            return true;
        }
        // A word ending in -ING marks something in progress, which is state.
        if (w.stream().anyMatch(word -> word.length() > 4 && word.endsWith("ING"))) {
            return false;
        }
        // Reached only with no LOOK word and no -ING word longer than four letters. "pelt" is
        // editable here, while "sleepy" starts with SLEEP and is not.
        return !has(w, STATE) || has(w, LOOK);
    }

    /** Whether a saved tag key names a look, and no timer or equipment. */
    public static boolean editableKey(String name) {
        var w = words(name);
        // Stricter than editableName: a key needs a LOOK word, so a key without one is never
        // written.
        return has(w, LOOK) && !has(w, HARD_STATE) && !has(w, GARMENT);
    }

    /** Whether the synched data id belongs to an editable field of this entity's class. */
    public static boolean editable(Entity entity, int dataId) {
        // Uses the scan without state-class ids, so those ids are never editable. An id with no
        // field gives false.
        Field field = accessorFields(entity.getClass(), false).get(dataId);
        return field != null && editableName(fieldName(field));
    }
}
