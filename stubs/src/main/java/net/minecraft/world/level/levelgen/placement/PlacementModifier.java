// Stand-in for Minecraft's PlacementModifier (not served here): turns one position into the positions a feature is tried at.
package net.minecraft.world.level.levelgen.placement;

import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public abstract class PlacementModifier {
    public abstract void modify(PlacementContext context, RandomSource random, BlockPos origin, Consumer<BlockPos> output);
}
