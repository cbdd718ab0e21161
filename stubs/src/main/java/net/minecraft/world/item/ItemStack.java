// Stand-in for Minecraft's ItemStack (not served here): an item, a count and a mutable data-component map (starting from the item's defaults), saved to NBT.
package net.minecraft.world.item;

import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.jetbrains.annotations.Nullable;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack();
    /** Saves a stack as its NBT compound (see {@link #save()} / {@link #parse(CompoundTag)}). */
    public static final Codec<ItemStack> CODEC = CompoundTag.CODEC.xmap(ItemStack::parse, ItemStack::save);
    /**
     * Same as CODEC here, so an empty stack encodes as an empty compound. Minecraft's CODEC
     * rejects empty stacks and only OPTIONAL_CODEC allows them.
     */
    public static final Codec<ItemStack> OPTIONAL_CODEC = CODEC;

    @Nullable private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    private ItemStack() {
        this.item = null;
        this.count = 0;
        this.components = new java.util.HashMap<>();
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
        this.components = new java.util.HashMap<>(this.item.components());
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = new java.util.HashMap<>(components);
    }

    // ---- item and count ----
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public Holder<Item> getItemHolder() { return getItem().builtInRegistryHolder(); }
    public Holder<Item> typeHolder() { return getItemHolder(); }
    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void limitSize(int max) { if (!isEmpty() && count > max) setCount(max); }
    public void grow(int by) { setCount(count + by); }
    public void shrink(int by) { grow(-by); }
    public void consume(int by, @Nullable LivingEntity user) {
        if (user == null || !(user instanceof Player p && p.getAbilities().instabuild)) shrink(by);
    }
    public int getMaxStackSize() { return isEmpty() ? 64 : item.getMaxStackSize(this); }
    public boolean isStackable() { return getMaxStackSize() > 1 && !isDamaged(); }

    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return getItemHolder().is(tag); }
    public boolean is(Holder<Item> holder) { return getItem() == holder.value(); }
    public boolean is(Predicate<Holder<Item>> test) { return test.test(getItemHolder()); }

    // ---- copies ----
    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, components);
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(count);
        return c;
    }

    public ItemStack split(int amount) {
        int n = Math.min(amount, getCount());
        ItemStack part = copyWithCount(n);
        shrink(n);
        return part;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        setCount(0);
        return c;
    }

    // ---- data components ----
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, @Nullable T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) return null;
        return (T) components.remove(type);
    }

    @Nullable
    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> change) {
        return set(type, change.apply(getOrDefault(type, fallback)));
    }

    @Nullable
    public <T, U> T update(DataComponentType<T> type, T fallback, U arg, BiFunction<T, U, T> change) {
        return set(type, change.apply(getOrDefault(type, fallback), arg));
    }

    /** The current components (item defaults included); a read-only view. */
    public Map<DataComponentType<?>, Object> componentMap() { return java.util.Collections.unmodifiableMap(components); }

    // ---- names / damage ----
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        Component itemName = get(DataComponents.ITEM_NAME);
        return itemName != null ? itemName : getItem().getName(this);
    }
    public Component getItemName() { return getItem().getName(this); }
    /**
     * Plain brackets here, while Minecraft also colours the name by rarity and adds a hover that
     * shows the item.
     */
    public Component getDisplayName() { return Component.literal("[").append(getHoverName()).append("]"); }
    public int getDamageValue() { return getOrDefault(DataComponents.DAMAGE, 0); }
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.max(0, damage)); }
    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }
    /**
     * The unbreakable component is not checked here, unlike Minecraft.
     */
    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE); }
    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }
    public void hurtAndBreak(int amount, LivingEntity user, EquipmentSlot slot) {
        // Damage is applied as given here, with no creative-mode exemption or enchantment effects
        // as in Minecraft.
        if (!isDamageableItem()) return;
        setDamageValue(getDamageValue() + amount);
        if (getDamageValue() >= getMaxDamage()) shrink(1);
    }
    /**
     * The glint override component is not checked here, unlike Minecraft.
     */
    public boolean hasFoil() { return getItem().isFoil(this); }
    /**
     * Enchantments never raise the rarity here, unlike Minecraft.
     */
    public Rarity getRarity() { return getOrDefault(DataComponents.RARITY, Rarity.COMMON); }

    // ---- use hooks (forward to the item) ----
    public InteractionResult use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }
    // NeoForge: on the server, blocks the item places are captured and reported by EntityPlaceEvent (standin.Placing)
    public InteractionResult useOn(UseOnContext context) {
        return context.getLevel().isClientSide() ? getItem().useOn(context) : standin.Placing.useOn(this, context);
    }
    public InteractionResult interactLivingEntity(Player player, LivingEntity target, InteractionHand hand) {
        return getItem().interactLivingEntity(this, player, target, hand);
    }
    public int getUseDuration(LivingEntity user) { return getItem().getUseDuration(this, user); }
    public ItemUseAnimation getUseAnimation() { return getItem().getUseAnimation(this); }
    public boolean releaseUsing(Level level, LivingEntity user, int ticksLeft) { return getItem().releaseUsing(this, level, user, ticksLeft); }
    public void onUseTick(Level level, LivingEntity user, int ticksLeft) { getItem().onUseTick(level, user, this, ticksLeft); }
    public ItemStack finishUsingItem(Level level, LivingEntity user) { return getItem().finishUsingItem(this, level, user); }
    public void inventoryTick(Level level, Entity entity, @Nullable EquipmentSlot slot) {
        if (level instanceof ServerLevel sl) getItem().inventoryTick(this, sl, entity, slot);
    }
    public void addToTooltip(Item.TooltipContext context, net.minecraft.world.item.component.TooltipDisplay display,
                             Consumer<Component> tooltip, TooltipFlag flag) {
        getItem().appendHoverText(this, context, display, tooltip, flag);
    }

    /** The hover name followed by the item's own tooltip lines. */
    public java.util.List<Component> getTooltipLines(Item.TooltipContext context, @Nullable Player player, TooltipFlag flag) {
        // Minecraft also adds lines for components such as enchantments and, with advanced
        // tooltips, the item id, while here only these two sources are used.
        java.util.List<Component> lines = new java.util.ArrayList<>();
        lines.add(getHoverName());
        addToTooltip(context, net.minecraft.world.item.component.TooltipDisplay.DEFAULT, lines::add, flag);
        return lines;
    }

    // ---- comparison ----
    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.getItem() == b.getItem() && a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || (a.getCount() == b.getCount() && isSameItemSameComponents(a, b));
    }

    public static int hashItemAndComponents(@Nullable ItemStack stack) {
        return stack == null || stack.isEmpty() ? 0 : 31 * stack.getItem().hashCode() + stack.components.hashCode();
    }

    // ---- NBT ----
    /** {id, count, components: {type id: encoded value, "!type id": {} for a removed default}}. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (isEmpty()) return tag;
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag comps = new CompoundTag();
        Map<DataComponentType<?>, Object> defaults = item.components();
        for (Map.Entry<DataComponentType<?>, Object> e : components.entrySet()) {
            if (Objects.equals(defaults.get(e.getKey()), e.getValue())) continue;
            Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
            Codec codec = e.getKey().codec();
            if (id == null || codec == null) continue;
            codec.encodeStart(NbtOps.INSTANCE, e.getValue()).result().ifPresent(t -> comps.put(id.toString(), (Tag) t));
        }
        for (DataComponentType<?> type : defaults.keySet()) {
            if (components.containsKey(type)) continue;
            Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (id != null) comps.put("!" + id, new CompoundTag());
        }
        if (!comps.isEmpty()) tag.put("components", comps);
        return tag;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ItemStack parse(CompoundTag tag) {
        Identifier id = Identifier.tryParse(tag.getStringOr("id", ""));
        if (id == null) return EMPTY;
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        if (item == null || item == Items.AIR) return EMPTY;
        // The old capitalised Count byte is read here as a fallback, which Minecraft's codec does
        // not do.
        ItemStack stack = new ItemStack(item, tag.getIntOr("count", tag.getByteOr("Count", (byte) 1)));
        CompoundTag comps = tag.getCompoundOrEmpty("components");
        for (String key : comps.keySet()) {
            boolean removed = key.startsWith("!");
            Identifier typeId = Identifier.tryParse(removed ? key.substring(1) : key);
            DataComponentType type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(typeId).orElse(null);
            if (type == null) continue;
            if (removed) {
                stack.components.remove(type);
                continue;
            }
            Codec codec = type.codec();
            if (codec == null) continue;
            codec.parse(NbtOps.INSTANCE, comps.get(key)).result().ifPresent(v -> stack.components.put(type, v));
        }
        return stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
