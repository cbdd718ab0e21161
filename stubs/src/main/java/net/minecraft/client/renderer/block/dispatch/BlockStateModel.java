// Stand-in for Minecraft's BlockStateModel (not served here): a block state's model, giving its parts (optionally per place in a level).
package net.minecraft.client.renderer.block.dispatch;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockStateModel {
    /** Material flag: some quad is translucent. */
    int TRANSLUCENT = 1;

    void collectParts(RandomSource random, List<BlockStateModelPart> out);

    Material.Baked particleMaterial();

    default void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random,
            List<BlockStateModelPart> out) {
        collectParts(random, out);
    }

    default List<BlockStateModelPart> collectParts(RandomSource random) {
        List<BlockStateModelPart> out = new ArrayList<>();
        collectParts(random, out);
        return out;
    }

    default int materialFlags() {
        int flags = 0;
        for (BlockStateModelPart p : collectParts(RandomSource.create(42L))) flags |= p.materialFlags();
        return flags;
    }

    default boolean hasMaterialFlag(int flag) { return (materialFlags() & flag) != 0; }
}
