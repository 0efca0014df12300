// Stand-in for net.minecraft.client.Options (Minecraft 1.20.1): the player's settings the host uses: hidden GUI
// and the volume of each sound category (1.0 unless set).
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.sounds.SoundSource;

public class Options {
    public boolean f_92062_;
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);

    public float m_92147_(SoundSource source) { return volumes.getOrDefault(source, 1.0F); }

    public void setSoundSourceVolume(SoundSource source, float volume) {
        volumes.put(source, Math.max(0.0F, Math.min(1.0F, volume)));
    }
}
