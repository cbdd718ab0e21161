// Stand-in for Minecraft's AgeableMob (not served here): a mob with an age (negative while a baby).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    /**
     * Unlike Minecraft's AgeableMob, no tick moves age toward zero here, so a baby never grows up
     * on its own.
     */
    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; super.setBaby(age < 0); }
    @Override public boolean isBaby() { return age < 0; }
    @Override public void setBaby(boolean baby) { setAge(baby ? -24000 : 0); }
    public boolean canBreed() { return false; }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Age", age);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput tag) {
        super.readAdditionalSaveData(tag);
        setAge(tag.getIntOr("Age", 0));
    }
}
