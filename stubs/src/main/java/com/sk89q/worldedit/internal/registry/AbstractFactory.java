// Stand-in for WorldEdit's AbstractFactory (not served here): asks its parsers in order; the factory's own default parser stays last.
package com.sk89q.worldedit.internal.registry;

import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractFactory<E> {
    protected final WorldEdit worldEdit;
    private final List<InputParser<E>> parsers = new ArrayList<>();

    protected AbstractFactory(WorldEdit worldEdit, InputParser<E> defaultParser) {
        this.worldEdit = worldEdit;
        parsers.add(defaultParser);
    }

    /** Registers a parser ahead of the default one, after those registered before it. */
    public void register(InputParser<E> parser) {
        parsers.add(parsers.size() - 1, parser);
    }

    public List<InputParser<E>> getParsers() {
        return List.copyOf(parsers);
    }

    public E parseFromInput(String input, ParserContext context) throws InputParseException {
        for (InputParser<E> parser : parsers) {
            E result = parser.parseFromInput(input, context);
            if (result != null) {
                return result;
            }
        }
        throw new InputParseException("No match for '" + input + "'");
    }

    public List<String> getSuggestions(String input) {
        return parsers.stream().flatMap(p -> p.getSuggestions(input)).distinct().toList();
    }
}
