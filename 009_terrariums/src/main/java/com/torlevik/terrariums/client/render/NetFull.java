/*
 * Item model condition that holds whenever StoredMob.has reports a mob on the stack, ignoring
 * level, holder, seed and display context.
 */
package com.torlevik.terrariums.client.render;

import com.mojang.serialization.MapCodec;
import com.torlevik.terrariums.compat.StoredMob;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.conditional.ConditionalItemModelProperty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Item model condition: true when the stack carries a stored mob.
 */
public final class NetFull implements ConditionalItemModelProperty {
    public static final NetFull INSTANCE = new NetFull();
    /**
     * A unit codec always decodes to the single INSTANCE, so the serialised condition carries no
     * fields.
     */
    public static final MapCodec<NetFull> MAP_CODEC = MapCodec.unit(INSTANCE);

    private NetFull() {
    }

    @Override
    public boolean get(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity owner,
                       int seed, ItemDisplayContext context) {
        return StoredMob.has(stack);
    }

    @Override
    public MapCodec<NetFull> type() {
        return MAP_CODEC;
    }
}
