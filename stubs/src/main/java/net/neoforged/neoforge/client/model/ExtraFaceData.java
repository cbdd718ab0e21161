// Stand-in for NeoForge's ExtraFaceData (not served here): extra per-face data (colour, light emission, AO).
package net.neoforged.neoforge.client.model;

public record ExtraFaceData(int color, int lightEmission, boolean ambientOcclusion) {
    public static final ExtraFaceData DEFAULT = new ExtraFaceData(-1, 0, true);
}
