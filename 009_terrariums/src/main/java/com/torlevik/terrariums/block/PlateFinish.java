package com.torlevik.terrariums.block;

/**
 * The finishes a nameplate can take: an id, an ink colour and a shine colour.
 */
public enum PlateFinish {
    /** Default finish. */
    WALNUT("walnut", 0xFFE6BD5C, 0xFF1C1008),
    /**
     * byIndex maps by declaration order, so reordering or inserting entries changes which finish a
     * stored index reads as. Colours are ARGB with full alpha.
     */
    BRASS("brass", 0xFF3B2A0F, 0xFFF6DE92),
    SILVER("silver", 0xFF2A2E36, 0xFFF7F8FA),
    COPPER("copper", 0xFF4A2010, 0xFFFAC4A0),
    EBONY("ebony", 0xFFDCE0E8, 0xFF060608),
    IVORY("ivory", 0xFF3C3024, 0xFFFFFFFA),
    OAK("oak", 0xFF46301A, 0xFFE8C88C),
    VERDIGRIS("verdigris", 0xFF1E3C32, 0xFFB8E4D0);

    private final String id;
    private final int ink, shine;
    PlateFinish(String id, int ink, int shine) {
        this.id = id;
        this.ink = ink;
        this.shine = shine;
    }

    public String id() { return id; }
    public int ink() { return ink; }
    public int shine() { return shine; }
    /** Lang key of the finish's name. */
    public String translationKey() { return "plate_finish.terrariums." + id; }

    /** Out-of-range indices read as walnut. */
    public static PlateFinish byIndex(int index) {
        PlateFinish[] all = values();
        // Negative and too-large indices both fall back to walnut.
        return index >= 0 && index < all.length ? all[index] : WALNUT;
    }
}
