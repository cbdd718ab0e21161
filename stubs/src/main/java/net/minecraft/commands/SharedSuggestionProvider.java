// Stand-in for Minecraft's SharedSuggestionProvider (not served here): suggestion helpers for command arguments.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;

public interface SharedSuggestionProvider {
    Collection<String> getOnlinePlayerNames();

    RegistryAccess registryAccess();

    static CompletableFuture<Suggestions> suggestResource(Iterable<Identifier> ids, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (Identifier id : ids) {
            if (matchesId(remaining, id)) builder.suggest(id.toString());
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggestResource(Stream<Identifier> ids, SuggestionsBuilder builder) {
        return suggestResource(ids::iterator, builder);
    }

    static CompletableFuture<Suggestions> suggest(Iterable<String> values, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String v : values) if (v.toLowerCase(Locale.ROOT).startsWith(remaining)) builder.suggest(v);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> values, SuggestionsBuilder builder) {
        return suggest(values::iterator, builder);
    }

    static CompletableFuture<Suggestions> suggest(String[] values, SuggestionsBuilder builder) {
        return suggest(java.util.Arrays.asList(values), builder);
    }

    /** "ns:path" matches on the full id, on the path, and on any part after '_' or '/'. */
    private static boolean matchesId(String remaining, Identifier id) {
        if (id.toString().startsWith(remaining)) return true;
        if (id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) && id.getPath().startsWith(remaining)) return true;
        String path = id.getPath();
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if ((c == '_' || c == '/') && path.startsWith(remaining, i + 1)) return true;
        }
        return false;
    }
}
