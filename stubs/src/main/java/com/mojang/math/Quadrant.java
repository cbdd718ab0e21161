// Stand-in for Mojang's math Quadrant (not served here): a rotation in 90 degree steps.
package com.mojang.math;

public enum Quadrant {
    R0(0), R90(1), R180(2), R270(3);

    public final int shift;

    Quadrant(int shift) {
        this.shift = shift;
    }

    public static Quadrant parseJson(int degrees) {
        return switch (Math.floorMod(degrees, 360)) {
            case 0 -> R0;
            case 90 -> R90;
            case 180 -> R180;
            case 270 -> R270;
            default -> throw new IllegalArgumentException("Invalid rotation " + degrees + " found, only 0/90/180/270 allowed");
        };
    }

    public Quadrant rotateWith(Quadrant other) { return values()[(shift + other.shift) % 4]; }
}
