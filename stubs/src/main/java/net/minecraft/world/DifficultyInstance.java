// Stand-in for Minecraft's DifficultyInstance (not served here): the local difficulty at a place and time.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effective;

    public DifficultyInstance(Difficulty base, long dayTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        // chunkInhabitedTime and moonBrightness are ignored here, while Minecraft adds both into
        // the effective difficulty.
        this.effective = base == Difficulty.PEACEFUL ? 0.0F : base.getId() * 0.75F + Math.min(dayTime / 1440000.0F, 1.0F) * 0.25F;
    }

    public Difficulty getDifficulty() {
        return base;
    }

    public float getEffectiveDifficulty() {
        return effective;
    }

    public boolean isHarderThan(float v) {
        return effective > v;
    }

    public float getSpecialMultiplier() {
        return effective < 2.0F ? 0.0F : effective > 4.0F ? 1.0F : (effective - 2.0F) / 2.0F;
    }
}
