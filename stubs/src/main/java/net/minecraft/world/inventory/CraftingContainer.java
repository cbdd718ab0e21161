// Stand-in for Minecraft's CraftingContainer (not served here): a grid of crafting input slots.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public interface CraftingContainer extends Container {
    int getWidth();

    int getHeight();
}
