// Stand-in for net.minecraft.client.resources.sounds.TickableSoundInstance (Minecraft 1.20.1): a sound the sound
// manager updates every client tick until it reports itself stopped.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean m_7801_();

    void m_7788_();
}
