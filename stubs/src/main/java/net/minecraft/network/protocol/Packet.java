// Stand-in for net.minecraft.network.protocol.Packet (Minecraft 1.20.1): a message handled by a listener.
package net.minecraft.network.protocol;

public interface Packet<T> {
    void m_5797_(T listener);
}
