package com.torlevik.zoosigns;

/**
 * The exhibit sign's style tables. A sign stores each setting as an index into one of these; the names
 * double as the last part of their translation keys ({@code screen.zoosigns.exhibit_sign.<group>.<name>}).
 */
public final class SignStyles {
    private SignStyles() {}

    /** Board finishes: the eight plate finishes first, in PlateFinish order, then vanilla block textures. */
    public static final String[] FINISHES = {
            "walnut", "brass", "silver", "copper", "ebony", "ivory", "oak", "verdigris",
            "birch", "spruce", "dark_oak", "cherry", "stone_bricks", "sandstone", "quartz"};

    /** The block texture of each finish past the plates: {@code FINISHES[8 + i]} uses {@code FINISH_TEXTURES[i]}. */
    public static final String[] FINISH_TEXTURES = {
            "birch_planks", "spruce_planks", "dark_oak_planks", "cherry_planks", "stone_bricks", "sandstone",
            "quartz_block_side"};

    /** Board silhouettes; anything SignBoard does not know fills the whole rectangle. */
    public static final String[] SHAPES = {"rectangle", "rounded", "arched", "oval", "shield"};

    /** Frame trims; "painted" is the white trim tinted with the ink colour. */
    public static final String[] TRIMS = {
            "classic", "plain", "painted", "rope", "logs", "bamboo", "iron", "gold", "leaves"};

    /** Mounts of a standing sign: two posts, or one pole with the board tilted back. */
    public static final String[] STANDS = {"posts", "pole"};

    /** Minecraft's fonts; "default" keeps the standard one. */
    public static final String[] FONTS = {"default", "uniform", "alt", "illageralt"};

    /** The share of the board given to the words: the usual one, more, or less. */
    public static final String[] WORDS = {"normal", "large", "small"};

    /** Rules under the title: stacked bars, a plain line, a paw print, or none. */
    public static final String[] DIVIDERS = {"bars", "line", "paw", "none"};

    /** Picture zoom factors, and their names. */
    public static final float[] ZOOMS = {1.0f, 1.25f, 1.5f, 0.75f};
    /**
     * ZOOM_NAMES[i] names ZOOMS[i], so the two tables keep the same length and order. "far" is
     * 0.75, the only zoom below 1.
     */
    public static final String[] ZOOM_NAMES = {"fit", "near", "close", "far"};

    /** Where the picture sits in its window: centred, left or right. */
    public static final String[] ALIGNS = {"center", "left", "right"};

    /** The picture's framing: the whole animal, or its head in a round window. */
    public static final String[] PICTURES = {"whole", "head"};

    /** {@code index} kept inside a table of {@code length} entries. */
    public static int clamp(int index, int length) {
        // An index out of range snaps to the nearest end: clamp(7, 5) is 4 and clamp(-2, 5) is 0.
        // A length of 0 still gives 0.
        return Math.max(0, Math.min(length - 1, index));
    }
}
