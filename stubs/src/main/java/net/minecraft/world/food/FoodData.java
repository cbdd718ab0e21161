// Stand-in for Minecraft's FoodData (not served here): a player's food level and saturation.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public int getFoodLevel() { return foodLevel; }
    /**
     * Clamps the level to 0..20 here; Minecraft's setter stores the value unchanged.
     */
    public void setFoodLevel(int level) { this.foodLevel = Math.max(0, Math.min(20, level)); }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float saturation) { this.saturationLevel = Math.max(0, Math.min(foodLevel, saturation)); }
    public void eat(int food, float saturation) {
        setFoodLevel(foodLevel + food);
        setSaturation(saturationLevel + food * saturation * 2.0F);
    }
    public boolean needsFood() { return foodLevel < 20; }
}
