// Stand-in for Minecraft's Fluids (not served here): the vanilla fluids, registered as minecraft:<name>.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new EmptyFluid());
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new WaterFluid.Flowing());
    public static final FlowingFluid WATER = register("water", new WaterFluid.Source());

    static {
        // vanilla's fluid tag: both forms of water
        BuiltInRegistries.FLUID.addToTag(net.minecraft.tags.FluidTags.WATER, FLOWING_WATER.builtInRegistryHolder());
        // Minecraft loads this tag from data packs instead.
        BuiltInRegistries.FLUID.addToTag(net.minecraft.tags.FluidTags.WATER, WATER.builtInRegistryHolder());
    }

    private Fluids() {}

    private static <T extends Fluid> T register(String name, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(name), fluid);
    }
}
