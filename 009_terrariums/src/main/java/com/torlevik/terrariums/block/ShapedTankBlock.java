/*
 * A tank block with a fixed shape, chosen at construction, that decides which way it connects to
 * neighbours: up and down always, sideways only when the shape allows it.
 */
package com.torlevik.terrariums.block;

import com.torlevik.terrariums.TankShape;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.neoforged.neoforge.model.data.ModelProperty;

public class ShapedTankBlock extends TerrariumBlock {
    /**
     * Set once in the constructor and never changed.
     */
    private final TankShape shape;

    /** The tank's material, passed to the model. */
    public static final ModelProperty<Integer> MODEL_MATERIAL = new ModelProperty<>();

    public ShapedTankBlock(BlockBehaviour.Properties properties, boolean aquarium, TankShape shape) {
        super(properties, aquarium);
        this.shape = shape;
    }

    public TankShape shape() {
        return shape;
    }

    @Override
    public boolean joinsToward(Direction dir) {
        // Up and down always join. North, south, east and west join only when the shape returns
        // true from joinsSideways, so a shape that doesn't joins only vertically.
        return shape.joinsSideways() || dir.getAxis() == Direction.Axis.Y;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The open flag and the six join directions.
        builder.add(OPEN, NORTH, SOUTH, EAST, WEST, UP, DOWN);
    }
}
