/*
 * A water bucket that records a biome tint where its water is poured. emptyContents lets the
 * vanilla bucket logic place the water. Only when that succeeds on a server level, and the
 * container stack carries a biome, does it store the tint and blend in the level's ServerTintStore
 * and mark the position in TintPlacements. The name and tooltip show the biome's display name, and
 * the raw id is added for advanced tooltips.
 */
package com.torlevik.biomepalette.item;

import com.torlevik.biomepalette.tint.BiomeNames;
import com.torlevik.biomepalette.tint.ServerTintStore;
import com.torlevik.biomepalette.tint.TintData;
import com.torlevik.biomepalette.tint.TintPlacements;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class TintedWaterBucketItem extends BucketItem {
    public TintedWaterBucketItem(Properties properties) {
        super(Fluids.WATER, properties);
    }

    @Override
    public boolean emptyContents(@Nullable LivingEntity player, Level level, BlockPos pos, @Nullable BlockHitResult hit, @Nullable ItemStack container) {
        // The water is poured first, so a tint is stored only where water was actually placed. The
        // result is returned unchanged.
        boolean placed = super.emptyContents(player, level, pos, hit, container);
        // container may be null, in which case there is no stack to read the biome from; client
        // levels store nothing here.
        if (placed && container != null && level instanceof ServerLevel serverLevel) {
            Identifier biome = TintData.biome(container);
            if (biome != null) {
                // Stores at the same pos that was handed to the superclass for pouring.
                ServerTintStore.get(serverLevel).set(pos, biome, TintData.blend(container));
                TintPlacements.mark(pos);
            }
        }
        return placed;
    }

    @Override
    public Component getName(ItemStack stack) {
        Identifier biome = TintData.biome(stack);
        // A bucket without a biome keeps the plain inherited name.
        if (biome == null) return super.getName(stack);
        return Component.translatable("item.biomepalette.tinted_bucket.named", BiomeNames.display(biome));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        Identifier biome = TintData.biome(stack);
        if (biome != null) {
            tooltip.accept(Component.translatable("tooltip.biomepalette.tinted_from",
                BiomeNames.display(biome)).withStyle(ChatFormatting.GRAY));
        }
        // The raw namespaced id appears only for advanced tooltips.
        if (flag.isAdvanced() && biome != null) {
            tooltip.accept(Component.literal(biome.toString()).withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
