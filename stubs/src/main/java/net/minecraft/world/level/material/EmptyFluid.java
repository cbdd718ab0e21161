// Stand-in for Minecraft's EmptyFluid (not served here): the "no fluid" fluid.
package net.minecraft.world.level.material;

public class EmptyFluid extends Fluid {
    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean isSource(FluidState state) {
        return false;
    }

    @Override
    public int getAmount(FluidState state) {
        return 0;
    }

    @Override
    public float getOwnHeight(FluidState state) {
        return 0.0F;
    }
}
