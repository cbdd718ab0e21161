package com.torlevik.terrariums;

import net.minecraft.resources.Identifier;

/** The glass pane options for a tank. Index 0 is the default, and any
 *  out-of-range style falls back to it. Textures live in
 *  terrariums:textures/block/glass/<name>.png. */
public final class TankGlass {

    /**
     * A style is an index into this array. Reordering or inserting entries changes which glass
     * every existing style number means, so append new names at the end.
     */
    public static final String[] NAMES = {
        "clear",            // default
        "beveled",
        "chicken_wire",
        "bubbleglass",
        "frost_fern",
        "iron_bars",
        "barbed_wire",
        "woven_net",
        "enchanted_motes",
        "runic",
        "arcane_filigree",
        "moon_moths",
        "blossom",
        "shardglass",
        "magma_vein",
        "observatory",
    };

    private static final net.minecraft.resources.Identifier[] TEXTURES =
            new net.minecraft.resources.Identifier[NAMES.length];
    static {
        // Built once, so texture() allocates nothing. "clear" becomes
        // terrariums:block/glass/clear.
        for (int i = 0; i < NAMES.length; i++) {
            TEXTURES[i] = net.minecraft.resources.Identifier
                    .fromNamespaceAndPath("terrariums", "block/glass/" + NAMES[i]);
        }
    }

    private TankGlass() {}

    public static int count() { return NAMES.length; }

    public static int clamp(int style) {
        // Anything out of range, negative included, maps to 0, so -1 and 16 both give "clear".
        return style >= 0 && style < NAMES.length ? style : 0;
    }

    public static net.minecraft.resources.Identifier texture(int style) {
        return TEXTURES[clamp(style)];
    }

    /** Translation key for the style's name. */
    public static String key(int style) {
        // Style 2 gives "glass.terrariums.chicken_wire".
        return "glass.terrariums." + NAMES[clamp(style)];
    }
}
