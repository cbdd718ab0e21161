// Stand-in for Minecraft's Attribute (not served here): a named numeric stat with a default and a clamp range.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private final double min;
    private final double max;
    private boolean syncable;

    protected Attribute(String descriptionId, double defaultValue, double min, double max) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    public static Attribute ranged(String descriptionId, double defaultValue, double min, double max) {
        return new Attribute(descriptionId, defaultValue, min, max);
    }

    public double getDefaultValue() { return defaultValue; }
    public String getDescriptionId() { return descriptionId; }
    /**
     * Clamps into min..max, with NaN giving min, as Minecraft's RangedAttribute does; Minecraft's
     * base Attribute returns the value unchanged.
     */
    public double sanitizeValue(double value) { return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value)); }
    public double getMinValue() { return min; }
    public double getMaxValue() { return max; }
    public boolean isClientSyncable() { return syncable; }
    public Attribute setSyncable(boolean syncable) { this.syncable = syncable; return this; }
}
