// Stand-in for Minecraft's ItemCooldowns (not served here): per-item cooldowns counted in ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> ends = new HashMap<>();
    private int tick;

    public boolean isOnCooldown(ItemStack stack) { return getCooldownPercent(stack, 0) > 0; }

    public float getCooldownPercent(ItemStack stack, float partialTick) {
        Integer end = ends.get(stack.getItem());
        // Only 0 or 1 here, while Minecraft returns the fraction of the cooldown still left.
        return end == null || end <= tick ? 0.0F : 1.0F;
    }

    public void addCooldown(ItemStack stack, int ticks) { ends.put(stack.getItem(), tick + ticks); }
    public void removeCooldown(Item item) { ends.remove(item); }

    public void tick() {
        tick++;
        ends.values().removeIf(end -> end <= tick);
    }
}
