package com.torlevik.natureworkshop.traiteditor.client;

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

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.DyeColor;

/**
 * Display names for a trait's option values. Tried in turn: hand-written tables, registry keys,
 * the entity's own variant objects, matching nested enums, dye colors and, when nothing else
 * names a value, its texture file name. The label plus the number is the last fallback.
 */
final class TraitNames {
    private TraitNames() {
    }

    /** Hand-written names for traits the game only exposes as numbers. */
    private static final Map<String, String[]> KNOWN = Map.of(
            "Horse.DATA_ID_TYPE_VARIANT#0",
            new String[]{"White", "Creamy", "Chestnut", "Brown", "Black", "Gray", "Dark Brown"},
            "Horse.DATA_ID_TYPE_VARIANT#1",
            new String[]{"None", "White", "White Field", "White Dots", "Black Dots"},
            "TropicalFish.DATA_ID_TYPE_VARIANT#0", new String[]{"Small", "Large"},
            "TropicalFish.DATA_ID_TYPE_VARIANT#1",
            new String[]{"Kob / Flopper", "Sunstreak / Stripey", "Snooper / Glitter",
                    "Dasher / Blockfish", "Brinely / Betty", "Spotty / Clayfish"});

    /** How many names the table has for this trait, or 0 when it has none. */
    static int knownSize(String known) {
        String[] table = known == null ? null : KNOWN.get(known);
        return table == null ? 0 : table.length;
    }

    /**
     * Returns one name per value, in the same order. For numbers the sources are tried in this
     * order: the hand table, the entity's variants, gender, a matching enum, a dye id and then a
     * firework color. textures and variants, when given, must have at least as many entries as
     * values, because they are indexed by position.
     */
    static List<String> name(String label, List<Object> values, String known,
                             List<Class<?>> owners, List<Identifier> textures, String mobName,
                             List<Object> variants) {
        int n = values.size();
        String[] out = new String[n];
        String[] table = known == null ? null : KNOWN.get(known);
        // An empty list never counts as numeric, so none of the number-based sources are tried.
        boolean numeric = !values.isEmpty() && values.stream()
                .allMatch(v -> v instanceof Number || v instanceof NumericTag);
        // A hand table takes priority, so the reflective enum search is skipped when one exists.
        Map<Integer, String> enums = numeric && table == null ? enumNames(owners, values, label) : Map.of();
        // Only 0 to 15 are valid DyeColor ids, so a single value outside that range turns dye-id
        // naming off for the whole trait.
        boolean color = numeric && TraitRules.has(TraitRules.words(label), Set.of("COLOR", "COLOUR", "WOOL", "DYE", "TINT"))
                && values.stream().allMatch(v -> number(v) >= 0 && number(v) < 16);
        // Gender reads far better than 0/1, but only for traits that really are a sex.
        boolean gender = numeric && TraitRules.has(TraitRules.words(label), Set.of("GENDER", "SEX"));
        List<String> fromTextures = textureNames(textures, mobName);
        List<String> fromVariants = variantNames(variants);
        for (int i = 0; i < n; i++) {
            Object v = values.get(i);
            String name = null;
            if (v instanceof Boolean b) name = b ? "Yes" : "No";
            else if (v instanceof Holder<?> h) {
                name = h.unwrapKey().map(k -> pretty(k.identifier().getPath())).orElse(null);
            } else if (v instanceof String s) {
                // Strings name themselves; an empty one means none.
                name = s.isEmpty() ? "None" : pretty(s);
            } else if (v instanceof StringTag s) {
                name = s.value().isEmpty() ? "None" : pretty(s.value());
            } else if (numeric) {
                int num = number(v);
                if (table != null && num >= 0 && num < table.length) name = table[num];
                else if (fromVariants != null && fromVariants.get(i) != null) name = fromVariants.get(i);
                else if (gender && (num == 0 || num == 1)) name = num == 0 ? "Male" : "Female";
                else if (enums.containsKey(num)) name = enums.get(num);
                else if (color) name = pretty(DyeColor.byId(num).getName());
                else if (dyeCode(num) != null) name = dyeCode(num);
            } else {
                // Other objects are named by their key in a built-in registry.
                Registry<Object> builtin = TraitRules.builtinRegistryOf(v);
                Identifier id = builtin == null ? null : builtin.getKey(v);
                if (id != null) name = pretty(id.getPath());
            }
            // Texture names fill in what nothing else named; a blank texture name reads "None".
            if ((name == null || name.isBlank()) && fromTextures != null) name = fromTextures.get(i);
            if (name != null && name.isBlank() && fromTextures != null) name = "None";
            // Label fallback, for example "Variant 3" for the number 3. Values that are not
            // numbers use their position counted from 1 instead.
            if (name == null || name.isBlank()) name = label + " " + (numeric ? number(v) : i + 1);
            out[i] = name;
        }
        // Repeated names get a counter so every option stays distinguishable.
        Map<String, Integer> seen = new HashMap<>();
        for (int i = 0; i < n; i++) {
            // The first occurrence keeps its plain name. For example "Red", "Red", "Blue" becomes
            // "Red", "Red (2)", "Blue".
            int count = seen.merge(out[i], 1, Integer::sum);
            if (count > 1) out[i] = out[i] + " (" + count + ")";
        }
        return List.of(out);
    }

