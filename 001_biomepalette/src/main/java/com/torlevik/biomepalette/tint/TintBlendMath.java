package com.torlevik.biomepalette.tint;

/**
 * The averaging behind tint blending, shared by the client's blended colours and anything else
 * that blends painted tints (terrariums' tank previews).
 */
public final class TintBlendMath {
    /** Bit set on a sample's colour when the sample is painted. */
    public static final int PAINTED = 0x1000000;

    /**
     * One sample of the square, by its offset from the centre: an RGB colour in the low 24 bits, with
     * {@link #PAINTED} set for a painted sample, or -1 to leave the sample out.
     */
    @FunctionalInterface
    public interface Sampler {
        /**
         * Must return -1 or a colour with nothing above PAINTED set.
         */
        int sample(int offsetX, int offsetZ);
    }

    private TintBlendMath() {
    }

    /**
     * Averages the samples of the (2 * radius + 1) square around the centre, channel by channel.
     * With {@code paintedOnly} only painted samples count. Returns the RGB average, or -1 when no
     * sample counted or none was painted (then the tints change nothing and a plain read does).
     */
    public static int average(int radius, boolean paintedOnly, Sampler sampler) {
        int r = 0;
        int g = 0;
        int b = 0;
        int count = 0;
        boolean anyPainted = false;
        for (int oz = -radius; oz <= radius; oz++) {
            for (int ox = -radius; ox <= radius; ox++) {
                int value = sampler.sample(ox, oz);
                if (value == -1) {
                    continue;
                }
                boolean painted = (value & PAINTED) != 0;
                if (paintedOnly && !painted) {
                    continue;
                }
                // Without paintedOnly, unpainted samples still count toward the average, but at
                // least one painted sample is needed for a result.
                anyPainted |= painted;
                // Masking to 8 bits keeps the PAINTED bit out of red.
                r += (value >> 16) & 0xFF;
                g += (value >> 8) & 0xFF;
                b += value & 0xFF;
                count++;
            }
        }
        // A real average is at most 0xFFFFFF, so -1 cannot be mistaken for a colour.
        if (count == 0 || !anyPainted) {
            return -1;
        }
        // Integer division truncates; red 255 and 0 average to 127. PAINTED is never set on the
        // result.
        return (r / count) << 16 | (g / count) << 8 | (b / count);
    }
}
