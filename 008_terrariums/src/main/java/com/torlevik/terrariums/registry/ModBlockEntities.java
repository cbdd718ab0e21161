/*
 * Registers three block entity types under the "terrariums" namespace through one deferred
 * register, each created by a supplier so that block holders are read only when the registry runs
 * it. The terrarium type accepts every tank block gathered by allTanks, while the nano tank and
 * tank light types each accept a fixed small set.
 */
package com.torlevik.terrariums.registry;

import com.torlevik.terrariums.block.entity.NanoTankBlockEntity;
import com.torlevik.terrariums.block.entity.TankLightBlockEntity;
import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "terrariums");

    // Shared by the standard full-block tanks, their shape variants, every
    // building form and the nano tanks.
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TerrariumBlockEntity>> TERRARIUM =
            BLOCK_ENTITIES.register("terrarium", () -> new BlockEntityType<>(
                    TerrariumBlockEntity::new, Set.of(allTanks())));

    /**
     * Calls get() on each block holder, so it only works once blocks are registered; it is reached
     * only from inside the TERRARIUM supplier. Set.of rejects duplicate elements, so no block may
     * appear twice across these groups.
     */
    private static Block[] allTanks() {
        List<Block> out = new ArrayList<>();
        out.add(ModBlocks.TERRARIUM.get());
        out.add(ModBlocks.AQUARIUM.get());
        ModBlocks.TERRARIUM_SHAPES.values().forEach(b -> out.add(b.get()));
        ModBlocks.AQUARIUM_SHAPES.values().forEach(b -> out.add(b.get()));
        ModBlocks.FORMS.values().forEach(b -> out.add(b.get()));
        // Nano tanks
        out.add(ModBlocks.NANO_TERRARIUM.get());
        out.add(ModBlocks.NANO_AQUARIUM.get());
        // A zero-length array lets toArray allocate one of the exact size.
        return out.toArray(new Block[0]);
    }

    /**
     * The two nano blocks are also in the TERRARIUM set, so both types accept them.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NanoTankBlockEntity>> NANO_TANK =
            BLOCK_ENTITIES.register("nano_tank", () -> new BlockEntityType<>(
                    NanoTankBlockEntity::new,
                    Set.of(ModBlocks.NANO_TERRARIUM.get(), ModBlocks.NANO_AQUARIUM.get())));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TankLightBlockEntity>> TANK_LIGHT =
            BLOCK_ENTITIES.register("tank_light", () -> new BlockEntityType<>(
                    TankLightBlockEntity::new, Set.of(ModBlocks.TANK_LIGHT.get())));
}
