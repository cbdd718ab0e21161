// Stand-in for Minecraft's LivingEntity (not served here): health, attributes, equipment, item use and effects that really hold values.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity implements ItemOwner {
    protected static final net.minecraft.network.syncher.EntityDataAccessor<Float> DATA_HEALTH_ID =
            net.minecraft.network.syncher.SynchedEntityData.defineId(LivingEntity.class, net.minecraft.network.syncher.EntityDataSerializers.FLOAT);
    private final AttributeMap attributes;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    @Nullable private InteractionHand usedHand;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public int hurtTime, deathTime;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    protected boolean jumping;
    private int noActionTime;
    private boolean baby;
    @Nullable private LivingEntity lastHurtByMob;

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier((EntityType<? extends LivingEntity>) type));
        setHealth(getMaxHealth());
        AttributeInstance scale = attributes.getInstance(Attributes.SCALE);
        if (scale != null) scale.onChange(i -> refreshDimensions());
        refreshDimensions();
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_HEALTH_ID, 1.0F);
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.SCALE).add(Attributes.STEP_HEIGHT).add(Attributes.GRAVITY)
                .add(Attributes.JUMP_STRENGTH).add(Attributes.WATER_MOVEMENT_EFFICIENCY);
    }

    // ---- attributes / health ----
    public AttributeMap getAttributes() { return attributes; }
    @Nullable public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }
    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getBaseValue(attribute); }
    public float getHealth() { return entityData.get(DATA_HEALTH_ID); }
    public void setHealth(float health) { entityData.set(DATA_HEALTH_ID, Math.max(0, Math.min(getMaxHealth(), health))); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) { if (getHealth() > 0) setHealth(getHealth() + amount); }
    public boolean isDeadOrDying() { return getHealth() <= 0; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0; }
    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }
    public float getSpeed() { return (float) getAttributeValue(Attributes.MOVEMENT_SPEED); }
    public void setSpeed(float speed) { }
    public int getArmorValue() { return (int) getAttributeValue(Attributes.ARMOR); }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return super.getDimensions(pose).scale(getScale());
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // In this stub the full amount comes straight off health once the event passes, with no
        // armor, absorption, invulnerability ticks or knockback, all of which Minecraft applies.
        if (isInvulnerable() || isDeadOrDying() || amount <= 0) return false;
        // As NeoForge patches it: listeners may cancel or change incoming damage.
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled() || event.getAmount() <= 0) return false;
        amount = event.getAmount();
        setHealth(getHealth() - amount);
        hurtTime = 10;
        if (source.getEntity() instanceof LivingEntity by) lastHurtByMob = by;
        if (isDeadOrDying()) die(source);
        return true;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return level() instanceof ServerLevel sl && hurtServer(sl, source, amount);
    }

    /**
     * Only removes the entity at once as killed, whereas Minecraft also fires the death event,
     * drops loot and removes the body after a short death animation.
     */
    public void die(DamageSource source) {
        remove(RemovalReason.KILLED);
    }

    @Override
    public void kill(ServerLevel level) {
        entityData.set(DATA_HEALTH_ID, 0.0F);
        super.kill(level);
    }

    @Nullable public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    // ---- equipment ----
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }
    public boolean isHolding(net.minecraft.world.item.Item item) {
        return getMainHandItem().is(item) || getOffhandItem().is(item);
    }
    public Iterable<ItemStack> getArmorSlots() {
        return java.util.List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS),
                getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }
    /**
     * Always right in this stub, even for a mob whose left-handed flag is set, whereas Minecraft's
     * Mob takes the arm from that flag.
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    /**
     * Does nothing here, whereas Minecraft starts the arm swing.
     */
    public void swing(InteractionHand hand) { }
    public void swing(InteractionHand hand, boolean broadcast) { }

    // ---- using an item ----
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedHand = hand;
        useItemRemaining = stack.getUseDuration(this);
    }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedHand == null ? InteractionHand.MAIN_HAND : usedHand; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }
    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.releaseUsing(level(), this, useItemRemaining);
        stopUsingItem();
    }
    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        usedHand = null;
        useItemRemaining = 0;
    }
    protected void updateUsingItem() {
        if (!isUsingItem()) return;
        useItem.onUseTick(level(), this, useItemRemaining);
        if (--useItemRemaining <= 0) {
            ItemStack result = useItem.finishUsingItem(level(), this);
            InteractionHand hand = getUsedItemHand();
            stopUsingItem();
            if (result != getItemInHand(hand)) setItemInHand(hand, result);
        }
    }
    public boolean isScoping() { return isUsingItem() && useItem.getUseAnimation() == net.minecraft.world.item.ItemUseAnimation.SPYGLASS; }

    // ---- effects ----
    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }
    /**
     * Replaces any instance of the same effect and always returns true, whereas Minecraft merges
     * with an existing instance, can refuse the effect and counts durations down, which nothing
     * here does.
     */
    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        effects.put(effect.getEffect(), effect);
        return true;
    }
    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    @Nullable public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }
    public boolean removeEffect(Holder<MobEffect> effect) { return effects.remove(effect) != null; }
    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }
    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return effects; }
    public boolean removeAllEffects() { boolean had = !effects.isEmpty(); effects.clear(); return had; }

    @Override public LivingEntity asLivingEntity() { return this; }

    // ---- misc state ----
    public boolean canBreatheUnderwater() { return false; }
    public boolean isBaby() { return baby; }
    public void setBaby(boolean baby) { this.baby = baby; refreshDimensions(); }
    public void setJumping(boolean jumping) { this.jumping = jumping; }
    public int getNoActionTime() { return noActionTime; }
    public void setNoActionTime(int ticks) { this.noActionTime = ticks; }
    public boolean isSleeping() { return false; }
    public boolean onClimbable() { return false; }
    public boolean isFallFlying() { return false; }
    public boolean isAutoSpinAttack() { return false; }
    /**
     * Always true here, whereas Minecraft casts a ray and solid blocks cut off sight.
     */
    public boolean hasLineOfSight(Entity other) { return true; }
    public boolean canAttack(LivingEntity target) { return true; }
    public net.minecraft.util.RandomSource getRandomSource() { return random; }
    @Override public float getYHeadRot() { return yHeadRot; }
    /**
     * Sets the yaw at once and ignores steps, whereas Minecraft eases toward it over that many
     * ticks.
     */
    public void lerpHeadTo(float yaw, int steps) { this.yHeadRot = yaw; }
    @Override public void setYHeadRot(float rot) { this.yHeadRot = rot; }
    @Override public void setYBodyRot(float rot) { this.yBodyRot = rot; }
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean isPushable() { return isAlive(); }
    /**
     * Ignores the input and moves only by the current motion, whereas Minecraft applies input,
     * gravity and friction here.
     */
    public void travel(net.minecraft.world.phys.Vec3 input) { move(MoverType.SELF, getDeltaMovement()); }
    public void aiStep() { }

    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
        updateUsingItem();
        aiStep();
    }

    // ---- saving ----
    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput tag) {
        // Saves only base attribute values, with no modifiers and no active effects, both of which
        // Minecraft writes.
        tag.putFloat("Health", getHealth());
        CompoundTag attrs = new CompoundTag();
        for (AttributeInstance i : attributes.getAttributes()) {
            net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.getKey(i.getAttribute().value());
            if (id != null) attrs.putDouble(id.toString(), i.getBaseValue());
        }
        tag.store("attributes", CompoundTag.CODEC, attrs);
        CompoundTag equip = new CompoundTag();
        for (Map.Entry<EquipmentSlot, ItemStack> e : equipment.entrySet())
            if (!e.getValue().isEmpty()) equip.put(e.getKey().getName(), e.getValue().save());
        if (!equip.isEmpty()) tag.store("equipment", CompoundTag.CODEC, equip);
        if (baby) tag.putBoolean("IsBaby", true);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput tag) {
        CompoundTag attrs = tag.read("attributes", CompoundTag.CODEC).orElseGet(CompoundTag::new);
        for (AttributeInstance i : attributes.getAttributes()) {
            net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.getKey(i.getAttribute().value());
            if (id != null && attrs.contains(id.toString())) i.setBaseValue(attrs.getDoubleOr(id.toString(), i.getBaseValue()));
        }
        setHealth(tag.getFloatOr("Health", getHealth()));
        CompoundTag equip = tag.read("equipment", CompoundTag.CODEC).orElseGet(CompoundTag::new);
        equipment.clear();
        for (EquipmentSlot slot : EquipmentSlot.values())
            if (equip.contains(slot.getName())) equipment.put(slot, ItemStack.parse(equip.getCompoundOrEmpty(slot.getName())));
        baby = tag.getBooleanOr("IsBaby", false);
    }
}
