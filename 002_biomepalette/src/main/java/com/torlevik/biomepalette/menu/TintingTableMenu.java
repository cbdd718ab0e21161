package com.torlevik.biomepalette.menu;

import com.torlevik.biomepalette.BiomePalette;
import com.torlevik.biomepalette.registry.BPBlocks;
import com.torlevik.biomepalette.registry.BPMenus;
import com.torlevik.biomepalette.tint.TintData;
import com.torlevik.biomepalette.tint.TintableBlocks;

import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1731;
import net.minecraft.class_1735;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_3914;

import org.jetbrains.annotations.Nullable;

/**
 * The Tinting Table: slot 0 holds the blank/tinted item to recolour, the result slot holds the
 * output, and {@link #selectBiome} picks the biome.
 *
 * <p>The input item is the tinted item itself, not the original item: recolouring something
 * already tinted swaps its colour. Options: a biome id, or {@link #ORIGINAL} for the untinted
 * item. The menu stays valid only while the player is at the table block.
 */
public class TintingTableMenu extends class_1703 {

    /** The "no tint" option. */
    public static final class_2960 ORIGINAL = BiomePalette.id("original");

    /**
     * Slot indices: 0 is the input, 1 the result, 2 to 28 the 27 main-inventory slots, and 29 to
     * 37 the hotbar. PLAYER_END and HOTBAR_END are exclusive ends (2 + 27 = 29, 29 + 9 = 38).
     */
    public static final int INPUT_SLOT = 0;
    public static final int RESULT_SLOT = 1;
    private static final int PLAYER_START = 2;
    private static final int PLAYER_END = 29;
    private static final int HOTBAR_END = 38;

    /** Slot layout for the screen. */
    public static final int INPUT_X = 12, INPUT_Y = 30;
    public static final int RESULT_X = 12, RESULT_Y = 76;
    /**
     * Rows are 18 pixels apart, so the three inventory rows span 54. The hotbar sits 58 below
     * INV_Y (140 + 58 = 198), which leaves a 4-pixel gap.
     */
    public static final int INV_X = 25, INV_Y = 140, HOTBAR_Y = INV_Y + 58;

    private final class_3914 access;
    private final class_1657 player;

    private final class_1731 resultContainer = new class_1731();

    /**
     * Any change to the input slot reports back to the menu, so the result is rebuilt at once.
     */
    private final class_1263 inputContainer = new class_1277(1) {
        @Override
        public void method_5431() {
            super.method_5431();
            method_7609(this);
        }
    };

    /** Selected biome (or {@link #ORIGINAL}); null = nothing to apply. */
    @Nullable private class_2960 selected;

    /** Constructor without level access. */
    public TintingTableMenu(int containerId, class_1661 inventory) {
        this(containerId, inventory, class_3914.field_17304);
    }

