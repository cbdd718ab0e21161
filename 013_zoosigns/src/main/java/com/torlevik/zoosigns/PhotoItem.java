/*
 * Gives the photo item its behaviour: using it on the client opens a viewer for the photo id kept
 * in the stack's data, and its displayed name becomes a portrait title naming a mob type when the
 * data marks the photo as a portrait.
 */
package com.torlevik.zoosigns;

import com.torlevik.zoosigns.client.PhotoScreen;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class PhotoItem extends Item {
    public PhotoItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        CompoundTag data = Zoo.data(stack);
        // The viewer opens only on the client and only for an id in the UUID form, while every
        // side returns SUCCESS, so the use still counts when nothing opens.
        if (level.isClientSide() && Photos.validId(data.getStringOr("Photo", ""))) PhotoScreen.open(data);
        return InteractionResult.SUCCESS;
    }

    @Override
    public Component getName(ItemStack stack) {
        CompoundTag data = Zoo.data(stack);
        var mob = net.minecraft.resources.Identifier.tryParse(data.getStringOr("Mob", ""));
        // A portrait whose Mob tag is missing, cannot be parsed or names no registered entity type
        // falls back to the plain item name.
        if (data.getIntOr("Kind", 0) == Photos.PORTRAIT_KIND && mob != null
                && net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.containsKey(mob))
            return Component.translatable("item.zoosigns.photo.portrait",
                    BuiltInRegistries.ENTITY_TYPE.getValue(mob).getDescription());
        return super.getName(stack);
    }
}
