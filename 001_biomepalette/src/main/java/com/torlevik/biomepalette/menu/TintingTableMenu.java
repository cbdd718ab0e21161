/*
 * A single-input tinting screen: a block item or water bucket goes into the input, selectBiome
 * picks a biome, and the result slot offers a copy tinted for it, or an untinted copy for
 * ORIGINAL. Every input edit and every selection reruns setupResultSlot, which rebuilds the result
 * from the current input and choice. Taking the result, by hand or by shift-click, removes as many
 * items from the input and rebuilds the result. Menu slots are 0 input, 1 result, 2–28 main
 * inventory and 29–37 hotbar.
 */
package com.torlevik.biomepalette.menu;

import com.torlevik.biomepalette.BiomePalette;
import com.torlevik.biomepalette.registry.BPBlocks;
import com.torlevik.biomepalette.registry.BPMenus;
import com.torlevik.biomepalette.tint.TintData;
import com.torlevik.biomepalette.tint.TintableBlocks;

import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

public class TintingTableMenu extends AbstractContainerMenu {

    public static final Identifier ORIGINAL = BiomePalette.id("original");

    public static final int INPUT_SLOT = 0;
    public static final int RESULT_SLOT = 1;
    private static final int PLAYER_START = 2; // start of the player's main inventory
    private static final int PLAYER_END = 29; // non-inclusive end of main inventory / start of hotbar
    /**
     * Exclusive end: the nine hotbar slots sit at 29–37, so ranges over the whole player inventory
     * stop before 38.
     */
    private static final int HOTBAR_END = 38;

    // slot positions
    public static final int INPUT_X = 12;
    public static final int INPUT_Y = 30;
    public static final int RESULT_X = 12;
    public static final int RESULT_Y = 76;
    public static final int INV_X = 25;
    public static final int INV_Y = 140;
    public static final int HOTBAR_Y = 198;

    private final ContainerLevelAccess access;
    private final Player player;
    private final ResultContainer resultContainer = new ResultContainer();
    /**
     * The override routes every edit of the input slot to slotsChanged, so the result is rebuilt
     * as soon as items are placed, removed or split there.
     */
    private final Container inputContainer = new SimpleContainer(1) {
        @Override
        public void setChanged() {
            super.setChanged();
            TintingTableMenu.this.slotsChanged(this);
        }
    };

    /**
     * Null until a biome is picked; while null, setupResultSlot keeps the result empty.
     */
    @Nullable
    private Identifier selected;

    public TintingTableMenu(int containerId, Inventory inventory) {
        // With the NULL access, stillValid's range check passes by default and removed does not
        // hand the input back, as there is no level or position.
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public TintingTableMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(BPMenus.TINTING_TABLE.get(), containerId);
        this.access = access;
        this.player = inventory.player;

        this.addSlot(new Slot(this.inputContainer, INPUT_SLOT, INPUT_X, INPUT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return TintingTableMenu.this.isValidInput(stack);
            }
        });
        this.addSlot(new Slot(this.resultContainer, 0, RESULT_X, RESULT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public void onTake(Player takingPlayer, ItemStack taken) {
                // Consuming before the rebuild lets setupResultSlot see the reduced input: taking
                // 64 from an input of 64 leaves both input and result empty.
                TintingTableMenu.this.consumeInput(taken.getCount());
                TintingTableMenu.this.setupResultSlot();
                super.onTake(takingPlayer, taken);
            }
        });

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9–35 are the three main rows, 18 pixels apart; row 1, column 0
                // is index 18 at (25, 158).
                this.addSlot(new Slot(inventory, col + row * 9 + 9, INV_X + col * 18, INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Inventory indices 0–8 are the hotbar, laid out in one row at HOTBAR_Y below the main
            // rows.
            this.addSlot(new Slot(inventory, col, INV_X + col * 18, HOTBAR_Y));
        }
    }

    /** Selects the target biome and refreshes the result slot. */
    public void selectBiome(@Nullable Identifier biome) {
        this.selected = biome;
        this.setupResultSlot();
    }

    @Nullable
    public Identifier getSelected() {
        return this.selected;
    }

    public ItemStack getInputStack() {
        return this.inputContainer.getItem(0);
    }

    @Override
    public void slotsChanged(Container container) {
        this.setupResultSlot();
    }

    /**
     * The base item behind a stack, if it is a block item or a water bucket; otherwise null.
     */
    @Nullable
    public static Item baseItemOf(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        // TintData.baseItemOf gives the underlying item whether or not the stack is tinted; only
        // block items and the water bucket are kept.
        Item base = TintData.baseItemOf(stack);
        return base instanceof BlockItem || base == Items.WATER_BUCKET ? base : null;
    }

