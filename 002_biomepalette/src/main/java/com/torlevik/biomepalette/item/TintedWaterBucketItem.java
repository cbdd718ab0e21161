/*
 * A water bucket whose stack carries a biome and blend. After the normal emptying has run, the
 * server records that tint at the emptied position, but only if water is actually there, and marks
 * the position as placed. The name and tooltip show the biome when one is set.
 */
package com.torlevik.biomepalette.item;

import com.torlevik.biomepalette.tint.ServerTintStore;
import com.torlevik.biomepalette.tint.TintData;
import com.torlevik.biomepalette.tint.TintPlacements;

import java.util.List;

import net.minecraft.class_1657;
import net.minecraft.class_1755;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3486;
import net.minecraft.class_3612;

import org.jetbrains.annotations.Nullable;

/**
 * A water bucket carrying a biome tint. When emptied, the tint is stored at the position of the placed water.
 */
public class TintedWaterBucketItem extends class_1755 {
    public TintedWaterBucketItem(class_1792.class_1793 properties) {
        super(class_3612.field_15910, properties);
    }

    @Override
    public void method_7728(@Nullable class_1657 player, class_1937 level, class_1799 container, class_2338 pos) {
        // The parent empties first, so the fluid check below sees the result of the placement.
        super.method_7728(player, level, container, pos);
        // Client worlds stop here, and so does a position that holds no water after emptying. The
        // check reads the fluid state, so a waterlogged block also passes.
        if (!(level instanceof class_3218 serverLevel) || !level.method_8316(pos).method_15767(class_3486.field_15517)) {
            return;
        }
        class_2960 biome = TintData.biome(container);
        // Without a biome, the bucket behaves like a plain water bucket and stores nothing.
        if (biome != null) {
            ServerTintStore.get(serverLevel).set(pos, biome, TintData.blend(container));
            TintPlacements.mark(pos);
        }
    }

    @Override
    public class_2561 method_7864(class_1799 stack) {
        class_2960 biome = TintData.biome(stack);
        return biome == null
                ? super.method_7864(stack)
                : class_2561.method_43469("item.biomepalette.tinted_bucket.named", com.torlevik.biomepalette.tint.BiomeNames.display(biome));
    }

    @Override
    public void method_7851(class_1799 stack, @Nullable class_1937 level, List<class_2561> tooltip, class_1836 flag) {
        class_2960 biome = TintData.biome(stack);
        if (biome != null) {
            tooltip.add(class_2561.method_43469("tooltip.biomepalette.tinted_from", com.torlevik.biomepalette.tint.BiomeNames.display(biome))
                    .method_27692(net.minecraft.class_124.field_1080));
        }
        // As with the tinted block item, the raw id appears only in advanced tooltips.
        if (flag.method_8035() && biome != null) {
            tooltip.add(class_2561.method_43470(biome.toString()).method_27692(net.minecraft.class_124.field_1063));
        }
    }
}
