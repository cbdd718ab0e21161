// Stand-in for Minecraft's SugarCaneBlock (not served here): a cane that, on random ticks, ages and grows one block up (three high at most).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class SugarCaneBlock extends Block {
    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 15);

    public SugarCaneBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    /**
     * This stub never checks survival, unlike Minecraft, where cane with no water beside its base
     * and no cane, grass or sand below breaks.
     */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!level.isEmptyBlock(pos.above())) return;
        int height = 1;
        while (level.getBlockState(pos.below(height)).is(this)) height++;
        if (height >= 3) return;
        int age = state.getValue(AGE);
        if (age == 15) {
            level.setBlock(pos.above(), defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(pos, state.setValue(AGE, 0), Block.UPDATE_NONE);
        } else {
            level.setBlock(pos, state.setValue(AGE, age + 1), Block.UPDATE_NONE);
        }
    }
}
