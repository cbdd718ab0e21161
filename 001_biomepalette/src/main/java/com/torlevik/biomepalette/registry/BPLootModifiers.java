/*
 * Registers the codec for the tinted drop global loot modifier under the name tinted_drop, so loot
 * modifier data with type biomepalette:tinted_drop is decoded through TintedDropModifier.CODEC.
 * The supplier returns that existing codec instance instead of building a new one, and nothing is
 * registered until register is called with the mod event bus.
 */
package com.torlevik.biomepalette.registry;

import com.mojang.serialization.MapCodec;
import com.torlevik.biomepalette.loot.TintedDropModifier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class BPLootModifiers {
    public static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> LOOT_MODIFIERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS,
                    "biomepalette");

    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>,
            MapCodec<TintedDropModifier>> TINTED_DROP = LOOT_MODIFIERS.register(
            "tinted_drop", () -> TintedDropModifier.CODEC);

    private BPLootModifiers() {}

    public static void register(IEventBus modEventBus) {
        LOOT_MODIFIERS.register(modEventBus);
    }
}
