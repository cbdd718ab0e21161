// Stand-in for Minecraft's Entity (not served here): keeps level, position, motion, rotation, id, UUID, name, tags and persistent data, and saves/loads itself to NBT.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    // Synched values (the rest of the state is plain fields here).
    protected static final EntityDataAccessor<Integer> DATA_AIR_SUPPLY_ID = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.INT);
    /**
     * Of what Minecraft syncs, the shared flags byte (invisible, glowing, crouching and more), the
     * custom name and the pose are kept out of entityData in this stub.
     */
    protected static final EntityDataAccessor<Boolean> DATA_CUSTOM_NAME_VISIBLE = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);
    protected static final EntityDataAccessor<Boolean> DATA_SILENT = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);
    protected static final EntityDataAccessor<Boolean> DATA_NO_GRAVITY = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);
    protected static final EntityDataAccessor<Integer> DATA_TICKS_FROZEN = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.INT);

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private boolean onGround;
    private boolean invisible, shiftKeyDown, glowing;
    public boolean noPhysics;
    @Nullable private Component customName;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    @Nullable private RemovalReason removalReason;
    private Pose pose = Pose.STANDING;
    private EntityDimensions dimensions;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    public int tickCount;
    private int remainingFireTicks;
    public double fallDistance;
    @Nullable private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    public boolean wasTouchingWater;
    public boolean wasEyeInWater;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_AIR_SUPPLY_ID, 300);
        builder.define(DATA_CUSTOM_NAME_VISIBLE, false);
        builder.define(DATA_SILENT, false);
        builder.define(DATA_NO_GRAVITY, false);
        builder.define(DATA_TICKS_FROZEN, 0);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    // ---- identity ----
    public EntityType<?> getType() { return type; }
    public Holder<EntityType<?>> typeHolder() { return type.builtInRegistryHolder(); }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public RandomSource getRandom() { return random; }
    public SynchedEntityData getEntityData() { return entityData; }
    /** Data components an entity exposes (variants etc.); none here. */
    @Nullable public <T> T get(net.minecraft.core.component.DataComponentType<? extends T> type) { return null; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }

    // ---- names ----
    public Component getName() {
        return customName != null ? customName : getTypeName();
    }
    protected Component getTypeName() { return type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    @Nullable public Component getCustomName() { return customName; }
    public void setCustomName(@Nullable Component name) { this.customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public boolean isCustomNameVisible() { return entityData.get(DATA_CUSTOM_NAME_VISIBLE); }
    public void setCustomNameVisible(boolean visible) { entityData.set(DATA_CUSTOM_NAME_VISIBLE, visible); }
    public String getScoreboardName() { return uuid.toString(); }

    // ---- tags / persistent data ----
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- position ----
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getX(double scale) { return position.x + getBbWidth() * scale; }
    public double getZ(double scale) { return position.z + getBbWidth() * scale; }
    public double getY(double scale) { return position.y + getBbHeight() * scale; }
    public double getRandomX(double scale) { return getX((2.0 * random.nextDouble() - 1.0) * scale); }
    public double getRandomY() { return getY(random.nextDouble()); }
    public double getRandomZ(double scale) { return getZ((2.0 * random.nextDouble() - 1.0) * scale); }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    /**
     * Probes 0.2 below the feet, as Minecraft's getOnPosLegacy does; Minecraft's getOnPos probes
     * only a tiny distance below and prefers the supporting block.
     */
    public BlockPos getOnPos() { return BlockPos.containing(position.x, position.y - 0.2, position.z); }
    public int getBlockX() { return blockPosition().getX(); }
    public int getBlockY() { return blockPosition().getY(); }
    public int getBlockZ() { return blockPosition().getZ(); }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.bb = dimensions.makeBoundingBox(position);
    }
    public final void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    /**
     * Rebuilds the bounding box too, whereas Minecraft's setPosRaw leaves the box for setPos to
     * update.
     */
    public void setPosRaw(double x, double y, double z) { setPos(x, y, z); }
    public void setOldPosAndRot() {
        xo = xOld = position.x; yo = yOld = position.y; zo = zOld = position.z;
        yRotO = yRot; xRotO = xRot;
    }
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }
    public void snapTo(Vec3 pos, float yRot, float xRot) { snapTo(pos.x, pos.y, pos.z, yRot, xRot); }
    public void snapTo(double x, double y, double z) { snapTo(x, y, z, yRot, xRot); }
    public void snapTo(BlockPos pos, float yRot, float xRot) { snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { snapTo(x, y, z, yRot, xRot); }
    public void moveTo(double x, double y, double z) { snapTo(x, y, z); }
    public void teleportTo(double x, double y, double z) { snapTo(x, y, z); }
    /** Moves to (x, y, z) in {@code level} (relative axes add to the current values). */
    public boolean teleportTo(net.minecraft.server.level.ServerLevel level, double x, double y, double z, Set<Relative> relative,
                              float yRot, float xRot, boolean resetCamera) {
        double nx = relative.contains(Relative.X) ? getX() + x : x;
        double ny = relative.contains(Relative.Y) ? getY() + y : y;
        double nz = relative.contains(Relative.Z) ? getZ() + z : z;
        float newYRot = relative.contains(Relative.Y_ROT) ? this.yRot + yRot : yRot;
        float newXRot = relative.contains(Relative.X_ROT) ? this.xRot + xRot : xRot;
        // The same object moves into the new level; Minecraft instead creates a copy there and
        // removes the original with CHANGED_DIMENSION, and teleport below likewise returns this
        // rather than that copy.
        if (level != this.level) {
            if (this.level != null) this.level.removeEntity(this);
            this.level = level;
            level.addFreshEntity(this);
        }
        snapTo(nx, ny, nz, newYRot, newXRot);
        return true;
    }
    public void absSnapTo(double x, double y, double z, float yRot, float xRot) { snapTo(x, y, z, yRot, xRot); }
    /** A move down onto a block's collision shape stops there, on the ground. */
    public void move(MoverType type, Vec3 delta) {
        // Only a downward move is checked, and a blocked one drops the whole vertical step instead
        // of stopping at contact; horizontal moves pass through blocks and fallDistance is
        // untouched, unlike Minecraft's move.
        onGround = delta.y < 0 && !level.noCollision(this, bb.move(0, delta.y, 0));
        setPos(position.add(delta.x, onGround ? 0 : delta.y, delta.z));
    }
    /** Moves into the transition's level at its position and rotation, then runs its after-step. */
    @Nullable
    public Entity teleport(net.minecraft.world.level.portal.TeleportTransition to) {
        teleportTo(to.newLevel(), to.position().x, to.position().y, to.position().z, Set.of(), to.yRot(), to.xRot(), false);
        setDeltaMovement(to.deltaMovement());
        to.postTeleportTransition().onTransition(this);
        return this;
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); }
    public void addDeltaMovement(Vec3 add) { this.deltaMovement = deltaMovement.add(add); }
    public void push(double x, double y, double z) { addDeltaMovement(new Vec3(x, y, z)); }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float rot) { }
    public void setYBodyRot(float rot) { }
    public float getVisualRotationYInDegrees() { return yRot; }
    /**
     * partialTick is ignored here and in getEyePosition(float) and getPosition(float); Minecraft
     * interpolates from yRotO, xRotO and xo, yo, zo.
     */
    public float getViewYRot(float partialTick) { return yRot; }
    public float getViewXRot(float partialTick) { return xRot; }
    public Direction getDirection() { return Direction.fromYRot(yRot); }
    public Vec3 getLookAngle() { return calculateViewVector(xRot, yRot); }
    public Vec3 getViewVector(float partialTick) { return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick)); }
    public final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double cp = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cp, -Math.sin(pitch), Math.cos(yaw) * cp);
    }
    public Vec3 getEyePosition() { return position.add(0, getEyeHeight(), 0); }
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public float getEyeHeight() { return dimensions.eyeHeight(); }
    public float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }
    public Vec3 getPosition(float partialTick) { return position; }

    // ---- size ----
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public final float getBbWidth() { return dimensions.width(); }
    public final float getBbHeight() { return dimensions.height(); }
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB bb) { this.bb = bb; }
    public void refreshDimensions() {
        this.dimensions = getDimensions(pose);
        this.bb = dimensions.makeBoundingBox(position);
    }
    public AABB getBoundingBoxForCulling() { return bb; }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; refreshDimensions(); }
    public boolean hasPose(Pose pose) { return this.pose == pose; }

    // ---- distance ----
    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }
    public boolean closerThan(Entity e, double d) { return distanceToSqr(e) < d * d; }

    // ---- flags ----
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isNoGravity() { return entityData.get(DATA_NO_GRAVITY); }
    public void setNoGravity(boolean noGravity) { entityData.set(DATA_NO_GRAVITY, noGravity); }
    public boolean isSilent() { return entityData.get(DATA_SILENT); }
    public void setSilent(boolean silent) { entityData.set(DATA_SILENT, silent); }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean isInvisibleTo(net.minecraft.world.entity.player.Player player) { return invisible; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    /**
     * Minecraft's isCrouching checks for the CROUCHING pose, not the shift key.
     */
    public boolean isCrouching() { return shiftKeyDown; }
    public boolean isSteppingCarefully() { return shiftKeyDown; }
    public boolean isDiscrete() { return shiftKeyDown; }
    public boolean isCurrentlyGlowing() { return glowing; }
    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }
    public boolean isSpectator() { return false; }
    public boolean isAlive() { return !isRemoved(); }
    public boolean isPickable() { return false; }
    public float getPickRadius() { return 0.0F; }
    public boolean isPushable() { return false; }
    public boolean isAttackable() { return true; }
    /**
     * Fixed false in this stub: Minecraft's isInvulnerable returns a stored flag, and its
     * fireImmune asks the entity type.
     */
    public boolean isInvulnerable() { return false; }
    public boolean fireImmune() { return false; }
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }
    public void igniteForSeconds(float seconds) { remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20)); }
    public void clearFire() { remainingFireTicks = 0; }
    public int getTicksFrozen() { return entityData.get(DATA_TICKS_FROZEN); }
    public void setTicksFrozen(int ticks) { entityData.set(DATA_TICKS_FROZEN, ticks); }
    public boolean isFullyFrozen() { return getTicksFrozen() >= 140; }
    public int getAirSupply() { return entityData.get(DATA_AIR_SUPPLY_ID); }
    public void setAirSupply(int air) { entityData.set(DATA_AIR_SUPPLY_ID, air); }
    public int getMaxAirSupply() { return 300; }
    public void resetFallDistance() { fallDistance = 0; }
    public boolean isInWater() { return wasTouchingWater; }
    /**
     * Minecraft also counts rain and bubble columns here, and its isInLava checks the lava level
     * instead of always giving false.
     */
    public boolean isInWaterOrRain() { return wasTouchingWater; }
    public boolean isUnderWater() { return wasEyeInWater; }
    public boolean isEyeInFluid(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) {
        return level != null && level.getFluidState(BlockPos.containing(getX(), getEyeY(), getZ())).is(fluid);
    }
    public boolean isInLava() { return false; }
    /**
     * Minecraft's isSwimming and isSprinting read shared flags set by setSwimming and
     * setSprinting; here the setters do nothing and sprinting is always false.
     */
    public boolean isSwimming() { return pose == Pose.SWIMMING; }
    public boolean isSprinting() { return false; }
    public boolean isVisuallySwimming() { return isSwimming(); }
    public void setSwimming(boolean swimming) { }
    public void setSprinting(boolean sprinting) { }

    // ---- removal ----
    public boolean isRemoved() { return removalReason != null; }
    @Nullable public RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill(net.minecraft.server.level.ServerLevel level) { remove(RemovalReason.KILLED); }
    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        // The level is not notified here, and riding stops for every reason, while Minecraft stops
        // it only for reasons that destroy the entity.
        stopRiding();
        ejectPassengers();
    }
    public void onClientRemoval() { }
    public void unsetRemoved() { removalReason = null; }

    // ---- riding ----
    @Nullable public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    @Nullable public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean hasPassenger(Entity e) { return passengers.contains(e); }
    public Entity getRootVehicle() { return vehicle == null ? this : vehicle.getRootVehicle(); }
    public boolean startRiding(Entity target) { return startRiding(target, false); }
    /**
     * force is ignored, and Minecraft's checks (the target accepting a passenger, no riding one's
     * own rider chain) are left out.
     */
    public boolean startRiding(Entity target, boolean force) {
        if (target == this || target == vehicle) return false;
        stopRiding();
        vehicle = target;
        target.passengers.add(this);
        return true;
    }
    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }
    public void removeVehicle() { stopRiding(); }
    public void ejectPassengers() {
        for (Entity p : List.copyOf(passengers)) p.stopRiding();
    }

    // ---- behaviour hooks ----
    public void tick() {
        // In Minecraft the level increments tickCount and stores old position before calling tick;
        // in this stub tick does both itself.
        tickCount++;
        setOldPosAndRot();
        baseTick();
    }

    /** Updates whether the body / eyes are in water from the level's fluids. */
    public void baseTick() {
        // Only the water flags are updated; unlike Minecraft's baseTick, fire ticks never count
        // down and no fire, lava or freezing effects apply.
        if (level == null) return;
        wasTouchingWater = level.getFluidState(blockPosition()).is(net.minecraft.tags.FluidTags.WATER);
        wasEyeInWater = level.getFluidState(BlockPos.containing(getX(), getEyeY(), getZ())).is(net.minecraft.tags.FluidTags.WATER);
    }
    public void handleEntityEvent(byte event) { }
    /**
     * Fixed false here, whereas Minecraft's Entity leaves hurtServer abstract for each subclass.
     */
    public boolean hurtServer(net.minecraft.server.level.ServerLevel level, DamageSource source, float amount) { return false; }
    public boolean hurt(DamageSource source, float amount) { return false; }
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }
    /** Heard by everyone near (a player's own sounds: see Player). */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        // Always the NEUTRAL source; Minecraft uses getSoundSource(), which subclasses such as
        // hostile mobs change.
        if (!isSilent()) level().playSound(null, getX(), getY(), getZ(), sound, net.minecraft.sounds.SoundSource.NEUTRAL, volume, pitch);
    }
    public void playSound(SoundEvent sound) { playSound(sound, 1.0F, 1.0F); }
    /**
     * Always true here, while Minecraft culls by a distance scaled from the bounding box size.
     */
    public boolean shouldRender(double x, double y, double z) { return true; }
    public boolean shouldRenderAtSqrDistance(double distSqr) { return true; }
    public boolean canBeCollidedWith() { return false; }
    public net.minecraft.world.item.ItemStack getPickResult() { return net.minecraft.world.item.ItemStack.EMPTY; }
    @Nullable
    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(net.minecraft.server.level.ServerLevel level, net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty()) return null;
        // No pickup delay is set, while Minecraft gives the drop its default delay before it can
        // be picked up.
        net.minecraft.world.entity.item.ItemEntity drop = new net.minecraft.world.entity.item.ItemEntity(level, getX(), getY(), getZ(), stack.copy());
        level.addFreshEntity(drop);
        return drop;
    }
    public void sendSystemMessage(Component message) { }
    public boolean isAlliedTo(Entity other) { return false; }
    public boolean is(Entity other) { return this == other; }

    // ---- saving ----
    /** Writes this entity with its type id; false if it should not be saved. */
    public boolean save(ValueOutput out) {
        // Minecraft's save skips passengers and puts the removal check in saveAsPassenger; here
        // passengers save on their own and saveAsPassenger writes removed entities too.
        if (isRemoved() && removalReason != RemovalReason.UNLOADED_TO_CHUNK) return false;
        return saveAsPassenger(out);
    }

    public boolean saveAsPassenger(ValueOutput out) {
        if (!type.canSerialize()) return false;
        out.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(out);
        return true;
    }

    public void saveWithoutId(ValueOutput out) {
        // Unlike Minecraft, passengers, Invulnerable, PortalCooldown and HasVisualFire are not
        // written.
        ValueOutput.TypedOutputList<Double> pos = out.list("Pos", Codec.DOUBLE);
        pos.add(position.x); pos.add(position.y); pos.add(position.z);
        ValueOutput.TypedOutputList<Double> motion = out.list("Motion", Codec.DOUBLE);
        motion.add(deltaMovement.x); motion.add(deltaMovement.y); motion.add(deltaMovement.z);
        ValueOutput.TypedOutputList<Float> rot = out.list("Rotation", Codec.FLOAT);
        rot.add(yRot); rot.add(xRot);
        out.putDouble("fall_distance", fallDistance);
        out.putShort("Fire", (short) remainingFireTicks);
        out.putShort("Air", (short) getAirSupply());
        out.putBoolean("OnGround", onGround);
        out.putIntArray("UUID", uuidToInts(uuid));
        out.storeNullable("CustomName", ComponentSerialization.CODEC, customName);
        if (isCustomNameVisible()) out.putBoolean("CustomNameVisible", true);
        if (isSilent()) out.putBoolean("Silent", true);
        if (isNoGravity()) out.putBoolean("NoGravity", true);
        if (glowing) out.putBoolean("Glowing", true);
        if (invisible) out.putBoolean("Invisible", true);
        if (getTicksFrozen() > 0) out.putInt("TicksFrozen", getTicksFrozen());
        if (!tags.isEmpty()) {
            ValueOutput.TypedOutputList<String> list = out.list("Tags", Codec.STRING);
            for (String t : tags) list.add(t);
        }
        if (persistentData != null && !persistentData.isEmpty()) out.store("NeoForgeData", CompoundTag.CODEC, persistentData.copy());
        addAdditionalSaveData(out);
    }

    public void load(ValueInput in) {
        List<Double> pos = in.listOrEmpty("Pos", Codec.DOUBLE).stream().toList();
        // Minecraft rejects a non-finite position and zeroes any motion component larger than 10;
        // this stub applies the values as read.
        if (pos.size() == 3) setPos(pos.get(0), pos.get(1), pos.get(2));
        List<Double> motion = in.listOrEmpty("Motion", Codec.DOUBLE).stream().toList();
        if (motion.size() == 3) setDeltaMovement(motion.get(0), motion.get(1), motion.get(2));
        List<Float> rot = in.listOrEmpty("Rotation", Codec.FLOAT).stream().toList();
        if (rot.size() == 2) { setYRot(rot.get(0)); setXRot(rot.get(1)); }
        setOldPosAndRot();
        fallDistance = in.getDoubleOr("fall_distance", 0);
        remainingFireTicks = in.getShortOr("Fire", (short) 0);
        setAirSupply(in.getShortOr("Air", (short) getMaxAirSupply()));
        onGround = in.getBooleanOr("OnGround", false);
        in.getIntArray("UUID").ifPresent(a -> { if (a.length == 4) uuid = intsToUuid(a); });
        customName = in.read("CustomName", ComponentSerialization.CODEC).orElse(null);
        setCustomNameVisible(in.getBooleanOr("CustomNameVisible", false));
        setSilent(in.getBooleanOr("Silent", false));
        setNoGravity(in.getBooleanOr("NoGravity", false));
        glowing = in.getBooleanOr("Glowing", false);
        invisible = in.getBooleanOr("Invisible", false);
        setTicksFrozen(in.getIntOr("TicksFrozen", 0));
        tags.clear();
        in.listOrEmpty("Tags", Codec.STRING).forEach(tags::add);
        persistentData = in.read("NeoForgeData", CompoundTag.CODEC).map(CompoundTag::copy).orElse(null);
        readAdditionalSaveData(in);
    }

    /** Subclasses add their own fields here. */
    protected void addAdditionalSaveData(ValueOutput out) { }
    protected void readAdditionalSaveData(ValueInput in) { }

    // CompoundTag conveniences over the ValueOutput/ValueInput forms.
    public CompoundTag saveWithoutId(CompoundTag tag) {
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registriesOrNull());
        saveWithoutId(out);
        tag.merge(out.buildResult());
        return tag;
    }

    public boolean save(CompoundTag tag) {
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registriesOrNull());
        if (!save(out)) return false;
        tag.merge(out.buildResult());
        return true;
    }

    public void load(CompoundTag tag) {
        load(TagValueInput.create(ProblemReporter.DISCARDING, registriesOrNull(), tag));
    }

    @Nullable
    private net.minecraft.core.HolderLookup.Provider registriesOrNull() {
        return level == null ? null : level.registryAccess();
    }

    private static int[] uuidToInts(UUID u) {
        long m = u.getMostSignificantBits(), l = u.getLeastSignificantBits();
        return new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l};
    }
    private static UUID intsToUuid(int[] a) {
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName().getString() + ", id=" + id + ", " + position + "]";
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy, save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }
}
