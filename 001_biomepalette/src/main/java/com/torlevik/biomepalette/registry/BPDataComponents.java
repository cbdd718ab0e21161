/*
 * Registers the tint data component, which lets a stack carry a TintInfo value. The value is saved
 * through TintInfo's codec and sent to clients through its stream codec, so both codecs must be
 * able to carry every field a TintInfo holds.
 */
package com.torlevik.biomepalette.registry;

import com.torlevik.biomepalette.tint.TintInfo;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BPDataComponents {
    public static final DeferredRegister<DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "biomepalette");

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<TintInfo>> TINT =
            COMPONENTS.register("tint", () -> DataComponentType.<TintInfo>builder()
                    .persistent(TintInfo.CODEC)
                    .networkSynchronized(TintInfo.STREAM_CODEC)
                    .build());

    private BPDataComponents() {}

    public static void register(IEventBus modEventBus) {
        COMPONENTS.register(modEventBus);
    }
}
