// Stand-in for Minecraft's Inventory (not served here): a player's 36 main slots, armor and offhand, with the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    private static final EquipmentSlot[] EXTRA = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST,
            EquipmentSlot.HEAD, EquipmentSlot.OFFHAND};

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public static int getSelectionSize() { return 9; }
    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < 9; }
    public int getSelectedSlot() { return selected; }
    /**
     * Ignores a slot outside the hotbar, unlike Minecraft, which throws an
     * IllegalArgumentException.
     */
    public void setSelectedSlot(int slot) { if (isHotbarSlot(slot)) selected = slot; }
    public ItemStack getSelectedItem() { return items.get(selected); }
    public ItemStack setSelectedItem(ItemStack stack) { return items.set(selected, stack); }
    public NonNullList<ItemStack> getNonEquipmentItems() { return items; }

    @Override public int getContainerSize() { return INVENTORY_SIZE + EXTRA.length; }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot < INVENTORY_SIZE) return slot >= 0 ? items.get(slot) : ItemStack.EMPTY;
        int i = slot - INVENTORY_SIZE;
        return i < EXTRA.length ? player.getItemBySlot(EXTRA[i]) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0) return;
        if (slot < INVENTORY_SIZE) items.set(slot, stack);
        else if (slot - INVENTORY_SIZE < EXTRA.length) player.setItemSlot(EXTRA[slot - INVENTORY_SIZE], stack);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(count);
        if (stack.isEmpty()) setItem(slot, ItemStack.EMPTY);
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    /**
     * Does nothing, unlike Minecraft, which counts each change here.
     */
    @Override public void setChanged() { }
    @Override public boolean stillValid(Player player) { return true; }

    @Override
    public void clearContent() {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY);
    }

    /** Merges the stack into matching stacks, then empty slots; the stack keeps what did not fit. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
                // Uses only the 36 main slots and starts at the selected slot in both passes,
                // unlike Minecraft, which also tops up the offhand stack and fills empty slots
                // from slot 0.
                int slot = (i + selected) % INVENTORY_SIZE; // the selected slot is tried first
                ItemStack here = items.get(slot);
                if (pass == 0 && !here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                    int move = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                    if (move > 0) { here.grow(move); stack.shrink(move); }
                } else if (pass == 1 && here.isEmpty()) {
                    int move = Math.min(stack.getCount(), stack.getMaxStackSize());
                    items.set(slot, stack.split(move));
                }
            }
        }
        return stack.isEmpty();
    }

    public boolean add(int slot, ItemStack stack) {
        if (slot == -1) return add(stack);
        if (!getItem(slot).isEmpty()) return false;
        setItem(slot, stack.copyAndClear());
        return true;
    }

    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }

    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < INVENTORY_SIZE; i++)
            if (!items.get(i).isEmpty() && ItemStack.isSameItemSameComponents(stack, items.get(i))) return i;
        return -1;
    }

    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    public int countItem(Item item) {
        int n = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    public boolean contains(ItemStack stack) {
        for (int i = 0; i < getContainerSize(); i++)
            if (!getItem(i).isEmpty() && ItemStack.isSameItemSameComponents(getItem(i), stack)) return true;
        return false;
    }

    public boolean contains(Predicate<ItemStack> test) {
        for (int i = 0; i < getContainerSize(); i++) if (test.test(getItem(i))) return true;
        return false;
    }

    /** Removes up to {@code max} matching items (from this inventory, then the extra container); max 0 only counts. */
    public int clearOrCountMatchingItems(Predicate<ItemStack> test, int max, Container extra) {
        int done = 0;
        for (Container c : new Container[] {this, extra}) {
            if (c == null) continue;
            for (int i = 0; i < c.getContainerSize(); i++) {
                ItemStack s = c.getItem(i);
                if (s.isEmpty() || !test.test(s)) continue;
                if (max == 0) { done += s.getCount(); continue; }
                int take = max < 0 ? s.getCount() : Math.min(s.getCount(), max - done);
                s.shrink(take);
                done += take;
                if (s.isEmpty()) c.setItem(i, ItemStack.EMPTY);
                if (max > 0 && done >= max) return done;
            }
        }
        return done;
    }

    public void dropAll() {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (!s.isEmpty()) { player.drop(s, true); setItem(i, ItemStack.EMPTY); }
        }
    }
}
