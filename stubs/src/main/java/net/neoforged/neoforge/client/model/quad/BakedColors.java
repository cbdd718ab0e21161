// Stand-in for NeoForge's BakedColors (not served here): the four corner colours (ARGB) of a quad.
package net.neoforged.neoforge.client.model.quad;

public record BakedColors(int c0, int c1, int c2, int c3) {
    public static final BakedColors DEFAULT = new BakedColors(-1, -1, -1, -1);

    public static BakedColors of(int c0, int c1, int c2, int c3) { return new BakedColors(c0, c1, c2, c3); }

    public static BakedColors of(int c) { return new BakedColors(c, c, c, c); }

    public int color(int corner) {
        return switch (corner) { case 0 -> c0; case 1 -> c1; case 2 -> c2; default -> c3; };
    }
}
