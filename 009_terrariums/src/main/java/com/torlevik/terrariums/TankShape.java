package com.torlevik.terrariums;

/** The shapes a single-block tank can take. */
public enum TankShape {

    /**
     * Arguments run id, interior side/top/tray, aperture side/top/tray, then joinsSideways, round,
     * aquarium. BEAMED's interior and aperture differ only in the tray, 0.25 against 3.
     */
    BEAMED("beamed", 2f, 2f, 0.25f, 2f, 2f, 3f, true, false, true),
    CYLINDER("cylinder", 0f, 1.5f, 0.25f, 0f, 1.5f, 2f, true, true, true);

    private final String id;
    /** Interior insets, in block units. */
    private final float inSide, inTop, inTray;
    /** Aperture insets, in block units. */
    private final float side, top, tray;
    private final boolean joinsSideways;
    private final boolean round;
    private final boolean aquarium;

    TankShape(String id, float inSide, float inTop, float inTray,
              float side, float top, float tray,
              boolean joinsSideways, boolean round, boolean aquarium) {
        this.id = id;
        this.inSide = inSide; this.inTop = inTop; this.inTray = inTray;
        this.side = side; this.top = top; this.tray = tray;
        this.joinsSideways = joinsSideways;
        this.round = round;
        this.aquarium = aquarium;
    }

    /** Whether the tank joins its neighbours sideways. */
    public boolean joinsSideways() { return joinsSideways; }

    /** Whether the shape is round. */
    public boolean round() { return round; }

    /** Whether the shape can hold an aquarium. */
    public boolean hasAquarium() { return aquarium; }

    /**
     * This is the shape id. The block id differs for BEAMED.
     */
    public String id() { return id; }

    /** The block id for this shape; "beamed" uses "beam". */
    public String blockId() { return "beamed".equals(id) ? "beam" : id; }

    /** Interior insets, in block units. */
    public float interiorSide() { return inSide; }
    public float interiorTop() { return inTop; }
    public float interiorTray() { return inTray; }

    /**
     * A new record on each call, with sideZ equal to side.
     */
    public TankShapes.Aperture aperture() {
        return new TankShapes.Aperture(side, top, tray);
    }

    /**
     * An unknown or null id falls back to BEAMED, so lookup never fails.
     */
    public static TankShape byId(String id) {
        for (TankShape shape : values()) {
            if (shape.id.equals(id)) return shape;
        }
        return BEAMED;
    }
}
