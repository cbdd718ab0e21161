// Stand-in for Minecraft's InventoryMenu (not served here): the player's own menu: 2x2 crafting grid, result, armor, inventory, offhand.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public static final int CRAFT_SLOT_START = 1;
    public static final int INV_SLOT_START = 9;
    public static final int USE_ROW_SLOT_START = 36;
    public static final int SHIELD_SLOT = 45;

    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);
    private final ResultContainer resultSlots = new ResultContainer();
    public final boolean active;
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.active = active;
        this.owner = owner;
        // A plain Slot in this stub; Minecraft uses a result slot that uses up the grid's
        // ingredients when the result is taken.
        addSlot(new Slot(resultSlots, 0, 154, 28));
        for (int i = 0; i < 4; i++) addSlot(new Slot(craftSlots, i, 98 + (i % 2) * 18, 18 + (i / 2) * 18));
        // Plain slots here take any item, while Minecraft's armor slots accept only gear for their
        // body slot.
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    public CraftingContainer getCraftSlots() { return craftSlots; }
    public ResultContainer getResultSlots() { return resultSlots; }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean ok;
        if (index < INV_SLOT_START) ok = moveItemStackTo(stack, INV_SLOT_START, SHIELD_SLOT, false);
        else if (index < USE_ROW_SLOT_START) ok = moveItemStackTo(stack, USE_ROW_SLOT_START, SHIELD_SLOT, false);
        else if (index < SHIELD_SLOT) ok = moveItemStackTo(stack, INV_SLOT_START, USE_ROW_SLOT_START, false);
        else ok = moveItemStackTo(stack, INV_SLOT_START, SHIELD_SLOT, false);
        if (!ok) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return original;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        resultSlots.clearContent();
        clearContainer(player, craftSlots);
    }

    @Override
    public boolean stillValid(Player player) { return true; }
}