    public boolean isValidInput(ItemStack stack) {
        Item base = baseItemOf(stack);
        // A water bucket has no block to test, so it skips the canTint check that block items must
        // pass.
        if (base == Items.WATER_BUCKET) {
            return true; // water buckets are always accepted
        }
        return base instanceof BlockItem blockItem
                && TintableBlocks.canTint(blockItem.getBlock().defaultBlockState(), this.player.getUUID());
    }

    private void setupResultSlot() {
        ItemStack input = this.inputContainer.getItem(0);
        Identifier choice = this.selected;
        if (input.isEmpty() || choice == null) {
            this.setResult(ItemStack.EMPTY);
            return;
        }
        Item base = baseItemOf(input);
        if (base == null) {
            this.setResult(ItemStack.EMPTY);
            return;
        }
        // The output is capped at the base item's default max stack: 64 of a block item stays 64,
        // and a water bucket gives 1.
        int count = Math.min(input.getCount(), base.getDefaultMaxStackSize());

        ItemStack output;
        if (ORIGINAL.equals(choice)) {
            // selecting "Original" strips the tint
            output = new ItemStack(base, count);
        } else {
            // Water buckets are not BlockItems, so they skip this check and go straight to
            // TintData.create.
            if (base instanceof BlockItem blockItem
                    && !TintableBlocks.canTint(blockItem.getBlock().defaultBlockState(), this.player.getUUID())) {
                this.setResult(ItemStack.EMPTY); // block cannot be tinted
                return;
            }
            output = TintData.create(base, choice, count);
        }

        // Compares item and components, so choosing the biome the input already has, or Original
        // on an untinted stack, offers nothing instead of a same-for-same swap.
        if (ItemStack.isSameItemSameComponents(output, input)) {
            // re-selecting the active biome: nothing to produce, the result slot stays empty
            this.setResult(ItemStack.EMPTY);
            return;
        }
        this.setResult(output);
    }

    private void setResult(ItemStack stack) {
        this.resultContainer.setItem(0, stack);
        // broadcastChanges pushes the new result to the client immediately rather than waiting for
        // the next sync.
        this.broadcastChanges();
    }

    /** Consumes the input stack by the amount that was crafted. */
    private void consumeInput(int amount) {
        // Zero or negative amounts leave the input untouched.
        if (amount > 0) {
            this.inputContainer.removeItem(INPUT_SLOT, amount);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player quickMovePlayer, int index) {
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();

        if (index == RESULT_SLOT) {
            int before = stack.getCount();
            // Reverse order fills the hotbar first. Only what fits is consumed: of a result of 10
            // with room for 6, 6 input items are removed and the result is then rebuilt from the
            // reduced input.
            if (!this.moveItemStackTo(stack, PLAYER_START, HOTBAR_END, true)) {
                return ItemStack.EMPTY;
            }
            int moved = before - stack.getCount();
            if (moved <= 0) {
                return ItemStack.EMPTY;
            }
            this.consumeInput(moved);
            slot.onQuickCraft(stack, original);
            if (stack.isEmpty()) {
                slot.set(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
            this.setupResultSlot();
            return original;
        }

        // Input goes back to the inventory; inventory stacks go to the input when valid, otherwise
        // main inventory and hotbar swap into each other.
        if (index == INPUT_SLOT) {
            if (!this.moveItemStackTo(stack, PLAYER_START, HOTBAR_END, false)) {
                return ItemStack.EMPTY;
            }
        } else {
            if (this.isValidInput(stack)) {
                if (!this.moveItemStackTo(stack, INPUT_SLOT, INPUT_SLOT + 1, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (index < PLAYER_END) {
                if (!this.moveItemStackTo(stack, PLAYER_END, HOTBAR_END, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (!this.moveItemStackTo(stack, PLAYER_START, PLAYER_END, false)) {
                return ItemStack.EMPTY;
            }
        }

        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Nothing moved, so EMPTY is returned and the caller stops repeating the quick move.
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(quickMovePlayer, stack);
        return original;
    }

    @Override
    public void removed(Player removedPlayer) {
        super.removed(removedPlayer);
        // The result is derived from the input, so it is discarded; the input itself is returned
        // to the player only when the access has a level.
        this.resultContainer.removeItemNoUpdate(0);
        this.access.execute((level, pos) -> this.clearContainer(removedPlayer, this.inputContainer));
    }

    @Override
    public boolean stillValid(Player validPlayer) {
        // The player must still be in range of a tinting table block at the access position.
        return stillValid(this.access, validPlayer, BPBlocks.TINTING_TABLE.get());
    }
}