    /** Names from texture file names alone. */
    static List<String> forTextures(List<Identifier> textures, String mobName) {
        return textureNames(textures, mobName);
    }

    /** What the entity calls its variants itself, when there are distinct ones. */
    private static List<String> variantNames(List<Object> variants) {
        // One unnamed variant object disables variant naming entirely, so names never mix with
        // gaps.
        if (variants == null || variants.isEmpty() || variants.stream().anyMatch(Objects::isNull)) return null;
        List<String> out = new ArrayList<>();
        for (Object v : variants) {
            String name = null;
            if (v instanceof Holder<?> h) {
                name = h.unwrapKey().map(k -> pretty(k.identifier().getPath())).orElse(null);
            } else if (v instanceof StringRepresentable s) {
                name = pretty(s.getSerializedName());
            } else if (v instanceof Enum<?> e) {
                name = pretty(e.name());
            } else {
                Registry<Object> builtin = TraitRules.builtinRegistryOf(v);
                Identifier id = builtin == null ? null : builtin.getKey(v);
                if (id != null) name = pretty(id.getPath());
            }
            out.add(name);
        }
        // Only worth using when the names are distinct, or they tell you nothing a number did not.
        return new HashSet<>(out).size() == out.size() ? out : null;
    }

    /** Names a value that equals a dye's firework color. */
    private static String dyeCode(int code) {
        // The first dye in declaration order with that exact color wins.
        for (DyeColor dye : DyeColor.values()) {
            if (dye.getFireworkColor() == code) return pretty(dye.getName());
        }
        return null;
    }

    /**
     * The value must be a Number or a NumericTag, otherwise the cast throws. Fractions are
     * truncated.
     */
    static int number(Object v) {
        return v instanceof NumericTag t ? t.intValue() : ((Number) v).intValue();
    }

