// Stand-in for Minecraft's Animal (not served here): a breedable creature with love mode and food.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    private int inLove;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    /**
     * Never food here, where Minecraft's Animal leaves isFood abstract for each kind of animal to
     * define.
     */
    public boolean isFood(ItemStack stack) { return false; }
    public boolean isInLove() { return inLove > 0; }
    public void setInLoveTime(int ticks) { inLove = ticks; }
    public int getInLoveTime() { return inLove; }
    public void resetLove() { inLove = 0; }
    public boolean canFallInLove() { return inLove <= 0; }
    public boolean canMate(Animal other) { return other != this && other.getType() == getType() && isInLove() && other.isInLove(); }
    /**
     * Ignores the player, unlike Minecraft, which also records the player as the love cause and
     * sends the heart event to clients.
     */
    public void setInLove(@javax.annotation.Nullable net.minecraft.world.entity.player.Player player) { inLove = 600; }

    /** Feeding: its food, given to a grown animal not already in love, puts it in love (one item spent outside creative). */
    @Override
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (isFood(stack) && getAge() == 0 && canFallInLove()) {
            if (!level().isClientSide()) {
                if (!player.getAbilities().instabuild) stack.shrink(1);
                setInLove(player);
            }
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        return super.interact(player, hand);
    }

    /** Love counts down; two of a kind in love within 8 blocks breed (NeoForge's BabyEntitySpawnEvent may cancel it). */
    @Override
    public void aiStep() {
        super.aiStep();
        if (getAge() > 0) setAge(getAge() - 1);
        if (inLove > 0) inLove--;
        if (isInLove() && level() instanceof net.minecraft.server.level.ServerLevel server) {
            for (Animal other : server.getEntitiesOfClass(Animal.class, getBoundingBox().inflate(8.0), this::canMate)) {
                spawnChildFromBreeding(server, other);
                break;
            }
        }
    }

    public void spawnChildFromBreeding(net.minecraft.server.level.ServerLevel level, Animal partner) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent(this, partner)).isCanceled()) return;
        net.minecraft.world.entity.Entity baby = getType().create(level, net.minecraft.world.entity.EntitySpawnReason.BREEDING);
        setAge(6000);
        partner.setAge(6000);
        resetLove();
        partner.resetLove();
        if (baby == null) return;
        if (baby instanceof AgeableMob child) child.setAge(-24000);
        baby.snapTo(getX(), getY(), getZ(), 0.0F, 0.0F);
        level.addFreshEntity(baby);
    }
}
