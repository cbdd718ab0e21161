// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent, written for this build: posted on each mod bus per creative tab; listeners add or insert entries.
package net.neoforged.neoforge.event;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent {
    private final CreativeModeTab tab;
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> parentEntries;

    /** parentEntries: the tab's entries so far (its own displayItems); changed in place. */
    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey, List<ItemStack> parentEntries) {
        this.tab = tab;
        this.tabKey = tabKey;
        this.parentEntries = parentEntries;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    /** The entries shown in the tab; contains() compares item and components, as NeoForge's stack set does. */
    public Set<ItemStack> getParentEntries() {
        return new AbstractSet<>() {
            @Override
            public Iterator<ItemStack> iterator() {
                return List.copyOf(parentEntries).iterator();
            }

            @Override
            public int size() {
                return parentEntries.size();
            }

            @Override
            public boolean contains(Object o) {
                return o instanceof ItemStack s && indexOf(s) >= 0;
            }
        };
    }

    private int indexOf(ItemStack stack) {
        for (int i = 0; i < parentEntries.size(); i++) {
            if (ItemStack.isSameItemSameComponents(parentEntries.get(i), stack)) return i;
        }
        return -1;
    }

    private void checkNew(ItemStack stack) {
        if (indexOf(stack) >= 0) throw new IllegalStateException("Accidentally adding element " + stack + " to tab " + tabKey.identifier() + " twice");
    }

    /**
     * The visibility argument is ignored here and in insertAfter. NeoForge keeps it per entry to
     * split tab entries from search entries.
     */
    public void accept(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        checkNew(stack);
        parentEntries.add(stack);
    }

    public void accept(ItemStack stack) {
        accept(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
    }

    public void accept(ItemLike item) {
        accept(new ItemStack(item));
    }

    public void insertAfter(ItemStack existing, ItemStack toInsert, CreativeModeTab.TabVisibility visibility) {
        int at = indexOf(existing);
        if (at < 0) throw new IllegalArgumentException("Itemstack " + existing + " does not exist in tab's list");
        checkNew(toInsert);
        parentEntries.add(at + 1, toInsert);
    }

    /** Host side: the entries after all listeners ran. */
    public List<ItemStack> getEntries() {
        return new ArrayList<>(parentEntries);
    }
}
