// Stand-in for NeoForge's IGlobalLootModifier, written for this build: a data-driven change to the loot a table rolled; codecs come from NeoForgeRegistries.
package net.neoforged.neoforge.common.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public interface IGlobalLootModifier {
    /** Reads {"type": "<serializer id>", ...fields} through the registered serializer. */
    Codec<IGlobalLootModifier> DIRECT_CODEC = Codec.lazyInitialized(() ->
            NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.byNameCodec()
                    .dispatch(IGlobalLootModifier::codec, codec -> codec));

    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    MapCodec<? extends IGlobalLootModifier> codec();
}
