// Stand-in for Minecraft's SimpleSoundInstance (not served here): a plain sound at a place (or relative, for UI sounds).
package net.minecraft.client.resources.sounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance implements SoundInstance {
    private final Identifier id;
    private final SoundSource source;
    private final float volume;
    private final float pitch;
    private final double x, y, z;
    private final boolean relative;

    /**
     * Minecraft's full constructor also takes a RandomSource, a looping flag, a delay and an
     * attenuation; none exist here, so these sounds never loop, never wait and carry no
     * attenuation.
     */
    public SimpleSoundInstance(Identifier id, SoundSource source, float volume, float pitch, boolean relative,
            double x, double y, double z) {
        this.id = id;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
        this.relative = relative;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, double x, double y, double z) {
        this(sound.location(), source, volume, pitch, false, x, y, z);
    }

    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, BlockPos pos) {
        this(sound, source, volume, pitch, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.location(), SoundSource.UI, volume, pitch, true, 0, 0, 0);
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) { return forUI(sound, pitch, 0.25F); }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) { return forUI(sound.value(), pitch); }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch, float volume) {
        return forUI(sound.value(), pitch, volume);
    }

    @Override public Identifier getIdentifier() { return id; }
    @Override public SoundSource getSource() { return source; }
    @Override public float getVolume() { return volume; }
    @Override public float getPitch() { return pitch; }
    @Override public double getX() { return x; }
    @Override public double getY() { return y; }
    @Override public double getZ() { return z; }
    @Override public boolean isRelative() { return relative; }

    @Override
    public String toString() { return id + (relative ? "" : String.format(" at %.1f %.1f %.1f", x, y, z)); }
}
