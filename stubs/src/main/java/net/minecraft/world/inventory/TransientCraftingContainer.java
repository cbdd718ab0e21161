// Stand-in for Minecraft's TransientCraftingContainer (not served here): a crafting grid kept in memory for a menu.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class TransientCraftingContainer implements CraftingContainer {
    private final NonNullList<ItemStack> items;
    private final int width, height;
    private final AbstractContainerMenu menu;

    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) {
        this.menu = menu;
        this.width = width;
        this.height = height;
        this.items = NonNullList.withSize(width * height, ItemStack.EMPTY);
    }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public int getContainerSize() { return items.size(); }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack s = getItem(slot);
        if (s.isEmpty()) return ItemStack.EMPTY;
        ItemStack taken = s.split(count);
        if (s.isEmpty()) items.set(slot, ItemStack.EMPTY);
        menu.slotsChanged(this);
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        // A slot out of range throws here; Minecraft returns an empty stack.
        items.set(slot, ItemStack.EMPTY);
        return s;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        menu.slotsChanged(this);
    }

    @Override public void setChanged() { }
    @Override public void clearContent() { for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY); }
}
