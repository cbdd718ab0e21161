// Stand-in for Minecraft's HeightRangePlacement (not served here): moves a position to a uniform random height in [minY, maxY].
package net.minecraft.world.level.levelgen.placement;

import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class HeightRangePlacement extends PlacementModifier {
    private final int minY;
    private final int maxY;

    public HeightRangePlacement(int minY, int maxY) {
        this.minY = minY;
        this.maxY = maxY;
    }

    public static HeightRangePlacement uniform(int minY, int maxY) {
        return new HeightRangePlacement(minY, maxY);
    }

    @Override
    public void modify(PlacementContext context, RandomSource random, BlockPos origin, Consumer<BlockPos> output) {
        int y = minY + random.nextInt(Math.max(1, maxY - minY + 1));
        output.accept(new BlockPos(origin.getX(), y, origin.getZ()));
    }
}
