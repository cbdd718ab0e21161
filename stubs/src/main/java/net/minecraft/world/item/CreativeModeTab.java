// Stand-in for Minecraft's CreativeModeTab (not served here): a titled tab whose display-items generator fills a list of stacks.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final List<ItemStack> displayItems = new ArrayList<>();
    private ItemStack icon;

    protected CreativeModeTab(Builder builder) {
        this.displayName = builder.displayName;
        this.iconGenerator = builder.iconGenerator;
        this.displayItemsGenerator = builder.displayItemsGenerator;
    }

    public static Builder builder() { return new Builder(); }

    public Component getDisplayName() { return displayName; }

    public ItemStack getIconItem() {
        if (icon == null) icon = iconGenerator.get();
        return icon;
    }

    /** Runs the generator; the items it accepts are kept in order. */
    public void buildContents(ItemDisplayParameters parameters) {
        displayItems.clear();
        // As NeoForge patches it: mods add to any tab through BuildCreativeModeTabContentsEvent.
        var key = net.minecraft.core.registries.BuiltInRegistries.CREATIVE_MODE_TAB.getResourceKey(this).orElse(null);
        // The output ignores the visibility, so parent-only and search-only items both go into the
        // one list. Minecraft sends them to separate tab and search lists.
        net.neoforged.neoforge.event.EventHooks.onCreativeModeTabBuildContents(this, key, displayItemsGenerator, parameters,
                (stack, visibility) -> displayItems.add(stack));
    }

    public Collection<ItemStack> getDisplayItems() { return displayItems; }
    public Collection<ItemStack> getSearchTabDisplayItems() { return displayItems; }
    public boolean contains(ItemStack stack) {
        for (ItemStack s : displayItems) if (ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY
    }

    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemStack stack) { accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }
        default void accept(ItemLike item, TabVisibility visibility) { accept(new ItemStack(item), visibility); }
        default void accept(ItemLike item) { accept(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS); }
        default void acceptAll(Collection<ItemStack> stacks, TabVisibility visibility) { stacks.forEach(s -> accept(s, visibility)); }
        default void acceptAll(Collection<ItemStack> stacks) { acceptAll(stacks, TabVisibility.PARENT_AND_SEARCH_TABS); }
    }

    public static class Builder {
        private Component displayName = Component.empty();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (p, o) -> { };

        public Builder title(Component title) { this.displayName = title; return this; }
        public Builder icon(Supplier<ItemStack> icon) { this.iconGenerator = icon; return this; }
        public Builder displayItems(DisplayItemsGenerator generator) { this.displayItemsGenerator = generator; return this; }
        /**
         * These builder options and the four below do nothing here. Minecraft's builder stores
         * them to order and draw the tab.
         */
        public Builder withTabsBefore(net.minecraft.resources.ResourceKey<?>... tabs) { return this; }
        public Builder withTabsAfter(net.minecraft.resources.ResourceKey<?>... tabs) { return this; }
        public Builder withSearchBar() { return this; }
        public Builder noScrollBar() { return this; }
        public Builder hideTitle() { return this; }
        public Builder alignedRight() { return this; }
        public CreativeModeTab build() { return new CreativeModeTab(this); }
    }
}
