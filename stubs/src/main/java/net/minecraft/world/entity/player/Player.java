// Stand-in for Minecraft's Player (not served here): a player with inventory, abilities, open menu, cooldowns and food; messages are recorded.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final FoodData foodData = new FoodData();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    /** Every chat / action-bar message sent to this player, oldest first (the host prints them). */
    public final List<Component> messages = new ArrayList<>();
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED).add(Attributes.BLOCK_INTERACTION_RANGE).add(Attributes.ENTITY_INTERACTION_RANGE);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public FoodData getFoodData() { return foodData; }
    public boolean isCreative() { return abilities.instabuild; }
    /**
     * Always false here, where Minecraft's Player leaves spectator mode to its subclasses.
     */
    @Override public boolean isSpectator() { return false; }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    public boolean mayBuild() { return abilities.mayBuild; }
    /**
     * Ignores position, face and stack, unlike Minecraft, which lets a player without build rights
     * use an item that may be placed on the block there.
     */
    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) { return abilities.mayBuild; }
    public PermissionSet permissions() { return PermissionSet.ALL_PERMISSIONS; }
    @Override public Component getName() { return Component.literal(gameProfile.name()); }
    @Override public Component getDisplayName() { return getName(); }
    @Override public String getScoreboardName() { return gameProfile.name(); }

    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }
    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }
    public boolean canInteractWithBlock(BlockPos pos, double extra) {
        return getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) < Math.pow(blockInteractionRange() + extra + 1, 2);
    }

    /** Ray-casts along the look direction for the first block within {@code distance}. */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level().clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    // ---- hands (main hand is the selected hotbar slot) ----
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setSelectedItem(stack);
        else super.setItemSlot(slot, stack);
    }

    /** Right-click on an entity: the entity's own interaction first, then the held item's. */
    public net.minecraft.world.InteractionResult interactOn(net.minecraft.world.entity.Entity entity, InteractionHand hand) {
        // The entity may use up the held stack even in creative, unlike Minecraft, which puts the
        // count back afterwards.
        net.minecraft.world.InteractionResult own = entity.interact(this, hand);
        if (own.consumesAction()) return own;
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && entity instanceof LivingEntity living) {
            ItemStack used = abilities.instabuild ? stack.copy() : stack;
            net.minecraft.world.InteractionResult r = used.interactLivingEntity(this, living, hand);
            if (r.consumesAction()) {
                if (used.isEmpty() && !abilities.instabuild) setItemInHand(hand, ItemStack.EMPTY);
                return r;
            }
        }
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** A player's own sound: the server sends it to the others, the player's client plays it itself. */
    @Override
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        if (!isSilent()) level().playSound(this, getX(), getY(), getZ(), sound, net.minecraft.sounds.SoundSource.PLAYERS, volume, pitch);
    }

    // ---- messages ----
    public void displayClientMessage(Component message, boolean actionBar) { messages.add(message); standin.Hooks.message(this, message, actionBar); }
    public void sendOverlayMessage(Component message) { displayClientMessage(message, true); }
    @Override public void sendSystemMessage(Component message) { displayClientMessage(message, false); }

    // ---- dropping ----
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) { return drop(stack, throwRandomly, false); }

    /**
     * Ignores throwRandomly and sets no motion, unlike Minecraft, which flings the item forward or
     * in a random direction.
     */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (retainOwnership) item.setThrower(this);
        if (!level().isClientSide()) level().addFreshEntity(item);
        return item;
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, Prediction prediction) { return drop(stack, throwRandomly, false); }

    // ---- menus ----
    private int containerCounter;

    /** Opens the provider's menu as this player's container menu; the id it got, or empty. */
    public java.util.OptionalInt openMenu(@Nullable net.minecraft.world.MenuProvider provider) {
        // Opens a menu for any player, unlike Minecraft, where the base Player returns empty and
        // only a server player opens one.
        if (provider == null) return java.util.OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return java.util.OptionalInt.empty();
        containerMenu = menu;
        if (this instanceof net.minecraft.server.level.ServerPlayer sp) standin.Hooks.menuOpened(sp, menu, provider.getDisplayName());
        return java.util.OptionalInt.of(containerCounter);
    }

    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state) {
        // Only the held item's speed, unlike Minecraft, which also applies mining attributes,
        // effects, water and being off the ground.
        return getMainHandItem().getItem().getDestroySpeed(getMainHandItem(), state);
    }

    public void closeContainer() {
        if (containerMenu != inventoryMenu) containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }
    public void doCloseContainer() { closeContainer(); }
    public boolean hasContainerOpen() { return containerMenu != inventoryMenu; }
    public void resetSentInfo() { }
    public void onUpdateAbilities() { }
    /**
     * Leaves progress and total unchanged when clamped at zero, unlike Minecraft, which resets
     * both.
     */
    public void giveExperienceLevels(int levels) { experienceLevel = Math.max(0, experienceLevel + levels); }
    public void awardStat(net.minecraft.resources.Identifier stat) { }

    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("SelectedItemSlot", inventory.getSelectedSlot());
        // A compound keyed by slot number with only the 36 main slots, unlike Minecraft, which
        // saves a list of stacks each tagged with its slot.
        CompoundTag items = new CompoundTag(); // slot number -> saved stack
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
            ItemStack s = inventory.getItem(i);
            if (!s.isEmpty()) items.put(Integer.toString(i), s.save());
        }
        tag.store("Inventory", CompoundTag.CODEC, items);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput tag) {
        super.readAdditionalSaveData(tag);
        inventory.setSelectedSlot(tag.getIntOr("SelectedItemSlot", 0));
        CompoundTag items = tag.read("Inventory", CompoundTag.CODEC).orElseGet(CompoundTag::new);
        for (String key : items.keySet()) inventory.setItem(Integer.parseInt(key), ItemStack.parse(items.getCompoundOrEmpty(key)));
    }
}
