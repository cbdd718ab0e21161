package com.torlevik.natureworkshop.traiteditor.client;

import com.torlevik.natureworkshop.traiteditor.Names;
import com.torlevik.natureworkshop.traiteditor.TraitRules;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_1767;
import net.minecraft.class_2378;
import net.minecraft.class_2514;
import net.minecraft.class_2519;
import net.minecraft.class_2960;
import net.minecraft.class_3542;
import net.minecraft.class_6880;

/**
 * Readable names for the values of a trait, taken from fixed tables, variant labels, registry ids,
 * enums, dye colours and texture file names, in that spirit of preferring the game's own words.
 */
final class TraitNames {
    private TraitNames() {}

    /** Fixed names for the values of a few vanilla traits, by trait key and component. */
    private static final Map<String, String[]> KNOWN = Map.of(
            "Horse.DATA_ID_TYPE_VARIANT#0", new String[]{"White", "Creamy", "Chestnut", "Brown", "Black", "Gray", "Dark Brown"},
            "Horse.DATA_ID_TYPE_VARIANT#1", new String[]{"None", "White", "White Field", "White Dots", "Black Dots"},
            "TropicalFish.DATA_ID_TYPE_VARIANT#0", new String[]{"Small", "Large"},
            "TropicalFish.DATA_ID_TYPE_VARIANT#1", new String[]{"Kob / Flopper", "Sunstreak / Stripey",
                    "Snooper / Glitter", "Dasher / Blockfish", "Brinely / Betty", "Spotty / Clayfish"});

    /** How many fixed names are known for a trait; 0 when none are. */
    static int knownSize(String known) {
        String[] table = known == null ? null : KNOWN.get(known);
        return table == null ? 0 : table.length;
    }

    /**
     * One name per value for a field's sorted distinct values. {@code owners} is every class that
     * uses the field. {@code textures} and {@code variants} run in value order; a texture may be
     * null where a value has no picture of its own. Repeated names are numbered.
     */
    static List<String> name(String label, List<Object> values, String known, List<Class<?>> owners,
                             List<class_2960> textures, String mobName, List<Object> variants) {
        int n = values.size();
        String[] out = new String[n];
        String[] table = known == null ? null : KNOWN.get(known);
        // A field is a number field when all its values are numbers or int tags.
        boolean numbers = !values.isEmpty()
                && values.stream().allMatch(v -> v instanceof Number || v instanceof class_2514);
        // Enum names are looked up only when there is no fixed table to use.
        Map<Integer, String> enums = numbers && table == null
                ? enumNames(owners, values, label) : Map.of();
        // A field whose label says it is a colour, and whose values all fit the sixteen dyes.
        boolean colour = numbers && TraitRules.has(TraitRules.words(label), Set.of("COLOR", "COLOUR", "WOOL", "DYE", "TINT"))
                && values.stream().allMatch(v -> number(v) >= 0 && number(v) < 16);
        // Gender's words, when the label names gender: 0 male, 1 female, nothing for other values.
        boolean gender = numbers && TraitRules.has(TraitRules.words(label), Set.of("GENDER", "SEX"));
        List<String> fromTextures = textureNames(textures, mobName);
        // The variant names, only where every variant has one and they are distinct.
        List<String> fromVariants = variantNames(variants);
        // Number values are named by the first source that applies, in this order: fixed table,
        // variant label, gender, enum, dye by index, dye by colour code.
        for (int i = 0; i < n; i++) {
            Object v = values.get(i);
            String name = null;
            if (v instanceof Boolean b) {
                name = b ? "Yes" : "No";
            } else if (v instanceof class_6880<?> holder) {
                // A registry entry is named by its own id.
                name = holder.method_40230()
                        .map(key -> pretty(key.method_29177().method_12832()))
                        .orElse(null);
            } else if (v instanceof String s) {
                name = s.isEmpty() ? "None" : pretty(s);
            } else if (v instanceof class_2519 sv) {
                name = sv.method_10714().isEmpty() ? "None" : pretty(sv.method_10714());
            } else if (numbers) {
                int x = number(v);
                if (table != null && x >= 0 && x < table.length) name = table[x];
                else if (fromVariants != null && fromVariants.get(i) != null) name = fromVariants.get(i);
                else if (gender && (x == 0 || x == 1)) name = x == 0 ? "Male" : "Female";
                else if (enums.containsKey(x)) name = enums.get(x);
                else if (colour) name = pretty(class_1767.method_7791(x).method_7792());
                else if (dyeCode(x) != null) name = dyeCode(x);
            } else {
                // A value from a builtin registry is named by its id there.
                class_2378<Object> builtin = TraitRules.builtinRegistryOf(v);
                class_2960 id = builtin == null ? null : builtin.method_10221(v);
                if (id != null) name = pretty(id.method_12832());
            }
            // File names are the fallback for what nothing else named.
            if ((name == null || name.isBlank()) && fromTextures != null) name = fromTextures.get(i);
            if (name != null && name.isBlank() && fromTextures != null) name = "None";
            // This is the last resort: the label followed by the number, or by the 1-based
            // position for non-numbers. Value 3 of "Variant" gives "Variant 3".
            if (name == null || name.isBlank()) name = label + " " + (numbers ? number(v) : i + 1);
            out[i] = name;
        }
        // Two values can arrive under one name; the repeats are numbered rather than merged.
        Map<String, Integer> seen = new HashMap<>();
        for (int i = 0; i < n; i++) {
            // The first of a run of repeats keeps its plain name. For example, ["Red", "Red",
            // "Blue"] becomes ["Red", "Red (2)", "Blue"].
            int count = seen.merge(out[i], 1, Integer::sum);
            if (count > 1) out[i] = out[i] + " (" + count + ")";
        }
        // List.of gives an unmodifiable list, and every slot is filled by this point.
        return List.of(out);
    }

