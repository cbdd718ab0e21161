package com.torlevik.terrariums;

import net.minecraft.resources.Identifier;

/** The rim options for a tank assembly.
 *
 *  The ids run materials first, then shapes, so "is this a shape" is a
 *  single comparison against the material count. Textures live in
 *  terrariums:textures/block/rim/<name>.png. */
public final class TankRims {

    // The first sixteen are materials, shared with the lamp rims; the rest
    // are shapes.
    public static final String[] NAMES = {
        "steel",
        "dark_iron",
        "brass",
        "copper",
        "verdigris",
        "gold",
        "rose_gold",
        "obsidian",
        "deepslate",
        "blackstone",
        "quartz",
        "marble",
        "oak",
        "dark_oak",
        "bamboo",
        "bone",
        "beamed_steel",
        "beamed_dark_iron",
        "rimless",
        "braced",
        "chamfered",
        "bowfront",
        "column",
        "wardian",
    };

    // The lamp rim material each style maps to; the first sixteen map to themselves.
    private static final int[] LAMP_MATERIAL = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
        0, 1,     // Beamed steel / dark iron are lamp steel / dark iron
        0, 1, 0,  // Rimless / braced / chamfered
        2,        // Bowfront is brass
        10,       // Column is quartz
        2,        // Wardian is brass
    };

    private static final net.minecraft.resources.Identifier[] TEXTURES =
            new net.minecraft.resources.Identifier[NAMES.length];
    static {
        // Built once, so texture() allocates nothing. "brass" becomes terrariums:block/rim/brass.
        for (int i = 0; i < NAMES.length; i++) {
            TEXTURES[i] = net.minecraft.resources.Identifier
                    .fromNamespaceAndPath("terrariums", "block/rim/" + NAMES[i]);
        }
    }

    private TankRims() {}

    /** How many ids are materials, i.e. the shared lamp rims. */
    public static int materialCount() { return 16; }

    /** The lamp rim style an id corresponds to. A material id is itself; a
     *  shape maps to one of the materials. */
    public static int materialStyle(int style) {
        // LAMP_MATERIAL needs exactly one entry per NAMES entry (24 now), or the last ids throw.
        // Style 22 (column) gives 10 (quartz), and 16 (beamed_steel) gives 0 (steel).
        return LAMP_MATERIAL[clamp(style)];
    }

    /** Whether this id names a shape rather than a material. */
    public static boolean isShape(int style) {
        // The id is clamped first, so an out-of-range id counts as steel and is never a shape. 18
        // (rimless) is a shape, 15 (bone) is not.
        return clamp(style) >= materialCount();
    }

    public static int count() { return NAMES.length; }

    public static int clamp(int style) {
        // Anything out of range, negative included, falls back to 0 (steel).
        return style >= 0 && style < NAMES.length ? style : 0;
    }

    public static net.minecraft.resources.Identifier texture(int style) {
        return TEXTURES[clamp(style)];
    }

    public static String key(int style) {
        // Style 15 gives "rim.terrariums.bone".
        return "rim.terrariums." + NAMES[clamp(style)];
    }
}