    public TintingTableMenu(int containerId, class_1661 inventory, class_3914 access) {
        super(BPMenus.TINTING_TABLE.get(), containerId);
        this.access = access;
        this.player = inventory.field_7546;

        // The input slot only accepts what isValidInput allows for this player.
        method_7621(new class_1735(inputContainer, 0, INPUT_X, INPUT_Y) {
            @Override
            public boolean method_7680(class_1799 stack) {
                return isValidInput(stack);
            }
        });

        // Nothing can be placed into the result slot. It only hands out the output built from the
        // input.
        method_7621(new class_1735(resultContainer, 0, RESULT_X, RESULT_Y) {
            @Override
            public boolean method_7680(class_1799 stack) {
                return false;
            }

            @Override
            public void method_7667(class_1657 taker, class_1799 taken) {
                // Consume whatever the crafted output drew from the input slot, then
                // recompute the output so the player can tweak and take again.
                consumeInput(taken.method_7947());
                setupResultSlot();
                super.method_7667(taker, taken);
            }
        });

        // Player inventory + hotbar, in the layout the screen draws.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory slot numbers start at 9 here (row 0, col 0 gives 9), because 0 to 8
                // are the hotbar added below.
                method_7621(new class_1735(inventory, col + row * 9 + 9,
                        INV_X + col * 18, INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            method_7621(new class_1735(inventory, col, INV_X + col * 18, HOTBAR_Y));
        }
    }

    /** Selects a biome (or {@link #ORIGINAL}) and rebuilds the result. */
    public void selectBiome(@Nullable class_2960 biome) {
        this.selected = biome;
        setupResultSlot();
    }

    @Nullable
    public class_2960 getSelected() {
        return selected;
    }

    public class_1799 getInputStack() {
        return inputContainer.method_5438(0);
    }

    @Override
    public void method_7609(class_1263 container) {
        setupResultSlot();
    }

    /**
     * The plain item an input stack resolves to (tinted or not), or null if it is neither a
     * block item nor {@link class_1802#field_8705}.
     */
    @Nullable
    public static class_1792 baseItemOf(class_1799 stack) {
        if (stack.method_7960()) return null;
        class_1792 item = TintData.baseItemOf(stack);
        return (item instanceof class_1747 || item == class_1802.field_8705) ? item : null;
    }

    /** True if the stack is an item this table can hold. */
    public boolean isValidInput(class_1799 stack) {
        class_1792 item = baseItemOf(stack);
        if (item == class_1802.field_8705) {
            return true;
        }
        // For block items the answer depends on the player as well as the block, so the same stack
        // may be refused for someone else.
        if (item instanceof class_1747 blockItem) {
            return TintableBlocks.canTint(blockItem.method_7711().method_9564(),
                    player.method_5667());
        }
        return false;
    }

    /** Rebuilds the result slot from the input item + selected option. */
    private void setupResultSlot() {
        // Every path ends in setResult, so an output built for an earlier input or choice never
        // stays in the slot.
        class_1799 input = inputContainer.method_5438(0);
        class_2960 choice = selected;
        if (input.method_7960() || choice == null) {
            setResult(class_1799.field_8037);
            return;
        }

        // The output count is capped by the base item's stack size. For example, 40 input items of
        // an item that stacks to 16 offer 16.
        class_1792 item = baseItemOf(input);
        if (item == null) { // not a recolourable item
            setResult(class_1799.field_8037);
            return;
        }

        // Offer the whole pile, up to the base item's stack size.
        int count = Math.min(input.method_7947(), item.method_7882());

        class_1799 output;
        // ORIGINAL gives the plain item without a permission check. A biome choice checks canTint
        // again, because this player may not be allowed to tint the block.
        if (ORIGINAL.equals(choice)) {
            output = new class_1799(item, count); // the untinted item
        } else {
            if (item instanceof class_1747 blockItem && !TintableBlocks.canTint(
                    blockItem.method_7711().method_9564(), player.method_5667())) {
                setResult(class_1799.field_8037); // this player can't tint the block
                return;
            }
            output = TintData.create(item, choice, count);
        }

        // No-op guard (e.g. re-apply the tint it already has).
        if (class_1799.method_31577(output, input)) {
            setResult(class_1799.field_8037);
            return;
        }

        setResult(output);
    }

    private void setResult(class_1799 stack) {
        resultContainer.method_5447(0, stack);
        method_7623();
    }

    private void consumeInput(int amount) {
        // Zero or negative amounts are ignored, so nothing is removed when nothing was taken.
        if (amount > 0) {
            inputContainer.method_5434(0, amount);
        }
    }

    @Override
    public class_1799 method_7601(class_1657 quickMovePlayer, int index) {
        class_1735 slot = field_7761.get(index);
        if (slot == null || !slot.method_7681()) return class_1799.field_8037;

        class_1799 stack = slot.method_7677();
        class_1799 original = stack.method_7972();

        // Shift-clicking the result charges the input only for what fit. For example, if 16 are
        // offered and 10 fit, 10 input items are consumed and the result is rebuilt from what is
        // left.
        if (index == RESULT_SLOT) {
            int before = stack.method_7947();
            if (!method_7616(stack, PLAYER_START, HOTBAR_END, true)) return class_1799.field_8037;
            int moved = before - stack.method_7947(); // what actually fit in the player's slots
            if (moved <= 0) return class_1799.field_8037;
            // The crafted stack came out of the input slot; only what was moved may be
            // consumed, the remainder must stay with the player.
            consumeInput(moved);
            slot.method_7670(stack, original);
            if (stack.method_7960()) {
                slot.method_7673(class_1799.field_8037);
            } else {
                slot.method_7668();
            }
            // The result is rebuilt after the input shrank, so it matches the new input count.
            setupResultSlot();
            return original;
        }

        if (index == INPUT_SLOT) {
            // Move into the player's inventory.
            if (!method_7616(stack, PLAYER_START, HOTBAR_END, false)) {
                return class_1799.field_8037;
            }
        } else if (isValidInput(stack)) {
            // A valid input goes only to the single input slot (range 0 to 1, end exclusive).
            if (!method_7616(stack, INPUT_SLOT, INPUT_SLOT + 1, false)) {
                return class_1799.field_8037;
            }
        } else if (index < PLAYER_END) {
            // Other items swap sides: main inventory (index below 29) goes to the hotbar, and the
            // hotbar goes to the main inventory.
            if (!method_7616(stack, PLAYER_END, HOTBAR_END, false)) return class_1799.field_8037;
        } else if (!method_7616(stack, PLAYER_START, PLAYER_END, false)) {
            return class_1799.field_8037;
        }

        if (stack.method_7960()) {
            slot.method_7673(class_1799.field_8037);
        } else {
            slot.method_7668();
        }
        // If nothing moved, the empty return reports that no transfer happened.
        if (stack.method_7947() == original.method_7947()) return class_1799.field_8037;

        slot.method_7667(quickMovePlayer, stack);
        return original;
    }

    @Override
    public void method_7595(class_1657 removedPlayer) {
        super.method_7595(removedPlayer);
        // The result is only computed from the input, so it is cleared and only the input is
        // handed back.
        resultContainer.method_5441(0);
        // Give the leftover input back.
        access.method_17393((level, pos) -> method_7607(removedPlayer, inputContainer));
    }

    @Override
    public boolean method_7597(class_1657 validPlayer) {
        // The menu stays open only while the player is at a tinting table block at the access
        // position.
        return method_17695(access, validPlayer, BPBlocks.TINTING_TABLE.get());
    }
}