    /** Names taken from texture file names alone, or null where they do not tell the values apart. */
    static List<String> forTextures(List<class_2960> textures, String mobName) {
        return textureNames(textures, mobName);
    }

    /** The variants' own labels, or null where a variant is absent or two labels repeat each other. */
    private static List<String> variantNames(List<Object> variants) {
        if (variants == null || variants.isEmpty() || variants.stream().anyMatch(Objects::isNull)) return null;
        List<String> out = new ArrayList<>();
        for (Object v : variants) {
            String name = null;
            if (v instanceof class_6880<?> holder) {
                name = holder.method_40230().map(key -> pretty(key.method_29177().method_12832())).orElse(null);
            } else if (v instanceof class_3542 named) name = pretty(named.method_15434());
            else if (v instanceof Enum<?> e) name = pretty(e.name());
            else {
                class_2378<Object> builtin = TraitRules.builtinRegistryOf(v);
                class_2960 id = builtin == null ? null : builtin.method_10221(v);
                if (id != null) name = pretty(id.method_12832());
            }
            out.add(name);
        }
        // The labels are dropped together, never one at a time, so the values stay in step.
        return new HashSet<>(out).size() == out.size() ? out : null;
    }

    // The dye whose colour code equals this number, or null.
    private static String dyeCode(int code) {
        for (class_1767 dye : class_1767.values()) if (dye.method_7790() == code) return pretty(dye.method_7792());
        return null;
    }

    static int number(Object v) {
        // Anything that is neither this tag type nor a Number throws ClassCastException. Callers
        // reach this only once a field is known to be numeric.
        return v instanceof class_2514 ct ? ct.method_10701() : ((Number) v).intValue();
    }

    /**
     * Names for a numeric field's values from an enum nested in one of its owner classes (or their
     * superclasses), when the enum's name shares a word with the field's label.
     *
     * <p>The enum that covers the most values wins; ties go to the one whose size is closest to the
     * number of values. It is used only when it covers at least two values and at least 70% of them.
     */
    private static Map<Integer, String> enumNames(List<Class<?>> owners, List<Object> values, String label) {
        Set<String> labelWords = new HashSet<>(TraitRules.words(label));
        Set<Integer> wanted = new HashSet<>();
        for (Object v : values) wanted.add(number(v));

        Map<Integer, String> best = Map.of();
        int bestHits = 0, bestGap = Integer.MAX_VALUE;
        Set<Class<?>> tried = new HashSet<>();
        // Superclasses are walked as well. The tried set keeps an enum shared by several owners
        // from being scored twice.
        for (Class<?> owner : owners) for (Class<?> c = owner; c != null && c != Object.class; c = c.getSuperclass())
            for (Class<?> nested : c.getDeclaredClasses()) {
                if (!nested.isEnum() || !tried.add(nested)) continue;
                if (TraitRules.words(Names.simple(nested))
                        .stream().noneMatch(labelWords::contains)) continue;
                Map<Integer, String> names = idsOf(nested);
                int hits = 0;
                for (int w : wanted) if (names.containsKey(w)) hits++;
                int gap = Math.abs(names.size() - wanted.size());
                // The size gap breaks ties only once at least one value has matched.
                if (hits > bestHits || (hits == bestHits && hits > 0 && gap < bestGap)) {
                    best = names; bestHits = hits; bestGap = gap;
                }
            }
        // With 10 wanted values an enum needs 7 hits, and with 2 it needs both. A single wanted
        // value can never meet the threshold.
        return bestHits >= 2 && bestHits * 10 >= wanted.size() * 7 ? best : Map.of();
    }

