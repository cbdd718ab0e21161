// Stand-in for Minecraft's Mirror (not served here): mirroring across the X or Z axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

public enum Mirror implements StringRepresentable {
    NONE("none"),
    LEFT_RIGHT("left_right"),
    FRONT_BACK("front_back");

    private final String id;

    Mirror(String id) {
        this.id = id;
    }

    public Direction mirror(Direction dir) {
        if (this == FRONT_BACK && dir.getAxis() == Direction.Axis.X) return dir.getOpposite();
        if (this == LEFT_RIGHT && dir.getAxis() == Direction.Axis.Z) return dir.getOpposite();
        return dir;
    }

    public Rotation getRotation(Direction dir) {
        Direction.Axis axis = dir.getAxis();
        return (this == LEFT_RIGHT && axis == Direction.Axis.Z) || (this == FRONT_BACK && axis == Direction.Axis.X)
                ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }

    public int mirror(int value, int count) {
        int half = count / 2;
        int v = value > half ? value - count : value;
        return switch (this) {
            case LEFT_RIGHT -> (half - v + count) % count;
            case FRONT_BACK -> (count - v) % count;
            default -> value;
        };
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
