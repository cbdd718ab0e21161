// Stand-in for Minecraft's SoundManager (not served here): "plays" a sound by posting PlaySoundEvent and, unless a listener drops it, keeping it active and telling the host's listener; no audio.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

public class SoundManager {
    private final Set<SoundInstance> active = new LinkedHashSet<>();
    private final List<SoundInstance> played = new ArrayList<>();
    /** The host's printer for sounds as they play (may be null). */
    public static Consumer<SoundInstance> listener;

    public void play(SoundInstance sound) {
        PlaySoundEvent event = new PlaySoundEvent(sound.getIdentifier().toString(), sound);
        NeoForge.EVENT_BUS.post(event);
        SoundInstance out = event.getSound();
        if (out == null) return;
        active.add(out);
        played.add(out);
        if (listener != null) listener.accept(out);
    }

    /**
     * The delay is ignored and the sound plays at once, unlike Minecraft, which waits that many
     * ticks.
     */
    public void playDelayed(SoundInstance sound, int ticks) { play(sound); }

    public void stop(SoundInstance sound) { active.remove(sound); }

    public void stop() { active.clear(); }

    public boolean isActive(SoundInstance sound) { return active.contains(sound); }

    public List<SoundInstance> played() { return played; }

    /** The ids of every registered sound event. */
    public Collection<Identifier> getAvailableSounds() {
        return new ArrayList<>(BuiltInRegistries.SOUND_EVENT.keySet());
    }
}
