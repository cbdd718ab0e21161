// Stand-in for WorldEdit's PatternFactory (not served here): parses patterns; by default a single block placed everywhere.
package com.sk89q.worldedit.extension.factory;

import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.internal.registry.AbstractFactory;
import com.sk89q.worldedit.internal.registry.InputParser;
import com.sk89q.worldedit.world.block.BaseBlock;

public class PatternFactory extends AbstractFactory<Pattern> {
    public PatternFactory(WorldEdit worldEdit) {
        super(worldEdit, new InputParser<>(worldEdit) {
            @Override
            public Pattern parseFromInput(String input, ParserContext context) throws InputParseException {
                // Only one block is accepted: "stone,dirt" finds no match, where WorldEdit builds
                // a random pattern.
                BaseBlock block = worldEdit.getBlockFactory().parseFromInput(input, context);
                return position -> block;
            }
        });
    }
}
