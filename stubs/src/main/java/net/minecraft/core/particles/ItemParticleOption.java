// Stand-in for Minecraft's ItemParticleOption (not served here): an item-textured particle (type + item).
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack item;

    /**
     * Empty stacks are accepted here, whereas vanilla throws IllegalArgumentException for them.
     */
    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack item) {
        this.type = type;
        this.item = item.copy();
    }

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemLike item) {
        this(type, new ItemStack(item));
    }

    @Override
    public ParticleType<ItemParticleOption> getType() { return type; }

    public ItemStack getItem() { return item; }
}
