// Stand-in for Minecraft's Rotation (not served here): quarter turns about the vertical axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

public enum Rotation implements StringRepresentable {
    NONE("none", 0),
    CLOCKWISE_90("clockwise_90", 1),
    CLOCKWISE_180("180", 2),
    COUNTERCLOCKWISE_90("counterclockwise_90", 3);

    private final String id;
    private final int quarters;

    Rotation(String id, int quarters) {
        this.id = id;
        this.quarters = quarters;
    }

    public Rotation getRotated(Rotation other) {
        return values()[(quarters + other.quarters) % 4];
    }

    public Direction rotate(Direction dir) {
        if (dir.getAxis() == Direction.Axis.Y) return dir;
        Direction d = dir;
        for (int i = 0; i < quarters; i++) d = d.getClockWise();
        return d;
    }

    public int rotate(int value, int count) {
        return switch (this) {
            case NONE -> value;
            case CLOCKWISE_90 -> (value + count / 4) % count;
            case CLOCKWISE_180 -> (value + count / 2) % count;
            case COUNTERCLOCKWISE_90 -> (value + count * 3 / 4) % count;
        };
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