    private static Map<Integer, String> idsOf(Class<?> type) {
        Object[] constants = type.getEnumConstants();
        // A single no-arg, int-returning instance method other than ordinal and hashCode is taken as
        // the enum's own id. With two such methods neither is trusted and the ordinal is used.
        Method id = null;
        for (Method m : type.getDeclaredMethods()) {
            if (m.getParameterCount() != 0 || m.getReturnType() != int.class || Modifier.isStatic(m.getModifiers())
                    || m.getName().equals("ordinal") || m.getName().equals("hashCode")) continue;
            // A second candidate cancels the first, and the search stops.
            if (id != null) { id = null; break; }
            id = m;
        }
        Map<Integer, String> out = new HashMap<>();
        for (Object constant : constants) {
            int key = ((Enum<?>) constant).ordinal();
            // If invoking the id method fails, that constant keeps its ordinal as its key.
            if (id != null) try { id.setAccessible(true); key = (int) id.invoke(constant); } catch (Exception ignored) {}
            String name = constant instanceof class_3542 named ? named.method_15434() : ((Enum<?>) constant).name();
            // When two constants share an id, the earlier constant keeps its name.
            out.putIfAbsent(key, pretty(name));
        }
        return out;
    }

    /** Names from texture file names in value order, or null where the names do not tell the values apart. */
    private static List<String> textureNames(List<class_2960> textures, String mobName) {
        if (textures == null || textures.isEmpty()) return null;
        List<String> files = new ArrayList<>();
        for (class_2960 t : textures) {
            if (t == null) { files.add(null); continue; }
            String path = t.method_12832();
            // For example, "entity/horse/horse_white.png" becomes "horse_white".
            files.add(path.substring(path.lastIndexOf('/') + 1).replace(".png", "").toLowerCase(Locale.ROOT));
        }
        // The prefix shared by every file name.
        String prefix = null;
        for (String f : files) {
            if (f == null) continue;
            if (prefix == null) { prefix = f; continue; }
            int i = 0;
            while (i < prefix.length() && i < f.length() && prefix.charAt(i) == f.charAt(i)) i++;
            // For example, "horse_brown" and "horse_black" share the prefix "horse_b". Trimmed of
            // trailing separators, that prefix is "horse_b", which is not inside the mob name
            // "horse", so nothing is cut.
            prefix = prefix.substring(0, i);
        }
        // The shared prefix is cut only when it is part of the mob's own name.
        String mob = mobName == null ? "" : mobName.toLowerCase(Locale.ROOT).replace("_", "");
        boolean strip = prefix != null && prefix.length() >= 3
                && mob.contains(prefix.replaceAll("[_\\-]+$", ""));
        // Trailing numbers are kept when some names differ only by them.
        Set<String> unnumbered = new HashSet<>();
        int count = 0;
        for (String f : files) { if (f == null) continue; count++; unnumbered.add(f.replaceAll("[_\\-]?\\d+$", "")); }
        // For example, "cat_1" and "cat_2" both reduce to "cat", so their numbers are kept to tell
        // them apart.
        boolean keepNumbers = unnumbered.size() < count;

        List<List<String>> words = new ArrayList<>();
        Set<String> distinct = new HashSet<>();
        for (String original : files) {
            if (original == null) { words.add(null); continue; }
            String file = original;
            // The prefix is cut only from longer names. A name that is all prefix stays as it is.
            if (strip && file.length() > prefix.length()) file = file.substring(prefix.length());
            if (!keepNumbers) file = file.replaceAll("[_\\-]?\\d+$", "");
            // A name that processing has emptied falls back to the full file name.
            if (file.isEmpty()) file = original;
            distinct.add(file);
            List<String> w = new ArrayList<>();
            for (String part : file.split("[_\\-.]")) if (!part.isEmpty()) w.add(part);
            words.add(w);
        }
        if (distinct.size() < 2) return null;
        long named = files.stream().filter(Objects::nonNull).count();
        // For example, 10 named files need at least 6 distinct names.
        if (distinct.size() * 5 < named * 3) return null; // under 60%: show the numbers

        // Words common to every file name say nothing about the differences, so they are dropped.
        Set<String> common = null;
        for (List<String> w : words) {
            if (w == null) continue;
            if (common == null) common = new HashSet<>(w);
            else common.retainAll(w);
        }
        // One-word names join the vocabulary used to split compounds.
        Set<String> vocabulary = new HashSet<>(VOCABULARY);
        for (List<String> w : words) if (w != null && w.size() == 1) vocabulary.add(w.get(0));
        List<String> out = new ArrayList<>();
        for (List<String> w : words) {
            if (w == null) { out.add(null); continue; }
            List<String> kept = new ArrayList<>();
            for (String part : w) {
                if (common != null && common.contains(part)) continue;
                kept.add(part);
            }
            if (kept.isEmpty()) kept = w; // nothing stands alone: the common part is all there is
            String joined = String.join("_", kept);
            // Processed textures get no name of their own.
            if (joined.contains("overlay") || joined.contains("dynamic") || joined.contains("generated")
                    || joined.contains("composite")) {
                out.add(null);
                continue;
            }
            // Only a single remaining word is split. For example, "darkbrown" becomes
            // "dark_brown", which pretty turns into "Dark Brown".
            if (kept.size() == 1) joined = split(kept.get(0), vocabulary);
            out.add(pretty(joined));
        }
        return out;
    }

