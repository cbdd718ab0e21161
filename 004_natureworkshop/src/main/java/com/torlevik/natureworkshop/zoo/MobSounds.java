package com.torlevik.natureworkshop.zoo;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

/**
 * Finds a mob's sounds: those its class's sound getters return, and the
 * registry sounds whose path carries the mob type's name.
 */
public final class MobSounds {
    private MobSounds() {}

    /** The sound methods a class and its parents declare, cached per class. */
    private static final Map<Class<?>, List<Method>> GETTERS
            = new ConcurrentHashMap<>();

    /** Every sound an instance speaks: the class's own getters, then the kind's known sounds caught by name. */
    public static List<class_2960> of(
            class_1309 mob,
            Collection<class_2960> noticed) {
        Set<class_2960> out = new LinkedHashSet<>();
        for (Method method : getters(mob.getClass())) {
            // Getters may pick among several sounds, so each is asked a few times.
            for (int i = 0; i < 6; i++) {
                class_3414 heard = call(mob, method);
                // Null results and shared sounds are left out; the set keeps first-seen order
                // without duplicates.
                if (heard != null && !shared(heard.method_14833())) out.add(heard.method_14833());
            }
        }
        // Name matches follow the getter sounds; any already found are not added again.
        out.addAll(named(class_1299.method_5890(mob.method_5864()),
                noticed));
        return new ArrayList<>(out);
    }

    /** The registered and extra sounds named after this type, sorted. */
    public static List<class_2960> named(class_2960 type,
            Collection<class_2960> noticed) {
        List<class_2960> named = new ArrayList<>();
        for (class_2960 id
                : class_7923.field_41172.method_10235())
            if (namedAfter(id, type)) named.add(id);
        // Extra sounds outside the registry are added only if missing.
        for (class_2960 id : noticed)
            if (namedAfter(id, type) && !named.contains(id)) named.add(id);
        named.sort(class_2960::method_12833);
        return named;
    }

    private static class_3414 call(class_1309 mob,
            Method method) {
        try {
            // Getters are limited to zero parameters or one damage-source parameter, so the only
            // argument ever needed is a damage source from the mob's level.
            Object[] args = method.getParameterCount() == 0 ? new Object[0] : new Object[]{damage(mob)};
            // A getter returning anything other than a sound counts as no sound.
            return method.invoke(mob, args) instanceof class_3414 s ? s : null;
        } catch (Throwable ignored) {
            // A getter that fails gives no sound.
            return null;
        }
    }

    private static class_1282 damage(
            class_1309 mob) {
        return mob.method_37908().method_48963().method_48830();
    }

    private static List<Method> getters(Class<?> type) {
        return GETTERS.computeIfAbsent(type, cls -> {
            List<Method> found = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            // Walks from the class up to, but not including, the base entity class and Object.
            for (Class<?> c = cls; c != null && c != class_1297.class
                    && c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (Modifier.isStatic(m.getModifiers())
                            || m.isSynthetic() || m.isBridge()
                            || !class_3414.class.isAssignableFrom(m.getReturnType()))
                        continue;
                    Class<?>[] p = m.getParameterTypes();
                    if (p.length > 1 || (p.length == 1
                            && p[0] != class_1282.class)
                            || !seen.add(m.getName() + p.length)) continue;
                    try {
                        m.setAccessible(true);
                    } catch (RuntimeException closed) {
                        continue;  // skip methods that cannot be made accessible
                    }
                    found.add(m);
                }
            }
            // The sort is stable, so getters within a rank keep their discovery order.
            found.sort(Comparator.comparingInt(MobSounds::rank));
            return found;
        });
    }

    /** Orders the ambient getter before the hurt one before the death one, then the rest. */
    private static int rank(Method m) {
        return switch (m.getName()) {
            // Each getter is matched under any of three names.
            case "getAmbientSound", "m_7515_", "method_5994" -> 0;
            case "getHurtSound", "m_7975_", "method_6011" -> 1;
            case "getDeathSound", "m_5592_", "method_6002" -> 2;
            default -> 3;
        };
    }

    private static boolean shared(class_2960 id) {
        // Only sounds in the "minecraft" namespace can be shared.
        if (!id.method_12836().equals("minecraft")) return false;
        for (String prefix : SHARED) if (id.method_12832().startsWith(prefix)) return true;
        return false;
    }

    /** Entity type paths per namespace, cached. */
    private static final Map<String, List<String>> MOBS
            = new ConcurrentHashMap<>();

    /** Whether a sound's path names the mob type, within the type's own namespace. */
    static boolean namedAfter(class_2960 sound, class_2960 type) {
        if (!sound.method_12836().equals(type.method_12836())) return false;
        String[] parts = sound.method_12832().split("[./]");
        // A path made only of separators splits into no parts.
        if (parts.length == 0) return false;
        switch (parts[0]) {
            // These categories never name a mob.
            case "block", "blocks", "item", "items", "music", "music_disc", "ui", "ambient", "weather":
                return false;
            default:
        }
        boolean entity = parts[0].equals("entity") || parts[0].equals("entities")
                || parts[0].equals("mob") || parts[0].equals("mobs");
        // Under an entity prefix only the next segment is checked.
        int from = entity ? 1 : 0;
        int to = entity ? Math.min(2, parts.length) : parts.length;
        for (int i = from; i < to; i++) if (names(parts[i], type)) return true;
        return false;
    }

    private static boolean names(String part, class_2960 type) {
        String mob = type.method_12832();
        if (part.equals(mob)) return true;
        if (!part.startsWith(mob + "_")) return false;
        // A part naming a longer mob whose name starts with this one's belongs to that mob.
        List<String> others = MOBS.computeIfAbsent(type.method_12836(), ns -> {
            List<String> out = new ArrayList<>();
            for (class_2960 id
                    : class_7923.field_41177.method_10235())
                if (id.method_12836().equals(ns)) out.add(id.method_12832());
            return out;
        });
        for (String other : others)
            if (other.length() > mob.length() && other.startsWith(mob + "_")
                    && (part.equals(other) || part.startsWith(other + "_"))) return false;
        return true;
    }

    /** A sound's remaining words once the mob's name is set aside, capitalised; "Call" for the name alone. */
    public static String label(class_2960 sound, class_2960 type) {
        // Worked example: "entity.cow.ambient" for "cow" loses "cow" and "entity", giving
        // "Ambient". Only the first occurrence of the name is removed.
        List<String> name = List.of(type.method_12832().split("[._/\\-]"));
        List<String> words = new ArrayList<>(
                List.of(sound.method_12832().split("[._/\\-]")));
        for (int i = 0; i + name.size() <= words.size(); i++)
            if (words.subList(i, i + name.size()).equals(name)) {
                words.subList(i, i + name.size()).clear();
                break;
            }
        words.removeIf(word -> word.isEmpty() || word.equals("entity") || word.equals("mob")
                || word.equals("sound") || word.equals("sounds")
                || word.equals(type.method_12836()));
        if (words.isEmpty()) return "Call";
        StringBuilder out = new StringBuilder();
        for (String w : words) {
            if (!out.isEmpty()) out.append(' ');
            // Empty words were removed above, so every word has a first letter.
            out.append(w.substring(0, 1).toUpperCase(Locale.ROOT)).append(w.substring(1));
        }
        return out.toString();
    }

    // Vanilla path prefixes of sounds that are not a mob's own.
    private static final Set<String> SHARED = Set.of(
            "entity.generic.", "entity.hostile.", "entity.player.", "block.", "item.", "ambient.", "music");
}
