/*
 * Global loot modifier that replaces a broken block's own item in the drops with tinted copies
 * when the server tint store holds a biome for that position. It needs both the origin and the
 * block state from the loot context and leaves the loot unchanged when either is missing, when the
 * position has no tint, or when the block has no item. Other items in the drop are kept as they
 * are.
 */
package com.torlevik.biomepalette.loot;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.torlevik.biomepalette.tint.ServerTintStore;
import com.torlevik.biomepalette.tint.TintData;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

import org.jetbrains.annotations.NotNull;

public class TintedDropModifier extends LootModifier {

    /**
     * The codec holds only the base conditions and priority; the modifier has no fields of its
     * own.
     */
    public static final MapCodec<TintedDropModifier> CODEC = RecordCodecBuilder.mapCodec((inst) -> codecStart(inst).apply(inst, TintedDropModifier::new));

    public TintedDropModifier(LootItemCondition[] conditionsIn, int priority) {
        super(conditionsIn, priority);
    }

    @Override
    protected @NotNull ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        Vec3 origin = context.getOptionalParameter(LootContextParams.ORIGIN);
        BlockState state = context.getOptionalParameter(LootContextParams.BLOCK_STATE);
        // Loot that is not tied to a broken block lacks these parameters and passes through
        // untouched.
        if (origin == null || state == null) return loot;

        ServerLevel level = context.getLevel();
        // containing floors each coordinate, so an origin of (10.5, 64.5, -3.5) gives (10, 64,
        // -4).
        BlockPos pos = BlockPos.containing(origin);
        Identifier biomeId = ServerTintStore.get(level).get(pos);
        if (biomeId == null) return loot;

        Item blockItem = state.getBlock().asItem();
        if (blockItem == null) return loot;

        // Swap drops of the broken block's own item for tinted copies.
        for (int i = 0; i < loot.size(); i++) {
            ItemStack stack = loot.get(i);
            // Only stacks of the block's own item are replaced; any other item in the drop is left
            // in place.
            if (!stack.is(blockItem)) continue;
            // The replacement keeps the original count, and the blend value at the position is
            // read from the store again for each replaced stack.
            loot.set(i, TintData.create(blockItem, biomeId, stack.getCount(), ServerTintStore.get(level).blendAt(pos)));
        }

        return loot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