    private static Map<Integer, String> enumNames(List<Class<?>> owners, List<Object> values, String label) {
        java.util.Set<String> labelWords = new java.util.HashSet<>(TraitRules.words(label));
        java.util.Set<Integer> wanted = new java.util.HashSet<>();
        for (Object v : values) wanted.add(number(v));

        Map<Integer, String> best = Map.of();
        int bestHits = 0;
        int bestGap = Integer.MAX_VALUE;
        Set<Class<?>> tried = new HashSet<>();
        for (Class<?> owner : owners) {
            // Enums nested in superclasses count too. The tried set stops an enum shared by
            // several owners from being scored twice.
            for (Class<?> c = owner; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Class<?> nested : c.getDeclaredClasses()) {
                    if (!nested.isEnum() || !tried.add(nested)) continue;
                    // Only enums whose name shares a word with the label are considered.
                    if (TraitRules.words(nested.getSimpleName()).stream().noneMatch(labelWords::contains)) continue;
                    Map<Integer, String> names = idsOf(nested);
                    int hits = 0;
                    for (int w : wanted) {
                        if (names.containsKey(w)) hits++;
                    }
                    // On equal hits the enum whose size is closest to the observed values wins
                    int gap = Math.abs(names.size() - wanted.size());
                    // The hits > 0 test keeps an enum with no matching values from ever becoming
                    // best on its gap alone.
                    if (hits > bestHits || (hits == bestHits && hits > 0 && gap < bestGap)) {
                        best = names;
                        bestHits = hits;
                        bestGap = gap;
                    }
                }
            }
        }
        // At least two and 70% of the observed values must resolve, so a coincidental enum
        // cannot rename every other state into garbage.
        return bestHits >= 2 && bestHits * 10 >= wanted.size() * 7 ? best : Map.of();
    }

    /** Enum constant names keyed by their single int getter, or by ordinal when there is none or several. */
    private static Map<Integer, String> idsOf(Class<?> type) {
        Object[] constants = type.getEnumConstants();
        Method idMethod = null;
        for (Method m : type.getDeclaredMethods()) {
            // An enum with exactly one instance int getter is keyed by that getter. ordinal and
            // hashCode are excluded because every enum has them.
            if (m.getParameterCount() == 0 && m.getReturnType() == int.class
                    && !Modifier.isStatic(m.getModifiers())
                    && !m.getName().equals("ordinal") && !m.getName().equals("hashCode")) {
                // A second candidate makes the id ambiguous, so the search falls back to ordinals.
                if (idMethod != null) { idMethod = null; break; }
                idMethod = m;
            }
        }
        Map<Integer, String> out = new HashMap<>();
        for (Object constant : constants) {
            int key = ((Enum<?>) constant).ordinal();
            if (idMethod != null) {
                try {
                    // If the call fails, the key stays the ordinal.
                    idMethod.setAccessible(true);
                    key = (int) idMethod.invoke(constant);
                } catch (Exception ignored) {
                }
            }
            String name = constant instanceof StringRepresentable s
                    ? s.getSerializedName() : ((Enum<?>) constant).name();
            // When two constants share an id, the first one keeps it.
            out.putIfAbsent(key, pretty(name));
        }
        return out;
    }

    /**
     * Names from texture file names, with a shared prefix and shared words removed; null when
     * the files do not tell the options apart.
     */
    private static List<String> textureNames(List<Identifier> textures, String mobName) {
        if (textures == null || textures.isEmpty()) return null;
        List<String> files = new ArrayList<>();
        for (Identifier t : textures) {
            // null keeps the positions aligned with the values
            if (t == null) { files.add(null); continue; }
            String path = t.getPath();
            // For example "textures/entity/axolotl/axolotl_blue.png" becomes "axolotl_blue".
            files.add(path.substring(path.lastIndexOf('/') + 1).replace(".png", "").toLowerCase(Locale.ROOT));
        }

        // Longest common prefix of all file names.
        String prefix = null;
        // The prefix is compared character by character, so it can end inside a word. For example
        // "axolotl_blue" and "axolotl_brown" share "axolotl_b".
        for (String f : files) {
            if (f == null) continue;
            if (prefix == null) { prefix = f; continue; }
            int shared = 0;
            while (shared < prefix.length() && shared < f.length()
                    && prefix.charAt(shared) == f.charAt(shared)) shared++;
            prefix = prefix.substring(0, shared);
        }
        // Underscores are dropped from the mob name so that "tropical_fish" can contain a prefix
        // like "tropicalfish".
        String mob = mobName == null ? "" : mobName.toLowerCase(Locale.ROOT).replace("_", "");
        // The prefix is stripped only when it is at least three letters and part of the mob's name.
        boolean strip = prefix != null && prefix.length() >= 3
                && mob.contains(prefix.replaceAll("[_\\-]+$", ""));

        // Trailing numbers are kept only when dropping them would merge names
        Set<String> unnumbered = new HashSet<>();
        int total = 0;
        for (String f : files) {
            if (f == null) continue;
            total++;
            // For example "cat_1" and "cat_2" both become "cat", so the numbers are kept.
            unnumbered.add(f.replaceAll("[_\\-]?\\d+$", ""));
        }
        boolean keepNumbers = unnumbered.size() < total;

        List<List<String>> words = new ArrayList<>();
        Set<String> distinct = new HashSet<>();
        for (String original : files) {
            if (original == null) { words.add(null); continue; }
            String file = original;
            // A file no longer than the prefix is left whole rather than emptied.
            if (strip && file.length() > prefix.length()) file = file.substring(prefix.length());
            if (!keepNumbers) file = file.replaceAll("[_\\-]?\\d+$", "");
            // If stripping removed everything, the full file name is used instead.
            if (file.isEmpty()) file = original;
            distinct.add(file);
            List<String> w = new ArrayList<>();
            for (String part : file.split("[_\\-.]")) {
                if (!part.isEmpty()) w.add(part.toLowerCase(Locale.ROOT));
            }
            words.add(w);
        }
        if (distinct.size() < 2) return null;
        // Give up when too many files collapse to the same name.
        long named = files.stream().filter(Objects::nonNull).count();
        // At least 60% of the named files must have distinct names. For example, 10 files need at
        // least 6.
        if (distinct.size() * 5 < named * 3) return null;

        // Words every texture shares do not tell them apart
        Set<String> common = null;
        for (List<String> w : words) {
            if (w == null) continue;
            if (common == null) common = new HashSet<>(w);
            else common.retainAll(w);
        }
        // Single-word names join the vocabulary used to split run-together names
        Set<String> vocabulary = new HashSet<>(VOCABULARY);
        for (List<String> w : words) if (w != null && w.size() == 1) vocabulary.add(w.get(0));
        List<String> out = new ArrayList<>();
        for (List<String> w : words) {
            if (w == null) { out.add(null); continue; }
            List<String> kept = new ArrayList<>();
            for (String part : w) if (common == null || !common.contains(part)) kept.add(part);
            // If every word is shared, all of them are kept so the name is not empty.
            if (kept.isEmpty()) kept = w;
            String joined = String.join("_", kept);
            // Overlay and generated layers are not variants
            if (joined.contains("overlay") || joined.contains("dynamic")
                    || joined.contains("generated") || joined.contains("composite")) {
                // Null keeps the position aligned. name() then falls back to the label for that
                // value.
                out.add(null);
                continue;
            }
            // One word is often several words run together
            if (kept.size() == 1) joined = split(kept.get(0), vocabulary);
            out.add(pretty(joined));
        }
        return out;
    }

    /** Words people actually call things, for slicing apart a name that was never cased. */
    private static final Set<String> VOCABULARY = Set.of(
            "white", "black", "gray", "grey", "brown", "red", "orange", "yellow", "green",
            "blue", "purple", "pink", "cyan", "lime", "magenta", "silver", "gold", "golden",
            "light", "dark", "bright", "pale", "deep",
            "cream", "creamy", "chestnut", "tan", "sandy", "rusty", "ashen", "snowy",
            "spotted", "speckled", "speckles", "striped", "stripes", "pinto", "dappled", "mottled",
            "piebald", "patched", "banded", "brindle", "wild", "tame", "baby",
            "albino", "melanistic", "leucistic",
            "giant", "small", "large", "long", "short",
            "fluffy", "fairy", "ghost", "undead", "skeleton", "zombie", "unicorn", "pegasus",
            "nightmare", "bat", "zebra", "zorse", "donkey", "mule", "cow", "horse",
            "crystal", "crystaline", "metal", "diamond", "iron", "male", "female", "common", "rare",
            "royal", "spectacled", "polar", "panda", "sun", "cave", "blind",
            "desert", "forest", "jungle", "swamp", "arctic", "tundra", "savanna", "ocean",
            "reef", "river", "lake", "mountain", "frost", "fire", "ice", "snow");

    /**
     * Splits a run-together word into the fewest vocabulary words, joined by underscores. The
     * word is returned unchanged when it cannot be split into at least two of them.
     */
    private static String split(String word, Set<String> vocabulary) {
        // best[i] is the fewest vocabulary words that exactly cover the first i letters, and
        // cut[i] is where the last of those words starts. For example "darkbrown" becomes
        // "dark_brown".
        int n = word.length();
        int[] best = new int[n + 1];
        int[] cut = new int[n + 1];
        Arrays.fill(best, Integer.MAX_VALUE);
        best[0] = 0;
        for (int i = 1; i <= n; i++) {
            // parts are 2 to 16 letters long
            for (int j = Math.max(0, i - 16); j <= i - 2; j++) {
                if (best[j] == Integer.MAX_VALUE) continue;
                String part = word.substring(j, i);
                // The whole word is never accepted as one part, so a name that is already a single
                // vocabulary word is left as it is.
                if (part.equals(word) || !vocabulary.contains(part)) continue;
                if (best[j] + 1 < best[i]) {
                    best[i] = best[j] + 1;
                    cut[i] = j;
                }
            }
        }
        if (best[n] == Integer.MAX_VALUE || best[n] < 2) return word;
        List<String> parts = new ArrayList<>();
        // Walks the cuts back from the end, putting each part at the front.
        for (int i = n; i > 0; i = cut[i]) parts.add(0, word.substring(cut[i], i));
        return String.join("_", parts);
    }

    /** The dye a color resembles, so a value tells you more than an opaque hex string. */
    static String nearestDye(int rgb) {
        DyeColor best = DyeColor.WHITE;
        long bestDistance = Long.MAX_VALUE;
        for (DyeColor dye : DyeColor.values()) {
            int c = dye.getFireworkColor();
            long dr = ((c >> 16) & 0xFF) - ((rgb >> 16) & 0xFF);
            long dg = ((c >> 8) & 0xFF) - ((rgb >> 8) & 0xFF);
            long db = (c & 0xFF) - (rgb & 0xFF);
            // Weighted so that green differences count most
            long distance = 3 * dr * dr + 4 * dg * dg + 2 * db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = dye;
            }
        }
        return pretty(best.getName());
    }

    /** minecraft:axolotl/blue -> "Blue" */
    static String pretty(String raw) {
        // Drops the namespace and any folders. For example "darkBrown" becomes "Dark Brown" and
        // "light_gray" becomes "Light Gray". Input made only of separators gives "", which callers
        // treat as blank.
        String s = raw.substring(raw.indexOf(':') + 1);
        s = s.substring(s.lastIndexOf('/') + 1);
        // camelCase is split into words as well
        StringBuilder out = new StringBuilder();
        for (String part : s.replaceAll("([a-z0-9])([A-Z])", "$1_$2").split("[_\\- ]")) {
            if (part.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0)))
                    .append(part.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }
}
