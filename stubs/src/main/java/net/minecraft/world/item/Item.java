// Stand-in for Minecraft's Item (not served here): an item kind with default data components and the use/tooltip hooks the mods override.
package net.minecraft.world.item;

import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
    public static final int DEFAULT_MAX_STACK_SIZE = 64;

    private final Map<DataComponentType<?>, Object> components;
    @Nullable private final Item craftingRemainingItem;
    @Nullable private final ResourceKey<Item> id;
    private final String descriptionId;

    public Item(Properties properties) {
        this.components = new java.util.HashMap<>(properties.components);
        this.craftingRemainingItem = properties.craftRemainder;
        this.id = properties.id;
        // Without an id this falls back to a fixed key, while Minecraft throws when an item's id
        // was not set.
        this.descriptionId = properties.descriptionId != null ? properties.descriptionId
                : properties.id == null ? "item.unregistered"
                : Util.makeDescriptionId("item", properties.id.identifier());
    }

    // ---- registry / identity ----
    @Override public Item asItem() { return this; }
    /** The registry entry (a direct holder while not registered yet). */
    public Holder<Item> builtInRegistryHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(this);
    }
    public static Item byBlock(Block block) {
        Item item = Block.ITEM_BY_BLOCK.get(block);
        return item == null ? Items.AIR : item;
    }
    public static Item byId(int id) { return BuiltInRegistries.ITEM.byId(id); }
    public static int getId(Item item) { return item == null ? 0 : BuiltInRegistries.ITEM.getId(item); }

    /** The components every stack of this item starts with. */
    public Map<DataComponentType<?>, Object> components() { return components; }
    public String getDescriptionId() { return descriptionId; }
    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId()); }
    public Component getName() { return Component.translatable(getDescriptionId()); }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }
    public int getDefaultMaxStackSize() {
        Object v = components.get(DataComponents.MAX_STACK_SIZE);
        return v instanceof Integer i ? i : DEFAULT_MAX_STACK_SIZE;
    }
    /** NeoForge's per-stack hook; the stack's own max size wins by default. */
    public int getMaxStackSize(ItemStack stack) {
        Integer v = stack.get(DataComponents.MAX_STACK_SIZE);
        return v != null ? v : getDefaultMaxStackSize();
    }
    @Nullable public Item getCraftingRemainingItem() { return craftingRemainingItem; }
    public ItemStack getCraftingRemainder(ItemStack stack) {
        return craftingRemainingItem == null ? ItemStack.EMPTY : new ItemStack(craftingRemainingItem);
    }
    public boolean hasCraftingRemainingItem() { return craftingRemainingItem != null; }
    /**
     * Always false here, while Minecraft shows the glint for enchanted stacks.
     */
    public boolean isFoil(ItemStack stack) { return false; }
    /**
     * These three give fixed values here, so no durability bar ever shows. Minecraft shows the bar
     * for damaged stacks and sizes and colours it from the damage.
     */
    public boolean isBarVisible(ItemStack stack) { return false; }
    public int getBarWidth(ItemStack stack) { return 13; }
    public int getBarColor(ItemStack stack) { return 0xFFFFFF; }

    /** The block the player looks at within reach (fluids as asked). */
    protected static net.minecraft.world.phys.BlockHitResult getPlayerPOVHitResult(Level level, Player player,
                                                                            net.minecraft.world.level.ClipContext.Fluid fluid) {
        net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
        net.minecraft.world.phys.Vec3 end = eye.add(player.calculateViewVector(player.getXRot(), player.getYRot()).scale(player.blockInteractionRange()));
        return level.clip(new net.minecraft.world.level.ClipContext(eye, end, net.minecraft.world.level.ClipContext.Block.OUTLINE, fluid, player));
    }

    // ---- hooks ----
    public InteractionResult use(Level level, Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip,
                                TooltipFlag flag) {
    }
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) { }
    public void onCraftedBy(ItemStack stack, Player player) { }
    /**
     * Always zero here, while Minecraft takes the use time from a consumable component.
     */
    public int getUseDuration(ItemStack stack, LivingEntity user) { return 0; }
    public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.NONE; }
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int ticksLeft) { return false; }
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int ticksLeft) { }
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) { return stack; }
    public boolean canDestroyBlock(ItemStack stack, BlockState state, Level level, BlockPos pos, LivingEntity user) { return true; }
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity user) { return false; }
    /**
     * Always 1 here, while Minecraft takes the speed from the stack's tool component.
     */
    public float getDestroySpeed(ItemStack stack, BlockState state) { return 1.0F; }
    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) { }

    @Override
    public String toString() {
        Identifier key = BuiltInRegistries.ITEM.getKey(this);
        return key == null ? getClass().getSimpleName() : key.toString();
    }

    /** Tooltip context: the registries and level a tooltip is built in. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };

        @Nullable default HolderLookup.Provider registries() { return null; }
        default float tickRate() { return 20.0F; }
        @Nullable default Level level() { return null; }

        static TooltipContext of(@Nullable Level level) {
            if (level == null) return EMPTY;
            // The level's tick rate is not used here, unlike Minecraft, whose context reports the
            // level's current rate.
            return new TooltipContext() {
                @Override public HolderLookup.Provider registries() { return level.registryAccess(); }
                @Override public Level level() { return level; }
            };
        }

        static TooltipContext of(HolderLookup.Provider registries) {
            return new TooltipContext() {
                @Override public HolderLookup.Provider registries() { return registries; }
            };
        }
    }

    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new java.util.HashMap<>();
        @Nullable private Item craftRemainder;
        @Nullable private ResourceKey<Item> id;
        @Nullable private String descriptionId;

        /**
         * Only the stack size is set by default here, while Minecraft's properties start from a
         * wider set of common components.
         */
        public Properties() {
            components.put(DataComponents.MAX_STACK_SIZE, DEFAULT_MAX_STACK_SIZE);
        }

        public Properties setId(ResourceKey<Item> id) { this.id = id; return this; }
        public Properties stacksTo(int max) { return component(DataComponents.MAX_STACK_SIZE, max); }
        public Properties durability(int max) {
            component(DataComponents.MAX_DAMAGE, max);
            component(DataComponents.DAMAGE, 0);
            return stacksTo(1);
        }
        public Properties craftRemainder(Item item) { this.craftRemainder = item; return this; }
        public Properties useBlockDescriptionPrefix() {
            if (id != null) descriptionId = Util.makeDescriptionId("block", id.identifier());
            return this;
        }
        public Properties useItemDescriptionPrefix() {
            if (id != null) descriptionId = Util.makeDescriptionId("item", id.identifier());
            return this;
        }
        public Properties overrideDescription(String descriptionId) { this.descriptionId = descriptionId; return this; }
        /**
         * Does nothing here, while Minecraft gives the item a component that lets it survive fire.
         */
        public Properties fireResistant() { return this; }
        public Properties rarity(Rarity rarity) { return component(DataComponents.RARITY, rarity); }
        public <T> Properties component(DataComponentType<T> type, T value) {
            if (value == null) components.remove(type); else components.put(type, value);
            return this;
        }
    }

    private static final class Util {
        static String makeDescriptionId(String kind, Identifier id) {
            return kind + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
    }
}
