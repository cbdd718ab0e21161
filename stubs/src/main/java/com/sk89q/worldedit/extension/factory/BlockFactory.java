// Stand-in for WorldEdit's BlockFactory (not served here): parses blocks such as "stone" or "minecraft:oak_log[axis=y]", and comma lists of them.
package com.sk89q.worldedit.extension.factory;

import com.google.common.base.CharMatcher;
import com.sk89q.util.StringUtil;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.internal.registry.AbstractFactory;
import com.sk89q.worldedit.internal.registry.InputParser;
import com.sk89q.worldedit.neoforge.NeoForgeAdapter;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockType;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class BlockFactory extends AbstractFactory<BaseBlock> {
    public BlockFactory(WorldEdit worldEdit) {
        super(worldEdit, new DefaultBlockParser(worldEdit));
    }

    public Set<BaseBlock> parseFromListInput(String input, ParserContext context) throws InputParseException {
        Set<BaseBlock> blocks = new LinkedHashSet<>();
        for (String token : StringUtil.splitOutsideBrackets(input, CharMatcher.is(','))) {
            blocks.add(parseFromInput(token, context));
        }
        return blocks;
    }

    /** "id" or "id[name=value,...]"; unnamed properties take the block's defaults unless the context prefers wildcards. */
    private static final class DefaultBlockParser extends InputParser<BaseBlock> {
        DefaultBlockParser(WorldEdit worldEdit) {
            super(worldEdit);
        }

        @Override
        public BaseBlock parseFromInput(String input, ParserContext context) throws InputParseException {
            String text = input.trim();
            int open = text.indexOf('[');
            String id = open < 0 ? text : text.substring(0, open);
            BlockType type = BlockTypes.get(id);
            if (type == null) {
                // An unknown id gives null, so the factory's own "No match" error is thrown;
                // WorldEdit's block parser throws its own error here.
                return null;
            }
            Map<String, String> properties = new LinkedHashMap<>();
            if (open >= 0) {
                if (!text.endsWith("]")) {
                    throw new InputParseException("Missing ']' in '" + input + "'");
                }
                String inside = text.substring(open + 1, text.length() - 1);
                for (String pair : inside.split(",")) {
                    if (pair.isBlank()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    if (eq < 0) {
                        throw new InputParseException("Bad state '" + pair + "' in '" + input + "'");
                    }
                    // Names and values go unchecked here; WorldEdit rejects a property the block
                    // lacks or a value it cannot take.
                    properties.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
            if (!context.isPreferringWildcard()) {
                Map<String, String> full = new LinkedHashMap<>(NeoForgeAdapter.get().defaultState(type).getStates());
                full.putAll(properties);
                properties = full;
            }
            return new BlockState(type, properties).toBaseBlock();
        }
    }
}
