// Stand-in for Minecraft's Mob (not served here): goal selectors that hold goals, move/look controls, navigation, target, no-AI, persistence and a leash.
package net.minecraft.world.entity;

import org.jetbrains.annotations.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Mob extends LivingEntity implements Leashable {
    private static final net.minecraft.network.syncher.EntityDataAccessor<Byte> DATA_MOB_FLAGS_ID =
            net.minecraft.network.syncher.SynchedEntityData.defineId(Mob.class, net.minecraft.network.syncher.EntityDataSerializers.BYTE);
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected MoveControl moveControl;
    protected LookControl lookControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    @Nullable private LivingEntity target;
    private boolean persistenceRequired;
    @Nullable private Entity leashHolder;
    public int ambientSoundTime;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.moveControl = new MoveControl(this);
        this.lookControl = new LookControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = createNavigation(level);
        registerGoals();
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_MOB_FLAGS_ID, (byte) 0);
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK)
                .add(Attributes.MOVEMENT_SPEED, 0.25);
    }

    protected void registerGoals() { }
    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }

    public PathNavigation getNavigation() { return navigation; }
    public MoveControl getMoveControl() { return moveControl; }
    public LookControl getLookControl() { return lookControl; }
    public JumpControl getJumpControl() { return jumpControl; }
    @Nullable public LivingEntity getTarget() { return target; }
    /** As NeoForge patches it: LivingChangeTargetEvent may change or veto the new target. */
    public void setTarget(@Nullable LivingEntity target) {
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent(this, target));
        if (!event.isCanceled()) this.target = event.getNewAboutToBeSetTarget();
    }
    public boolean isNoAi() { return (entityData.get(DATA_MOB_FLAGS_ID) & 1) != 0; }
    public void setNoAi(boolean noAi) { setFlag(1, noAi); }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public void setPersistenceRequired() { this.persistenceRequired = true; }
    public boolean isLeftHanded() { return (entityData.get(DATA_MOB_FLAGS_ID) & 2) != 0; }
    public void setLeftHanded(boolean left) { setFlag(2, left); }
    private void setFlag(int bit, boolean on) {
        byte b = entityData.get(DATA_MOB_FLAGS_ID);
        entityData.set(DATA_MOB_FLAGS_ID, (byte) (on ? b | bit : b & ~bit));
    }
    /**
     * Always false here, so nothing despawns by distance, whereas Minecraft's default for a mob is
     * true.
     */
    public boolean removeWhenFarAway(double distSqr) { return false; }
    /** As vanilla: a 1-in-1000 chance, growing by one each tick once the interval has passed, of the ambient sound. */
    @Override
    public void baseTick() {
        super.baseTick();
        if (level() != null && isAlive() && random.nextInt(1000) < ambientSoundTime++) {
            ambientSoundTime = -getAmbientSoundInterval();
            playAmbientSound();
        }
    }
    /** Through Entity.playSound: heard from the level, not when the mob is silent. */
    public void playAmbientSound() {
        net.minecraft.sounds.SoundEvent sound = getAmbientSound();
        if (sound != null) playSound(sound, 1.0F, 1.0F);
    }
    @Nullable protected net.minecraft.sounds.SoundEvent getAmbientSound() { return null; }
    public int getAmbientSoundInterval() { return 80; }
    /**
     * Always true, whereas Minecraft checks the distance to the mob's restriction center.
     */
    public boolean isWithinRestriction() { return true; }
    /**
     * Fixed false, and setAggressive stores nothing, whereas Minecraft keeps aggression as bit 4
     * of these mob flags.
     */
    public boolean isAggressive() { return false; }
    public void setAggressive(boolean aggressive) { }
    public int getMaxHeadXRot() { return 40; }
    public int getMaxHeadYRot() { return 75; }
    public boolean canBeLeashed() { return true; }

    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason,
                                        @Nullable SpawnGroupData data) {
        // Hands the data back untouched, whereas Minecraft's version also adds a random
        // follow-range bonus and may make the mob left-handed.
        return data;
    }

    // ---- leash ----
    @Override public boolean isLeashed() { return leashHolder != null; }
    @Override @Nullable public Entity getLeashHolder() { return leashHolder; }
    /**
     * Only stores the holder and ignores broadcast, whereas Minecraft also builds leash data and
     * syncs it to clients.
     */
    @Override public void setLeashedTo(Entity holder, boolean broadcast) { leashHolder = holder; }
    @Override public void dropLeash() { leashHolder = null; }

    /** One AI step: goals, navigation and controls, unless AI is off. */
    @Override
    public void aiStep() {
        if (isNoAi() || level().isClientSide()) return;
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        if (level() instanceof net.minecraft.server.level.ServerLevel server) customServerAiStep(server);
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    /** A mob's own server-side AI work, between navigation and its move control (a mixin hooks here). */
    protected void customServerAiStep(net.minecraft.server.level.ServerLevel level) {
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        if (isNoAi()) tag.putBoolean("NoAI", true);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("LeftHanded", isLeftHanded());
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput tag) {
        super.readAdditionalSaveData(tag);
        setNoAi(tag.getBooleanOr("NoAI", false));
        persistenceRequired = tag.getBooleanOr("PersistenceRequired", false);
        setLeftHanded(tag.getBooleanOr("LeftHanded", false));
    }
}
