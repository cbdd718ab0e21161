// Stand-in for Minecraft's SoundInstance (not served here): one sound to play: which, where, how loud.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    Identifier getIdentifier();
    SoundSource getSource();
    float getVolume();
    float getPitch();
    double getX();
    double getY();
    double getZ();
    boolean isRelative();

    default boolean isLooping() { return false; }
    default int getDelay() { return 0; }
}
