// Stand-in for Minecraft's RandomSource (not served here): a seeded random number source (java.util.Random underneath).
package net.minecraft.util;

public interface RandomSource {
    /** Where new sources take their seeds: unseeded, unless the host fixes it (-Dstandin.seed) so that a run repeats itself. */
    java.util.Random SEEDS = new java.util.Random();

    /**
     * Seeded from the shared SEEDS generator, so reseeding SEEDS repeats the sequence of new
     * sources; Minecraft seeds create() from RandomSupport's time-mixed unique seed instead.
     */
    static RandomSource create() { return new Simple(SEEDS.nextLong()); }

    static RandomSource create(long seed) { return new Simple(seed); }

    static RandomSource createNewThreadLocalInstance() { return create(); }

    static RandomSource createThreadSafe() { return create(); }

    RandomSource fork();

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    default int nextInt(int origin, int bound) {
        if (origin >= bound) throw new IllegalArgumentException("bound - origin is non positive");
        return origin + nextInt(bound - origin);
    }

    default int nextIntBetweenInclusive(int min, int max) { return nextInt(max - min + 1) + min; }

    default double triangle(double mode, double deviation) { return mode + deviation * (nextDouble() - nextDouble()); }

    default float triangle(float mode, float deviation) { return mode + deviation * (nextFloat() - nextFloat()); }

    default void consumeCount(int count) { for (int i = 0; i < count; i++) nextInt(); }

    final class Simple implements RandomSource {
        private final java.util.Random random;

        Simple(long seed) { this.random = new java.util.Random(seed); }

        @Override public RandomSource fork() { return new Simple(random.nextLong()); }
        @Override public void setSeed(long seed) { random.setSeed(seed); }
        @Override public int nextInt() { return random.nextInt(); }
        @Override public int nextInt(int bound) { return random.nextInt(bound); }
        @Override public long nextLong() { return random.nextLong(); }
        @Override public boolean nextBoolean() { return random.nextBoolean(); }
        @Override public float nextFloat() { return random.nextFloat(); }
        @Override public double nextDouble() { return random.nextDouble(); }
        @Override public double nextGaussian() { return random.nextGaussian(); }
    }
}
