package com.torlevik.terrariums.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A terrarium tank that holds water.
 */
public class AquariumBlock extends TerrariumBlock {
  public AquariumBlock(BlockBehaviour.Properties properties) {
    // Passes true in the slot where FormTankBlock passes form.isAquarium(), so this tank always
    // holds water.
    super(properties, true);
  }
}
