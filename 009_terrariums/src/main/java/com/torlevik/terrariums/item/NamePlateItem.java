package com.torlevik.terrariums.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * A name plate. Used on a tank it is fixed to the trim facing the player and opens the plate
 * editor; shears take it back (both handled by the tank block).
 */
public class NamePlateItem extends Item {
    public NamePlateItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        // This line is added for every stack, whatever the tooltip flag. Its text comes from the
        // language file under this key.
        lines.accept(Component.translatable("item.terrariums.name_plate.tip").withStyle(ChatFormatting.GRAY));
    }
}
