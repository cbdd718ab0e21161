package com.torlevik.biomepalette.tint;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Display names for biome ids: the biome's lang entry, or its path dressed up when it has none. */
public final class BiomeNames {
    private BiomeNames() {
    }

    public static Component display(Identifier biome) {
        // Key in the form biome.<namespace>.<path>.
        String key = "biome." + biome.getNamespace() + "." + biome.getPath();
        return Language.getInstance().has(key) ? Component.translatable(key) : Component.literal(prettify(biome.getPath()));
    }

    /** "dark_forest" -> "Dark Forest"; only the last segment of a nested path is kept. */
    static String prettify(String path) {
        // Without a slash lastIndexOf gives -1, so the whole path is kept.
        String last = path.substring(path.lastIndexOf('/') + 1);
        StringBuilder out = new StringBuilder();
        for (String word : last.split("_")) {
            // Leading, trailing or doubled underscores give empty words; skipping them avoids
            // extra spaces, e.g. "__frozen__peaks" -> "Frozen Peaks".
            if (word.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }
}