    /** Known words along which a compound file name may be split. */
    private static final Set<String> VOCABULARY = Set.of(
            "white", "black", "gray", "grey", "brown", "red", "orange", "yellow", "green", "blue", "purple", "pink", "cyan", "lime", "magenta", "silver", "gold", "golden", "light", "dark", "bright", "pale", "deep",
            "cream", "creamy", "chestnut", "tan", "sandy", "rusty", "ashen", "snowy", "spotted", "speckled", "speckles", "striped", "stripes", "pinto", "dappled", "mottled", "piebald", "patched", "banded", "brindle",
            "wild", "tame", "baby", "albino", "melanistic", "leucistic", "giant", "small", "large", "long", "short", "fluffy", "fairy", "ghost", "undead", "skeleton", "zombie", "unicorn", "pegasus", "nightmare", "bat", "zebra", "zorse", "donkey", "mule", "cow", "horse",
            "crystal", "crystaline", "metal", "diamond", "iron", "male", "female", "common", "rare", "royal", "spectacled", "polar", "panda", "sun", "cave", "blind",
            "desert", "forest", "jungle", "swamp", "arctic", "tundra", "savanna", "ocean", "reef", "river", "lake", "mountain", "frost", "fire", "ice", "snow");

    /**
     * The word split into the fewest vocabulary words, joined by underscores; the word itself when
     * it does not split into at least two.
     */
    private static String split(String word, Set<String> vocabulary) {
        int n = word.length();
        int[] best = new int[n + 1];
        int[] cut = new int[n + 1];
        Arrays.fill(best, Integer.MAX_VALUE);
        best[0] = 0;
        for (int i = 1; i <= n; i++)
            for (int j = Math.max(0, i - 16); j <= i - 2; j++) {
                if (best[j] == Integer.MAX_VALUE) continue;
                String part = word.substring(j, i);
                // The whole word is not a split of itself.
                if (part.equals(word) || !vocabulary.contains(part)) continue;
                if (best[j] + 1 < best[i]) { best[i] = best[j] + 1; cut[i] = j; }
            }
        if (best[n] == Integer.MAX_VALUE || best[n] < 2) return word;
        List<String> parts = new ArrayList<>();
        for (int i = n; i > 0; i = cut[i]) parts.add(0, word.substring(cut[i], i));
        return String.join("_", parts);
    }

    /** The name of the dye whose colour is nearest to rgb, by a weighted distance over red, green and blue. */
    static String nearestDye(int rgb) {
        class_1767 best = class_1767.field_7952;
        long bestD = Long.MAX_VALUE;
        for (class_1767 dye : class_1767.values()) {
            int c = dye.method_7790(), dr = ((c >> 16) & 0xff) - ((rgb >> 16) & 0xff),
                    dg = ((c >> 8) & 0xff) - ((rgb >> 8) & 0xff), db = (c & 0xff) - (rgb & 0xff);
            // Green differences weigh most, then red, then blue. Only a strictly smaller distance
            // replaces the best, so on a tie the earlier dye wins.
            long d = 3L * dr * dr + 4L * dg * dg + 2L * db * db;
            if (d < bestD) { bestD = d; best = dye; }
        }
        return pretty(best.method_7792());
    }

    /** An id, path or constant name turned into capitalised words separated by spaces. */
    static String pretty(String raw) {
        // When there is no colon, indexOf gives -1, so the whole string is kept. The same holds
        // for the slash below.
        String s = raw.substring(raw.indexOf(':') + 1);              // drop the namespace
        s = s.substring(s.lastIndexOf('/') + 1);                     // drop the directory
        StringBuilder out = new StringBuilder();
        // A lower-to-upper boundary also splits words. For example, "darkBrown" and "DARK_BROWN"
        // both become "Dark Brown".
        for (String part : s.replaceAll("([a-z0-9])([A-Z])", "$1_$2").split("[_\\- ]")) {
            if (part.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }
}
