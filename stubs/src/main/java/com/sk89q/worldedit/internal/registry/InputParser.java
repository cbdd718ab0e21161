// Stand-in for WorldEdit's InputParser (not served here): one way of turning input text into an object; null means "not mine".
package com.sk89q.worldedit.internal.registry;

import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;

import java.util.stream.Stream;

public abstract class InputParser<E> {
    protected final WorldEdit worldEdit;

    protected InputParser(WorldEdit worldEdit) {
        this.worldEdit = worldEdit;
    }

    public abstract E parseFromInput(String input, ParserContext context) throws InputParseException;

    public Stream<String> getSuggestions(String input) {
        return Stream.empty();
    }
}
