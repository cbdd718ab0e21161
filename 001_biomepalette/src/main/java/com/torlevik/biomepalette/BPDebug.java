package com.torlevik.biomepalette;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

/**
 * Debug tracing, off unless the {@code biomepalette.debug} system property is set: {@code all} (or
 * {@code true}) traces every topic, otherwise a comma-separated list of topics such as
 * {@code place-server,recv}.
 */
public final class BPDebug {
    /**
     * Read once when the class loads, so setting the property later changes nothing.
     */
    private static final String PROPERTY = System.getProperty("biomepalette.debug", "").trim().toLowerCase(Locale.ROOT);
    private static final boolean ALL = PROPERTY.equals("all") || PROPERTY.equals("true");
    private static final Set<String> TOPICS = Set.copyOf(Arrays.asList(PROPERTY.split("\\s*,\\s*")));

    private BPDebug() {
    }

    public static boolean enabled(String topic) {
        // An unset property still splits into one empty topic; the emptiness check keeps that from
        // matching a topic.
        return ALL || (!PROPERTY.isEmpty() && TOPICS.contains(topic));
    }

    /** Logs the formatted message under its topic when that topic is traced; formats nothing otherwise. */
    public static void trace(String topic, String format, Object... args) {
        if (enabled(topic)) {
            BiomePalette.LOGGER.info("[{}] {}", topic, String.format(Locale.ROOT, format, args));
        }
    }
}
