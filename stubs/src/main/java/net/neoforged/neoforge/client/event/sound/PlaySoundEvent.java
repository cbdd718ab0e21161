// Stand-in for NeoForge's PlaySoundEvent (not served here): posted before a client sound plays; a listener may replace or drop (null) it.
package net.neoforged.neoforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.bus.api.Event;

public class PlaySoundEvent extends Event {
    private final String name;
    private final SoundInstance original;
    private SoundInstance sound;

    public PlaySoundEvent(String name, SoundInstance sound) {
        this.name = name;
        this.original = sound;
        this.sound = sound;
    }

    public String getName() { return name; }
    public SoundInstance getOriginalSound() { return original; }
    public SoundInstance getSound() { return sound; }
    public void setSound(SoundInstance sound) { this.sound = sound; }
}
