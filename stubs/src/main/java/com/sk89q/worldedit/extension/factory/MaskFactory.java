// Stand-in for WorldEdit's MaskFactory (not served here): parses masks; by default a block list matched against the extent.
package com.sk89q.worldedit.extension.factory;

import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.BlockMask;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.internal.registry.AbstractFactory;
import com.sk89q.worldedit.internal.registry.InputParser;

public class MaskFactory extends AbstractFactory<Mask> {
    public MaskFactory(WorldEdit worldEdit) {
        super(worldEdit, new InputParser<>(worldEdit) {
            @Override
            public Mask parseFromInput(String input, ParserContext context) throws InputParseException {
                // Spaces are not split here; WorldEdit intersects space-separated masks.
                return new BlockMask(context.requireExtent(), worldEdit.getBlockFactory().parseFromListInput(input, context));
            }
        });
    }
}
