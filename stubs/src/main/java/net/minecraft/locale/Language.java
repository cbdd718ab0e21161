// Stand-in for Minecraft's Language (not served here): translation key -> text; the host fills it from the mods' en_us.json files.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public abstract class Language {
    public static final String DEFAULT = "en_us";
    /**
     * Only these few fixed entries are present at first, so any other key falls back until entries
     * are added; in Minecraft, the default language is loaded from its full English file.
     */
    private static volatile Language instance = new Table(new ConcurrentHashMap<>(Map.of(
            "gui.done", "Done", "gui.cancel", "Cancel", "gui.yes", "Yes", "gui.no", "No", "gui.ok", "OK",
            "gui.back", "Back", "gui.proceed", "Proceed", "options.on", "ON", "options.off", "OFF")));

    public static Language getInstance() { return instance; }

    public static void inject(Language language) { instance = language; }

    /** Reads a flat {"key": "text"} JSON file. */
    public static void loadFromJson(InputStream in, BiConsumer<String, String> output) {
        // Values are passed on exactly as read; Minecraft also rewrites %d and %f style format
        // specifiers to %s before handing them on.
        JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) output.accept(e.getKey(), e.getValue().getAsString());
    }

    /** Adds entries to the current table (when it is the default kind). */
    public static void addAll(Map<String, String> entries) {
        if (instance instanceof Table t) t.entries.putAll(entries);
    }

    public abstract String getOrDefault(String key, String fallback);

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public abstract boolean has(String key);

    public boolean isDefaultRightToLeft() { return false; }

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return sink -> text.visit((style, s) -> FormattedCharSequence.forward(s, style).accept(sink) ? java.util.Optional.empty()
                : FormattedText.STOP_ITERATION, Style.EMPTY).isEmpty();
    }

    public java.util.List<FormattedCharSequence> getVisualOrder(java.util.List<FormattedText> texts) {
        return texts.stream().map(this::getVisualOrder).toList();
    }

    private static final class Table extends Language {
        private final Map<String, String> entries;

        Table(Map<String, String> entries) {
            this.entries = entries;
        }

        @Override
        public String getOrDefault(String key, String fallback) { return entries.getOrDefault(key, fallback); }

        @Override
        public boolean has(String key) { return entries.containsKey(key); }
    }
}
