// Stand-in for Minecraft's ResultContainer (not served here): a one-slot container holding a crafting result.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class ResultContainer implements Container {
    private ItemStack result = ItemStack.EMPTY;

    @Override public int getContainerSize() { return 1; }
    @Override public boolean isEmpty() { return result.isEmpty(); }
    @Override public ItemStack getItem(int slot) { return slot == 0 ? result : ItemStack.EMPTY; }

    @Override
    public ItemStack removeItem(int slot, int count) {
        return removeItemNoUpdate(slot);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        if (slot != 0) return ItemStack.EMPTY;
        ItemStack out = result;
        result = ItemStack.EMPTY;
        return out;
    }

    @Override public void setItem(int slot, ItemStack stack) { if (slot == 0) result = stack; }
    @Override public void setChanged() { }
    @Override public void clearContent() { result = ItemStack.EMPTY; }
}
