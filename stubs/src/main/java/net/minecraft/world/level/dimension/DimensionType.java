// Stand-in for Minecraft's DimensionType (not served here): a dimension's height range and a few flags.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record DimensionType(int minY, int height, boolean hasSkyLight, boolean hasCeiling, float ambientLight) {
    public static final DimensionType OVERWORLD = new DimensionType(-64, 384, true, false, 0.0F);

    public int logicalHeight() {
        // Always the full height here; Minecraft keeps logical height separately.
        return height;
    }

    /** Where a dimension's files live under a save folder (overworld at the root, others under dimensions/ns/path). */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path root) {
        if (dimension == Level.OVERWORLD) return root;
        if (dimension == Level.END) return root.resolve("DIM1");
        if (dimension == Level.NETHER) return root.resolve("DIM-1");
        return root.resolve("dimensions").resolve(dimension.identifier().getNamespace()).resolve(dimension.identifier().getPath());
    }
}
